/*
 * Editor task: an action, where to send the file and the signed file, a selection mode, whether
 * multiple selection is allowed, file filters, a digital-signing flag, the file, send parameters
 * and a target conversion format. The isDeclarado helpers tell whether the optional filter and
 * conversion settings were given. By default multiple selection is off and paramsEnvio is empty,
 * while filtrosArquivos and converterPara stay null.
 */
package br.jus.cnj.pje.office.modelo;

import java.util.ArrayList;
import java.util.List;

public class TarefaEditor {

    private EditorAcao acao;
    private String enviarArquivoAssinadoPara;
    private String enviarArquivoPara;
    private ModoSelecao modoSelecao;
    private boolean permiteSelecaoMultipla = false;
    /**
     * Null means the filters were not declared. An empty list still counts as declared.
     */
    private List<String> filtrosArquivos;
    private boolean assinarDigitalmente;
    private EditorArquivo arquivo;
    /**
     * Starts as an empty list, so getParamsEnvio returns null only after setParamsEnvio(null).
     */
    private List<String> paramsEnvio = new ArrayList<String>();
    private String converterPara;

    public EditorAcao getAcao() {
        return acao;
    }

    public void setAcao(EditorAcao acao) {
        this.acao = acao;
    }

    public String getEnviarArquivoAssinadoPara() {
        return enviarArquivoAssinadoPara;
    }

    public void setEnviarArquivoAssinadoPara(String enviarArquivoAssinadoPara) {
        this.enviarArquivoAssinadoPara = enviarArquivoAssinadoPara;
    }

    public String getEnviarArquivoPara() {
        return enviarArquivoPara;
    }

    public void setEnviarArquivoPara(String enviarArquivoPara) {
        this.enviarArquivoPara = enviarArquivoPara;
    }

    public ModoSelecao getModoSelecao() {
        return modoSelecao;
    }

    public void setModoSelecao(ModoSelecao modoSelecao) {
        this.modoSelecao = modoSelecao;
    }

    public boolean isPermiteSelecaoMultipla() {
        return permiteSelecaoMultipla;
    }

    public void setPermiteSelecaoMultipla(boolean permiteSelecaoMultipla) {
        this.permiteSelecaoMultipla = permiteSelecaoMultipla;
    }

    public List<String> getFiltrosArquivos() {
        return filtrosArquivos;
    }

    public void setFiltrosArquivos(List<String> filtrosArquivos) {
        this.filtrosArquivos = filtrosArquivos;
    }

    public boolean isAssinarDigitalmente() {
        return assinarDigitalmente;
    }

    public void setAssinarDigitalmente(boolean assinarDigitalmente) {
        this.assinarDigitalmente = assinarDigitalmente;
    }

    public List<String> getParamsEnvio() {
        return paramsEnvio;
    }

    public void setParamsEnvio(List<String> paramsEnvio) {
        this.paramsEnvio = paramsEnvio;
    }

    /**
     * Checks only for null, so an empty filter list returns true.
     */
    public boolean isDeclaradoFiltrosArquivos() {
        return (getFiltrosArquivos() != null);
    }

    public void setArquivo(EditorArquivo arquivo) {
        this.arquivo = arquivo;
    }

    public EditorArquivo getArquivo() {
        return arquivo;
    }

    public String getConverterPara() {
        return converterPara;
    }

    public void setConverterPara(String converterPara) {
        this.converterPara = converterPara;
    }

    /**
     * Blank text counts as not declared: null, "" and "  " give false, while "pdf" gives true.
     */
    public boolean isDeclaradoConverterPara() {
        return converterPara != null && !converterPara.trim().isEmpty();
    }

}
