/*
 * Accumulates comma-separated tags in a shared buffer and hands out Builders that append
 * per-request tags after them. Plain tags are trimmed, and skipped when empty or shaped like
 * key:value. add(key, value), by contrast, writes a key:value pair without that filter.
 */
package com.lorrafen.ads.mediation;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class TagBuilder {

    private StringBuilder tags = new StringBuilder();

    public TagBuilder.Builder newBuilder() {
        return new Builder();
    }

    public void add(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        if (isKeyValue(tag)) {
            return;
        }
        if (tags.length() > 0) {
            tags.append(',');
        }
        tags.append(tag.trim());
    }

    public void add(String key, String value) {
        if (tags.length() > 0) {
            tags.append(',');
        }
        // Unlike add(String), no emptiness or pattern check is made; a null key or value is
        // formatted as "null".
        tags.append(formatKeyValue(key, value).trim());
    }

    private boolean isKeyValue(String tag) {
        // The whole string must match, so "a:b" and ":" count as key/value, but "a b:c" does not,
        // because a space is not a word character.
        return Pattern.matches("\\w*[:]\\w*", tag);
    }

    private String formatKeyValue(String key, String value) {
        return String.format(Locale.US, "%s:%s", key, value);
    }

    public class Builder {
        private StringBuilder localTags;

        Builder() {
            this.localTags = new StringBuilder();
        }

        private Builder appendTag(String separator, String tag) {
            if (TextUtils.isEmpty(tag)) {
                return this;
            }
            if (isKeyValue(tag)) {
                return this;
            }
            // The separator is added when either buffer already has text, so local tags join the
            // shared ones with a comma.
            if (localTags.length() > 0 || tags.length() > 0) {
                localTags.append(separator);
            }
            localTags.append(tag.trim());
            return this;
        }

        public Builder add(String tag) {
            return appendTag(",", tag);
        }

        /**
         * Example: shared "x", then add("y").add("k:v").add("z") builds "x,y,z"; with no shared
         * tags it builds "y,z". Shared tags are read at build time.
         */
        public String build() {
            if (tags.length() > 0) {
                return tags.toString() + localTags.toString();
            } else {
                return localTags.toString();
            }
        }
    }

}
