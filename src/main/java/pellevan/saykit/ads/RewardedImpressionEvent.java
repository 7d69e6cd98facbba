/*
 * Ad event named "imp_rew" that carries the given info; the third super argument is fixed at 0.
 */
package pellevan.saykit.ads;

public final class RewardedImpressionEvent extends AdEvent {

    public RewardedImpressionEvent(AdEventInfo data) {
        super("imp_rew", data, 0);
    }
}
