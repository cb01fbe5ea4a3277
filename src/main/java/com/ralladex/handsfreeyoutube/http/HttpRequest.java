/*
 * Request settings read by HttpClient and HttpRequestTask; the method defaults to GET, and a null
 * body sends nothing.
 */
package com.ralladex.handsfreeyoutube.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    public String url;
    public String method = "GET";
    public String body;
    public Map<String, String> headers = new HashMap<>();
}
