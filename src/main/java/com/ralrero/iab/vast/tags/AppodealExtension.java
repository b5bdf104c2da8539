package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

/**
 * An Extension of type "appodeal", parsed from its start tag to its end tag.
 */
public class AppodealExtension extends Extension {

    AppodealExtension(XmlPullParser parser) throws Exception {
        super(parser);
        skip(parser);
    }
}
