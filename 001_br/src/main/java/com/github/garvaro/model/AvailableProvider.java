package com.github.garvaro.model;

import com.github.garvaro.keystore.KeyStoreHelper;

import java.io.File;

/**
 * A place certificates can come from: a configured PKCS11 driver or PKCS12 file.
 */
public class AvailableProvider
{
    private final KeyStoreHelper.Type type;
    private final File file;

    public AvailableProvider(KeyStoreHelper.Type type, File file)
    {
        this.type = type;
        this.file = file;
    }

    public KeyStoreHelper.Type getType()
    {
        return type;
    }

    public File getFile()
    {
        return file;
    }

    public String getDescription()
    {
        return file.getAbsolutePath();
    }
}
