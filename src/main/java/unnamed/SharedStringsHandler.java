/*
 * SAX handler that collects the text of each si element into the given list. startElement opens a
 * buffer at si and turns on text capture at t. characters appends only inside t, after
 * TextLimits.checkCapacity is given the current length, the added length and the limit. endElement
 * stores the buffer when si closes.
 */
package unnamed;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class SharedStringsHandler extends DefaultHandler {
    public StringBuilder stringText = null;
    public boolean inStringText = false;
    public final int count;
    public final ArrayList sharedStrings;

    public SharedStringsHandler(int textLimit, ArrayList sharedStrings2) {
        count = textLimit;
        sharedStrings = sharedStrings2;
    }

    @Override
    public final void characters(char[] values, int off, int len) {
        if (inStringText) {
            StringBuilder sb = stringText;
            if (sb != null) {
                int i = count;
                TextLimits.checkCapacity(sb.length(), len, i);
                sb.append(values, off, len);
            }
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        // Elements are matched by localName, which a SAX parser fills only when it processes
        // namespaces.
        if ("t".equals(localName)) {
            inStringText = false;
        }
        if ("si".equals(localName)) {
            StringBuilder sb = stringText;
            if (sb != null) {
                // Several t runs in one si join into one string, and an si with no t adds an empty
                // string.
                sharedStrings.add(sb.toString());
                stringText = null;
            }
        }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("si".equals(localName)) {
            stringText = new StringBuilder();
        }
        if ("t".equals(localName)) {
            inStringText = true;
        }
    }
}
