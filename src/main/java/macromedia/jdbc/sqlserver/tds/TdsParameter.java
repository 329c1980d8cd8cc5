/*
 * Turns one bound statement parameter into its part of a TDS request. The bind methods set the
 * value, flags and name. resolveType maps the JDBC type, a metadata type code and the value to a
 * wire code (tdsType), an index into TYPE_NAMES (typeId) and the max and actual lengths. When the
 * connection uses SQL type declarations, resolveSqlType runs after it, builds sqlTypeString and
 * may overwrite those fields. writeValue then writes name, status, type info and data.
 * writeBinaryParam with toBytes sends ColumnEncryption output as varbinary, followed by the
 * declared type info and crypto metadata. One object is reused across executions, so fields a bind
 * leaves alone keep their earlier values.
 */
package macromedia.jdbc.sqlserver.tds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.base.BaseDataValueKind;
import macromedia.jdbc.sqlserver.base.DateTimeValue;
import macromedia.jdbc.sqlserver.base.NamedParameter;
import macromedia.jdbc.sqlserver.base.ParameterInfo;
import macromedia.jdbc.sqlserver.base.ParameterSet;
import macromedia.jdbc.sqlserver.base.SizedInputStream;
import macromedia.jdbc.sqlserver.base.SizedReader;
import macromedia.jdbc.sqlserver.ce.CryptoMetadata;
import macromedia.jdbc.sqlserver.ce.ColumnEncryption;
import macromedia.jdbc.sqlserver.util.ByteArrayUtil;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.UtilBytes;
import macromedia.jdbc.sqlserver.util.TdsException;
import macromedia.jdbc.sqlserver.util.UtilDebug;

final public class TdsParameter {

	private static String footprint = "$Revision$";

	/**
	 * These limits are never reassigned in this class. maxBinaryLength, maxTextLength and
	 * maxNTextLength become the declared maxLength of image, text and ntext parameters.
	 * maxNTextLength is also the bound for large values in writeLobData, and maxTextLength bounds
	 * byte values in toBytes. maxLobLength is written for MAX types in writeTypeInfo. There its
	 * cast to short, like that of Integer.MAX_VALUE, keeps only the low 16 bits, 0xFFFF, which is
	 * -1.
	 */
	private int maxBinaryLength = Integer.MAX_VALUE;
	private int maxTextLength = Integer.MAX_VALUE;
	private int maxNTextLength = Integer.MAX_VALUE;
	private int maxLobLength = 1073741823;
	/**
	 * Limit on maximum allowed size of fixed length data. If user data exceeds
	 * this threshold then a long type is used.
	 */
	private static final int SHORT_LENGTH_LIMIT = 8000;

	/**
	 * Largest 16-bit unsigned integer, used to mark MAX types.
	 */
	private static final int LENGTH_MARKER_MAX = 65535;

	/**
	 * Exceptions instance for returning format-specific SQLExceptions
	 */
	private BaseExceptions exceptions;

	/**
	 * TDS protocol version for which parameters are generated
	 */
	private int tdsVersion;

	/**
	 * parameter name (or null for unnamed)
	 */
	protected String paramName;

	/**
	 * TDS type id associated with this parameter
	 */
	protected byte tdsType;

	/**
	 * String with parameter type
	 */
	protected String sqlTypeName;

	/**
	 * Converter used to encode the string in this parameter.
	 * This is null when there is no converter.
	 */
	protected CharacterConverter converter = null;

	/**
	 * context used to serve up converters and collations
	 */
	private TdsConnection context;

	/* isTyped: true - implies parameter has a specific type */
	protected boolean isTyped;

	/* isOutput: true if this is an output parameter. */
	protected boolean isOutput;

	protected boolean isFresh;

	protected int sequenceId;

	/* maxLength: length of this parameter */
	public int maxLength;

	/* actualLength: number of data bytes that follow for this parameter */
	protected int actualLength;

	/* maxPrecision: maximum number of digits for decimal */
	protected int maxPrecision;

	/* scale: scaling factor for decimal */
	protected int scale;

	/* value of the parameter */
	public BaseDataValue value;

	/* typeId in the static type name table */
	private int typeId;

	/**
	 * Length hint stored by setFallbackLength, used by bindFromRow for lookup-only, name-derived
	 * parameters without crypto metadata.
	 */
	private int fallbackLength;

	/* previous type; used to see if parameter settings need to change */
	private int previousTypeId;

	/* whether this parameter is sent with its name */
	public boolean isLookupOnly;

	/** whether the parameter name comes from the metadata */
	public boolean isNameDerived;

	/** user provided type name */
	public String userTypeName;

	// typeId of supported types
	static final int BIT_INDEX = 0;
	/**
	 * Each index is a position in TYPE_NAMES. resolveType stores one in typeId, and bindFromRow
	 * reads TYPE_NAMES[typeId] as the declared type name, so the constants and the array order
	 * must change together. BIT_INDEX is 0, which is also the initial value of previousTypeId.
	 */
	static final int TINYINT_INDEX = 1;
	static final int SMALLINT_INDEX = 2;
	static final int INT_INDEX = 3;
	static final int BIGINT_INDEX = 4;
	static final int DATETIME_INDEX = 5;
	static final int VARCHAR_8000_INDEX = 6;
	static final int NVARCHAR_4000_INDEX = 7;
	static final int TEXT_INDEX = 8;
	static final int NTEXT_INDEX = 9;
	static final int VARBINARY_8000_INDEX = 10;
	static final int IMAGE_INDEX = 11;
	static final int REAL_INDEX = 12;
	static final int FLOAT_INDEX = 13;

	// Decimal(28,x) is found at DECIMAL_28_0_INDEX + x
	static final int DECIMAL_28_0_INDEX = 14;

	// Decimal(38,x) is found at DECIMAL_38_0_INDEX + x
	static final int DECIMAL_38_0_INDEX = 43;

	// Numeric(28,x) is found at NUMERIC_28_0_INDEX + x
	static final int NUMERIC_28_0_INDEX = 82;

	// Numeric(38,x) is found at NUMERIC_38_0_INDEX + x
	static final int NUMERIC_38_0_INDEX = 111;

	//The typeIds for the max types follow this
	static final int VARBINARY_MAX_INDEX = 150;
	/**
	 * The decimal and numeric ranges are contiguous: decimal(28,x) spans 14 to 42, decimal(38,x)
	 * 43 to 81, numeric(28,x) 82 to 110 and numeric(38,x) 111 to 149. The MAX types and xml
	 * therefore start at 150, and the four date and time types take 154 to 157, the last four
	 * entries of TYPE_NAMES.
	 */
	static final int VARCHAR_MAX_INDEX = 151;
	static final int NVARCHAR_MAX_INDEX = 152;
	static final int XML_INDEX = 153;

	// Supported Date/Time data types
	static final int DATE_INDEX = 154;
	static final int TIME_INDEX = 155;
	static final int DATETIME2_INDEX = 156;
	static final int DATETIMEOFFSET_INDEX = 157;

    // The following list provides names for supported parameter data types,
    // indexed by typeId.
    static final String TYPE_NAMES[] =
    {
        "bit",                      // BIT_INDEX
        "tinyint",                  // TINYINT_INDEX
        "smallint",                 // SMALLINT_INDEX
        "int",                      // INT_INDEX
        "bigint",                   // BIGINT_INDEX
        "datetime",                 // DATETIME_INDEX
        "varchar(8000)",            // VARCHAR_8000_INDEX
        "nvarchar(4000)",           // NVARCHAR_4000_INDEX
        "text",                     // TEXT_INDEX
        "ntext",                    // NTEXT_INDEX
        "varbinary(8000)",          // VARBINARY_8000_INDEX
        "image",                    // IMAGE_INDEX
        "real",                     // REAL_INDEX
        "float",                    // FLOAT_INDEX
        "decimal(28,0)",            // DECIMAL_28_0_INDEX + 0
        "decimal(28,1)",            // DECIMAL_28_0_INDEX + 1
        "decimal(28,2)",            // DECIMAL_28_0_INDEX + 2
        "decimal(28,3)",            // DECIMAL_28_0_INDEX + 3
        "decimal(28,4)",            // DECIMAL_28_0_INDEX + 4
        "decimal(28,5)",            // DECIMAL_28_0_INDEX + 5
        "decimal(28,6)",            // DECIMAL_28_0_INDEX + 6
        "decimal(28,7)",            // DECIMAL_28_0_INDEX + 7
        "decimal(28,8)",            // DECIMAL_28_0_INDEX + 8
        "decimal(28,9)",            // DECIMAL_28_0_INDEX + 9
        "decimal(28,10)",           // DECIMAL_28_0_INDEX + 10
        "decimal(28,11)",           // DECIMAL_28_0_INDEX + 11
        "decimal(28,12)",           // DECIMAL_28_0_INDEX + 12
        "decimal(28,13)",           // DECIMAL_28_0_INDEX + 13
        "decimal(28,14)",           // DECIMAL_28_0_INDEX + 14
        "decimal(28,15)",           // DECIMAL_28_0_INDEX + 15
        "decimal(28,16)",           // DECIMAL_28_0_INDEX + 16
        "decimal(28,17)",           // DECIMAL_28_0_INDEX + 17
        "decimal(28,18)",           // DECIMAL_28_0_INDEX + 18
        "decimal(28,19)",           // DECIMAL_28_0_INDEX + 19
        "decimal(28,20)",           // DECIMAL_28_0_INDEX + 20
        "decimal(28,21)",           // DECIMAL_28_0_INDEX + 21
        "decimal(28,22)",           // DECIMAL_28_0_INDEX + 22
        "decimal(28,23)",           // DECIMAL_28_0_INDEX + 23
        "decimal(28,24)",           // DECIMAL_28_0_INDEX + 24
        "decimal(28,25)",           // DECIMAL_28_0_INDEX + 25
        "decimal(28,26)",           // DECIMAL_28_0_INDEX + 26
        "decimal(28,27)",           // DECIMAL_28_0_INDEX + 27
        "decimal(28,28)",           // DECIMAL_28_0_INDEX + 28
        "decimal(38,0)",            // DECIMAL_38_0_INDEX + 0
        "decimal(38,1)",            // DECIMAL_38_0_INDEX + 1
        "decimal(38,2)",            // DECIMAL_38_0_INDEX + 2
        "decimal(38,3)",            // DECIMAL_38_0_INDEX + 3
        "decimal(38,4)",            // DECIMAL_38_0_INDEX + 4
        "decimal(38,5)",            // DECIMAL_38_0_INDEX + 5
        "decimal(38,6)",            // DECIMAL_38_0_INDEX + 6
        "decimal(38,7)",            // DECIMAL_38_0_INDEX + 7
        "decimal(38,8)",            // DECIMAL_38_0_INDEX + 8
        "decimal(38,9)",            // DECIMAL_38_0_INDEX + 9
        "decimal(38,10)",           // DECIMAL_38_0_INDEX + 10
        "decimal(38,11)",           // DECIMAL_38_0_INDEX + 11
        "decimal(38,12)",           // DECIMAL_38_0_INDEX + 12
        "decimal(38,13)",           // DECIMAL_38_0_INDEX + 13
        "decimal(38,14)",           // DECIMAL_38_0_INDEX + 14
        "decimal(38,15)",           // DECIMAL_38_0_INDEX + 15
        "decimal(38,16)",           // DECIMAL_38_0_INDEX + 16
        "decimal(38,17)",           // DECIMAL_38_0_INDEX + 17
        "decimal(38,18)",           // DECIMAL_38_0_INDEX + 18
        "decimal(38,19)",           // DECIMAL_38_0_INDEX + 19
        "decimal(38,20)",           // DECIMAL_38_0_INDEX + 20
        "decimal(38,21)",           // DECIMAL_38_0_INDEX + 21
        "decimal(38,22)",           // DECIMAL_38_0_INDEX + 22
        "decimal(38,23)",           // DECIMAL_38_0_INDEX + 23
        "decimal(38,24)",           // DECIMAL_38_0_INDEX + 24
        "decimal(38,25)",           // DECIMAL_38_0_INDEX + 25
        "decimal(38,26)",           // DECIMAL_38_0_INDEX + 26
        "decimal(38,27)",           // DECIMAL_38_0_INDEX + 27
        "decimal(38,28)",           // DECIMAL_38_0_INDEX + 28
        "decimal(38,29)",           // DECIMAL_38_0_INDEX + 29
        "decimal(38,30)",           // DECIMAL_38_0_INDEX + 30
        "decimal(38,31)",           // DECIMAL_38_0_INDEX + 31
        "decimal(38,32)",           // DECIMAL_38_0_INDEX + 32
        "decimal(38,33)",           // DECIMAL_38_0_INDEX + 33
        "decimal(38,34)",           // DECIMAL_38_0_INDEX + 34
        "decimal(38,35)",           // DECIMAL_38_0_INDEX + 35
        "decimal(38,36)",           // DECIMAL_38_0_INDEX + 36
        "decimal(38,37)",           // DECIMAL_38_0_INDEX + 37
        "decimal(38,38)",           // DECIMAL_38_0_INDEX + 38
        "numeric(28,0)",            // NUMERIC_28_0_INDEX + 0
        "numeric(28,1)",            // NUMERIC_28_0_INDEX + 1
        "numeric(28,2)",            // NUMERIC_28_0_INDEX + 2
        "numeric(28,3)",            // NUMERIC_28_0_INDEX + 3
        "numeric(28,4)",            // NUMERIC_28_0_INDEX + 4
        "numeric(28,5)",            // NUMERIC_28_0_INDEX + 5
        "numeric(28,6)",            // NUMERIC_28_0_INDEX + 6
        "numeric(28,7)",            // NUMERIC_28_0_INDEX + 7
        "numeric(28,8)",            // NUMERIC_28_0_INDEX + 8
        "numeric(28,9)",            // NUMERIC_28_0_INDEX + 9
        "numeric(28,10)",           // NUMERIC_28_0_INDEX + 10
        "numeric(28,11)",           // NUMERIC_28_0_INDEX + 11
        "numeric(28,12)",           // NUMERIC_28_0_INDEX + 12
        "numeric(28,13)",           // NUMERIC_28_0_INDEX + 13
        "numeric(28,14)",           // NUMERIC_28_0_INDEX + 14
        "numeric(28,15)",           // NUMERIC_28_0_INDEX + 15
        "numeric(28,16)",           // NUMERIC_28_0_INDEX + 16
        "numeric(28,17)",           // NUMERIC_28_0_INDEX + 17
        "numeric(28,18)",           // NUMERIC_28_0_INDEX + 18
        "numeric(28,19)",           // NUMERIC_28_0_INDEX + 19
        "numeric(28,20)",           // NUMERIC_28_0_INDEX + 20
        "numeric(28,21)",           // NUMERIC_28_0_INDEX + 21
        "numeric(28,22)",           // NUMERIC_28_0_INDEX + 22
        "numeric(28,23)",           // NUMERIC_28_0_INDEX + 23
        "numeric(28,24)",           // NUMERIC_28_0_INDEX + 24
        "numeric(28,25)",           // NUMERIC_28_0_INDEX + 25
        "numeric(28,26)",           // NUMERIC_28_0_INDEX + 26
        "numeric(28,27)",           // NUMERIC_28_0_INDEX + 27
        "numeric(28,28)",           // NUMERIC_28_0_INDEX + 28
        "numeric(38,0)",            // NUMERIC_38_0_INDEX + 0
        "numeric(38,1)",            // NUMERIC_38_0_INDEX + 1
        "numeric(38,2)",            // NUMERIC_38_0_INDEX + 2
        "numeric(38,3)",            // NUMERIC_38_0_INDEX + 3
        "numeric(38,4)",            // NUMERIC_38_0_INDEX + 4
        "numeric(38,5)",            // NUMERIC_38_0_INDEX + 5
        "numeric(38,6)",            // NUMERIC_38_0_INDEX + 6
        "numeric(38,7)",            // NUMERIC_38_0_INDEX + 7
        "numeric(38,8)",            // NUMERIC_38_0_INDEX + 8
        "numeric(38,9)",            // NUMERIC_38_0_INDEX + 9
        "numeric(38,10)",           // NUMERIC_38_0_INDEX + 10
        "numeric(38,11)",           // NUMERIC_38_0_INDEX + 11
        "numeric(38,12)",           // NUMERIC_38_0_INDEX + 12
        "numeric(38,13)",           // NUMERIC_38_0_INDEX + 13
        "numeric(38,14)",           // NUMERIC_38_0_INDEX + 14
        "numeric(38,15)",           // NUMERIC_38_0_INDEX + 15
        "numeric(38,16)",           // NUMERIC_38_0_INDEX + 16
        "numeric(38,17)",           // NUMERIC_38_0_INDEX + 17
        "numeric(38,18)",
        "numeric(38,19)",
        "numeric(38,20)",
        "numeric(38,21)",
        "numeric(38,22)",
        "numeric(38,23)",
        "numeric(38,24)",
        "numeric(38,25)",
        "numeric(38,26)",
        "numeric(38,27)",
        "numeric(38,28)",
        "numeric(38,29)",
        "numeric(38,30)",
        "numeric(38,31)",
        "numeric(38,32)",
        "numeric(38,33)",
        "numeric(38,34)",
        "numeric(38,35)",
        "numeric(38,36)",
        "numeric(38,37)",
        "numeric(38,38)",
        "varbinary(max)",
		"varchar(max)",
		"nvarchar(max)",
		"xml",
		"date",
		"time",
		"datetime2",
		"datetimeoffset",
    };

