/*
 * Converts bid strings made of "key:value" pairs into maps and back. Pairs may be separated by
 * commas or by " AND ", so "a:1 AND b:2" parses to {a=1, b=2}; toParamString joins a map back with
 * commas only.
 */
package com.lorrafen.ads.hb;

import java.util.HashMap;

import static com.lorrafen.utils.StringUtils.isEmpty;

public class BidStringParser {

    public static HashMap<String, Object> parseParamsAsObjects(String bidString) {
        // Copies the string map into a map with Object values; the parsing rules are those of
        // parseParams.
        return new HashMap<String, Object>(parseParams(bidString));
    }

    public static HashMap<String, String> parseParams(String bidString) {
        HashMap<String, String> result = new HashMap<>();

        if (isEmpty(bidString)) {
            return result;
        }

        if (bidString.contains(" AND ")) {
            bidString = bidString.replace(" AND ", ",");
        }

        String[] bidKeyValues = bidString.split(",");
        // A string made only of commas, such as ",,", splits to no elements because split drops
        // trailing empty strings.
        if (bidKeyValues.length == 0) {
            return result;
        }

        for (String bidKeyValue : bidKeyValues) {
            // Splits at the first colon only, so "k:v:w" gives key "k" and value "v:w"; a piece
            // with no colon is skipped, and a repeated key keeps its last value.
            int index = bidKeyValue.indexOf(':');
            if (index < 0) {
                continue;
            }
            String key = bidKeyValue.substring(0, index);
            String value = bidKeyValue.substring(index + 1);

            result.put(key, value);
        }

        return result;
    }

    public static String toParamString(HashMap<String, String> params) {
        StringBuilder bidDefinition = new StringBuilder();
        // Pair order follows the HashMap's iteration, not the order of the parsed input.
        for (String key : params.keySet()) {
            if (bidDefinition.length() > 0) {
                bidDefinition.append(',');
            }
            bidDefinition.append(key).append(":");
            bidDefinition.append(params.get(key));
        }
        return bidDefinition.toString();
    }

}
