/*
 * Pairs an HTTP status code with the response body text.
 */
package youtube.api;

class HttpResponse {
  int code;
  String body;

  HttpResponse(int code, String body) {
    this.code = code;
    this.body = body;
  }

  public int getCode() {
    return code;
  }
  public String getBody() {
    return body;
  }
}
