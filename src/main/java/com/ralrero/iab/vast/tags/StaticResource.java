/*
 * Node for a StaticResource element that exposes creativeType and reports itself as required.
 */
package com.ralrero.iab.vast.tags;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class StaticResource extends VastNode {
    private static final String[] attributeNames = {"creativeType"};

    StaticResource(XmlPullParser parser) throws Exception {
        super(parser);
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    @Override
    public boolean isImage() {
        String creativeType = getAttribute("creativeType");
        // matches needs the whole string to fit. The "image/" prefix is case-sensitive, while (?i)
        // makes the format name after it case-insensitive, so "image/PNG" passes but "IMAGE/png"
        // and "image/svg+xml" do not.
        return !TextUtils.isEmpty(creativeType) && creativeType.matches("image/.*(?i)(gif|jpeg|jpg|bmp|png)");
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
