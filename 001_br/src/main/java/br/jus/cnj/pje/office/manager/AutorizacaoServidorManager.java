package br.jus.cnj.pje.office.manager;

import br.jus.cnj.pje.office.modelo.AutorizacaoServidor;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.utils.CipherUtils;
import br.jus.cnj.pje.office.utils.StringUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Keeps authorized application/server pairs as one JSON list under key "dados" in Preferences.
 * Also validates security codes with the public key from the bundled PJeOffice.cer.
 */
public class AutorizacaoServidorManager extends BaseManager {

	private Logger logger = Logger.getLogger(AutorizacaoServidorManager.class);

	private PublicKey pjeOfficeChavePublica;

	// Caminho do nó para recuperar os servidores autorizados.
	public static final String PREFERENCES_PATH = "modelo/servidorAutorizado";

	// Chave para recuperar as informacoes das autorizacoes dos servidores no
	// objeto preferences.
	public static final String KEY_DADOS = "dados";

	public AutorizacaoServidorManager(Manager manager) {
		super(manager);
	}

	/**
	 * Retorna o objeto Preferences no nó de servidores autorizados.
	 * 
	 * @return {@link Preferences}
	 */
	protected Preferences getPreferences() {
		return getManager().getPJeOfficeManager().getPreferencesRelativo(PREFERENCES_PATH);
	}

	/**
	 * Grava os servidores autorizados no preferences
	 * 
	 * @throws Exception
	 */
	public void gravarAutorizacoesServidores(List<AutorizacaoServidor> autorizacoesServidores) throws Exception {
		
		try {

			// Recupera o nó modelo/servidorAutorizado;
			Preferences preferences = getPreferences();

			// Converte o objeto com a listagem dos servidores autorizados para json.
			String json = converterDeAutorizacoesServidoresParaJson(autorizacoesServidores);

			// Grava a lista de servidores autorizados para json no objeto preferences.
			preferences.put(KEY_DADOS, json);

			// Sincroniza o objeto preferences com o armazenamento persistente.
			preferences.sync();
		} catch (Exception e) {
			throw new Exception("Erro ao gravar os servidores autorizados no preferences, mensagem interna: " + e.getMessage());
		}

	}

