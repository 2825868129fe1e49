package pelsarex.xml.bind.xades;

/** Stands in for the XAdES library's bound UnsignedSignatureProperties type: xades4j's. */
public class XmlUnsignedSignaturePropertiesType extends xades4j.xml.bind.xades.XmlUnsignedSignaturePropertiesType {
}
