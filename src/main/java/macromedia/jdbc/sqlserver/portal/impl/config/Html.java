package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.MIME;

import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/** the frame and text escaping of the HTML pages the portal builds. */
class Html {
  static HttpResponse page(String title, CharSequence body) {
    return new HttpResponse().status(200).contentType(MIME.HTML)
        .textBody("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
            + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n" + body + "</body></html>\n");
  }

  /** @return a table row of the escaped cells */
  static String row(Object... cells) {
    StringBuilder sb = new StringBuilder("<tr>");
    for (Object cell : cells) {
      sb.append("<td>").append(escape(String.valueOf(cell))).append("</td>");
    }
    return sb.append("</tr>\n").toString();
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
