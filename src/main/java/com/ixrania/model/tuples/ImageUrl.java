/*
 * Immutable URL-and-caption value made only through the static factories; the one-argument factory
 * leaves the caption null.
 */
package com.ixrania.model.tuples;

/**
 * An image URL with its optional caption. Two are equal when their URLs are.
 */
public class ImageUrl {

    private final String url;
    private final String caption;

    private ImageUrl(String url, String caption) {
        this.url = url;
        this.caption = caption;
    }

    public static ImageUrl create(String url) {
        return new ImageUrl(url, null);
    }

    public static ImageUrl create(String url, String caption) {
        return new ImageUrl(url, caption);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageUrl)) {
            return false;
        }
        String otherUrl = ((ImageUrl) obj).url;
        // The caption is ignored, so "a.jpg" captioned "Cat" equals "a.jpg" with no caption, and a
        // HashSet keeps only the first of the two; two null URLs are equal.
        return url == null ? otherUrl == null : url.equals(otherUrl);
    }

    @Override
    public int hashCode() {
        // A null URL hashes to 0, which keeps hashing in step with equals treating two null URLs
        // as equal.
        return url == null ? 0 : url.hashCode();
    }
}
