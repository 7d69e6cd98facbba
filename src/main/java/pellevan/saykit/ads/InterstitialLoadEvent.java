/*
 * Ad event named "int_load" that also records whether the interstitial was served from cache; the
 * third super argument is fixed at 0.
 */
package pellevan.saykit.ads;

public final class InterstitialLoadEvent extends AdEvent {
    public final boolean cached;

    public InterstitialLoadEvent(boolean cached, AdEventInfo data) {
        super("int_load", data, 0);
        this.cached = cached;
    }

    public final boolean getCached() {
        return this.cached;
    }
}
