package br.jus.cnj.pje.office;

import br.jus.cnj.pje.office.gui.DlgAutorizacaoServidor;
import br.jus.cnj.pje.office.gui.DlgDesenvolvedor;
import br.jus.cnj.pje.office.gui.DlgSistema;
import br.jus.cnj.pje.office.gui.ISystemTrayPjeOffice;
import br.jus.cnj.pje.office.gui.PJeOfficeLogProgresso;
import br.jus.cnj.pje.office.manager.Manager;
import br.jus.cnj.pje.office.modelo.AutorizacaoServidor;
import br.jus.cnj.pje.office.modelo.PJeOfficeAtualizacao;
import br.jus.cnj.pje.office.modelo.PJeOfficeProperties;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.utils.LogUtils;
import br.jus.cnj.pje.office.utils.StringUtils;
import br.jus.cnj.pje.office.utils.swing.FileChooserUtils;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;
import br.jus.cnj.pje.office.utils.swing.UIManagerUtils;

import com.github.garvaro.GarvaRo;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Ponto inicial da aplicação.
 */
public class PJeOffice {

	private static final Logger logger;

	public static final String NOME = "PJeOffice";
	public static String VERSAO = null;
	public static String TITULO = null;
	public static final String PJE_OFFICE_PROPERTIES = "pjeOffice.properties";

	private static PJeOffice instance;

	private GarvaRo assinador;
	private DlgDesenvolvedor dlgDesenvolvedor;
	private DlgSistema dlgSistema;
	private DlgAutorizacaoServidor dlgAutorizacaoServidor;
	private Manager manager;
	private BufferedImage icone;
	private byte[] imgDeSucessoBytes;
	private byte[] imgDeErroBytes;
	private ISystemTrayPjeOffice systemTray;
	private List<AutorizacaoServidor> autorizacoesServidores;
	private PJeOfficeLogProgresso logProgresso;
	private boolean habilitadoModoDesenvolvedor;
	
	static {
		//O log4j precisa ser configurado antes de obter o logger
		LogUtils.configurarLog4j();
		logger = Logger.getLogger(PJeOffice.class);
	}

	/**
	 * @return A instancia 
	 */
	public static PJeOffice getInstance() {
		return instance;
	}

	/**
	 * Ponto de inicialização da aplicação
	 * 
	 * @param args
	 *            Argumentos de linha de comando
	 */
	public static void main(String[] args) {
		try {
			//inicia a aplicação
			instance = new PJeOffice();
			instance.iniciar();
		} catch (Exception e) {
			logger.error("Erro ao iniciar o PJeOffice, mensagem interna: " + e.getMessage(), e);
			JFrameUtils.showError("Erro", "Erro ao iniciar o PJeOffice, mensagem interna: " + e.getMessage());
			System.exit(0);
		}
	}

	/**
	 * Método privado que inicializa o PJeOffice
	 * 
	 * @throws Exception
	 */
	private void iniciar() throws Exception {
		//Configura o Look and Feel da aplicação
		UIManagerUtils.configurarLookAndFeel();
		
		//carrega o ícone da aplicação
		carregarIcone();
		//Inicia a janela de log do sistema
		logProgresso = new PJeOfficeLogProgresso(getIcone());
		
		//Inicia o gerenciador do PJeOffice
		manager = new Manager(getLogProgresso());

		//Inicia o Servidor Web
		manager.getServidorWebManager().iniciarServidorWeb(this);
		//Inicia os executores de tarefas
		manager.getTarefaManager().iniciarExecutoresTarefa(this);

		//verifica atualizações
		verificarAtualizacoeSilenciosamente();

		//Modifica o FileChooser
		FileChooserUtils.traduzirFileChooser();
		//carrega pjeOffice.properties
		carregarPjeOfficePropertiesInterno();
		//Lê as imagens utilizadas como retorno das ações
		carregarImgResposta();
		//Inicia o SystemTray
		initSystemTray();
		//Inicia o assinador
		initAssinador();
		//Verifica se o modo do desenvolvedor ou administrador está habilitado
		verificarModoDesenvolvedor();
		dlgDesenvolvedor = new DlgDesenvolvedor(this);
		dlgDesenvolvedor.setIconImage(getIcone());
		dlgAutorizacaoServidor = new DlgAutorizacaoServidor(this, getLogProgresso());
		dlgAutorizacaoServidor.setIconImage(getIcone());
		dlgSistema = new DlgSistema(this);
		dlgSistema.setIconImage(getIcone());

		//Recuperas as autorizações de servidores de aplicações web que já foram liberadas
		autorizacoesServidores = getManager().getAutorizacaoServidorManager().recuperarAutorizacoesServidores();
		//Verifica se modo administrador está habilitado
		verificarModoDesenvolvedor();
	}

