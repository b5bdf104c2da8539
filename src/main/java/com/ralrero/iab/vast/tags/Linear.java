/*
 * Consumes a Linear element from its start tag to its end tag, descending only into TrackingEvents
 * and collecting each Tracking child as a TrackingEvent whose value is the element's trimmed text.
 */
package com.ralrero.iab.vast.tags;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear creative; keeps its TrackingEvents, each with its URL as value. Other children are
 * skipped.
 */
public class Linear extends CreativeBody {
    private final List<TrackingEvent> trackingEvents = new ArrayList<>();

    Linear(XmlPullParser parser) throws Exception {
        super(parser);
        parser.require(XmlPullParser.START_TAG, null, "Linear");
        // Stops at the Linear end tag, since every child is read through its own end tag before
        // the next event.
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (isEqual(parser.getName(), "TrackingEvents")) {
                parseTrackingEvents(parser);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "Linear");
    }

    private void parseTrackingEvents(XmlPullParser parser) throws Exception {
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (isEqual(parser.getName(), "Tracking")) {
                TrackingEvent trackingEvent = new TrackingEvent(parser);
                // readText leaves the parser on the Tracking end tag, as the loop needs; an empty
                // <Tracking/> gives the value "".
                trackingEvent.setValue(readText(parser));
                trackingEvents.add(trackingEvent);
            } else {
                skip(parser);
            }
        }
    }

    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }
}
