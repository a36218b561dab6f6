/*
 * A serializable category term holding one name, which Gson fills through the no-argument
 * constructor; one shared instance is kept for posts without a category.
 */
package com.ixrania.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A category term. Terms are ordered by name.
 */
public class Taxonomy implements Serializable, Comparable<Taxonomy> {

    private static final long serialVersionUID = 1L;

    private static final Taxonomy DEFAULT_ISSUEM_CATEGORY = new Taxonomy("Uncategorized");

    @Expose
    @SerializedName("name")
    private String name;

    public Taxonomy() {
    }

    private Taxonomy(String name) {
        this.name = name;
    }

    /**
     * The one shared category of posts that have none.
     */
    public static Taxonomy getDefaultIssuemCategory() {
        return DEFAULT_ISSUEM_CATEGORY;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Taxonomy other) {
        // String.compareTo compares by character code and is case-sensitive, so "Zeta" sorts
        // before "alpha"; a null name on either side throws NullPointerException.
        return name.compareTo(other.name);
    }
}
