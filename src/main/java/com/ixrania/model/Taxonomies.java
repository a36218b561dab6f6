/*
 * Persisted with ORMLite in the taxonomies table, tied to its post by a foreign column, and read
 * from JSON by Gson.
 */
package com.ixrania.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrania.model.db.DBObject;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The categories and issuem categories of a post. Each list is stored serialized in one column.
 */
@DatabaseTable(tableName = "taxonomies")
public class Taxonomies implements Serializable, DBObject {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * The owning post; not exposed, so Post.toString() does not loop.
     */
    @DatabaseField(foreign = true)
    private Post post;

    /**
     * DataType.SERIALIZABLE writes the whole list as Java-serialized bytes in one column. That
     * needs a concrete Serializable type such as ArrayList with Serializable elements, and the
     * column cannot be queried by its entries.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Expose
    @SerializedName("category")
    private ArrayList<Taxonomy> categories;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Expose
    @SerializedName("issuem_issue_categories")
    private ArrayList<Taxonomy> issuemCategories;

    public Collection<Taxonomy> getCategories() {
        // Returns the stored list itself, not a copy; it is null when the JSON had no category
        // key.
        return categories;
    }

    public Collection<Taxonomy> getIssuemCategories() {
        return issuemCategories;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    public void setupObjectGraph() {
    }
}
