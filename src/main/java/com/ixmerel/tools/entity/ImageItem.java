package com.ixmerel.tools.entity;

import java.io.Serializable;

/**
 * One picked image: its MediaStore id, the file path, a thumbnail path (may be null) and the
 * rotation the user gave it.
 */
public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String origin_path;
    private String thumbnail_path;
    private int rotationDegree;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrigin_path() {
        return origin_path;
    }

    public void setOrigin_path(String origin_path) {
        this.origin_path = origin_path;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public int getRotationDegree() {
        return rotationDegree;
    }

    public void setRotationDegree(int rotationDegree) {
        this.rotationDegree = rotationDegree;
    }
}
