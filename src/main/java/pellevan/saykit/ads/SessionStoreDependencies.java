package pellevan.saykit.ads;

import android.content.SharedPreferences;

/**
 * The preferences the last session and time are stored in.
 */
public interface SessionStoreDependencies {
    SharedPreferences getSessionPreferences();
}
