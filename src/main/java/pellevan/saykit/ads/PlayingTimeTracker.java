/*
 * Accumulates playing time while enabled and persists it to the playing-time store. The total
 * starts from the stored value. Each accumulate adds the clock time since lastTick once a new
 * whole second is reached, then moves lastTick forward and stores the total. setEnabled and
 * getTotalTime are synchronized and drive the accumulation.
 */
package pellevan.saykit.ads;

import kotlin.time.Duration;

import pellevan.shared.platform.CurrentDuration;

public final class PlayingTimeTracker implements TotalTimeProvider, PlayingTimeSource {
    public long accumulatedTime;
    public boolean enabled;
    /**
     * Clock reading at which time was last added; it is reset on enabling, so time spent disabled
     * is never counted.
     */
    public long lastTick;
    public final PlayingTimeSource source;

    /**
     * Starts disabled, so nothing is added until setEnabled(true) resets lastTick.
     */
    public PlayingTimeTracker(SdkDependencies sdkDependencies) {
        this.source = sdkDependencies;
        this.accumulatedTime = ((StoredAnalyticsState) getPlayingTimeStore()).getPlayingTime();
        this.lastTick = getCurrentDuration().getValue_UwyO8pc();
        ((Logger) getLogger()).log("[PlayingTime] enabled=" + this.enabled + ", time=" + Durations.toString_impl(this.accumulatedTime));
    }

    @Override
    public final LogProvider getLogger() {
        return this.source.getLogger();
    }

    public final synchronized long getTotalTime() {
        accumulate();
        return this.accumulatedTime;
    }

    @Override
    public final PlayingTimeStore getPlayingTimeStore() {
        return this.source.getPlayingTimeStore();
    }

    @Override
    public final CurrentDuration getCurrentDuration() {
        return this.source.getCurrentDuration();
    }

    public final void accumulate() {
        if (this.enabled) {
            long value = source.getCurrentDuration().getValue_UwyO8pc();
            // Readings in the same whole second cause no update: lastTick 10.2 s and now 10.8 s
            // add nothing, while now 11.1 s adds 0.9 s and moves lastTick to 11.1 s.
            if (Durations.getInWholeSeconds_impl(this.lastTick) == Durations.getInWholeSeconds_impl(value)) {
                return;
            }
            this.accumulatedTime = Durations.plus_LRDsOJo(this.accumulatedTime, Durations.minus_LRDsOJo(value, this.lastTick));
            ((Logger) source.getLogger()).log("[PlayingTime] time=" + Durations.toString_impl(this.accumulatedTime));
            this.lastTick = value;
            ((StoredAnalyticsState) source.getPlayingTimeStore()).setPlayingTime(this.accumulatedTime);
        }
    }

    public final synchronized void setEnabled(boolean value) {
        if (value != this.enabled) {
            ((Logger) source.getLogger()).log("[PlayingTime] enabled=" + value);
            if (value) {
                // Resetting lastTick on enable skips the disabled gap; for example, turning off at
                // 50 s and back on at 80 s counts none of those 30 s.
                this.lastTick = source.getCurrentDuration().getValue_UwyO8pc();
            } else {
                accumulate();
                // accumulate skips the time since a tick in the same whole second: disabling adds it too.
                long now = source.getCurrentDuration().getValue_UwyO8pc();
                this.accumulatedTime = Durations.plus_LRDsOJo(this.accumulatedTime, Durations.minus_LRDsOJo(now, this.lastTick));
                ((StoredAnalyticsState) source.getPlayingTimeStore()).setPlayingTime(this.accumulatedTime);
            }
            this.enabled = value;
        }
    }
}
