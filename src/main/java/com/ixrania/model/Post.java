/*
 * Post holds one article record in three forms: Gson JSON fields named by @SerializedName, columns
 * of the ORMLite "post" table, and Java serialization. Fields without database or JSON annotations
 * are caches (thumbnail, top image, parsed dates) that getters fill on first use from the stored
 * strings and the HTML content, and that no setter resets. Image lookups try the featured image
 * first, then the attachments, then URLs that HtmlHelper finds in the content, and getImageUrl
 * joins each path to the attachment base URL. Child author, images and taxonomies get their link
 * back to this post only when setupObjectGraph runs. Static createStub methods hand out one shared
 * instance per id or per URL, and static comparators sort lists of posts.
 */
package com.ixrania.model;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;

import com.velvitec.utils.DateUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixrania.core.services.common.HtmlHelper;
import com.ixrania.helpers.Logger;
import com.ixrania.helpers.StringUtils;
import com.ixrania.helpers.validator.ImageValidator;
import com.ixrania.model.db.DBObject;
import com.ixrania.model.tuples.ImageUrl;
import com.ixrania.targets.Target;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * As a Serializable class, every non-transient field travels with the object, including the caches
 * and idUrl; imageValidator is the only transient field and is rebuilt on demand.
 */
@DatabaseTable(tableName = "post")
public class Post implements Serializable, DBObject {

	private static final long serialVersionUID = 4943235986488841288L;

	/**
	 * A shared Post built with default values: id 0 and no idUrl, so exists() returns false for
	 * it, and equals matches it to any Post with id 0 whenever either side lacks an idUrl.
	 */
	public static final Post STUB_POST_FOR_ADS = new Post();

	/**
	 * Primary key in the table and "ID" in JSON; an id of 0 means "does not exist" to exists()
	 * unless idUrl is set.
	 */
	@DatabaseField(id = true)
	@Expose
	@SerializedName("ID")
	private long id;

	@DatabaseField
	@Expose
	@SerializedName("post_author")
	private String postAuthor;

	@DatabaseField
	@Expose
	@SerializedName("post_date")
	private String postDateString;

	/**
	 * The only date source the date methods read; it is parsed with getFullDateFormat's pattern,
	 * so it must use "yyyy-MM-dd HH:mm:ss".
	 */
	@DatabaseField
	@Expose
	@SerializedName("post_date_gmt")
	private String postDateGmt;

	@DatabaseField
	@Expose
	@SerializedName("post_title")
	private String postTitle;

	@DatabaseField
	@Expose
	@SerializedName("post_excerpt")
	private String postExcerpt;

	@DatabaseField
	@Expose
	@SerializedName("post_status")
	private String postStatus;

	@DatabaseField
	@Expose
	@SerializedName("comment_status")
	private String commentStatus;

	@DatabaseField
	@Expose
	private int serverOrder;

	@DatabaseField
	@Expose
	@SerializedName("ping_status")
	private String pingStatus;

	@DatabaseField
	@Expose
	@SerializedName("post_password")
	private String postPassword;

	@DatabaseField
	@Expose
	@SerializedName("post_name")
	private String postName;

	@DatabaseField
	@Expose
	@SerializedName("to_ping")
	private String toPing;

	@DatabaseField
	@Expose
	@SerializedName("post_modified")
	private String postModified;

	@DatabaseField
	@Expose
	@SerializedName("post_modified_gmt")
	private String postModifiedGMT;

	@DatabaseField
    @Expose
	@SerializedName("post_parent")
    private long postParent;

	@DatabaseField
    @Expose
	@SerializedName("menu_order")
    private int menuOrder;

	@DatabaseField
    @Expose
	@SerializedName("post_type")
    private String postType;

	@DatabaseField
    @Expose
	@SerializedName("post_mime_type")
    private String postMimeType;

	/**
	 * Kept as text; getCommentCountIntValue parses it, and increaseCommentsCount writes it back as
	 * text.
	 */
	@DatabaseField
    @Expose
	@SerializedName("comment_count")
    private String commentCount;

	@DatabaseField
    @Expose
	@SerializedName("filter")
    private String filter;

	/**
	 * The HTML body that HtmlHelper scans for embedded images, video and captions; the
	 * "post_content" value is held separately in postContentNotHtml.
	 */
	@DatabaseField
    @Expose
	@SerializedName("formatted_post_content")
    private String postContent;

	@DatabaseField
    @Expose
	@SerializedName("guid")
    private String guid;

