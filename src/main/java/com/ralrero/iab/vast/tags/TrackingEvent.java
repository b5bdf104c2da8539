/*
 * Node for a tracking element that exposes only its event attribute through getAttributeNames.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

public class TrackingEvent extends VastNode {
    private static final String[] attributeNames = {"event"};

    TrackingEvent(XmlPullParser parser) throws Exception {
        super(parser);
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }
}
