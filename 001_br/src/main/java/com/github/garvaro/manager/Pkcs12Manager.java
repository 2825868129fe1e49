/*
 * Adds PKCS12 files to the configuration's list or removes them, and the configuration manager
 * writes each change to preferences. It also opens one file and lists its key entries, asking the
 * user for the password and using it both to load the store and to read each private key.
 */
package com.github.garvaro.manager;

import com.github.garvaro.GarvaRo;
import com.github.garvaro.keystore.KeyStoreHelper;
import com.github.garvaro.model.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

/**
 * PKCS12 certificate files.
 */
public class Pkcs12Manager
{
    private final GarvaRo garvaRo;

    Pkcs12Manager(GarvaRo garvaRo)
    {
        this.garvaRo = garvaRo;
    }

    public void addPkcs12Certificate(Configuration configuration, File certificate) throws Exception
    {
        garvaRo.getManager().getConfigurationManager().addFile(configuration, configuration.getPkcs12Certificates(), certificate);
    }

    public void deletePkcs12Certificate(Configuration configuration, File certificate) throws Exception
    {
        garvaRo.getManager().getConfigurationManager().deleteFile(configuration, configuration.getPkcs12Certificates(), certificate);
    }

    /**
     * Opens the file with the password asked and lists its key entries.
     */
    public List<KeyStoreHelper> getKeyStoresHelpers(File certificate) throws Exception
    {
        char[] password = garvaRo.askPassword(certificate.getName());
        // No provider is named, so the platform's default PKCS12 implementation loads the file.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certificate))
        {
            keyStore.load(in, password);
        }
        catch (IOException e)
        {
            // KeyStore.load reports both a wrong password and a damaged file as IOException, so
            // the message names both.
            throw new Exception("Não foi possível abrir " + certificate.getName()
                + ": senha incorreta ou arquivo inválido.", e);
        }
        // The same password unlocks each entry's key, and the null provider makes logout() a no-op
        // for these helpers.
        return KeyStoreHelper.getKeyEntries(keyStore, password, KeyStoreHelper.Type.PKCS12, certificate, null);
    }
}
