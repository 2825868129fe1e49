package br.jus.cnj.pje.office.utils;

import java.security.PublicKey;

import javax.crypto.Cipher;

public class CipherUtils {

	/**
	 * Decripta com a chave publica um texto cifrado em RSA/PKCS#1 com a chave privada.
	 */
	public static byte[] decryptWithRsa(byte[] dados, PublicKey chavePublica) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, chavePublica);
		return cipher.doFinal(dados);
	}
}
