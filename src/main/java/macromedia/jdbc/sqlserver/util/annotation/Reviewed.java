package macromedia.jdbc.sqlserver.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * marks a method that was reviewed for an issue, e.g. one that runs SQL supplied by the caller.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface Reviewed {
  String date();

  String reviewer();

  String issue();
}
