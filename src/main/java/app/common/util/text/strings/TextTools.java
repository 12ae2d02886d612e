/*
 * Static helpers for reading strings out of JSON and for text.
 */
package app.common.util.text.strings;

import org.json.JSONObject;

public class TextTools {

    /**
     * The string under key, or null when the key is absent or holds null.
     */
    public static String readString(String key, JSONObject json) {
        // isNull is true for a missing key and for JSON null, so optString sees only present
        // values and turns them into text, e.g. 5 into "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Stands where the code hides its own strings; this copy keeps them blank, so the text is
     * handed back unchanged.
     */
    public static String resolve(String text, String key) {
        return text;
    }
}
