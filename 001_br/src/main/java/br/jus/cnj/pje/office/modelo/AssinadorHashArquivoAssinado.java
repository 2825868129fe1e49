/*
 * Pairs an AssinadorHashArquivo with the String produced by signing it. Both fields are mutable
 * and accept null.
 */
package br.jus.cnj.pje.office.modelo;

public class AssinadorHashArquivoAssinado{
    private AssinadorHashArquivo arquivoOriginal;
    /**
     * Held as a String, not as bytes or a file, exactly as passed to the constructor or setter.
     */
    private String arquivoAssinado;
    
    public AssinadorHashArquivoAssinado(AssinadorHashArquivo arquivoOriginal, String arquivoAssinado) {
        this.arquivoOriginal = arquivoOriginal;
        this.arquivoAssinado = arquivoAssinado;
    }
    
    public AssinadorHashArquivo getArquivoOriginal() {
        return arquivoOriginal;
    }
    
    public void setArquivoOriginal(AssinadorHashArquivo arquivoOriginal) {
        this.arquivoOriginal = arquivoOriginal;
    }
    
    public String getArquivoAssinado() {
        return arquivoAssinado;
    }
    
    public void setArquivoAssinado(String arquivoAssinado) {
        this.arquivoAssinado = arquivoAssinado;
    }
}
