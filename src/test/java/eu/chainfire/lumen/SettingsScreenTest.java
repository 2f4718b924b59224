/*
 * Robolectric tests of the settings screen in MainActivity. setUp prepares the phone and builds
 * the activity. find walks the PreferenceFragment's tree by visible title, and click calls a
 * preference's click listener directly and then settles. Each test then checks Settings2, the
 * dialog that was opened, or the activity that was started. The location tests seed a last known
 * fix through the shadow LocationManager. Whether the Play services package is installed decides
 * the path: without it the fix is stored at once; with it MapsActivity is started so the user can
 * pick a point.
 */
package eu.chainfire.lumen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import eu.chainfire.lumen.ui.MainActivity;
import eu.chainfire.lumen.ui.MapsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;
    private Settings2 settings;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        settings = Settings2.getInstance(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
    }

    /**
     * Depth-first search that returns the first match in preference order, or null. String.valueOf
     * turns a null title into the text "null" instead of throwing, so untitled preferences are
     * simply skipped.
     */
    static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.equals(String.valueOf(p.getTitle()))) return p;
            if (p instanceof PreferenceGroup) {
                Preference found = find((PreferenceGroup)p, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Preference find(String title) {
        // The cast assumes the fragment in R.id.settings is a PreferenceFragment. If it is not,
        // every lookup fails with ClassCastException.
        PreferenceFragment fragment = (PreferenceFragment)activity.getFragmentManager().findFragmentById(R.id.settings);
        return find(fragment.getPreferenceScreen(), title);
    }

    private Preference click(int title) {
        Preference preference = find(activity.getString(title));
        // The listener is invoked by hand rather than through a real click, so an unknown title or
        // a preference without a click listener throws NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Start.settle();
        return preference;
    }

    private void lastKnownFix(double latitude, double longitude) {
        // The fix is only seeded for the GPS provider, together with both location permissions;
        // the time is set to now.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void locationWithoutPlayServicesStoresTheFix() {
        // No Play services package is installed here, so the GoogleApiAvailability stub reports
        // SERVICE_MISSING and the fix is used directly.
        lastKnownFix(52.37, 4.90);
        Preference location = click(R.string.settings_location_title);
        assertTrue(settings.locationHave.getValue());
        assertEquals(52.37f, settings.locationLatitude.getValue(), 1e-4);
        // For 52.37 and 4.90 the summary's first line reads "Latitude 52.37, longitude 4.90", with
        // both values written to two decimals.
        assertTrue(location.getSummary().toString().startsWith("Latitude 52.37, longitude 4.90\n"));
    }

    @Test
    public void locationWithoutAnyFixShowsFailure() {
        // No fix was seeded, so detection has nothing to find. The extra settle rounds give it
        // time to give up before the dialog is read.
        click(R.string.settings_location_title);
        for (int i = 0; i < 5; i++) Start.settle();
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.detecting_location_failed), Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals(false, settings.locationHave.getValue());
    }

    @Test
    public void locationWithPlayServicesPicksOnTheMap() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing this package makes the GoogleApiAvailability stub return SUCCESS, which sends
        // the click to the map picker instead of storing the fix.
        Shadows.shadowOf(app.getPackageManager()).installPackage(gms);
        lastKnownFix(52.37, 4.90);
        click(R.string.settings_location_title);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(52.37, intent.getDoubleExtra("eu.chainfire.lumen.EXTRA_LATITUDE", 0), 1e-9);

        // The map activity is built from the very intent MainActivity started, so it receives the
        // seeded coordinates as extras.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().visible().get();
        Start.settle();
        View map = maps.getFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is dispatched, with no ACTION_DOWN before it. The point three quarters
        // across and a quarter down is the one the assertions below expect to become latitude 45,
        // longitude 90.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() * 0.75f, map.getHeight() * 0.25f, 0));
        ((CheckBox)maps.findViewById(R.id.auto_update)).setChecked(true);
        // onSaveClick is called with a null view, so it must not use its argument.
        maps.onSaveClick(null);
        assertEquals(45f, settings.locationLatitude.getValue(), 1e-3);
        assertEquals(90f, settings.locationLongitude.getValue(), 1e-3);
        assertTrue(settings.locationFollow.getValue());
        assertTrue(maps.isFinishing());
    }

    @Test
    public void sleepStartPickerStoresTime() {
        settings.locationHave.setValue(true);
        Preference sleepStart = click(R.string.settings_sleep_start_title);
        // The picker's DialogFragment stub builds a framework android.app.TimePickerDialog, which
        // is why the latest dialog can be cast to that class.
        TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
        picker.updateTime(23, 15);
        // The positive button reaches the stub's listener, which passes 23 and 15 on to the app
        // with a null view.
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals(23, settings.sleepStart.getHour());
        assertEquals(15, settings.sleepStart.getMinute());
        assertTrue(sleepStart.getSummary().toString().contains(":15 "));
    }

    @Test
    public void calibrateClampsTypedThreshold() {
        click(R.string.settings_calibrate_title);
        Dialog calibrate = ShadowDialog.getLatestDialog();
        View bright = calibrate.findViewById(R.id.labelBright2);
        int before = settings.thresholdBright.getValue();
        // ScreensTest.type enters text into the view. Empty text leaves the stored threshold
        // unchanged, while 9999 is expected to end up as 1500.
        ScreensTest.type(bright, "");
        assertEquals(before, settings.thresholdBright.getValue());
        ScreensTest.type(bright, "9999");
        Start.settle();
        assertEquals(1500, settings.thresholdBright.getValue());
    }

    @Test
    public void fadeDialogStoresSleepDuration() {
        click(R.string.settings_fade_title);
        Dialog fade = ShadowDialog.getLatestDialog();
        SeekBar sleep = (SeekBar)fade.findViewById(R.id.sliderSleep);
        // The listener is called by hand with progress 3 and fromUser true; the test expects this
        // step to map to 30 seconds, shown as "30s".
        Shadows.shadowOf(sleep).getOnSeekBarChangeListener().onProgressChanged(sleep, 3, true);
        assertEquals(30, settings.fadeSleep.getValue());
        assertEquals("30s", ((TextView)fade.findViewById(R.id.labelSleep2)).getText().toString());
    }

    @Test
    public void themeChangeRestartsInNewTheme() {
        ListPreference theme = (ListPreference)find(activity.getString(R.string.settings_theme_title));
        ((eu.chainfire.lumen.Application)app).resolveTheme();
        // Calling the change listener does not store the value, so setValue follows it, as a real
        // change would.
        assertTrue(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark"));
        theme.setValue("dark");
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(android.R.style.Theme_Holo, ((eu.chainfire.lumen.Application)app).resolveTheme());
    }

    @Test
    public void pseudoProToggleGivesFullAccess() {
        assertTrue(find(activity.getString(R.string.app_name) + " Free v1.0") != null);
        CheckBoxPreference freeload = (CheckBoxPreference)find(activity.getString(R.string.settings_freeload_title));
        assertTrue(freeload.getOnPreferenceChangeListener().onPreferenceChange(freeload, true));
        freeload.setChecked(true);
        assertTrue(settings.isFullAccess());
        assertTrue(activity.isFinishing());
        // The restart intent recorded by the shadow is used to build the next MainActivity, so the
        // new screen reads the updated settings.
        activity = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        Start.settle();
        assertTrue(find(activity.getString(R.string.app_name) + " PseudoPro v1.0") != null);
    }

    @Test
    public void purchaseResultMarksPurchasedAndRestarts() {
        assertTrue(!settings.hasPurchase());
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"purchase.1\"}");
        // The result goes straight to the settings fragment's onActivityResult, with RESPONSE_CODE
        // 0 and purchase data naming the product.
        activity.getFragmentManager().findFragmentById(R.id.settings).onActivityResult(1001, android.app.Activity.RESULT_OK, bought);
        assertTrue(activity.isFinishing());
        // Dropping the singleton makes getInstance read the preferences again, which shows the
        // purchase was stored and not only held in memory.
        Settings2.instance = null;
        assertTrue(Settings2.getInstance(app).hasPurchase());
    }
}
