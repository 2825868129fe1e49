package pelsarex.xml.unmarshalling;

/** Stands in for the XAdES library's property unmarshalling error: xades4j's. */
public class PropertyUnmarshalException extends xades4j.xml.unmarshalling.PropertyUnmarshalException {

    public PropertyUnmarshalException(String msg, String propName) {
        super(msg, propName);
    }
}
