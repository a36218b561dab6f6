/*
 * Persisted with ORMLite in post_image and read from JSON by Gson. The size getters turn a stored
 * size name into a path by joining it with the folder part of file.
 */
package com.ixrania.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrania.model.db.DBObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.io.FilenameUtils;

import java.io.Serializable;

/**
 * An image of a post. The file is a path relative to the post's attachment base URL; each size
 * is the file name of that size, kept in the file's folder.
 */
@DatabaseTable(tableName = "post_image")
public class PostImage implements Serializable, DBObject {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * The owning post; not exposed, so Post.toString() does not loop.
     */
    @DatabaseField(foreign = true)
    private Post post;

    @DatabaseField
    @Expose
    @SerializedName("file")
    private String file;

    @DatabaseField
    @Expose
    @SerializedName("caption")
    private String caption;

    /**
     * Only a file name, not a path; getThumbnailRelativeUrl builds the relative path.
     */
    @DatabaseField
    @Expose
    @SerializedName("thumbnail")
    private String thumbnailSize;

    @DatabaseField
    @Expose
    @SerializedName("details")
    private String detailsSize;

    public String getFile() {
        return file;
    }

    public boolean hasCaption() {
        // An empty caption counts as none, so callers need not test for an empty string.
        return caption != null && caption.length() > 0;
    }

    public String getCaption() {
        return caption;
    }

    public String getThumbnailSize() {
        return thumbnailSize;
    }

    public String getDetailsSize() {
        return detailsSize;
    }

    public String getThumbnailRelativeUrl() {
        return getSizeRelativeUrl(thumbnailSize);
    }

    public String getDetailsRelativeUrl() {
        return getSizeRelativeUrl(detailsSize);
    }

    // The size's file name in the folder of the image's file.
    private String getSizeRelativeUrl(String size) {
        if (size == null) {
            // A variant with no size gives null, whatever the file is.
            return null;
        }
        // getFullPath keeps the folder with its trailing slash. File uploads/photo.jpg and size
        // photo-150x150.jpg give uploads/photo-150x150.jpg; a file without a folder gives the size
        // alone.
        return file == null ? size : FilenameUtils.getFullPath(file) + size;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    public void setupObjectGraph() {
    }
}
