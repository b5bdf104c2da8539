/*
 * Parses a Creative element whose body becomes a Linear or CompanionAds node, skipping other
 * children. If several qualifying children appear, the last one is kept.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

public class Creative extends VastNode {
    /**
     * The attribute names this node exposes through getAttributeNames.
     */
    private static final String[] attributeNames = {"id", "adID"};
    private CreativeBody body;

    Creative(XmlPullParser parser) throws Exception {
        super(parser);
        String creativeItem = "Creative";
        parser.require(XmlPullParser.START_TAG, null, creativeItem);
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elementName = parser.getName();
            if (isEqual(elementName, "Linear")) {
                body = new Linear(parser);
            } else if (isEqual(elementName, "CompanionAds")) {
                body = new CompanionAds(parser);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, creativeItem);
    }

    /**
     * Null when neither Linear nor CompanionAds was present.
     */
    public CreativeBody getBody() {
        return body;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }
}
