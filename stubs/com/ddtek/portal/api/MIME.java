// Stand-in for the portal API's MIME: the content types the portal answers with.
package com.ddtek.portal.api;

public enum MIME {
  TEXT("text/plain; charset=utf-8"),
  JSON("application/json; charset=utf-8"),
  HTML("text/html; charset=utf-8"),
  ICO("image/x-icon"),
  PNG("image/png"),
  SVG("image/svg+xml");

  private final String contentType;

  MIME(String contentType) {
    this.contentType = contentType;
  }

  /** The Content-Type header value. */
  @Override
  public String toString() {
    return contentType;
  }
}