    @SerializedName("post_hide_title")
    private boolean isHideTitle;
    /**
     * Derived from postDateGmt on first access and kept; a later setPostDateGmt does not recompute
     * them.
     */
    private Date fullDate;
    private Date groupingDate;
    /**
     * Set when getThumbnailUrl's whole search finds nothing; after that both getThumbnailUrl and
     * isThumbnailVideoIcon return early without searching again.
     */
    private boolean thumbnailNotFound;

    /**
     * Both hold the raw, undecoded URL; getThumbnailUrl decodes on every return, while
     * getDetailsUrl returns topImageUrl as stored.
     */
    private String thumbnailUrl;
    private String topImageUrl;

    /**
     * calculateArticlesLeft uses the limit and count fields and does not read articleRemaining.
     */
    @DatabaseField
    @Expose
    @SerializedName("unipress_article_count")
    private int articleCount;

    @DatabaseField
    @Expose
    @SerializedName("unipress_article_limit")
    private int articleLimit;

    @DatabaseField
    @Expose
    @SerializedName("unipress_article_remaining")
    private int articleRemaining;

    @DatabaseField
    @Expose
    @SerializedName("post_url")
    private String postUrl;

    @DatabaseField
    @Expose
    @SerializedName("teaser")
    private String teaserText;

    /**
     * When non-empty, getPostTitle returns this value in place of postTitle.
     */
    @DatabaseField
    @Expose
    @SerializedName("seo_title")
    private String seoTitle;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    @Expose
    @SerializedName("featured_image")
    private PostImage featuredImage;

    /**
     * A string flag; isShowFeaturedImage accepts only the exact text "true".
     */
    @DatabaseField
    @Expose
    @SerializedName("showFeaturedImage")
    private String showFeaturedImage;

	/**
	 * First choice for both the thumbnail and the details top icon.
	 */
	@DatabaseField
	@Expose
	@SerializedName("carousel_image")
	private String carouselImage;

    /**
     * May be host-relative (leading "/"); the getter adds a scheme and the content host in that
     * case.
     */
    @DatabaseField
    @Expose
    @SerializedName("attachment_baseurl")
    private String attachmentBaseurl;

    /**
     * DataType.SERIALIZABLE makes ORMLite store this string as serialized bytes rather than as a
     * text column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Expose
    @SerializedName("post_content")
    private String postContentNotHtml;

    /**
     * Eager, so ORMLite loads the attachments together with the post; the setter accepts any List.
     */
    @ForeignCollectionField(eager = true)
    @Expose
    @SerializedName("attachments")
    private Collection<PostImage> attachments;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    @Expose
    @SerializedName("author_meta")
    private Author author;

