package com.cynovik.sdk.core.util;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Case-insensitive order for titles; null sorts before any text.
     */
    public static int compareIgnoreCase(String lhs, String rhs) {
        return StringUtils.compareIgnoreCase(lhs, rhs);
    }
}
