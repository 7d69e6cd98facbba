/*
 * Handles a click on the app-update popup, delivered as a Unit flow emission. It logs the click,
 * sends the sk_app_update_popup_click event and builds the store links. It then tries the market
 * link first and falls back to the suspending web opener only when that fails. It returns
 * COROUTINE_SUSPENDED when the web open suspends, so the coroutine machinery can resume it later.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class AppUpdateClickCollector implements FlowCollector<Unit> {
    public final AppUpdateManager owner;

    public AppUpdateClickCollector(AppUpdateManager appUpdateManager) {
        this.owner = appUpdateManager;
    }

    @Override
    public final Object emit(Unit unit, Continuation<? super Unit> continuation) {
        AppUpdateManager manager = this.owner;
        ((Logger) manager.components.getLogger()).log("[AppUpdateManager][onUpdateClick]");
        AnalyticsEvents.sendEvent(manager.components.getEventLogger(), "sk_app_update_popup_click", false, false, null, null, 0, 0, 0, 0, null, null, null, 0xFFE);
        StoreLinks storeLinks = manager.components.getStoreLinksBuilder().buildStoreLinks();
        StoreLinkHandler handler = manager.components.getStoreLinkHandler();
        // Throws NullPointerException here if no store link handler is configured, before any link
        // is opened.
        handler.getClass();
        BrowserLauncher browserLauncher = handler.components.getBrowserLauncher();
        String marketUrl = storeLinks.marketUrl;
        Object openUrl;
        // Fall back to the web store page when the market link cannot be opened
        if (!((BrowserLauncherImpl) browserLauncher).openUrl(marketUrl)) {
            UrlOpener urlOpener = handler.components.getUrlOpener();
            String webUrl = storeLinks.webUrl;
            openUrl = ((UrlOpenerImpl) urlOpener).open(webUrl, continuation);
            // Any non-suspended result of the web open is replaced by Unit, so its value is
            // discarded.
            if (openUrl != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                openUrl = Unit.INSTANCE;
            }
        } else {
            openUrl = Unit.INSTANCE;
        }
        return openUrl == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? openUrl : Unit.INSTANCE;
    }
}
