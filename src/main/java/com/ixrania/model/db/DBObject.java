/*
 * A single contract method; each implementer decides for itself how it relinks its own children.
 */
package com.ixrania.model.db;

/**
 * A stored model object that links its children back to itself after loading or parsing.
 */
public interface DBObject {

    void setupObjectGraph();
}
