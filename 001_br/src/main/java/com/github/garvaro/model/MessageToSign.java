package com.github.garvaro.model;

/**
 * A message to be signed as CMS.
 */
public class MessageToSign
{
    private final String name;
    private final byte[] data;
    private final boolean signedAttributes;

    /**
     * @param name name of the message (file name)
     * @param data content to sign
     * @param signedAttributes whether the signature carries signed attributes
     */
    public MessageToSign(String name, byte[] data, boolean signedAttributes)
    {
        this.name = name;
        this.data = data;
        this.signedAttributes = signedAttributes;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean isSignedAttributes()
    {
        return signedAttributes;
    }
}
