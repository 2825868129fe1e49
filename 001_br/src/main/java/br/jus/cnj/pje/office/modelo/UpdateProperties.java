/*
 * Name of the update properties file and its keys. Per-file hash keys are the prefix, then the
 * path, then the file name.
 */
package br.jus.cnj.pje.office.modelo;

import java.io.File;

public class UpdateProperties {

	public static final String FILENAME = "update.properties";

	public static final String PROPERTY_APP_VERSION = "app.version";
	public static final String PROPERTY_UPDATE_URL = "update.url";
	public static final String PROPERTY_UPDATE_HASH = "update.hash";
	public static final String PROPERTY_UPDATE_ARQUIVOS_HASH_BASE = "update.arquivos.hash.";

	/**
	 * Uses only the file's name, not its full path: path "bin/" with file /x/y.jar gives
	 * "update.arquivos.hash.bin/y.jar". A null arquivo throws NullPointerException.
	 */
	public static String getPropertyUpdateArquivoHash(String path, File arquivo) {
		return PROPERTY_UPDATE_ARQUIVOS_HASH_BASE + path + arquivo.getName();
	}
}
