package br.jus.cnj.pje.office.manager;

import br.jus.cnj.pje.office.modelo.PJeOfficeAtualizacao;
import br.jus.cnj.pje.office.modelo.PJeOfficeProperties;
import br.jus.cnj.pje.office.modelo.UpdateProperties;
import br.jus.cnj.pje.office.modelo.Versao;
import br.jus.cnj.pje.office.utils.InicializadorUtils;
import br.jus.cnj.pje.office.utils.arquivo.Downloader;
import br.jus.cnj.pje.office.utils.arquivo.FileUtils;
import br.jus.cnj.pje.office.utils.interfaces.DownloadClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Classe responsavel pela atualizacao do PJeOffice.
 *
 */
public class AtualizacaoManager extends BaseManager {

	private Logger logger = Logger.getLogger(AtualizacaoManager.class);

	public AtualizacaoManager(Manager manager) {
		super(manager);
	}

	/**
	 * Verifica se existe uma atualizacao da aplicação disponivel no servidor remoto,
	 * retorna um objeto do tipo PJeOfficeAtualizacao representando os dados da
	 * atualizacao: <br>
	 * -Caso ja exista uma versao mais nova do que a do sistema atual, deve-se
	 * carregar os dados para uma nova verissao <br>
	 * -Caso o sistema atual seja o que esteja atualizado, uma verssao para
	 * atualizacao nao sera criada.
	 * 
	 * @return {@link PJeOfficeAtualizacao}
	 * @throws Exception
	 */
	public PJeOfficeAtualizacao verificarAtualizacoes() throws Exception {
		File dirAplicacao = recuperarDiretorioAplicacao();

		// Caminho para o arquivo com a versao da aplicacao
		Properties pjeOfficeProperties = getManager().getPropertiesManager().carregarPJeOfficePropertiesInterno();
		// In the bundled properties, "update.url" points to the remote update.properties. The same
		// key in the downloaded file points to the zip package instead.
		String updateUrl = pjeOfficeProperties.getProperty(PJeOfficeProperties.PROPERTY_UPDATE_URL);

		// Carregar as informacoes de versao atualizadas no servidor remoto
		Properties updateProperties = carregarUpdateProperties(updateUrl);

		Versao appVersion = new Versao(pjeOfficeProperties.getProperty(PJeOfficeProperties.PROPERTY_APP_VERSION));
		Versao newVersion = new Versao(updateProperties.getProperty(UpdateProperties.PROPERTY_APP_VERSION));

		// Only a strictly greater remote version counts as an update. An equal or older one
		// returns PJeOfficeAtualizacao(false).
		if (newVersion.compareTo(appVersion) > 0) {
			// Existe uma atualizacao no servidor remoto
			return new PJeOfficeAtualizacao(true, dirAplicacao, appVersion, newVersion,
					updateProperties.getProperty(UpdateProperties.PROPERTY_UPDATE_URL), updateProperties.getProperty(UpdateProperties.PROPERTY_UPDATE_HASH),
					updateProperties);
		} else {
			// Nao existe atualizacao no servidor remoto.
			return new PJeOfficeAtualizacao(false);
		}
	}

	/**
	 * Recupera a pasta onde a aplicacao esta instalada.
	 * 
	 * @return {@link File}
	 */
	public File recuperarDiretorioAplicacao() {
		try {
			// Recupera o arquivo de onde a classe atual foi carregada.
			File jarArquivo = new File(AtualizacaoManager.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI().getPath());
			logger.info("Classe Arquivo: " + jarArquivo.getAbsoluteFile());

			// Recupera a pasta onde esta o JAR da classe atual.
			File dirAplicacao = jarArquivo.getParentFile();
			logger.info("Diretorio da aplicação: " + dirAplicacao.getAbsoluteFile());
			return dirAplicacao;
		} catch (Exception e) {
			throw new RuntimeException("Não foi possível recuperar o diretório da instalação do sistema, mensagem interna: "
					+ e.getMessage());
		}
	}

