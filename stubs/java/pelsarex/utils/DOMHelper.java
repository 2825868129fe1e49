package pelsarex.utils;

import org.w3c.dom.Element;

/** Stands in for the XAdES library's DOM helper: xades4j's. */
public final class DOMHelper {

    private DOMHelper() {
    }

    public static void useIdAsXmlId(Element element) {
        xades4j.utils.DOMHelper.useIdAsXmlId(element);
    }
}
