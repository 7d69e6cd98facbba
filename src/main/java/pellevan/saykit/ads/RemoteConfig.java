package pellevan.saykit.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote config: ad places and groups, ad settings, game messages, runtime block, general settings and the
 * game's own settings as raw JSON text. ConfigJsonHelper merges JSON into it and writes it back out.
 */
public class RemoteConfig {
    private List<AdsPlace> ads_places = new ArrayList<>();
    private List<AdsGroup> ads_groups = new ArrayList<>();
    private final AdsSettings ads_settings = new AdsSettings();
    private List<GameMessage> game_messages = new ArrayList<>();
    private RuntimeConfig runtime = new RuntimeConfig();
    private final GeneralSettings settings = new GeneralSettings();
    private String gameSettingsJson = "{}";

    public RemoteConfig() {
    }

    public List<AdsPlace> getAds_places() {
        return ads_places;
    }

    public void setAds_places(List<AdsPlace> ads_places) {
        this.ads_places = ads_places;
    }

    public List<AdsGroup> getAds_groups() {
        return ads_groups;
    }

    public void setAds_groups(List<AdsGroup> ads_groups) {
        this.ads_groups = ads_groups;
    }

    public AdsSettings getAds_settings() {
        return ads_settings;
    }

    public List<GameMessage> getGame_messages() {
        return game_messages;
    }

    public void setGame_messages(List<GameMessage> game_messages) {
        this.game_messages = game_messages;
    }

    public RuntimeConfig getRuntime() {
        return runtime;
    }

    public void setRuntime(RuntimeConfig runtime) {
        this.runtime = runtime;
    }

    public GeneralSettings getSettings() {
        return settings;
    }

    public String getGameSettingsJson() {
        return gameSettingsJson;
    }

    public void setGameSettingsJson(String gameSettingsJson) {
        this.gameSettingsJson = gameSettingsJson;
    }

    /**
     * An independent copy: every section is written out by toJson and merged into a fresh config.
     */
    public RemoteConfig deepCopy() {
        RemoteConfig copy = new RemoteConfig();
        ConfigJsonHelper.INSTANCE.mergeJson(copy, ConfigJsonHelper.INSTANCE.toJson(this));
        return copy;
    }
}
