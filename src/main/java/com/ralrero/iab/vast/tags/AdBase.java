/*
 * Holds the parts shared by ad bodies: creatives, extensions, impression and error texts, and the
 * ad system. Subclasses drive the parsing and call the package-private setters and parse helpers.
 * Each helper must start with the parser on its matching start tag and leaves it on the matching
 * end tag, which parser.require checks.
 */
package com.ralrero.iab.vast.tags;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AdBase extends VastNode {
    /**
     * Each list is null until its setter or adder first runs, so a getter returns null, not an
     * empty list, when the element was absent.
     */
    private List<Creative> creatives;
    private List<Extension> extensions;
    private List<String> impressions;
    private List<String> errors;
    private AdSystem adSystem;

    AdBase(XmlPullParser parser) throws Exception {
        super(parser);
    }

    void setAdSystem(AdSystem adSystem) {
        this.adSystem = adSystem;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }

    /**
     * Replaces rather than merges, so a second Creatives element discards the first list.
     */
    void setCreatives(List<Creative> creatives) {
        this.creatives = creatives;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    void setExtensions(List<Extension> extensions) {
        this.extensions = extensions;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    /**
     * Creates the list on the first impression; repeated Impression elements accumulate in
     * document order.
     */
    void addImpression(String impression) {
        if (impressions == null) {
            impressions = new ArrayList<>();
        }
        impressions.add(impression);
    }

    public List<String> getErrors() {
        return errors;
    }

    void addError(String error) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(error);
    }

    /**
     * Returns an empty list when Creatives has no Creative children.
     */
    List<Creative> parseCreatives(XmlPullParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "Creatives");
        List<Creative> creatives = new ArrayList<>();
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (isEqual(parser.getName(), "Creative")) {
                creatives.add(new Creative(parser));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "Creatives");
        return creatives;
    }

    List<Extension> parseExtensions(XmlPullParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "Extensions");
        List<Extension> extensions = new ArrayList<>();
        for (; parser.next() != XmlPullParser.END_TAG; ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elementName = parser.getName();
            if (isEqual(elementName, "Extension")) {
                // This node is built only to read its type attribute. A matching type builds a
                // second node from the same parser position, and every other type is skipped
                // without being added.
                Extension extension = new Extension(parser);
                String type = extension.getAttribute("type");
                if (isEqual(type, "appodeal")) {
                    extensions.add(new AppodealExtension(parser));
                } else {
                    skip(parser);
                }
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "Extensions");
        return extensions;
    }
}
