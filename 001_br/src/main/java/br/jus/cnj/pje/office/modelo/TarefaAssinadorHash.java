/*
 * Hash-signing task: a signature algorithm name, a test-mode flag, an upload URL, the files to
 * sign and a deslogarKeyStore flag that defaults to true.
 */
package br.jus.cnj.pje.office.modelo;

import java.util.ArrayList;
import java.util.List;

public class TarefaAssinadorHash {

	private String algoritmoAssinatura;
	private boolean modoTeste;
	private String uploadUrl;
	private List<AssinadorHashArquivo> arquivos = new ArrayList<>();
    private boolean deslogarKeyStore = true;

	/**
	 * Keeps the empty file list and the true flag; the strings stay null and modoTeste stays
	 * false.
	 */
	public TarefaAssinadorHash() {
	}

	/**
	 * There is no deslogarKeyStore parameter, so the flag keeps its default of true. arquivos is
	 * replaced by the given list, which may be null.
	 */
	public TarefaAssinadorHash(String algoritmoAssinatura, 
	        String uploadUrl, boolean modoTeste, List<AssinadorHashArquivo> arquivos) {
		this.algoritmoAssinatura = algoritmoAssinatura;
		this.modoTeste = modoTeste;
		this.uploadUrl = uploadUrl;
		this.arquivos = arquivos;
	}

    public String getAlgoritmoAssinatura() {
        return algoritmoAssinatura;
    }

    public void setAlgoritmoAssinatura(String algoritmoAssinatura) {
        this.algoritmoAssinatura = algoritmoAssinatura;
    }

    public List<AssinadorHashArquivo> getArquivos() {
        return arquivos;
    }

    public void setArquivos(List<AssinadorHashArquivo> arquivos) {
        this.arquivos = arquivos;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
    
    public boolean isModoTeste() {
        return modoTeste;
    }
    
    public void setModoTeste(boolean modoTeste) {
        this.modoTeste = modoTeste;
    }

  public boolean isDeslogarKeyStore() {
    return deslogarKeyStore;
  }

  public void setDeslogarKeyStore(boolean deslogarKeyStore) {
    this.deslogarKeyStore = deslogarKeyStore;
  }
    
}
