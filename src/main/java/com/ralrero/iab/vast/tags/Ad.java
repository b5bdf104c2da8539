/*
 * Parses one VAST Ad element, keeping its InLine or Wrapper child as the content and skipping
 * every other child. The loop reaches the Ad end tag only because each child handler consumes its
 * own subtree. If both children appear, the later one replaces the earlier.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

public class Ad extends VastNode {
    private static final String[] attributeNames = {"id"};
    private AdBase content;

    Ad(XmlPullParser parser) throws Exception {
        super(parser);
        parser.require(XmlPullParser.START_TAG, null, "Ad");
        // Non-start events, such as whitespace text, are passed over.
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elementName = parser.getName();
            if (isEqual(elementName, "InLine")) {
                content = new InLine(parser);
            } else if (isEqual(elementName, "Wrapper")) {
                content = new Wrapper(parser);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "Ad");
    }

    public AdBase getContent() {
        return content;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }
}
