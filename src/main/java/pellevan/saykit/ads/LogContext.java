/*
 * Declares access to logging and the Android Context.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface LogContext {

  LogProvider getLogProvider();

  Context getContext();

}
