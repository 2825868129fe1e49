/*
 * Holds one file's name and bytes for signing, the parameters to send with it, and the signed
 * output file once it is set. toMessageToSign packs the name, the bytes and the signed-attributes
 * flag into the signing library's MessageToSign. The three-argument constructor sets that flag to
 * true.
 */
package br.jus.cnj.pje.office.modelo;

import com.github.garvaro.model.MessageToSign;

import java.io.File;
import java.util.List;

public class ArquivoParaAssinatura {

    private String arquivoNome;
    private byte[] arquivoBytes;
    /**
     * Null until setArquivoAssinado is called, since neither constructor sets it.
     */
    private File arquivoAssinado;
    /**
     * Both constructors overwrite this initializer, and no setter exists, so the flag is fixed at
     * construction.
     */
    private boolean terAtributosAssinados = true;
    private List<String> paramsEnvio;
    
    public ArquivoParaAssinatura(String arquivoNome, byte[] arquivoBytes, List<String> paramsEnvio) {
        this(arquivoNome, arquivoBytes, paramsEnvio, true);
    }
    
    public ArquivoParaAssinatura(String arquivoNome, byte[] arquivoBytes, List<String> paramsEnvio, boolean terAtributosAssinados) {
        this.arquivoNome = arquivoNome;
        this.arquivoBytes = arquivoBytes;
        this.paramsEnvio = paramsEnvio;
        this.terAtributosAssinados = terAtributosAssinados;
    }
        
    public byte[] getArquivoBytes() {
        return arquivoBytes;
    }        
    
    public File getArquivoAssinado() {
        return arquivoAssinado;
    }
    
    public void setArquivoAssinado(File arquivoAssinado) {
        this.arquivoAssinado = arquivoAssinado;
    }
    
    public List<String> getParamsEnvio() {
        return paramsEnvio;
    }

    public void setParamsEnvio(List<String> paramsEnvio) {
        this.paramsEnvio = paramsEnvio;
    }

    public String getArquivoNome() {
        return arquivoNome;
    }

    public void setArquivoNome(String arquivoNome) {
        this.arquivoNome = arquivoNome;
    }

    public void setArquivoBytes(byte[] arquivoBytes) {
        this.arquivoBytes = arquivoBytes;
    }

    public boolean isTerAtributosAssinados() {
        return terAtributosAssinados;
    }
    
    /**
     * Reads through the getters, so name or bytes changed by setters after construction are the
     * ones used.
     */
    public MessageToSign toMessageToSign() {
        return new MessageToSign(getArquivoNome(), getArquivoBytes(), isTerAtributosAssinados());
    }
}
