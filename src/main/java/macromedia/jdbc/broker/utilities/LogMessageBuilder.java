/*
 * Implements LoggerAPI by building one log line at a time in a reusable StringBuilder and passing
 * it to LogHelper with the wrapped Logger. A caller starts a message, which clears the text, then
 * chains add calls that append [key=value] pairs, name{...} sections or raw text, and finally
 * calls log with a level and a source label. Because the text is shared, starting a new message
 * throws away anything not yet logged. The level checks delegate to the Logger, and two static
 * helpers format times and escape single bytes for logging.
 */
package macromedia.jdbc.broker.utilities;

import com.ddtek.portal.api.LoggerAPI;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import macromedia.jdbc.sqlserver.util.LogHelper;

public class LogMessageBuilder implements LoggerAPI {
	
	public final Logger logger;
	/**
	 * Holds the message being built and lasts from one start call to the next; log reads it
	 * without clearing it.
	 */
	private StringBuilder builder = new StringBuilder(256);
	
	public LogMessageBuilder(Logger logger) {
		this.logger = logger;
	}

	@Override
	public LoggerAPI startLogMessage() {
		builder.setLength(0);
        return this;
	}

	@Override
	public LoggerAPI startLogMessage(String txt) {
		builder.setLength(0);
		builder.append(txt);
		return this;
	}

	/**
	 * Opens the message with the outcome and the time since startTime; a start 1000 ms ago gives
	 * [success=true][ms=1000].
	 */
	public LoggerAPI startLogMessage(boolean succeeded, long startTime) {
		builder.setLength(0);
		long endTime = System.currentTimeMillis();
		long elapsedTime = endTime - startTime;
		addLogPair( "success", succeeded );
		addLongPair( "ms", elapsedTime );
		return this;
	}

	@Override
	public LoggerAPI addLogPair(String key, String value) {
		// Keys and values are appended unescaped, so brackets inside them are indistinguishable
		// from the pair delimiters.
		builder.append('[').append(key).append('=').append(value).append(']');
        return this;
	}
	
	public LoggerAPI addIntPair(String key, int value) {
		builder.append('[').append(key).append('=').append(value).append(']');
        return this;
	}
	
	public LoggerAPI addLongPair(String key, long value) {
		builder.append('[').append(key).append('=').append(value).append(']');
        return this;
	}

	@Override
	public LoggerAPI addLogPair(String key, boolean value) {
		builder.append('[').append(key).append('=').append(value).append(']');
        return this;
	}
	
	@Override
	public LoggerAPI addLogPair(String key, Object value) {
		String valueString = value == null ? "null" : value.toString();
		builder.append('[').append(key).append('=').append(valueString).append(']');
        return this;
	}
	
	/**
	 * Joins with commas and no spaces: key "k" with {"a","b"} gives [k=a,b], and a null array
	 * gives [k=null].
	 */
	public LoggerAPI addLogPair(String key, String[] strings) {		
		builder.append('[').append(key).append('=');
		if (strings == null) {
			builder.append("null");
		} else {
			for (int i = 0; i < strings.length; i++) {
				if (i != 0) builder.append(',');
				builder.append(strings[i]);
			}
		}
		builder.append(']');
        return this;
	}
	
	public LoggerAPI addListPair(String key, List<String> list) {
		builder.append('[').append(key).append('=');
		if (list == null) {
			builder.append("null");
		} else {
			for (int i = 0; i < list.size(); i++) {
				if (i != 0) builder.append(',');
				builder.append(list.get(i));
			}
		}
		builder.append(']');
        return this;
	}
	
	/**
	 * Opens a "name{" block that needs a matching endSection; nothing tracks nesting, so every
	 * open section must be closed by its caller.
	 */
	public LoggerAPI addSection(String sectionName) {
        builder.append(sectionName).append('{');
        return this;
	}
	
	public LoggerAPI endSection() {
		builder.append('}');
		return this;
	}

	@Override
	public LoggerAPI addText(CharSequence txt) {
		builder.append(txt);
		return this;
	}

	public LoggerAPI addText(char txt) {
		builder.append(txt);
        return this;
	}

	public LoggerAPI addText(long time) {
		builder.append(time);
		return this;
	}

	/**
	 * Appends each sequence in order with no separator; a call with a single CharSequence binds to
	 * the non-varargs overload above.
	 */
	public LoggerAPI addText(CharSequence... text) {
		for (CharSequence charSeq : text) {
			addText(charSeq);
		}
		return this;
	}

