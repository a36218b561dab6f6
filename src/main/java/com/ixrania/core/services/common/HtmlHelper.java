/*
 * Finds tags with regular expressions rather than an HTML parser. findTag takes the first match of
 * a tag pattern, and getAttribute pulls one quoted attribute out of that tag's text. Every getter
 * therefore returns null when the HTML, the tag or the attribute is missing.
 */
package com.ixrania.core.services.common;

import android.app.Activity;

import com.ixrania.model.tuples.ImageUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads images and videos from a post's HTML content. It reads plain tags:
 * {@code <img src="..." alt="caption">} and {@code <video src="..." poster="...">}; the poster
 * is both the video's thumbnail and its full image. Content without them gives null or an empty
 * list.
 */
public class HtmlHelper {

    /**
     * Requiring whitespace after the tag name keeps a longer tag name such as imgs from matching;
     * matching ignores case.
     */
    private static final Pattern IMG_TAG = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIDEO_TAG = Pattern.compile("<video\\s[^>]*>", Pattern.CASE_INSENSITIVE);

    public static String getUnipressImageUrl(String html) {
        return getAttribute(findTag(IMG_TAG, html), "src");
    }

    /**
     * The alt text of the first image.
     */
    public static String getUnipressImageText(String html) {
        return getAttribute(findTag(IMG_TAG, html), "alt");
    }

    public static String getUnipressVideoUrl(String html) {
        return getAttribute(findTag(VIDEO_TAG, html), "src");
    }

    public static String getUnipressVideoThumbImage(String html) {
        return getAttribute(findTag(VIDEO_TAG, html), "poster");
    }

    public static String getUnipressVideoFullImage(String html) {
        return getAttribute(findTag(VIDEO_TAG, html), "poster");
    }

    /**
     * Every image's src with its alt text as caption, in content order.
     */
    public static List<ImageUrl> findAllImageUrls(Activity activity, String html) {
        List<ImageUrl> urls = new ArrayList<ImageUrl>();
        if (html == null) {
            return urls;
        }
        Matcher matcher = IMG_TAG.matcher(html);
        // Images without a src are skipped; a missing alt gives a null caption.
        while (matcher.find()) {
            String src = getAttribute(matcher.group(), "src");
            if (src != null) {
                urls.add(ImageUrl.create(src, getAttribute(matcher.group(), "alt")));
            }
        }
        return urls;
    }

    private static String findTag(Pattern tag, String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = tag.matcher(html);
        return matcher.find() ? matcher.group() : null;
    }

    // The quoted value of the named attribute in the tag, or null.
    private static String getAttribute(String tag, String name) {
        if (tag == null) {
            return null;
        }
        // The leading \s keeps data-src from matching src. The value may be in double or single
        // quotes; unquoted values are not read.
        Matcher matcher = Pattern.compile("\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!matcher.find()) {
            return null;
        }
        // Group 2 holds a double-quoted value and group 3 a single-quoted one; a match sets only
        // one of them.
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
    }
}
