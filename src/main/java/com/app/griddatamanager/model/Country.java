/*
 * Holds one country's display name for the country picker list.
 */
package com.app.griddatamanager.model;

public class Country {

    private String name;

    public Country(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
