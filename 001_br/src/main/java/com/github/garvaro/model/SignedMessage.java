/*
 * Pairs a message with the DER CMS SignedData made for it, so the message's name and content stay
 * at hand after signing.
 */
package com.github.garvaro.model;

/**
 * A message and its CMS SignedData (DER).
 */
public class SignedMessage
{
    private final MessageToSign messageToSign;
    private final byte[] signedMessage;

    public SignedMessage(MessageToSign messageToSign, byte[] signedMessage)
    {
        this.messageToSign = messageToSign;
        this.signedMessage = signedMessage;
    }

    public MessageToSign getMessageToSign()
    {
        return messageToSign;
    }

    public byte[] getSignedMessage()
    {
        return signedMessage;
    }
}
