/*
 * Rejects XML unsigned signature properties that contain any of a fixed set of elements by
 * throwing PropertyUnmarshalException; when none appear it returns without adding anything to the
 * collector.
 */
package xades4j.xml.unmarshalling;

import xades4j.utils.ObjectUtils;
import xades4j.xml.bind.xades.XmlUnsignedSignaturePropertiesType;

class FromXmlUnsupportedUSPLimiter implements UnsignedSigPropFromXmlConv {

    @Override
    public void convertFromObjectTree(
            XmlUnsignedSignaturePropertiesType xmlProps,
            QualifyingPropertiesDataCollector propertyDataCollector) throws PropertyUnmarshalException {

        // check if an unsupported property appears
        if (ObjectUtils.allNull(
                xmlProps.getAttributeCertificateRefs(),
                xmlProps.getAttributeRevocationRefs(),
                xmlProps.getCertificateValues(),
                xmlProps.getAttrAuthoritiesCertValues(),
                xmlProps.getAttributeRevocationValues(),
                xmlProps.getAttributeCertificateRefs()) &&

                xmlProps.getSigAndRefsTimeStamp().isEmpty() &&
                xmlProps.getRefsOnlyTimeStamp().isEmpty() &&
                xmlProps.getArchiveTimeStamp().isEmpty())
            return;

        // Reached when any listed element is non-null or any of the three time-stamp lists has
        // entries, so a single archive time stamp alone is enough to fail.
        throw new PropertyUnmarshalException(
                "Unsupported properties were found",
                "Unsupported");
    }
}