	/**
	 * Método que carrega o arquivo de pjeOffice.properties, arquivo interno ao MW
	 */
	private void carregarPjeOfficePropertiesInterno() {
		try {
			Properties properties = getManager().getPropertiesManager().carregarPJeOfficePropertiesInterno();
			VERSAO = properties.getProperty(PJeOfficeProperties.PROPERTY_APP_VERSION);
			TITULO = PJeOffice.NOME + " - " + VERSAO;
		} catch (Exception e) {
			getLogProgresso().printLog(e.getMessage());
		}
	}

	/**
	 * Método privado que inicializa o assinador
	 */
	private void initAssinador() {
		try {
			assinador = new GarvaRo("br/jus/cnj/pje/office/assinador");
			assinador.setProgress(getLogProgresso());
			assinador.setLog(getLogProgresso());
			assinador.setAllowsPkcs12Certificate(false);
			assinador.setUrlDriversInstallationHelpPage(
					new URL("http://www.pje.jus.br/wiki/index.php/PJeOffice#Solu.C3.A7.C3.A3o_de_Problemas"));
			assinador.setIconImage(getIcone());
		} catch (Exception e) {
			getLogProgresso().printLog(e.getMessage());
		}
	}

	/**
	 * Método privado que inicializa o SystemTray
	 */
	private void initSystemTray(){

		//Tenta inicializar o SystemTray em uma thread separada, várias vezes, para ver se é possível iniciar o trayIcon
		Thread thread = new Thread(new SystemTrayInicializador(this));
		thread.start();
	}

	/**
	 * Abre a caixa de dialogo com o log do sistema
	 */
	public void mostrarDlgLog() {
		logProgresso.mostrarDlgLog();	
	}
	
	/**
	 * Método que carrega o ícone que será utilizado pela aplicação
	 */
	private void carregarIcone() {
		try {
			icone = ImageIO.read(PJeOffice.class.getResourceAsStream("/icons/pje-32.png"));
		} catch (Exception e) {
			getLogProgresso().printLog("Erro, não foi possível carregar o ícone, mensagem interna: " + e.getMessage());
		}
	}

	/**
	 * Método que carrega as imagens utilizadas como resposta para a execução das tarefas/requisições
	 */
	private void carregarImgResposta() {
		try {
			InputStream entradaSucesso = PJeOffice.class.getResourceAsStream("/icons/sucesso.gif");
			imgDeSucessoBytes = entradaSucesso.readAllBytes();
			entradaSucesso.close();
			InputStream entradaErro = PJeOffice.class.getResourceAsStream("/icons/erro.png");
			imgDeErroBytes = entradaErro.readAllBytes();
			entradaErro.close();
		} catch (Exception e) {
			getLogProgresso().printLog(e.getMessage());
		}
	}

	/**
	 * Método que recebe as requisições oriundas do Servidor Web
	 * Verifica se o usuário possui autorização, se possui executa a tarefa, em seguida
	 * atualiza o log de requisições
	 * @param query String contendo a query e seus parâmetros a serem processados
	 * @return Imagem indicando que a tarefa foi executada com sucesso ou que ocorreu algum erro durante a execução
	 */
	public byte[] executarRequisicao(String query, HashMap<String, String> headers) {
		byte[] result;
		try {
			getLogProgresso().mostrarDlgProgresso();
			getLogProgresso().printLogAndProgress("Iniciando a execução da requisição");
			//extrai a requisição da query
			String json = null;
			try {
				json = getManager().getTarefaManager().extrairRequisicaoDaQuery(query);
			} catch (Exception e) {
				throw new Exception("Erro ao extrair o parametro requisição da query uri, mensagem interna: " + e.getMessage());
			}

			//Converte de json para requisições
			Requisicao requisicao = getManager().getTarefaManager().converterDeJsonParaRequisicao(json);
			//Armazena os headers passados na requisição
			requisicao.setHeaders(headers);

			//Valida a requisição
			if(StringUtils.isNullOrEmpty(requisicao.getTarefaId())){
				throw new RuntimeException("O identificador da tarefa não foi fornecido na requisição!");	
			}

			if(StringUtils.isNullOrEmpty(requisicao.getTarefa())){
				throw new RuntimeException("O conteúdo da tarefa não foi fornecido na requisição!");	
			}

			getLogProgresso().fecharDlgProgresso();
			
			//verifica se a aplicação foi autorizada a executar ações no PJeOffice
			if (verificarAutorizacaoServidor(requisicao)) {
				//Executa a tarefa
				getManager().getTarefaManager().executarTarefa(requisicao);
				getLogProgresso().fecharDlgProgresso();
				return getImgDeSucessoBytes();
			} else {				
				return getImgDeErroBytes();
			}
		} catch (Throwable e) {
			getLogProgresso().fecharDlgProgresso ();
			JFrameUtils.showError("Erro ao executar a tarefa", e.getMessage());
			getLogProgresso().printLog("Erro: " + e.getMessage());
			result = getImgDeErroBytes();
		} finally {
			getLogProgresso().fecharDlgProgresso();
		}
		return result;
	}

