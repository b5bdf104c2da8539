/*
 * Node for the AdSystem element that exposes only its version attribute and reports itself as
 * required through isRequired.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

public class AdSystem extends VastNode {
    private static final String[] attributeNames = {"version"};

    AdSystem(XmlPullParser parser) throws Exception {
        super(parser);
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
