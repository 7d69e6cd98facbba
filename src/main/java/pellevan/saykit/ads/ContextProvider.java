/*
 * Declares a single accessor for the Android Context.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface ContextProvider {
  Context getContext();
}
