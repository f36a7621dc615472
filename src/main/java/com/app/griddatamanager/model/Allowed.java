package com.app.griddatamanager.model;

/**
 * Object representing an allowed remote socket endpoint.
 */

public class Allowed {

    public String raddr;
    public int rport;

    /**
     * Default endpoint with no address and port 0; callers fill both fields directly.
     */
    public Allowed() {

        this.raddr = null;
        this.rport = 0;
    }

    public Allowed(String raddr, int rport) {

        this.raddr = raddr;
        this.rport = rport;
    }
}
