package com.elvevio.analytics.cb.helper;

import java.io.Serializable;

/**
 * Base of the stored entities: holds the id, which is kept when an entity is serialized.
 */
public class Entity implements Serializable {
    static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
