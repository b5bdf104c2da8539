package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

/**
 * The content of a Creative: Linear or CompanionAds.
 */
public abstract class CreativeBody extends VastNode {

    CreativeBody(XmlPullParser parser) throws Exception {
        super(parser);
    }
}
