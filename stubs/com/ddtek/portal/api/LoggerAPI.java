// Stand-in for the portal API's LoggerAPI: a builder of structured log lines.
package com.ddtek.portal.api;

import java.util.logging.Level;

public interface LoggerAPI {
  LoggerAPI startLogMessage();

  LoggerAPI startLogMessage(String txt);

  LoggerAPI addLogPair(String key, String value);

  LoggerAPI addLogPair(String key, boolean value);

  LoggerAPI addLogPair(String key, Object value);

  LoggerAPI addText(CharSequence txt);

  LoggerAPI addException(Throwable e, boolean addStackTrace);

  boolean isLoggable(Level level);

  boolean isSevereLoggable();

  boolean isInfoLoggable();

  boolean isConfigLoggable();

  boolean isFinestLoggable();

  void log(Level level, String txt);

  void log(Level level, String txt, Throwable e);
}
