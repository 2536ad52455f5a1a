/*
 * Wraps a string as an AMF XML document value, reporting the XML_DOCUMENT type and a labelled
 * string form.
 */
package unnamed;

public final class AmfXmlDocumentValue extends AmfValue {

    public AmfXmlDocumentValue(String value) {
        super(value);
    }

    @Override
    public final AmfType getHeader() {
        return AmfType.XML_DOCUMENT;
    }

    @Override
    public final String toString() {
        return "AmfXmlDocument value: " + value;
    }
}
