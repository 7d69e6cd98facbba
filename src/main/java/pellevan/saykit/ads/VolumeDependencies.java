package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

/**
 * What the volume reporting takes from the container.
 */
public interface VolumeDependencies {
    EventClient getClient();

    AudioSettings getAudioSettings();

    CoroutineScope getScope();

    VolumeMonitor getVolumeMonitor();

    RemoteConfig getConfig();
}
