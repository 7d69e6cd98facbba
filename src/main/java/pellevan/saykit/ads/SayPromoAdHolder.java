/*
 * Immutable wrapper that keeps one SayPromoAd reference so it can be passed around as a single
 * value.
 */
package pellevan.saykit.ads;

import org.jetbrains.annotations.NotNull;

import pellevan.saypromo.SayPromoAd;

public final class SayPromoAdHolder {
    @NotNull
    public final SayPromoAd ad;

    public SayPromoAdHolder(@NotNull SayPromoAd ad) {
        this.ad = ad;
    }

}
