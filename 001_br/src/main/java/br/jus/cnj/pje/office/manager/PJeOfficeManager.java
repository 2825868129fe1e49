/*
 * Reads and writes user-level Java preferences under one fixed root node. Any path is split on "/"
 * and walked node by node from the user root, and the developer-mode flag is stored under the root
 * node as "true" or "false" text, which getBoolean reads back with false as the default.
 */
package br.jus.cnj.pje.office.manager;

import java.util.prefs.Preferences;

public class PJeOfficeManager extends BaseManager {
	
	public static final String PREFERENCES_PATH_RAIZ = "br/jus/cnj/pje/office/";
	
	public static final String PREFERENCES_CHAVE_MODO_DESENVOLVEDOR = "modoDesenvolvedor";
	public static final String PREFERENCES_CHAVE_ACESSO_KEYSTORE = "acessoKeyStore";
	
	public PJeOfficeManager(Manager manager) {
		super(manager);
	}
	
	public Preferences getPreferencesRelativo(String path){
		return getPreferencesPorPath(PREFERENCES_PATH_RAIZ + path);
	}
	
	public Preferences getPreferencesRaiz(){
		return getPreferencesPorPath(PREFERENCES_PATH_RAIZ);
	}
	
	/**
	 * Splitting the root path gives five segments, "br", "jus", "cnj", "pje" and "office", because
	 * split drops the trailing empty piece. node() creates any missing node, so every lookup
	 * succeeds even on first run.
	 */
	private Preferences getPreferencesPorPath(String path){		
		String[] pathItens = path.split("/");
		Preferences preferences = Preferences.userRoot();
		for (String pathItem : pathItens) {
			preferences = preferences.node(pathItem);
		}
		return preferences;
	}
	
	public boolean verificarSeModoAdministradorEstaHabilitado(){
		return this.getPreferencesRaiz().getBoolean(PREFERENCES_CHAVE_MODO_DESENVOLVEDOR, false);
	}
	
	public boolean gravarSituacaoModoAdministrador(boolean situacaoModoDesenvolvedor) throws Exception{
		try{
			Preferences preferences = this.getPreferencesRaiz();
			preferences.put(PREFERENCES_CHAVE_MODO_DESENVOLVEDOR, Boolean.toString(situacaoModoDesenvolvedor));
			// sync pushes the change to the backing store before the value is returned, so a
			// storage failure surfaces here and is rethrown with only its message.
			preferences.sync();
			return situacaoModoDesenvolvedor;			
		}catch (Exception e){
			throw new Exception("Erro ao gravar a situação do modo desenvolvedor no preferences, mensagem interna: " + e.getMessage());
		}
	}
	
}
