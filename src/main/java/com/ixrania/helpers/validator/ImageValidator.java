/*
 * Matches the whole URL against one pattern. A path ending in .PNG followed by ?w=300 passes,
 * while one ending in .png.html fails.
 */
package com.ixrania.helpers.validator;

import java.util.regex.Pattern;

/**
 * Accepts http(s) URLs whose path ends in an image file type; a query or fragment may follow.
 */
public class ImageValidator {

    private static final Pattern IMAGE_URL = Pattern.compile(
            "^https?://[^\\s?#]+\\.(jpe?g|png|gif|webp|bmp)([?#].*)?$", Pattern.CASE_INSENSITIVE);

    public boolean validate(String url) {
        return url != null && IMAGE_URL.matcher(url).matches();
    }
}
