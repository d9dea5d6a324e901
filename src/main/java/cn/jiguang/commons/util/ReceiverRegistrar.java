/*
 * Both overloads return what Context.registerReceiver returns, so a null receiver yields the
 * current sticky intent without registering anything.
 */
package cn.jiguang.commons.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/**
 * Registers a receiver with the export flag that API 33 and later ask for. A null receiver just
 * reads the sticky intent.
 */
public final class ReceiverRegistrar {

    /**
     * A null permission means senders need no permission, and a null handler runs onReceive on the
     * main thread.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        return registerReceiver(context, receiver, filter, null, null, exported);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                          String permission, Handler handler, boolean exported) {
        // Below API 33 the exported argument is ignored, because the older overload takes no
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int flags = exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;
            return context.registerReceiver(receiver, filter, permission, handler, flags);
        }
        return context.registerReceiver(receiver, filter, permission, handler);
    }

    private ReceiverRegistrar() {
    }
}
