/*
 * Key-generation parameters for X25519 that carry only the caller's random source and pass a fixed
 * strength of 256 to the base class.
 */
package org.bouncycastle.crypto.params;

import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;

public class X25519KeyGenerationParameters
    extends KeyGenerationParameters
{
    public X25519KeyGenerationParameters(SecureRandom random)
    {
        super(random, 256);
    }
}
