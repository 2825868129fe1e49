package com.github.garvaro.keystore;

import java.io.File;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * One key entry of an opened key store: its private key and certificate chain.
 */
public class KeyStoreHelper
{
    /**
     * Kind of key store: a token reached through a PKCS11 driver, or a PKCS12 file.
     */
    public enum Type
    {
        PKCS11, PKCS12
    }

    private final Type type;
    private final File file;
    private final String alias;
    private final PrivateKey privateKey;
    private final Certificate[] certsChain;
    /**
     * The PKCS11 provider that holds the token's login, null for PKCS12.
     */
    private final Provider provider;

    private KeyStoreHelper(Type type, File file, String alias, PrivateKey privateKey, Certificate[] certsChain,
        Provider provider)
    {
        this.type = type;
        this.file = file;
        this.alias = alias;
        this.privateKey = privateKey;
        this.certsChain = certsChain;
        this.provider = provider;
    }

    /**
     * One helper per private key entry with a certificate chain of an opened key store.
     * @param keyStore the loaded key store
     * @param password the key password (null for PKCS11)
     * @param type the key store type
     * @param file the PKCS11 driver or the PKCS12 file
     * @param provider the PKCS11 provider, null for PKCS12
     * @return the helpers
     * @throws GeneralSecurityException when an entry cannot be read
     */
    public static List<KeyStoreHelper> getKeyEntries(KeyStore keyStore, char[] password, Type type, File file,
        Provider provider) throws GeneralSecurityException
    {
        List<KeyStoreHelper> helpers = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases()))
        {
            if (keyStore.isKeyEntry(alias) && keyStore.getCertificateChain(alias) != null)
            {
                helpers.add(new KeyStoreHelper(type, file, alias, (PrivateKey) keyStore.getKey(alias, password),
                    keyStore.getCertificateChain(alias), provider));
            }
        }
        return helpers;
    }

    /**
     * Ends the token's login (PKCS11). A PKCS12 key has no login to end.
     * @throws LoginException when the token refuses the logout
     */
    public void logout() throws LoginException
    {
        if (provider instanceof AuthProvider)
        {
            ((AuthProvider) provider).logout();
        }
    }

    public X509Certificate getCertificate()
    {
        return (X509Certificate) certsChain[0];
    }

    public Certificate[] getCertsChain()
    {
        return certsChain;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public Type getType()
    {
        return type;
    }

    public File getFile()
    {
        return file;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getDescription()
    {
        return alias + " (" + file.getName() + ")";
    }
}
