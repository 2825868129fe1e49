/*
 * Builds and hands out one configuration manager and one manager each for PKCS11 and PKCS12, all
 * sharing one GarvaRo, through whose getManager() they reach one another.
 */
package com.github.garvaro.manager;

import com.github.garvaro.GarvaRo;

/**
 * Entry point to the signer's managers.
 */
public class Manager
{
    private final ConfigurationManager configurationManager;
    private final Pkcs11Manager pkcs11Manager;
    private final Pkcs12Manager pkcs12Manager;

    /**
     * The managers' constructors are package-private, so code outside this package can only get
     * them from here.
     */
    public Manager(GarvaRo garvaRo)
    {
        configurationManager = new ConfigurationManager(garvaRo);
        pkcs11Manager = new Pkcs11Manager(garvaRo);
        pkcs12Manager = new Pkcs12Manager(garvaRo);
    }

    public ConfigurationManager getConfigurationManager()
    {
        return configurationManager;
    }

    public Pkcs11Manager getPkcs11Manager()
    {
        return pkcs11Manager;
    }

    public Pkcs12Manager getPkcs12Manager()
    {
        return pkcs12Manager;
    }
}
