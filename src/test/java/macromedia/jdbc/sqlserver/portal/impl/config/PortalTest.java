/*
 * Tests the portal's request handling in process through PortalRouter.handleRequest, and once over
 * HTTP through PortalServer, against a TdsServer that all tests share. start runs once and creates
 * the tables later tests read: dept, with three rows whose third has a NULL name, and emp, whose
 * dept_id references dept. Form bodies are built by post, and json accepts a reply only if it has
 * status 200 and the JSON content type. Within executeKeepsItsConnectionAndPagesRows the update of
 * row 3 must come before the paged query that expects 'none'.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import macromedia.jdbc.sqlserver.SQLServerDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;
import standin.sqlserver.TdsServer;

class PortalTest {
  private static TdsServer sqlServer;
  private static String url;
  private static PortalRouter router;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 is passed here, so the JDBC URL takes its port from what start() returns rather than
    // from a fixed number.
    sqlServer = new TdsServer(0, "sa", "secret");
    url = "jdbc:macromedia:sqlserver://127.0.0.1:" + sqlServer.start()
        + ";databaseName=portal;user=sa;password=secret";
    // One router serves every test, so a connection it keeps for a URL can carry over from one
    // request to the next.
    router = new PortalRouter(new SQLServerDriver(), Caller.JDBC);
    // Setup goes through /connect with a sql field, so a failing statement fails here with the
    // reply body as the assertion message.
    json(post("/connect", "dv", url, "sql", "CREATE TABLE dept (id int PRIMARY KEY, name varchar(20))"));
    json(post("/connect", "dv", url, "sql", "INSERT INTO dept VALUES (1, 'sales'), (2, 'research'), (3, NULL)"));
    json(post("/connect", "dv", url, "sql", "CREATE TABLE emp (id int PRIMARY KEY, dept_id int REFERENCES dept(id))"));
  }

  @AfterAll
  static void stop() {
    sqlServer.stop();
  }

  /**
   * Pairs are taken two at a time, so an odd number of arguments throws at nameValues[i + 1]. Only
   * values are URL-encoded: post("/x", "dv", "a b") sends "dv=a+b".
   */
  private static HttpResponse post(String path, String... nameValues) {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < nameValues.length; i += 2) {
      body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
          .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
    }
    return router.handleRequest(path, body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String text(HttpResponse resp) {
    return new String(resp.getBody(), StandardCharsets.UTF_8);
  }

  private static JSONObject json(HttpResponse resp) {
    // The reply body is the failure message, so an error page shows up in the test report.
    assertEquals(200, resp.getStatus(), () -> text(resp));
    assertEquals(MIME.JSON, resp.getContentType());
    return new JSONObject(text(resp));
  }

  @Test
  void getPagesAnswerFromDriverAndResources() {
    // Each pair is a GET path and a piece of text its HTML must contain; a null body means no form
    // data.
    String[][] pages = {{"/form?dv=" + URLEncoder.encode(url, StandardCharsets.UTF_8), "portal"},
        {"/about", "jdbc:macromedia:sqlserver://"}, {"/diags", "java.version"}, {"/help/", "/help/connection"},
        {"/types", "datetimeoffset"}, {"/jdbc", "/execute"}, {"/bin/jdbc.html", "/execute"}};
    for (String[] page : pages) {
      HttpResponse resp = router.handleRequest(page[0], null);
      assertEquals(200, resp.getStatus(), page[0]);
      assertEquals(MIME.HTML, resp.getContentType(), page[0]);
      assertTrue(text(resp).contains(page[1]), page[0]);
      // Every HTML page must carry the branding header, not only the first one.
      assertEquals("macromedia", resp.getHeaders().get("X-Branded-Name"));
    }
    assertEquals(MIME.ICO, router.handleRequest("/favicon.ico", null).getContentType());
    // /relay answers with the decoded url parameter as its Location header.
    assertEquals("http://127.0.0.1/x", router.handleRequest("/relay?url=http%3A%2F%2F127.0.0.1%2Fx", null)
        .getHeaders().get("Location"));
    assertTrue(json(router.handleRequest("/metadata", null)).getBoolean("success"));
    // Without parameters /oauth2 gives status 400, whereas an unknown help page or file gives null
    // instead of a response.
    assertEquals(400, router.handleRequest("/oauth2", null).getStatus());
    assertNull(router.handleRequest("/help/nothing", null));
    assertNull(router.handleRequest("/nothing.png", null));
  }

  @Test
  void typesPageNamesTheClassGetObjectReturns() throws Exception {
    // Only rows whose second cell starts with "java." or "byte" are kept, so a byte[] row matches.
    // The first cell can list several SQL types separated by ", ".
    Matcher row = Pattern.compile("<tr><td>([^<]+)</td><td>((?:java\\.|byte)[^<]*)</td></tr>")
        .matcher(text(router.handleRequest("/types", null)));
    List<String[]> columns = new ArrayList<>();
    while (row.find()) {
      // Each SQL type of a row becomes its own column, and all of them expect the same Java class.
      for (String type : row.group(1).split(", ")) {
        columns.add(new String[] {type, row.group(2)});
      }
    }
    List<String> defs = new ArrayList<>();
    List<String> values = new ArrayList<>();
    for (String[] c : columns) {
      // The column names are c0, c1 and so on, because defs.size() is read before the add.
      defs.add("c" + defs.size() + " " + c[0]);
      // One literal must convert to its column's type. "time" gets a time, any name containing
      // "date" (date, datetime2, smalldatetime...) gets a date, binary types and image get 0x01,
      // and uniqueidentifier gets a GUID. Every other type gets '1', which numbers, bit and
      // strings all accept.
      values.add(c[0].equals("time") ? "'03:04:05'" : c[0].contains("date") ? "'2024-01-02'"
          : c[0].contains("binary") || c[0].equals("image") ? "0x01"
          : c[0].equals("uniqueidentifier") ? "'6F9619FF-8B86-D011-B42D-00C04FC964FF'" : "'1'");
    }
    try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
      st.executeUpdate("CREATE TABLE typed (" + String.join(", ", defs) + ")");
      st.executeUpdate("INSERT INTO typed VALUES (" + String.join(", ", values) + ")");
      try (ResultSet rs = st.executeQuery("SELECT * FROM typed")) {
        assertTrue(rs.next());
        for (int i = 0; i < columns.size(); i++) {
          // getCanonicalName gives "byte[]" for a byte array, which matches the page text. getName
          // would give "[B" instead.
          assertEquals(columns.get(i)[1], rs.getObject(i + 1).getClass().getCanonicalName(), columns.get(i)[0]);
        }
      }
    }
  }

  @Test
  void validateGivesThePropertiesOfTheUrl() {
    // a form field without a value is taken as empty, not refused
    byte[] body = ("flag&dv=" + URLEncoder.encode(url, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    JSONArray props = json(router.handleRequest("/validate", body)).getJSONArray("properties");
    boolean found = false;
    for (int i = 0; i < props.length(); i++) {
      JSONObject prop = props.getJSONObject(i);
      // The property name is compared ignoring case, but the value must be exactly the
      // databaseName given in the URL.
      found |= prop.getString("name").equalsIgnoreCase("databaseName") && prop.getString("value").equals("portal");
    }
    assertTrue(found, props::toString);
  }

  @Test
  void connectListsUserTablesAndReportsABadUrl() {
    // Without a sql field, /connect lists the user tables.
    JSONObject tables = json(post("/connect", "dv", url));
    assertTrue(tables.getJSONArray("rows").toString().contains("\"dept\""), tables::toString);
    // A URL that the driver does not accept still gives status 200, with an error field that names
    // the URL.
    JSONObject bad = json(post("/connect", "dv", "jdbc:other://127.0.0.1"));
    assertTrue(bad.getString("error").contains("jdbc:other://127.0.0.1"), bad::toString);
  }

  @Test
  void executeKeepsItsConnectionAndPagesRows() {
    // offset skips rows and limit caps them: of ids 1, 2, 3, offset 1 and limit 1 leave only
    // [2,"research"].
    JSONObject first = json(post("/execute", "url", url, "sql", "SELECT id, name FROM dept ORDER BY id",
        "offset", "1", "limit", "1"));
    assertEquals("[[2,\"research\"]]", first.getJSONArray("rows").toString());
    JSONObject count = json(post("/execute", "url", url, "sql", "UPDATE dept SET name = 'none' WHERE id = 3"));
    assertEquals(1, count.getInt("count"));
    // The same connid on both replies shows that one connection served both requests for this URL.
    assertEquals(first.getInt("connid"), count.getInt("connid"));
    JSONObject db = json(post("/execute", "url", url, "operation", "database"));
    assertTrue(db.getJSONObject("database").has("schemas"), db::toString);
    JSONObject columns = json(post("/execute", "url", url, "operation", "columns", "node", "dept"));
    // Index 1 holds the second column in ordinal order, id then name.
    assertEquals("name", columns.getJSONArray("columns").getJSONObject(1).getString("COLUMN_NAME"), columns::toString);
    // start also skips rows: start 2 skips ids 1 and 2, so only row 3 remains, renamed to 'none'
    // by the earlier update, and limit 5 is not reached.
    JSONObject page = json(post("/execute", "url", url, "operation", "queryexecution",
        "sqlquery", "SELECT name FROM dept ORDER BY id", "start", "2", "limit", "5"));
    assertEquals("[[\"none\"]]", page.getJSONArray("rows").toString());
  }

  @Test
  void schemaRoutesDescribeATable() {
    JSONObject sample = json(post("/sample", "dv", url, "entity", "dept"));
    // All three dept rows come back, including the one with a NULL name.
    assertEquals(3, sample.getJSONArray("rows").length(), sample::toString);
    JSONObject details = json(post("/entityDetails", "dv", url, "entity", "dept"));
    assertEquals(2, details.getJSONArray("columns").length(), details::toString);
    JSONObject relations = json(post("/entityRelations", "dv", url, "entity", "emp"));
    // emp's foreign key makes dept the primary-key table of its first relation.
    assertEquals("dept", relations.getJSONArray("relations").getJSONObject(0).getString("PKTABLE_NAME"),
        relations::toString);
  }

  @Test
  void fileByeAndUnknownPosts(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("notes.txt"), "portal notes");
    assertEquals("portal notes", json(post("/file", "path", file.toString())).getString("file"));
    // A missing file is still answered with status 200, and the error text says the path does not
    // exist.
    assertTrue(json(post("/file", "path", dir.resolve("none").toString())).getString("error").contains("does not exist"));
    HttpResponse bye = post("/bye");
    assertEquals(MIME.HTML, bye.getContentType());
    assertTrue(text(bye).contains("Goodbye"));
    // An unknown POST path is answered with 501 rather than null.
    assertEquals(501, post("/nothing").getStatus());
  }

  @Test
  void serverAnswersOverHttp() throws Exception {
    // Port 0 is used here as well, and getUrl gives the address that the client calls.
    PortalServer server = new PortalServer(0);
    server.start();
    try {
      HttpClient client = HttpClient.newHttpClient();
      URI page = URI.create(server.getUrl());
      java.net.http.HttpResponse<String> resp = client.send(HttpRequest.newBuilder(page).build(),
          BodyHandlers.ofString());
      assertEquals(200, resp.statusCode());
      assertEquals(MIME.HTML.toString(), resp.headers().firstValue("Content-Type").orElse(null));
      // The router's null answer for an unknown path comes back over HTTP as 404.
      assertEquals(404, client.send(HttpRequest.newBuilder(page.resolve("/nothing")).build(),
          BodyHandlers.ofString()).statusCode());
      java.net.http.HttpResponse<String> status = client.send(HttpRequest.newBuilder(page.resolve("/servicestatus"))
          .POST(HttpRequest.BodyPublishers.noBody()).build(), BodyHandlers.ofString());
      // /servicestatus accepts a POST with no body and reports "not_used".
      assertEquals("not_used", new JSONObject(status.body()).getString("Status"));
    } finally {
      server.stop();
    }
  }
}