	/**
	 * Verifica se o servidor é autorizado para esta aplicação
	 * @return true: O servidor é autorizado, false: O servidor não é autorizado
	 */
	private boolean verificarAutorizacaoServidor(Requisicao requisicao) throws Exception {
		boolean resultado;
		//Verifica se a aplicação ja foi autorizada anteriormente
		AutorizacaoServidor autorizacaoServidor = getManager().getAutorizacaoServidorManager().recuperarAutorizacaoServidor(getAutorizacoesServidores(), requisicao.getAplicacao(), requisicao.getServidor(), requisicao.getCodigoSeguranca());
		if(autorizacaoServidor == null) {
			//caso o dominio usado não era conhecido
			if (isHabilitadoModoDesenvolvedor() || getManager().getAutorizacaoServidorManager().verificarCodigoSeguranca(requisicao)) {
				Object[] opcoes = { "Sim desta vez", "Sempre", "Não", "Nunca" };
				Integer resposta = JFrameUtils.showOptionDialogAlwaysOnTop(
						"Autorização de Servidor", 
						MessageFormat.format("A aplicação {0} deseja acessar o PJeOffice.\n\nServidor: {1}\n\nDeseja autorizar?\n\n", requisicao.getAplicacao(), requisicao.getServidor()), 
						JOptionPane.QUESTION_MESSAGE,
						JOptionPane.YES_NO_CANCEL_OPTION, 
						getIcone(), 
						opcoes, 
						opcoes[2]);
				resultado = resposta == 0 || resposta == 1;
				//se a resposta foi permitir ou negar de forma definitva
				if (resposta == 1 || resposta == 3) {
					autorizacaoServidor = new AutorizacaoServidor(requisicao.getAplicacao(), requisicao.getServidor(), resultado, requisicao.getCodigoSeguranca());
					getAutorizacoesServidores().add(autorizacaoServidor);
					//grava no disco
					getManager().getAutorizacaoServidorManager().gravarAutorizacoesServidores(getAutorizacoesServidores());
				}
			} else {
				throw new RuntimeException("Não foi possível verificar o código de segurança");
			}
		} else {
			resultado = autorizacaoServidor.isAutorizado();
		}
		return resultado;
	}

	/**
	 * @return If the icon is not null, returns <code>true</code>
	 */
	public boolean isDefinidoIcone() {
		return getIcone() != null;
	}

	/**
	 * @return Ícone da aplicação
	 */
	public Image getIcone() {
		return icone;
	}

	/**
	 * Método que mostra a dialog com a configuração do assinador
	 */
	public void mostrarDlgConfiguracao() {
		assinador.showDlgConfiguration();		
	}

	/**
	 * @return Instancia para o assinador GarvaRo 
	 */
	public GarvaRo getAssinador() {
		return assinador;
	}

	/**
	 * @return The manager
	 */
	public Manager getManager() {
		return manager;
	}

	/**
	 * Retorna um array de bytes com a imagem que indica sucesso
	 * @return Imagem indicando sucesso da execução
	 */
	public byte[] getImgDeSucessoBytes() throws IOException {
		return imgDeSucessoBytes;
	}

	/**
	 * Retorna um array de bytes com a imagem que indica erro na execução
	 * @return Imagem indicando erro na execução
	 */
	public byte[] getImgDeErroBytes() {
		return imgDeErroBytes;
	}

	/**
	 * Método que mostra a DialogBox do desenvolvedor
	 */
	public void mostrarDlgDesenvolvedor() {
		dlgDesenvolvedor.mostrar();
	}

	/**
	 * Método que mostra a DialogBox com informações sobre o sistema
	 */
	public void mostrarDlgSistema() {
		dlgSistema.mostrar();
	}

	/**
	 * @return The autorizacoesServidores
	 */
	public List<AutorizacaoServidor> getAutorizacoesServidores() {
		return autorizacoesServidores;
	}

	/**
	 * Método que mostra a DialogBox com a listagem das autorizações de servidores
	 */
	public void mostrarDlgAutorizacaoServidor() {
		dlgAutorizacaoServidor.mostrar();
	}

