package pelsarex.xml.unmarshalling;

import pelsarex.xml.bind.xades.XmlUnsignedSignaturePropertiesType;

/**
 * Stands in for the XAdES library's converter of unsigned signature properties (xades4j's own is not
 * public): reads the bound properties into the collector.
 */
interface UnsignedSigPropFromXmlConv {

    void convertFromObjectTree(XmlUnsignedSignaturePropertiesType xmlProps,
            QualifyingPropertiesDataCollector propertyDataCollector) throws PropertyUnmarshalException;
}
