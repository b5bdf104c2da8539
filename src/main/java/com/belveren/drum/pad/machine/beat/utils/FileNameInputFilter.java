/*
 * Removes question mark, colon, double quote, asterisk, vertical bar, slash, backslash, angle
 * brackets and newline from text being entered into an editable field. Spans are kept on the
 * remaining characters where they can be copied.
 */
package com.belveren.drum.pad.machine.beat.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class FileNameInputFilter implements InputFilter {

    private static final String TAG = FileNameInputFilter.class.getSimpleName();

    @Override
    public CharSequence filter(CharSequence src, int start,
                               int end, Spanned dst, int dstart, int dend) {

        // Only the inserted range start..end is checked, so typing or pasting "a/b:c" yields
        // "abc".
        StringBuilder stringBuffer = new StringBuilder(end - start);
        boolean res = true;
        for (int i = start; i < end; i++) {
            char mChar = src.charAt(i);
            if ("?:\"*|/\\<>\n".indexOf(mChar) == -1) {
                stringBuffer.append(mChar);
            } else {
                res = false;
            }
        }

        // If all characters are valid return null, otherwise copy the valid characters
        if (res) {
            // Returning null tells the framework to accept the source text unchanged.
            return null;
        } else if (src instanceof Spanned) {
            SpannableString sp = new SpannableString(stringBuffer);
            try {
                // If copying spans fails, the filtered text is returned without spans.
                TextUtils.copySpansFrom((Spanned) src, start, end, null, sp, 0);
                return sp;
            } catch (Exception e) {
                DebugLog.errorWithThrowable(
                        TAG,
                        String.format("Can't copy spannable text due reason: %s", e.getMessage()),
                        e);
                return stringBuffer;
            }
        } else {
            return stringBuffer;
        }
    }

}
