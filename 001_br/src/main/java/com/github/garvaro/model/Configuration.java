package com.github.garvaro.model;

import com.github.garvaro.GarvaRo;
import com.github.garvaro.keystore.KeyStoreHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signer's settings kept in the user's preferences.
 */
public class Configuration
{
    private GarvaRo.KeyStoreAccessOption keyStoreAccessOption = GarvaRo.KeyStoreAccessOption.FIRST_ACCESS;
    /**
     * Live lists: the dialog's tables read them while the certificate finder thread iterates them.
     */
    private final List<File> pkcs11Drivers = new CopyOnWriteArrayList<>();
    private final List<File> pkcs12Certificates = new CopyOnWriteArrayList<>();
    /**
     * The chosen key entry; null type means none is chosen.
     */
    private KeyStoreHelper.Type keyStoreType;
    private File keyStoreFile;
    private String keyStoreAlias;

    public GarvaRo.KeyStoreAccessOption getKeyStoreAccessOption()
    {
        return keyStoreAccessOption;
    }

    public void setKeyStoreAccessOption(GarvaRo.KeyStoreAccessOption keyStoreAccessOption)
    {
        this.keyStoreAccessOption = keyStoreAccessOption;
    }

    public List<File> getPkcs11Drivers()
    {
        return pkcs11Drivers;
    }

    public List<File> getPkcs12Certificates()
    {
        return pkcs12Certificates;
    }

    public KeyStoreHelper.Type getKeyStoreType()
    {
        return keyStoreType;
    }

    public File getKeyStoreFile()
    {
        return keyStoreFile;
    }

    public String getKeyStoreAlias()
    {
        return keyStoreAlias;
    }

    /**
     * Records the chosen key entry (all null forgets it).
     */
    public void setKeyStore(KeyStoreHelper.Type type, File file, String alias)
    {
        keyStoreType = type;
        keyStoreFile = file;
        keyStoreAlias = alias;
    }
}