	// Default parameter markers to be used unless there is a need
	// for longer names.
	static final String PARAM_MARKERS[] =
	{
		"@P1", "@P2", "@P3", "@P4", "@P5",
		"@P6", "@P7", "@P8", "@P9", "@P10",
		"@P11","@P12","@P13","@P14","@P15",
		"@P16","@P17","@P18","@P19","@P20"
	};

	/** Reusable string buffer to build String for decimal types */
	StringBuilder decimalBuffer;

	/**
	 * Holds the JDBC type last passed to resolveSqlType. writeTypeInfo switches on it, together
	 * with tdsType, to write the declared type info on the encrypted path.
	 */
	private int sqlType;
	/**
	 * Holds the byte or character count that toBytes records for the current value, reset to 0
	 * first so a null leaves 0. writeTypeInfo and writeDefaultLength read it back. It is separate
	 * from the local length hints in bindFromRow and the resolve methods, which are metadata
	 * codes.
	 */
	private int length;
	/**
	 * Set only through setFractionScale. resolveSqlType uses it for the TIME, DATETIME2 and
	 * DATETIMEOFFSET declarations and for the DECIMAL scale, and toBytes and writeTypeInfo use it
	 * for the encrypted encodings. resolveType instead computes the separate scale field from the
	 * value itself.
	 */
	private int fractionScale;
	/**
	 * Set through setDeclaredLength: the declared precision or length used in declarations and
	 * type info. resolveSqlType replaces a 0 with DEFAULT_PRECISION for decimals, and that
	 * replacement stays in place for later executions of the reused object.
	 */
	private int declaredLength;
	/**
	 * Declaration text such as "VARCHAR(50)" or "DATETIME2(3)", built by resolveSqlType and
	 * computeSqlTypeString. bindFromRow appends " OUTPUT" for output parameters.
	 */
	private String sqlTypeString = null;
	/**
	 * When set, several choices in resolveSqlType change. Uniqueidentifier keeps code 36 and a
	 * lookup-only smalldatetime keeps code 58. A VARCHAR stays non-Unicode. A string converter is
	 * kept, and date nulls are not forced to datetimeoffset. writeBinaryParam, toBytes errors and
	 * writeCryptoMetadata also read it.
	 */
	private CryptoMetadata cryptoMetadata;
	/**
	 * These two flags are set only through their setters and are distinct from the public
	 * isLookupOnly and isNameDerived, which the bind methods overwrite. When both are set and
	 * there is no crypto metadata, bindFromRow uses fallbackLength as the length hint.
	 * isLookupOnlyFlag together with crypto metadata also keeps smalldatetime on code 58.
	 */
	private boolean isLookupOnlyFlag;
	private boolean isNameDerivedFlag;

    /**
     * These upper-case names are compared with userTypeName after it has been upper-cased, and are
     * pieced into sqlTypeString, so they must stay upper case. TYPE_NAMES holds the lower-case
     * forms that become sqlTypeName.
     */
    public static final String TINYINT_NAME       = "TINYINT";
    public static final String BIT_NAME           = "BIT";
    public static final String SMALLINT_NAME      = "SMALLINT";
	public static final String INT_NAME           = "INT";
	public static final String BIGINT_NAME        = "BIGINT";
    public static final String REAL_NAME          = "REAL";
	public static final String FLOAT_NAME         = "FLOAT";
	public static final String MONEY_NAME		  = "MONEY";
	public static final String SMALLMONEY_NAME    = "SMALLMONEY";
	public static final String VARCHAR_MAX_NAME   = "VARCHAR(MAX)";
	public static final String NVARCHAR_MAX_NAME  = "NVARCHAR(MAX)";
	public static final String VARBINARY_MAX_NAME = "VARBINARY(MAX)";
	public static final String NTEXT_NAME         = "NTEXT";
    public static final String TEXT_NAME          = "TEXT";
    public static final String NVARCHAR_NAME      = "NVARCHAR";
    public static final String VARCHAR_NAME       = "VARCHAR";
    public static final String UNIQUEIDENTIFIER_NAME  = "UNIQUEIDENTIFIER";
    public static final String VARBINARY_NAME     = "VARBINARY";
    public static final String DATE_NAME		  = "DATE";
    public static final String DATETIME_NAME      = "DATETIME";
	public static final String SMALLDATETIME_NAME = "SMALLDATETIME";
	public static final String TIME_NAME          = "TIME";
	public static final String IMAGE_NAME         = "IMAGE";
	public static final String DATETIME2_NAME     = "DATETIME2";
	public static final String DATETIMEOFFSET_NAME= "DATETIMEOFFSET";
    public static final String DECIMAL_NAME       = "DECIMAL";
    public static final String NUMERIC_NAME       = "NUMERIC";
    public static final String BINARY_NAME        = "BINARY";
    public static final String SQL_VARIANT_NAME   = "SQL_VARIANT";
    public static final String XML_NAME           = "XML";
    public static final String CHAR_NAME          = "CHAR";
    public static final String NCHAR_NAME         = "NCHAR";

	/**
	 * DEFAULT_PRECISION replaces a zero declaredLength in DECIMAL declarations.
	 * NVARCHAR_MAX_LENGTH is a character count: past it, a Unicode value moves to nvarchar(max) or
	 * ntext, and writeLobData treats nvarchar or nchar output declarations above 3900 as large.
	 * VARCHAR_MAX_LENGTH is the 2-byte max length that writeLobData writes for small values; 100
	 * below it, 7900, is the char and binary output threshold.
	 */
	public static final int DEFAULT_PRECISION = 18;
	public static final int NVARCHAR_MAX_LENGTH = 4000;
	public static final int VARCHAR_MAX_LENGTH = 8000;

	/**
	 * Creates a TdsParameter object.
	 * It is reused for every execution that the statement will be a part of.
	 */
	public TdsParameter(TdsConnection context, int maxPrecision) {
		// tdsVersion is copied once here, while writeValue and the SQLXML checks call
		// context.getTdsVersion() again. decimalBuffer is the connection's StringBuilder, not a
		// new one. formatDecimal clears it with setLength(0) before each use and returns a new
		// String from it.
		this.context = context;
		tdsVersion = this.context.getTdsVersion();
		this.maxPrecision = maxPrecision;
		exceptions = this.context.exceptions;
		isFresh = false;
		sequenceId = -1;
		decimalBuffer = this.context.connection.implConnection.stringBuilder;
	}

	/**
	 * Binds a string value (or a null int for an int type) to the parameter.
	 */
	public final void bindString(byte type, boolean isTyped, boolean isOutput,
		int maxLength, int actualLength, int scale, String v) throws SQLException {

		// For code 38 the value is an int-kind (4) holder, marked null when v is null. Every other
		// code stores v as a string (kind 10). maxLength and actualLength are taken exactly as
		// given and no type resolution runs. paramName and sqlTypeName are cleared and
		// isLookupOnly is reset.
		this.tdsType = type;
		this.isTyped = isTyped;
		this.isOutput = isOutput;
		this.maxLength = maxLength;
		this.actualLength = actualLength;
		this.scale = scale;
		if (type == 38) {
			value = getOrCreateValue(4);
			if (null == v) {
				value.setNull(4);
			}
		}
		else {
			value = getOrCreateValue(10);
			value.setString(v);
		}
		sqlTypeName = null;
		paramName = null;
		isLookupOnly = false;
	}

	/**
	 * Works like bindString, except that v is always stored in an int-kind (4) holder. The caller
	 * supplies the type code and lengths, and nothing is resolved.
	 */
	public final void bindInt(byte type, boolean isTyped, boolean isOutput,
		int maxLength, int actualLength, int scale, int v) throws SQLException {

		this.tdsType = type;
		this.isTyped = isTyped;
		this.isOutput = isOutput;
		this.maxLength = maxLength;
		this.actualLength = actualLength;
		this.scale = scale;
		value = getOrCreateValue(4);
		value.setInt(v);
		sqlTypeName = null;
		paramName = null;
		isLookupOnly = false;
	}

	public final void bindFromRow(final int seq,
			ParameterSet params, boolean forceUnicode,
			int JdbcTypeHint, int procedureType) throws SQLException {

		// Output metadata wins over input metadata. An output parameter takes its JDBC type and
		// length hint from colMeta and keeps whatever converter was set before. A typed input
		// takes them, and its converter, from parmMeta. An untyped input keeps jdbcType 0, which
		// no case in resolveType lists, so it reaches that switch's default and throws 6022.
		int jdbcType = 0, length = 0;
		ParameterInfo colMeta,
				   parmMeta = params.getParameter(seq);

		colMeta = params.getOutputParameter(seq);

		isTyped = (parmMeta != null) && parmMeta.isTyped();
		isOutput = colMeta != null;

		if (isOutput) {
			jdbcType = colMeta.jdbcType;
			length = colMeta.length;
		} else if (isTyped) {
			jdbcType = parmMeta.jdbcType;
			length   = parmMeta.length;
			this.converter = parmMeta.converter;
		}
		// When both flags are set and there is no crypto metadata, the stored fallback value replaces
		// the length hint.
		if(isLookupOnlyFlag && isNameDerivedFlag) {
			if(getCryptoMetadata()==null) {
				length = fallbackLength;
			}
		}

		// Naming mode 1 sends metadata names. With the '@' rule below, a metadata name "id"
		// becomes "@id" and "@id" stays as it is. Any other mode uses positional markers, and
		// isNameDerived then decides whether writeName sends the name at all.
		if (params.namingMode == 1){
			this.isNameDerived =true;
			if(colMeta!=null)
				paramName = colMeta.name;
			else if(parmMeta != null)
				paramName = parmMeta.name;
			// '@' is added to every name that lacks it; a null or empty name is left as it is.
			if(paramName !=null && paramName.length() > 0 && paramName.charAt(0) != '@'){
				paramName = '@' + paramName;
			}
		}
		else{
			this.isNameDerived=false;
			// seq is 1-based and must be at least 1. seq 3 reads PARAM_MARKERS[2], "@P3", while
			// seq 25 is past the 20 cached markers, so "@P25" is built.
			if (seq > PARAM_MARKERS.length) {
				StringBuilder temp = new StringBuilder("@P");
				temp.append(seq);
				paramName = temp.toString();
			} else {
				paramName = PARAM_MARKERS[seq - 1];
			}
		}

		// parmValue is null when there is no input metadata, and resolveType treats that as a null
		// value. Only outputs pass a requested scale (colMeta.scale). Inputs pass 0, which never
		// widens, so a typed decimal input keeps its own scale.
		BaseDataValue parmValue = parmMeta == null ? null : parmMeta.getValue();
		resolveType(jdbcType, length, isTyped, parmValue, isOutput, isOutput ? colMeta.scale : 0,
			 forceUnicode, JdbcTypeHint, procedureType, true);

		// resolveSqlType must run after resolveType. It reads actualLength, maxLength and the
		// value type left by resolveType, and it may overwrite tdsType, typeId and maxLength (encrypted
		// uniqueidentifier, money, smalldatetime).
		if (this.context.connection.implConnection.usesSqlTypeDeclarations()) {
			resolveSqlType(jdbcType, length, isTyped, parmValue, isOutput, isOutput ? colMeta.scale : 0,
				 forceUnicode, JdbcTypeHint, procedureType, true);
			// Both declaration strings get the same suffix: sqlTypeString here, sqlTypeName below.
			if (isOutput) {
				sqlTypeString = sqlTypeString + " OUTPUT";
			}
		}

		// sqlTypeName is read from TYPE_NAMES only after both resolve steps, so a typeId that
		// resolveSqlType overwrote is the one named. For example, an encrypted NVARCHAR output
		// with hint 1 and no MAX marker is reset to NVARCHAR_4000_INDEX (7) and becomes
		// "nvarchar(4000) OUTPUT".
		sqlTypeName = TYPE_NAMES[typeId];
		if(isOutput){
			sqlTypeName = sqlTypeName + " OUTPUT";
		}
		isLookupOnly = false;
	}

	public final void bindNamed(final NamedParameter p, final BaseDataValue pV) throws SQLException {

		// A named parameter resolves with no length hint, as typed, non-output and preferring
		// Unicode, so a plain string without a metadata code becomes nvarchar(4000) or
		// nvarchar(max) by its size. isLookupOnly set true makes writeName send "@" plus the name.
		int jdbcType = p.getType();
		resolveType(jdbcType, 0, true, pV, false, 0, true, 0, 0, false);
		if (this.context.connection.implConnection.usesSqlTypeDeclarations()) {
			resolveSqlType(jdbcType, 0, true, pV, false, 0, true, 0, 0, false);
		}
		paramName = "@" + p.name;
		isLookupOnly = true;
	}


	/**
	 * Resolves the specific TDS data type for this parameter from
	 * JDBC type, type hint and scale.
	 */
	private void resolveType(int jdbcType,
		int length,
		boolean isTyped,
		BaseDataValue parmValue,
		boolean isOutput,
		int requestedScale,
		boolean preferUnicode,
        int JdbcTypeHint,
        int procedureType,
		boolean useOrdinal)
	 throws SQLException
	{
		// The length argument here is a metadata type code, not a byte count. It is compared with
		// the same codes that are written to tdsType (-89, -25, 35, 40 to 43, 99, 111 and others).
		// maxLength is the declared size and actualLength the data length, where -1 marks a null
		// that is written as a length. Each branch installs a holder of the matching kind through
		// getOrCreateValue.
		SQLServerImplConnection conn = this.context.connection.implConnection;

		// Is this a null value?
        boolean isNull = (parmValue == null || parmValue.isNull());

		// Map JDBC type to TDS type.
		switch (jdbcType) {

			// The national types only force preferUnicode and then share the character handling
			// below. A metadata code in length can still override the Unicode choice in the
			// switches that follow.
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.NCLOB:
				preferUnicode = true;
				// falls through

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.SQLXML:
				// SQLXML goes to code -15 with XML_INDEX only when the protocol is at least 3 and
				// the server at least version 9; otherwise it is handled as a character type.
				// Streams keep their kind and any other typed value becomes a string. A null or
				// untyped value becomes a null string with actualLength 0, and writeValue writes
				// any xml null as an 8-byte -1.
				if (jdbcType == Types.SQLXML && this.context.getTdsVersion() >= 3 && this.context.serverVersion >= 9) {
					this.tdsType = -15;
					typeId = XML_INDEX;
					if (isTyped && !isNull) {
						switch (parmValue.getType()) {
							case 14:
								value = getOrCreateValue(14);
								value.setBinaryStream(parmValue.getBinaryStreamValue(-1, context.connection, exceptions));
								break;

							case 15:
								value = getOrCreateValue(15);
								value.setAsciiStream(parmValue.getAsciiStreamValue(-1, context.connection, exceptions));
								break;

							case 18:
								value = getOrCreateValue(18);
								value.setCharacterStream(parmValue.getCharacterStreamValue(-1, context.connection, exceptions));
								break;
							default:
								value = getOrCreateValue(10);
								value.setString(parmValue.getStringValue(-1, exceptions));
								break;
						}
						break;
					}
					value = getOrCreateValue(10);
					value.setNull(10);
					actualLength = 0;
					break;
				}

				// For an output whose user type name is given with hint 1, 2 or 5, the local
				// length is also set to the chosen code, so that a typed value reaching the length
				// switch below takes the matching branch. For example, DATE sets length 40, and
				// the value then goes through the date conversion there. The upper-cased name is
				// stored back into userTypeName.
				if (isOutput) {
					boolean specialTypeHandling = false;

					// the user type name decides the server type of output parameters
					if (null != userTypeName && (JdbcTypeHint == 1 || JdbcTypeHint == 2 || JdbcTypeHint == 5)) {
						userTypeName = userTypeName.toUpperCase();
						if (userTypeName.equals(XML_NAME)) {
							typeId = XML_INDEX;
							this.tdsType = -15;
							length = -15;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(DATE_NAME)){
							typeId = DATE_INDEX;
							this.tdsType = 40;
							length = 40;
							actualLength = 0;
							this.scale=7;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(TIME_NAME)){
							typeId = TIME_INDEX;
							this.tdsType = 41;
							length = 41;
							actualLength = 0;
							this.scale=7;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(DATETIME2_NAME)){
							typeId = DATETIME2_INDEX;
							this.tdsType = 42;
							length = 42;
							actualLength = 0;
							this.scale=7;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(DATETIME_NAME) || userTypeName.equals(SMALLDATETIME_NAME)){
							typeId = DATETIME_INDEX;
							this.tdsType = 111;
							length = 111;
							actualLength = 0;
							maxLength = 8;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(VARCHAR_NAME) || userTypeName.equals(CHAR_NAME) || userTypeName.equals(VARCHAR_MAX_NAME)){
							// maxLength 65535 (LENGTH_MARKER_MAX) marks a MAX type. Here it picks
							// varchar(max) over varchar(8000); both use code -89.
							if(maxLength == LENGTH_MARKER_MAX)
							{
								typeId = VARCHAR_MAX_INDEX;
								this.tdsType = -89;
								length = -89;
							}
							else {
								typeId = VARCHAR_8000_INDEX;
								this.tdsType = -89;
								length = -89;
							}
							specialTypeHandling = true;
						}
					}
					else if (jdbcType == Types.LONGVARCHAR || jdbcType == Types.LONGNVARCHAR) {
						// Long character outputs on a server above version 8 with MAX types
						// enabled get the MAX marker. The untyped output branch below turns that
						// into varchar(max) or nvarchar(max).
						if (context.serverVersion > 8 && !conn.isMaxTypeDisabled()) {
							maxLength = LENGTH_MARKER_MAX;
						}
					}

					// An untyped output without a special name is declared by procedureType: 1
					// picks the varchar codes, any other value picks nvarchar. actualLength -1
					// makes writeValue send a null for it.
					if (!specialTypeHandling && !isTyped) {
						if (maxLength == LENGTH_MARKER_MAX) {
							if (procedureType == 1) {
								typeId = VARCHAR_MAX_INDEX;
								this.tdsType = -89;
							}
							else {
								typeId = NVARCHAR_MAX_INDEX;
								this.tdsType = -25;
							}
						}
						else {
							if (procedureType == 1) {
								typeId = VARCHAR_8000_INDEX;
								this.tdsType = -89;
							}
							else {
								typeId = NVARCHAR_4000_INDEX;
								this.tdsType = -25;
							}
							maxLength = SHORT_LENGTH_LIMIT;
						}
						actualLength = -1;
					}
				}

				// A typed, non-null value is sized by its kind: ascii stream (15), character
				// stream (18), clob (20), or anything else converted to text. Each case first
				// honours the metadata code in length and only falls back to the size when no code
				// matches.
				if (isTyped && !isNull) {
					valueSwitch:
					switch (parmValue.getType()) {
						case 14:
						case 16:
						case 17:
							UtilDebug.assertCondition("Unexpected input stream.", false);
							break;
						// actualLength is the stream's declared length, not a count of bytes read.
						// Without a metadata code, a stream over 8000 becomes text below protocol
						// 3 and varchar(max) otherwise. For example, a 9000-byte stream on
						// protocol 4 is sent as varchar(max) with maxLength 65535.
						case 15:
							value = getOrCreateValue(15);
							value.setAsciiStream(parmValue.getAsciiStream());
							actualLength = streamLength(parmValue.getAsciiStream());
							switch (length) {
								case -89:
								case 39:
								case 47:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = VARCHAR_MAX_INDEX;
										this.tdsType = -89;
									}
									else {
										typeId = VARCHAR_8000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -89;
									}
									break;
								case -25:
								case -17:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = NVARCHAR_MAX_INDEX;
										this.tdsType = -25;
									}
									else {
										typeId = NVARCHAR_4000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -25;
									}
									break;
								case 35:
									typeId = TEXT_INDEX;
									maxLength = maxTextLength;
									this.tdsType = 35;
									break;
								case 99:
									typeId = NTEXT_INDEX;
									maxLength = maxNTextLength;
									this.tdsType = 99;
									break;
								default:
									if (actualLength > SHORT_LENGTH_LIMIT) {
										if (tdsVersion < 3) {
											typeId = TEXT_INDEX;
											maxLength = maxTextLength;
											this.tdsType = 35;
										}
										else {
											typeId = VARCHAR_MAX_INDEX;
											maxLength = LENGTH_MARKER_MAX;
											this.tdsType = -89;
										}
									}
									else {
										typeId = VARCHAR_8000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -89;
									}
									break;
							}
							break;
						// A reader is measured in characters against NVARCHAR_MAX_LENGTH (4000).
						// Without a metadata code, a 5000-character reader becomes ntext below
						// protocol 3 and nvarchar(max) otherwise, while 3000 characters fit
						// nvarchar(4000) with maxLength 8000.
						case 18:
							value = getOrCreateValue(18);
							value.setCharacterStream(parmValue.getCharacterStream());
							actualLength = readerLength(parmValue.getCharacterStream());
							switch (length) {
								case -89:
								case 39:
								case 47:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = VARCHAR_MAX_INDEX;
										this.tdsType = -89;
									}
									else {
										typeId = VARCHAR_8000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -89;
									}
									break;
								case -25:
								case -17:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = NVARCHAR_MAX_INDEX;
										this.tdsType = -25;
									}
									else {
										typeId = NVARCHAR_4000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -25;
									}
									break;
								case 35:
									typeId = TEXT_INDEX;
									maxLength = maxTextLength;
									this.tdsType = 35;
									break;
								case 99:
									typeId = NTEXT_INDEX;
									maxLength = maxNTextLength;
									this.tdsType = 99;
									break;
								default:
									if (actualLength > NVARCHAR_MAX_LENGTH) {
										if (tdsVersion < 3) {
											typeId = NTEXT_INDEX;
											maxLength = maxNTextLength;
											this.tdsType = 99;
										}
										else {
											typeId = NVARCHAR_MAX_INDEX;
											maxLength = LENGTH_MARKER_MAX;
											this.tdsType = -25;
										}
									}
									else {
										typeId = NVARCHAR_4000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -25;
									}
									break;
							}
							break;
						// A clob is streamed through its character stream, with its length
						// narrowed to int. Without a metadata code it always takes a large Unicode
						// type, ntext or nvarchar(max), whatever its size.
						case 20:
							Clob nclob = parmValue.getClob();
							long nclobLength = nclob.length();
							actualLength = (int) nclobLength;
							value = getOrCreateValue(18);
							value.setCharacterStream(nclob.getCharacterStream());
							switch (length) {
								case -89:
								case 39:
								case 47:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = VARCHAR_MAX_INDEX;
										this.tdsType = -89;
									}
									else {
										typeId = VARCHAR_8000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -89;
									}
									break;

