package pellevan.saykit.ads;

import android.content.Context;

/**
 * Where the SDK metadata is read from: the app's context.
 */
public interface MetadataDependencies {
    Context getContext();
}
