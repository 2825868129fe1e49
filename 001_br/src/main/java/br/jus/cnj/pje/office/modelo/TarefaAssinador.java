/*
 * Signing task read from JSON: the files to sign, a destination, the signature standard, local or
 * remote mode, attached or detached type, the digest algorithm and a deslogarKeyStore flag. Unless
 * they are supplied, the defaults are an empty file list, ATTACHED, the SHA-256 digest identifier
 * and true; enviarPara, padraoAssinatura and modo stay null.
 */
package br.jus.cnj.pje.office.modelo;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cms.CMSSignedDataGenerator;

public class TarefaAssinador {
	
	/**
	 * setArquivos can replace this with null, after which getArquivos returns null.
	 */
	private List<AssinadorArquivo> arquivos = new ArrayList<>();
	private String enviarPara;
	private AssinadorPadraoAssinatura padraoAssinatura;
	private AssinadorModo modo;
	private AssinadorTipoAssinatura tipoAssinatura = AssinadorTipoAssinatura.ATTACHED;
	/**
	 * Bouncy Castle's DIGEST_SHA256 is an object identifier string, not a name such as "SHA-256".
	 */
	private String algoritmoHash = CMSSignedDataGenerator.DIGEST_SHA256;
	private boolean deslogarKeyStore = true;

	public List<AssinadorArquivo> getArquivos() {
		return arquivos;
	}
	
	public String getEnviarPara() {
		return enviarPara;
	}
	
	public AssinadorModo getModo() {
		return modo;
	}
	
	public AssinadorTipoAssinatura getTipoAssinatura() {
		return tipoAssinatura;
	}

	public void setArquivos(List<AssinadorArquivo> arquivos) {
		this.arquivos = arquivos;
	}

	public void setEnviarPara(String enviarPara) {
		this.enviarPara = enviarPara;
	}

	public void setModo(AssinadorModo modo) {
		this.modo = modo;
	}

	public void setTipoAssinatura(AssinadorTipoAssinatura tipoAssinatura) {
		this.tipoAssinatura = tipoAssinatura;
	}
	
	public boolean isDeslogarKeyStore(){
	    return deslogarKeyStore;
	}
	
    public String getAlgoritmoHash() {
        return algoritmoHash;
    }
    
    public void setAlgoritmoHash(String algoritmoHash) {
        this.algoritmoHash = algoritmoHash;
    }

	public void setDeslogarKeyStore(boolean deslogarKeyStore) {
		this.deslogarKeyStore = deslogarKeyStore;
	}

	public AssinadorPadraoAssinatura getPadraoAssinatura() {
		return padraoAssinatura;
	}
	
	public void setPadraoAssinatura(AssinadorPadraoAssinatura padraoAssinatura) {
		this.padraoAssinatura = padraoAssinatura;
	}
	
	
}
