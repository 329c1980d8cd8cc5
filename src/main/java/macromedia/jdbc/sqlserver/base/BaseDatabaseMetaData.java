/*
 * Answers JDBC metadata calls for tables, columns, procedures and their parameters, imported keys,
 * schemas and catalogs by running SELECTs over the INFORMATION_SCHEMA views on the owning
 * connection. Each query method starts a Query from one of the SQL constants. It lets catalog()
 * repoint the views at another database and adds one WHERE or AND condition for each argument that
 * narrows the result. It then finishes with run(orderBy), which appends the ORDER BY and executes.
 * Argument values are bound as String parameters, except the catalog name, which becomes a
 * bracket-quoted prefix in the SQL text. A few methods return constants, and every method from
 * unwrap onward throws the connection's not-supported exception.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection's DatabaseMetaData. Schema objects are read from the INFORMATION_SCHEMA views of
 * the catalog (database) argument, the current database when it is null; a schema or name argument
 * narrows the result (null, and a pattern of just "%", do not), and the result sets have the JDBC
 * column names.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {

    /**
     * The CASE folds every TABLE_TYPE other than 'VIEW' into 'TABLE', so a base table, which the
     * view reports as 'BASE TABLE', comes back as 'TABLE'. getTables filters on the same CASE
     * expression, so its types argument is matched against the folded value.
     */
    private static final String TABLES_SQL = "SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME,"
            + " CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS TABLE_TYPE"
            + " FROM INFORMATION_SCHEMA.TABLES";

    /**
     * COLUMN_SIZE takes the character maximum length and falls back to numeric precision when that
     * is NULL: varchar(50) gives 50, and decimal(10,2) gives 10 with DECIMAL_DIGITS 2. TYPE_NAME
     * is the server's type name as the view spells it, and IS_NULLABLE passes the view's text
     * through unchanged.
     */
    private static final String COLUMNS_SQL = "SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME,"
            + " COLUMN_NAME, DATA_TYPE AS TYPE_NAME, COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION) AS COLUMN_SIZE,"
            + " NUMERIC_SCALE AS DECIMAL_DIGITS, COLUMN_DEFAULT AS COLUMN_DEF, ORDINAL_POSITION, IS_NULLABLE"
            + " FROM INFORMATION_SCHEMA.COLUMNS";

    /**
     * Lists every row of ROUTINES, functions as well as procedures, since nothing here filters on
     * ROUTINE_TYPE.
     */
    private static final String PROCEDURES_SQL = "SELECT ROUTINE_CATALOG AS PROCEDURE_CAT, ROUTINE_SCHEMA AS PROCEDURE_SCHEM,"
            + " ROUTINE_NAME AS PROCEDURE_NAME FROM INFORMATION_SCHEMA.ROUTINES";

    /**
     * COLUMN_TYPE maps PARAMETER_MODE to the DatabaseMetaData codes procedureColumnIn (1),
     * procedureColumnInOut (2), procedureColumnOut (4), and procedureColumnUnknown (0) for any
     * other mode. Because the join is an inner join on specific schema and name, a routine without
     * parameters yields no rows at all.
     */
    private static final String PROCEDURE_COLUMNS_SQL = "SELECT r.ROUTINE_CATALOG AS PROCEDURE_CAT,"
            + " r.ROUTINE_SCHEMA AS PROCEDURE_SCHEM, r.ROUTINE_NAME AS PROCEDURE_NAME, p.PARAMETER_NAME AS COLUMN_NAME,"
            + " CASE p.PARAMETER_MODE WHEN 'IN' THEN 1 WHEN 'INOUT' THEN 2 WHEN 'OUT' THEN 4 ELSE 0 END AS COLUMN_TYPE,"
            + " p.DATA_TYPE AS TYPE_NAME, p.ORDINAL_POSITION"
            + " FROM INFORMATION_SCHEMA.ROUTINES r JOIN INFORMATION_SCHEMA.PARAMETERS p"
            + " ON p.SPECIFIC_SCHEMA = r.SPECIFIC_SCHEMA AND p.SPECIFIC_NAME = r.SPECIFIC_NAME";

    /**
     * Each foreign-key column is paired with the referenced key column of the same
     * ORDINAL_POSITION, so a two-column key gives two rows with KEY_SEQ 1 and 2. UPDATE_RULE and
     * DELETE_RULE become the DatabaseMetaData codes importedKeyCascade (0), importedKeySetNull
     * (2), importedKeySetDefault (4), and importedKeyNoAction (3) for any other rule text.
     */
    private static final String IMPORTED_KEYS_SQL = "SELECT pk.TABLE_CATALOG AS PKTABLE_CAT, pk.TABLE_SCHEMA AS PKTABLE_SCHEM,"
            + " pk.TABLE_NAME AS PKTABLE_NAME, pk.COLUMN_NAME AS PKCOLUMN_NAME, fk.TABLE_CATALOG AS FKTABLE_CAT,"
            + " fk.TABLE_SCHEMA AS FKTABLE_SCHEM, fk.TABLE_NAME AS FKTABLE_NAME, fk.COLUMN_NAME AS FKCOLUMN_NAME,"
            + " fk.ORDINAL_POSITION AS KEY_SEQ,"
            + " CASE rc.UPDATE_RULE WHEN 'CASCADE' THEN 0 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 ELSE 3 END AS UPDATE_RULE,"
            + " CASE rc.DELETE_RULE WHEN 'CASCADE' THEN 0 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 ELSE 3 END AS DELETE_RULE,"
            + " rc.CONSTRAINT_NAME AS FK_NAME, rc.UNIQUE_CONSTRAINT_NAME AS PK_NAME"
            + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE fk"
            + " ON fk.CONSTRAINT_SCHEMA = rc.CONSTRAINT_SCHEMA AND fk.CONSTRAINT_NAME = rc.CONSTRAINT_NAME"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE pk ON pk.CONSTRAINT_SCHEMA = rc.UNIQUE_CONSTRAINT_SCHEMA"
            + " AND pk.CONSTRAINT_NAME = rc.UNIQUE_CONSTRAINT_NAME AND pk.ORDINAL_POSITION = fk.ORDINAL_POSITION";

    /**
     * Only getSchemas uses this, and it never passes through catalog(), so it reads the SCHEMATA
     * view of the current database.
     */
    private static final String SCHEMAS_SQL = "SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS TABLE_CATALOG"
            + " FROM INFORMATION_SCHEMA.SCHEMATA";

    /**
     * DISTINCT reduces the one-row-per-schema view to one row per catalog name it reports; like
     * SCHEMAS_SQL, it runs against the current database's view.
     */
    private static final String CATALOGS_SQL = "SELECT DISTINCT CATALOG_NAME AS TABLE_CAT FROM INFORMATION_SCHEMA.SCHEMATA";

    /**
     * Has no bound values, so Query.run sends it through a plain Statement.
     */
    private static final String VERSION_SQL = "SELECT @@VERSION";

    /**
     * Runs every metadata query and supplies both the current catalog for catalog() and the
     * not-supported exception.
     */
    private final BaseConnection connection;

    public BaseDatabaseMetaData(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     * Hands back the BaseConnection given to the constructor, which is the same one the queries
     * run on.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * A fixed name that needs no round trip, unlike getDatabaseProductVersion.
     */
    public String getDatabaseProductName() {
        return "Microsoft SQL Server";
    }

    public String getDatabaseProductVersion() throws SQLException {
        // Returns the first column of the first row, the full @@VERSION text unparsed, or null if
        // no row comes back. Try-with-resources closes the result set once it has been read.
        try (ResultSet rs = new Query(VERSION_SQL).run()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The driver's version, as BaseDriver gives it. */
    public int getDriverMajorVersion() {
        // A fixed value, paired with the 0 from getDriverMinorVersion.
        return 1;
    }

    public int getDriverMinorVersion() {
        return 0;
    }

    /**
     * Answered with a constant true; catalog() is what lets the metadata queries themselves read
     * another database's views.
     */
    public boolean supportsCatalogsInDataManipulation() {
        return true;
    }

    /** @return TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE ("TABLE" or "VIEW") */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        // Chains catalog first and then one LIKE per pattern. Each condition appends its value in
        // the same order as its placeholder, which run() relies on when binding by position.
        Query query = new Query(TABLES_SQL).catalog(catalog).like("TABLE_SCHEMA", schemaPattern)
                .like("TABLE_NAME", tableNamePattern);
        // A null types array means every type. A non-null array adds an IN over the folded CASE
        // value, so {"VIEW"} returns only views and "BASE TABLE" matches nothing.
        if (types != null) {
            query.in("CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END", types);
        }
        // 'TABLE' and 'BASE TABLE' both sort before 'VIEW', so tables come before views, then rows
        // follow by schema and name.
        return query.run("TABLE_TYPE, TABLE_SCHEMA, TABLE_NAME");
    }

    /**
     * @return TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS,
     *         COLUMN_DEF, ORDINAL_POSITION, IS_NULLABLE
     */
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // Three independent LIKE filters; a null or "%" argument adds none, so getColumns(null,
        // null, "ORDERS", null) binds a single value. Rows come in schema, table and
        // column-ordinal order.
        return new Query(COLUMNS_SQL).catalog(catalog).like("TABLE_SCHEMA", schemaPattern)
                .like("TABLE_NAME", tableNamePattern).like("COLUMN_NAME", columnNamePattern)
                .run("TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION");
    }

    /** @return PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME */
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        // The pattern arguments follow the same null-or-"%" rule as getTables, and rows are sorted
        // by schema and routine name.
        return new Query(PROCEDURES_SQL).catalog(catalog).like("ROUTINE_SCHEMA", schemaPattern)
                .like("ROUTINE_NAME", procedureNamePattern).run("ROUTINE_SCHEMA, ROUTINE_NAME");
    }

    /**
     * @return PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME, COLUMN_TYPE, TYPE_NAME,
     *         ORDINAL_POSITION
     */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        // Filters name the r and p aliases of the join. A PARAMETER_NAME pattern keeps only
        // matching parameters, each row repeating its routine's columns, sorted by schema, routine
        // and parameter position.
        return new Query(PROCEDURE_COLUMNS_SQL).catalog(catalog)
                .like("r.ROUTINE_SCHEMA", schemaPattern).like("r.ROUTINE_NAME", procedureNamePattern)
                .like("p.PARAMETER_NAME", columnNamePattern)
                .run("r.ROUTINE_SCHEMA, r.ROUTINE_NAME, p.ORDINAL_POSITION");
    }

    /**
     * @return PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM,
     *         FKTABLE_NAME, FKCOLUMN_NAME, KEY_SEQ, UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Schema and table are exact names, not patterns, so equal() is used: a null schema drops
        // that condition and matches the table in every schema, while "%" is compared literally.
        // The catalog narrows nothing by itself; it only repoints the views. Rows sort by
        // referenced table, then KEY_SEQ.
        return new Query(IMPORTED_KEYS_SQL).catalog(catalog).equal("fk.TABLE_SCHEMA", schema)
                .equal("fk.TABLE_NAME", table)
                .run("pk.TABLE_CATALOG, pk.TABLE_SCHEMA, pk.TABLE_NAME, fk.ORDINAL_POSITION");
    }

    /** @return TABLE_SCHEM, TABLE_CATALOG */
    public ResultSet getSchemas() throws SQLException {
        // Has no arguments and so no conditions; run() uses a plain Statement, and rows are sorted
        // by schema name.
        return new Query(SCHEMAS_SQL).run("SCHEMA_NAME");
    }

    /** @return TABLE_CAT */
    public ResultSet getCatalogs() throws SQLException {
        return new Query(CATALOGS_SQL).run("CATALOG_NAME");
    }

    /** A metadata query with the conditions its arguments make. */
    private final class Query {
        /**
         * Grows as conditions and the ORDER BY are appended; catalog() may rewrite it as a whole.
         */
        private final StringBuilder sql;
        /**
         * Bind values in placeholder order: values.get(i) goes to parameter i + 1 in run().
         */
        private final List<String> values = new ArrayList<>();
        /**
         * The count of conditions written so far; zero means the next one opens the WHERE clause,
         * and any later one joins with AND.
         */
        private int conditions;

        Query(String select) {
            sql = new StringBuilder(select);
        }

        /** reads the INFORMATION_SCHEMA views of the catalog, when it is not the current one */
        Query catalog(String catalog) throws SQLException {
            // A null catalog, or one equal under case-sensitive String.equals to the connection's
            // current catalog, leaves the SQL unchanged.
            if (catalog != null && !catalog.equals(connection.getCatalog())) {
                // Square-bracket quoting with ] doubled keeps the name a single identifier: the
                // catalog sales]x gives [sales]]x].INFORMATION_SCHEMA. as the prefix.
                String views = "[" + catalog.replace("]", "]]") + "].INFORMATION_SCHEMA.";
                // Replaces every occurrence, so each joined view in PROCEDURE_COLUMNS_SQL or
                // IMPORTED_KEYS_SQL is repointed to the same database.
                String select = sql.toString().replace("INFORMATION_SCHEMA.", views);
                // The builder is cleared and refilled because StringBuilder has no replace-all of
                // its own.
                sql.setLength(0);
                sql.append(select);
            }
            return this;
        }

        Query equal(String column, String value) {
            // A null value adds no condition; any other value, even an empty string, becomes an
            // exact = ? match.
            return value == null ? this : where(column + " = ?", value);
        }

        Query like(String column, String pattern) {
            // Only a null pattern or exactly "%" is skipped. A pattern such as "A%" or "%%" still
            // adds LIKE ?, and _ and % in it act as wildcards, with no ESCAPE clause.
            return pattern == null || pattern.equals("%") ? this : where(column + " LIKE ?", pattern);
        }

        /**
         * Builds one placeholder per element: three types give IN (?, ?, ?), from "?" plus ", ?"
         * repeated twice. The first element goes through where(), so the WHERE or AND prefix and
         * the counter are handled once. The loop then appends the remaining elements right after
         * it, keeping values aligned with the placeholders.
         */
        Query in(String expression, String[] list) {
            where(expression + " IN (?" + ", ?".repeat(list.length - 1) + ")", list[0]);
            for (int i = 1; i < list.length; i++) {
                values.add(list[i]);
            }
            return this;
        }

        /**
         * Every condition passes through here, which is what keeps the SQL text and the values
         * list in step.
         */
        private Query where(String condition, String value) {
            // The post-increment means the test sees the old count, so the first call writes WHERE
            // and later calls write AND.
            sql.append(conditions++ == 0 ? " WHERE " : " AND ").append(condition);
            values.add(value);
            return this;
        }

        ResultSet run(String orderBy) throws SQLException {
            // The ORDER BY goes after every condition, so this must be the last call on a Query; a
            // condition added afterwards would follow the ORDER BY in the text.
            sql.append(" ORDER BY ").append(orderBy);
            return run();
        }

        /** runs the query, through a PreparedStatement when there are values to bind */
        ResultSet run() throws SQLException {
            // With nothing to bind, a plain Statement runs the text as it is. This path serves
            // VERSION_SQL, getSchemas and getCatalogs, and any call whose filters all added no
            // condition.
            if (values.isEmpty()) {
                return connection.createStatement().executeQuery(sql.toString());
            }
            // Each value is bound with setString at its 1-based position, so pattern and name text
            // is passed as data rather than as SQL.
            PreparedStatement stmt = connection.prepareStatement(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                stmt.setString(i + 1, values.get(i));
            }
            // The ResultSet goes back to the metadata caller, who owns it and closes it.
            return stmt.executeQuery();
        }
    }

    /**
     * Returns the exception rather than throwing it, so each stub can write throw notSupported()
     * and the compiler sees every path end.
     */
    private SQLFeatureNotSupportedException notSupported() {
        return connection.getExceptions().createNotSupported();
    }

    /**
     * From here to the end of the class, every method, the boolean and int ones included, throws
     * this exception instead of returning a default.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw notSupported();
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw notSupported();
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw notSupported();
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw notSupported();
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw notSupported();
    }

    /**
     * Throws; getImportedKeys is the only key query built, and it answers from the foreign-key
     * table's side.
     */
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw notSupported();
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw notSupported();
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw notSupported();
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw notSupported();
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        throw notSupported();
    }

    /**
     * Throws; primary-key columns reach callers only as the PK side of getImportedKeys rows.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw notSupported();
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw notSupported();
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw notSupported();
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw notSupported();
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw notSupported();
    }

    /**
     * Throws; the only type values getTables produces are the folded 'TABLE' and 'VIEW'.
     */
    public ResultSet getTableTypes() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws; type names are available only as TYPE_NAME text in getColumns and
     * getProcedureColumns.
     */
    public ResultSet getTypeInfo() throws SQLException {
        throw notSupported();
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw notSupported();
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw notSupported();
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws, although catalog() itself joins the catalog to the view schema with '.'.
     */
    public String getCatalogSeparator() throws SQLException {
        throw notSupported();
    }

    public String getCatalogTerm() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws, while getDriverMajorVersion and getDriverMinorVersion answer with constants.
     */
    public String getDriverName() throws SQLException {
        throw notSupported();
    }

    public String getDriverVersion() throws SQLException {
        throw notSupported();
    }

    public String getExtraNameCharacters() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws; the square brackets catalog() uses are applied internally and not reported.
     */
    public String getIdentifierQuoteString() throws SQLException {
        throw notSupported();
    }

    public String getNumericFunctions() throws SQLException {
        throw notSupported();
    }

    public String getProcedureTerm() throws SQLException {
        throw notSupported();
    }

    public String getSQLKeywords() throws SQLException {
        throw notSupported();
    }

    public String getSchemaTerm() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws; like() adds no ESCAPE clause, so a literal _ or % in a name pattern still matches as
     * a wildcard.
     */
    public String getSearchStringEscape() throws SQLException {
        throw notSupported();
    }

    public String getStringFunctions() throws SQLException {
        throw notSupported();
    }

    public String getSystemFunctions() throws SQLException {
        throw notSupported();
    }

    public String getTimeDateFunctions() throws SQLException {
        throw notSupported();
    }

    public String getURL() throws SQLException {
        throw notSupported();
    }

    public String getUserName() throws SQLException {
        throw notSupported();
    }

    public boolean allProceduresAreCallable() throws SQLException {
        throw notSupported();
    }

    public boolean allTablesAreSelectable() throws SQLException {
        throw notSupported();
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw notSupported();
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw notSupported();
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw notSupported();
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        throw notSupported();
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw notSupported();
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw notSupported();
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        throw notSupported();
    }

    public boolean isCatalogAtStart() throws SQLException {
        throw notSupported();
    }

    public boolean isReadOnly() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws rather than returning false, in the same way as unwrap.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw notSupported();
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        throw notSupported();
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw notSupported();
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw notSupported();
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        throw notSupported();
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        throw notSupported();
    }

    public boolean nullsAreSortedLow() throws SQLException {
        throw notSupported();
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        throw notSupported();
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        throw notSupported();
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        throw notSupported();
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        throw notSupported();
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        throw notSupported();
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        throw notSupported();
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw notSupported();
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        throw notSupported();
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw notSupported();
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw notSupported();
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw notSupported();
    }

    public boolean supportsBatchUpdates() throws SQLException {
        throw notSupported();
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw notSupported();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsColumnAliasing() throws SQLException {
        throw notSupported();
    }

    public boolean supportsConvert() throws SQLException {
        throw notSupported();
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        throw notSupported();
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw notSupported();
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw notSupported();
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw notSupported();
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw notSupported();
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw notSupported();
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw notSupported();
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        throw notSupported();
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw notSupported();
    }

    public boolean supportsGroupBy() throws SQLException {
        throw notSupported();
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw notSupported();
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        throw notSupported();
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws; the generated LIKE conditions carry no ESCAPE clause.
     */
    public boolean supportsLikeEscapeClause() throws SQLException {
        throw notSupported();
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw notSupported();
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw notSupported();
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw notSupported();
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        throw notSupported();
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        throw notSupported();
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsNamedParameters() throws SQLException {
        throw notSupported();
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        throw notSupported();
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw notSupported();
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw notSupported();
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw notSupported();
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw notSupported();
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        throw notSupported();
    }

    public boolean supportsOuterJoins() throws SQLException {
        throw notSupported();
    }

    public boolean supportsPositionedDelete() throws SQLException {
        throw notSupported();
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        throw notSupported();
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        throw notSupported();
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        throw notSupported();
    }

    public boolean supportsResultSetType(int type) throws SQLException {
        throw notSupported();
    }

    public boolean supportsSavepoints() throws SQLException {
        throw notSupported();
    }

    /**
     * Throws, whereas its catalog counterpart supportsCatalogsInDataManipulation answers true.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        throw notSupported();
    }

    public boolean supportsStatementPooling() throws SQLException {
        throw notSupported();
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw notSupported();
    }

    public boolean supportsStoredProcedures() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        throw notSupported();
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw notSupported();
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        throw notSupported();
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        throw notSupported();
    }

    public boolean supportsTransactions() throws SQLException {
        throw notSupported();
    }

    public boolean supportsUnion() throws SQLException {
        throw notSupported();
    }

    public boolean supportsUnionAll() throws SQLException {
        throw notSupported();
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        throw notSupported();
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        throw notSupported();
    }

    public boolean usesLocalFiles() throws SQLException {
        throw notSupported();
    }

    public int getDatabaseMajorVersion() throws SQLException {
        throw notSupported();
    }

    public int getDatabaseMinorVersion() throws SQLException {
        throw notSupported();
    }

    public int getDefaultTransactionIsolation() throws SQLException {
        throw notSupported();
    }

    public int getJDBCMajorVersion() throws SQLException {
        throw notSupported();
    }

    public int getJDBCMinorVersion() throws SQLException {
        throw notSupported();
    }

    public int getMaxBinaryLiteralLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxCatalogNameLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxCharLiteralLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxColumnNameLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        throw notSupported();
    }

    public int getMaxColumnsInIndex() throws SQLException {
        throw notSupported();
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        throw notSupported();
    }

    public int getMaxColumnsInSelect() throws SQLException {
        throw notSupported();
    }

    public int getMaxColumnsInTable() throws SQLException {
        throw notSupported();
    }

    public int getMaxConnections() throws SQLException {
        throw notSupported();
    }

    public int getMaxCursorNameLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxIndexLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxProcedureNameLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxRowSize() throws SQLException {
        throw notSupported();
    }

    public int getMaxSchemaNameLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxStatementLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxStatements() throws SQLException {
        throw notSupported();
    }

    public int getMaxTableNameLength() throws SQLException {
        throw notSupported();
    }

    public int getMaxTablesInSelect() throws SQLException {
        throw notSupported();
    }

    public int getMaxUserNameLength() throws SQLException {
        throw notSupported();
    }

    public int getResultSetHoldability() throws SQLException {
        throw notSupported();
    }

    public int getSQLStateType() throws SQLException {
        throw notSupported();
    }

    /**
     * Only the no-argument getSchemas runs a query; this form throws even when both arguments are
     * null.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw notSupported();
    }
}
