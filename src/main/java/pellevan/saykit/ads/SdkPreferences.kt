package pellevan.saykit.ads

import android.content.SharedPreferences

/**
 * The SDK's general preferences file ("saykit"): the analytics state's per-key values live here.
 */
class SdkPreferences(preferences: SharedPreferences) : SharedPreferences by preferences
