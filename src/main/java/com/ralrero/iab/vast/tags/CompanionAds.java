/*
 * Consumes the CompanionAds element from its start tag to its end tag, descending into each
 * Companion child and gathering every StaticResource found there into one flat list.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Companion ads; keeps the StaticResource of each Companion. Other children are skipped.
 */
public class CompanionAds extends CreativeBody {
    private final List<StaticResource> staticResources = new ArrayList<>();

    CompanionAds(XmlPullParser parser) throws Exception {
        super(parser);
        parser.require(XmlPullParser.START_TAG, null, "CompanionAds");
        // Ends on CompanionAds' own end tag, because each child start tag is consumed through its
        // end tag by parseCompanion or skip.
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (isEqual(parser.getName(), "Companion")) {
                parseCompanion(parser);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "CompanionAds");
    }

    /**
     * Called on a Companion start tag and returns on its end tag; several StaticResources in one
     * Companion are all kept.
     */
    private void parseCompanion(XmlPullParser parser) throws Exception {
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (isEqual(parser.getName(), "StaticResource")) {
                staticResources.add(new StaticResource(parser));
            } else {
                skip(parser);
            }
        }
    }

    public List<StaticResource> getStaticResources() {
        return staticResources;
    }
}
