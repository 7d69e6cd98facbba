/*
 * Ad event named "rew_load" that also records whether the rewarded ad was served from cache; the
 * third super argument is fixed at 0.
 */
package pellevan.saykit.ads;

public final class RewardedLoadEvent extends AdEvent {
    public final boolean cached;

    public RewardedLoadEvent(boolean cached, AdEventInfo data) {
        super("rew_load", data, 0);
        this.cached = cached;
    }

    public final boolean getCached() {
        return this.cached;
    }
}
