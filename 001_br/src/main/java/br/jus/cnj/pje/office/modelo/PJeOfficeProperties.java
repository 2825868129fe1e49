/*
 * Name of the application properties file and the keys for its version and update URL.
 */
package br.jus.cnj.pje.office.modelo;

public class PJeOfficeProperties {
	
	public static final String FILENAME = "pjeOffice.properties";
	
	public static final String PROPERTY_APP_VERSION = "app.version";
	public static final String PROPERTY_UPDATE_URL = "update.url";
	
}
