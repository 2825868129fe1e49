/*
 * Pairs each certificate subject field with its X.500 attribute name and a prefix string: "IIN"
 * and "BIN" for the last two, empty for the rest.
 */
package org.soltador.sender.utils;

public enum SubjectProperties {
    CN("CN", ""),
    G("G", ""),
    O("O", ""),
    L("L", ""),
    IIN("SERIALNUMBER", "IIN"),
    BIN("OU", "BIN");

    private final String attribute;
    private final String prefix;

    SubjectProperties(String attribute, String prefix) {
        this.attribute = attribute;
        this.prefix = prefix;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getPrefix() {
        return prefix;
    }
}
