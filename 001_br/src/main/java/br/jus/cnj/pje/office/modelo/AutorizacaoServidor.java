/*
 * Records whether an application at a server is authorized, together with a security code. The
 * no-argument constructor leaves every string null and autorizado false.
 */
package br.jus.cnj.pje.office.modelo;

public class AutorizacaoServidor {

    private String aplicacao;
    private String servidor;
    private String codigoSeguranca;
    private boolean autorizado;

    public AutorizacaoServidor() {
    }

    /**
     * The parameter order is aplicacao, servidor, autorizado, codigoSeguranca. aplicacao and
     * servidor are both String, so swapped arguments still compile.
     */
    public AutorizacaoServidor(String aplicacao, String servidor, boolean autorizado, String codigoSeguranca) {
        this.aplicacao = aplicacao;
        this.servidor = servidor;
        this.codigoSeguranca = codigoSeguranca;
        this.autorizado = autorizado;
    }

    public String getAplicacao() {
        return aplicacao;
    }

    public void setAplicacao(String aplicacao) {
        this.aplicacao = aplicacao;
    }

    public String getServidor() {
        return servidor;
    }

    public void setServidor(String servidor) {
        this.servidor = servidor;
    }

    public boolean isAutorizado() {
        return autorizado;
    }

    public void setAutorizado(boolean autorizado) {
        this.autorizado = autorizado;
    }

    public String getCodigoSeguranca() {
        return codigoSeguranca;
    }

    public void setCodigoSeguranca(String codigoSeguranca) {
        this.codigoSeguranca = codigoSeguranca;
    }

}
