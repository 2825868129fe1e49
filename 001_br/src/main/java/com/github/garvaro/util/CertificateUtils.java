package com.github.garvaro.util;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Certificate helpers.
 */
public final class CertificateUtils
{
    private CertificateUtils()
    {
    }

    /**
     * The CN of a distinguished name, given with or without spaces after the commas. A name
     * without CN (or that cannot be parsed) is returned as it is.
     * @param dn the distinguished name
     * @return the CN
     */
    public static String getCertificateCN(String dn)
    {
        try
        {
            for (Rdn rdn : new LdapName(dn).getRdns())
            {
                if ("CN".equalsIgnoreCase(rdn.getType()))
                {
                    return rdn.getValue().toString();
                }
            }
        }
        catch (InvalidNameException e)
        {
            // Shown as it is
        }
        return dn;
    }
}
