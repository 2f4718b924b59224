/*
 * Stand-in for the phone's compositor (not rebuilt): a plain binder, registered with
 * Robolectric's service manager as "SurfaceFlinger", that records the transaction codes and
 * their first int argument.
 */
package eu.chainfire.lumen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

public class SurfaceFlingerStandIn extends Binder implements IInterface {
    /**
     * Each entry is {code, first int argument}. Writes synchronize on the list itself, so readers
     * on other threads should lock the same object.
     */
    public final List<int[]> transactions = new ArrayList<>();

    public static SurfaceFlingerStandIn register() {
        SurfaceFlingerStandIn binder = new SurfaceFlingerStandIn();
        try {
            // After the normal registration, reflection reaches into ShadowServiceManager's
            // private binderServices map and sets that entry's cachedBinder to this object. This
            // depends on those private field names, and any failure is rethrown as
            // IllegalStateException.
            ShadowServiceManager.addBinderService("SurfaceFlinger", IInterface.class, binder);
            java.lang.reflect.Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
            services.setAccessible(true);
            Object service = ((java.util.Map<?, ?>)services.get(null)).get("SurfaceFlinger");
            java.lang.reflect.Field cached = service.getClass().getDeclaredField("cachedBinder");
            cached.setAccessible(true);
            cached.set(service, binder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return binder;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Parcel.enforceInterface throws SecurityException when the caller's interface token
        // differs, so only calls written for this descriptor are recorded. Each recorded call
        // returns true with an empty reply.
        data.enforceInterface("android.ui.ISurfaceComposer");
        synchronized (transactions) {
            transactions.add(new int[] { code, data.readInt() });
        }
        return true;
    }
}
