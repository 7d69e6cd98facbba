/*
 * Reads a static String field by name through reflection. It returns an empty string when the
 * field is missing, unreadable, not a String or null.
 */
package pellevan.saykit.ads;

import java.lang.reflect.Field;

public abstract class ReflectionUtils {

  public static final String getStaticStringField(Class<?> clazz, String fieldName) {
    Field field = null;
    try {
      field = clazz.getDeclaredField(fieldName);
    } catch (Throwable e) {
      // Do nothing
    }
    if (field == null) {
      return "";
    }
    // A field that already reports accessible is read directly; otherwise access is switched on
    // for the read and off again afterwards, each step ignoring failures.
    if (field.isAccessible()) {
      String value = null;
      try {
        value = (String) field.get(null);
      } catch (Throwable th) {
        // Do nothing
      }
      return (value != null) ? value : "";
    }
    try {
      field.setAccessible(true);
    } catch (Throwable th) {
      // Do nothing
    }
    String result = null;
    try {
      Object value = field.get(null);
      result = (String) value;
    } catch (Throwable th) {
      // Do nothing
    }
    try {
      field.setAccessible(false);
    } catch (Throwable th) {
      // Do nothing
    }
    return (result != null) ? result : "";
  }

}
