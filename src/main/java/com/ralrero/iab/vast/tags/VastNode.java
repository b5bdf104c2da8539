package com.ralrero.iab.vast.tags;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.util.HashMap;
import java.util.Map;

/**
 * A VAST element. The constructor reads the attributes that getAttributeNames() lists from the
 * current start tag. A required element also reads its text and ends on its end tag; an empty
 * required element fails with an XmlPullParserException.
 */
public abstract class VastNode {
    private final Map<String, String> attributes = new HashMap<>();
    private String value;

    VastNode(XmlPullParser parser) throws Exception {
        for (String name : getAttributeNames()) {
            String attribute = parser.getAttributeValue(null, name);
            if (attribute != null) {
                attributes.put(name, attribute);
            }
        }
        if (isRequired()) {
            String elementName = parser.getName();
            value = readText(parser);
            if (TextUtils.isEmpty(value)) {
                throw new XmlPullParserException(elementName + " is required but empty", parser, null);
            }
        }
    }

    public String[] getAttributeNames() {
        return new String[0];
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isImage() {
        return false;
    }

    boolean isEqual(String first, String second) {
        return first != null && first.equals(second);
    }

    /**
     * Reads the text of the current element, trimmed, and ends on its end tag.
     */
    String readText(XmlPullParser parser) throws Exception {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText().trim();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current element with all its children and ends on its end tag.
     */
    void skip(XmlPullParser parser) throws Exception {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
    }
}