	/**
	 * Carrega o arquivo update.properties do diretorio remoto
	 * 
	 * @return Properties
	 * @throws Exception
	 */
	public Properties carregarUpdateProperties(final String updatePath) throws Exception {

		ByteArrayOutputStream bos = null;
		
		try {
			//Downloader
			Downloader downloader = new Downloader(new DownloadClient() {
				
				@Override
				public void onStartDownload(long total) {
					getManager().getLogProgresso().mostrarDlgProgresso();
					getManager().getLogProgresso().printLogAndProgress("Iniciando o download do arquivo: " + updatePath);
				}
				
				@Override
				public void onEndDownload() {
					getManager().getLogProgresso().printLogAndProgress("O download do arquivo: " + updatePath + " foi finalizado com sucesso!");
					getManager().getLogProgresso().fecharDlgProgresso();
				}
				
				@Override
				public void onDownloadStatus(long total, int written) {
					 // The percentage is guarded against a zero total, and 100.0 forces double
					 // arithmetic. For example, 512 of 2048 gives 25.0, shown as 25.
					 double percentual = ((total != 0) ? ((written * 100.0) / total) : 0);
					getManager().getLogProgresso().printProgress(MessageFormat.format("Baixando {0} de {1} {2}% ", written, total, (int)percentual));
				}
			});
			
			//Realiza o download do arquivo update.properties no servidor.
			bos = downloader.download(updatePath);
			
		} catch (Exception e) {
			throw new Exception("Erro ao realizar o download do update.properties, mensagem interna: " + e.getMessage());
		}

		//Verifica se o arquivo foi baixado.
		if(bos != null) {
			//Carrega o arquivo update.properties do downlod.
			return getManager().getPropertiesManager().carregarProperties(new ByteArrayInputStream(bos.toByteArray()), UpdateProperties.FILENAME);
		}
		
		throw new Exception("Erro ao realizar o download do update.properties!");
	}

	/**
	 * Inicia a bateria de instrucoes necessarias para efetuar a atualizacao do
	 * PJeOffice: <br>
	 * -Descompacta o arquivo zip no dir temporario. <br>
	 * -Verifica a integridade de cada arquivo do diretorio descompactado. <br>
	 * -Substitui o jar pjeOfficeAtualizador.jar, para a versao da atualizacao
	 * 
	 * @param pjeOfficeAtualizacao
	 * @throws Exception
	 */
	public void iniciarAtualizacao(PJeOfficeAtualizacao pjeOfficeAtualizacao) throws Exception {
		// Order matters. The package hash is checked before extraction, and every extracted file
		// is checked before the web server stops. The updater jar is replaced and launched only
		// after all checks pass, so a failed check throws with the server still running and the
		// installation untouched.
		getManager().getLogProgresso().mostrarDlgProgresso();
		getManager().getLogProgresso().printLogAndProgress("Iniciando o processo de atualização.");

		byte[] pacoteAtualizacao = realizarDownloadDoPacoteAtualizacao(pjeOfficeAtualizacao.getUpdateUrl()).toByteArray();
		
		getManager().getLogProgresso().printLogAndProgress("Verificando a integridade do pacote de atualização baixado.");
		String hash = FileUtils.gerarHash(pacoteAtualizacao);
		
		// The expected hash is compared against the exact downloaded bytes. A mismatch aborts
		// before anything is written to disk.
		if(!pjeOfficeAtualizacao.getUpdateHash().equals(hash)) {
			throw new Exception("O hash do arquivo baixado não corresponde ao hash do arquivo da versão!");
		}
		
		getManager().getLogProgresso().printLogAndProgress("O pacote de atualização foi baixado com sucesso.");

		// Extrair o arquivo baixado no temp
		File dirNovaVersao = extrairPacoteAtualizacao(pacoteAtualizacao);

		getManager().getLogProgresso().printLogAndProgress("Iniciar o processo de verificação de integridade dos arquivos extraidos do pacote de atualização.");

		// Realizar a verificacao de integridade dos arquivos
		verificarIntegridadePorDiretorio(dirNovaVersao, "", pjeOfficeAtualizacao);

		getManager().getLogProgresso().printLogAndProgress("Parando o servidor WEB.");
		// The server is stopped only after every integrity check has passed.
		getManager().getServidorWebManager().pararServidorWeb();
		
		//Atualizar o JAR do pjeOfficeAtualizador
		getManager().getLogProgresso().printLogAndProgress("Atualizando o JAR pjeOfficeAtualizador.jar.");
		atualizarJarPjeOfficeAtualizador(pjeOfficeAtualizacao.getDiretorioAplicacao(), dirNovaVersao);

		getManager().getLogProgresso().printLogAndProgress("Executando o JAR pjeOfficeAtualizador.jar.");
		
		//Inicia o atualizador.
		executarJarPjeOfficeAtualizador(pjeOfficeAtualizacao.getDiretorioAplicacao(), dirNovaVersao);
	}

