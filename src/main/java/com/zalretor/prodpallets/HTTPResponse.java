/*
 * Holds one request's status code, body text and received cookies.
 */
package com.zalretor.prodpallets;

import java.net.CookieManager;

@SuppressWarnings("WeakerAccess")
public class HTTPResponse {
    public Integer statusCode;
    public CookieManager cookieManager;
    public String result;
}
