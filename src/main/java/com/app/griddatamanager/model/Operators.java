package com.app.griddatamanager.model;

/**
 * An operator that data can be borrowed from; url is the address of its image.
 */
public class Operators {

    /**
     * Only url has a getter; id and name can be set but are never read back through this class.
     */
    private int id;
    private String name;
    private String url;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
