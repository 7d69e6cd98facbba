/*
 * Stand-in for the SayPromo ad network's SayPromoAdLoadCallback: the outcome of an interstitial load.
 */
package pellevan.saypromo;

public interface SayPromoAdLoadCallback {
    void onSuccess(String adUnitId);

    void onError(SayPromoAdLoadError error);
}