	/**
	 * @return Instancia para o LogProgresso
	 */
	protected PJeOfficeLogProgresso getLogProgresso() {
		return logProgresso;
	}

	/**
	 * Método protegido que define o SystemTray 
	 * @param systemTray Instancia do SystemTray
	 */
	protected void definirSystemTray(ISystemTrayPjeOffice systemTray) {
		this.systemTray = systemTray;
	}

	/**
	 * Método que inicia uma verificação de atualizações de forma silenciosa
	 */
	public void verificarAtualizacoeSilenciosamente() {
		verificarAtualizacoes(true);
	}

	/**
	 * Método que inicia uma verificação de atualizações
	 */
	public void verificarAtualizacoes() {
		verificarAtualizacoes(false);
	}

	/**
	 * Método que verifica se existe atualizações do sistema, em caso afirmativo, pergunta ao usuário se deseja instalar a nova versão
	 */
	private void verificarAtualizacoes(boolean silenciosa) {
		PJeOfficeAtualizacao pjeOfficeAtualizacao = null;
		try {
			//Verifica se existe alguma atualização disponível para o PJeOffice
			pjeOfficeAtualizacao = getManager().getAtualizacaoManager().verificarAtualizacoes();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			//Se não estiver no modo silencioso, mostra a mensagem para o usuário
			if(!silenciosa){
				JFrameUtils.showError("Atualização", "Acontenceu um erro durante a verificação\nMensagem interna: " + e.getMessage());
			}
		}

		if(pjeOfficeAtualizacao != null){
			if (pjeOfficeAtualizacao.getTemNovaVersao()) {
				String msg = "Uma nova versão deste sistema está disponível\nVocê gostaria de instalar esta nova versão?";
				//pergunta se o usuário deseja instalar
				int resposta = JFrameUtils.showOptionDialogAlwaysOnTop("Atualização", msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, getIcone(), null, null);
				if (JOptionPane.YES_OPTION == resposta) {
					try {
						//Inicia a atualização do PJeOffice
						getManager().getAtualizacaoManager().iniciarAtualizacao(pjeOfficeAtualizacao);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						getLogProgresso().fecharDlgProgresso();
						JFrameUtils.showError("Atualização", "Acontenceu um erro durante a atualização do sistema!\nMensagem interna: " + e.getMessage());
					}
				}

			} else if(!silenciosa){
				JFrameUtils.showInfo("Atualização", "A aplicação esta atualizada!");	
			}
		}

	}

	/**
	 * Método que verifica se o administrador está habilitado
	 */
	private void verificarModoDesenvolvedor(){
		//Configura se a interface do assinador deve permitir carregar o pkcs12 ou não
		this.habilitadoModoDesenvolvedor = getManager().getPJeOfficeManager().verificarSeModoAdministradorEstaHabilitado();
		atualizarSituacaoModoDesenvolvedor();
	}

	/**
	 * Grava a configuração definida para o modo administrador
	 * @param situacaoModoDesenvolvedor true: habilita o modo administrador, false: desabilita o modo administrador
	 */
	public void alterarSituacaoModoDesenvolvedor(boolean situacaoModoDesenvolvedor) {
		try {
			this.habilitadoModoDesenvolvedor = getManager().getPJeOfficeManager().gravarSituacaoModoAdministrador(situacaoModoDesenvolvedor);
			atualizarSituacaoModoDesenvolvedor();
		} catch (Exception e) {
			JFrameUtils.showError("Erro", "Erro alterar a situação do modo administrador, mensagem interna: " + e.getMessage());
		}
	}

	/**
	 * Útilizado para verificar se o modo de desenvolvedor está habilitado
	 * @return true: Modo desenvolvedor habilitado, senão modo desenvolvedor desabilitado
	 */
	public boolean isHabilitadoModoDesenvolvedor() {
		return habilitadoModoDesenvolvedor;
	}

	/**
	 * Método que atualiza a situação do systemTray e do Assinador para refletir o modo administrador
	 */
	private void atualizarSituacaoModoDesenvolvedor() {
		if(isHabilitadoModoDesenvolvedor()){
			//Habilita o menu do administrador no systemTray		
			if(systemTray != null){
				systemTray.habilitarMenuDesenvolvedor();
			}
			getAssinador().setAllowsPkcs12Certificate(true);
		}else{
			//Desabilita o menu do administrador no systemTray		
			if(systemTray != null){
				systemTray.desabilitarMenuDesenvolvedor();
			}
			//Desabilita o módulo da leitura de PKCS12
			getAssinador().setAllowsPkcs12Certificate(false);		
			//Garante que a configuração do assinador não tenha um keystore já definido
			getAssinador().resetKeyStore();
		}
	}
}
