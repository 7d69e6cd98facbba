package pellevan.saykit.ads;

import android.content.Context;

/**
 * What the Facebook event logger takes from the container.
 */
public interface FacebookDependencies {
    FacebookSdkState getSdkState();

    Context getContext();
}
