/*
 * Node for an Extension element that exposes only its type attribute, which the extensions parser
 * reads to decide handling.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

public class Extension extends VastNode {
    private static final String[] attributeNames = {"type"};

    Extension(XmlPullParser parser) throws Exception {
        super(parser);
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }
}
