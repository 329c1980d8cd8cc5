package macromedia.jdbc.sqlserver.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a built log message to a logger, labelled with its source (e.g. "Session.connect").
 */
public class LogHelper
{
    public static void log(Level level, Logger logger, String source, String detail)
    {
        log(level, logger, source, detail, null);
    }

    public static void log(Level level, Logger logger, String source, String detail, Throwable e)
    {
        if (logger.isLoggable(level))
        {
            logger.logp(level, source, null, detail, e);
        }
    }
}
