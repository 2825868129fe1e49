/*
 * File helpers: lowercase hex SHA-256 of a byte array or of a whole file read into memory, and the
 * JVM's temporary directory.
 */
package br.jus.cnj.pje.office.utils.arquivo;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

public class FileUtils {

	/**
	 * Hash SHA-256 em hexadecimal (minusculas), o mesmo do update.properties.
	 */
	public static String gerarHash(byte[] dados) {
		return DigestUtils.sha256Hex(dados);
	}

	public static String gerarHash(File arquivo) throws Exception {
		// Reads the entire file at once, so memory use grows with the file's size.
		return gerarHash(Files.readAllBytes(arquivo.toPath()));
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
