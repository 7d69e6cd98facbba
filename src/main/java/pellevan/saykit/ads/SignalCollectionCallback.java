/*
 * Adapts SayPromo's token callback to an AppLovin MAX signal collection listener. A token on
 * success goes to onSignalCollected and an error message goes to onSignalCollectionFailed, with
 * nothing stored or changed on the way.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;

import org.jetbrains.annotations.NotNull;

import pellevan.saypromo.SayPromoTokenCallback;

public final class SignalCollectionCallback implements SayPromoTokenCallback {
    @NotNull
    public final MaxSignalCollectionListener listener;

    public SignalCollectionCallback(MaxSignalCollectionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(@NotNull String errorMessage) {
        listener.onSignalCollectionFailed(errorMessage);
    }
    @Override
    public final void onSuccess(@NotNull String token) {
        listener.onSignalCollected(token);
    }

}
