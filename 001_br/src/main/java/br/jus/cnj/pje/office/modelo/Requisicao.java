/*
 * Request read from JSON: the calling application, server, session and security code, the target
 * task id, the task's own JSON text, and request headers. TarefaManager looks up an executor by
 * tarefaId and parses tarefa into that executor's class.
 */
package br.jus.cnj.pje.office.modelo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

public class Requisicao {

    private String aplicacao;
    private String servidor;
    private String sessao;
    private String codigoSeguranca;

    //Tarefa à ser executada
    private String tarefaId;
    /**
     * Kept as raw text here and parsed later, once the matching executor's task class is known.
     */
    private String tarefa;

    private HashMap<String, String> headers;

    public String getServidor() {
        return servidor;
    }

    public void setServidor(String servidor) {
        this.servidor = servidor;
    }

    public String getAplicacao() {
        return aplicacao;
    }

    public void setAplicacao(String aplicacao) {
        this.aplicacao = aplicacao;
    }

    public String getSessao() {
        return sessao;
    }

    public void setSessao(String sessao) {
        this.sessao = sessao;
    }

    public String getCodigoSeguranca() {
        return codigoSeguranca;
    }

    public void setCodigoSeguranca(String codigoSeguranca) {
        this.codigoSeguranca = codigoSeguranca;
    }

    public String getTarefaId() {
        return tarefaId;
    }

    public void setTarefaId(String tarefaId) {
        this.tarefaId = tarefaId;
    }

    public String getTarefa() {
        return tarefa;
    }

    public void setTarefa(String tarefa) {
        this.tarefa = tarefa;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * A missing header name returns null. If headers was never set, the lookup throws
     * NullPointerException. Keys match exactly and by case, so "UserAgent" is not "User-Agent".
     */
    @JsonIgnore
    public String getHeaderValue(String header) {
        return this.headers.get(header);
    }

    @JsonIgnore
    public String getHeaderUserAgent() {
        return this.getHeaderValue("UserAgent");
    }
}
