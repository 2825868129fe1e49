package com.github.garvaro.manager;

import com.github.garvaro.GarvaRo;
import com.github.garvaro.keystore.KeyStoreHelper;
import com.github.garvaro.model.AvailableProvider;
import com.github.garvaro.model.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Reads and writes the configuration, and finds the providers and key entries it names.
 */
public class ConfigurationManager
{
    private static final String ACCESS_OPTION = "keyStoreAccessOption";
    private static final String PKCS11_DRIVERS = "pkcs11Drivers";
    private static final String PKCS12_CERTIFICATES = "pkcs12Certificates";
    private static final String KEYSTORE_TYPE = "keyStoreType";
    private static final String KEYSTORE_FILE = "keyStoreFile";
    private static final String KEYSTORE_ALIAS = "keyStoreAlias";

    private final GarvaRo garvaRo;

    ConfigurationManager(GarvaRo garvaRo)
    {
        this.garvaRo = garvaRo;
    }

    /**
     * @param path preferences node, relative to the user's root
     * @return the configuration stored there (defaults when nothing is stored)
     */
    public Configuration readConfiguration(String path)
    {
        Preferences preferences = Preferences.userRoot().node(path);
        Configuration configuration = new Configuration();
        configuration.setKeyStoreAccessOption(GarvaRo.KeyStoreAccessOption.valueOf(
            preferences.get(ACCESS_OPTION, GarvaRo.KeyStoreAccessOption.FIRST_ACCESS.name())));
        configuration.getPkcs11Drivers().addAll(toFiles(preferences.get(PKCS11_DRIVERS, "")));
        configuration.getPkcs12Certificates().addAll(toFiles(preferences.get(PKCS12_CERTIFICATES, "")));
        String type = preferences.get(KEYSTORE_TYPE, "");
        if (!type.isEmpty())
        {
            configuration.setKeyStore(KeyStoreHelper.Type.valueOf(type), new File(preferences.get(KEYSTORE_FILE, "")),
                preferences.get(KEYSTORE_ALIAS, ""));
        }
        return configuration;
    }

    /**
     * @param configuration the configuration
     * @param path preferences node, relative to the user's root
     * @throws BackingStoreException when the preferences cannot be written
     */
    public void writeConfiguration(Configuration configuration, String path) throws BackingStoreException
    {
        Preferences preferences = Preferences.userRoot().node(path);
        preferences.put(ACCESS_OPTION, configuration.getKeyStoreAccessOption().name());
        preferences.put(PKCS11_DRIVERS, toText(configuration.getPkcs11Drivers()));
        preferences.put(PKCS12_CERTIFICATES, toText(configuration.getPkcs12Certificates()));
        boolean chosen = configuration.getKeyStoreType() != null;
        preferences.put(KEYSTORE_TYPE, chosen ? configuration.getKeyStoreType().name() : "");
        preferences.put(KEYSTORE_FILE, chosen ? configuration.getKeyStoreFile().getAbsolutePath() : "");
        preferences.put(KEYSTORE_ALIAS, chosen ? configuration.getKeyStoreAlias() : "");
        preferences.flush();
    }

    /**
     * Adds a PKCS11 driver or PKCS12 file to one of the configuration's lists, once, and writes the
     * configuration.
     */
    void addFile(Configuration configuration, List<File> files, File file) throws BackingStoreException
    {
        if (!files.contains(file))
        {
            files.add(file);
        }
        writeConfiguration(configuration, garvaRo.getPreferencesPath());
    }

    /**
     * Removes a PKCS11 driver or PKCS12 file from one of the configuration's lists and writes the
     * configuration.
     */
    void deleteFile(Configuration configuration, List<File> files, File file) throws BackingStoreException
    {
        files.remove(file);
        writeConfiguration(configuration, garvaRo.getPreferencesPath());
    }

    /**
     * The key entry the configuration records: the signer's current one when it is that entry,
     * otherwise read again from its key store (which asks for the PIN or password).
     * @param configuration the configuration
     * @return the helper
     * @throws Exception when the key store cannot be opened or no longer holds the entry
     */
    public KeyStoreHelper loadKeyStoreHelperByConfiguration(Configuration configuration) throws Exception
    {
        KeyStoreHelper current = garvaRo.getKeyStoreHelper();
        if (current != null && current.getType() == configuration.getKeyStoreType()
            && current.getFile().getAbsoluteFile().equals(configuration.getKeyStoreFile().getAbsoluteFile())
            && current.getAlias().equals(configuration.getKeyStoreAlias()))
        {
            return current;
        }
        for (KeyStoreHelper helper : getKeyStoresHelpersAvailable(
            new AvailableProvider(configuration.getKeyStoreType(), configuration.getKeyStoreFile())))
        {
            if (helper.getAlias().equals(configuration.getKeyStoreAlias()))
            {
                return helper;
            }
        }
        throw new Exception("Certificado configurado não encontrado: " + configuration.getKeyStoreAlias());
    }

    /**
     * One provider per configured PKCS11 driver and, when allowed, per PKCS12 file, for the files
     * that exist.
     */
    public List<AvailableProvider> getAvailableProviders(Configuration configuration, boolean allowsPkcs12)
    {
        List<AvailableProvider> providers = new ArrayList<>();
        for (File driver : configuration.getPkcs11Drivers())
        {
            if (driver.exists())
            {
                providers.add(new AvailableProvider(KeyStoreHelper.Type.PKCS11, driver));
            }
        }
        for (File certificate : allowsPkcs12 ? configuration.getPkcs12Certificates() : new ArrayList<File>())
        {
            if (certificate.exists())
            {
                providers.add(new AvailableProvider(KeyStoreHelper.Type.PKCS12, certificate));
            }
        }
        return providers;
    }

    /**
     * Opens the provider's key store (asking for its PIN or password) and lists its key entries.
     */
    public List<KeyStoreHelper> getKeyStoresHelpersAvailable(AvailableProvider availableProvider) throws Exception
    {
        if (availableProvider.getType() == KeyStoreHelper.Type.PKCS11)
        {
            return garvaRo.getManager().getPkcs11Manager().getKeyStoresHelpers(availableProvider.getFile());
        }
        return garvaRo.getManager().getPkcs12Manager().getKeyStoresHelpers(availableProvider.getFile());
    }

    private static List<File> toFiles(String text)
    {
        return Arrays.stream(text.split(File.pathSeparator))
            .filter(path -> !path.isEmpty())
            .map(File::new)
            .collect(Collectors.toList());
    }

    private static String toText(List<File> files)
    {
        return files.stream()
            .map(File::getAbsolutePath)
            .collect(Collectors.joining(File.pathSeparator));
    }
}
