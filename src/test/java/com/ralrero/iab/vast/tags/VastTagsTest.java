/*
 * Parses VAST XML with Android's pull parser inside Robolectric, building one Ad for each child of
 * the root, and checks the tag classes that result. These cover inline and wrapper content,
 * impressions, errors, creatives with linear tracking events and companion static resources, and
 * which extensions are kept. Further tests check that an empty required element stops the parse,
 * and how StaticResource decides whether a creative type is an image.
 */
package com.ralrero.iab.vast.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class VastTagsTest {

    /**
     * Holds one inline ad with a CDATA impression and a plain impression, an element the test
     * never reads, two creatives and two extensions. A wrapper ad with no Creatives element
     * follows it.
     */
    private static final String VAST = "<VAST version=\"2.0\">"
            + "<Ad id=\"inline-1\"><InLine>"
            + "<AdSystem version=\"1.2\"> Drum Ads </AdSystem>"
            + "<Impression><![CDATA[http://track.example/imp1]]></Impression>"
            + "<Impression>http://track.example/imp2</Impression>"
            + "<Error>http://track.example/err</Error>"
            + "<Description>skipped</Description>"
            + "<Creatives>"
            + "<Creative id=\"c1\" adID=\"a1\"><Linear><Duration>00:00:15</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">http://track.example/start</Tracking>"
            + "<Tracking event=\"complete\">http://track.example/complete</Tracking>"
            + "</TrackingEvents></Linear></Creative>"
            + "<Creative id=\"c2\"><CompanionAds><Companion width=\"300\">"
            + "<StaticResource creativeType=\"image/PNG\">http://cdn.example/banner.png</StaticResource>"
            + "</Companion></CompanionAds></Creative>"
            + "</Creatives>"
            + "<Extensions><Extension type=\"appodeal\"><Reward>5</Reward></Extension>"
            + "<Extension type=\"other\"><Data>x</Data></Extension></Extensions>"
            + "</InLine></Ad>"
            + "<Ad id=\"wrapper-1\"><Wrapper><AdSystem>Wrapper Ads</AdSystem>"
            + "<VASTAdTagURI>http://ads.example/next.xml</VASTAdTagURI>"
            + "<Impression>http://track.example/wimp</Impression>"
            + "</Wrapper></Ad></VAST>";

    private static List<Ad> parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag moves to the root start tag, skipping whitespace, and require throws
        // XmlPullParserException unless that tag is VAST.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "VAST");
        List<Ad> ads = new ArrayList<>();
        // Each Ad constructor has to consume its element up to the end tag, because the loop's
        // next nextTag expects either the next Ad start tag or the VAST end tag, and the end tag
        // stops the loop.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            ads.add(new Ad(parser));
        }
        return ads;
    }

    @Test
    public void vastDocumentParsesIntoItsTags() throws Exception {
        List<Ad> ads = parse(VAST);
        assertEquals(2, ads.size());

        Ad inlineAd = ads.get(0);
        assertEquals("inline-1", inlineAd.getAttribute("id"));
        AdBase inLine = inlineAd.getContent();
        assertTrue(inLine instanceof InLine);
        // CDATA and plain text give the same kind of URL string, kept in document order.
        assertEquals(List.of("http://track.example/imp1", "http://track.example/imp2"), inLine.getImpressions());
        assertEquals(List.of("http://track.example/err"), inLine.getErrors());

        List<Creative> creatives = inLine.getCreatives();
        assertEquals(2, creatives.size());
        assertEquals("a1", creatives.get(0).getAttribute("adID"));
        List<TrackingEvent> events = ((Linear) creatives.get(0).getBody()).getTrackingEvents();
        // Index 1 is the second Tracking element, the complete event.
        assertEquals("complete", events.get(1).getAttribute("event"));
        assertEquals("http://track.example/complete", events.get(1).getValue());
        StaticResource resource = ((CompanionAds) creatives.get(1).getBody()).getStaticResources().get(0);
        assertEquals("http://cdn.example/banner.png", resource.getValue());
        assertTrue(resource.isImage());

        // only the appodeal extension is kept, the other one is skipped
        assertEquals(1, inLine.getExtensions().size());
        assertTrue(inLine.getExtensions().get(0) instanceof AppodealExtension);

        Wrapper wrapper = (Wrapper) ads.get(1).getContent();
        assertEquals("http://ads.example/next.xml", wrapper.getVastAdTagUri());
        assertEquals(List.of("http://track.example/wimp"), wrapper.getImpressions());
        // A wrapper with no Creatives element gives null rather than an empty list.
        assertNull(wrapper.getCreatives());
    }

    @Test
    public void requiredElementWithoutValueFails() throws Exception {
        try {
            // AdSystem has an attribute but no text. The exception message has to name the
            // element, so the failure points at it.
            parse("<VAST><Ad><InLine><AdSystem version=\"1\"></AdSystem></InLine></Ad></VAST>");
            fail("an empty AdSystem must fail");
        } catch (XmlPullParserException expected) {
            assertTrue(expected.getMessage().contains("AdSystem"));
        }
    }

    @Test
    public void staticResourceIsImageOnlyForImageTypes() throws Exception {
        String companion = "<VAST><Ad><InLine><Creatives><Creative><CompanionAds><Companion>"
                + "<StaticResource creativeType=\"%s\">http://cdn.example/x</StaticResource>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
        // In these cases case matters only in the type part: image/jpeg here and image/PNG in the
        // document above count as images, while Image/png and a non-image type do not.
        String[][] cases = {{"image/jpeg", "true"}, {"Image/png", "false"}, {"application/javascript", "false"}};
        for (String[] c : cases) {
            Creative creative = parse(String.format(companion, c[0])).get(0).getContent().getCreatives().get(0);
            StaticResource resource = ((CompanionAds) creative.getBody()).getStaticResources().get(0);
            // The creative type is used as the assertion message, so a failure names its case.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), resource.isImage());
        }
    }
}
