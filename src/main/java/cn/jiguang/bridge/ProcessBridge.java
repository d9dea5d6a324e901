package cn.jiguang.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.identity.IdentityStore;

/**
 * Carries identity snapshots between the app's processes as package-local broadcasts. Every process
 * that uses the bridge listens (the owner from its first use of the identity store): "identitySync"
 * is applied by the processes that are not the owner, to both IdentityStore copies, and
 * "requestSync" makes the owner send its snapshot again.
 */
public class ProcessBridge {

    private static final String SYNC = "identitySync";
    private static final String REQUEST = "requestSync";
    private static volatile ProcessBridge instance;

    private final Context context;

    private ProcessBridge(Context context) {
        this.context = context;
        if (context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(action(SYNC));
        filter.addAction(action(REQUEST));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (action(SYNC).equals(intent.getAction())) {
                    IdentityStore.applySync(c, intent.getExtras());
                    cn.jiguang.logconfig.IdentityStore.applySync(c, intent.getExtras());
                } else {
                    IdentityStore.refreshIdentity(c);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static ProcessBridge getInstance() {
        if (instance == null) {
            synchronized (ProcessBridge.class) {
                if (instance == null) {
                    instance = new ProcessBridge(AppContextHolder.getContext());
                }
            }
        }
        return instance;
    }

    public void send(String key, Bundle bundle) {
        if (context != null) {
            Intent intent = new Intent(action(key)).setPackage(context.getPackageName());
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            context.sendBroadcast(intent);
        }
    }

    public void requestSync() {
        send(REQUEST, null);
    }

    private String action(String key) {
        return context.getPackageName() + ".jg.bridge." + key;
    }
}
