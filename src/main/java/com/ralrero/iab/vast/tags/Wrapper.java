/*
 * Reads a Wrapper element child by child, storing the next-document URI, creatives, extensions,
 * impression and error URLs and the ad system, and skipping anything else; it ends on the Wrapper
 * end tag.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

/**
 * Wrapper content: like InLine, plus the VASTAdTagURI that points at the next VAST document.
 */
public class Wrapper extends AdBase {
    private String vastAdTagUri;

    Wrapper(XmlPullParser parser) throws Exception {
        super(parser);
        parser.require(XmlPullParser.START_TAG, null, "Wrapper");
        // The loop ends on the Wrapper's own end tag.
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elementName = parser.getName();
            // Text elements go through readText, which trims them and ends on their end tag; a
            // repeated VASTAdTagURI keeps the last one, while each Impression and Error is added.
            if (isEqual(elementName, "VASTAdTagURI")) {
                vastAdTagUri = readText(parser);
            } else if (isEqual(elementName, "Creatives")) {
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
        parser.require(XmlPullParser.END_TAG, null, "Wrapper");
    }

    public String getVastAdTagUri() {
        return vastAdTagUri;
    }
}
