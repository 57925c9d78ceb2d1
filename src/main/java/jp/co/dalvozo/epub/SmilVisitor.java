package jp.co.dalvozo.epub;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Drives an XmlHandler over a document (XHTML, package, navigation or SMIL). Each start tag, end
 * tag and piece of text (text, CDATA, entity reference, comment) becomes one XmlNode whose
 * nodeType is the XmlPullParser event type. Parsing is relaxed; an element name is split into its
 * local name and prefix ("dc:title" gives "title" and "dc"), attribute names stay as written,
 * prefix included ("epub:type"). It stops early when a handler returns false.
 */
public final class SmilVisitor {

    private final XmlHandler handler;

    public SmilVisitor(XmlHandler handler) {
        this.handler = handler;
    }

    public final void parse(String text, String encoding) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setFeature(ImageSizeReader.RELAXED_FEATURE, true);
        parser.setInput(new ByteArrayInputStream(text.getBytes(encoding)), encoding);
        boolean proceed = true;
        for (int type = parser.nextToken(); proceed && type != XmlPullParser.END_DOCUMENT; type = parser.nextToken()) {
            switch (type) {
            case XmlPullParser.START_TAG:
                XmlNode element = newNode(parser, type, null);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                proceed = handler.handleStartTag(element);
                break;
            case XmlPullParser.END_TAG:
                proceed = handler.handleEndTag(newNode(parser, type, null));
                break;
            case XmlPullParser.TEXT:
            case XmlPullParser.CDSECT:
            case XmlPullParser.ENTITY_REF:
            case XmlPullParser.COMMENT:
                proceed = handler.handleText(newNode(parser, type, parser.getText()));
                break;
            }
        }
    }

    private static XmlNode newNode(XmlPullParser parser, int type, String value) {
        String name = parser.getName();
        int colon = name != null ? name.indexOf(':') : -1;
        return new XmlNode(type, parser.getDepth(), name != null ? name.substring(colon + 1) : null, colon > 0 ? name.substring(0, colon) : null, value,
                parser.getLineNumber(), parser.getColumnNumber());
    }
}
