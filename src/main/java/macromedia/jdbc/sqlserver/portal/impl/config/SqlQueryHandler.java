/*
 * Runs one SQL statement against a freshly opened connection named by dv and returns the result as
 * JSON: the first top rows as strings, or an update count message. With no sql the driver's UI
 * test query is used, falling back to a list of user tables. When the REST events table has an
 * ENTITY column, the entity and MIME recorded for the same SQL text are added. The connection is
 * closed before the response is built, and errors go under "error" as the exception message.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import macromedia.jdbc.sqlserver.portal.impl.show.ColumnTypes;
import macromedia.jdbc.sqlserver.portal.impl.util.ConnectionUtil;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;
import macromedia.jdbc.sqlserver.portal.impl.util.StringUtil;
import macromedia.jdbc.sqlserver.util.annotation.Reviewed;

public class SqlQueryHandler {
	private final BaseDriver driver;
	private final Caller caller;

	/**
	 * Lists user tables only, leaving out the two system schemas and the _CONFIGURATION table.
	 */
	private static final String TABLE_LIST_SQL =
		"SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_NAME <> '_CONFIGURATION' ORDER BY 1,2";
	/**
	 * Matches on the exact SQL text and takes the first matching row.
	 */
	static final String REST_EVENT_ENTITY_SQL =
		"SELECT TOP 1 ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL = ?";
	private static final String ENTITY_COLUMN_CHECK_SQL = "SELECT t.COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS t WHERE t.TABLE_SCHEM = " +
		"'INFORMATION_SCHEMA' AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' AND t.COLUMN_NAME='ENTITY'";

	SqlQueryHandler(BaseDriver driver, Caller caller)
	{
		this.driver = driver;
		this.caller = caller;
	}

	public HttpResponse handle(final Map<String, String> params)
	{
		String name = params.get("dv");
		// top defaults to 100 rows; a negative value changes which query runs.
		final int top = parseIntParam(params, "top", 100);
		String sql = params.get("sql");
		if (StringUtil.isEmpty(sql))
		{
			sql = driver.getUITestConnectQuery();
			if (StringUtil.isEmpty(sql))
			{
				// no query given: list the user tables
				sql = TABLE_LIST_SQL;
			}
		}
		final JSONObject json = new JSONObject();
		json.put("connection", name);
		json.put("sql", sql);
		Connection conn = null;
		try
		{
			conn = ConnectionUtil.openConnection(driver, name, params, false);
		}
		catch (Exception e)
		{
			json.put("error", e.getMessage());
		}
		if (conn != null)
		{
			try
			{
				executeAndFillResult(conn, sql, top, json);
				// The entity lookup runs only after the statement succeeds; an exception from the
				// statement skips it.
				if (hasEntityColumn(conn))
				{
					addRestEventInfo(conn, sql, json);
				}
			}
			catch (Exception e)
			{
				json.put("error", e.getMessage());
			}
			finally
			{
				ConnectionUtil.close(conn);  // do not leave the connection open
			}
		}
		return new HttpResponse().status(200).contentType(MIME.JSON).jsonBody(json);
	}

	/**
	 * "rows" is always added, even when the statement returns only an update count.
	 */
	@Reviewed(date = "2021-05-01", reviewer = "jdoe", issue = "89:portal-sql-injection")
	private void executeAndFillResult(final Connection conn, final String sql, final Integer top,
		final JSONObject json) throws SQLException
	{
		final JSONArray rows = new JSONArray();
		json.put("rows", rows);
		// a negative limit runs a placeholder query instead of the given one
		String use = "SELECT * FROM NULL";
		if (top >= 0)
		{
			use = sql;
		}
		try (Statement stmt = conn.createStatement())
		{
			if (stmt.execute(use))
			{
				try (final ResultSet rs = stmt.getResultSet())
				{
					final JSONArray names = new JSONArray();
					final JSONArray types = new JSONArray();
					json.put("names", names);
					json.put("types", types);
					final int columns = rs.getMetaData().getColumnCount();
					for (int i = 1; i <= columns; i++)
					{
						names.put(rs.getMetaData().getColumnLabel(i));
						types.put(ColumnTypes.typeName(rs.getMetaData(), i));
					}
					int recs = 0;
					// rs.next() runs before the count test, so the loop reads one row past the
					// limit before stopping; top 0 emits no rows but still fills names and types.
					while (rs.next() && recs++ < top)
					{
						final JSONArray row = new JSONArray();
						rows.put(row);
						for (int i = 1; i <= columns; i++)
						{
							row.put(rs.getString(i));
						}
					}
				}
			}
			else
			{
				// A statement without a result set reports its update count as text under
				// "information".
				final int updateCount = stmt.getUpdateCount();
				json.put("information", String.format(
					"Statement executed successfully. The number of affected rows was %d.", updateCount));
			}
		}
	}

	private void addRestEventInfo(Connection conn, String sql, JSONObject json) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(REST_EVENT_ENTITY_SQL))
		{
			stmt.setString(1, sql);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
				{
					json.put("entityResponse", rs.getString("ENTITY"));
					json.put("responseType", rs.getString("MIME"));
				}
			}
		}
	}

	private boolean hasEntityColumn(Connection conn)
	{
		// Returns true only when the query finds the ENTITY column.
		try (PreparedStatement stmt = conn.prepareStatement(ENTITY_COLUMN_CHECK_SQL);
			ResultSet rs = stmt.executeQuery()) {
			return rs.next();
		}
		catch (SQLException ignore)
		{
			// assume old backend, without entity column if something goes wrong
			return false;
		}
	}

	/**
	 * Like a digit filter with a sign: "-12" gives -12, "1-2" gives 12 since only a leading minus
	 * after trimming counts, and "x" gives defaultVal.
	 */
	private int parseIntParam(final Map<String, String> params, final String id, final int defaultVal)
	{
		final String val = params.get(id);
		if (val == null)
		{
			return defaultVal;
		}
		// collect the digits, skipping any other characters; a leading minus makes the value negative
		Integer number = null;
		for (int i = 0; i < val.length(); i++)
		{
			final char c = val.charAt(i);
			if (c >= '0' && c <= '9')
			{
				number = (number == null ? 0 : number * 10) + c - '0';
			}
		}
		if (number == null)
		{
			return defaultVal;
		}
		return val.trim().startsWith("-") ? -number : number;
	}

}
