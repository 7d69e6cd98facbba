/*
 * Merges partial remote-config JSON into a RemoteConfig and serializes a RemoteConfig back into
 * one JSON object holding all sections. mergeJson checks the top-level keys it knows. The three
 * lists are merged entry by entry through the isSame helpers, ads_settings and settings are
 * patched field by field, runtime is replaced whole, and game_settings is kept as raw JSON text.
 * toJson writes the same seven sections with the shared Gson from GsonHolder, and parses
 * game_settings from that text again so it is nested rather than quoted. The object has no fields,
 * so both methods work only through cfg's properties.
 */
package pellevan.saykit.ads

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import pellevan.shared.util.trimOrNullIfBlank

object ConfigJsonHelper {
    /**
     * Identity rule for game_messages entries: two messages count as the same entry when their key
     * values are equal by ==, whatever their other fields hold.
     */
    private fun isSameMessage(m1: GameMessage, m2: GameMessage): Boolean {
        return m2.key == m1.key
    }

    /**
     * Identity rule for ads_places entries: equality of place alone decides a match.
     */
    private fun isSamePlace(p1: AdsPlace, p2: AdsPlace): Boolean {
        return p2.place == p1.place
    }

    /**
     * Identity rule for ads_groups entries: equality of group alone decides a match.
     */
    private fun isSameGroup(g1: AdsGroup, g2: AdsGroup): Boolean {
        return g2.group == g1.group
    }

