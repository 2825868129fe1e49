/*
 * Sets the log4j root logger to INFO and adds a console appender that prints the time, level,
 * short logger name and message.
 */
package br.jus.cnj.pje.office.utils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogUtils {

	/**
	 * Configura o log4j para escrever no console.
	 */
	public static void configurarLog4j() {
		Logger raiz = Logger.getRootLogger();
		raiz.setLevel(Level.INFO);
		// Each call adds another appender, so calling this twice prints every line twice.
		raiz.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss} %-5p %c{1} - %m%n")));
	}
}