								case -25:
								case -17:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = NVARCHAR_MAX_INDEX;
										this.tdsType = -25;
									}
									else {
										typeId = NVARCHAR_4000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -25;
									}
									break;

								case 35:
									typeId = TEXT_INDEX;
									maxLength = maxTextLength;
									this.tdsType = 35;
									break;

								case 99:
									typeId = NTEXT_INDEX;
									maxLength = maxNTextLength;
									this.tdsType = 99;
									break;

								default:
									if (tdsVersion < 3) {
										typeId = NTEXT_INDEX;
										tdsType = 99;
										maxLength = maxNTextLength;
									}
									else {
										typeId = NVARCHAR_MAX_INDEX;
										tdsType = -25;
										maxLength = LENGTH_MARKER_MAX;
									}
									break;
							}
							break;

						// BigDecimals go through formatDecimal so that the text carries no
						// exponent; every other kind uses its string conversion. actualLength
						// starts as the character count and may later become a byte count.
						default :
							String paramString;
							if (parmValue.getType() == 8)
								paramString = formatDecimal((BigDecimal) parmValue.getObject());
							else
								paramString = parmValue.getStringValue(-1, exceptions);

							value = getOrCreateValue(10);
							value.setString(paramString);

							actualLength = paramString.length();

							switch (length) {
								case -89:
								case 39:
								case 47:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = VARCHAR_MAX_INDEX;
										this.tdsType = -89;
									}
									else {
										typeId = VARCHAR_8000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -89;
									}
									break valueSwitch;

								case -25:
								case -17:
									if (maxLength == LENGTH_MARKER_MAX) {
										typeId = NVARCHAR_MAX_INDEX;
										this.tdsType = -25;
									}
									else {
										typeId = NVARCHAR_4000_INDEX;
										maxLength = SHORT_LENGTH_LIMIT;
										this.tdsType = -25;
									}
									break valueSwitch;

								case 35:
									typeId = TEXT_INDEX;
									maxLength = maxTextLength;
									this.tdsType = 35;
									break valueSwitch;

								// When the metadata code names a date or time type, the value is
								// converted to a DateTimeValue and sized from its fractional
								// scale. Date takes 3 bytes, time TIME_LENGTHS[scale], datetime2
								// three more than time, datetimeoffset five more, and datetime 8.
								// For code 43 the string stays the value and its scale comes from
								// the text. A conversion failure breaks only out of this switch,
								// so the value is then sized as plain text below.
								case 40:
								case 41:
								case 42:
								case 43:
								case 111:
									try {
										if (length == 42) {
											DateTimeValue dts = parmValue.getDateTimeValue(jdbcType, exceptions);
											value = getOrCreateValue(13);
											value.setDateTime(dts);
											this.scale = DateTimeEncoder.getFractionalScale(dts);
											actualLength = 3 + TdsConstants.TIME_LENGTHS[this.scale];
											typeId = DATETIME2_INDEX;
											tdsType = 42;
											break valueSwitch;
										}
										if (length == 41) {
											DateTimeValue dts = parmValue.getDateTimeValue(jdbcType, exceptions);
											value = getOrCreateValue(13);
											value.setDateTime(dts);
											this.scale = DateTimeEncoder.getFractionalScale(dts);
											actualLength = TdsConstants.TIME_LENGTHS[this.scale];
											typeId = TIME_INDEX;
											tdsType = 41;
											break valueSwitch;
										}
										if (length == 40) {
											DateTimeValue dts = parmValue.getDateTimeValue(jdbcType, exceptions);
											value = getOrCreateValue(13);
											value.setDateTime(dts);
											actualLength = 3;
											typeId = DATE_INDEX;
											tdsType = 40;
											break valueSwitch;
										}
										if (length == 43) {
											this.scale = DateTimeEncoder.getOffsetStringScale(parmValue.getString());
											actualLength = 5 + TdsConstants.TIME_LENGTHS[this.scale];
											typeId = DATETIMEOFFSET_INDEX;
											tdsType = 43;
											break valueSwitch;
										}
										DateTimeValue dts = parmValue.getDateTimeValue(jdbcType, exceptions);
										value = getOrCreateValue(13);
										value.setDateTime(dts);
										actualLength = 8;
										maxLength = 8;
										typeId = DATETIME_INDEX;
										tdsType = 111;
										break valueSwitch;
									}
									catch (Exception e) {
										break;
									}
								case 99:
									typeId = NTEXT_INDEX;
									maxLength = maxNTextLength;
									this.tdsType = 99;
									break valueSwitch;
								default :
									break;
							}

							// Unicode lengths are counted in characters, but maxLength in bytes.
							// Up to 4000 characters go as nvarchar(4000) with maxLength 8000. 4001
							// characters move to nvarchar(max) on protocol 3 or later and to ntext
							// below it.
							if (preferUnicode) {
								// prefer unicode types unless the value is too large
								if (actualLength > NVARCHAR_MAX_LENGTH) {
									if (tdsVersion < 3) {
										typeId = NTEXT_INDEX;
										maxLength = maxNTextLength;
										this.tdsType = 99;
									}
									else {
										typeId = NVARCHAR_MAX_INDEX;
										this.tdsType = -25;
										maxLength = LENGTH_MARKER_MAX;
									}
								}
								else {
									typeId = NVARCHAR_4000_INDEX;
									maxLength = SHORT_LENGTH_LIMIT;
									this.tdsType = -25;
								}
								break;
							}

							// encode short values to get their exact byte length
							try {
								if (actualLength > 0 && actualLength <= SHORT_LENGTH_LIMIT) {
									byte[] paramValue;
									if (converter != null)
										paramValue = converter.encode(value.getString());
									else
										paramValue = context.defaultConverter.encode(value.getString());

									actualLength = paramValue.length;
									value = getOrCreateValue(2);
									value.setBytes(paramValue);
								}
							}
							catch (TdsException e) {
							}
							if (actualLength > SHORT_LENGTH_LIMIT) {
								if (tdsVersion < 3) {
									typeId = TEXT_INDEX;
									maxLength = maxTextLength;
									this.tdsType = 35;
								}
								else {
									typeId = VARCHAR_MAX_INDEX;
									this.tdsType = -89;
									maxLength = LENGTH_MARKER_MAX;
								}
							}
							else {
								typeId = VARCHAR_8000_INDEX;
								maxLength = SHORT_LENGTH_LIMIT;
								this.tdsType = -89;
							}
							break;
					}
				}
				else if (isTyped && isNull) {
					value = getOrCreateValue(10);
					value.setNull(10);
					actualLength = -1;

					if (preferUnicode) {
						if (maxLength == LENGTH_MARKER_MAX) {
							typeId = NVARCHAR_MAX_INDEX;
							this.tdsType = -25;
						}
						else {
							typeId = NVARCHAR_4000_INDEX;
							this.tdsType = -25;
							maxLength = SHORT_LENGTH_LIMIT;
						}
					}
					else {
						if (maxLength == LENGTH_MARKER_MAX) {
							typeId = VARCHAR_MAX_INDEX;
							this.tdsType = -89;
						}
						else {
							typeId = VARCHAR_8000_INDEX;
							this.tdsType = -89;
							maxLength = SHORT_LENGTH_LIMIT;
						}
					}
				}
				else {
					// An untyped value is sent as a null string. tdsType, typeId and maxLength
					// stay as the output branch above set them, or as an earlier bind left them.
					value = getOrCreateValue(10);
					value.setNull(10);
				}
				break;

			case Types.BIT:
			case Types.BOOLEAN:

				// A bit takes one data byte. A null gets actualLength 0, which writeValue sends
				// through writeLength as a single 0 length byte.
				value = getOrCreateValue(9);

				if (isTyped && !isNull) {
					value.setBoolean(parmValue.getBooleanValue(exceptions));
					actualLength = 1;
				} else {
					value.setNull(9);
					actualLength = 0;
				}
				typeId = BIT_INDEX;
				maxLength = 1;
				tdsType = 104;
				break;
			case Types.TINYINT:

				// A tinyint outside 0..255 throws 6024 before anything is stored, for example 300
				// or -1. The value is kept as a short and sent as one byte under the
				// variable-length integer code 38 with maxLength 1.
				value = getOrCreateValue(3);

				if (isTyped && !isNull) {
					short val = parmValue.getShortValue(exceptions);
					if (val < 0 || val > 255)
						throw exceptions.createException(6024);
					value.setShort(val);
					actualLength = 1;
				} else {
					value.setNull(3);
					actualLength = 0;
				}
				typeId = TINYINT_INDEX;
				maxLength = 1;
				tdsType = 38;
				break;
			case Types.BIGINT:

				// Below protocol 2 a bigint is sent as its decimal text in varchar(8000). From
				// protocol 2 on it is an 8-byte integer under code 38, and writeValue picks
				// writeLong because actualLength is 8.
				if (tdsVersion < 2) {
					value = getOrCreateValue(10);
					if (isTyped && !isNull) {
						String param = String.valueOf(parmValue.getLongValue(exceptions));
						value.setString(param);
						actualLength = param.length();
					}
					else {
						value.setNull(10);
						actualLength = -1;
					}
					typeId = VARCHAR_8000_INDEX;
					maxLength = SHORT_LENGTH_LIMIT;
					tdsType = -89;
				}
				else {
					value = getOrCreateValue(5);
					if (isTyped && !isNull) {
						value.setLong(parmValue.getLongValue(exceptions));
						actualLength = 8;
					} else {
						value.setNull(5);
						actualLength = 0;
					}
					typeId = BIGINT_INDEX;
					tdsType = 38;
					maxLength = 8;
				}
				break;

			case Types.LONGVARBINARY :
			case Types.VARBINARY :
			case Types.BINARY :
			case Types.BLOB :
			{
				// An output binary's declaration is chosen first. It is varbinary(max) only when
				// the user type name is VARBINARY(MAX) with hint 1, 2 or 5; that also sets
				// isMaxOutput, so the size checks below leave it alone. Any other output binary is
				// varbinary(8000). Both start with actualLength -1.
				boolean isMaxOutput = false;
				if (isOutput) {
					if (userTypeName != null && userTypeName.toUpperCase().equals(VARBINARY_MAX_NAME) && (JdbcTypeHint == 1 || JdbcTypeHint == 2 || JdbcTypeHint == 5)) {
						typeId = VARBINARY_MAX_INDEX;
						this.tdsType = -91;
						maxLength = LENGTH_MARKER_MAX;
						isMaxOutput = true;
					}
					else {
						typeId = VARBINARY_8000_INDEX;
						this.tdsType = -91;
						maxLength = SHORT_LENGTH_LIMIT;
					}
					actualLength = -1;
				}

				if (isTyped && !isNull) {
					// Streams of kinds 14 and 15 are sized by the SizedInputStream's declared
					// length. Over 8000 bytes they become image below protocol 3 and
					// varbinary(max) otherwise; for example, a 20000-byte stream on protocol 4
					// gets maxLength 65535. Kinds 16, 17 and 18 only raise a debug assertion here.
					switch (parmValue.getType()) {
						case 14:
						case 15:
							if (parmValue.getType() == 14) {
								value = getOrCreateValue(14);
								value.setBinaryStream((SizedInputStream) parmValue.getObject());
							}
							else {
								value = getOrCreateValue(15);
								value.setAsciiStream((SizedInputStream) parmValue.getObject());
							}
							// isMaxOutput is set only for an output declared varbinary(max) with a
							// matching hint. The MAX type chosen above is then kept whatever the
							// value size.
							if (!isMaxOutput) {
								actualLength = (int) ((SizedInputStream) parmValue.getObject()).getLength();
								if (actualLength > SHORT_LENGTH_LIMIT) {
									if (tdsVersion < 3) {
										typeId = IMAGE_INDEX;
										this.tdsType = 34;
										maxLength = maxBinaryLength;
									}
									else {
										typeId = VARBINARY_MAX_INDEX;
										this.tdsType = -91;
										maxLength = LENGTH_MARKER_MAX;
									}
								}
								else {
									typeId = VARBINARY_8000_INDEX;
									this.tdsType = -91;
									maxLength = SHORT_LENGTH_LIMIT;
								}
							}
							break;

						case 16:
						case 17:
							UtilDebug.assertCondition("Unexpected input stream.", false);
							break;

						case 18:
							UtilDebug.assertCondition("Unexpected input stream.", false);
							break;

						case 19:
						{
							// A blob is streamed from its binary stream, with its length narrowed
							// to int. Unless isMaxOutput is set, it always takes image or
							// varbinary(max), whatever its size.
							Blob blob = parmValue.getBlobValue(null, null);

							long blobLength = blob.length();

							actualLength = (int) blobLength;
							value = getOrCreateValue(14);
							value.setBinaryStream(blob.getBinaryStream());

							if (!isMaxOutput) {
								if (tdsVersion < 3) {
									typeId = IMAGE_INDEX;
									this.tdsType = 34;
									maxLength = maxBinaryLength;
								}
								else {
									typeId = VARBINARY_MAX_INDEX;
									this.tdsType = -91;
									maxLength = LENGTH_MARKER_MAX;
								}
							}
							break;
						}

						default :
						{
							// Other kinds are converted to bytes with the connection's default
							// converter. 8000 bytes still fit varbinary(8000), while 8001 move to
							// a large type.
							byte[] param = parmValue.getBytesValue(-1, context.defaultConverter, exceptions);
							value = getOrCreateValue(2);
							value.setBytes(param);
							actualLength = param.length;
							if (!isMaxOutput) {
								if (actualLength > SHORT_LENGTH_LIMIT) {
									if (tdsVersion < 3) {
										typeId = IMAGE_INDEX;
										this.tdsType = 34;
										maxLength = maxBinaryLength;
									}
									else {
										typeId = VARBINARY_MAX_INDEX;
										this.tdsType = -91;
										maxLength = LENGTH_MARKER_MAX;
									}
								}
								else {
									typeId = VARBINARY_8000_INDEX;
									this.tdsType = -91;
									maxLength = SHORT_LENGTH_LIMIT;
								}
							}
							break;
						}
					}
					break;
				}
				// A typed null binary keeps the output's MAX type when isMaxOutput is set; otherwise
				// it is declared varbinary(8000) with null length -1.
				if (isTyped && isNull) {
					value = getOrCreateValue(2);
					value.setNull(2);
					if (!isMaxOutput) {
						typeId = VARBINARY_8000_INDEX;
						this.tdsType = -91;
						maxLength = SHORT_LENGTH_LIMIT;
						actualLength = -1;
					}
					break;
				}
				// An untyped binary is a null byte holder. Its declaration comes from the output
				// branch above or from an earlier bind.
				value = getOrCreateValue(2);
				value.setNull(2);
                break;
			}

			case Types.NUMERIC:
			case Types.DECIMAL:

				// Decimals are always declared with actualLength 17: a sign byte and 16 magnitude
				// bytes. A requested scale only widens the value's scale. For example, 1.5 with
				// requested scale 3 becomes 1.500 at scale 3, while 1.25 with requested scale 0
				// keeps scale 2.
				value = getOrCreateValue(8);

				if (isTyped && !isNull) {
					actualLength = 17;
					value.setBigDecimal(parmValue.getBigDecimalValue(exceptions));
					int valueScale = parmValue.getBigDecimalValue(exceptions).scale();
					// widen the scale to the requested one
					if (requestedScale > valueScale) {
						this.scale = requestedScale;
						value.setBigDecimal(parmValue.getBigDecimalValue(exceptions).setScale(this.scale));
					} else {
						this.scale = valueScale;
					}
				} else {
					value.setNull(8);
					actualLength = 0;

					// A negative requestedScale means no scale was declared, so the connection default
					// applies.
					if (requestedScale < 0) {
						this.scale = conn.defaultScale;
					} else {
						this.scale = requestedScale;
					}

					// A null's scale above 38 is clamped to the precision limit, 38 or 28. A
					// non-null value keeps its own scale, so one above 38 throws 7013 just below.
					if(this.scale>38){
						if(maxPrecision==38){
							this.scale=38;
						}
						else{
							this.scale=28;
						}
					}
				}
				if(this.scale>38){
					throw exceptions.createException(7013, new String[]{parmValue.getBigDecimalValue(exceptions).toString()});
				}
				// typeId is the base of the precision range plus the scale. DECIMAL with
				// maxPrecision 38 and scale 2 gives 43 + 2 = 45, "decimal(38,2)". NUMERIC with
				// maxPrecision 28 and scale 4 gives 82 + 4 = 86, "numeric(28,4)".
				if(jdbcType==Types.NUMERIC){
					tdsType = 108;
					typeId = maxPrecision==28?NUMERIC_28_0_INDEX:NUMERIC_38_0_INDEX;
				}else{
					tdsType = 106;
					typeId = maxPrecision==28?DECIMAL_28_0_INDEX:DECIMAL_38_0_INDEX;
				}
				typeId += this.scale;
				maxLength = 17;
				break;
			case Types.INTEGER:

				// int and smallint share code 38, with maxLength 4 and 2. writeValue chooses the
				// integer width from actualLength, and a null's 0 length is written as one length
				// byte.
				value = getOrCreateValue(4);

				if (isTyped && !isNull) {
					value.setInt(parmValue.getInt(exceptions));
					actualLength = 4;
				} else {
					value.setNull(4);
					actualLength = 0;
				}
				typeId = INT_INDEX;
				maxLength = 4;
				tdsType = 38;
				break;
			case Types.SMALLINT:

				value = getOrCreateValue(3);

				if (isTyped && !isNull) {
					value.setShort(parmValue.getShortValue(exceptions));
					actualLength = 2;
				} else {
					value.setNull(3);
					actualLength = 0;
				}
				typeId = SMALLINT_INDEX;
				maxLength = 2;
				tdsType = 38;
				break;
			case Types.FLOAT:
			case Types.DOUBLE:

				// float and double go as code 109 with 8 bytes, and real as 109 with 4 bytes.
				// writeValue picks writeDouble or writeFloat from actualLength.
				value = getOrCreateValue(7);

				if (isTyped && !isNull) {
					value.setDouble(parmValue.getDouble(exceptions));
					actualLength = 8;
				} else {
					value.setNull(7);
					actualLength = 0;
				}
				typeId = FLOAT_INDEX;
				maxLength = 8;
				tdsType = 109;
				break;
			case Types.REAL:

				value = getOrCreateValue(6);

				if (isTyped && !isNull) {
					value.setFloat(parmValue.getFloat(exceptions));
					actualLength = 4;
				} else {
					value.setNull(6);
					actualLength = 0;
				}
				typeId = REAL_INDEX;
				maxLength = 4;
				tdsType = 109;
				break;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:

				// From protocol 4 on, a typed value takes the date or time code named by the
				// metadata. Otherwise the connection setting decides: dateTimeParameterType 1
				// forces datetime and 2 forces datetimeoffset. Any other setting picks by JDBC
				// type, with TIMESTAMP becoming datetime2.
				if (tdsVersion > 3)
				{
					if (isTyped && !isNull)
					{
						switch (length)
						{
						case 40:
							typeId = DATE_INDEX;
							this.tdsType = 40;
							break;

						case 41:
							typeId = TIME_INDEX;
							this.tdsType = 41;
							break;

						case 42:
							typeId = DATETIME2_INDEX;
							this.tdsType = 42;
							break;

						case 43:
							typeId = DATETIMEOFFSET_INDEX;
							this.tdsType = 43;
							break;

						case 111:
							typeId = DATETIME_INDEX;
							this.tdsType = 111;
							break;

						default:
							if (conn.dateTimeParameterType == 1)
							{
								typeId = DATETIME_INDEX;
								tdsType = 111;
							}
							else if (conn.dateTimeParameterType == 2)
							{
								typeId = DATETIMEOFFSET_INDEX;
								tdsType = 43;
							}
							// decide by the data type
							else if (jdbcType == Types.DATE)
							{
								typeId = DATE_INDEX;
								this.tdsType = 40;
							}
							else if (jdbcType == Types.TIME)
							{
								typeId = TIME_INDEX;
								this.tdsType = 41;
							}
							else
							{
								typeId = DATETIME2_INDEX;
								this.tdsType = 42;
							}
							break;
						}
						// The data length follows the chosen code and the value's fractional
						// scale. For example, time at scale s needs TIME_LENGTHS[s] bytes, and
						// datetime2 three more for the date. Only datetime also fixes maxLength,
						// at 8.
						try {
							DateTimeValue dts = parmValue.getDateTimeValue(jdbcType, exceptions);
							value = getOrCreateValue(13);
							value.setDateTime(dts);

							scale = DateTimeEncoder.getFractionalScale(dts);
							if (tdsType == 40)
								actualLength = 3; //date is 3bytes
							else if (tdsType == 41)
								actualLength = TdsConstants.TIME_LENGTHS[scale];
							else if (tdsType == 42)
								actualLength = 3 + TdsConstants.TIME_LENGTHS[scale];
							else if (tdsType == 43)
								actualLength = 5 + TdsConstants.TIME_LENGTHS[scale];
							else
							{
								actualLength = 8;
								maxLength = 8;
							}
						}
						catch (Exception e)
						{
							// A value that does not convert to a DateTimeValue is kept as text. If
							// the text yields an offset scale it is sent as datetimeoffset.
							// Otherwise it goes as a string type picked by the metadata code or by
							// preferUnicode, with actualLength -1.
							String value = parmValue.getStringValue(-1, exceptions);
							this.value = getOrCreateValue(10);
							this.value.setString(value);

							try {
								scale = DateTimeEncoder.getOffsetStringScale(value);
								typeId = DATETIMEOFFSET_INDEX;
								tdsType = 43;
								actualLength = 5 + TdsConstants.TIME_LENGTHS[scale];
							}
							catch (Exception exception)
							{
								// the value is sent as a string
								actualLength = -1;

								switch (length)
								{
									case -25:
									case -17:
										if (maxLength == LENGTH_MARKER_MAX)
										{
											typeId = NVARCHAR_MAX_INDEX;
											this.tdsType = -25;
										}
										else
										{
											typeId = NVARCHAR_4000_INDEX;
											maxLength = SHORT_LENGTH_LIMIT;
											this.tdsType = -25;
										}
										break;

									case 35:
										typeId = TEXT_INDEX;
										maxLength = maxTextLength;
										this.tdsType = 35;
										break;

									case 39:
									case 47:
										if (maxLength == LENGTH_MARKER_MAX)
										{
											typeId = VARCHAR_MAX_INDEX;
											this.tdsType = -89;
										}
										else
										{
											typeId = VARCHAR_8000_INDEX;
											maxLength = SHORT_LENGTH_LIMIT;
											this.tdsType = -89;
										}
										break;

									case 99:
										typeId = NTEXT_INDEX;
										maxLength = maxNTextLength;
										this.tdsType = 99;
										break;

									default:
										if (preferUnicode)
										{
											typeId = NVARCHAR_4000_INDEX;
											maxLength = SHORT_LENGTH_LIMIT;
											this.tdsType = -25;
										}
										else
										{
											typeId = VARCHAR_8000_INDEX;
											maxLength = SHORT_LENGTH_LIMIT;
											this.tdsType = -89;
										}
										break;
								}
							}
						}

						// The range checks run after the type is chosen and convert the value
						// again. datetime uses checkDateTimeRange, while datetime2, date and
						// datetimeoffset use checkDateTime2Range.
						if (tdsType == 111) {
							DateTimeEncoder.checkDateTimeRange(exceptions, parmValue.getDateTimeValue(jdbcType, exceptions));
						}
						else if (tdsType == 42 || tdsType == 40 || tdsType == 43) {
							DateTimeEncoder.checkDateTime2Range(exceptions, parmValue.getDateTimeValue(jdbcType, exceptions));
						}
						break;
					}

					// From protocol 4 on, a null is sent with scale 7 and length 0. A user type
					// name decides its type, and an unrecognised name gives datetimeoffset.
					// Without a name, nullDateTimeParameterType 1 or 2 forces datetime or
					// datetimeoffset; otherwise DATE and TIME keep their types and a TIMESTAMP
					// null becomes datetimeoffset.
					this.value = getOrCreateValue(13);
					this.value.setNull();
					actualLength = 0;
					scale = 7;
					if(null != userTypeName)
					{
						userTypeName = userTypeName.toUpperCase();

						if(userTypeName.equals(DATE_NAME))
						{
							typeId = DATE_INDEX;
							tdsType = 40;
						}
						else if(userTypeName.equals(TIME_NAME))
						{
							typeId = TIME_INDEX;
							tdsType = 41;
						}
						else if(userTypeName.equals(DATETIME2_NAME))
						{
							typeId = DATETIME2_INDEX;
							tdsType = 42;
						}
						else if(userTypeName.equals(DATETIME_NAME) || userTypeName.equals(SMALLDATETIME_NAME))
						{
							typeId = DATETIME_INDEX;
							tdsType = 111;
							maxLength = 8;
						}
						else
						{
							typeId = DATETIMEOFFSET_INDEX;
							tdsType = 43;
						}
					}
					else
					{
						if (conn.nullDateTimeParameterType == 1)
						{
							typeId = DATETIME_INDEX;
							tdsType = 111;
							maxLength = 8;
						}
						else if (conn.nullDateTimeParameterType == 2)
						{
							typeId = DATETIMEOFFSET_INDEX;
							tdsType = 43;
						}
						// decide by the data type
						else if (jdbcType == Types.DATE)
						{
							typeId = DATE_INDEX;
							this.tdsType = 40;
						}
						else if (jdbcType == Types.TIME)
						{
							typeId = TIME_INDEX;
							this.tdsType = 41;
						}
						else
						{
							typeId = DATETIMEOFFSET_INDEX;
							this.tdsType = 43;
						}
					}
					break;
				}

				// Below protocol 4, a server at version 10 or later gets nvarchar(4000) for every
				// input, and for outputs whose user type is DATE, TIME, DATETIME2 or
				// DATETIMEOFFSET. The branches below switch an input to datetime where its value
				// fits.
				if (context.serverVersion >= 10 && (!isOutput || userTypeName != null
						&& (userTypeName.equalsIgnoreCase("date") || userTypeName.equalsIgnoreCase("time")
							|| userTypeName.equalsIgnoreCase("DATETIME2") || userTypeName.equalsIgnoreCase("DATETIMEOFFSET"))))
				{
					typeId = NVARCHAR_4000_INDEX;
					maxLength = SHORT_LENGTH_LIMIT;
					this.tdsType = -25;
					if (isTyped && !isNull)
					{
						if (!isOutput)
						{
							// For an input, metadata codes 40 to 43 send the value as text. Codes
							// 61 and 111 send a datetime when the value converts and text
							// otherwise; with useOrdinal false the conversion is asked for -9999
							// instead of jdbcType.
							switch (length)
							{
								case 40:
								case 41:
								case 42:
								case 43:
									value = getOrCreateValue(10);
									value.setString(parmValue.getStringValue(-1, exceptions));
									break;
								case 61:
								case 111:
								{
									DateTimeValue dts = null;
									try {
										dts = parmValue.getDateTimeValue(useOrdinal ? jdbcType : -9999, exceptions);
										value = getOrCreateValue(13);
										value.setDateTime(dts);
										actualLength = 8;
										typeId = DATETIME_INDEX;
										maxLength = 8;
										tdsType = 111;
									}
									catch (SQLException e) {
										value = getOrCreateValue(10);
										value.setString(parmValue.getStringValue(-1, exceptions));
									}
									if (tdsType == 111) {
										DateTimeEncoder.checkDateTimeRange(exceptions, dts);
									}
									break;
								}
								default:
									try {
										// Without a metadata code, an input goes as datetime only
										// if the number of fractional seconds has at most three
										// digits. When truncateFractionalSeconds is set, a longer
										// number counts as three digits for this check and warning
										// 7008 is recorded. For example, 1234567 then passes and
										// is sent as datetime, while without the setting it stays
										// seven digits and the value goes as nvarchar text.
										DateTimeValue dts = parmValue.getDateTimeValue(jdbcType, exceptions);
										DateTimeEncoder.checkDateTimeRange(exceptions, dts);
										String fraction = Integer.toString(dts.getFractionalSeconds());
										if (fraction.length() > 3 && conn.truncateFractionalSeconds) {
											fraction = fraction.substring(0, 3);
											this.context.connection.implConnection.warningCodes.add(7008);
										}
										// DATETIME holds at most three fractional digits
										if (fraction.length() <= 3) {
											value = getOrCreateValue(13);
											value.setDateTime(dts);
											actualLength = 8;
											typeId = DATETIME_INDEX;
											maxLength = 8;
											tdsType = 111;
											break;
										}
										value = getOrCreateValue(10);
										value.setString(parmValue.getStringValue(-1, exceptions));
										break;
									}
									catch (SQLException e) {
										value = getOrCreateValue(10);
										value.setString(parmValue.getStringValue(-1, exceptions));
										break;
									}
							}
							break;
						}
						// An output on such a server sends its value as text under nvarchar(4000),
						// and a null as a null string with length -1.
						value = getOrCreateValue(10);
						value.setString(parmValue.getStringValue(-1, exceptions));
						break;
					}
					value = getOrCreateValue(10);
					value.setNull();
					actualLength = -1;
					break;
				}

				// Below server version 10, or for an output without a date or time user type, the
				// type is datetime. A value that does not convert is sent as text from
				// getStringValue(23, ...), with its type picked by the metadata code or by
				// preferUnicode.
				typeId = DATETIME_INDEX;
				maxLength = 8;
				this.tdsType = 111;
				if (isTyped && !isNull)
				{
					try
					{
						value = getOrCreateValue(13);
						value.setDateTime(parmValue.getDateTimeValue(jdbcType, exceptions));
						actualLength = 8;
					}
					catch (SQLException e)
					{
						value = getOrCreateValue(10);
						value.setString(parmValue.getStringValue(23, exceptions));
						actualLength = -1;

						switch (length)
						{
							case -25:
							case -17:
								if (maxLength == LENGTH_MARKER_MAX)
								{
									typeId = NVARCHAR_MAX_INDEX;
									this.tdsType = -25;
								}
								else
								{
									typeId = NVARCHAR_4000_INDEX;
									maxLength = SHORT_LENGTH_LIMIT;
									this.tdsType = -25;
								}
								break;

							case 35:
								typeId = TEXT_INDEX;
								maxLength = maxTextLength;
								this.tdsType = 35;
								break;

							case 39:
							case 47:
								if (maxLength == LENGTH_MARKER_MAX)
								{
									typeId = VARCHAR_MAX_INDEX;
									this.tdsType = -89;
								}
								else
								{
									typeId = VARCHAR_8000_INDEX;
									maxLength = SHORT_LENGTH_LIMIT;
									this.tdsType = -89;
								}
								break;

							case 99:
								typeId = NTEXT_INDEX;
								maxLength = maxNTextLength;
								this.tdsType = 99;
								break;

							default:
								if (preferUnicode)
								{
									typeId = NVARCHAR_4000_INDEX;
									maxLength = SHORT_LENGTH_LIMIT;
									this.tdsType = -25;
								}
								else
								{
									typeId = VARCHAR_8000_INDEX;
									maxLength = SHORT_LENGTH_LIMIT;
									this.tdsType = -89;
								}
								break;
						}
					}

					if (tdsType == 111) {
                        DateTimeEncoder.checkDateTimeRange(exceptions, parmValue.getDateTimeValue(jdbcType, exceptions));
                    }
					break;
				}

				// A null datetime is sent under code 111 with length 0, written as a single length
				// byte.
				value = getOrCreateValue(13);
				value.setNull();
				actualLength = 0;
				break;

			// JDBC types not listed above, including 0 from an untyped input, throw 6022.
			default :
				throw exceptions.createException(6022);
		}

	}

	final void writeValue(SQLServerByteOrderedDataWriter writer) throws TdsException, SQLException {

		// The wire order is fixed: name, status byte (bit 1 for output), type code, max length,
		// decimal precision and scale or a time scale, collation for the character codes, and then
		// the data or a null marker. Any change to tdsType or maxLength must be made before the
		// type code is written.
		writeName(writer);

		byte flags = 0;
		if (isOutput) {
			flags |= 1;
		}

		writer.writeByte(flags);

		// Strings sent as non-MAX varchar are encoded here, so that the
		// encoded length decides the type.
		byte[] byteData = null;
		// This encoding must come before the type byte because it can promote the type. For
		// example, a 5000-character string whose encoding takes 9000 bytes is switched to
		// varchar(max) on protocol 3 or later, or to text below it, and the encoded bytes are then
		// sent as PLP or with a 4-byte length. A null (-1) or empty string is not encoded here.
		if (tdsType == -89 && value != null
				&& value.getType() == 10
				&& maxLength != LENGTH_MARKER_MAX) {
			try {
				if (actualLength > 0) {
					int[] r = new int[1];
					if(converter != null)
						byteData = converter.encodeWithLength(value.getString(), r);
					else
						byteData = context.defaultConverter.encodeWithLength(value.getString(), r);
					actualLength = r[0];

					if (actualLength > SHORT_LENGTH_LIMIT) {
						if (tdsVersion < 3) {
							typeId = TEXT_INDEX;
							maxLength = maxTextLength;
							this.tdsType = 35;
						}
						else {
							typeId = VARCHAR_MAX_INDEX;
							maxLength = LENGTH_MARKER_MAX;
							this.tdsType = -89;
						}
					}
				}
			}
			catch (TdsException e) {
				// if encoding fails, the string is still sent
			}
		}

		writer.writeByte(tdsType);
		writeLength(writer, maxLength);

		// Decimals declare the connection's maxPrecision (28 or 38), not the value's own
		// precision, followed by the scale chosen in resolveType.
		if (tdsType == 106 || tdsType == 108){
			writer.writeByte(this.maxPrecision);
			writer.writeByte(this.scale);
		}

		// write time scale for datetime2, time and datetimeoffset
		if (tdsType == 42 || tdsType == 41 || tdsType == 43) {
			writer.writeByte(this.scale);
		}

		// character types are followed by their collation
		if (context.getTdsVersion() >= 2
			&& (tdsType == -81 || tdsType == -89 || tdsType == 35 || tdsType == -17 || tdsType == -25 || tdsType == 99)) {
			// Only the character codes carry a collation, and only from protocol 2 on. It is the
			// connection's default collation, not the converter's.
			writer.writeCollation(context.getDefaultCollation());
		}

		if (hasValue()) {
			// Write out actual data.
			switch (tdsType) {
				case -91:
				case -83:
					// Binary data under a MAX marker goes as PLP, either from the stream with its
					// declared length or from the byte array with actualLength. Otherwise a 2-byte
					// length precedes the data.
					if (maxLength == LENGTH_MARKER_MAX) {
						if (value.getType() == 14) {
							writer.writePlpStream(value.getBinaryStream(), streamLength(value.getBinaryStream()), false);
						}
						else {
							writer.writePlpBytes(value.getBytes(), actualLength, false);
						}
					}
					else
					{
						if (value.getType() == 14) {
							writer.writeShortLengthBinaryStream(value.getBinaryStream(), streamLength(value.getBinaryStream()));
						}
						else {
							writer.writeShort(actualLength);
							writer.writeBytes(value.getBytes());
						}
					}
					break;

				case -89:
					// varchar sends the pre-encoded byteData, or kind-2 bytes, unchanged. Strings,
					// readers and ascii streams are encoded by the writer with the parameter's
					// converter, or else the connection default. Afterwards the writer's converter
					// is set back to the unicode converter, which the nvarchar and xml branches
					// rely on.
					if (maxLength == LENGTH_MARKER_MAX) {
						if (byteData != null) {
							writer.writePlpBytes(byteData, actualLength, false);
						}
						else if (value.getType() == 2) {
							writer.writePlpBytes(value.getBytes(), actualLength, false);
						}
						else {
							if(null!=converter)
								writer.converter = converter;
							else
								writer.converter = context.defaultConverter;
							if (value.getType() == 10)
								writer.writePlpString(value.getString(), -1, true);
							else if (value.getType() == 18)
								writer.writePlpReader(value.getCharacterStream(), readerLength(value.getCharacterStream()), true);
							else {
								writer.writePlpStream(value.getAsciiStream(), streamLength(value.getAsciiStream()), true);
							}
							writer.converter = context.unicodeConverter;
						}
					}
					else {
						if (byteData != null) {
							// write length
							writer.writeShort(actualLength);
							// write encoded data
							writer.writeBytes(byteData, 0, actualLength);
						}
						else if (value.getType() == 2) {
							// write length
							writer.writeShort(actualLength);
							writer.writeBytes(value.getBytes(), 0, actualLength);
						}
						else {
							if(null!=converter)
								writer.converter = converter;
							else
								writer.converter = context.defaultConverter;
							if (value.getType() == 10)
								writer.writeCharString(value.getString());
							else if (value.getType() == 18)
								writer.writeShortLengthReader(value.getCharacterStream(), readerLength(value.getCharacterStream()));
							else {
								writer.writeShortLengthTextStream(value.getAsciiStream(), streamLength(value.getAsciiStream()));
							}
							writer.converter = context.unicodeConverter;
						}
					}
					break;

				case -25 :
					// nvarchar strings, ascii streams and readers go as PLP under the MAX marker,
					// and otherwise with a 2-byte length.
					if(maxLength == LENGTH_MARKER_MAX) {
						writer.converter = context.unicodeConverter;
						if (value.getType() == 10) {
							writer.writePlpString(value.getString(), -1, true);
						}
						else if(value.getType() == 15) {
							writer.writePlpStream(value.getAsciiStream(), streamLength(value.getAsciiStream()), true);
						}
						else {
							writer.writePlpReader(value.getCharacterStream(), readerLength(value.getCharacterStream()), true);
						}
					}
					else {
						if(value.getType() == 10){
							writer.writeUnicodeString(value.getString());
						}
						else if(value.getType() == 15) {
							writer.writeShortLengthTextStream(value.getAsciiStream(), streamLength(value.getAsciiStream()));
						}
						else {
							writer.writeShortLengthReader(value.getCharacterStream(), readerLength(value.getCharacterStream()));
						}
					}
					break;

				case -15:
				{
					// xml is always sent as PLP. A string passes its character count as the
					// length, and streams and readers pass their declared lengths.
					writer.converter = context.unicodeConverter;
					if (value.getType() == 15) {
						writer.writePlpStream(value.getAsciiStream(), streamLength(value.getAsciiStream()), true);
						break;
					}
					if (value.getType() == 14) {
						writer.writePlpStream(value.getBinaryStream(), streamLength(value.getBinaryStream()), false);
						break;
					}
					if (value.getType() == 18) {
						writer.writePlpReader(value.getCharacterStream(), readerLength(value.getCharacterStream()), true);
						break;
					}
					String xml = value.getString();
					writer.writePlpString(xml, xml.length(), true);
					break;
				}

				case 34 :
					// image and text carry a 4-byte length. text follows the same order as
					// varchar: byteData first, then kind-2 bytes, then encoding by the writer.
					if(value.getType() == 14) {
						writer.writeLongLengthBinaryStream(value.getBinaryStream(), streamLength(value.getBinaryStream()));
					}
					else
					{
						// write length
						writer.writeInt(actualLength);
						// write data
						writer.writeBytes(value.getBytes());
					}
					break;

				case 35 :
					if (byteData != null) {
						// write length
						writer.writeInt(actualLength);
						// write encoded data
						writer.writeBytes(byteData, 0, actualLength);
					}
					else if (value.getType() == 2) {
						// write length
						writer.writeInt(actualLength);
						writer.writeBytes(value.getBytes(), 0, actualLength);
					}
					else {
						if(null!=converter)
							writer.converter = converter;
						else
							writer.converter = context.defaultConverter;
						if (value.getType() == 10)
							writer.writeTextString(value.getString());
						else if (value.getType() == 18)
							writer.writeLongLengthReader(value.getCharacterStream(), readerLength(value.getCharacterStream()));
						else {
							writer.writeLongLengthTextStream(value.getAsciiStream(), streamLength(value.getAsciiStream()));
						}
						writer.converter = context.unicodeConverter;
					}
					break;
				case 38 :
					// write out actual length
					writer.writeByte(actualLength);

					// Variable-length integers write a length byte and then that many bytes. A
					// tinyint is held as a short and cast to one byte, so 200 is sent as 0xC8.
					if (actualLength == 1) {
						writer.writeByte((byte) value.getShort());
					}
					else if (actualLength == 2) {
						writer.writeShort(value.getShort());
					}
					else if (actualLength == 4) {
						writer.writeInt(value.getInteger());
					}
					else if (actualLength == 8) {
						writer.writeLong(value.getLong());
					}
					else {
						UtilDebug.assertCondition("Unexpected TDS_INTN actualLength defined", actualLength == 0);
					}

					break;

				case 40 :
					{
						// DATE data type is 3 bytes
						byte[] tempDate = new byte[3];
						boolean forced = false;
						// date is always 3 bytes. time, datetime2 and datetimeoffset use
						// actualLength bytes computed from the scale in resolveType, so scale and
						// actualLength must agree. datetimeoffset is encoded from the value's
						// text.
						DateTimeEncoder.encodeDate(value.getDateTime(), forced, tempDate);
						// write datalength
						writer.writeByte(3);
						// write the actual data value
						writer.writeBytes(tempDate);
					}
					break;
				case 41 :
					{
						byte[] tempTime = new byte[actualLength];
						boolean forced = false;
						DateTimeEncoder.encodeTime(value.getDateTime(), scale, actualLength, forced, tempTime);
						// write datalength
						writer.writeByte(actualLength);
						// write the actual data value
						writer.writeBytes(tempTime);
					}
					break;
				case 42 :
					{
						byte[] tempDate = new byte[actualLength];
						DateTimeEncoder.encodeDateTime2(value.getDateTime(), scale, actualLength, tempDate);
						// write datalength
						writer.writeByte(actualLength);
						// write the actual data value
						writer.writeBytes(tempDate);
					}
					break;
				case 43 :
					{
						byte[] tempDto = new byte[actualLength];
						DateTimeEncoder.encodeDateTimeOffset(value.getStringValue(-1, exceptions), scale, actualLength, tempDto);
						// write datalength
						writer.writeByte(actualLength);
						// write the actual data value
						writer.writeBytes(tempDto);
					}
					break;
				case 48 :
					// Codes 48, 52, 56, 62 and 127 are written with no length prefix, matching
					// writeLength, which writes nothing for them.
					writer.writeByte(value.toByte(exceptions));
					break;
				case 52 :
					writer.writeShort(value.getShort());
					break;
				case 56 :
					writer.writeInt(value.getInteger());
					break;
				case 62 :
					writer.writeDouble(value.getDouble());
					break;
				case 99 :
					if(value.getType() == 10){
						writer.writeUnicodeTextString(value.getString());
					}
					else if(value.getType() == 15) {
						writer.writeLongLengthTextStream(value.getAsciiStream(), streamLength(value.getAsciiStream()));
					}
					else {
						writer.writeLongLengthReader(value.getCharacterStream(), readerLength(value.getCharacterStream()));
					}
					break;
				case 104 :
					writer.writeByte(1);
					// write value (true: 1, false: 0)
					writer.writeByte(value.getBoolean()?1:0);
					break;
				case 106 :
				case 108 :
				{
					// The magnitude is the unscaled value. For -12.34 the sign byte is 0, and 1234
					// = 0x04D2 gives bytes [0x04, 0xD2], which are reversed to [0xD2, 0x04] and
					// zero-padded to 16. toByteArray adds a leading zero byte when the top bit is
					// set, so a magnitude that uses all 128 bits needs 17 bytes and throws 7013.
					BigDecimal val = value.getBigDecimal();
					// write out actual length
					writer.writeByte(actualLength);
					// write the sign
					writer.writeByte(val.signum() == -1 ? 0 : 1);
					// the magnitude is written unsigned
					BigDecimal absVal = val.abs();
					byte[] dec = absVal.movePointRight(absVal.scale()).toBigInteger().toByteArray();
					// To write as little-endian, all bytes are reversed in place.
					ByteArrayUtil.reverse(dec);
					if (dec.length > 16) {
						throw exceptions.createException(7013, new String[]{val.toString()});
					}
					byte[] target = ByteArrayUtil.filledArray(16, 0);
					System.arraycopy(dec, 0, target, 0, dec.length);
					writer.writeBytes(target);
					break;
				}
				case 109 :
					// write out actual length
					writer.writeByte(actualLength);
					if(actualLength==4)
						writer.writeFloat(value.getFloat());
					else if(actualLength==8)
						writer.writeDouble(value.getDouble());
					else{
						UtilDebug.assertCondition("Unexpected TDS_FLTN actualLength defined", false);
					}
					break;
				case 111 :
				{
					// DATETIME data type is 8 bytes
					int[] time = DateTimeEncoder.encodeDateTime(value.getDateTime());
					// write datalength
					writer.writeByte(actualLength);
					// write the actual data value
					writer.writeInt(time[0]);
					// datetime is written as two 4-byte ints from encodeDateTime, after a length
					// byte that holds actualLength, normally 8.
					writer.writeInt(time[1]);
					break;
				}
				case 127 :
					writer.writeLong(value.getLong());
					break;

				default :
					UtilDebug.assertCondition("Unexpected tdsType", false);
					break;
			}
		}
		else if ((maxLength == LENGTH_MARKER_MAX &&
				(tdsType == -89 || tdsType == -25 || tdsType == -91)) ||
				tdsType == -15)
		{
			// null of a MAX type
			writer.writeLong(-1L);
		}
		else if (tdsType != 42 && tdsType != 40 &&
				tdsType != 41 && tdsType != 43) {
			// A null of a non-date type writes actualLength through writeLength. A -1 under
			// varchar goes out as the 2-byte 0xFFFF, and code 38 gets a 0 length byte. MAX types
			// and xml have already received their 8-byte -1 in the branch before.
			writeLength(writer, actualLength);
		}
		else {
			// The date and time codes write their null length as one byte, normally 0, because
			// writeLength writes nothing for them.
			writer.writeByte(actualLength);
		}
	}

	/**
	 * Writes the value length of the parameter in the TDS stream.
	 */
	private void writeLength(SQLServerByteOrderedDataWriter writer, int length) throws TdsException {
		// The length may be a byte, short or int, depending on the type.
		// Fixed length types write out no data.

		switch (tdsType) {

			// Called with maxLength for the type info and with actualLength for a null value.
			// Under code -25, maxLength 8000 is written as the 2-byte value 8000 for
			// nvarchar(4000), and the MAX marker 65535 goes out as 0xFFFF.
			case -91 :
			case -89 :
			case -83 :
				writer.writeShort(length);
				break;

			case -25 :
				writer.writeShort(length);
				break;

			case -15 :
				// xml writes a single 0 byte as its type info and ignores the length.
				writer.writeByte(0);
				break;

			case 34 :
			case 35 :
				writer.writeInt(length);
				break;

			case 38 :
			case 104 :
			case 106 :
			case 108 :
			case 109 :
			case 111 :
				//Byte length
				writer.writeByte(length);
				break;

			case 40 :
			case 41 :
			case 42 :
			case 43 :
			case 48 :
			case 50 :
			case 52 :
			case 56 :
			case 61 :
			case 62 :
			case 127 :
				//Doesn't need to write anything for fixed types.
				break;

			case 99 :
				writer.writeInt(length);
				break;

			default:
				UtilDebug.assertCondition("Unexpected tdsType", false);
				break;
		}
	}

	final boolean isTypeChanged() {
		// Compares the current typeId with the one that saveType stored, so callers can detect a
		// type change between executions. previousTypeId starts at 0, which is BIT_INDEX, so a
		// first bind as bit reports no change even before saveType has run.
		if (previousTypeId != typeId) {
			return true;
		}
		else {
			return false;
		}
	}

	final void saveType() {
		previousTypeId = typeId;
	}

	private int streamLength(InputStream stream) throws SQLException {
		// The length comes from the SizedInputStream or SizedReader wrapper and is cast to int.
		// The stream must be such a wrapper; it is not read here.
		return (int) ((SizedInputStream) stream).getLength();
	}

	private int readerLength(Reader reader) throws SQLException {
		return (int) ((SizedReader) reader).getLength();
	}

	/**
	 * Formats a BigDecimal without exponent notation.
	 * A private buffer is used for assembly.
	 *
	 * @param inValue The BigDecimal to be formatted
	 * @return String A formatted String for the content of inValue
	 */
	final String formatDecimal(BigDecimal inValue) {

		// not in exponent format..we are all set
		String oldValue = inValue.toString();
		// Only exponent forms are rebuilt. A negative scale is made exact by setScale(0), so 1E+3
		// becomes 1000 and returns "1000". For a positive scale, the point is placed
		// digits.length() - scale characters from the left. 1.23E-10 has digits "123" and scale
		// 12, so decPointPos is -9 and the result is "0." followed by nine zeros and "123".
		if (oldValue.indexOf('E') == -1) {
			return oldValue;
		}

		// a negative scale is turned into scale 0
		BigDecimal roundedValue = (inValue.scale() >= 0 ? inValue : inValue.setScale(0));

		// construct a new String without exponent format
		int scale = roundedValue.scale();
		if (scale == 0) {
			return roundedValue.unscaledValue().toString();
		}

		String digits = (roundedValue.unscaledValue().abs()).toString();
		int sign = roundedValue.signum();

		// place the decimal point
		int decPointPos = digits.length() - scale;
		if (decPointPos == 0) {
			return (sign < 0 ? "-0." : "0.") + digits;
		}
		else if (decPointPos > 0) {
			decimalBuffer.setLength(0); // clears the buffer
			decimalBuffer.append(digits);
			decimalBuffer.insert(decPointPos, '.');
			if (sign < 0) {
				decimalBuffer.insert(0, '-');
			}
			return decimalBuffer.toString();
		}
		else {
			decimalBuffer.setLength(0); // clears the buffer
			decimalBuffer.ensureCapacity(3 - decPointPos + digits.length());
			decimalBuffer.append(sign < 0 ? "-0." : "0.");
			for (int i = 0; i < -decPointPos; i++) {
				decimalBuffer.append('0');
			}
			decimalBuffer.append(digits);
			return decimalBuffer.toString();
		}
	}

	/**
	 * Returns the current value if it has the requested type, otherwise
	 * creates a new one.
	 * @param dataValueType expected BaseDataValue type
	 * @return BaseDataValue
	 */
	private BaseDataValue getOrCreateValue(int dataValueType) {
		// Reuses the current holder when its kind matches, so a rebind overwrites the same object;
		// otherwise the connection creates a new parameter-kind holder. The result becomes the
		// parameter's value only when the caller assigns it.
		if (value != null && value.getType() == dataValueType) {
			return value;
		}
		else {
			return context.connection.implConnection.createDataValue(dataValueType, BaseDataValueKind.PARAMETER);
		}
	}

	public void setFractionScale(int fractionScale) {
		// fractionScale and declaredLength are set from outside and read by resolveSqlType,
		// toBytes and writeTypeInfo. The value itself never recomputes them.
		this.fractionScale = fractionScale;
	}

	public int getFractionScale() {
		return fractionScale;
	}

	public void setDeclaredLength(int declaredLength) {
		this.declaredLength = declaredLength;
	}

	public int getDeclaredLength() {
		return declaredLength;
	}

	public String getSqlTypeString() {
		return sqlTypeString;
	}

	public String getParamName() {
		return paramName;
	}

	public void setCryptoMetadata(CryptoMetadata metadata) {
		// Crypto metadata must be set before binding, because resolveSqlType already reads it.
		// writeBinaryParam, the toBytes errors and writeCryptoMetadata read it later.
		cryptoMetadata = metadata;
	}

	public CryptoMetadata getCryptoMetadata() {
		return cryptoMetadata;
	}

	private void writeCryptoMetadata(SQLServerByteOrderedDataWriter writer) throws TdsException {

		// Only the first key's identifiers are written; nothing is written without crypto metadata.
		if (cryptoMetadata != null) {
			writer.writeByte(cryptoMetadata.getEncryptionAlgorithm());
			writer.writeByte(cryptoMetadata.getEncryptionType());
			writer.writeInt(cryptoMetadata.getKeyInfo().getKeys().get(0).getDatabaseId());
			writer.writeInt(cryptoMetadata.getKeyInfo().getKeys().get(0).getKeyId());
			writer.writeInt(cryptoMetadata.getKeyInfo().getKeys().get(0).getKeyVersion());
			writer.writeBytes(cryptoMetadata.getKeyInfo().getKeys().get(0).getMetadataVersion());
			writer.writeByte(cryptoMetadata.getNormalizationVersion());
		}

	}

	public void writeBinaryParam(byte[] value, SQLServerByteOrderedDataWriter writer) throws TdsException,
			SQLException {
		// The value is sent as varbinary whatever its declared type. The order is: status 8, or 9
		// for output, then type -91, then the encrypted bytes through writeLobData, then the
		// declared type info from writeTypeInfo, and finally the crypto metadata. If encryption
		// throws, the writer is reset before the exception is rethrown. A null value skips
		// encryption and writes null type info.
		writeName(writer);
		// status flags
		writer.writeByte(isOutput ? 9 : 8);
		writer.writeByte(-91);

		if (value != null) {
			try {
				byte[] encrypted = ColumnEncryption.encrypt(value, cryptoMetadata, context);
				actualLength = encrypted.length;
				writeLobData(encrypted, writer);
				writeTypeInfo(writer, false);
			}
			catch (SQLException e) {
				writer.reset();
				throw e;
			}
		}
		else {
			writeLobData(null, writer);
			writeTypeInfo(writer, true);
		}

		writeCryptoMetadata(writer);
	}

	private void writeName(SQLServerByteOrderedDataWriter writer) throws TdsException {
		// The length byte counts the characters of the name, including '@', so "@P3" writes 3 and
		// then the name. Positional parameters whose names are not derived are sent unnamed, with
		// a 0 length byte.
		if (isLookupOnly || this.isNameDerived ) {
			writer.writeByte(paramName.length()); //len of name
			writer.writeString(paramName);
		}
		else
			writer.writeByte(0); //unnamed
	}


	private void writeLobData(byte[] value, SQLServerByteOrderedDataWriter writer) throws TdsException {

		// Writes a header and then the data. A value of up to 8000 bytes gets a 2-byte max length
		// of 8000 and a 2-byte data length. With maxNTextLength at Integer.MAX_VALUE, every longer
		// array counts as large: 0xFFFF, an 8-byte total length, one 4-byte chunk length with the
		// data, and a 4-byte 0 terminator. For example, 10000 bytes write -1, 10000L, 10000, the
		// bytes, and 0.
		long length = 0;

		if( value != null )
		{
			length = value.length;
		}
		boolean isVarchar = (length <= SHORT_LENGTH_LIMIT);
		boolean isLarge = false;

		if (!isVarchar) {
			isLarge = (length <= maxNTextLength);
		}

		if(null!=userTypeName)
		{
			userTypeName=userTypeName.toUpperCase();
		}

		// output parameters of MAX or long declared types are sent as large values
		if(isVarchar)
		{
			// Outputs whose declared type is a MAX name, or whose declared length is close to the
			// short limit, are sent as large even when small. The thresholds are above 3900 for
			// nvarchar and nchar, and above 7900 for char, varchar, binary and varbinary. For
			// example, NVARCHAR declared 4000 qualifies and 3900 does not.
			if(isOutput &&
					null!=userTypeName &&
					(userTypeName.equals(VARCHAR_MAX_NAME) ||
					userTypeName.equals(VARBINARY_MAX_NAME) ||
						userTypeName.equals(NVARCHAR_MAX_NAME) ||
							(((userTypeName.equals(NVARCHAR_NAME) || userTypeName.equals(NCHAR_NAME) ) && declaredLength > (NVARCHAR_MAX_LENGTH-100)) ||
					((userTypeName.equals(CHAR_NAME) || userTypeName.equals(VARCHAR_NAME) || userTypeName.equals(BINARY_NAME) || userTypeName.equals(VARBINARY_NAME)) &&  declaredLength > (VARCHAR_MAX_LENGTH-100) ))))
			{
				isVarchar = false;
				isLarge = true;
			}
		}

		if( isVarchar )
		{
			writer.writeShort(VARCHAR_MAX_LENGTH);
		}
		else if (isLarge)
		{
			writer.writeShort(-1);
		}
		else
		{
			writer.writeInt(maxBinaryLength);
		}

		if( value == null )
		{
			// A large output null writes an 8-byte length of 0 and a 4-byte 0. Every other null
			// writes a 2-byte -1. A non-null empty large value writes its 0 length and the
			// terminator, with no chunk.
			if (isLarge && isOutput)
			{
				writer.writeLong(length);
				writer.writeInt(0);
			}
			else
			{
				writer.writeShort(-1);
			}
		}
		else
		{

			if( isVarchar )
			{
				writer.writeShort((int)length);
			}
			else if( isLarge )
			{
				writer.writeLong(length);
			}
			else
			{
				writer.writeInt((int)length);
			}

			if( length != 0 )
			{
				if (isLarge)
				{
					writer.writeInt((int)length);
				}
				writer.writeBytes(value); //write the data.
			}
			if (isLarge)
			{
				// terminator
				writer.writeInt(0);
			}
		}
	}

	/**
	 * Sub-method for writeBinaryParam. Writes the type information
	 * of the parameter's sql type.
	 *
	 * @param writer the buffer writes are done into
	 * @param isNull whether the value is null
	 * @throws SQLException
	 * @throws TdsException
	 */
	private void writeTypeInfo(SQLServerByteOrderedDataWriter writer, boolean isNull) throws SQLException, TdsException {
		// Writes the declared type info after the encrypted varbinary data. It switches on sqlType
		// from resolveSqlType and uses length as toBytes left it: the character count for strings,
		// the byte count for byte arrays and non-Unicode streams. writeDefaultLength writes a zero
		// length as 1, and casting the MAX limits to short gives 0xFFFF.
		switch (sqlType) {
			case Types.LONGNVARCHAR :
			case Types.NVARCHAR :
				writer.writeByte(-25);
				// nvarchar lengths are byte counts, twice the characters. An output null declared
				// 50 writes 100, an input null with length 0 writes 1, and a value over 8000
				// writes the MAX limit.
				if (isNull) {
					if (isOutput) {
						if (maxLength == LENGTH_MARKER_MAX) {
							writer.writeShort((short) maxLobLength);
						}
						else {
							writer.writeShort((short) (declaredLength * 2));
						}
					}
					else {
						writer.writeShort((short) (length != 0 ? length * 2 : 1));
					}
				}
				else if (length > SHORT_LENGTH_LIMIT) {
					writer.writeShort((short) maxLobLength);
				}
				else {
					writeDefaultLength(writer);
				}
				writer.writeCollation(context.getDefaultCollation());
				break;
			case Types.NCHAR :
				writer.writeByte(-17);
				if (isNull) {
					if (isOutput) {
						writer.writeShort((short) (declaredLength * 2));
					}
					else {
						writer.writeShort((short) (0 != length ? length * 2 : 1));
					}
				}
				else if (length > SHORT_LENGTH_LIMIT) {
					writer.writeShort((short) maxLobLength);
				}
				else {
					writer.writeShort((short) length);
				}
				writer.writeCollation(context.getDefaultCollation());
				break;
			case Types.BIT :
				writer.writeByte(104);
				writer.writeByte(1);
				break;
			case Types.TINYINT :
				writer.writeByte(38);
				writer.writeByte(1);
				break;
			case Types.BIGINT :
				writer.writeByte(38);
				writer.writeByte(8);
				break;
			case Types.LONGVARBINARY :
			case Types.VARBINARY :
				writer.writeByte(-91);
				if (isOutput) {
					if (maxLength == LENGTH_MARKER_MAX) {
						writer.writeShort((short) maxNTextLength);
						break;
					}
					writer.writeShort((short) declaredLength);
					break;
				}
				writeDefaultLength(writer);
				break;
			case Types.BINARY :
				writer.writeByte(-83);
				if (isNull) {
					if (isOutput) {
						writer.writeShort((short) declaredLength);
						break;
					}
					writeDefaultLength(writer);
					break;
				}
				writer.writeShort((short) length);
				break;
			case Types.LONGVARCHAR :
			case Types.VARCHAR :
				// A VARCHAR carrying code 36 is an encrypted uniqueidentifier: type 36 with length
				// 16, or, for a null, the length or 1.
				if (tdsType == 36) {
					writer.writeByte(36);
					if (isNull) {
						writer.writeByte((byte) (length != 0 ? length : 1));
						break;
					}
					writer.writeByte(16);
					break;
				}
				// sqlTypeName holds the TYPE_NAMES entry, so "nvarchar(max)" upper-cases to
				// NVARCHAR_MAX_NAME and selects -25. An output's name ends in " OUTPUT", so it
				// does not match and takes -89.
				if (NVARCHAR_MAX_NAME.equals(sqlTypeName.toUpperCase())) {
					writer.writeByte(-25);
				}
				else {
					writer.writeByte(-89);
				}
				if (isNull) {
					if (isOutput) {
						if (maxLength == LENGTH_MARKER_MAX) {
							writer.writeShort((short) maxLobLength);
						}
						else {
							writer.writeShort((short) declaredLength);
						}
					}
					else {
						writeDefaultLength(writer);
					}
				}
				else if (length > SHORT_LENGTH_LIMIT) {
					writer.writeShort((short) maxLobLength);
				}
				else {
					writeDefaultLength(writer);
				}
				writer.writeCollation(context.getDefaultCollation());
				break;
			case Types.CHAR :
				writer.writeByte(-81);
				if (isNull) {
					if (isOutput) {
						writer.writeShort((short) declaredLength);
					}
					else {
						writeDefaultLength(writer);
					}
				}
				else {
					writer.writeShort((short) length);
				}
				writer.writeCollation(context.getDefaultCollation());
				break;
			case Types.NUMERIC :
			case Types.DECIMAL :
				// Codes 60, 122 and 110 are the money types. They are written as 110 with 8 bytes
				// for 60 and 4 otherwise. Everything else is written as 108 with 17 bytes, then
				// the precision (an input null prefers a non-zero length over declaredLength),
				// then fractionScale.
				if (tdsType != 60 && tdsType != 122 && tdsType != 110) {
					writer.writeByte(108);
					writer.writeByte(17);
					if (isNull && !isOutput) {
						writer.writeByte((byte) (length != 0 ? length : declaredLength));
					}
					else {
						writer.writeByte((byte) declaredLength);
					}
					writer.writeByte((byte) fractionScale); //scale
					break;
				}
				// money types
				writer.writeByte(110);
				writer.writeByte((byte) (tdsType == 60 ? 8 : 4));
				break;
			case Types.INTEGER :
				writer.writeByte(38);
				writer.writeByte(4);
				break;
			case Types.SMALLINT :
				writer.writeByte(38);
				writer.writeByte(2);
				break;
			case Types.REAL :
				writer.writeByte(109);
				writer.writeByte(4);
				break;
			case Types.DOUBLE :
				writer.writeByte(109);
				writer.writeByte(8);
				break;
			case Types.DATE :
				writer.writeByte(40);
				break;
			case Types.TIME :
				writer.writeByte(41);
				writer.writeByte(fractionScale);
				break;
			case Types.TIMESTAMP :
				// TIMESTAMP type info follows the code that resolveSqlType left. 58 is written as
				// 111 with 4 bytes, 111 as 111 with 8, and 42 and 43 with fractionScale; any other
				// code writes nothing.
				if (tdsType == 58) {
					writer.writeByte(111);
					writer.writeByte(4);
					break;
				}
				if (tdsType == 111) {
					writer.writeByte(111);
					writer.writeByte(8);
					break;
				}
				if (tdsType == 42) {
					writer.writeByte(42);
					writer.writeByte(fractionScale);
					break;
				}
				if (tdsType == 43) {
					writer.writeByte(43);
					writer.writeByte(fractionScale);
				}
				break;
			case Types.BLOB :
				// Blob, clob and nclob write type info only for the codes checked, and any other
				// code writes nothing. An unsupported sqlType throws 7046 below.
				if (tdsType == -83) {
					writeTypeByte(writer, (byte) -83);
					break;
				}
				if (tdsType == -91) {
					writeTypeByte(writer, (byte) -91);
				}
				break;
			case Types.CLOB :
				if (tdsType == -89) {
					writeTypeByte(writer, (byte) -89);
					writer.writeCollation(context.getDefaultCollation());
				}
				break;
			case Types.NCLOB :
				if (tdsType == -25) {
					writer.writeByte(-25);
					writer.writeShort((short) (length != 0 ? length * 2 : 1));
					writer.writeCollation(context.getDefaultCollation());
				}
				break;
			default:
				throw context.connection.getExceptions().createException(7046);

		}
	}

	private void writeDefaultLength(SQLServerByteOrderedDataWriter writer) throws TdsException {
		writer.writeShort((short) (length != 0 ? length : 1));
	}

	private void writeTypeByte(SQLServerByteOrderedDataWriter writer, byte val) throws TdsException {
		writer.writeByte(val);
		writeDefaultLength(writer);
	}

	public byte[] toBytes() throws SQLException {

		byte[] stream= null;
		// A NULL sets no length: none is kept from the value of an earlier execution.
		length = 0;
		// Produces the plaintext bytes for encryption from the value kind; this local typeId is
		// that kind, not the TYPE_NAMES index. A null value yields null. Numeric kinds widen to an
		// 8-byte little-endian long, so a byte 0xFF becomes 255 and true becomes 1; a real takes 4
		// bytes.
		int typeId=value.getType();

		switch (typeId) {
			case -999:
			case 2:
				stream = value.getBytes();
				if (stream == null) {
					return stream;
				}
				length = stream.length;
				if (maxTextLength < length) {
					throw context.connection.getExceptions().createException(7075, new String[]{cryptoMetadata.getName(), String.valueOf(maxTextLength)});
				}
				break;
			case 1:
				stream=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getByte() & 0xff).array();
				break;
			case 3:
				if(hasValue())
				{
					stream=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getShort()).array();
				}
				break;
			case 4:
				if(hasValue())
				{
					stream=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getInteger()).array();
				}
				break;
			case 5:
				if(hasValue())
				{
					stream=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getLong()).array();
				}
				break;
			case 6:
				if(hasValue())
				{
					stream=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value.getFloat()).array();
				}
				break;
			case 7:
				if(hasValue())
				{
					stream=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value.getDouble()).array();
				}
				break;
			case 8:
			{
				// Decimals are rounded HALF_UP to fractionScale and encoded without the scale and
				// length bytes of encodeDecimal. For example, 123.456 at fractionScale 2 becomes
				// 123.46, whose unscaled value 12346 is 0x303A, so the stream is sign 1 followed
				// by 0x3A, 0x30. Its five digits exceed a declaredLength of 4 and throw 7075.
				BigDecimal moneyVal = value.getBigDecimal();
				if(null == moneyVal){
					return stream;
				}

				if (this.tdsType != 60 && this.tdsType != 122) {
					BigDecimal bigValue = moneyVal.setScale(fractionScale,RoundingMode.HALF_UP);
					String fv=bigValue.abs().toPlainString();
					// The precision check counts every digit of the plain string: "123.45" and
					// "-123.45" both count 5. A count above declaredLength throws 7075.
					length = fv.indexOf('.') > -1 ? fv.length() - 1 : fv.length();

					byte[] bytes= encodeDecimal(bigValue,bigValue.scale());

					// skip the scale and length bytes
					stream=new byte[bytes.length-2];
					System.arraycopy(bytes, 2,stream,0,bytes.length-2);
					scale = bigValue.scale();
					if(declaredLength < length)
						throw context.connection.getExceptions().createException(7075, new String[]{cryptoMetadata.getName(),String.valueOf(declaredLength)});
					break;
				}
				// money is sent as its value times 10000, high half first
				int leftoverPrecision = Math.max(moneyVal.precision() - moneyVal.scale(), 0) + 4;
				long longvalue = moneyVal.multiply(BigDecimal.valueOf(10000L),
						new MathContext(leftoverPrecision, RoundingMode.HALF_UP)).longValue();
				ByteBuffer bBuffer  = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
				bBuffer.putInt((int)(longvalue >> 32)).array();
				bBuffer.putInt((int)longvalue).array();
				stream = bBuffer.array();
				break;
			}
			case 9:
				if(hasValue())
				{
					stream=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getBoolean()?1L:0L).array();
				}
				break;
			case 10:
			{
				String stVal=value.getString();
				if(null == stVal)
					return stream;

				// length is the character count, not the encoded byte count. writeTypeInfo doubles
				// it for the Unicode types.
				length = stVal.length();

				if(this.tdsType == 36)
				{
					try
					{
						// The UUID is written as uniqueidentifier stores it: its first three
						// groups little-endian, then its last eight bytes in order.
						stream = uuidToBytes(UUID.fromString(stVal));
						break;
					}
					catch (Exception e) {
						throw context.connection.getExceptions().createException(7076, new String[]{cryptoMetadata.getName(),"STRING", "UNIQUE IDENTIFIER"});
					}
				}
				// Unicode types are encoded as UTF-16LE, and varchar, 39 and 47 with the
				// parameter's converter, else the connection's. For any other type the result
				// is null.
				if(this.tdsType != -25 && this.tdsType != -17 && -16 != typeId)
				{
					if(this.tdsType != 39 && this.tdsType != 47 && this.tdsType != -89)
						break;
					stream=encodeText(stVal);
					break;
				}
				try
				{
					stream=UtilBytes.encode("UTF-16LE",stVal.toCharArray());
					break;
				}
				catch (UnsupportedEncodingException e)
				{
					throw utf16Error();
				}
			}
			case 13:
			{
				DateTimeValue dateTime = value.getDateTime();
				if (dateTime == null)
					return stream;

				// The DateTimeValue is encoded at fractionScale by the resolved code, with 58 as
				// smalldatetime. Any unlisted code leaves the result null.
				switch (this.tdsType) {
					case 40:
						stream = new byte[3];
						DateTimeEncoder.encodeDate(dateTime, false, stream);
						break;
					// The time types are encoded at the scale that writeTypeInfo declares.
					case 41:
						stream = new byte[TdsConstants.TIME_LENGTHS[fractionScale]];
						DateTimeEncoder.encodeTime(dateTime, fractionScale, stream.length, false, stream);
						break;
					case 42:
						stream = DateTimeEncoder.encodeDateTime2Bytes(dateTime, fractionScale);
						break;
					case 43:
						stream = DateTimeEncoder.encodeDateTimeOffsetBytes(value.getStringValue(-1, exceptions), fractionScale);
						break;
					case 58:
						stream = DateTimeEncoder.smallDateTimeToBytes(DateTimeEncoder.encodeSmallDateTime(dateTime, false));
						break;
					case 111:
						stream = DateTimeEncoder.dateTimeToBytes(DateTimeEncoder.encodeDateTime(dateTime));
						break;
					default:
						break;
				}
				break;
			}
			// Streams are read fully into memory by readStreamBytes, which also records their
			// length.
			case 14:
				return readStreamBytes(14, typeId);
			case 15:
				return readStreamBytes(15, typeId);
			case 18:
			{
				// A reader is turned into a string and then encoded like a string; unlike the
				// string case, length is not set.
				String characterValue = value.getStringValue(-1, exceptions);
				if (characterValue == null)
					return stream;
				if(this.tdsType != -25 && this.tdsType != -17 && -16 != typeId)
				{
					if(this.tdsType != 39 && this.tdsType != 47 && this.tdsType != -89)
						break;
					stream=encodeText(characterValue);
					break;
				}
				try
				{
					stream=UtilBytes.encode("UTF-16LE",characterValue.toCharArray());
					break;
				}
				catch (UnsupportedEncodingException e)
				{
					throw utf16Error();
				}
			}
			default:
				throw context.connection.getExceptions().createException(7046);

		}

		return stream;

	}

	private byte[] readStreamBytes(int streamTypeId, int typeId) throws SQLException
	{
		byte[] bytes = null;
		// Unicode targets read the stream as a string and encode it as UTF-16LE, without setting
		// length. Other targets read exactly the SizedInputStream's declared length with
		// readFully, so a shorter stream fails with an IOException that is converted to a
		// SQLException. length is set to that declared length.
		if(this.tdsType == -25 || this.tdsType == -17 || -16 == typeId)
		{
			try
			{
				String stVal = value.getStringValue(-1, exceptions);
				if(stVal != null)
					return UtilBytes.encode("UTF-16LE",stVal.toCharArray());
				return bytes;
			}
			catch (UnsupportedEncodingException e)
			{
				throw utf16Error();
			}
		}

		InputStream stream = null;

		if(streamTypeId == 14)
			stream =  value.getBinaryStream();
		else if(streamTypeId == 15)
			stream =  value.getAsciiStream();

		if(stream == null)
			return bytes;

		length=(int) ((SizedInputStream) stream).getLength();

		DataInputStream dataStream= new DataInputStream(stream);
		byte[] data=new byte[length];
		try
		{
			dataStream.readFully(data);
		}
		catch (IOException e)
		{
			throw exceptions.toSQLException(e);
		}

		return data;
	}

	private byte[] encodeText(String text) throws SQLException {
		// Uses the parameter's converter, or else the connection default, and turns an encoding
		// failure into a SQLException.
		try {
			return (converter != null ? converter : context.defaultConverter).encode(text);
		}
		catch (TdsException e) {
			throw exceptions.toSQLException(e);
		}
	}

	private SQLException utf16Error() {
		// Builds error 7076 from the crypto metadata's name and the source and target encodings.
		return context.connection.getExceptions().createException(7076, new String[]{cryptoMetadata.getName(),"NVARCHAR/NCHAR/LONGNVARCHAR",
			"UTF-16"});
	}

	private boolean hasValue() {
		return value != null && !value.isNull();
	}

	/**
	 * Encodes the specified BigDecimal.
	 *
	 * byte 0: scale.
	 * byte 1: length including the sign byte.
	 * byte 2: sign (0 = negative, 1 = positive or zero),
	 * followed by the magnitude in little-endian order.
	 * A null value is encoded as the scale and a zero length.
	 */
	final static byte[] encodeDecimal(BigDecimal decimalValue, int declaredScale) {
		byte bytes[];

		// For example, -1.5 has unscaled value -15, negated to 15, and toByteArray gives [0x0F],
		// so the result is scale 1, length 2, sign 0, 0x0F. A negative scale is cleared first, so
		// 1E+2 encodes as 100 at scale 0. 200 needs [0x00, 0xC8], giving a length byte of 3 and
		// the magnitude bytes 0xC8, 0x00.
		if (decimalValue == null) {
			bytes = new byte[2];
			bytes[0] = (byte) declaredScale;
			bytes[1] = 0;
		}
		else {
			int sign = decimalValue.signum();
			if(decimalValue.scale() < 0)
				decimalValue=decimalValue.setScale(0);
			BigInteger bigIntegerVal = decimalValue.unscaledValue();
			if (sign < 0)
				bigIntegerVal = bigIntegerVal.negate();

			byte intBytes[] = bigIntegerVal.toByteArray();
			bytes = new byte[3 + intBytes.length];

			int idx = 0;
			bytes[idx++] = (byte) decimalValue.scale();
			bytes[idx++] = (byte) (1 + intBytes.length); // +1 for sign byte
			bytes[idx++] = (byte) ((sign < 0) ? 0 : 1); // sign byte
			for (int i = intBytes.length - 1; i >= 0; i--)
				bytes[idx++] = intBytes[i];
		}
		return bytes;
	}

	private byte[] uuidToBytes(UUID uid)
	{
	    // For example, 00112233-4455-6677-8899-aabbccddeeff yields 33 22 11 00 55 44 77 66 88 99
	    // aa bb cc dd ee ff.
	    ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
	    final long msb = uid.getMostSignificantBits();
	    final long lsb = uid.getLeastSignificantBits();
		buffer.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (msb >>> 32)).putShort((short) (msb >>> 16)).putShort((short) msb);
	    buffer.order(ByteOrder.BIG_ENDIAN).putLong(lsb);
	    return buffer.array();
	}

	public void setFallbackLength(int length){
		// These three setters feed bindFromRow and resolveSqlType. No bind resets them, so a value
		// stays in place until it is set again.
		fallbackLength = length;
	}

	public void setLookupOnly(boolean flag) {
		isLookupOnlyFlag = flag;
	}
	public void setNameDerived(boolean flag){
		isNameDerivedFlag = flag;
	}

	// The type passed may be a JDBC type or a TDS type.
	private void computeSqlTypeString(int jdbcType){
	// Accepts both java.sql.Types constants (-1 LONGVARCHAR, 1 CHAR, 12 VARCHAR, 2005 CLOB, -16
	// LONGNVARCHAR, -15 NCHAR, -9 NVARCHAR, 2011 NCLOB) and the metadata codes -89, 39, 47, -25
	// and -17. A length appears only when declaredLength and maxLength are non-zero and maxLength
	// is not the MAX marker. For example, declaredLength 50 with maxLength 8000 gives
	// "VARCHAR(50)", and declaredLength 0 gives "VARCHAR(MAX)".
	switch(jdbcType){
		case -89:
		case -1:
		case 1:
		case 12:
		case 39:
		case 47:
		case 2005:
			if(this.declaredLength != 0 && this.maxLength != 0 && this.maxLength != LENGTH_MARKER_MAX)
				sqlTypeString = VARCHAR_NAME+'('+this.declaredLength+')';
			else
				sqlTypeString = VARCHAR_MAX_NAME;
			break;
		case -25:
		case -17:
		case -16:
		case -15:
		case -9:
		case 2011:
			if(this.declaredLength != 0 && this.maxLength != 0 && this.maxLength != LENGTH_MARKER_MAX)
				sqlTypeString = NVARCHAR_NAME+'('+this.declaredLength+')';
			else
				sqlTypeString = NVARCHAR_MAX_NAME;
			break;
		case 36:
			sqlTypeString = UNIQUEIDENTIFIER_NAME;
			// Type 36 is put on the wire only for parameters with crypto metadata.
			if(getCryptoMetadata()!=null)
				this.tdsType = 36;
			break;
		default:
			break;
		}

	}

	private void resolveSqlType(int jdbcType,
		int length,
		boolean isTyped,
		BaseDataValue parmValue,
		boolean isOutput,
		int requestedScale,
		boolean preferUnicode,
        int JdbcTypeHint,
        int procedureType,
		boolean useOrdinal) throws SQLException
	{
		// Runs after resolveType with the same arguments and mirrors its branches to name the
		// declared type in sqlTypeString. It records the JDBC type in sqlType for writeTypeInfo.
		// For crypto metadata, money, smalldatetime and uniqueidentifier it also rewrites tdsType,
		// typeId or maxLength, reading the actualLength and value that resolveType left. Branches
		// that set no name keep the earlier sqlTypeString.
		sqlType = jdbcType;
		boolean isNull = parmValue == null || parmValue.isNull();

		switch (jdbcType) {
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.NCLOB:
				preferUnicode = true;
				// falls through

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.SQLXML:
				if (jdbcType == Types.SQLXML && this.context.getTdsVersion() >= 3 && this.context.serverVersion >= 9) {
					sqlTypeString = XML_NAME;
					break;
				}
				// Outputs with a user type name and hint 1, 2 or 5 are named from that name. With
				// crypto metadata, an NVARCHAR, NCHAR or NVARCHAR(MAX) output is switched to the
				// nvarchar codes, and a UNIQUEIDENTIFIER output keeps code 36. Without crypto
				// metadata, a UNIQUEIDENTIFIER output is sent as varchar or nvarchar text by
				// procedureType but still declared UNIQUEIDENTIFIER.
				if (isOutput) {
					boolean specialTypeHandling = false;

					if (null != userTypeName && (JdbcTypeHint == 1 || JdbcTypeHint == 2 || JdbcTypeHint == 5)) {
						userTypeName = userTypeName.toUpperCase();
						if (userTypeName.equals(XML_NAME)) {
							sqlTypeString = XML_NAME;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(DATE_NAME)){
							sqlTypeString = DATE_NAME;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(TIME_NAME)){
							sqlTypeString = TIME_NAME+'('+fractionScale+')';
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(DATETIME2_NAME)){
							sqlTypeString = DATETIME2_NAME +'('+fractionScale +')';
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(DATETIME_NAME)){
							sqlTypeString = DATETIME_NAME;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(SMALLDATETIME_NAME)){
							sqlTypeString = SMALLDATETIME_NAME;
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(VARCHAR_NAME) || userTypeName.equals(CHAR_NAME) || userTypeName.equals(VARCHAR_MAX_NAME)){
							if(maxLength == LENGTH_MARKER_MAX)
							{
								sqlTypeString = VARCHAR_MAX_NAME;
							}
							else {
								sqlTypeString = VARCHAR_NAME+"(8000)";
							}
							specialTypeHandling = true;
						}
						else if((userTypeName.equals(NVARCHAR_NAME) || userTypeName.equals(NCHAR_NAME) || userTypeName.equals(NVARCHAR_MAX_NAME))
								&& getCryptoMetadata() != null){
							if(maxLength == LENGTH_MARKER_MAX)
							{
								typeId = NVARCHAR_MAX_INDEX;
								this.tdsType = -25;
								sqlTypeString = NVARCHAR_MAX_NAME;
							}
							else{
								typeId = NVARCHAR_4000_INDEX;
								this.tdsType = -25;
								length = -25;
								sqlTypeString = NVARCHAR_NAME+"(4000)";
							}
							specialTypeHandling = true;
						}
						else if(userTypeName.equals(UNIQUEIDENTIFIER_NAME)){
							if(getCryptoMetadata()!=null){
								this.tdsType = 36;
							}
							else{
								if(procedureType == 1){
									typeId = VARCHAR_8000_INDEX;
									this.tdsType = -89;
								}else{
									typeId = NVARCHAR_4000_INDEX;
									this.tdsType = -25;
								}
								actualLength = -1;
								maxLength = SHORT_LENGTH_LIMIT;
							}
							sqlTypeString = UNIQUEIDENTIFIER_NAME;
							specialTypeHandling = true;
						}
					}

					// An untyped output without a special name is named the same way resolveType
					// declared it: procedureType 1 gives the VARCHAR names and any other value the
					// NVARCHAR names, with MAX chosen by the marker.
					if (!specialTypeHandling && !isTyped) {
						if(maxLength == LENGTH_MARKER_MAX){
							if(procedureType == 1)
								sqlTypeString=VARCHAR_MAX_NAME;
							else
								sqlTypeString=NVARCHAR_MAX_NAME;
						}
						else{
							if(procedureType == 1)
								sqlTypeString = VARCHAR_NAME+"(8000)";
							else
								sqlTypeString = NVARCHAR_NAME+"(4000)";
						}
					}
				}

				if (isTyped && !isNull) {
					valueSwitch:
					switch (parmValue.getType()) {
						case 14:
						case 16:
						case 17:
							UtilDebug.assertCondition("Unexpected input stream.", false);
							break;
						case 15 :
							// For an ascii stream, the string metadata codes are named through
							// computeSqlTypeString, so a declaredLength can appear in the name.
							// Without a code, the size picks TEXT, VARCHAR(MAX) or VARCHAR(8000),
							// as in resolveType.
							switch (length) {
								case -89:
								case -25:
								case -17:
								case 39:
								case 47:
									computeSqlTypeString(length);
									break;
								case 35:
									sqlTypeString = TEXT_NAME;
									break;
								case 99:
									sqlTypeString = NTEXT_NAME;
									break;
								default:
									if (actualLength >SHORT_LENGTH_LIMIT) {
										if (tdsVersion < 3) {
											sqlTypeString = TEXT_NAME;
										}
										else {
											sqlTypeString = VARCHAR_MAX_NAME;
										}
									}
									else {
										sqlTypeString = VARCHAR_NAME+"(8000)";
									}
									// Without crypto metadata the parameter's converter is dropped,
									// so later writes use the connection's converter.
									if (getCryptoMetadata() == null && converter != null)
										converter = null;
									break;
							}
							break;
						case 18 :
							// Readers follow resolveType's 4000-character threshold, so 4001
							// characters give NVARCHAR(MAX) on protocol 3 or later and NTEXT below
							// it.
							switch (length) {
								case -89:
								case -25:
								case -17:
								case 39:
								case 47:
									computeSqlTypeString(length);
									break;
								case 35:
									sqlTypeString = TEXT_NAME;
									break;
								case 99:
								    sqlTypeString = NTEXT_NAME;
									break;
								default:
									if (actualLength > NVARCHAR_MAX_LENGTH) {
										if (tdsVersion < 3) {
											sqlTypeString = NTEXT_NAME;
										}
										else {
											sqlTypeString = NVARCHAR_MAX_NAME;
										}
										break;
									}
									sqlTypeString = NVARCHAR_NAME+"(4000)";
									break;
							}
							break;
						case 20 :
							// Clobs are always named as large types, even when a varchar or
							// nvarchar code is given.
							switch (length) {
								case -89:
								case 39:
								case 47:
									sqlTypeString = VARCHAR_MAX_NAME;
									break;
								case -25:
								case -17:
									sqlTypeString = NVARCHAR_MAX_NAME;
									break;
								case 35:
									sqlTypeString = TEXT_NAME;
									break;
								case 99:
									sqlTypeString = NTEXT_NAME;
									break;
								default:
									sqlTypeString = NVARCHAR_MAX_NAME;
									break;
							}
							break;
						default :
						{
							switch (length) {
								case -89:
								case -25:
								case -17:
								case 39:
								case 47:
									computeSqlTypeString(length);
									break valueSwitch;
								case 35:
									sqlTypeString = TEXT_NAME;
									break valueSwitch;
								case 36:
									// A uniqueidentifier code keeps tdsType 36 only with crypto
									// metadata. Otherwise the value goes as nvarchar or varchar
									// text with maxLength 8000, while the declaration still says
									// UNIQUEIDENTIFIER.
									if(getCryptoMetadata()!=null){
										this.tdsType = 36;
									}
									else{
										if(preferUnicode){
											typeId = NVARCHAR_4000_INDEX;
											this.tdsType = -25;
										}else{
											typeId = VARCHAR_8000_INDEX;
											this.tdsType = -89;
										}
										maxLength = SHORT_LENGTH_LIMIT;
									}
									sqlTypeString = UNIQUEIDENTIFIER_NAME;
									break valueSwitch;
								case 40:
								case 41:
								case 42:
								case 43:
								case 111:
									try {
										// Date and time codes name their type with fractionScale;
										// for example, code 42 with fractionScale 3 gives
										// "DATETIME2(3)". The wire code and length come from
										// resolveType.
										if (length == 42) {
											sqlTypeString = DATETIME2_NAME+'('+fractionScale+')';
											break valueSwitch;
										}
										if (length == 41) {
											sqlTypeString = TIME_NAME+'('+fractionScale+')';
											break valueSwitch;
										}
										if (length == 40) {
											sqlTypeString = DATE_NAME;
											break valueSwitch;
										}
										if (length == 43) {
											sqlTypeString = DATETIMEOFFSET_NAME+'('+fractionScale+')';
											break valueSwitch;
										}
										sqlTypeString = DATETIME_NAME;
										break valueSwitch;
									}
									catch (Exception e) {
										break;
									}
								case 99:
									sqlTypeString = NTEXT_NAME;
									break valueSwitch;
								default:
									break;
							}

							boolean useUnicode = preferUnicode;
							// A VARCHAR with crypto metadata is kept non-Unicode even when Unicode is
							// preferred.
							if (preferUnicode && jdbcType == Types.VARCHAR && getCryptoMetadata() != null) {
								useUnicode = false;
							}
							if (useUnicode)
							{
								// prefer unicode types unless the value is too large
								if (actualLength > NVARCHAR_MAX_LENGTH)
								{
									if (tdsVersion < 3)
                                    {
                                        typeId = NTEXT_INDEX;
                                        maxLength = maxNTextLength;
                                        this.tdsType = 99;
                                    }
                                    else
                                    {
                                        typeId = NVARCHAR_MAX_INDEX;
                                        this.tdsType = -25;
                                        maxLength = LENGTH_MARKER_MAX;
                                    }
								}
								else
								{
									typeId = NVARCHAR_4000_INDEX;
									maxLength = SHORT_LENGTH_LIMIT;
									this.tdsType = -25;
								}
							}
							else
							{
								// encode short values to get their exact byte length
								try
								{
									// The non-Unicode side repeats resolveType's byte sizing. A
									// value already held as bytes only supplies its length.
									// Otherwise the text from getStringValue(8000, ...) is
									// encoded, and the holder becomes bytes.
									if (actualLength > 0 && actualLength <= SHORT_LENGTH_LIMIT)
									{
									    if (value.getType() == 2)
									    {
											actualLength = value.getBytes().length;
										}
										else
										{
											String param = value.getStringValue(8000, exceptions);
											byte[] paramValue;
											if (converter != null) {
												paramValue = converter.encode(param);
											}
											else
											{
												paramValue = context.defaultConverter.encode(param);
											}
											actualLength = paramValue.length;
											value = getOrCreateValue(2);
											value.setBytes(paramValue);
										}
									}
								}
								catch (TdsException e)
								{
								}
								if (actualLength > SHORT_LENGTH_LIMIT)
								{
									if (tdsVersion < 3)
									{
										typeId = TEXT_INDEX;
										maxLength = maxTextLength;
										this.tdsType = 35;
									}
									else
									{
										typeId = VARCHAR_MAX_INDEX;
										this.tdsType = -89;
										maxLength = LENGTH_MARKER_MAX;
									}
								}
								else
								{
									typeId = VARCHAR_8000_INDEX;
									maxLength = SHORT_LENGTH_LIMIT;
									this.tdsType = -89;
								}
							}
							// The final name comes from computeSqlTypeString with jdbcType, or
							// with -15 when the metadata code is -15.
							computeSqlTypeString(length == -15 ? length : jdbcType);
							break;
						}
					}
				}
				else if (isTyped && isNull) {
					boolean useUnicode = preferUnicode;
					// For nulls, VARCHAR and CLOB are kept non-Unicode even when Unicode is
					// preferred, and so is a LONGVARCHAR that goes to an encrypted varchar(max).
					if (preferUnicode && (jdbcType == Types.VARCHAR || jdbcType == Types.CLOB
							|| jdbcType == Types.LONGVARCHAR && getCryptoMetadata() != null)) {
						useUnicode = false;
					}

					if (useUnicode) {
						if(maxLength == LENGTH_MARKER_MAX) {
							typeId = NVARCHAR_MAX_INDEX;
							this.tdsType = -25;
						}
						else {
							typeId = NVARCHAR_4000_INDEX;
							this.tdsType = -25;
							maxLength = SHORT_LENGTH_LIMIT;
						}
					}
					else {
						if(maxLength == LENGTH_MARKER_MAX) {
							typeId = VARCHAR_MAX_INDEX;
							this.tdsType = -89;
						}
						else {
							typeId = VARCHAR_8000_INDEX;
							this.tdsType = -89;
							maxLength = SHORT_LENGTH_LIMIT;
						}
					}
					// A metadata code of 36 names the null UNIQUEIDENTIFIER and, with crypto
					// metadata, sets code 36. Otherwise the name follows jdbcType through
					// computeSqlTypeString.
					computeSqlTypeString(length == 36 ? length : jdbcType);
				}
				break;

			case Types.BIT:
			case Types.BOOLEAN:
				sqlTypeString = BIT_NAME;
				break;
			case Types.TINYINT:
				sqlTypeString = TINYINT_NAME;
				break;
			case Types.BIGINT:
				sqlTypeString = BIGINT_NAME;
				break;

			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
			{
				// declaredLength sets the varbinary size: 200 gives VARBINARY(200) and 0 gives
				// VARBINARY(8000). A MAX marker names VARBINARY(MAX), as do a non-stream
				// LONGVARBINARY value and a null with code -91. An output without a user type name
				// starts as VARBINARY(8000) before the value checks.
				boolean isMaxOutput = false;
				if (isOutput) {
					if (userTypeName != null && userTypeName.toUpperCase().equals(VARBINARY_MAX_NAME) && (JdbcTypeHint == 1 || JdbcTypeHint == 2 || JdbcTypeHint == 5)) {
						sqlTypeString = VARBINARY_MAX_NAME;
					}
					else {
						sqlTypeString = VARBINARY_NAME + "(8000)";
					}
					if(null==userTypeName)
						sqlTypeString = VARBINARY_NAME+"(8000)";
				}
				if (isTyped && !isNull) {
					switch (parmValue.getType()) {
						case 14:
						case 15:
							if (!isMaxOutput) {
								if (declaredLength == 0)
									sqlTypeString = VARBINARY_NAME+"(8000)";
								else
									sqlTypeString = VARBINARY_NAME+'('+ this.declaredLength+')';
								if(maxLength == LENGTH_MARKER_MAX)
									sqlTypeString = VARBINARY_MAX_NAME;
							}
							break;
						case 16:
						case 17:
							UtilDebug.assertCondition("Unexpected input stream.", false);
							break;
						case 18:
							UtilDebug.assertCondition("Unexpected input stream.", false);
							break;
						case 19:
							if (declaredLength == 0)
								sqlTypeString = VARBINARY_NAME+"(8000)";
							else
								sqlTypeString = VARBINARY_NAME+'('+ this.declaredLength+')';
							if(maxLength == LENGTH_MARKER_MAX)
								sqlTypeString = VARBINARY_MAX_NAME;
							break;
						default :
							if (declaredLength == 0)
								sqlTypeString = VARBINARY_NAME+"(8000)";
							else
								sqlTypeString = VARBINARY_NAME+'('+ this.declaredLength+')';
							if(jdbcType == Types.LONGVARBINARY)
								sqlTypeString = VARBINARY_MAX_NAME;
							break;
					}
					break;
				}
				if (isTyped && isNull) {
					if (declaredLength == 0)
						sqlTypeString = VARBINARY_NAME+"(8000)";
					else
						sqlTypeString = VARBINARY_NAME+'('+ this.declaredLength+')';
					if (length == -91 || maxLength == LENGTH_MARKER_MAX) {
						sqlTypeString = VARBINARY_MAX_NAME;
					}
				}
				break;
			}
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Money codes 60 and 122 set tdsType so that writeTypeInfo and toBytes use the
				// money forms. Otherwise the declaration is DECIMAL(precision,fractionScale);
				// declaredLength 0 with fractionScale 2 gives DECIMAL(18,2), and declaredLength
				// then stays 18.
				if(length==60){
					this.tdsType = 60;
					sqlTypeString = MONEY_NAME;
					break;
				}
				if(length==122){
					this.tdsType = 122;
					sqlTypeString = SMALLMONEY_NAME;
					break;
				}
				if(this.declaredLength==0)
					this.declaredLength=DEFAULT_PRECISION;
				sqlTypeString = DECIMAL_NAME+'(' + this.declaredLength +"," + fractionScale + ')';
				break;
			case Types.INTEGER:
				sqlTypeString = INT_NAME;
				break;
			case Types.SMALLINT:
				sqlTypeString = SMALLINT_NAME;
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				sqlTypeString = FLOAT_NAME;
				break;
			case Types.REAL:
				sqlTypeString = REAL_NAME;
				break;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				if (tdsVersion > 3)
				{
					if (isTyped && !isNull)
					{
						// From protocol 4 on, typed non-null values are named from the metadata
						// code, and 58 also switches to code 58 with DATETIME_INDEX. Without a
						// code, dateTimeParameterType 1 gives DATETIME and 2 gives DATETIMEOFFSET;
						// otherwise the JDBC type gives DATE, TIME, or DATETIMEOFFSET for
						// TIMESTAMP.
						switch (length)
						{
							case 40:
								sqlTypeString = DATE_NAME;
								break;

							case 41:
								sqlTypeString = TIME_NAME+'('+fractionScale+')';
								break;

							case 42:
								sqlTypeString = DATETIME2_NAME+'('+fractionScale + ')';
								break;

							case 43:
								sqlTypeString = DATETIMEOFFSET_NAME+'('+fractionScale+')';
								break;

							case 58:
								typeId = DATETIME_INDEX;
								this.tdsType = 58;
								sqlTypeString = SMALLDATETIME_NAME;
								break;

							case 111:
								sqlTypeString = DATETIME_NAME;
								break;

							default:
							{
								SQLServerImplConnection conn = this.context.connection.implConnection;
								if (conn.dateTimeParameterType == 1)
									sqlTypeString = DATETIME_NAME;
								else if (conn.dateTimeParameterType == 2)
									sqlTypeString = DATETIMEOFFSET_NAME+'('+fractionScale+')';
								else if (jdbcType == Types.DATE)
									sqlTypeString = DATE_NAME;
								else if (jdbcType == Types.TIME)
									sqlTypeString = TIME_NAME+'('+fractionScale+')';
								else
									sqlTypeString = DATETIMEOFFSET_NAME+'('+fractionScale+')';
								break;
							}
						}
						break;
					}
					if (userTypeName != null)
					{
						// For a null with a user type name, DATE, TIME and DATETIME2 are named as
						// such, DATETIME goes out as code 111, and any unrecognised name gives
						// DATETIMEOFFSET(fractionScale).
						userTypeName = userTypeName.toUpperCase();
						if (userTypeName.equals(DATE_NAME)) {
							sqlTypeString = DATE_NAME;
							break;
						}
						if (userTypeName.equals(TIME_NAME)) {
							sqlTypeString = TIME_NAME+'('+fractionScale+')';
							break;
						}
						if (userTypeName.equals(DATETIME2_NAME)) {
							sqlTypeString = DATETIME2_NAME+'('+fractionScale+')';
							break;
						}
						if (!userTypeName.equals(DATETIME_NAME) && !userTypeName.equals(SMALLDATETIME_NAME)) {
							sqlTypeString = DATETIMEOFFSET_NAME+'('+fractionScale+')';
							break;
						}
						if (userTypeName.equals(SMALLDATETIME_NAME)) {
							sqlTypeString = SMALLDATETIME_NAME;
							// Smalldatetime keeps code 58 only for a lookup-only parameter with
							// crypto metadata; otherwise it goes out as datetime.
							if (isLookupOnlyFlag && getCryptoMetadata() != null) {
								this.tdsType = 58;
								break;
							}
							this.tdsType = 111;
							break;
						}
						sqlTypeString = DATETIME_NAME;
						this.tdsType = 111;
						break;
					}
					// For a null without a user type name, nullDateTimeParameterType applies
					// first, then the DATE or TIME JDBC type. A TIMESTAMP null is named by its
					// metadata code, with DATETIMEOFFSET as the default.
					SQLServerImplConnection conn = this.context.connection.implConnection;
					if (conn.nullDateTimeParameterType == 1) {
						sqlTypeString = DATETIME_NAME;
						break;
					}
					if (conn.nullDateTimeParameterType == 2) {
						sqlTypeString = DATETIMEOFFSET_NAME+'('+fractionScale+')';
						break;
					}
					if (jdbcType == Types.DATE) {
						sqlTypeString = DATE_NAME;
						break;
					}
					if (jdbcType == Types.TIME) {
						sqlTypeString = TIME_NAME+'('+fractionScale+')';
						break;
					}
					switch (length) {
						case 42:
							typeId = DATETIME2_INDEX;
							this.tdsType = 42;
							sqlTypeString = DATETIME2_NAME+'('+fractionScale+')';
							break;
						case 58:
							typeId = DATETIME_INDEX;
							if (isLookupOnlyFlag && getCryptoMetadata() != null) {
								this.tdsType = 58;
							}
							else {
								this.tdsType = 111;
							}
							sqlTypeString = SMALLDATETIME_NAME;
							break;
						case 111:
							typeId = DATETIME_INDEX;
							this.tdsType = 111;
							sqlTypeString = DATETIME_NAME;
							break;
						default:
							typeId = DATETIMEOFFSET_INDEX;
							this.tdsType = 43;
							sqlTypeString = DATETIMEOFFSET_NAME+'('+fractionScale+')';
							break;
					}
					// Without crypto metadata the wire type is datetimeoffset whatever name was
					// chosen above.
					if (getCryptoMetadata() == null) {
						typeId = DATETIMEOFFSET_INDEX;
						this.tdsType = 43;
					}
				}
				break;

			default:
				throw exceptions.createException(6022);
		}
		// Code 98 replaces any name chosen above with SQL_VARIANT, for every JDBC type that
		// reaches this point; the wire fields are left as they were set.
		if (length == 98) {
			sqlTypeString = SQL_VARIANT_NAME;
		}
	}
}
