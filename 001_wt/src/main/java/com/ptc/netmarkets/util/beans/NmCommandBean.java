package com.ptc.netmarkets.util.beans;

import javax.servlet.http.HttpServletRequest;

/**
 * The command of a web request: the request that an action (such as the validation of an
 * electronic signature) is carried out for.
 */
public class NmCommandBean {

    /**
     * Null until setRequest is called; getRequest hands back the same request object it was given.
     */
    private HttpServletRequest request;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
