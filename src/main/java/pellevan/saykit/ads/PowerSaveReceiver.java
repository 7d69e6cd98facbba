/*
 * On each broadcast it receives, reads the owner's PowerManager power-save mode and passes that
 * boolean to the callback; the intent's contents are ignored.
 */
package pellevan.saykit.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.functions.Function1;

public final class PowerSaveReceiver extends BroadcastReceiver {

  public final Function1 callback;
  public final PowerSaveOwner owner;

  public PowerSaveReceiver(Function1 function1, PowerSaveOwner powerSaveOwner) {
    this.callback = function1;
    this.owner = powerSaveOwner;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    this.callback.invoke(this.owner.powerManager.isPowerSaveMode());
  }
}