	@Override
	public String toString() {
		return builder.toString();
	}
	
	@Override
	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	@Override
	public boolean isSevereLoggable() {
        return logger.isLoggable(Level.SEVERE);
	}

	public boolean isWarningLoggable() {
        return logger.isLoggable(Level.WARNING);
	}

	@Override
	public boolean isInfoLoggable() {
        return logger.isLoggable(Level.INFO);
	}

	@Override
	public boolean isConfigLoggable() {
        return logger.isLoggable(Level.CONFIG);
	}

	public boolean isFineLoggable() {
        return logger.isLoggable(Level.FINE);
	}

	public boolean isFinerLoggable() {
        return logger.isLoggable(Level.FINER);
	}

	@Override
	public boolean isFinestLoggable() {
        return logger.isLoggable(Level.FINEST);
	}

	@Override
	public void log(Level level, String txt) {
		// Sends the accumulated text as the detail; the builder is not cleared here, and the next
		// start call does that.
		LogHelper.log(level, logger, txt, builder.toString());
	}

	@Override
	public void log(Level level, String txt, Throwable e) {
		LogHelper.log(level, logger, txt, builder.toString(), e);
	}

	/**
	 * Ignores the accumulated text and logs only the given detail.
	 */
	@Deprecated
	public void log(Level level, String txt, CharSequence detail) {
		LogHelper.log(level, logger, txt, detail.toString());
	}

	public void logConfig(String txt) {
        log(Level.CONFIG, txt);
	}

	public void logConfig(Throwable e, String txt) {
        log(Level.CONFIG, txt, e);
	}

	public void logFine(String txt) {
        log(Level.FINE, txt);
	}

	public void logFine(Throwable e, String txt) {
        log(Level.FINE, txt, e);
	}

	public void logFiner(String txt) {
        log(Level.FINER, txt);
	}

	public void logFiner(Throwable e, String txt) {
        log(Level.FINER, txt, e);
	}

	public void logFinest(String txt) {
        log(Level.FINEST, txt);
	}

	public void logFinest(Throwable e, String txt) {
        log(Level.FINEST, txt, e);
	}
	
	public static String formatTime(long millis) {
		// Uses medium date and long time styles in the JVM's default locale and time zone.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(new Date(millis));		
	}

	@Override
	public LoggerAPI addException(Throwable e, boolean addStackTrace) {
		// Walks the cause chain and adds one section per exception. The seen set stops the walk if
		// a chain loops back on itself, and the counter carries across exceptions, so traces of 3
		// and 2 frames are numbered 0–2 and then 3–4.
		int sectionIdentifier = 0;
		Set<Throwable> seen = new HashSet<Throwable>();
		
    	for ( ; e != null && !seen.contains(e) ; e = e.getCause() ) {
    		sectionIdentifier = addExceptionFrame(e, sectionIdentifier, addStackTrace);
    		seen.add(e);
    	}
    	
    	return this;	
	}
	
    protected int addExceptionFrame(Throwable e, int sectionIdentifier, boolean addStackTrace) {
    	// The section name is the exception message, which appears as "null" when there is none.
    	addSection( e.getMessage() );
    	
    	if ( addStackTrace ) {
        	for (StackTraceElement element : e.getStackTrace()) {
        		builder.append('[').append(sectionIdentifier++).append('=').append(element.toString()).append(']');
        	}
    	}
    	
    	endSection();
    	
    	return sectionIdentifier;
    }

	public static void appendEscapedByte(StringBuilder sb, byte b) {
		// Bytes are signed, so values from 128 to 255 arrive negative and count as invisible
		// through b < 32.
		boolean isByteInvisible = (b < 32 || b >= 127);
		
		switch (b) {
		case 9:
			sb.append("\\t");
			break;
		case 10:
			sb.append("\\n");
			break;
		case 13:
			sb.append("\\r");
			break;
		case 0:
			sb.append("\\0");
			break;
		// Backslash and brackets are escaped so logged message bytes cannot close or fake a
		// [key=value] pair.
		case '\\':
		case '[':
		case ']':
			sb.append('\\').append((char) b);
			break;
		default:
			if (isByteInvisible) {
				// Masking with 0xFF prints the unsigned value, so byte -1 becomes \xff rather than
				// a negative number.
				sb.append(String.format("\\x%02x", b & 0xFF));
			}
			else sb.append((char) b);
			break;
		}
	}
}
