package com.cynovik.sdk.core.util;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListParser;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;

import java.io.InputStream;

/**
 * Typed reads of plist dictionary values with defaults.
 */
public final class PListUtils {
    private PListUtils() {
    }

    /**
     * Any simple value as text (see PListDict.getConfiguration); null when absent.
     */
    public static String getStringOrNull(PListDict dict, String key) {
        PListString value = dict.getConfiguration(key);
        return value != null ? value.getValue() : null;
    }

    public static String getConfigurationWithDefault(PListDict dict, String key, String defaultValue) {
        String value = getStringOrNull(dict, key);
        return value != null ? value : defaultValue;
    }

    /**
     * &lt;true/&gt; and &lt;false/&gt;, or the text "true"/"false" in any case; anything else
     * gives the default.
     */
    public static boolean getBooleanWithDefault(PListDict dict, String key, boolean defaultValue) {
        PListObject value = dict.getConfigurationObject(key);
        if (value instanceof True) {
            return true;
        }
        if (value instanceof False) {
            return false;
        }
        if (value instanceof PListString) {
            String text = ((PListString) value).getValue();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * An &lt;integer&gt; or a numeric string; the default when absent or not a number.
     */
    public static int getIntWithDefault(PListDict dict, String key, int defaultValue) {
        PListInteger value = dict.getConfigurationInteger(key);
        return value != null ? value.getValue() : defaultValue;
    }

    /**
     * Null when the stream is not a readable property list.
     */
    public static PList getPListFromInputStream(InputStream in) {
        try {
            return PListParser.parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
