package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

// Each subclass keeps its generic type as a type argument that Gson can read at runtime, so the config's
// lists, maps and sections are read and written with their element types.

class AdsPlaceListType : TypeToken<List<AdsPlace>>()

class AdsPlaceListJsonType : TypeToken<List<AdsPlace>>()

class AdsGroupListType : TypeToken<List<AdsGroup>>()

class AdsGroupListJsonType : TypeToken<List<AdsGroup>>()

class AdsSettingsJsonType : TypeToken<AdsSettings>()

class GameMessageListType : TypeToken<List<GameMessage>>()

class GameMessageListJsonType : TypeToken<List<GameMessage>>()

class GeneralSettingsJsonType : TypeToken<GeneralSettings>()

class RuntimeConfigType : TypeToken<RuntimeConfig>()

class RuntimeConfigJsonType : TypeToken<RuntimeConfig>()

class MaxsdkBannerIdsType : TypeToken<List<String>>()

class MaxsdkNativeIdsType : TypeToken<List<String>>()

class MaxsdkInterstitialIdsType : TypeToken<List<String>>()

class MaxsdkRewardedIdsType : TypeToken<List<String>>()

class MaxsdkBannerFloorType : TypeToken<List<Float>>()

class MaxsdkNativeFloorType : TypeToken<List<Float>>()

class MaxsdkInterstitialFloorType : TypeToken<List<Float>>()

class MaxsdkRewardedFloorType : TypeToken<List<Float>>()

class MaxsdkInterstitialFloorExtraType : TypeToken<Map<String, Float>>()

class MaxsdkRewardedFloorExtraType : TypeToken<Map<String, Float>>()