    // Applies a partial config JSON onto cfg; list entries with a matching key are replaced.
    fun mergeJson(cfg: RemoteConfig, json: String) {
        // Parsing happens once, up front. Malformed text makes JsonParser throw before cfg is
        // touched, and asJsonObject throws if the top level is not an object. After that cfg is
        // changed section by section in the order below, so an exception in a later section leaves
        // the earlier sections already applied. Top-level keys other than the seven checked here
        // are ignored.
        val obj = JsonParser.parseString(json).asJsonObject

        // A missing section leaves that part of cfg unchanged; each section is handled only when
        // its key is present.
        if (obj.has("ads_places")) {
            // toMutableList builds a new list from the current entries, and the merge works on
            // that list until it is assigned back to cfg.ads_places.
            val items = cfg.ads_places.toMutableList()
            // Gson returns null when the section is JSON null, and that null is turned into
            // IllegalArgumentException; an element that does not fit the list type makes Gson
            // throw on its own.
            val itemsToUpdate = GsonHolder.gson.fromJson<List<AdsPlace>>(
                obj["ads_places"],
                AdsPlaceListType().type
            ) ?: throw IllegalArgumentException("Failed to deserialize json")

            // Every existing entry whose place equals the place of any incoming entry is removed
            // before anything is added, so incoming entries never remove each other. Example:
            // existing [A, B, C] and incoming [B2, D], where B2 shares B's place, leave [A, C]
            // here and give [A, C, B2, D] after addAll, so replaced entries move to the end. If
            // two incoming entries share a place, both stay.
            itemsToUpdate.forEach { update -> items.removeAll { existing -> isSamePlace(update, existing) } }
            // Incoming entries are appended in the order they appear in the JSON.
            items.addAll(itemsToUpdate)
            // The assignment is what puts the merge into cfg; until then only the copy has
            // changed.
            cfg.ads_places = items
        }

        // Uses the same remove-then-append merge as ads_places, matched on group.
        if (obj.has("ads_groups")) {
            val items = cfg.ads_groups.toMutableList()
            val itemsToUpdate = GsonHolder.gson.fromJson<List<AdsGroup>>(obj["ads_groups"], AdsGroupListType().type)
                ?: throw IllegalArgumentException("Failed to deserialize json")
            itemsToUpdate.forEach { update -> items.removeAll { existing -> isSameGroup(update, existing) } }
            items.addAll(itemsToUpdate)
            cfg.ads_groups = items
        }

        // Patches single fields instead of replacing the settings object, so keys missing from the
        // JSON keep their current values and unknown keys are ignored.
        if (obj.has("ads_settings")) {
            val settings = cfg.ads_settings
            // asJsonObject throws if ads_settings is not a JSON object. A field set to JSON null
            // makes asString or asInt throw instead of clearing the field.
            val settingsToUpdate = obj["ads_settings"].asJsonObject

            // asString also accepts a JSON number or boolean and stores its text form, so 5 is
            // stored as "5".
            if (settingsToUpdate.has("banner_placement")) {
                settings.banner_placement =
                    settingsToUpdate["banner_placement"].asString
            }
            if (settingsToUpdate.has("interstitial_placement")) {
                settings.interstitial_placement =
                    settingsToUpdate["interstitial_placement"].asString
            }
            if (settingsToUpdate.has("rewarded_placement")) {
                settings.rewarded_placement =
                    settingsToUpdate["rewarded_placement"].asString
            }
            if (settingsToUpdate.has("bidding_interstitial_placement")) {
                settings.bidding_interstitial_placement =
                    settingsToUpdate["bidding_interstitial_placement"].asString
            }
            if (settingsToUpdate.has("bidding_rewarded_placement")) {
                settings.bidding_rewarded_placement =
                    settingsToUpdate["bidding_rewarded_placement"].asString
            }
            if (settingsToUpdate.has("watchdog_interstitial")) {
                // asInt accepts a JSON number and drops any fraction, so 7.9 becomes 7, or a
                // numeric string such as "7"; any other string throws NumberFormatException.
                settings.watchdog_interstitial =
                    settingsToUpdate["watchdog_interstitial"].asInt
            }
            if (settingsToUpdate.has("watchdog_rewarded")) {
                settings.watchdog_rewarded = settingsToUpdate["watchdog_rewarded"].asInt
            }
            if (settingsToUpdate.has("banner_disabled")) {
                settings.banner_disabled = settingsToUpdate["banner_disabled"].asInt
            }
            if (settingsToUpdate.has("banner_bg_color")) {
                settings.banner_bg_color = settingsToUpdate["banner_bg_color"].asString
            }
            if (settingsToUpdate.has("banner_bg_padding")) {
                settings.banner_bg_padding =
                    settingsToUpdate["banner_bg_padding"].asInt
            }
            // ping_events also appears under settings; each section writes only its own object, so
            // the two values are set separately.
            if (settingsToUpdate.has("ping_events")) {
                settings.ping_events = settingsToUpdate["ping_events"].asString
            }
            if (settingsToUpdate.has("bidding_enabled")) {
                settings.bidding_enabled = settingsToUpdate["bidding_enabled"].asInt
            }
            if (settingsToUpdate.has("bidding_fb_enabled")) {
                settings.bidding_fb_enabled = settingsToUpdate["bidding_fb_enabled"].asInt
            }
            if (settingsToUpdate.has("bidding_fb_app")) {
                settings.bidding_fb_app = settingsToUpdate["bidding_fb_app"].asString
            }
            if (settingsToUpdate.has("bidding_fb_interstitial")) {
                settings.bidding_fb_interstitial =
                    settingsToUpdate["bidding_fb_interstitial"].asString
            }
            if (settingsToUpdate.has("bidding_fb_rewarded")) {
                settings.bidding_fb_rewarded =
                    settingsToUpdate["bidding_fb_rewarded"].asString
            }
            if (settingsToUpdate.has("bidding_al_enabled")) {
                settings.bidding_al_enabled = settingsToUpdate["bidding_al_enabled"].asInt
            }
            if (settingsToUpdate.has("bidding_sp_enabled")) {
                settings.bidding_sp_enabled = settingsToUpdate["bidding_sp_enabled"].asInt
            }
            if (settingsToUpdate.has("track_waterfall")) {
                settings.track_waterfall = settingsToUpdate["track_waterfall"].asInt
            }
            if (settingsToUpdate.has("saymed_enabled")) {
                settings.saymed_enabled = settingsToUpdate["saymed_enabled"].asInt
            }
            if (settingsToUpdate.has("saymed_banner_id")) {
                settings.saymed_banner_id =
                    settingsToUpdate["saymed_banner_id"].asString
            }
            if (settingsToUpdate.has("saymed_interstitial_id")) {
                settings.saymed_interstitial_id =
                    settingsToUpdate["saymed_interstitial_id"].asString
            }
            if (settingsToUpdate.has("saymed_rewarded_id")) {
                settings.saymed_rewarded_id =
                    settingsToUpdate["saymed_rewarded_id"].asString
            }
            if (settingsToUpdate.has("maxsdk_enabled")) {
                settings.maxsdk_enabled = settingsToUpdate["maxsdk_enabled"].asInt
            }
            if (settingsToUpdate.has("maxsdk_key")) {
                settings.maxsdk_key =
                    settingsToUpdate["maxsdk_key"].asString
            }
            if (settingsToUpdate.has("maxsdk_banner_id")) {
                settings.maxsdk_banner_id =
                    settingsToUpdate["maxsdk_banner_id"].asString
            }
            // This value is read whole by Gson with its own type token and replaces the old value,
            // with no merging by entry; JSON null throws IllegalArgumentException and is never
            // stored.
            if (settingsToUpdate.has("maxsdk_banner_ids")) {
                settings.maxsdk_banner_ids = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_banner_ids"],
                    MaxsdkBannerIdsType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_native_id")) {
                settings.maxsdk_native_id =
                    settingsToUpdate["maxsdk_native_id"].asString
            }
            if (settingsToUpdate.has("maxsdk_native_ids")) {
                settings.maxsdk_native_ids = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_native_ids"],
                    MaxsdkNativeIdsType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_interstitial_id")) {
                settings.maxsdk_interstitial_id =
                    settingsToUpdate["maxsdk_interstitial_id"].asString
            }
            if (settingsToUpdate.has("maxsdk_interstitial_ids")) {
                settings.maxsdk_interstitial_ids = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_interstitial_ids"],
                    MaxsdkInterstitialIdsType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_rewarded_id")) {
                settings.maxsdk_rewarded_id =
                    settingsToUpdate["maxsdk_rewarded_id"].asString
            }
            if (settingsToUpdate.has("maxsdk_rewarded_ids")) {
                settings.maxsdk_rewarded_ids = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_rewarded_ids"],
                    MaxsdkRewardedIdsType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            // Stored as the given text; this code does not split or check it.
            if (settingsToUpdate.has("disabled_networks")) {
                settings.disabled_networks =
                    settingsToUpdate["disabled_networks"].asString
            }
            if (settingsToUpdate.has("amazon_aps_enabled")) {
                settings.amazon_aps_enabled =
                    settingsToUpdate["amazon_aps_enabled"].asInt
            }
            if (settingsToUpdate.has("amazon_aps_app_id")) {
                settings.amazon_aps_app_id =
                    settingsToUpdate["amazon_aps_app_id"].asString
            }
            if (settingsToUpdate.has("amazon_aps_banner_slot_id")) {
                settings.amazon_aps_banner_slot_id =
                    settingsToUpdate["amazon_aps_banner_slot_id"].asString
            }
            if (settingsToUpdate.has("amazon_aps_banner_leader_slot_id")) {
                settings.amazon_aps_banner_leader_slot_id =
                    settingsToUpdate["amazon_aps_banner_leader_slot_id"].asString
            }
            if (settingsToUpdate.has("amazon_aps_inter_slot_id")) {
                settings.amazon_aps_inter_slot_id =
                    settingsToUpdate["amazon_aps_inter_slot_id"].asString
            }
            if (settingsToUpdate.has("amazon_aps_rewarded_slot_id")) {
                settings.amazon_aps_rewarded_slot_id =
                    settingsToUpdate["amazon_aps_rewarded_slot_id"].asString
            }
            // Timeouts, delays and counts are stored as given with no range check here, so zero or
            // negative numbers pass straight through.
            if (settingsToUpdate.has("interstitial_timeout")) {
                settings.interstitial_timeout =
                    settingsToUpdate["interstitial_timeout"].asInt
            }
            if (settingsToUpdate.has("interstitial_timeout_hidden")) {
                settings.interstitial_timeout_hidden =
                    settingsToUpdate["interstitial_timeout_hidden"].asInt
            }
            if (settingsToUpdate.has("interstitial_noads_hidden")) {
                settings.interstitial_noads_hidden =
                    settingsToUpdate["interstitial_noads_hidden"].asInt
            }
            if (settingsToUpdate.has("interstitial_autoshow_disabled")) {
                settings.interstitial_autoshow_disabled =
                    settingsToUpdate["interstitial_autoshow_disabled"].asInt
            }
            if (settingsToUpdate.has("banner_refresh_timeout")) {
                settings.banner_refresh_timeout =
                    settingsToUpdate["banner_refresh_timeout"].asInt
            }
            if (settingsToUpdate.has("native_refresh_timeout")) {
                settings.native_refresh_timeout =
                    settingsToUpdate["native_refresh_timeout"].asInt
            }
            if (settingsToUpdate.has("smart_interstitial_delay")) {
                settings.smart_interstitial_delay =
                    settingsToUpdate["smart_interstitial_delay"].asInt
            }
            if (settingsToUpdate.has("smart_interstitial_max_sessions")) {
                settings.smart_interstitial_max_sessions =
                    settingsToUpdate["smart_interstitial_max_sessions"].asInt
            }
            if (settingsToUpdate.has("native_max_cost")) {
                settings.native_max_cost =
                    settingsToUpdate["native_max_cost"].asInt
            }
            if (settingsToUpdate.has("native_refresh_min_timeout")) {
                settings.native_refresh_min_timeout =
                    settingsToUpdate["native_refresh_min_timeout"].asInt
            }
            if (settingsToUpdate.has("interstitial_reward_enabled")) {
                settings.interstitial_reward_enabled =
                    settingsToUpdate["interstitial_reward_enabled"].asInt
            }
            if (settingsToUpdate.has("interstitial_reward_times")) {
                settings.interstitial_reward_times =
                    settingsToUpdate["interstitial_reward_times"].asInt
            }
            // Floor values are replaced whole in the same way as the id collections above.
            if (settingsToUpdate.has("maxsdk_banner_floor")) {
                settings.maxsdk_banner_floor = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_banner_floor"],
                    MaxsdkBannerFloorType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_native_floor")) {
                settings.maxsdk_native_floor = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_native_floor"],
                    MaxsdkNativeFloorType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_interstitial_floor")) {
                settings.maxsdk_interstitial_floor = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_interstitial_floor"],
                    MaxsdkInterstitialFloorType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_rewarded_floor")) {
                settings.maxsdk_rewarded_floor = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_rewarded_floor"],
                    MaxsdkRewardedFloorType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_interstitial_floor_extra")) {
                settings.maxsdk_interstitial_floor_extra = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_interstitial_floor_extra"],
                    MaxsdkInterstitialFloorExtraType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            if (settingsToUpdate.has("maxsdk_rewarded_floor_extra")) {
                settings.maxsdk_rewarded_floor_extra = GsonHolder.gson.fromJson(
                    settingsToUpdate["maxsdk_rewarded_floor_extra"],
                    MaxsdkRewardedFloorExtraType().type
                ) ?: throw IllegalArgumentException("Failed to deserialize json")
            }
            // Unlike the other string fields, tiktok_id and tiktok_appId go through
            // trimOrNullIfBlank before they are stored.
            if (settingsToUpdate.has("tiktok_id")) {
                settings.tiktok_id =
                    settingsToUpdate["tiktok_id"].asString.trimOrNullIfBlank()
            }
            if (settingsToUpdate.has("tiktok_appId")) {
                settings.tiktok_appId =
                    settingsToUpdate["tiktok_appId"].asString.trimOrNullIfBlank()
            }
            if (settingsToUpdate.has("banner_floor_type")) {
                settings.banner_floor_type =
                    settingsToUpdate["banner_floor_type"].asInt
            }
            if (settingsToUpdate.has("banner_floor_coef")) {
                // asFloat reads a JSON number or a numeric string, for example 0.85 or "0.85", and
                // throws NumberFormatException on any other string.
                settings.banner_floor_coef =
                    settingsToUpdate["banner_floor_coef"].asFloat
            }
            if (settingsToUpdate.has("maxsdk_rewarded_post_id")) {
                settings.maxsdk_rewarded_post_id =
                    settingsToUpdate["maxsdk_rewarded_post_id"].asString
            }
            if (settingsToUpdate.has("maxsdk_interstitial_post_id")) {
                settings.maxsdk_interstitial_post_id =
                    settingsToUpdate["maxsdk_interstitial_post_id"].asString
            }
            if (settingsToUpdate.has("post_bidding_times")) {
                settings.post_bidding_times =
                    settingsToUpdate["post_bidding_times"].asInt
            }
            if (settingsToUpdate.has("post_bidding_retry_delay")) {
                settings.post_bidding_retry_delay =
                    settingsToUpdate["post_bidding_retry_delay"].asFloat
            }
            if (settingsToUpdate.has("post_bidding_frequency")) {
                settings.post_bidding_frequency =
                    settingsToUpdate["post_bidding_frequency"].asInt
            }
            if (settingsToUpdate.has("post_bidding_coef")) {
                settings.post_bidding_coef =
                    settingsToUpdate["post_bidding_coef"].asFloat
            }
            if (settingsToUpdate.has("post_bidding_fetch")) {
                settings.post_bidding_fetch =
                    settingsToUpdate["post_bidding_fetch"].asInt
            }
            if (settingsToUpdate.has("interstitial_reward_timeout")) {
                settings.interstitial_reward_timeout =
                    settingsToUpdate["interstitial_reward_timeout"].asInt
            }
        }
        // Uses the same remove-then-append merge as ads_places, matched on the message key;
        // messages not named in the JSON keep their places ahead of the incoming ones.
        if (obj.has("game_messages")) {
            val items = cfg.game_messages.toMutableList()
            val itemsToUpdate = GsonHolder.gson.fromJson<List<GameMessage>>(
                obj["game_messages"],
                GameMessageListType().type
            ) ?: throw IllegalArgumentException("Failed to deserialize json")

            itemsToUpdate.forEach { update -> items.removeAll { existing -> isSameMessage(update, existing) } }
            items.addAll(itemsToUpdate)
            cfg.game_messages = items
        }
        // runtime is replaced by the new object, not patched, so no field of the previous runtime
        // value is kept.
        if (obj.has("runtime")) {
            cfg.runtime = GsonHolder.gson.fromJson(
                obj["runtime"],
                RuntimeConfigType().type
            ) ?: throw IllegalArgumentException("Failed to deserialize json")
        }
        // Patched field by field like ads_settings, but only these four keys are read;
        // asJsonObject throws if settings is not an object.
        if (obj.has("settings")) {
            val settings = cfg.settings
            val settingsToUpdate = obj["settings"].asJsonObject

            if (settingsToUpdate.has("ping_events")) {
                settings.ping_events = settingsToUpdate["ping_events"].asString
            }

            if (settingsToUpdate.has("anr_service_enabled")) {
                settings.anr_service_enabled =
                    settingsToUpdate["anr_service_enabled"].asInt
            }

            if (settingsToUpdate.has("anr_service_timeout")) {
                settings.anr_service_timeout =
                    settingsToUpdate["anr_service_timeout"].asInt
            }

            if (settingsToUpdate.has("anr_service_type")) {
                settings.anr_service_type =
                    settingsToUpdate["anr_service_type"].asInt
            }
        }
        // Stored as its serialized JSON text whatever its shape (object, array or primitive),
        // replacing the previous text; nothing inside game_settings is merged.
        if (obj.has("game_settings")) {
            cfg.gameSettingsJson = obj["game_settings"].toString()
        }
    }

    /**
     * Builds one object with all seven sections, whatever mergeJson last changed, so the result is
     * a full snapshot of cfg. Each section goes through Gson with its own type token. JsonObject
     * keeps insertion order, so the sections appear in the order they are added below.
     */
    fun toJson(cfg: RemoteConfig): String {
        val obj = JsonObject()
        obj.add("ads_places", GsonHolder.gson.toJsonTree(
            cfg.ads_places,
            AdsPlaceListJsonType().type
        ))
        obj.add("ads_groups", GsonHolder.gson.toJsonTree(
            cfg.ads_groups,
            AdsGroupListJsonType().type
        ))
        obj.add("ads_settings", GsonHolder.gson.toJsonTree(
            cfg.ads_settings,
            AdsSettingsJsonType().type
        ))
        obj.add("game_messages", GsonHolder.gson.toJsonTree(
            cfg.game_messages,
            GameMessageListJsonType().type
        ))
        obj.add("runtime", GsonHolder.gson.toJsonTree(
            cfg.runtime,
            RuntimeConfigJsonType().type
        ))
        obj.add("settings", GsonHolder.gson.toJsonTree(
            cfg.settings,
            GeneralSettingsJsonType().type
        ))
        // gameSettingsJson must hold valid JSON text, or parseString throws and no string is
        // returned. Parsing it nests game_settings as a JSON value instead of an escaped string,
        // which matches how mergeJson stores it with toString.
        obj.add("game_settings", JsonParser.parseString(cfg.gameSettingsJson))

        return obj.toString()
    }
}
