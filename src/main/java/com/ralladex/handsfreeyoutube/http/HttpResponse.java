/*
 * Holds a status code and body. The package-private constructor means only this package creates
 * instances, and HttpRequestTask never passes a null body.
 */
package com.ralladex.handsfreeyoutube.http;

public class HttpResponse {

    int statusCode;
    String body;

    HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
