/*
 * Builds a JSON report for the portal. handle gets a connection for the url parameter, either
 * reusing or replacing the driver's cached connection when there is one. addMetadata then fills
 * the same JSONObject with several parts in turn: the result of an ad-hoc sql statement and the
 * REST events it produced, optional configuration and schema details when driver.isPhoenixDriver()
 * holds, and a metadata-tree node chosen by the operation parameter. handle catches exceptions
 * from opening the connection and from addMetadata and stores them under "error", so it still
 * returns status 200. A connection is closed after use only when no cache keeps it.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.SchemaHandlerAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import macromedia.jdbc.sqlserver.portal.impl.show.ColumnTypes;
import macromedia.jdbc.sqlserver.portal.impl.util.ConnectionUtil;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;
import macromedia.jdbc.sqlserver.portal.impl.util.MetaDataUtil;
import macromedia.jdbc.sqlserver.portal.impl.util.MetadataTree;
import macromedia.jdbc.sqlserver.util.TextUtil;
import macromedia.jdbc.sqlserver.util.annotation.Reviewed;

public class MetadataHandler {

	private final BaseDriver driver;
	private final Caller caller;

	/**
	 * Values of the operation parameter, matched through valueOf after upper-casing; an unknown
	 * name throws IllegalArgumentException, which handle stores as the error.
	 */
	enum Operation
	{
		TABLES,
		ROOT,
		VIEWS,
		PROCEDURES,
		SYNONYMS,
		DATABASE,
		COLUMNS,
		QUERYEXECUTION
	}

	/**
	 * Takes the highest event id before a statement runs, so REST_EVENTS_SINCE_SQL can later pick
	 * only the events with a larger id, that is, those the statement added.
	 */
	static final String LATEST_EVENT_ID_SQL = "SELECT TOP 1 ID FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY ID DESC";
	static final String REST_EVENTS_SINCE_SQL = "SELECT STATUS,ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE ID > ? ORDER BY ID";
	static final String AUTOREST_CONFIG_SQL = "SELECT TOP 1 CONTENT FROM AUTOREST._CONFIGURATION";

	MetadataHandler(BaseDriver driver, Caller caller)
	{
		this.driver = driver;
		this.caller = caller;
	}

	public HttpResponse handle(final Map<String, String> params)
	{
		final String name = params.get("url");
		final String sql = params.get("sql");
		// Without a reopen parameter an existing cached connection is reused.
		final boolean reopen = getBooleanParam(params, "reopen", false);
		Connection conn = null;
		final JSONObject json = new JSONObject();
		json.put("connection", name);
		json.put("sql", sql);
		// When the driver has no cache this is null, and each request opens its own connection and
		// closes it at the end.
		final CachedConnectionAPI cachedConn = driver.getCachedConnection();
		try
		{
			if (cachedConn != null)
			{
				// If reopen is true, close the old connection now.
				if (reopen)
				{
					// conn stays null here, so the block below opens a fresh connection and caches
					// it in place of the closed one.
					cachedConn.closeCachedConnection();
				}
				else
				{
					// If reopen is false, see if we can reuse an
					// existing connection without reopening it.
					conn = cachedConn.getOrResetCachedConnection(name);
				}
			}
			// If we don't have a connection yet (reopen is false
			// and there's no existing connection that can be
			// reused, or reopen is true), open a new connection
			// now.
			if (conn == null)
			{
				conn = ConnectionUtil.openConnection(driver, name, params, false);
				if (cachedConn != null)
				{
					// Registering the new connection under name is what lets a later request for
					// the same url reuse it.
					cachedConn.setCachedConnection(conn, name);
				}
			}
		}
		catch (Exception e)
		{
			// The cached connection is closed too, so a failed one is not handed out again; with
			// conn cleared no metadata is read.
			json.put("error", e.toString());
			conn = null;
			if (cachedConn != null)
			{
				cachedConn.closeCachedConnection();
			}
		}
		// identityHashCode(null) is 0, so connid 0 marks a request without a connection; a reused
		// connection reports the same id across requests.
		json.put("connid", System.identityHashCode(conn));
		if (conn != null)
		{
			try
			{
				addMetadata(conn, json, sql, params);
			}
			catch (Exception e)
			{
				json.put("error", e.toString());
			}
			finally
			{
				if (cachedConn == null)
				{
					ConnectionUtil.close(conn);  // not cached: do not leave the connection open
				}
			}
		}
		return new HttpResponse().status(200).contentType(MIME.JSON).jsonBody(json);
	}

	/**
	 * Adds parts in a fixed order; an exception at any step skips the remaining steps and handle
	 * records it as the error.
	 */
	private void addMetadata(final Connection conn, final JSONObject json, final String sql,
		final Map<String, String> params) throws JSONException, SQLException
	{
		// offset defaults to 0 and limit to 100 rows; limit also caps QUERYEXECUTION below.
		final int offset = getIntParam(params, "offset", 0);
		final int maxRows = getIntParam(params, "limit", 100);
		// With no schema parameter the default schema is the driver root name upper-cased.
		final String defaultschema = params.getOrDefault("schema", //
			driver.getDriverRootName().toUpperCase());
		int latestId;
		if (sql != null)
		{
			// executeAndCount returns -1 when the events table is missing, which skips the event
			// lookup.
			latestId = executeAndCount(json, conn, sql, offset, maxRows);
			if (latestId >= 0)
			{
				addRestEvents(json, conn, latestId);
			}
		}
		// hasColumn is checked last, so the catalog is only queried when the other two conditions
		// already hold.
		final boolean doRestInfo = driver.isPhoenixDriver() && getBooleanParam(params, "arc_rest", false)
			&& ConnectionUtil.hasColumn(conn, "AUTOREST", "_CONFIGURATION", "CONTENT");
		if (doRestInfo)
		{
			addArcRestConfig(json, conn);
		}
		SchemaHandlerAPI helper = null;
		final String arcSchema = driver.isPhoenixDriver() ? params.get("arc_details") : null;
		final boolean arcEntityDetails = driver.isPhoenixDriver() && getBooleanParam(params, "arc_entities", false);
		final boolean arcRelationDetails = driver.isPhoenixDriver() && getBooleanParam(params, "arc_relations", false);
		// The schema handler is created only when at least one of the three detail requests is
		// present.
		if (arcSchema != null || arcEntityDetails || arcRelationDetails)
		{
			helper = driver.newSchemaHandler();
		}
		if (arcSchema != null)
		{
			helper.addEntityDetails(conn, json, "arc_details", defaultschema, arcSchema);
		}
		if (arcEntityDetails)
		{
			helper.addEntities(conn, json, "arc_entities", defaultschema);
		}
		if (arcRelationDetails)
		{
			// Relations use the same addEntities call as entities, differing only in the JSON key.
			helper.addEntities(conn, json, "arc_relations", defaultschema);
		}
		final String op = params.get("operation");
		if (op != null)
		{
			final DatabaseMetaData met = conn.getMetaData();
			String dbName = null;
			// dbName stays null when the database does not support catalogs.
			if (MetaDataUtil.supportsCatalogs(met))
			{
				dbName = conn.getCatalog();
			}
			final String schema = params.get("schemaName");
			switch (Operation.valueOf(op.toUpperCase()))
			{
				case DATABASE:
					MetadataTree.addDatabase(met, json, dbName);
					break;
				case TABLES:
					MetadataTree.addTables(met, json, schema, dbName);
					break;
				case PROCEDURES:
					final String procedure = params.get("node");
					// A node parameter asks for one procedure's details; without it all procedures
					// of the schema are listed.
					if (procedure != null)
					{
						MetadataTree.addProcedureDetails(met, dbName, schema, procedure, json);
					}
					else
					{
						MetadataTree.addProcedures(met, json, schema, dbName);
					}
					break;
				case VIEWS:
					MetadataTree.addViews(met, json, schema, dbName);
					break;
				case SYNONYMS:
					MetadataTree.addSynonyms(met, json, schema, dbName);
					break;
				case ROOT:
					MetadataTree.addRoot(json, schema);
					break;
				case COLUMNS:
					MetadataTree.addColumns(met, json, schema, dbName, params.get("node"));
					break;
				case QUERYEXECUTION:
					// start defaults to 0; without sqlquery nothing is added for this operation.
					final int start = getIntParam(params, "start", 0);
					final String toExecute = params.get("sqlquery");
					if (toExecute != null)
					{
						MetadataTree.executeQuery(json, conn, toExecute, start, maxRows);
					}
					break;
			}
		}
	}

	/**
	 * Reads the latest event id before running sql so events created by the statement can be found
	 * afterwards, and returns that id. A result set becomes names, types and rows; otherwise the
	 * update count goes under "count".
	 */
	@Reviewed(date = "2021-05-01", reviewer = "jdoe", issue = "89:portal-sql-injection")
	private int executeAndCount(JSONObject json, Connection conn, String sql, int offset, int maxRows) throws SQLException
	{
		try (Statement stmt = conn.createStatement())
		{
			int latestId = getLatestEventId(conn);
			if (stmt.execute(sql))
			{
				try (final ResultSet rs = stmt.getResultSet())
				{
					addResultSet(rs, json, offset, maxRows);
				}
			}
			else
			{
				try
				{
					// Statement's default getLargeUpdateCount throws
					// UnsupportedOperationException, so drivers without it fall back to the int
					// count.
					json.put("count", stmt.getLargeUpdateCount());
				}
				catch (UnsupportedOperationException e)
				{
					json.put("count", stmt.getUpdateCount());
				}
			}
			return latestId;
		}
	}

	/**
	 * Skips offset rows, then writes up to limit rows; for example offset 2 and limit 3 over 10
	 * rows emit rows 3 to 5. names and types are filled even when no rows remain.
	 */
	private static void addResultSet(ResultSet rs, JSONObject json, int offset, int limit) throws SQLException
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
		while (offset > 0 && rs.next())
		{
			offset--;
		}
		final JSONArray rows = new JSONArray();
		json.put("rows", rows);
		while (limit > 0 && rs.next())
		{
			limit--;
			final JSONArray row = new JSONArray();
			rows.put(row);
			for (int i = 1; i <= columns; i++)
			{
				addColumnValue(rs, row, i);
			}
		}
	}

	private static void addColumnValue(ResultSet rs, JSONArray arr, int i) throws SQLException
	{
		Object value = rs.getObject(i);
		if (value == null || rs.wasNull())
		{
			// JDBC columns count from 1 while JSON arrays count from 0, hence i - 1.
			arr.put(i - 1, (Object)null);
		}
		else if (value instanceof Boolean)
		{
			arr.put(i - 1, ((Boolean)value).booleanValue());
		}
		else if (value instanceof Number)
		{
			// infinite and NaN values are returned as text
			if ((value instanceof Double && (((Double)value).isInfinite() || ((Double)value).isNaN()))
				|| (value instanceof Float && (((Float)value).isInfinite() || ((Float)value).isNaN())))
			{
				arr.put(i - 1, rs.getString(i));
			}
			else
			{
				// Finite numbers are written as the BigDecimal read from the column.
				arr.put(i - 1, rs.getBigDecimal(i));
			}
		}
		else
		{
			// Any other type is written as its string form.
			arr.put(i - 1, rs.getString(i));
		}
	}

	/**
	 * Returns -1 without the events table and 0 when the table is empty, so later every event with
	 * an id above 0 counts as new.
	 */
	private static int getLatestEventId(Connection conn) throws SQLException
	{
		if (!ConnectionUtil.hasColumn(conn, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", "ID"))
		{
			return -1;
		}
		try (Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(LATEST_EVENT_ID_SQL)) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	private void addRestEvents(JSONObject json, Connection conn, int latestId) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(REST_EVENTS_SINCE_SQL))
		{
			stmt.setInt(1, latestId);
			try (ResultSet rs = stmt.executeQuery()) {
				JSONArray arr = null;
				while (rs.next())
				{
					// The "response" key is added only once a first event is found.
					if (arr == null)
					{
						arr = new JSONArray();
						json.put("response", arr);
					}
					JSONObject valueJson = new JSONObject();
					arr.put(valueJson);
					valueJson.put("status", rs.getInt("STATUS"));
					valueJson.put("mime", rs.getString("MIME"));
					valueJson.put("entity", rs.getString("ENTITY"));
				}
			}
		}
		catch (SQLException e)
		{
			// failures reading the REST events are ignored
		}
	}

	/**
	 * Stores the CONTENT of the first configuration row under "arc_rest"; nothing is added when
	 * the table is empty.
	 */
	private void addArcRestConfig(JSONObject json, Connection conn) throws SQLException
	{
		try (Statement stmt = conn.createStatement())
		{
			try (final ResultSet rs = stmt.executeQuery(AUTOREST_CONFIG_SQL))
			{
				if (rs.next())
				{
					json.put("arc_rest", rs.getString(1));
				}
			}
		}
	}

	/**
	 * A present value is read by TextUtil.toBoolean; an absent one gives defaultVal.
	 */
	private static boolean getBooleanParam(final Map<String, String> params, final String id, final boolean defaultVal)
	{
		final String val = params.get(id);
		if (val != null)
		{
			return TextUtil.toBoolean(val);
		}
		return defaultVal;
	}

	/**
	 * Keeps only the digits, so "12a3" gives 123 and "-5" gives 5, while a value with no digits
	 * gives defaultVal; more digits than an int holds wrap under int arithmetic.
	 */
	private static int getIntParam(final Map<String, String> params, final String id, final int defaultVal)
	{
		final String val = params.get(id);
		if (val != null)
		{
			// collect the digits, skipping any other characters
			Integer number = null;
			for (int i = 0; i < val.length(); i++)
			{
				final char c = val.charAt(i);
				if (c >= '0' && c <= '9')
				{
					number = (number == null ? 0 : number * 10) + c - '0';
				}
			}
			return number != null ? number : defaultVal;
		}
		return defaultVal;
	}
}
