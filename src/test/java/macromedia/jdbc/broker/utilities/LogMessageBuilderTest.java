/*
 * Checks that LogMessageBuilder assembles message text, hands it to java.util.logging with a
 * source class name and a throwable, logs nothing below the logger's level, and escapes bytes for
 * display. capturingLogger attaches a handler that adds every published record to the records
 * list, so assertions can inspect exactly what reached the logger.
 */
package macromedia.jdbc.broker.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogMessageBuilderTest
{
    private final List<LogRecord> records = new ArrayList<>();

    private Logger capturingLogger(Level level)
    {
        // The name includes the level, so tests that ask for different levels get different
        // loggers. Logger.getLogger returns one shared instance per name, so a reused name would
        // still carry the handlers added by earlier tests.
        Logger logger = Logger.getLogger("test.logbuilder." + level);
        // Without this, records would also reach the parent handlers and be printed to the
        // console.
        logger.setUseParentHandlers(false);
        logger.setLevel(level);
        logger.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                records.add(record);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        return logger;
    }

    @Test
    void messageTextIsLoggedWithItsSourceAndThrowable()
    {
        LogMessageBuilder builder = new LogMessageBuilder(capturingLogger(Level.ALL));
        IllegalStateException cause = new IllegalStateException("inner");
        RuntimeException e = new RuntimeException("outer", cause);

        // Traced against the expected text: the prefix "Start. " comes first, then each pair is
        // appended as [key=value], and an array value is joined with commas, giving [names=a,b].
        builder.startLogMessage("Start. ").addLogPair("port", 1433).addLogPair("ok", true);
        builder.addLogPair("names", new String[] { "a", "b" });
        builder.addText("tail");
        // addText("tail") appends raw text; addSection("s") then writes "s{", and endSection
        // closes it after the 'x', so this part reads "tails{x}".
        builder.addSection("s");
        builder.addText('x');
        builder.endSection();
        // With false, addException appends the message of each throwable in the cause chain
        // followed by "{}", giving outer{}inner{}.
        builder.addException(e, false);
        builder.log(Level.WARNING, "Server.Heartbeat", e);

        assertEquals(1, records.size());
        LogRecord record = records.get(0);
        assertEquals(Level.WARNING, record.getLevel());
        assertEquals("Server.Heartbeat", record.getSourceClassName());
        assertEquals("Start. [port=1433][ok=true][names=a,b]tails{x}outer{}inner{}", record.getMessage());
        // The throwable is passed to log separately and must be attached to the record unchanged.
        assertSame(e, record.getThrown());

        // Calling startLogMessage() with no text starts a new, empty message, and a null value is
        // written as the word null.
        builder.startLogMessage().addLogPair("k", (Object) null);
        assertEquals("[k=null]", builder.toString());
    }

    @Test
    void nothingIsLoggedBelowTheLoggerLevel()
    {
        LogMessageBuilder builder = new LogMessageBuilder(capturingLogger(Level.INFO));
        // FINEST is below the logger's INFO level, so the handler receives nothing.
        builder.startLogMessage("dump").log(Level.FINEST, "BrokerMessage.sendMessage");
        assertTrue(records.isEmpty());
        assertTrue(builder.isInfoLoggable() && !builder.isFinestLoggable());
    }

    @Test
    void invisibleAndSpecialBytesAreEscaped()
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : new byte[] { 'a', 9, 10, 13, 0, '[', ']', '\\', 1, (byte) 0xff })
        {
            LogMessageBuilder.appendEscapedByte(sb, b);
        }
        // Tab, newline, carriage return and NUL get named escapes; brackets and the backslash are
        // escaped with a backslash; any other unprintable byte becomes \x with two lowercase hex
        // digits, and 0xff prints as \xff rather than as a sign-extended value.
        assertEquals("a\\t\\n\\r\\0\\[\\]\\\\\\x01\\xff", sb.toString());
    }
}
