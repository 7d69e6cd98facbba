/*
 * Reads the stored last-session and last-time strings once, at construction, and writes new values
 * back to the container's session preferences. Reads go through getTrimmedString. It returns null
 * for a missing key and otherwise passes the text through StringKt.trimOrNullIfBlank. The setters
 * change only the preferences; the lastSession and lastTime fields keep the values read when the
 * object was built.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pellevan.shared.util.StringKt;

public final class SessionStore implements SessionStorage, SessionStoreDependencies {
    @NotNull
    public final SessionStoreDependencies source;

    @Nullable
    public final String lastSession;

    @Nullable
    public final String lastTime;

    public SessionStore(@NotNull SayKitContainer source) {
        this.source = source;
        this.lastSession = getTrimmedString(getSessionPreferences(), "SAYKIT_LAST_SESSION");
        this.lastTime = getTrimmedString(getSessionPreferences(), "SAYKIT_LAST_TIME");
    }

    /**
     * A key that is absent yields null before trimming is tried, so trimOrNullIfBlank only ever
     * sees a stored string.
     */
    public static String getTrimmedString(SharedPreferences receiver, String key) {
        String str = receiver.getString(key, null);
        if (str == null) {
            return null;
        }
        return StringKt.trimOrNullIfBlank(str);
    }

    public void setLastTime(@Nullable String lastTime) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A null argument removes the key, so later reads see it as missing.
        SharedPreferences.Editor editor = source.getSessionPreferences().edit();
        editor.putString("SAYKIT_LAST_TIME", lastTime);
        editor.apply();
    }
    @Override
    @NotNull
    public SharedPreferences getSessionPreferences() {
        return source.getSessionPreferences();
    }

    public void setLastSession(@Nullable String lastSession) {
        SharedPreferences.Editor editor = source.getSessionPreferences().edit();
        editor.putString("SAYKIT_LAST_SESSION", lastSession);
        editor.apply();
    }

}
