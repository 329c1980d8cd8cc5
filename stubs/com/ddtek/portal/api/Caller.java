// Stand-in for the portal API's Caller: who launched the portal UI.
package com.ddtek.portal.api;

public enum Caller {
  JDBC, ODBC
}
