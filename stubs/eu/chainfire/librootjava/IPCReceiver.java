/*
 * Stand-in for the root library's IPC receiver (outside code that cannot be had here). It takes
 * the binder that RootDaemon.register hands out in a broadcast, turns it into the IPC type given
 * as the subclass's type argument (through that type's Stub.asInterface), and reports connect and
 * disconnect.
 */
package eu.chainfire.librootjava;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.ParameterizedType;

public abstract class IPCReceiver<T extends IInterface> {
    public static final String ACTION = "eu.chainfire.librootjava.RECEIVE_BINDER";
    public static final String EXTRA_CODE = "eu.chainfire.librootjava.EXTRA_CODE";
    public static final String EXTRA_BUNDLE = "eu.chainfire.librootjava.EXTRA_BUNDLE";
    public static final String EXTRA_BINDER = "binder";

    private final int code;
    private Context context = null;
    private T connected = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_CODE, -1) != code) return;
            IBinder binder = intent.getBundleExtra(EXTRA_BUNDLE).getBinder(EXTRA_BINDER);
            T previous = connected;
            connected = null;
            if (previous != null) onDisconnect(previous);
            if (binder != null) {
                connected = asInterface(binder);
                onConnect(connected);
            }
        }
    };

    public IPCReceiver(Context context, int code) {
        this.code = code;
        if (context != null) setContext(context);
    }

    @SuppressWarnings("unchecked")
    private T asInterface(IBinder binder) {
        try {
            Class<?> type = (Class<?>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            Class<?> stub = Class.forName(type.getName() + "$Stub", true, type.getClassLoader());
            return (T)stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract void onConnect(T ipc);

    public abstract void onDisconnect(T ipc);

    public void setContext(Context context) {
        if (this.context != null) return;
        this.context = context.getApplicationContext();
        this.context.registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public void release() {
        if (context == null) return;
        context.unregisterReceiver(receiver);
        context = null;
    }
}
