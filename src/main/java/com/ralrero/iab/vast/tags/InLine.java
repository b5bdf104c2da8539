/*
 * Parses an InLine element, sending each child start tag to the matching AdBase setter or parse
 * helper and skipping unknown ones. Impression and Error elements accumulate, while Creatives,
 * Extensions and AdSystem replace any earlier value.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

public class InLine extends AdBase {

    InLine(XmlPullParser parser) throws Exception {
        super(parser);
        parser.require(XmlPullParser.START_TAG, null, "InLine");
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elementName = parser.getName();
            if (isEqual(elementName, "Creatives")) {
                setCreatives(parseCreatives(parser));
            } else if (isEqual(elementName, "Extensions")) {
                setExtensions(parseExtensions(parser));
            } else if (isEqual(elementName, "Impression")) {
                addImpression(readText(parser));
            } else if (isEqual(elementName, "Error")) {
                addError(readText(parser));
            } else if (isEqual(elementName, "AdSystem")) {
                setAdSystem(new AdSystem(parser));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "InLine");
    }
}
