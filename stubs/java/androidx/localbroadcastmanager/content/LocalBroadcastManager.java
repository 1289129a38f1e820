// Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager: in-process broadcasts, delivered on the main looper.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One per application object, i.e. one per process (a test run builds a new application).
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(Pair.create(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.removeIf(p -> p.first == receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> hits = new ArrayList<>();
        synchronized (receivers) {
            for (Pair<BroadcastReceiver, IntentFilter> p : receivers) {
                // With resolve false only the intent's explicit type is matched, whereas androidx
                // first resolves a content URI's type through the content resolver.
                if (p.second.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    hits.add(p.first);
                }
            }
        }
        for (BroadcastReceiver r : hits) {
            // A receiver unregistered before delivery gets nothing.
            mainHandler.post(() -> {
                if (isRegistered(r)) r.onReceive(appContext, intent);
            });
        }
        return !hits.isEmpty();
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (receivers) {
            for (Pair<BroadcastReceiver, IntentFilter> p : receivers) {
                if (p.first == receiver) return true;
            }
            return false;
        }
    }
}
