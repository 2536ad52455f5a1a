/*
 * SAX handler that pulls plain text from XML. Characters inside t elements are appended, tab adds
 * a tab, br adds a newline and each closing p adds a newline, with every append checked against
 * threshold through TextLimits.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlTextHandler extends DefaultHandler {
    public boolean inText;
    public final StringBuilder text;
    public final int threshold;

    public XmlTextHandler(StringBuilder sb, int i) {
        this.text = sb;
        this.threshold = i;
    }

    @Override
    public void characters(char[] cArr, int i, int i2) {
        // Text outside a t element, such as whitespace between tags, is ignored.
        if (this.inText) {
            TextLimits.checkCapacity(this.text.length(), i2, this.threshold);
            this.text.append(cArr, i, i2);
        }
    }

    @Override
    public void endElement(String str, String str2, String str3) {
        // Matches on the local name, which SAX supplies only from a namespace-aware parser.
        if ("t".equals(str2)) {
            this.inText = false;
        }
        if ("p".equals(str2)) {
            TextLimits.appendChecked(this.text, "\n", this.threshold);
        }
    }

    @Override
    public void startElement(String str, String str2, String str3, Attributes attributes) {
        if ("t".equals(str2)) {
            this.inText = true;
        }
        if ("tab".equals(str2)) {
            TextLimits.appendChecked(this.text, "\t", this.threshold);
        }
        if ("br".equals(str2)) {
            TextLimits.appendChecked(this.text, "\n", this.threshold);
        }
    }
}
