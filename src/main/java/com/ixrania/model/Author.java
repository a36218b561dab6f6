/*
 * Persisted with ORMLite in the author table and filled from JSON by Gson; only display_name comes
 * from the JSON.
 */
package com.ixrania.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrania.model.db.DBObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The author of a post.
 */
@DatabaseTable(tableName = "author")
public class Author implements Serializable, DBObject {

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
    @SerializedName("display_name")
    private String displayName;

    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    public void setupObjectGraph() {
    }
}
