/*
 * Stand-in for the SayPromo ad network's SDK (the maker's own network, which needs its servers):
 * an interstitial loads only for an ad unit the host has added, and the bidding token is made from
 * the app's package name and an id made once per process. Callbacks run at once, on the caller's
 * thread.
 */
package pellevan.saypromo;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class SayPromo {
    private static final Set<String> adUnits = new HashSet<>();
    private static final String processId = UUID.randomUUID().toString();

    private SayPromo() {
    }

    public static void addAdUnit(String adUnitId) {
        synchronized (adUnits) {
            adUnits.add(adUnitId);
        }
    }

    public static SayPromoAd loadInterstitial(String adUnitId, SayPromoAdLoadCallback callback) {
        boolean known;
        synchronized (adUnits) {
            known = adUnits.contains(adUnitId);
        }
        if (!known) {
            callback.onError(new SayPromoAdLoadError(1, "Unknown ad unit: " + adUnitId));
            return null;
        }
        callback.onSuccess(adUnitId);
        return new SayPromoAd(adUnitId);
    }

    public static void collectToken(Context context, SayPromoTokenCallback callback) {
        if (context == null) {
            callback.onError("No context");
            return;
        }
        callback.onSuccess(context.getPackageName() + ":" + processId);
    }
}
