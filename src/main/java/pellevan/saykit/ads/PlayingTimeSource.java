/*
 * Supplies the logger, stored state and current-duration clock that PlayingTimeTracker reads.
 */
package pellevan.saykit.ads;

import pellevan.shared.platform.CurrentDuration;

public interface PlayingTimeSource {
    LogProvider getLogger();

    PlayingTimeStore getPlayingTimeStore();

    CurrentDuration getCurrentDuration();
}
