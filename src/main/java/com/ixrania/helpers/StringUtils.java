/*
 * Null-tolerant string checks and URL decoding.
 */
package com.ixrania.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        // A string made only of spaces is not empty.
        return text == null || text.length() == 0;
    }

    /**
     * The URL with its %-escapes decoded as UTF-8; null stays null.
     */
    public static String getDecodedUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            // URLDecoder also turns + into a space, so a+b%20c becomes a b c.
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