	/**
	 * Verifica a integridade dos arquivos do diretorio pjeoffice, e suas
	 * subpastas.
	 * 
	 * @param dirAtual
	 * @param path
	 * @param pjeOfficeAtualizacao
	 * @throws Exception
	 */
	private void verificarIntegridadePorDiretorio(File dirAtual, String path,
			PJeOfficeAtualizacao pjeOfficeAtualizacao) throws Exception {

		getManager().getLogProgresso().printLogAndProgress("Verificando a integridade dos arquivos do diretorio: " + dirAtual.getAbsolutePath());
		
		File[] files = dirAtual.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				// path accumulates subfolder names with "/" on every OS. For example, a file
				// inside lib/ is looked up with prefix "lib/", and root files with "".
				verificarIntegridadePorDiretorio(file, path + file.getName() + "/", pjeOfficeAtualizacao);
			} else {
				
				getManager().getLogProgresso().printLogAndProgress("Verificando a integridade do arquivo: " + file.getAbsolutePath());
				
				// Gerar o hash do arquivo do diretorio.
				String arquivoHash = FileUtils.gerarHash(file);

				// Recuperar a chave do arquivo no sistema para a aplicacao atual.
				String updateArquivoHash = pjeOfficeAtualizacao.getPropertyUpdateArquivoHash(
						path, file);

				// Comparar o hash gerado com o hash da aplicacao atual.
				if (!updateArquivoHash.equals(arquivoHash)) {
					throw new Exception(
							"Não foi possível validar a integridade do arquivo: " + file.getName());
				}
			}
		}
	}

	/**
	 * Inicia a aplicacao pjeOfficeAtualizador.jar, passando o diretorio da
	 * aplicacao e o diretorio da nova versao.
	 * 
	 * @param dirAplicacao
	 * @param dirNovaVersao
	 */
	private void executarJarPjeOfficeAtualizador(File dirAplicacao, File dirNovaVersao) {
		InicializadorUtils inicializador = new InicializadorUtils(dirAplicacao);
		// The updater receives the application folder first and the new-version folder second, as
		// positional arguments.
		inicializador.iniciar("pjeOfficeAtualizador.jar", 
				new String[] { dirAplicacao.getAbsolutePath(), dirNovaVersao.getAbsolutePath() });
	}
	
	/**
	 * Substitui o pjeOfficeAtualizador.jar.
	 * 
	 * @param dirAplicacao
	 * @param dirNovaVersao
	 */
	private void atualizarJarPjeOfficeAtualizador(File dirAplicacao, File dirNovaVersao) throws IOException {
		//Arquivo pjeOfficeAtualizador.jar atual.
		File arqAtual = new File(dirAplicacao, "pjeOfficeAtualizador.jar");
		//Novo arquivo pjeOfficeAtualizador.jar do diretorio temporario.
		File arqNovaVersao = new File(dirNovaVersao, "pjeOfficeAtualizador.jar");
		// If the package has no pjeOfficeAtualizador.jar, the installed one is kept and still
		// executed. Files.move replaces the old jar, copies when the temporary folder is on another
		// file system, and throws instead of leaving no updater.
		if(arqNovaVersao.exists()) {
			Files.move(arqNovaVersao.toPath(), arqAtual.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Realiza o download do pacote de atualização do PJeOffice.
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public ByteArrayOutputStream realizarDownloadDoPacoteAtualizacao(final String url) throws Exception {
		try {

			// Unlike the update.properties download, these callbacks never close the dialog. It
			// stays open for the remaining update steps.
			getManager().getLogProgresso().mostrarDlgProgresso();
			
			//Downloader
			Downloader downloader = new Downloader(new DownloadClient() {

				@Override
				public void onStartDownload(long total) {
					getManager().getLogProgresso().printLogAndProgress("Iniciando o download do arquivo: " + url);
				}
				
				@Override
				public void onEndDownload() {
					getManager().getLogProgresso().printLogAndProgress("Download finalizado com sucesso!");
				}
				
				@Override
				public void onDownloadStatus(long total, int written) {
					 double percentual = ((total != 0) ? ((written * 100.0) / total) : 0);
					 getManager().getLogProgresso().printProgress(MessageFormat.format("Baixando {0} de {1} {2}% ", written, total, (int)percentual));
				}
				
			});
			
			return downloader.download(url);
			
		} catch (Exception e) {
			throw new Exception("Erro ao realizar o download do pacote de atualização, mensagem interna: " + e.getMessage());
		}
	}

	/**
	 * Extrai os arquivos do zip baixado na pasta temporaria do sistema operacional,
	 * e retorna um objeto da pasta extraida.
	 * 
	 * @param bytes
	 * @return {@link File}
	 * @throws Exception
	 */
	public File extrairPacoteAtualizacao(byte[] bytes) throws Exception {

		getManager().getLogProgresso().printLogAndProgress("Iniciando o processo de extração dos arquivos do pacote de atualização.");
		
		// Diretorio de arquivos temporarios
		File dirTmp = FileUtils.getTempDir();
		getManager().getLogProgresso().printLogAndProgress("Diretório de arquivos temporários do sistema: " + dirTmp.getAbsolutePath());

		// The folder name is a timestamp to the second. Two extractions within the same second
		// share a folder, and mkdir is skipped when it already exists.
		SimpleDateFormat df = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		// Objeto File da nova versao extraida do arquivo.
		File dirNovaVersao = new File(dirTmp, "pjeOffice-" + df.format(new Date()));
		getManager().getLogProgresso().printLogAndProgress("Diretório temporário da nova versão: " + dirNovaVersao.getAbsolutePath());

		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes));

		if (!dirNovaVersao.exists()) {
			dirNovaVersao.mkdir();
		}

		// buffer for read and write data to file
		byte[] buffer = new byte[1024];

		try {
			// Canonical paths resolve ".." and symbolic links. An entry is accepted only if it is
			// the new-version folder itself or lies beneath it. The separator is appended so a
			// sibling such as "pjeOffice-x2" does not pass as a prefix of "pjeOffice-x".
			String dirNovaVersaoCanonico = dirNovaVersao.getCanonicalPath();
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String name = ze.getName();

				File arqExtraido = new File(dirNovaVersao + File.separator + name);

				String arqExtraidoCanonico = arqExtraido.getCanonicalPath();
				if (!arqExtraidoCanonico.equals(dirNovaVersaoCanonico)
						&& !arqExtraidoCanonico.startsWith(dirNovaVersaoCanonico + File.separator)) {
					throw new Exception(MessageFormat.format(
							"A entrada ({0}) do pacote de atualização está fora do diretório da nova versão!", name));
				}

				// mkdir creates a single level. A file entry relies on its parent folders already
				// existing, so the zip must list directory entries before the files inside them.
				if (ze.isDirectory()) {
					getManager().getLogProgresso().printLogAndProgress("Diretório extraido: " + arqExtraido.getAbsolutePath());
					arqExtraido.mkdir();
				} else {

					getManager().getLogProgresso().printLogAndProgress("Arquivo extraido: " + arqExtraido.getAbsolutePath());

					// Escrever o arquivo no diretorio local.
					try (FileOutputStream fos = new FileOutputStream(arqExtraido)) {

						int len;

						// read returns -1 at the end of the current entry, so this loop copies
						// exactly one entry. getNextEntry then advances to the next one.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}

					} catch (Exception e) {
						throw new Exception(
								MessageFormat.format("Erro ao extrair o arquivo ({0}) do diretório!\nMensagem interna: {1}",
										arqExtraido.getAbsoluteFile(), e.getMessage()));
					}
				}
			}

			// close last ZipEntry
			zis.closeEntry();
			zis.close();

			getManager().getLogProgresso().printLogAndProgress("O pacote de atualização foi extraidos com sucesso!");
			
			return dirNovaVersao;

		} catch (Exception e) {
			// Every failure is wrapped again here, including the path check and per-file errors,
			// so messages arrive nested.
			throw new Exception(
					"Erro ao descomprimir o arquivo da nova versão!\nMensagem interna: " + e.getMessage());
		}
	}

}
