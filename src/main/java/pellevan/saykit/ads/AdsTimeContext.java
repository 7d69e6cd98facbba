/*
 * Declares accessors for ad info, logging, events, coroutine scopes, and the current-duration and
 * time-difference sources.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface AdsTimeContext {

  AdInfo getAdInfo();

  LogProvider getLogProvider();

  EventSender getEventSender();

  CoroutineScope getScope();

  TaskScope getTaskScope();

  CurrentDuration getCurrentDuration();

  TimeDiffer getTimeDiffer();

}
