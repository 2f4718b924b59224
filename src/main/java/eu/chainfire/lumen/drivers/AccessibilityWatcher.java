/*
 * Funnels changes in accessibility settings into one Callback.onChanged() call. While the watcher
 * is enabled, three sources feed that call: a ContentObserver on ten Settings.Secure entries, the
 * AccessibilityManager state listener and the touch-exploration listener. setEnabledWithHandler
 * adds or removes all three together and records the flag, so only a real switch between on and
 * off does any work. The callback is not told what changed, so it has to read any state it needs
 * itself.
 */
package eu.chainfire.lumen.drivers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import eu.chainfire.librootjava.Logger;

public class AccessibilityWatcher {
    public interface Callback {
        void onChanged();
    }

    private final Context context;
    private final Callback callback;
    private SettingsObserver observer = null;
    /**
     * Starts false, so the first call that does anything is an enable. That ordering keeps
     * observer non-null whenever the disable branch runs.
     */
    private boolean enabled = false;

    public AccessibilityWatcher(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setEnabled(boolean enabled) {
        setEnabledWithHandler(enabled, null);
    }

    /**
     * A call that repeats the current state returns without touching anything, so registrations
     * are not doubled and removals are not repeated.
     */
    public void setEnabledWithHandler(boolean enabled, Handler handler) {
        if (enabled != this.enabled) {
            if (enabled) {
                if (observer == null) {
                    // The observer is built once and kept. The handler argument only matters on
                    // that first enable, and later calls ignore it. With null, the no-argument
                    // Handler binds to the calling thread's Looper, so that thread needs one.
                    observer = new SettingsObserver(handler == null ? new Handler() : handler);
                }
                observer.register(context.getContentResolver());
                AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                manager.addAccessibilityStateChangeListener(stateListener);
                manager.addTouchExplorationStateChangeListener(touchListener);
            } else {
                // One unregister call detaches the observer from all ten URIs registered in
                // register().
                observer.unregister(context.getContentResolver());
                AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // Removal needs the same listener instances that were added, which is why they are
                // held in fields and not created per call.
                manager.removeAccessibilityStateChangeListener(stateListener);
                manager.removeTouchExplorationStateChangeListener(touchListener);
            }
            this.enabled = enabled;
        }
    }

    /**
     * Watches the Settings.Secure keys listed below, which cover colour inversion, daltonizer and
     * high text contrast among others. A change to any of them reaches the same callback.
     */
    private final class SettingsObserver extends ContentObserver {
        private final Uri accessibilityEnabledUri = Settings.Secure.getUriFor("accessibility_enabled");
        private final Uri touchExplorationUri     = Settings.Secure.getUriFor("touch_exploration_enabled");
        private final Uri magnificationUri        = Settings.Secure.getUriFor("accessibility_display_magnification_enabled");
        private final Uri servicesUri             = Settings.Secure.getUriFor("enabled_accessibility_services");
        private final Uri touchGrantedServicesUri = Settings.Secure.getUriFor("touch_exploration_granted_accessibility_services");
        private final Uri scriptInjectionUri      = Settings.Secure.getUriFor("accessibility_script_injection");

        private final Uri inversionUri            = Settings.Secure.getUriFor("accessibility_display_inversion_enabled");
        private final Uri daltonizerEnabledUri    = Settings.Secure.getUriFor("accessibility_display_daltonizer_enabled");
        private final Uri daltonizerUri           = Settings.Secure.getUriFor("accessibility_display_daltonizer");
        private final Uri highContrastUri         = Settings.Secure.getUriFor("high_text_contrast_enabled");

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        public void register(ContentResolver resolver) {
            // notifyForDescendants is false, so only the exact setting URI triggers onChange.
            resolver.registerContentObserver(accessibilityEnabledUri, false, this);
            resolver.registerContentObserver(touchExplorationUri, false, this);
            resolver.registerContentObserver(magnificationUri, false, this);
            resolver.registerContentObserver(servicesUri, false, this);
            resolver.registerContentObserver(touchGrantedServicesUri, false, this);
            resolver.registerContentObserver(scriptInjectionUri, false, this);
            resolver.registerContentObserver(inversionUri, false, this);
            resolver.registerContentObserver(daltonizerEnabledUri, false, this);
            resolver.registerContentObserver(daltonizerUri, false, this);
            resolver.registerContentObserver(highContrastUri, false, this);
        }

        public void unregister(ContentResolver resolver) {
            resolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Runs on the thread of the Handler given to the constructor. The uri is only logged
            // and is not passed on to the callback.
            Logger.dp("ACCESS", "change[%s]", uri.toString());
            callback.onChanged();
        }
    }

    private AccessibilityManager.AccessibilityStateChangeListener stateListener = new AccessibilityManager.AccessibilityStateChangeListener() {
        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
            Logger.dp("ACCESS", "state --> %d", enabled ? 1 : 0);
            callback.onChanged();
        }
    };

    private AccessibilityManager.TouchExplorationStateChangeListener touchListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            Logger.dp("ACCESS", "touch state --> %d", enabled ? 1 : 0);
            callback.onChanged();
        }
    };
}