    /**
     * Auto-refresh goes up to three levels deep into the taxonomy objects.
     */
    @DatabaseField(foreign = true,  foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    @Expose
    @SerializedName("taxonomies")
    private Taxonomies taxonomies;

	@DatabaseField
	private boolean bookmarked;

    /**
     * Another identity used by equals, hashCode and exists; it is not a table column, so a post
     * loaded from the database has it null.
     */
    private String idUrl;

	private MenuElement menuElement;

	private transient ImageValidator imageValidator;

	/**
	 * Created lazily because the field is transient and is null again after deserialization.
	 */
	private ImageValidator getImageValidator() {
		if (imageValidator == null) {
			imageValidator = new ImageValidator();
		}
		return imageValidator;
	}

    public Post() {

    }

    public long getId() {
		return id;
	}

	public String getIdUrl() {
		return idUrl;
	}

	public void setIdUrl(String idUrl) {
		this.idUrl = idUrl;
	}

    public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public MenuElement getMenuElement() {
		return menuElement;
	}

	public void setMenuElement(MenuElement menuElement) {
		this.menuElement = menuElement;
	}

    public void setId(long id) {
		this.id = id;
	}

	public String getPostAuthor() {
		return postAuthor;
	}

	public void setPostAuthor(String postAuthor) {
		this.postAuthor = postAuthor;
	}

	public String getPostDateString() {
		return postDateString;
	}

	public void setPostDateString(String postDate) {
		this.postDateString = postDate;
	}

    public String getPostDateGmt() {
        return postDateGmt;
    }

    public void setPostDateGmt(String postDateGmt) {
		this.postDateGmt = postDateGmt;
	}

	/**
	 * The getter and setter are not symmetric: after setPostTitle("X"), this still returns the SEO
	 * title if one is set, and returns "X" only when seoTitle is null or "".
	 */
	public String getPostTitle() {
        if (!TextUtils.isEmpty(getSeoTitle())) {
            return getSeoTitle();
        }
        return postTitle;
	}

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	public String getPostExcerpt() {
		return postExcerpt;
	}

	public void setPostExcerpt(String postExcerpt) {
		this.postExcerpt = postExcerpt;
	}

	public String getPostStatus() {
		return postStatus;
	}

	public void setPostStatus(String postStatus) {
		this.postStatus = postStatus;
	}

	public String getCommentStatus() {
		return commentStatus;
	}

    public int getServerOrder() {
		return serverOrder;
	}

	public void setServerOrder(int serverOrder) {
		this.serverOrder = serverOrder;
	}

    public void setCommentStatus(String commentStatus) {
		this.commentStatus = commentStatus;
	}

	public String getPingStatus() {
		return pingStatus;
	}

	public void setPingStatus(String pingStatus) {
		this.pingStatus = pingStatus;
	}

	public String getPostPassword() {
		return postPassword;
	}

	public void setPostPassword(String postPassword) {
		this.postPassword = postPassword;
	}

	public String getPostName() {
		return postName;
	}

	public void setPostName(String postName) {
		this.postName = postName;
	}

	public String getToPing() {
		return toPing;
	}

	public void setToPing(String toPing) {
		this.toPing = toPing;
	}

	public String getPostModified() {
		return postModified;
	}

	public void setPostModified(String postModified) {
		this.postModified = postModified;
	}

	public String getPostModifiedGMT() {
		return postModifiedGMT;
	}

	public void setPostModifiedGMT(String postModifiedGMT) {
		this.postModifiedGMT = postModifiedGMT;
	}

	public long getPostParent() {
		return postParent;
	}

	public void setPostParent(long postParent) {
		this.postParent = postParent;
	}

	public int getMenuOrder() {
		return menuOrder;
	}

	public void setMenuOrder(int menuOrder) {
		this.menuOrder = menuOrder;
	}

	public String getPostType() {
		return postType;
	}

	public void setPostType(String postType) {
		this.postType = postType;
	}

	public String getPostMimeType() {
		return postMimeType;
	}

	public void setPostMimeType(String postMimeType) {
		this.postMimeType = postMimeType;
	}

	public String getCommentCount() {
		return commentCount;
	}

    public String getCarouselImage() {
        return carouselImage;
    }

    public void setCarouselImage(String carouselImage) {
        this.carouselImage = carouselImage;
    }

    public boolean hasCarouselImage() {
        return !TextUtils.isEmpty(getCarouselImage());
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, "" or "12a" alike, so any such
     * stored value counts as 0.
     */
    public int getCommentCountIntValue() {
		int count;
		try {
			count = Integer.parseInt(commentCount);
		} catch (NumberFormatException e) {
			Logger.debug(getClass(), "Failed to parse: " + e);
			count = 0;
		}
		return count;
	}

    public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

    public String getFilter() {
		return filter;
    }

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getPostContent() {
		return postContent;
	}

    public String getPostContentNotHtml() {
        return postContentNotHtml;
    }

    public void setPostContent(String postContent) {
		this.postContent = postContent;
	}

	/**
	 * A value such as "/files" becomes scheme + content host + "/files", using https when the
	 * target says the content API is secured; null and absolute values pass through unchanged.
	 */
	public String getAttachmentBaseurl() {
		if (attachmentBaseurl != null && attachmentBaseurl.startsWith("/")) {
			return (Target.getTarget().isContentApiSecured() ? "https://" : "http://") + Target.getTarget().getContentHost() + attachmentBaseurl;
		}
		return attachmentBaseurl;
	}

	public void setAttachmentBaseurl(String attachmentBaseurl) {
		this.attachmentBaseurl = attachmentBaseurl;
	}

	public Collection<PostImage> getAttachments() {
		return attachments;
	}

    public void setAttachments(List<PostImage> attachments) {
		this.attachments = attachments;
	}

    public PostImage getFeaturedImage() {
        return featuredImage;
    }

    public void setFeaturedImage(PostImage featuredImage) {
        this.featuredImage = featuredImage;
    }

    public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	public String getSeoTitle() {
        return seoTitle;
    }

	public void setSeoTitle(String seoTitle) {
        this.seoTitle = seoTitle;
    }

	public Taxonomies getTaxonomies() {
		return taxonomies;
	}

    public void setTaxonomies(Taxonomies taxonomies) {
		this.taxonomies = taxonomies;
	}

	public int getArticleCount() {
		return articleCount;
	}

	public void setArticleCount(int articleCount) {
		this.articleCount = articleCount;
	}

	public int getArticleLimit() {
		return articleLimit;
	}

    public void setArticleLimit(int articleLimit) {
		this.articleLimit = articleLimit;
	}

    public int getArticleRemaining() {
		return articleRemaining;
	}

	public void setArticleRemaining(int articleRemaining) {
		this.articleRemaining = articleRemaining;
	}

    public String getPostUrl() {
		return postUrl;
	}

	public void setPostUrl(String postUrl) {
		this.postUrl = postUrl;
	}

    public boolean isHideTitle() {
        return isHideTitle;
    }

	public void setHideTitle(boolean isHideTitle) {
        this.isHideTitle = isHideTitle;
    }

	@Override
	public String toString() {
		// Only @Expose fields appear, so the caches, idUrl and bookmarked are omitted from the
		// pretty-printed JSON.
		Gson gson = new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}

    @Override
    public int hashCode() {
        // Hashed as equals decides: by the idUrl when there is one, else by the id, cast to int.
        // Only a post with an idUrl and an equal-id post without one may hash apart.
        return getIdUrl() != null ? getIdUrl().hashCode() : (int) getId();
    }

    /**
     * The classes must match exactly, so a subclass instance never equals a plain Post. idUrls are
     * compared only when both sides have one; otherwise ids decide, so two posts with an idUrl
     * each and equal ids still differ if the URLs differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        Post other = (Post) obj;
        if (other.getIdUrl() != null && getIdUrl() != null) {
            return other.getIdUrl().equals(getIdUrl());
        }
        return other.getId() == getId();
    }

    /**
     * Each child gets its back-reference before it is asked to set up its own graph; null children
     * and a null attachment collection are skipped.
     */
    @Override
    public void setupObjectGraph() {
        if (getAuthor() != null) {
            getAuthor().setPost(this);
            getAuthor().setupObjectGraph();
        }
        if (getFeaturedImage() != null) {
            getFeaturedImage().setPost(this);
            getFeaturedImage().setupObjectGraph();
        }
        if (getAttachments() != null) {
            for (PostImage image : getAttachments()) {
                image.setPost(this);
            	image.setupObjectGraph();
            }
        }
        if (getTaxonomies() != null) {
            getTaxonomies().setPost(this);
            getTaxonomies().setupObjectGraph();
        }
    }

    /**
     * Created on the first stub request; they are private and only createStub adds to them, so a
     * stub stays cached for as long as the class is loaded.
     */
    private static Map<Long, Post> idsToPostsStubs;
    private static Map<String, Post> urlsToPostsStubs;

    private static Map<Long, Post> getIdToPostStubs() {
        if (idsToPostsStubs == null) {
            idsToPostsStubs = new HashMap<Long, Post>();
        }
        return idsToPostsStubs;
    }

    private static Map<String, Post> getUrlsToPostStubs() {
        if (urlsToPostsStubs == null) {
            urlsToPostsStubs = new HashMap<String, Post>();
        }
        return urlsToPostsStubs;
    }

    /**
     * Returns the taxonomies' own collection when it is non-empty, otherwise a new one-element
     * list holding the default category; callers never get null or an empty collection.
     */
    public Collection<Taxonomy> getNotEmptyIssuemCategories() {
        if (belongsToIssuemCategory()) {
            return getTaxonomies().getIssuemCategories();
        }
        Collection<Taxonomy> collection = new ArrayList<Taxonomy>();
        collection.add(Taxonomy.getDefaultIssuemCategory());
        return collection;
    }

    /**
     * The loop returns on its first pass, which gives the first element in the collection's
     * iteration order; a null or empty collection falls through to the default.
     */
    public Taxonomy anyIssuemCategory() {
        if (getTaxonomies() != null) {
            if (getTaxonomies().getIssuemCategories() != null) {
                for (Taxonomy category : getTaxonomies().getIssuemCategories()) {
                    return category;
                }
            }
        }
        return Taxonomy.getDefaultIssuemCategory();
    }

    public boolean belongsToIssuemCategory() {
        return getTaxonomies() != null
                && getTaxonomies().getIssuemCategories() != null
                && getTaxonomies().getIssuemCategories().size() > 0;
    }

    /**
     * Same first-element rule over getCategories; with no categories it returns the same default
     * that anyIssuemCategory uses.
     */
    public Taxonomy anyCategory() {
        if (getTaxonomies() != null) {
            if (getTaxonomies().getCategories() != null) {
                for (Taxonomy category : getTaxonomies().getCategories()) {
                    return category;
                }
            }
        }
        return Taxonomy.getDefaultIssuemCategory();
    }

    /**
     * Names are joined with ", " and then parsed as HTML, so entities in names are decoded. For
     * example "A &amp; B" and "C" give "A & B, C".
     */
    public CharSequence getCategoriesNames() {
        StringBuilder builder = new StringBuilder();
        if (getTaxonomies() != null) {
            if (getTaxonomies().getCategories() != null) {
                int counter = 0;
                for (Taxonomy category : getTaxonomies().getCategories()) {
                    if (counter > 0) {
                        builder.append(", ");
                    }
                    builder.append(category.getName());
                    counter++;
                }
            }
        }
        return Html.fromHtml(builder.toString());
    }

    public boolean belongsToCategory() {
        return getTaxonomies() != null
                && getTaxonomies().getCategories() != null
                && getTaxonomies().getCategories().size() > 0;
    }

    /**
     * Equal posts give false even if their dates differ. If either post's full date is null, the
     * comparator returns 0 and the result is also false.
     */
    public boolean isMoreUpToDate(Post referencePost) {
        if (this.equals(referencePost)) {
            return false;
        }
        return Post.getFullDateComparator().compare(this, referencePost) > 0;
    }

    /**
     * The difference is clamped at zero: limit 10 with count 3 gives 7, and limit 10 with count 12
     * gives 0 instead of -2.
     */
    public int calculateArticlesLeft() {
        return (getArticleLimit() - getArticleCount() >= 0) ? (getArticleLimit() - getArticleCount()) : 0;
    }

    /**
     * Having an idUrl is enough; otherwise only a positive id counts, so a stub created from a URL
     * exists even with id 0.
     */
    public boolean exists() {
        if (getIdUrl() != null) {
            return true;
        }
        return getId() > 0;
    }

    /**
     * Clears only the id, so a post that has an idUrl still exists() afterwards.
     */
    public void invalidate() {
        setId(0);
    }

    /**
     * Repeated calls with the same id return the same instance, so a change made through one
     * holder is seen by every holder of that stub.
     */
    public static Post createStub(long idPost) {
        Post post = getIdToPostStubs().get(idPost);
        if (post == null) {
            post = new Post();
            post.setId(idPost);
            getIdToPostStubs().put(idPost, post);
        }
        return post;
    }

    /**
     * URL stubs have id 0, and their identity comes from the idUrl alone.
     */
    public static Post createStub(String url) {
        Post post = getUrlsToPostStubs().get(url);
        if (post == null) {
            post = new Post();
            post.setIdUrl(url);
            getUrlsToPostStubs().put(url, post);
        }
        return post;
    }

    /**
     * Goes through the int parse, so an unparseable count becomes "1" rather than failing.
     */
    public void increaseCommentsCount() {
        setCommentCount("" + (getCommentCountIntValue() + 1));
    }

    /**
     * Orders by local calendar day, and same-day posts by getPostTitle (so SEO titles count). For
     * example, same-day titles "B" and "A" compare positive. If either date is null the pair
     * counts as equal.
     */
    public static Comparator<Post> getGroupingDateComparator() {
        return new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                Date lhsPostDate = lhs.getGroupingDate();
                Date rhsPostDate = rhs.getGroupingDate();
                if (lhsPostDate == null || rhsPostDate == null) {
                    return 0;
                }
                int comparingResult = lhsPostDate.compareTo(rhsPostDate);
                if (comparingResult == 0) {
                    comparingResult = lhs.getPostTitle().compareTo(rhs.getPostTitle());
                }
                return comparingResult;
            }
        };
    }

