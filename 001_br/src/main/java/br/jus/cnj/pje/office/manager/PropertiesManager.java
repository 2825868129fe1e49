/*
 * Loads key/value settings into java.util.Properties, either from the properties file in a given
 * application directory or from a classpath resource. Both routes go through one loader, which
 * rethrows any failure with the file name added.
 */
package br.jus.cnj.pje.office.manager;

import br.jus.cnj.pje.office.modelo.PJeOfficeProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesManager extends BaseManager {
	
	public PropertiesManager(Manager manager) {
		super(manager);
	}
	
	/**
	 * The stream is not closed here; both callers open it in try-with-resources and close it after
	 * loading.
	 */
	public Properties carregarProperties(InputStream is, String arquivoNome) throws Exception{
		try {
			Properties properties = new Properties();
			properties.load(is);			
			return properties;				
		} catch (Exception e) {
			throw new Exception("Erro ao carregar o arquivo " + arquivoNome + ", mensagem interna: " + e.getMessage());
		}
	}
	
	public Properties carregarPJeOfficePropertiesExterno(File dirAplicacao) throws Exception{
		File arquivo = new File(dirAplicacao, PJeOfficeProperties.FILENAME);
		 if (!arquivo.exists()){
			 throw new Exception("O arquivo pjeOffice.properties não foi encontrado!");
		 }
		 try (FileInputStream entrada = new FileInputStream(arquivo)) {
			 return carregarProperties(entrada, arquivo.getName());
		 }
	}
	
	public Properties carregarPJeOfficePropertiesInterno() throws Exception{		
		// When the resource is absent, getResourceAsStream returns null, and load then fails; the
		// failure is reported as an error loading the file.
		try (InputStream entrada = PropertiesManager.class.getResourceAsStream("/pjeOffice.properties")) {
			return carregarProperties(entrada, PJeOfficeProperties.FILENAME);
		}
	}
	
}
