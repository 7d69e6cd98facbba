/*
 * Stand-in for the SayPromo ad network's SayPromoAd (the maker's own network): a loaded interstitial
 * of one ad unit.
 */
package pellevan.saypromo;

public class SayPromoAd {
    private final String adUnitId;

    public SayPromoAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