	/**
	 * Converte o objeto da listagem das autorizacoes dos servidores para json.
	 * @param autorizacoesServidores 
	 * 
	 * @return json
	 */
	protected String converterDeAutorizacoesServidoresParaJson(List<AutorizacaoServidor> autorizacoesServidores) {
		
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			return mapper.writeValueAsString(autorizacoesServidores);
			
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Erro ao converter a lista de autorizações de servidores para json!");
		}
	}

	/**
	 * Realiza o bind do json recebido por parametro, para uma lista do objeto
	 * autorizacaoServidores.
	 * 
	 * @param json
	 * @return List<AutorizacaoServidor>
	 * @throws Exception
	 */
	protected List<AutorizacaoServidor> converterDeJsonParaAutoriazacoesServidores(String json) throws Exception {

		ObjectMapper mapper = new ObjectMapper();

		try {
			return mapper.readValue(json.getBytes(), new TypeReference<List<AutorizacaoServidor>>() {
			});
		} catch (Exception e) {
			throw new Exception("Erro ao realizar leitura das autorizações de servidores, mensagem interna: " + e.getMessage());
		}
	}

	/**
	 * Recupera as autorizacoes no preferences.
	 * 
	 * @return
	 */
	protected String recuperarAutorizacoesServidoresNoPreferences() {
		// The "[]" default makes an absent key read as an empty list instead of an error.
		return getPreferences().get(KEY_DADOS, "[]");
	}

	/**
	 * Recupera as autorizacoes num objeto do tipo List<AutorizacaoServidor>.
	 * 
	 * @return
	 */
	public List<AutorizacaoServidor> recuperarAutorizacoesServidores() {

		List<AutorizacaoServidor> autorizacoesServidores;
		try {
			String json = recuperarAutorizacoesServidoresNoPreferences();
			autorizacoesServidores = converterDeJsonParaAutoriazacoesServidores(json);
		} catch (Exception e) {
			// Unreadable stored JSON is logged and treated as no authorizations, so callers never
			// get an exception here.
			logger.error(e);
			autorizacoesServidores = new ArrayList<>();
		}

		return autorizacoesServidores;
	}

	/**
	 * Verifica se o servidor esta autorizado para acessar o sistema PJeOffice.
	 * 
	 * @param aplicacao
	 * @param servidor
	 * @return
	 */
	public boolean verificarSeServidorEstaAutorizado(List<AutorizacaoServidor> servidoresAutorizados, String aplicacao,
			String servidor) {

		if (StringUtils.isNullOrEmpty(aplicacao) || StringUtils.isNullOrEmpty(servidor)
				|| (!servidor.startsWith("https://") && !servidor.startsWith("http://"))) {
			throw new RuntimeException(
					MessageFormat.format("O nome da aplicação ({0}) e do servidor ({1}) são inválidos!", aplicacao, servidor));
		}
		

		for (AutorizacaoServidor servidorAutorizado : servidoresAutorizados) {
			if (servidorAutorizado.getAplicacao().equals(aplicacao) && servidorAutorizado.getServidor().equals(servidor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recupera um objeto do tipo AutorizacaoServidor na listagem de autorizacoes.
	 * 
	 * @param aplicacao
	 * @param servidor
	 * @param codigoSeguranca
	 * @return AutorizacaoServidor
	 */
	public AutorizacaoServidor recuperarAutorizacaoServidor(List<AutorizacaoServidor> autorizacoesServidores, String aplicacao,
			String servidor, String codigoSeguranca) {
		
		// Returns null when no entry matches all three fields.
		for (AutorizacaoServidor autorizacaoServidor : autorizacoesServidores) {		
			if (autorizacaoServidor.getAplicacao().equals(aplicacao) && autorizacaoServidor.getServidor().equals(servidor) && Objects.equals(autorizacaoServidor.getCodigoSeguranca(), codigoSeguranca)) {
				return autorizacaoServidor;
			}
		}
		
		return null;
	}

	/**
	 * Retorna a chave publica do PJeOffice.
	 * 
	 * @return PublicKey
	 */
	public PublicKey getPJeOfficeChavePublica() {
		// The key is loaded from the certificate on first use and cached for later calls.
		if (pjeOfficeChavePublica == null) {

			try (InputStream certificado = AutorizacaoServidorManager.class.getResourceAsStream("/PJeOffice.cer")) {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) certFactory
						.generateCertificate(certificado);
				pjeOfficeChavePublica = cert.getPublicKey();
			} catch (Exception e) {
				throw new RuntimeException(
						"Não foi possível recuperar a chave pública do PJeOffice, mensagem interna: " + e.getMessage());
			}
		}
		return pjeOfficeChavePublica;
	}

	public boolean verificarCodigoSeguranca(Requisicao requisicao) {

		boolean resultado = false;

		// Valida os dados do servidor.
		if (StringUtils.isNullOrEmpty(requisicao.getAplicacao()) || StringUtils.isNullOrEmpty(requisicao.getServidor())
				|| StringUtils.isNullOrEmpty(requisicao.getCodigoSeguranca())) {

			return resultado;
		}

		// chave do PJeOffice
		PublicKey chavePublica = getPJeOfficeChavePublica();

		// decode base64
		byte[] codigoSegurancaEmBytes = Base64.decodeBase64(requisicao.getCodigoSeguranca());

		// Decriptar o codigo
		byte[] codigoSegurancaDecriptado;
		try {
			codigoSegurancaDecriptado = CipherUtils.decryptWithRsa(codigoSegurancaEmBytes, chavePublica);
		} catch (Exception e) {
			throw new RuntimeException(
					"Não foi possível validar o codigo de segurança, mensagem interna: " + e.getMessage());
		}

		// Recupera o texto puro do codigo de seguranca.
		String codigoSegurancaEmTextoPuro = new String(codigoSegurancaDecriptado);

		// Recupera a posicao do separador ':' apos o nome da aplicação.
		int doisPontosIndex = codigoSegurancaEmTextoPuro.indexOf(":");

		// Recupera o nome da aplicação do codigo de seguranca
		String csAplicacao = codigoSegurancaEmTextoPuro.substring(0, doisPontosIndex);

		// Verifica se o nome da aplicacao enviado para o PJEOffice é o mesmo nome da
		// aplicação assinado na chave de segurança.
		if (requisicao.getAplicacao().equals(csAplicacao)) {

			// Recupera os enderecos do codigo de seguranca.
			String segundaParteEndereco = codigoSegurancaEmTextoPuro.substring(doisPontosIndex + 1);

			List<String> csEnderecos;
			// Verificar se existem mais de um servidor configurados no codigo
			if (segundaParteEndereco.indexOf(",") != -1) {
				
				//Separar as partes por ,
				csEnderecos = Arrays.asList(segundaParteEndereco.split(","));
			}else {
				csEnderecos = Arrays.asList(new String[] {segundaParteEndereco});
			}

			//Verifica se um dos servidores do codigo de seguranca é igual ao servidor que esta chamando o PJeOffice.
			for(String csEndereco : csEnderecos) {
				// Exact string equality is used: a trailing slash or a different case counts as a
				// different server.
				if (requisicao.getServidor().equals(csEndereco)) {
					resultado = true;
					break;
				}
			}
		}

		return resultado;
	}

}
