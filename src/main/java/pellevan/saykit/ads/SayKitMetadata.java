/*
 * Reads the SayKit version and app key from the application's manifest metadata once, at
 * construction, and exposes them as final values. The context comes from the container through
 * getContext. Construction throws IllegalArgumentException when the version is not positive or
 * readAppKey gives null. Any other error from the package manager is rethrown unchanged, so every
 * built instance holds a positive version and a non-null key.
 */
package pellevan.saykit.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

import pellevan.shared.util.StringKt;

public final class SayKitMetadata implements AppMetadata, MetadataDependencies {
    @NotNull
    public final MetadataDependencies source;

    public final int version;

    @NotNull
    public final String appKey;

    public SayKitMetadata(@NotNull SayKitContainer source) {
        try {
            this.source = source;
            Context context = getContext();
            PackageManager packageManager = context.getPackageManager();
            String name = context.getPackageName();
            // Without GET_META_DATA applicationInfo.metaData is not filled in.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // Bundle.getInt yields 0 for an absent key, which the check below rejects along with
            // negative values.
            int version = metaData.getInt("pellevan.saykit.version");
            if (version <= 0) {
                throw new IllegalArgumentException("Failed to get SayKit version");
            }

            String appKey = readAppKey(metaData);
            if (appKey == null) {
                throw new IllegalArgumentException("Failed to get SayKit app key");
            }

            this.version = version;
            this.appKey = appKey;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A missing key gives null here. The constructor treats a null result from trimOrNullIfBlank
     * as a failure.
     */
    public static String readAppKey(Bundle receiver) {
        String str = receiver.getString("pellevan.saykit.appKey", null);
        return StringKt.trimOrNullIfBlank(str);
    }

    public final int getVersion() {
        return this.version;
    }

    @NotNull
    public final String getAppKey() {
        return this.appKey;
    }
    @NotNull
    @Override
    public Context getContext() {
        return source.getContext();
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
