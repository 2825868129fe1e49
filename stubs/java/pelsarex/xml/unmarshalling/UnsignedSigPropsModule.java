package pelsarex.xml.unmarshalling;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pelsarex.xml.bind.xades.XmlUnsignedSignaturePropertiesType;
import xades4j.utils.DOMHelper;
import xades4j.xml.unmarshalling.UnmarshalException;

/**
 * Stands in for the XAdES library's module for unsigned signature properties. The library checks them
 * with this package's FromXmlUnsupportedUSPLimiter, which admits embedded revocation values; xades4j, which
 * converts the rest, has a stricter limiter of its own and no converter for them, so the admitted
 * RevocationValues are taken out of the signature for the time of xades4j's verification.
 */
public final class UnsignedSigPropsModule {
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    private UnsignedSigPropsModule() {
    }

    /** Checks the signature's unsigned signature properties and detaches what was admitted; the answer puts it back. */
    public static Runnable detachAdmitted(Element signature) throws UnmarshalException {
        NodeList found = signature.getElementsByTagNameNS(XADES, "UnsignedSignatureProperties");
        if (found.getLength() == 0) {
            return () -> { };
        }
        Element props = (Element) found.item(0);
        try {
            new FromXmlUnsupportedUSPLimiter().convertFromObjectTree(JAXBContext.newInstance(XmlUnsignedSignaturePropertiesType.class)
                    .createUnmarshaller().unmarshal(props, XmlUnsignedSignaturePropertiesType.class).getValue(), null);
        } catch (JAXBException e) {
            throw new UnmarshalException("Cannot bind XML elements to Java classes", e);
        }
        List<Element> detached = new ArrayList<>(DOMHelper.getChildElementsByTagNameNS(props, XADES, "RevocationValues"));
        detached.forEach(props::removeChild);
        return () -> detached.forEach(props::appendChild);
    }
}
