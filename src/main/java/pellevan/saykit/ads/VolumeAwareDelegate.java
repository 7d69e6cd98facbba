/*
 * Forwards each dependency getter to the container it was built with and reports volume changes as
 * "sk_volume" events.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

public final class VolumeAwareDelegate implements VolumeDependencies {
    @NotNull
    public final VolumeDependencies delegate;

    public VolumeAwareDelegate(SayKitContainer source) {
        this.delegate = source;
    }

    @Override
    public EventClient getClient() {
        return delegate.getClient();
    }

    @Override
    public AudioSettings getAudioSettings() {
        return delegate.getAudioSettings();
    }

    @Override
    public CoroutineScope getScope() {
        return delegate.getScope();
    }

    @Override
    public VolumeMonitor getVolumeMonitor() {
        return delegate.getVolumeMonitor();
    }

    @Override
    public RemoteConfig getConfig() {
        return delegate.getConfig();
    }

    /**
     * Static, so the target is passed in explicitly. The mute flag becomes 1 or 0 and the volume
     * goes in the next numeric slot; muted at volume 0 sends 1 and 0. All other arguments are
     * fixed.
     */
    public static final void logVolumeChange(VolumeAwareDelegate target, boolean isMute, int volume) {
        AnalyticsEvents.sendEvent((EventSender) target.delegate.getClient(), "sk_volume", false, false, null, null, isMute ? 1 : 0, volume, 0, 0, null, null, null, 3998);
    }
}
