/*
 * Holds the analytics state reported with events, drawn from three stores. The first is per-field
 * preference wrappers over the container's two SharedPreferences, the second the Prefs
 * integer store, the third the shared GlobalState singleton. Building an instance increments the
 * persisted start count, and firstStart is true only when that count has just become 1. Wrapper
 * values are read once when the wrapper is built and then served from memory; setters update
 * memory and persist. GlobalState fields are read and written under a lock on
 * GlobalState.INSTANCE, and each write also signals GlobalState.changes.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.reflect.KProperty;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pellevan.saykit.SayKitLanguage;

public final class StoredAnalyticsState extends AnalyticsState implements AnalyticsStateDependencies, PlayingTimeStore, SessionProvider {
    /**
     * Reflection handles in the same order as the preference fields below.
     */
    public static final KProperty[] properties = {PropertyReferences.of(StoredAnalyticsState.class, "advertisingId", "getAdvertisingId()Ljava/lang/String;", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "experimentDeviceId", "getExperimentDeviceId()Ljava/lang/String;", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelTime", "getLevelTime-UwyO8pc()J", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelChunkName", "getLevelChunkName()Ljava/lang/String;", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelChunkNumber", "getLevelChunkNumber()I", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelChunkTime", "getLevelChunkTime-UwyO8pc()J", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelExtraTag", "getLevelExtraTag()Ljava/lang/String;", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelExtraTime", "getLevelExtraTime-UwyO8pc()J", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelStageNumber", "getLevelStageNumber()I", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "levelStageTime", "getLevelStageTime-UwyO8pc()J", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "attributionData", "getAttributionData()Ljava/lang/String;", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "currencyHardNew", "getCurrencyHardNew()Ljava/lang/Long;", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "currencySoftNew", "getCurrencySoftNew()Ljava/lang/Long;", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "currencyHardOld", "getCurrencyHardOld()I", 0),
            PropertyReferences.of(StoredAnalyticsState.class, "currencySoftOld", "getCurrencySoftOld()I", 0)};
    @NotNull
    public final AnalyticsStateDependencies source;
    /**
     * Start count after this launch's increment, fixed for the object's lifetime.
     */
    public final int startCount;

    /**
     * gdprTimestamp and analyticLevel are read once from Prefs at construction; nothing in
     * this class changes them afterwards.
     */
    public int gdprTimestamp;

    public int analyticLevel;

    /**
     * Local copy of the opted-in flag, seeded from GlobalState and updated by setOptedIn;
     * isOptedIn reads only this flow.
     */
    @NotNull
    public final MutableStateFlow<Boolean> optedIn;

    @NotNull
    public final StringPreference advertisingId;
    @NotNull
    public final StringPreference experimentDeviceId;

    @NotNull
    public final DurationPreference levelTime;

    @NotNull
    public final StringPreference levelChunkName;

    @NotNull
    public final IntPreference levelChunkNumber;

    @NotNull
    public final DurationPreference levelChunkTime;

    @NotNull
    public final StringPreference levelExtraTag;

    @NotNull
    public final DurationPreference levelExtraTime;

    @NotNull
    public final IntPreference levelStageNumber;

    @NotNull
    public final DurationPreference levelStageTime;

    @NotNull
    public final StringPreference attributionData;

    @NotNull
    public final LongPreference currencyHardNew;

    @NotNull
    public final LongPreference currencySoftNew;

    @NotNull
    public final IntPreference currencyHardOld;

    @NotNull
    public final IntPreference currencySoftOld;
    public final boolean firstStart;

    public StoredAnalyticsState(@NotNull SayKitContainer source) {
        this.source = source;
        this.optedIn = StateFlowKt.MutableStateFlow(GlobalState.INSTANCE.getOptedIn());
        // Must run before firstStart is computed from startCount. The increment is persisted, so
        // every construction counts as one more start.
        this.startCount = incrementStartCount();
        Prefs prefs = Prefs.INSTANCE;
        this.gdprTimestamp = prefs.getInt("SAYKIT_GDPR_TIMESTAMP");
        this.analyticLevel = prefs.getInt("SAYKIT_ANALYTIC_LEVEL");

        // These wrappers use the container's general preferences under lowercase keys, and each
        // reads its current value right here.
        this.advertisingId = PreferenceDelegates.stringPreference(getPreferences(), "advertising_id");
        this.experimentDeviceId = PreferenceDelegates.stringPreference(getPreferences(), "experiment_device_id");
        this.levelTime = PreferenceDelegates.durationPreference(getPreferences(), "level_time");
        this.levelChunkName = PreferenceDelegates.stringPreference(getPreferences(), "level_chunk_name");
        this.levelChunkNumber = PreferenceDelegates.intPreference(getPreferences(), "level_chunk_number");
        this.levelChunkTime = PreferenceDelegates.durationPreference(getPreferences(), "level_chunk_time");
        this.levelExtraTag = PreferenceDelegates.stringPreference(getPreferences(), "level_extra_tag");
        this.levelExtraTime = PreferenceDelegates.durationPreference(getPreferences(), "level_extra_time");
        this.levelStageNumber = PreferenceDelegates.intPreference(getPreferences(), "level_stage_number");
        this.levelStageTime = PreferenceDelegates.durationPreference(getPreferences(), "level_stage_time");
        this.attributionData = PreferenceDelegates.stringPreference(getPreferences(), "attribution_data");
        this.currencyHardNew = PreferenceDelegates.longPreference(getPreferences(), "currency_hard");
        this.currencySoftNew = PreferenceDelegates.longPreference(getPreferences(), "currency_soft");

        // The legacy currency ints live in the separate analytics preferences under older keys.
        // They back the getters when no long value is stored.
        this.currencyHardOld = PreferenceDelegates.intPreference(getAnalyticsPreferences(), "SAYKIT_ANALYTIC_HCURRENCY");
        this.currencySoftOld = PreferenceDelegates.intPreference(getAnalyticsPreferences(), "SAYKIT_ANALYTIC_SCURRENCY");

        // For example, a stored count of 0 becomes 1 and gives true, while 4 becomes 5 and gives
        // false.
        this.firstStart = getStartCount() == 1;
    }

    /**
     * Read, add one, write back, and return the new value. A stored 0 therefore returns 1.
     */
    public static int incrementStartCount() {
        Prefs prefs = Prefs.INSTANCE;
        int count = prefs.getInt("SAYKIT_ANALYTIC_START_COUNT");
        int next = count + 1;
        prefs.putInt("SAYKIT_ANALYTIC_START_COUNT", next);
        return next;
    }
    @Override
    @NotNull
    public SharedPreferences getAnalyticsPreferences() {
        return source.getAnalyticsPreferences();
    }

    @Nullable
    public String getAdvertisingId() {
        return advertisingId.value;
    }

    @NotNull
    public String getInstallId() {
        String installId;
        // Takes the same lock the setters hold, so the read never falls between a setter's write
        // and its change signal.
        synchronized (GlobalState.INSTANCE) {
            installId = GlobalState.installId;
        }
        return installId;
    }

    @Nullable
    public String getExperimentDeviceId() {
        return experimentDeviceId.value;
    }

    /**
     * Stored as whole seconds in an int and returned as a Kotlin Duration in its packed long form.
     */
    public long getFirstStartTime() {
        int seconds = Prefs.INSTANCE.getInt("SAYKIT_FIRST_START_TIMESTAMP");
        return DurationKt.toDuration(seconds, DurationUnit.SECONDS);
    }

    public boolean isLimitAdTracking() {
        boolean limitAdTracking;
        synchronized (GlobalState.INSTANCE) {
            limitAdTracking = GlobalState.limitAdTracking;
        }
        return limitAdTracking;
    }

    public int getGdprTimestamp() {
        return gdprTimestamp;
    }

    @NotNull
    public SayKitLanguage getLanguage() {
        SayKitLanguage language;
        synchronized (GlobalState.INSTANCE) {
            language = GlobalState.language;
        }
        return language;
    }

    public int getAnalyticLevel() {
        return analyticLevel;
    }

    @NotNull
    public String getSessionId() {
        String sessionId;
        synchronized (GlobalState.INSTANCE) {
            sessionId = GlobalState.sessionId;
        }
        return sessionId;
    }

    /**
     * Uses int seconds, the same unit setPlayingTime writes, so a round trip keeps whole seconds.
     */
    public long getPlayingTime() {
        int seconds = Prefs.INSTANCE.getInt("SAYKIT_PLAYING_TIME");
        return DurationKt.toDuration(seconds, DurationUnit.SECONDS);
    }

    public boolean isTestMode() {
        boolean testMode;
        synchronized (GlobalState.INSTANCE) {
            testMode = GlobalState.testMode;
        }
        return testMode;
    }

    public int getStartCount() {
        return startCount;
    }

    public boolean isPrivacyRestricted() {
        boolean privacyRestricted;
        synchronized (GlobalState.INSTANCE) {
            privacyRestricted = GlobalState.privacyRestricted;
        }
        return privacyRestricted;
    }
    @Override
    @NotNull
    public SharedPreferences getPreferences() {
        return source.getPreferences();
    }

    // Falls back to the legacy int value when no long value is stored
    public long getCurrencyHard() {
        Long result = currencyHardNew.value;
        // A stored long wins even when the legacy int differs; for example, 5_000_000_000 is
        // returned as is.
        if (result != null) {
            return result;
        }

        // The legacy int is widened to long. With neither key present this is IntPreference's
        // default of 0.
        return currencyHardOld.value;
    }

    /**
     * Same as getCurrencyHard for the soft currency: the currency_soft long if present, otherwise
     * the legacy SAYKIT_ANALYTIC_SCURRENCY int.
     */
    public long getCurrencySoft() {
        Long result = currencySoftNew.value;
        if (result != null) {
            return result;
        }

        return currencySoftOld.value;
    }

    /**
     * Reads the local flow, not GlobalState, so it reflects the value at construction or the last
     * setOptedIn call on this instance.
     */
    public boolean isOptedIn() {
        return optedIn.getValue();
    }

    /**
     * Persists 1 as the sent marker; nothing in this class resets it.
     */
    public void markInstallReferrerSent() {
        Prefs.INSTANCE.putInt("SAYKIT_INSTALL_REFERRER_SENT", 1);
    }

    public void setAdvertisingId(@Nullable String value) {
        advertisingId.setValue(value);
    }

    /**
     * The change signal is emitted under the lock right after the write. tryEmit does not suspend,
     * so holding the lock across it cannot block on a collector.
     */
    public void setSessionId(@NotNull String value) {
        synchronized (GlobalState.INSTANCE) {
            GlobalState.sessionId = value;
            GlobalState.changes.tryEmit(Unit.INSTANCE);
        }
    }

    // Also keeps the legacy int copy, clamped to the int range
    public void setCurrencyHard(long hard) {
        currencyHardNew.setValue(hard);

        // Clamps the legacy copy instead of letting the cast wrap. 3_000_000_000 stores
        // Integer.MAX_VALUE and -3_000_000_000 stores Integer.MIN_VALUE; values in range are kept.
        int oldHard = (int) hard;
        if (hard > Integer.MAX_VALUE) {
            oldHard = Integer.MAX_VALUE;
        } else if (hard < Integer.MIN_VALUE) {
            oldHard = Integer.MIN_VALUE;
        }

        currencyHardOld.setValue(oldHard);
    }

    /**
     * Mirrors setCurrencyHard: the full long goes to currency_soft, and a clamped int goes to the
     * legacy key.
     */
    public void setCurrencySoft(long soft) {
        currencySoftNew.setValue(soft);

        int oldSoft = (int) soft;
        if (soft > Integer.MAX_VALUE) {
            oldSoft = Integer.MAX_VALUE;
        } else if (soft < Integer.MIN_VALUE) {
            oldSoft = Integer.MIN_VALUE;
        }

        currencySoftOld.setValue(oldSoft);
    }

    public void setExperimentDeviceId(@Nullable String value) {
        experimentDeviceId.setValue(value);
    }

    /**
     * GlobalState is updated first and the local flow second, so anything collecting optedIn
     * sees the new value only once GlobalState already holds it.
     */
    public void setOptedIn(boolean value) {
        synchronized (GlobalState.INSTANCE) {
            GlobalState.optedIn = value;
            GlobalState.changes.tryEmit(Unit.INSTANCE);
        }
        optedIn.setValue(value);
    }

    public void setPlayingTime(long value) {
        Prefs prefs = Prefs.INSTANCE;
        // Whole seconds only; the fraction is dropped, so 90.9 s is stored as 90.
        int seconds = (int) Durations.getInWholeSeconds_impl(value);
        prefs.putInt("SAYKIT_PLAYING_TIME", seconds);
    }

    /**
     * Same lock-write-signal pattern as setSessionId.
     */
    public void setInstallId(@NotNull String value) {
        synchronized (GlobalState.INSTANCE) {
            GlobalState.installId = value;
            GlobalState.changes.tryEmit(Unit.INSTANCE);
        }
    }

}
