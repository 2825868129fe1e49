/*
 * Immutable holder for what is shown about one signer: name, organisation, locality, bin, iin,
 * certificate validity start and end, and signing time. Every value is a preformatted string.
 * CommonUtils.getSignerInfoList fills it, with dates as dd.MM.yyyy and the signing time as
 * dd.MM.yyyy HH:mm:ss. Organisation, locality, bin and iin are null when the certificate subject
 * lacks the attribute.
 */
package org.soltador.sender;

public class PdfSignerInfo {
    /**
     * CN of the subject, followed by a space and the G attribute when present.
     */
    private final String signerFIO;
    private final String signerOrganization;
    private final String location;
    private final String bin;
    private final String iin;
    private final String start;
    private final String end;
    private final String signDateStr;

    public PdfSignerInfo(String signerFIO, String signerOrganization, String location, String bin, String iin,
                         String start, String end, String signDateStr) {
        this.signerFIO = signerFIO;
        this.signerOrganization = signerOrganization;
        this.location = location;
        this.bin = bin;
        this.iin = iin;
        this.start = start;
        this.end = end;
        this.signDateStr = signDateStr;
    }

    public String getSignerFIO() {
        return signerFIO;
    }

    public String getSignerOrganization() {
        return signerOrganization;
    }

    public String getLocation() {
        return location;
    }

    public String getBin() {
        return bin;
    }

    public String getIin() {
        return iin;
    }

    /**
     * Certificate notBefore, as dd.MM.yyyy.
     */
    public String getStart() {
        return start;
    }

    /**
     * Certificate notAfter, as dd.MM.yyyy.
     */
    public String getEnd() {
        return end;
    }

    /**
     * Signing time re-formatted as dd.MM.yyyy HH:mm:ss.
     */
    public String getSignDateStr() {
        return signDateStr;
    }
}