    /**
     * Compares the full local timestamps; a null date on either side makes the pair equal.
     */
    public static Comparator<Post> getFullDateComparator() {
        return new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                Date lhsPostDate = lhs.getFullDate();
                Date rhsPostDate = rhs.getFullDate();
                if (lhsPostDate == null || rhsPostDate == null) {
                    return 0;
                }
                return lhsPostDate.compareTo(rhsPostDate);
            }
        };
    }

    /**
     * Compares with < and > instead of subtracting, so extreme int values cannot overflow the
     * result.
     */
    public static Comparator<Post> getServerOrderComparator() {
        return new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                if (lhs.getServerOrder() < rhs.getServerOrder()) {
                    return -1;
                }
                if (lhs.getServerOrder() > rhs.getServerOrder()) {
                    return 1;
                }
                return 0;
            }
        };
    }


    public static Comparator<Post> getMenuOrderComparator() {
        return new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                if (lhs.getMenuOrder() < rhs.getMenuOrder()) {
                    return -1;
                }
                if (lhs.getMenuOrder() > rhs.getMenuOrder()) {
                    return 1;
                }
                return 0;
            }
        };
    }

    /**
     * Each post is reduced to its first issuem category, or the default one, and the order comes
     * from Taxonomy's compareTo.
     */
    public static Comparator<Post> getIssuemCategoryComparator() {
        return new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                return lhs.anyIssuemCategory().compareTo(rhs.anyIssuemCategory());
            }
        };
    }

	public static String getFullDateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
	}

	public static String getGroupingDateFormat() {
        return "yyyy-MM-dd";
	}

	/**
	 * The GMT string is parsed, written back in the device's zone with the full pattern, then
	 * parsed with the date-only pattern. Since that pattern has no time fields, posts from the
	 * same local day get equal grouping dates. The result is cached, and it stays null while
	 * postDateGmt is null.
	 */
	public Date getGroupingDate() {
        if (groupingDate == null) {
            if (getPostDateGmt() != null) {
                groupingDate = DateUtils.getDateFromString(
                        DateUtils.getDateInCurrentZoneFromDate(
                                DateUtils.getGMTDateFromString(getPostDateGmt(), Post.getFullDateFormat()),
                                Post.getFullDateFormat()),
                        Post.getGroupingDateFormat()
                );
            }
		}
		return groupingDate;
	}

	/**
	 * Same GMT-to-local-zone chain as getGroupingDate but reparsed with the full pattern, so the
	 * time of day is kept; cached once it is non-null.
	 */
	public Date getFullDate() {
		if (fullDate == null) {
            if (getPostDateGmt() != null) {
                fullDate = DateUtils.getDateFromString(
                        DateUtils.getDateInCurrentZoneFromDate(
                                DateUtils.getGMTDateFromString(getPostDateGmt(), Post.getFullDateFormat()),
                                Post.getFullDateFormat()),
                        getFullDateFormat()
                );
            }
        }
		return fullDate;
	}

    /**
     * Works on the GMT string directly, not on the local-zone fullDate.
     */
    public String getVisibleDateString() {
        return getVisibleDateString(getPostDateGmt());
    }

    public static String getVisibleDateString(String date) {
        return DateUtils.getDatePartFromString(date, Post.getFullDateFormat());
    }

	public static String getVisibleDateString(Date date) {
		return DateUtils.getDatePartFromDate(date);
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

    private interface Predicate<T> {
        boolean apply(T subject);
    }

    /**
     * Featured image first, then the first attachment in iteration order that has a thumbnail
     * size.
     */
    public PostImage getThumbnail() {
        return getImageConfirmToPredicate(new Predicate<PostImage>() {
            @Override
            public boolean apply(PostImage subject) {
                return subject.getThumbnailSize() != null;
            }
        });
    }

    /**
     * Compares only the last path segment, so an image at any host or directory matches an
     * attachment with the same file name, as long as that attachment has a thumbnail size.
     */
    public PostImage getThumbnailWithFileName(final String url) {
        return getImageConfirmToPredicate(new Predicate<PostImage>() {
            @Override
            public boolean apply(PostImage subject) {
                return FilenameUtils.getName(url).equals(FilenameUtils.getName(subject.getFile()))
                        && subject.getThumbnailSize() != null;
            }
        });
    }

    /**
     * Looks only at the featured image; attachments are never checked.
     */
    public PostImage getFeaturedThumbnail() {
        return getFeaturedImageConfirmToPredicate(new Predicate<PostImage>() {
            @Override
            public boolean apply(PostImage subject) {
                return subject.getThumbnailSize() != null;
            }
        });
    }

    public PostImage getDetailsImage() {
        return getImageConfirmToPredicate(new Predicate<PostImage>() {
            @Override
            public boolean apply(PostImage subject) {
                return subject.getDetailsSize() != null;
            }
        });
    }

    /**
     * Runs the first three checks of getThumbnailUrl: true only when there is no carousel image,
     * no resolvable featured thumbnail, and the content has a video thumbnail. It returns false
     * once a failed search has set thumbnailNotFound.
     */
    public boolean isThumbnailVideoIcon() {
        if (thumbnailNotFound) {
            return false;
        }
        if (hasCarouselImage()) {
            return false;
        }
        if (getImageUrl(getFeaturedThumbnail(), getFeaturedThumbnail() != null ? getFeaturedThumbnail().getThumbnailRelativeUrl() : null) != null) {
            return false;
        }
        return HtmlHelper.getUnipressVideoThumbImage(getPostContent()) != null;
    }

    /**
     * Search order: carousel image, featured thumbnail, video thumbnail from the content, content
     * image, featured image at any size. Each step runs only while the result is still null. A
     * found URL is cached raw and decoded on every return.
     */
    public String getThumbnailUrl() {
		if (thumbnailUrl != null) {
            return StringUtils.getDecodedUrl(thumbnailUrl);
        }
        if (thumbnailNotFound) {
            return null;
        }
        if (hasCarouselImage()) {
            thumbnailUrl = getCarouselImage();
        }
        if (thumbnailUrl == null) {
            thumbnailUrl = getImageUrl(getFeaturedThumbnail(), getFeaturedThumbnail() != null ? getFeaturedThumbnail().getThumbnailRelativeUrl() : null);
        }
        if (thumbnailUrl == null) {
            thumbnailUrl = HtmlHelper.getUnipressVideoThumbImage(getPostContent());
        }
		if (thumbnailUrl == null) {
			String imageUrl = HtmlHelper.getUnipressImageUrl(getPostContent());
			if (imageUrl != null) {
                // The content image is swapped for its matching attachment's details-size URL when
                // an attachment with the same file name exists; otherwise the raw content URL is
                // kept.
                PostImage postImage = getThumbnailWithFileName(imageUrl);
                if (postImage != null) {
                    thumbnailUrl = getImageUrl(postImage, postImage.getDetailsRelativeUrl());
                }
				if (thumbnailUrl == null) {
					thumbnailUrl = imageUrl;
				}
			}
		}
		// This last step is the only place the not-found flag is set, and only when even the
		// featured image gives nothing.
		if (thumbnailUrl == null) {
            if (featuredImage != null) {
                thumbnailUrl = getImageUrl(featuredImage, featuredImage.getThumbnailRelativeUrl());
            }
			if (StringUtils.isEmpty(thumbnailUrl)) {
				thumbnailNotFound = true;
			}
		}
		return StringUtils.getDecodedUrl(thumbnailUrl);
	}

    /**
     * Uses the details-size path, and falls back to the image's file inside getImageUrl when that
     * path is null.
     */
    public String getFeaturedImageUrl() {
        return getImageUrl(getFeaturedImage(), getFeaturedImage() != null ? getFeaturedImage().getDetailsRelativeUrl() : null);
    }

    public String getUnipressImageUrl() {
        return HtmlHelper.getUnipressImageUrl(getPostContent());
    }

    public String getUnipressVideoUrl() {
        return HtmlHelper.getUnipressVideoUrl(getPostContent());
    }

    /**
     * Featured image, then content image, then the details image from the attachments. When all
     * three are null, topImageUrl stays null, so the next call repeats the search.
     */
    public String getDetailsUrl() {
        if (topImageUrl != null) {
            return topImageUrl;
        }
        topImageUrl = getFeaturedImageUrl();
        if (topImageUrl != null) {
            return topImageUrl;
        }
        topImageUrl = getUnipressImageUrl();
        if (topImageUrl != null) {
            return topImageUrl;
        }
        topImageUrl = getDetailsImageUrl();
        return topImageUrl;
    }

	// Resolves the image path against the attachment base URL; null when there is no path or no base URL.
	private String getImageUrl(final PostImage image, String relativeUrl) {
		String imageUrl = relativeUrl;
		if (image != null && imageUrl == null) {
			imageUrl = image.getFile();
		}
		// When the target asks for full-size featured images, the image's file replaces any
		// size-specific path.
		if (Target.getTarget().isShowFullSizeFeaturedImage() && image != null) {
			imageUrl = image.getFile();
		}
		if (imageUrl != null && !StringUtils.isEmpty(getAttachmentBaseurl())) {
            // Builds http and https forms of the base so that a URL already absolute under either
            // scheme is not prefixed a second time.
            String baseUrlHttp = getAttachmentBaseurl().replace("https", "http");
            String baseUrlHttps = baseUrlHttp.replace("http", "https");
			if (!imageUrl.startsWith(baseUrlHttp) && !imageUrl.startsWith(baseUrlHttps)) {
                String baseUrl = getAttachmentBaseurl();
				// Joins with exactly one slash, whether or not the base ends with "/".
				if (baseUrl.endsWith("/")) {
					imageUrl = baseUrl + imageUrl;
				} else {
					imageUrl = baseUrl + "/" + imageUrl;
				}
			}
		} else {
			imageUrl = null;
		}
        // A result that still starts with "/" gets the content host prepended without a scheme,
        // unlike getAttachmentBaseurl.
        if (imageUrl != null && imageUrl.startsWith("/")) {
            imageUrl = Target.getTarget().getContentHost() + imageUrl;
        }
		return imageUrl;
	}

	public String getDetailsImageUrl() {
		return getImageUrl(getDetailsImage(), getDetailsImage() != null ? getDetailsImage().getDetailsRelativeUrl() : null);
	}

	/**
	 * A featured image caption wins; otherwise the caption comes from the content HTML.
	 */
	public String getTopImageText() {
		if (getFeaturedImage() != null && getFeaturedImage().hasCaption()) {
			return getFeaturedImage().getCaption();
		}
		return HtmlHelper.getUnipressImageText(getPostContent());
	}

	/**
	 * The top icon goes in first, so when it passes validation it sits at index 0; content images
	 * follow, and List.contains drops duplicates by ImageUrl equality.
	 */
	public ArrayList<ImageUrl> getGalleryUrls(Activity activity, String html) {
		ArrayList<ImageUrl> urls = new ArrayList<ImageUrl>();
		addUrlToList(searchTopIcon(), urls);
		for (ImageUrl imageUrl : HtmlHelper.findAllImageUrls(activity, html)) {
			addUrlToList(imageUrl, urls);
		}
		return urls;
	}

    /**
     * Priority: carousel, featured image, full video image from the content, content image. Unlike
     * getThumbnailUrl, only null is checked here, so an empty carouselImage still produces an
     * ImageUrl.
     */
    public ImageUrl searchTopIcon() {
        String carouselUrl = getCarouselImage();
        if (carouselUrl != null) {
            Logger.debug(getClass(), "<Details> Carousel image selected for article: " + carouselUrl);
            return ImageUrl.create(carouselUrl);
        }
        String imageUrl = getFeaturedImageUrl();
        if (imageUrl != null) {
            Logger.debug(getClass(), "<Details> Featured image selected for article: " + imageUrl);
            // A non-null featured URL means getFeaturedImage() is non-null, because getImageUrl
            // returns null when both image and path are null.
            return ImageUrl.create(imageUrl, getFeaturedImage().getCaption());
        }
        imageUrl = HtmlHelper.getUnipressVideoFullImage(getPostContent());
        if (imageUrl != null) {
            Logger.debug(getClass(), "<Details> Unipress video selected for article: " + imageUrl);
            return ImageUrl.create(imageUrl);
        }
        imageUrl = getUnipressImageUrl();
        if (imageUrl != null) {
            Logger.debug(getClass(), "<Details> Unipress image selected for article: " + imageUrl);
            return ImageUrl.create(imageUrl);
        }
        return null;
    }

	/**
	 * Returns true for any new non-null URL, even when the validator rejects it and nothing is
	 * added.
	 */
	private boolean addUrlToList(ImageUrl imageUrl, List<ImageUrl> urls) {
		if (imageUrl != null && !urls.contains(imageUrl)) {
			if (getImageValidator().validate(imageUrl.getUrl())) {
				urls.add(imageUrl);
			}
			return true;
		}
		return false;
	}

	/**
	 * The featured image wins when it matches; otherwise the first matching attachment in
	 * iteration order is returned, or null if none match.
	 */
	private PostImage getImageConfirmToPredicate(Predicate<PostImage> predicate) {
		PostImage foundImage = null;
		if (getFeaturedImage() != null && predicate.apply(getFeaturedImage())) {
			return getFeaturedImage();
		}
		if (getAttachments() != null && getAttachments().size() > 0) {
			for (PostImage image : getAttachments()) {
				if (predicate.apply(image)) {
					foundImage = image;
					break;
				}
			}
		}
		return foundImage;
	}

    private PostImage getFeaturedImageConfirmToPredicate(Predicate<PostImage> predicate) {
        if (getFeaturedImage() != null && predicate.apply(getFeaturedImage())) {
            return getFeaturedImage();
        }
        return null;
    }

	/**
	 * Any value other than exactly "closed", including null, counts as enabled.
	 */
	public boolean isCommentsEnabled() {
		return !"closed".equals(commentStatus);
	}

    /**
     * The comparison is case-sensitive, so "TRUE" or "1" give false.
     */
    public boolean isShowFeaturedImage() {
        return showFeaturedImage != null && showFeaturedImage.equals("true");
    }

	public String getTeaserText() {
        return teaserText;
    }

}
