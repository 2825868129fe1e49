package pelsarex.xml.unmarshalling;

/** Stands in for the XAdES library's collector of unmarshalled property data: xades4j's. */
public interface QualifyingPropertiesDataCollector extends xades4j.xml.unmarshalling.QualifyingPropertiesDataCollector {
}
