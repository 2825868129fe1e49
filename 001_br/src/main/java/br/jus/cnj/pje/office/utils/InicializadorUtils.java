/*
 * Starts a jar from a fixed directory in a new JVM process, using the java binary under the
 * running JVM's home.
 */
package br.jus.cnj.pje.office.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InicializadorUtils {

	private final File diretorio;

	public InicializadorUtils(File diretorio) {
		this.diretorio = diretorio;
	}

	/**
	 * Inicia o jar do diretorio num processo separado da JVM atual.
	 */
	public void iniciar(String jar, String[] argumentos) {
		List<String> comando = new ArrayList<String>();
		comando.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getAbsolutePath());
		comando.add("-jar");
		comando.add(new File(diretorio, jar).getAbsolutePath());
		comando.addAll(Arrays.asList(argumentos));
		try {
			// The child process runs in that directory and shares this process's console streams;
			// start returns without waiting for it to finish.
			new ProcessBuilder(comando).directory(diretorio).inheritIO().start();
		} catch (Exception e) {
			throw new RuntimeException("Não foi possível iniciar o " + jar + ", mensagem interna: " + e.getMessage());
		}
	}
}
