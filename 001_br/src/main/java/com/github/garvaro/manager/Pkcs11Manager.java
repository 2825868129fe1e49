package com.github.garvaro.manager;

import com.github.garvaro.GarvaRo;
import com.github.garvaro.keystore.KeyStoreHelper;
import com.github.garvaro.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PKCS11 drivers and the tokens reached through them (the JDK's SunPKCS11).
 */
public class Pkcs11Manager
{
    /**
     * One provider per driver library for the whole program, since a token's login belongs to the
     * program and not to one provider. Each is also registered, so that signatures made elsewhere
     * with the token's keys find it.
     */
    private static final Map<File, Provider> PROVIDERS = new HashMap<>();

    private final GarvaRo garvaRo;

    Pkcs11Manager(GarvaRo garvaRo)
    {
        this.garvaRo = garvaRo;
    }

    public void addPkcs11Driver(Configuration configuration, File driver) throws Exception
    {
        garvaRo.getManager().getConfigurationManager().addFile(configuration, configuration.getPkcs11Drivers(), driver);
    }

    public void deletePkcs11Driver(Configuration configuration, File driver) throws Exception
    {
        garvaRo.getManager().getConfigurationManager().deleteFile(configuration, configuration.getPkcs11Drivers(), driver);
    }

    /**
     * Logs in to the token with the PIN asked and lists its key entries.
     */
    public List<KeyStoreHelper> getKeyStoresHelpers(File driver) throws Exception
    {
        Provider provider;
        synchronized (PROVIDERS)
        {
            provider = PROVIDERS.get(driver.getAbsoluteFile());
            if (provider == null)
            {
                provider = Security.getProvider("SunPKCS11")
                    .configure("--name=GarvaRo" + PROVIDERS.size() + "\nlibrary=" + driver.getAbsolutePath());
                Security.addProvider(provider);
                PROVIDERS.put(driver.getAbsoluteFile(), provider);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        char[] pin = garvaRo.askPassword("token (" + driver.getName() + ")");
        try
        {
            keyStore.load(null, pin);
        }
        catch (IOException e)
        {
            throw new Exception("Não foi possível acessar o token: PIN incorreto ou token ausente.", e);
        }
        return KeyStoreHelper.getKeyEntries(keyStore, null, KeyStoreHelper.Type.PKCS11, driver, provider);
    }
}
