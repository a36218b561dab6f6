/*
 * Checks Post as parsed by Gson from the server's JSON: printing it back as JSON, storing it with
 * OrmLite in an in-memory SQLite database, and resolving image URLs against the attachment base
 * URL. It also checks category names, GMT dates shown as local days, the comparators, identity and
 * the counters. Several tests change the global Target or the default time zone, so restore() puts
 * both back after every test. Each test parses fresh Posts through post(), so no test shares
 * objects with another.
 */
package com.ixrania.model;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.ixrania.model.tuples.ImageUrl;
import com.ixrania.targets.Target;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

    /**
     * A full post shared by several tests: a relative base '/up', a featured image with caption
     * and details, two attachments, and inline images covering a good https image, an ftp URL, a
     * non-image URL and a repeat.
     */
    private static final String JSON = """
            {'ID': 42, 'post_title': 'Title', 'post_date_gmt': '2024-05-10 23:30:00',
             'comment_status': 'open', 'comment_count': '4', 'post_content': 'Plain',
             'unipress_article_count': 3, 'unipress_article_limit': 10,
             'attachment_baseurl': '/up', 'showFeaturedImage': 'true',
             'formatted_post_content': '<img src="https://x.org/a.jpg" alt="Inline"><img src="ftp://x.org/b.jpg"><img src="https://x.org/c.html"><img src="https://x.org/a.jpg">',
             'featured_image': {'file': '2024/f.jpg', 'caption': 'Cover', 'details': 'f-800.jpg'},
             'attachments': [{'file': '2024/a.jpg', 'thumbnail': 'a-150.jpg', 'details': 'a-800.jpg'},
                             {'file': '2024/b.jpg', 'thumbnail': 'b-150.jpg'}],
             'author_meta': {'display_name': 'Jane'},
             'taxonomies': {'category': [{'name': 'A &amp; B'}, {'name': 'C'}],
                            'issuem_issue_categories': [{'name': 'Spring'}]}}""";
    /**
     * The base URL that '/up' is expected to resolve to under the default Target, with a trailing
     * slash so that file paths can simply be appended.
     */
    private static final String UP = "https://content.example.com/up/";

    /**
     * Read when the test instance is made, before gmtToLocalDay changes the default zone, so
     * restore() can put the original zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        Target.setTarget(new Target());
        TimeZone.setDefault(zone);
    }

    private static Post post(String json) {
        // Gson's fromJson on a String reads leniently, which is why the single-quoted JSON in
        // these tests parses.
        return new Gson().fromJson(json, Post.class);
    }

    @Test
    public void parsesPrintsJsonAndStoresWithOrmLite() throws Exception {
        Post post = post(JSON);
        // Round trip: the printed JSON must parse back into a post with the same ID.
        assertEquals(42, post(post.toString()).getId());
        // The space after the colon shows that toString is expected to print formatted JSON.
        assertTrue(post.toString().contains("\"display_name\": \"Jane\""));

        // A null path gives an in-memory database, which is new for each test and is lost
        // afterwards.
        ConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.create(null));
        for (Class<?> table : Arrays.asList(Post.class, PostImage.class, Author.class, Taxonomies.class)) {
            TableUtils.createTable(source, table);
        }
        Dao<Post, Long> posts = DaoManager.createDao(source, Post.class);
        Dao<PostImage, Long> images = DaoManager.createDao(source, PostImage.class);
        // The featured image, author and taxonomies are each written to their own table before the
        // post row.
        images.create(post.getFeaturedImage());
        DaoManager.createDao(source, Author.class).create(post.getAuthor());
        DaoManager.createDao(source, Taxonomies.class).create(post.getTaxonomies());
        // setupObjectGraph links the attachments, so they are stored as this post's rows.
        post.setupObjectGraph();
        for (PostImage image : post.getAttachments()) {
            images.create(image);
        }
        posts.create(post);

        // Reading the post back must find both attachments and print exactly as the original did,
        // so every printed field survives storage.
        Post read = posts.queryForId(42L);
        assertEquals(2, read.getAttachments().size());
        assertEquals(post.toString(), read.toString());
    }

    @Test
    public void imagesGalleryAndTopText() {
        Post post = post(JSON);
        // The inline image matches attachment a by file name and gives its details path.
        assertEquals(UP + "2024/a-800.jpg", post.getThumbnailUrl());
        // Trace: '/up' becomes UP, the featured file '2024/f.jpg' gives the folder '2024/', and
        // its details name 'f-800.jpg' is appended, giving UP + '2024/f-800.jpg'.
        assertEquals(UP + "2024/f-800.jpg", post.getDetailsUrl());
        // The thumbnail is the matched attachment itself, so its stored file is the original
        // 2024/a.jpg.
        assertEquals("2024/a.jpg", post.getThumbnail().getFile());
        // The top image text is the featured image's caption.
        assertEquals("Cover", post.getTopImageText());
        assertFalse(post.isThumbnailVideoIcon());
        assertTrue(post.isShowFeaturedImage());
        // Top image first; ftp and non-image URLs are rejected, the repeat is dropped.
        assertEquals(Arrays.asList(ImageUrl.create(UP + "2024/f-800.jpg"), ImageUrl.create("https://x.org/a.jpg")),
                post.getGalleryUrls(null, post.getPostContent()));
    }

    @Test
    public void thumbnailSearchOrder() {
        // The same content is reused below: a video with a poster, then an inline image whose URL
        // contains an encoded space.
        String video = "'formatted_post_content': '<video src=\"https://x.org/v.mp4\" poster=\"https://x.org/p.jpg\"><img src=\"https://x.org/i%20j.jpg\">'";
        Post post = post("{" + video + ", 'carousel_image': 'https://x.org/car.jpg'}");
        // A carousel image comes first in the search, ahead of the featured image, the poster and
        // the inline image.
        assertEquals("https://x.org/car.jpg", post.getThumbnailUrl());

        post = post("{" + video + ", 'attachment_baseurl': 'http://h/up', 'featured_image': {'file': 'f.jpg', 'thumbnail': 'f-1.jpg'}}");
        assertEquals("http://h/up/f-1.jpg", post.getThumbnailUrl());

        post = post("{" + video + "}");
        // With only the video left, its poster is the thumbnail and the video icon is shown.
        assertTrue(post.isThumbnailVideoIcon());
        assertEquals("https://x.org/p.jpg", post.getThumbnailUrl());
        assertEquals("https://x.org/v.mp4", post.getUnipressVideoUrl());

        // The raw inline URL, decoded.
        post = post("{'formatted_post_content': '<p><img src=\"https://x.org/i%20j.jpg\"></p>'}");
        assertEquals("https://x.org/i j.jpg", post.getThumbnailUrl());
        assertEquals("https://x.org/i j.jpg", post.getThumbnailUrl()); // cached, decoded again

        // Last, the featured file; without a base URL the search fails for good.
        post = post("{'attachment_baseurl': 'http://h/up', 'featured_image': {'file': 'f.jpg'}}");
        // The featured file is used as it stands when it has neither a thumbnail nor a details
        // name.
        assertEquals("http://h/up/f.jpg", post.getThumbnailUrl());
        post = post("{'featured_image': {'file': 'f.jpg'}}");
        assertNull(post.getThumbnailUrl());
        post.setPostContent("<video poster=\"https://x.org/p.jpg\">");
        // The failed search is remembered: even new content with a poster gives no thumbnail and
        // no video icon.
        assertNull(post.getThumbnailUrl());
        assertFalse(post.isThumbnailVideoIcon());
    }

    @Test
    public void baseUrlJoining() {
        Post post = post("{'attachment_baseurl': 'http://h/up', 'featured_image': {'file': 'a.jpg', 'details': 'a-8.jpg'}}");
        assertEquals("http://h/up/a-8.jpg", post.getFeaturedImageUrl());
        post.setAttachmentBaseurl("http://h/up/");
        // A base that already ends in a slash is not given a second one.
        assertEquals("http://h/up/a-8.jpg", post.getFeaturedImageUrl());
        post = post("{'attachment_baseurl': 'http://h/up', 'featured_image': {'file': 'https://h/up/a.jpg'}}");
        // A file that is already an absolute URL is used as is, not joined to the base.
        assertEquals("https://h/up/a.jpg", post.getFeaturedImageUrl());
        post.setAttachmentBaseurl(null);
        // With no base, even the absolute file gives null.
        assertNull(post.getFeaturedImageUrl());

        post = post("{'attachment_baseurl': '/up', 'featured_image': {'file': 'a.jpg', 'details': 'a-8.jpg'}}");
        // Insecure content API and full-size featured images: the scheme becomes http, and the
        // file a.jpg is chosen over its details name a-8.jpg.
        Target.setTarget(new Target() {
            @Override
            public boolean isContentApiSecured() {
                return false;
            }

            @Override
            public boolean isShowFullSizeFeaturedImage() {
                return true;
            }
        });
        assertEquals("http://content.example.com/up/a.jpg", post.getFeaturedImageUrl());
    }

    @Test
    public void categories() {
        Post post = post(JSON);
        // The names have their HTML entities decoded and are joined with ', ', so 'A &amp; B' and
        // 'C' give 'A & B, C'.
        assertEquals("A & B, C", post.getCategoriesNames().toString());
        // anyCategory gives the first category object unchanged, so its name keeps the raw
        // '&amp;'.
        assertEquals("A &amp; B", post.anyCategory().getName());
        assertEquals("Spring", post.anyIssuemCategory().getName());
        assertTrue(post.belongsToCategory() && post.belongsToIssuemCategory());

        Post none = post("{'taxonomies': {'category': []}}");
        assertFalse(none.belongsToCategory() || none.belongsToIssuemCategory());
        // A post without categories falls back to one shared default issue category, the same
        // instance every time.
        assertSame(Taxonomy.getDefaultIssuemCategory(), none.anyCategory());
        assertEquals(Arrays.asList(Taxonomy.getDefaultIssuemCategory()), new ArrayList<>(none.getNotEmptyIssuemCategories()));
        List<Post> list = new ArrayList<>(Arrays.asList(none, post));
        list.sort(Post.getIssuemCategoryComparator());
        // The post with a real issue category sorts before the one that only has the default.
        assertEquals(Arrays.asList(post, none), list);
    }

    @Test
    public void gmtToLocalDay() {
        // In GMT+2, 23:30 GMT on 10 May is 01:30 local time on 11 May, so the GMT day and the
        // local day differ.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Post post = post(JSON);
        // The full date is the GMT instant itself, not shifted.
        assertEquals(Instant.parse("2024-05-10T23:30:00Z").toEpochMilli(), post.getFullDate().getTime());
        // The grouping date is local midnight of 11 May: 00:00 at GMT+2 is 22:00Z on 10 May.
        assertEquals(Instant.parse("2024-05-10T22:00:00Z").toEpochMilli(), post.getGroupingDate().getTime());
        assertEquals("11.05.2024", Post.getVisibleDateString(post.getGroupingDate()));
        // The instance string shows the day as written in GMT, unlike the local day of the
        // grouping date.
        assertEquals("10.05.2024", post.getVisibleDateString());
        // Text that does not parse as a date gives a null full date.
        assertNull(post("{'post_date_gmt': 'soon'}").getFullDate());
    }

    @Test
    public void comparators() {
        Post a = post("{'ID': 1, 'post_title': 'B', 'post_date_gmt': '2024-05-10 12:00:00', 'menu_order': 2, 'serverOrder': 1}");
        Post b = post("{'ID': 2, 'post_title': 'A', 'post_date_gmt': '2024-05-10 10:00:00', 'menu_order': 1, 'serverOrder': 2}");
        Post undated = post("{'ID': 3}");
        // a (12:00) is later than b (10:00) on both comparators; a post without a date compares
        // equal to any other.
        assertTrue(Post.getGroupingDateComparator().compare(a, b) > 0);
        assertTrue(Post.getFullDateComparator().compare(a, b) > 0);
        assertEquals(0, Post.getFullDateComparator().compare(a, undated));
        assertTrue(a.isMoreUpToDate(b));
        // isMoreUpToDate holds only when both posts have dates and this one is later.
        assertFalse(b.isMoreUpToDate(a) || a.isMoreUpToDate(post("{'ID': 1}")) || a.isMoreUpToDate(undated));
        assertTrue(Post.getMenuOrderComparator().compare(a, b) > 0);
        // Menu order sorts by menu_order (2 after 1); server order sorts by serverOrder (1 before
        // 2).
        assertTrue(Post.getServerOrderComparator().compare(a, b) < 0);
    }

    @Test
    public void identityAndCounters() {
        Post post = post(JSON);
        // Without an idUrl, equality follows the ID alone.
        assertEquals(post, post("{'ID': 42}"));
        post.setIdUrl("u1");
        Post other = post("{'ID': 42}");
        other.setIdUrl("u2");
        // Once idUrls are set, the same ID with different idUrls is not equal.
        assertNotEquals(post, other);
        Post sameUrl = post("{'ID': 43}");
        sameUrl.setIdUrl("u1");
        // The same idUrl with different IDs collapses to one set entry, so equals and hashCode
        // follow the idUrl when it is set.
        assertEquals(1, new HashSet<>(Arrays.asList(post, sameUrl)).size());
        post.invalidate();
        // invalidate does not make a parsed post stop existing; only a stub with ID 0 is shown not
        // to exist.
        assertTrue(post.exists());
        assertFalse(Post.createStub(0).exists());
        // Stubs are cached by ID or by idUrl, so the same key gives the same instance.
        assertSame(Post.createStub(7), Post.createStub(7));
        assertSame(Post.createStub("u7"), Post.createStub("u7"));

        post.increaseCommentsCount();
        // The count is kept as text: '4' plus one gives '5'.
        assertEquals("5", post.getCommentCount());
        assertTrue(post.isCommentsEnabled());
        // Articles left is the limit minus the count: 10 - 3 = 7.
        assertEquals(7, post.calculateArticlesLeft());
        Post closed = post("{'comment_status': 'closed', 'comment_count': 'x', 'unipress_article_count': 8, 'unipress_article_limit': 5}");
        // A count that is not a number reads as 0, and increasing it gives '1'.
        assertEquals(0, closed.getCommentCountIntValue());
        closed.increaseCommentsCount();
        assertEquals("1", closed.getCommentCount());
        assertFalse(closed.isCommentsEnabled());
        // A count of 8 over a limit of 5 gives 0, not -3.
        assertEquals(0, closed.calculateArticlesLeft());
        // The relative base '/up' is returned with the default Target's https content host in
        // front.
        assertEquals("https://content.example.com/up", post.getAttachmentBaseurl());
    }
}
