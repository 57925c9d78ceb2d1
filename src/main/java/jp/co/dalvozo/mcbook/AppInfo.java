/*
 * Reads an XML stream once, in the constructor, into an application name and version plus two
 * splash settings, each with an enabled flag and a background color. parse walks the pull parser
 * to the end of the document. It takes the text of applicationName and applicationVersion
 * elements, and the color and enabled attributes of mcbookSplash and publisherSplash elements.
 * Fields the stream never mentions keep their defaults, and a parse or read error stops parsing
 * but keeps whatever was already set. toString reports the six values read.
 */
package jp.co.dalvozo.mcbook;

import android.graphics.Color;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AppInfo {
    private String applicationName = "";
    private String applicationVersion = "";
    /**
     * -1 is opaque white in Android's ARGB int encoding, and the field keeps it unless a color
     * attribute parses.
     */
    int mcBookSplashBackgroundColor = -1;
    boolean mcBookSplashEnabled = true;
    /**
     * Set once a publisherSplash color parses, so a later mcbookSplash color no longer overwrites
     * the publisher color. Either element order therefore leaves the publisher's own color in
     * place.
     */
    private boolean publisherColorSet = false;
    int publisherSplashBackgroundColor = -1;
    boolean publisherSplashEnabled = false;

    /**
     * A null stream leaves every field at its default.
     */
    public AppInfo(InputStream inputStream) {
        if (inputStream != null) {
            parse(inputStream);
        }
    }

    private void parse(InputStream inputStream) {
        try {
            int attributeCount;
            XmlPullParser newPullParser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding itself.
            newPullParser.setInput(inputStream, null);
            while (true) {
                int next = newPullParser.next();
                // Other events are skipped, and elements are matched by name at any depth.
                if (next == XmlPullParser.END_DOCUMENT) {
                    return;
                }
                if (next == XmlPullParser.START_TAG) {
                    String name = newPullParser.getName();
                    if ("applicationName".equals(name)) {
                        // nextText moves to the end tag, and an element holding child elements
                        // makes it throw, which ends parsing.
                        this.applicationName = newPullParser.nextText();
                    } else if ("applicationVersion".equals(name)) {
                        this.applicationVersion = newPullParser.nextText();
                    } else {
                        if ("mcbookSplash".equals(name)) {
                            attributeCount = newPullParser.getAttributeCount();
                            // The event variable is reused as the attribute index, which is
                            // harmless because next() reassigns it at the top of the loop.
                            for (next = 0; next < attributeCount; next++) {
                                String attributeName = newPullParser.getAttributeName(next);
                                String attributeValue;
                                if (attributeName.equals("color")) {
                                    try {
                                        attributeValue = newPullParser.getAttributeValue(next);
                                        // Color.parseColor accepts forms such as #RRGGBB,
                                        // #AARRGGBB or a known color name. Anything else throws,
                                        // is ignored below, and the earlier colors stay.
                                        this.mcBookSplashBackgroundColor = Color.parseColor(attributeValue);
                                        // The publisher splash takes this color unless it sets its own.
                                        if (!this.publisherColorSet) {
                                            this.publisherSplashBackgroundColor = Color.parseColor(attributeValue);
                                        }
                                    } catch (IllegalArgumentException e) {
                                    }
                                } else if (attributeName.equals("enabled")) {
                                    // Boolean.valueOf is true only for "true" in any letter case,
                                    // so any other value, such as "yes" or "1", turns the splash
                                    // off.
                                    this.mcBookSplashEnabled = Boolean.valueOf(newPullParser.getAttributeValue(next)).booleanValue();
                                }
                            }
                        } else if ("publisherSplash".equals(name)) {
                            attributeCount = newPullParser.getAttributeCount();
                            for (next = 0; next < attributeCount; next++) {
                                String attributeName2 = newPullParser.getAttributeName(next);
                                if (attributeName2.equals("color")) {
                                    try {
                                        this.publisherSplashBackgroundColor = Color.parseColor(newPullParser.getAttributeValue(next));
                                        this.publisherColorSet = true;
                                    } catch (IllegalArgumentException e2) {
                                    }
                                } else {
                                    if (attributeName2.equals("enabled")) {
                                        this.publisherSplashEnabled = Boolean.valueOf(newPullParser.getAttributeValue(next)).booleanValue();
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                } else {
                    continue;
                }
            }
        } catch (XmlPullParserException e3) {
        } catch (IOException e4) {
        }
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ mApplicationName=");
        stringBuilder.append(this.applicationName);
        stringBuilder.append(", mApplicationVersion=");
        stringBuilder.append(this.applicationVersion);
        stringBuilder.append(", mMCBookSplashEnabled=");
        stringBuilder.append(this.mcBookSplashEnabled);
        stringBuilder.append(", mMCBookSplashBackgroundColor=");
        stringBuilder.append(this.mcBookSplashBackgroundColor);
        stringBuilder.append(",mPublisherSplashEnabled=");
        stringBuilder.append(this.publisherSplashEnabled);
        stringBuilder.append(", mPublisherSplashBackgroundColor=");
        stringBuilder.append(this.publisherSplashBackgroundColor);
        stringBuilder.append(" }");
        return stringBuilder.toString();
    }
}
