/*
 * Result of an update check. It always says whether a new version exists; when built with the full
 * constructor, it also carries the application directory, the current and new Versao, the update
 * URL and hash, and the loaded update properties. There are no setters.
 */
package br.jus.cnj.pje.office.modelo;

import java.io.File;
import java.util.Properties;

public class PJeOfficeAtualizacao {

    private File diretorioAplicacao;
    private boolean temNovaVersao;
    private String updateHash;
    private Versao versaoAtual;
    private Versao novaVersao;
    private String updateUrl;
    private Properties updateProperties;

    /**
     * Leaves every other field null, so getPropertyUpdateArquivoHash throws NullPointerException
     * on an instance built this way.
     */
    public PJeOfficeAtualizacao(boolean temNovaVersao) {
        this.temNovaVersao = temNovaVersao;
    }

    public PJeOfficeAtualizacao(boolean temNovaVersao, File diretorioAplicacao, Versao versaoAtual, Versao novaVersao, String updateUrl, String updateHash, Properties updateProperties) {

        this.temNovaVersao = temNovaVersao;
        this.diretorioAplicacao = diretorioAplicacao;
        this.versaoAtual = versaoAtual;
        this.novaVersao = novaVersao;
        this.updateUrl = updateUrl;
        this.updateHash = updateHash;
        this.updateProperties = updateProperties;
    }

    public File getDiretorioAplicacao() {
        return diretorioAplicacao;
    }

    public boolean getTemNovaVersao() {
        return temNovaVersao;
    }

    public String getUpdateHash() {
        return updateHash;
    }

    public Versao getVersaoAtual() {
        return versaoAtual;
    }

    public Versao getNovaVersao() {
        return novaVersao;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public Properties getUpdateProperties() {
        return updateProperties;
    }

    /**
     * Builds the key through UpdateProperties and looks it up, returning null when the key is
     * absent. With path "lib/" and a file named "a.jar", the key is
     * "update.arquivos.hash.lib/a.jar", so the path must carry its own trailing separator.
     */
    public String getPropertyUpdateArquivoHash(String path, File arquivo) {
        return getUpdateProperties().getProperty(UpdateProperties.getPropertyUpdateArquivoHash(path, arquivo));
    }
}
