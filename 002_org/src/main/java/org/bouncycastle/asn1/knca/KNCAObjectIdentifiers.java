/*
 * Declares ASN.1 object identifiers as constants, built by joining one of two dotted-string roots
 * with fixed suffix arcs. The time-stamp policy identifiers go one level deeper by extending
 * tsa_policy_id.
 */
package org.bouncycastle.asn1.knca;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface KNCAObjectIdentifiers {
    public static final String cakz_id = "1.2.398.3";
    public static final String pkigovkz_id = "1.2.398.3.10.1";

    public static final ASN1ObjectIdentifier tsa_policy_id = new ASN1ObjectIdentifier(cakz_id + ".3.2.6");

    /**
     * The joining dot is added here because pkigovkz_id has no trailing dot.
     */
    public static final ASN1ObjectIdentifier gost34311_95_with_gost34310_2004 = new ASN1ObjectIdentifier(pkigovkz_id + "." + "1.1.2");
    public static final ASN1ObjectIdentifier gost34311_95 = new ASN1ObjectIdentifier(pkigovkz_id + "." + "3.1");
    public static final ASN1ObjectIdentifier gost34310_2004 = new ASN1ObjectIdentifier(pkigovkz_id + "." + "1.1.1");

    public static final ASN1ObjectIdentifier gost34311_95_TestParamSet = new ASN1ObjectIdentifier(pkigovkz_id + "." + "3.1.1.0");

    public static final ASN1ObjectIdentifier gost34310_2004_PKIGOVKZ_A = new ASN1ObjectIdentifier(pkigovkz_id + "." + "1.1.1.1");

    /**
     * Concatenation calls toString on tsa_policy_id, which in Bouncy Castle gives the dotted
     * identifier, so each of these three adds one arc to it.
     */
    public static final ASN1ObjectIdentifier tsa_gost_policy = new ASN1ObjectIdentifier(tsa_policy_id + ".1");
    public static final ASN1ObjectIdentifier tsa_rsa_policy = new ASN1ObjectIdentifier(tsa_policy_id + ".2");
    public static final ASN1ObjectIdentifier tsa_gostgt_policy = new ASN1ObjectIdentifier(tsa_policy_id + ".3");
}
