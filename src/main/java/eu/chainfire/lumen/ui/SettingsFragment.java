/*
 * Builds the app's settings screen and keeps it in step with the stored settings. onCreate binds
 * the in-app billing service, creates the DialogQueue and starts LoadPrefsTask. That task probes
 * for root through su, checks purchases, finds which display drivers work and returns an outcome
 * code. Only for the outcomes that go on does onPostExecute call createScreen. createScreen builds
 * the preferences, fills their summaries with updatePrefs(null), registers the fragment as a
 * shared-preference listener, and queues the startup dialogs and permission prompts before
 * flushing the queue. After that, every stored change comes back through onSharedPreferenceChanged
 * into updatePrefs(key). Button-driven work (location lookup, driver injection, composition
 * detection) runs in AsyncTasks that show a spinner and report through dialogs.
 */
package eu.chainfire.lumen.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import eu.chainfire.libsuperuser.Shell;
import eu.chainfire.librootjava.Logger;
import eu.chainfire.lumen.Application;
import eu.chainfire.lumen.R;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.drivers.CflumenInjector;
import eu.chainfire.lumen.drivers.DriverManager;
import eu.chainfire.lumen.drivers.KcalDriver;
import eu.chainfire.lumen.drivers.LumenController;
import eu.chainfire.lumen.drivers.PccRgbDriver;
import eu.chainfire.lumen.drivers.RootServerDriver;
import eu.chainfire.lumen.root.SepolicyRules;
import eu.chainfire.lumen.services.BackgroundService;
import eu.chainfire.lumen.solar.SunTimes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment keeps a reference to every Preference it creates so that updatePrefs can rewrite
 * summaries and enabled states later, while the values themselves live in Settings2 and shared
 * preferences. Nothing on the screen exists until LoadPrefsTask finishes and createScreen runs, so
 * every Preference field below is null before then.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {
    //region Members
    //@formatter:off
    private String appName = "";
    /**
     * Set in createScreen and used both to register and to unregister this fragment as change
     * listener; it stays null when the screen was never built, which onDestroy checks.
     */
    private SharedPreferences prefs = null;
    /**
     * Package-private so that SliderTouchListener and SliderApplyRunnable can read and write the
     * light thresholds through the fragment; assigned in onCreate before any task starts.
     */
    Settings2 settings = null;
    /**
     * Obtained in onCreate and replaced again from DetectDriverTask's background thread; used to
     * start the service, switch drivers and apply test filters.
     */
    private LumenController controller = null;
    /**
     * True only when the su shell in LoadPrefsTask actually ran its "id" command; it decides
     * whether the driver list, mode, detection and gamma preferences are built at all.
     */
    private boolean cflumenAvailable = false;
    /**
     * Set from KcalDriver.isSupported in LoadPrefsTask; adds "kcal" to the driver list and is the
     * only condition under which gammaPref is created.
     */
    private boolean kcalAvailable = false;
    /**
     * Set from PccRgbDriver.isSupported in LoadPrefsTask; adds "pccrgb" to the driver list, and a
     * stored "pccrgb" choice falls back to "cflumen" when it is false.
     */
    private boolean pccrgbAvailable = false;
    /**
     * Created only when nothing has been purchased, so it can remain null for the whole life of
     * the fragment.
     */
    private Preference donatePref = null;
    private Preference locationPref = null;
    private Preference filterModePref = null;
    private Preference filterDayPref = null;
    private Preference filterSundownPref = null;
    private Preference filterSleepPref = null;
    private Preference sleepStartPref = null;
    private Preference sleepEndPref = null;
    private CheckBoxPreference lightSleepWakeUnlockPref = null;
    private CheckBoxPreference lightSleepDarkPref = null;
    private CheckBoxPreference lightSleepSundownOnlyPref = null;
    private CheckBoxPreference lightWakeSundownPref = null;
    private CheckBoxPreference lightBrightDayPref = null;
    private Preference calibratePref = null;
    private ListPreference notificationPref = null;
    private ListPreference notificationIconModePref = null;
    private CheckBoxPreference launchAtBootPref = null;
    private Preference fadePref = null;
    private ListPreference themePref = null;
    /**
     * driverPref, cflumenModePref and gammaPref are created only under root (and the mode
     * preference only below Android Q), which is why updatePrefs checks them for null before use.
     */
    private Preference driverPref = null;
    private ListPreference cflumenModePref = null;
    private Preference gammaPref = null;
    /**
     * True while the gamma test dialog is open; updatePrefs then changes only the gamma title and
     * leaves the summary and enabled state alone, so the test's own setting writes do not show up
     * on screen.
     */
    private boolean gammaTesting = false;
    /**
     * Created in onCreate; startup prompts are queued here and flushed at the end of createScreen,
     * and several buttons clear or flush it.
     */
    private DialogQueue dialogs = null;
    /**
     * Volatile because the connection callback writes it on the main thread while LoadPrefsTask
     * polls it from a background thread for up to a second.
     */
    private volatile IInAppBillingService billingService = null;
    /**
     * Result of bindService in onCreate; when it is false LoadPrefsTask does not wait for the
     * billing connection and checks no purchases.
     */
    private boolean billingBound = false;
    /**
     * Set only around the nested full refresh in updatePrefs, so that refresh updates summaries
     * without calling controller.updateDriver a second time.
     */
    private boolean updatingSummaries = false;
    /**
     * True below Android Q; gates the "rootless" driver entry and the no-root path in
     * LoadPrefsTask, which returns 6 on newer systems instead of switching to rootless.
     */
    private final boolean legacyAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    /**
     * True below Android Q; gates the render-mode list and the detect preference, and on newer
     * systems createScreen forces the mode to "compatibility".
     */
    private final boolean legacyFallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    /**
     * Framework callbacks keep billingService current; it becomes null again if the billing
     * process goes away, which makes startPurchase a no-op.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    //@formatter:on
    //endregion

    //region Helpers
    private void applyPrefState(Preference pref, boolean needLocation, boolean needAuto, boolean enable) {
        // Requirements are checked in order: location first, then automatic filter mode. The first
        // unmet one overwrites the summary with its reason and disables the preference. When all
        // are met, the preference is re-enabled only if enable is true; otherwise the enabled
        // state the caller set is kept. For example, lightSleepSundownOnlyPref passes false so its
        // darkSleep-based disable survives.
        int reason;
        if (needLocation && !hasLocation()) {
            reason = R.string.settings_location_not_set;
        } else if (needAuto && !isAutomaticFilter()) {
            reason = R.string.settings_filter_master_not_automatic;
        } else {
            if (enable) {
                pref.setEnabled(true);
            }
            return;
        }
        pref.setSummary(getString(reason));
        pref.setEnabled(false);
    }

    /**
     * Looks the seconds up by slider index and shows up to 60 as seconds and anything larger as
     * whole minutes, truncated. For example 45 gives "45s", 60 gives "60s", 90 gives "1m" and 2700
     * gives "45m".
     */
    private String formatDuration(int index, int[] values) {
        int seconds = valueAt(index, values);
        if (seconds <= 60) {
            return String.format(Locale.ENGLISH, "%ds", seconds);
        }
        return String.format(Locale.ENGLISH, "%dm", seconds / 60);
    }

    private int valueAt(int index, int[] values) {
        // An index past the end of the table yields 0, which formatDuration shows as "0s".
        if (index < values.length) {
            return values[index];
        }
        return 0;
    }

    // index of the first entry not below the value
    private int indexOfAtLeast(int value, int[] values) {
        // Assumes the table is ascending. A stored 40 against {0, 30, 60, ...} skips 0 and 30 and
        // returns index 2, so the slider snaps up to 60. A value above every entry falls back to
        // index 0, not to the last index.
        for (int i = 0; i < values.length; i++) {
            if (value <= values[i]) {
                return i;
            }
        }
        return 0;
    }

    private String formatClock(int hour, int minute) {
        // Follows the device's 12/24-hour setting and pads minutes to two digits but never the
        // hour. For example 9:07 gives "9:07" in 24-hour mode and "9:07 AM" otherwise, 0:30 gives
        // "12:30 AM", 12:00 gives "12:00 PM" and 13:05 gives "1:05 PM".
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        String minutes = String.valueOf(minute);
        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }
        if (is24Hour) {
            return String.valueOf(hour) + ":" + minutes;
        }
        if (hour >= 12) {
            return String.valueOf(hour == 12 ? 12 : hour - 12) + ":" + minutes + " PM";
        }
        minutes = ":" + minutes + " AM";
        if (hour == 0) {
            return "12" + minutes;
        }
        return String.valueOf(hour) + minutes;
    }

    private String formatSunTime(Date date) {
        // SunTimes can return no time, and then the localized "none" text is shown instead of a
        // clock value; otherwise the hour and minute come from the Date in the default time zone.
        if (date == null) {
            return getString(R.string.settings_location_description_none);
        }
        return formatClock(date.getHours(), date.getMinutes());
    }

    private boolean hasLocation() {
        // The location flag, not the coordinates, decides whether dependent preferences may be
        // enabled.
        return settings.locationHave.getValue();
    }

    private boolean isAutomaticFilter() {
        // Dependent filter, sleep and light-sensor preferences are usable only while the master
        // filter mode is AUTO.
        return settings.filterMode.getValue().getMode() == Settings2.FilterMode.AUTO;
    }

    final void setUnderlinedValue(TextView view, int value) {
        // Package-private and final because SliderApplyRunnable also calls it. The value is
        // rendered underlined through Html.fromHtml on the threshold labels that
        // SliderTouchListener makes tappable.
        view.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<u>%d</u>", value)));
    }
    //endregion

    //region Dialogs
    @SuppressLint("InflateParams")
    private void showFadeDialog() {
        // Values are seconds. Sunset reuses the sunrise table, so both sliders offer the same
        // steps from 0 up to 3600.
        final int[] FADE_SUNRISE_VALUES = new int[] { 0, 30, 60, 120, 300, 600, 900, 1800, 2700,
                3600 };
        final int[] FADE_SLEEP_VALUES = new int[] { 0, 5, 10, 30, 120, 300 };
        final int[] FADE_SENSOR_VALUES = new int[] { 0, 1, 2, 5, 10, 15, 30, 45, 60 };

        // small screens get neither title nor button

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int dpHeight = (int) (metrics.heightPixels / metrics.density);
        // Below 360 dp of screen height the dialog drops its title and OK button, so on such
        // screens it can only be closed by cancelling.
        boolean smallLayout = dpHeight <= 360;

        // Inflated with no parent because AlertDialog owns the view; the lint warning is
        // suppressed above.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fade, null);

        final TextView[] labels = {
                (TextView)view.findViewById(R.id.labelSunrise2),
                (TextView)view.findViewById(R.id.labelSunset2),
                (TextView)view.findViewById(R.id.labelSleep2),
                (TextView)view.findViewById(R.id.labelSensor2)
        };

        final SeekBar[] sliders = {
                (SeekBar)view.findViewById(R.id.sliderSunrise),
                (SeekBar)view.findViewById(R.id.sliderSunset),
                (SeekBar)view.findViewById(R.id.sliderSleep),
                (SeekBar)view.findViewById(R.id.sliderSensor)
        };

        // Each label shows the table entry the stored value snaps to, not the raw stored value, so
        // a stored 40 seconds of sunrise fade is shown as "60s".
        labels[0].setText(formatDuration(
                indexOfAtLeast(settings.fadeSunrise.getValue(), FADE_SUNRISE_VALUES),
                FADE_SUNRISE_VALUES));
        labels[1].setText(formatDuration(
                indexOfAtLeast(settings.fadeSunset.getValue(), FADE_SUNRISE_VALUES),
                FADE_SUNRISE_VALUES));
        labels[2].setText(formatDuration(
                indexOfAtLeast(settings.fadeSleep.getValue(), FADE_SLEEP_VALUES),
                FADE_SLEEP_VALUES));
        labels[3].setText(formatDuration(
                indexOfAtLeast(settings.fadeSensor.getValue(), FADE_SENSOR_VALUES),
                FADE_SENSOR_VALUES));

        // The maximum is the last table index, so the slider's progress is always an index into
        // its table, never a number of seconds.
        sliders[0].setMax(FADE_SUNRISE_VALUES.length - 1);
        sliders[1].setMax(FADE_SUNRISE_VALUES.length - 1);
        sliders[2].setMax(FADE_SLEEP_VALUES.length - 1);
        sliders[3].setMax(FADE_SENSOR_VALUES.length - 1);

        // Positions use the same snapping as the labels, so label and thumb agree when the dialog
        // opens.
        sliders[0].setProgress(indexOfAtLeast(settings.fadeSunrise.getValue(), FADE_SUNRISE_VALUES));
        sliders[1].setProgress(indexOfAtLeast(settings.fadeSunset.getValue(), FADE_SUNRISE_VALUES));
        sliders[2].setProgress(indexOfAtLeast(settings.fadeSleep.getValue(), FADE_SLEEP_VALUES));
        sliders[3].setProgress(indexOfAtLeast(settings.fadeSensor.getValue(), FADE_SENSOR_VALUES));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touches by the user are saved; the setProgress calls above also fire this
                // listener, but with fromUser false, so opening the dialog writes nothing back.
                if (fromUser) {
                    if (seekBar == sliders[0]) {
                        // Every step is stored at once, so there is no separate save and
                        // cancelling the dialog keeps what was set.
                        settings.fadeSunrise.setValue(valueAt(progress, FADE_SUNRISE_VALUES));
                        labels[0].setText(formatDuration(progress, FADE_SUNRISE_VALUES));
                    }
                    if (seekBar == sliders[1]) {
                        settings.fadeSunset.setValue(valueAt(progress, FADE_SUNRISE_VALUES));
                        labels[1].setText(formatDuration(progress, FADE_SUNRISE_VALUES));
                    }
                    if (seekBar == sliders[2]) {
                        settings.fadeSleep.setValue(valueAt(progress, FADE_SLEEP_VALUES));
                        labels[2].setText(formatDuration(progress, FADE_SLEEP_VALUES));
                    }
                    if (seekBar == sliders[3]) {
                        settings.fadeSensor.setValue(valueAt(progress, FADE_SENSOR_VALUES));
                        labels[3].setText(formatDuration(progress, FADE_SENSOR_VALUES));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sliders[0].setOnSeekBarChangeListener(listener);
        sliders[1].setOnSeekBarChangeListener(listener);
        sliders[2].setOnSeekBarChangeListener(listener);
        sliders[3].setOnSeekBarChangeListener(listener);

        AlertDialog.Builder alert = (new AlertDialog.Builder(getActivity()))
                .setView(view)
                .setCancelable(true);

        // The OK button has no listener because the values are already stored; it only closes the
        // dialog.
        if (!smallLayout) {
            alert.setNeutralButton(
                    R.string.generic_ok,
                    null
            ).setTitle(
                    R.string.settings_fade_title_dialog
            );
        }

        alert.show();
    }

    private void showFollowDialog(final DialogQueue dialogs) {
        // With a queue (the startup prompt) the user chooses: following clears the remaining
        // queued prompts and opens the profile page, declining flushes the queue so later prompts
        // continue. Without a queue (the menu entry) the page opens directly.
        if (dialogs != null) {
            AlertDialog.Builder alert = (new AlertDialog.Builder(getActivity())).
                    setTitle(R.string.follow_popup_title).
                    setMessage(R.string.follow_popup_desc).
                    setCancelable(true);

            alert.setPositiveButton(R.string.follow_twitter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogs.clear();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.twitter.com/ExampleDev"));
                    startActivity(intent);
                }
            }
            ).setNegativeButton(R.string.follow_nothanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogs.flush();
                }
            }
            );

            // An exception from show() is caught here, so a failed popup does not reach the
            // queue's caller.
            try {
                alert.show();
            } catch (Exception e) {
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.twitter.com/ExampleDev"));
            startActivity(intent);
        }
    }

    @SuppressLint("InflateParams")
    private void showCalibrateDialog() {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int dpHeight = (int) (metrics.heightPixels / metrics.density);
        // Same 360 dp rule as the fade dialog: small screens get neither title nor OK button.
        boolean smallLayout = dpHeight <= 360;

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_light, null);

        final TextView[] labels = {
                (TextView)view.findViewById(R.id.labelCurrent2),
                (TextView)view.findViewById(R.id.labelDark2),
                (TextView)view.findViewById(R.id.labelWake2),
                (TextView)view.findViewById(R.id.labelBright2)
        };

        // Index 0 is the live sensor reading, which has no slider; the null keeps the slider
        // indices lined up with the label indices that SliderTouchListener and SliderApplyRunnable
        // use.
        final SeekBar[] sliders = {
                null,
                (SeekBar)view.findViewById(R.id.sliderDark),
                (SeekBar)view.findViewById(R.id.sliderWake),
                (SeekBar)view.findViewById(R.id.sliderBright)
        };

        // The reading shows 0 until the light sensor delivers its first event, and stays 0 on
        // devices without one.
        labels[0].setText(String.format(Locale.ENGLISH, "%d", 0));
        setUnderlinedValue(labels[1], settings.thresholdDark.getValue());
        setUnderlinedValue(labels[2], settings.thresholdWake.getValue());
        setUnderlinedValue(labels[3], settings.thresholdBright.getValue());

        // Dark spans 0 to 100 and wake spans 0 to 250. Bright is offset by 100, so a maximum of
        // 1400 gives 100 to 1500, the same limits SliderTouchListener uses for typed input.
        sliders[1].setMax(100);
        sliders[2].setMax(250);
        sliders[3].setMax(1400);

        sliders[1].setProgress(settings.thresholdDark.getValue() - 0);
        sliders[2].setProgress(settings.thresholdWake.getValue() - 0);
        // For example a stored bright threshold of 300 puts the thumb at progress 200.
        sliders[3].setProgress(settings.thresholdBright.getValue() - 100);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are stored; the offset is added back, so bright progress 200
                // stores and shows 300.
                if (fromUser) {
                    if (seekBar == sliders[1]) {
                        settings.thresholdDark.setValue(progress + 0);
                        setUnderlinedValue(labels[1], progress + 0);
                    }
                    if (seekBar == sliders[2]) {
                        settings.thresholdWake.setValue(progress + 0);
                        setUnderlinedValue(labels[2], progress + 0);
                    }
                    if (seekBar == sliders[3]) {
                        settings.thresholdBright.setValue(progress + 100);
                        setUnderlinedValue(labels[3], progress + 100);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sliders[1].setOnSeekBarChangeListener(listener);
        sliders[2].setOnSeekBarChangeListener(listener);
        sliders[3].setOnSeekBarChangeListener(listener);

        // Readings are updated only while the dialog is open; the listener is removed by the
        // cancel handler or the OK button.
        final SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        final SensorEventListener sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // For a light sensor values[0] is the ambient light in lux, shown truncated to a
                // whole number.
                labels[0].setText(String.format(Locale.ENGLISH, "%d", ((int)event.values[0])));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // Without a light sensor nothing is registered, and both cleanup paths skip unregistering.
        if (sensor != null) {
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Tapping a threshold label opens a numeric text input instead of dragging; the shared
        // arrays let the input update both the label and its slider.
        View.OnTouchListener touchListener = new SliderTouchListener(this, labels, sliders);
        labels[1].setOnTouchListener(touchListener);
        labels[2].setOnTouchListener(touchListener);
        labels[3].setOnTouchListener(touchListener);

        // Cancelling unregisters the sensor listener; on small layouts there is no OK button, so
        // cancelling is the only way to close the dialog.
        AlertDialog.Builder alert = (new AlertDialog.Builder(getActivity()))
                .setView(view)
                .setCancelable(true)
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (sensor != null) {
                            sensorManager.unregisterListener(sensorEventListener);
                        }
                    }
                });

        if (!smallLayout) {
            // The OK path unregisters the sensor listener as well, because a button click does not
            // run the cancel listener.
            alert.setNeutralButton(
                    R.string.generic_ok,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (sensor != null) {
                                sensorManager.unregisterListener(sensorEventListener);
                            }
                        }
                    }
            ).setTitle(
                    R.string.dialog_calibrate_title
            );
        }

        alert.show();
    }
    //endregion

    //region Preferences
    private void updateFilterSummary(Settings2.FilterPreference pref, Preference listPref, int descRes, boolean master) {
        // The summary is the preference's fixed description followed by a readable description of
        // the stored filter.
        listPref.setSummary(
                getString(descRes) + "\n" +
                        Settings2.describeFilter(
                                getActivity(),
                                pref.getValue(),
                                master,
                                true
                        )
        );
        // The master preference needs neither a location nor automatic mode. Every other filter
        // preference needs both, because pref differs from settings.filterMode for them.
        applyPrefState(
                listPref,
                !master,
                pref != settings.filterMode,
                true
        );
    }

    /**
     * A null key refreshes every section; this happens on the first build and in the nested
     * refresh further down. A real key refreshes only the sections tied to that key. Some sections
     * also start the service or switch the driver, but only when a real key changed or, for the
     * driver, on a top-level full refresh. onSharedPreferenceChanged calls this for every stored
     * change.
     */
    @SuppressLint("StringFormatInvalid")
    private void updatePrefs(String key) {
        // location preference

        if (key == null ||
                key.equals(settings.locationHave.key) ||
                key.equals(settings.locationLatitude.key) ||
                key.equals(settings.locationLongitude.key) ||
                key.equals(settings.locationFollow.key)) {
            // Any of the four location keys rebuilds the whole description: coordinates, sunrise
            // and sunset for that spot, the follow note, and the update hint.
            if (settings.locationHave.getValue()) {
                float lat = settings.locationLatitude.getValue();
                float lng = settings.locationLongitude.getValue();
                // The format string takes latitude and longitude, in that order.
                String description = String.format(getString(R.string.settings_location_description_degrees), lat, lng);
                SunTimes sunTimes = new SunTimes(lat, lng);
                String dawn = getString(R.string.settings_location_description_none);
                String dusk = getString(R.string.settings_location_description_none);
                // During polar night or polar day there is no sunrise or sunset, so both stay at
                // the "none" text.
                if (!sunTimes.isPolarNight() && !sunTimes.isPolarDay() && (dawn != null) && (dusk != null)) {
                    dawn = formatSunTime(sunTimes.getSunrise());
                    dusk = formatSunTime(sunTimes.getSunset());
                }
                description += "\n" + String.format(getString(R.string.settings_location_description_sun), dawn, dusk);
                description += "\n";
                if (settings.locationFollow.getValue()) description += getString(R.string.settings_location_description_follow_enabled) + "\n";
                description += getString(R.string.settings_location_description_update);

                locationPref.setSummary(description);

                // The service is started here only when the location flag itself changed, and is
                // then started again below for any location key.
                if ((key != null) && (key.equals(settings.locationHave.key))) {
                    controller.startService();
                }
            } else {
                String description = getString(R.string.settings_location_description_unknown);
                description += "\n" + getString(R.string.settings_location_description_update);

                locationPref.setSummary(description);
            }

            // make sure service tries to start
            controller.startService();
        }

        // filter mode

        if (key == null || key.equals(settings.filterMode.key)) {
            // Passing true as master makes applyPrefState require nothing, so the master filter
            // preference is always enabled.
            updateFilterSummary(settings.filterMode, filterModePref, R.string.settings_filter_master_description, true);
        }

        // filter day

        if (key == null || key.equals(settings.filterDay.key)) {
            updateFilterSummary(settings.filterDay, filterDayPref, R.string.settings_filter_day_description, false);
        }

        // filter sundown

        if (key == null || key.equals(settings.filterSundown.key)) {
            updateFilterSummary(settings.filterSundown, filterSundownPref, R.string.settings_filter_sundown_description, false);
        }

        // filter sleep

        if (key == null || key.equals(settings.filterSleep.key)) {
            updateFilterSummary(settings.filterSleep, filterSleepPref, R.string.settings_filter_sleep_description, false);
        }

        // sleep start

        if (key == null || key.equals(settings.sleepStart.key)) {
            // The summary shows the description followed by the sleep start time in brackets,
            // formatted to the device clock style.
            sleepStartPref.setSummary(
                    getString(R.string.settings_sleep_start_description) + "\n[ " +
                            formatClock(settings.sleepStart.getHour(), settings.sleepStart.getMinute()) +
                            " ]"
            );
            applyPrefState(sleepStartPref, true, true, true);

            // Only a real change of the start time starts the service; a full refresh only redraws
            // the summary.
            if (key != null) controller.startService();
        }

        // sleep end

        if (key == null || key.equals(settings.sleepEnd.key)) {
            sleepEndPref.setSummary(
                    getString(R.string.settings_sleep_end_description) + "\n[ " +
                            formatClock(settings.sleepEnd.getHour(), settings.sleepEnd.getMinute()) +
                            " ]"
            );
            applyPrefState(sleepEndPref, true, true, true);

            // Same rule as sleep start: only an actual change of the end time starts the service.
            if (key != null) controller.startService();
        }

        // sleep wake unlock

        if (key == null || key.equals(settings.sleepWakeAlarm.key)) {
            // The wake alarm option needs a location and automatic filter mode, like the other
            // schedule options.
            lightSleepWakeUnlockPref.setSummary(
                    getString(R.string.settings_sleep_wake_alarm_description)
            );
            applyPrefState(lightSleepWakeUnlockPref, true, true, true);
        }

        // light sleep dark

        if (key == null || key.equals(settings.darkSleep.key)) {
            // The sundown-only option depends on this one. After a real change of darkSleep the
            // method calls itself with that option's key so the option's enabled state follows; a
            // full refresh reaches that section anyway.
            lightSleepDarkPref.setSummary(R.string.settings_light_sleep_dark_description);
            applyPrefState(lightSleepDarkPref, true, true, true);

            // update sundown sub-preference
            if (key != null) updatePrefs(settings.darkSleepSundownOnly.key);
        }

        // light sleep sundown only

        if (key == null || key.equals(settings.darkSleepSundownOnly.key)) {
            // The sundown-only option is usable only while sleeping on darkness is on; otherwise
            // it shows why it is disabled.
            if (settings.darkSleep.getValue()) {
                lightSleepSundownOnlyPref.setSummary(R.string.settings_light_sleep_sundown_only_description);
                lightSleepSundownOnlyPref.setEnabled(true);
            } else {
                lightSleepSundownOnlyPref.setSummary(R.string.settings_light_sleep_sundown_only_description_disabled);
                lightSleepSundownOnlyPref.setEnabled(false);
            }
            // enable is false so applyPrefState can disable the option for a missing location or a
            // manual filter but cannot re-enable it. For example, with darkSleep off, a location
            // set and AUTO mode, the option stays disabled with its disabled text.
            applyPrefState(lightSleepSundownOnlyPref, true, true, false);
        }

        // light wake sundown

        if (key == null || key.equals(settings.wakeSundown.key)) {
            lightWakeSundownPref.setSummary(R.string.settings_light_wake_description);
            applyPrefState(lightWakeSundownPref, true, true, true);
        }

        // light bright day

        if (key == null || key.equals(settings.brightDay.key)) {
            lightBrightDayPref.setSummary(R.string.settings_light_bright_description);
            applyPrefState(lightBrightDayPref, true, true, true);
        }

        // calibrate preference

        if (key == null) {
            // Calibration has no stored key of its own, so it is refreshed only by full refreshes,
            // which is also when location and filter-mode changes reach it.
            calibratePref.setSummary(R.string.settings_calibrate_description);
            applyPrefState(calibratePref, true, true, true);
        }

        // notification preference

        if (
                key == null ||
                        key.equals(settings.notificationMode.key) ||
                        key.equals(settings.notificationIconMode.key)
                ) {
            // Without full access both notification lists show the upgrade text and are disabled,
            // whatever they store.
            if (settings.isFullAccess()) {
                String state = settings.notificationMode.getValue();
                String value = null;
                boolean disableIconMode = false;

                // Stored values are the fixed strings "always", "demand" and "never"; only "never"
                // disables the icon option.
                if (state.equals("always")) {
                    value = getString(R.string.settings_notification_always);
                    disableIconMode = false;
                } else if (state.equals("demand")) {
                    value = getString(R.string.settings_notification_demand);
                    disableIconMode = false;
                } else if (state.equals("never")) {
                    value = getString(R.string.settings_notification_never);
                    disableIconMode = true;
                }

                notificationPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", value));

                if (disableIconMode) {
                    notificationIconModePref.setSummary(R.string.settings_notification_icon_disabled_message);
                    notificationIconModePref.setEnabled(false);
                } else {
                    state = settings.notificationIconMode.getValue();
                    value = null;

                    if (state.equals("always")) {
                        value = getString(R.string.settings_notification_always);
                    } else if (state.equals("demand")) {
                        value = getString(R.string.settings_notification_demand);
                    } else if (state.equals("never")) {
                        value = getString(R.string.settings_notification_never);
                    }

                    notificationIconModePref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", value));
                    notificationIconModePref.setEnabled(true);
                }
                // Notifications need a location but not automatic mode. The icon option passes
                // false so a disable caused by mode "never" is not undone.
                applyPrefState(notificationPref, true, false, true);
                applyPrefState(notificationIconModePref, true, false, false);
            } else {
                notificationPref.setSummary(R.string.pro_required);
                notificationPref.setEnabled(false);

                notificationIconModePref.setSummary(R.string.pro_required);
                notificationIconModePref.setEnabled(false);
            }
        }

        // launch at boot preference

        if (key == null || key.equals(settings.launchAtBoot.key)) {
            // Launch at boot needs full access and a location, but not automatic mode.
            if (settings.isFullAccess()) {
                launchAtBootPref.setSummary(
                        R.string.settings_startup_description
                );
                applyPrefState(launchAtBootPref, true, false, true);
            } else {
                launchAtBootPref.setSummary(R.string.pro_required);
                launchAtBootPref.setEnabled(false);
            }
        }

        // theme preference

        if (key == null || key.equals(settings.theme.key)) {
            // The resource name is built from the stored value, for example "light_dab" gives
            // settings_theme_light_dab, so every theme value must have a matching string resource
            // or the lookup fails.
            int id = getActivity().getResources().getIdentifier("settings_theme_" + settings.theme.getValue(), "string", getActivity().getPackageName());
            String descr = getActivity().getString(id);
            themePref.setSummary("[ " + descr + " ]");
        }

        // fade + sensor preference

        if (key == null) {
            // Like calibration, fade has no key of its own and is refreshed only by full
            // refreshes.
            fadePref.setSummary(R.string.settings_fade_description);
            applyPrefState(fadePref, true, false, true);
        }

        // filter modifications

        if (
                (key != null) &&
                        (
                                key.equals(settings.locationHave.key) ||
                                        key.equals(settings.locationLatitude.key) ||
                                        key.equals(settings.locationLongitude.key) ||
                                        key.equals(settings.filterMode.key)
                        )
                ) {
            // A location or filter-mode change affects the enabled state of almost every
            // preference, so this runs a full refresh. The flag is saved and restored rather than
            // cleared, which keeps it correct when this point is reached inside another refresh.
            // During the nested call the driver section sees a null key with the flag set and
            // skips updateDriver.
            boolean wasUpdating = updatingSummaries;
            updatingSummaries = true;
            updatePrefs(null);
            updatingSummaries = wasUpdating;
        }

        // brightness driver

        if (key == null || key.equals(settings.driver.key)) {
            if (driverPref != null) {
                // Same resource naming as themes: the stored driver value picks
                // settings_driver_<value> for the bracketed name, followed by the fixed
                // description.
                int id = getActivity().getResources().getIdentifier("settings_driver_" + settings.driver.getValue(), "string", getActivity().getPackageName());
                String descr = getActivity().getString(id);
                driverPref.setSummary("[ " + descr + " ]\n" + getActivity().getString(R.string.settings_driver_description));
            }

            // The driver is switched on a real change of any key that reaches this section (only
            // the driver key does), and on a top-level full refresh such as the first build. It is
            // not switched on the nested refresh, so one location change does not switch the
            // driver twice.
            if (key != null || !updatingSummaries) {
                controller.updateDriver("updatePrefs");
            }
        }

        if (
                (key == null ||
                        key.equals(settings.driverCflumenMode.key) ||
                        key.equals(settings.driver.key)) &&
                        (cflumenModePref != null)
                ) {
            // On architectures the root-server driver does not support, the mode list is disabled
            // permanently with an explanation.
            if (!RootServerDriver.isSupportedArchitecture()) {
                cflumenModePref.setSummary(R.string.settings_driver_cflumen_mode_not_supported);
                cflumenModePref.setEnabled(false);
            } else {
                int id = getActivity().getResources().getIdentifier("settings_driver_cflumen_mode_" + settings.driverCflumenMode.getValue(), "string", getActivity().getPackageName());
                String descr = getActivity().getString(id);
                cflumenModePref.setSummary("[ " + descr + " ]");
                // Render modes apply only to the cflumen driver, so the list is enabled only while
                // that driver is selected; a driver change re-runs this section.
                cflumenModePref.setEnabled(settings.driver.getValue().equals("cflumen"));
            }
        }

        // gamma fix

        if (
                (key == null ||
                        key.equals(settings.kcalGamma.key) ||
                        key.equals(settings.driver.key)) &&
                        (gammaPref != null)
                ) {
            // The title follows the active driver: kcal and pccrgb have their own titles and any
            // other driver gets the mdp title.
            int title = settings.driver.getValue().equals("kcal") ? R.string.settings_driver_kcal_gamma_title : R.string.settings_driver_mdp_gamma_title;
            if (settings.driver.getValue().equals("pccrgb")) title = R.string.settings_driver_pccrgb_gamma_title;

            gammaPref.setTitle(title);

            if (!gammaTesting) {
                gammaPref.setSummary(settings.kcalGamma.getValue() ? R.string.settings_driver_mdp_gamma_description_on : R.string.settings_driver_mdp_gamma_description_off);
                // Gamma correction can be tested only with the kcal or pccrgb driver; the
                // preference is shown disabled for the others.
                gammaPref.setEnabled(settings.driver.getValue().equals("kcal") || settings.driver.getValue().equals("pccrgb"));
            }
        }
    }
    //endregion

    //region Install diver mode
    private void applyDriverMode(String mode) {
        // Compatibility mode needs no root work: it is stored and applied directly. Any other mode
        // first has to inject into the system through CflumenModeTask, which stores the mode only
        // after the injection succeeds.
        if (mode.equals("compatibility")) {
            settings.driverCflumenMode.setValue(mode);
            RootServerDriver.getInstance(getActivity()).setMode(RootServerDriver.RenderMode.ANDROID);
            // From Android 10 on, the mode preference is not created.
            if (cflumenModePref != null) cflumenModePref.setValue(mode);
        } else {
            new CflumenModeTask(getActivity(), mode).execute();
        }
    }
    //endregion

    //region Screen
    private PreferenceScreen createScreen() {
        // Needs LoadPrefsTask to have filled in the availability flags, since they decide which
        // driver entries exist. Steps run in order: build the preferences, fill in the summaries,
        // register for changes, queue the startup prompts, then flush the queue.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        PreferenceCategory category = null;

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean access = settings.isFullAccess();
        final boolean purchase = settings.hasPurchase();
        appName = getActivity().getString(R.string.app_name);
        // The suffix is " Pro" after a purchase, " PseudoPro" for full access without a purchase,
        // and " Free" otherwise.
        String version = appName + (purchase ? " Pro" : (access ? " PseudoPro" : " Free"));
        // If the package info cannot be read, the title simply lacks the version number.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version += " v" + pInfo.versionName;
        } catch (Exception e) {
        }
        Preference copyright = new Preference(getActivity());
        copyright.setTitle(version);
        copyright.setSummary(R.string.app_details);
        copyright.setKey("copyright");
        copyright.setEnabled(true);
        copyright.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.app_website_url)));
                startActivity(intent);
                // Returning false lets the framework carry on with its default click handling
                // after the page is opened.
                return false;
            }
        });
        root.addPreference(copyright);

        if (!purchase) {
            // The donate entry sits at the top level, outside any category, right below the
            // version entry.
            donatePref = PreferenceFactory.addPreference(
                    getActivity(),
                    null,
                    R.string.settings_donate_title,
                    R.string.settings_donate_description,
                    true,
                    new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startPurchase();
                            return false;
                        }
                    }
            );
            root.addPreference(donatePref);
        }

        category = PreferenceFactory.addCategory(getActivity(), root, R.string.settings_category_settings);

        locationPref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_location_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Each tap starts a new lookup. When a location is already stored, the
                        // task skips detection and only opens the map.
                        new LocationTask(getActivity()).execute();
                        return false;
                    }
                }
        );

        filterModePref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_filter_master_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The picker receives the setting's key, its default as a string, and
                        // whether it is editing the master mode; only the master entry passes
                        // true.
                        FilterSelectActivity.start(
                                getActivity(),
                                settings.filterMode.key,
                                settings.filterMode.defaultValue.toString(),
                                true
                        );
                        return false;
                    }
                }
        );

        filterDayPref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_filter_day_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FilterSelectActivity.start(
                                getActivity(),
                                settings.filterDay.key,
                                settings.filterDay.defaultValue.toString(),
                                false
                        );
                        return false;
                    }
                }
        );

        filterSundownPref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_filter_sundown_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FilterSelectActivity.start(
                                getActivity(),
                                settings.filterSundown.key,
                                settings.filterSundown.defaultValue.toString(),
                                false
                        );
                        return false;
                    }
                }
        );

        filterSleepPref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_filter_sleep_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FilterSelectActivity.start(
                                getActivity(),
                                settings.filterSleep.key,
                                settings.filterSleep.defaultValue.toString(),
                                false
                        );
                        return false;
                    }
                }
        );

        sleepStartPref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_sleep_start_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The picker opens at the stored time and in the device's clock style; the
                        // chosen time is written through setTime.
                        TimePickerDialog dialog = TimePickerDialog.newInstance(
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                        settings.sleepStart.setTime(hourOfDay, minute);
                                    }
                                },
                                settings.sleepStart.getHour(),
                                settings.sleepStart.getMinute(),
                                DateFormat.is24HourFormat(getActivity())
                        );
                        dialog.setVibrate(false);
                        dialog.show(getFragmentManager(), getString(R.string.settings_sleep_start_title));
                        return false;
                    }
                }
        );

        sleepEndPref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_sleep_end_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        TimePickerDialog dialog = TimePickerDialog.newInstance(
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                        settings.sleepEnd.setTime(hourOfDay, minute);
                                    }
                                },
                                settings.sleepEnd.getHour(),
                                settings.sleepEnd.getMinute(),
                                DateFormat.is24HourFormat(getActivity())
                        );
                        dialog.setVibrate(false);
                        dialog.show(getFragmentManager(), getString(R.string.settings_sleep_end_title));
                        return false;
                    }
                }
        );

        // The sleep wake option is seeded with the current stored value, while the checkboxes
        // below pass their defaults.
        lightSleepWakeUnlockPref = PreferenceFactory.addCheckBox(
                getActivity(),
                category,
                R.string.settings_sleep_wake_alarm_title,
                0,
                settings.sleepWakeAlarm.key,
                settings.sleepWakeAlarm.getValue()
        );

        category = PreferenceFactory.addCategory(getActivity(), root, R.string.settings_category_light_sensor);

        // Darkness-driven sleep gets its own category; the sundown-only checkbox right below
        // depends on it.
        lightSleepDarkPref = PreferenceFactory.addCheckBox(
                getActivity(),
                category,
                R.string.settings_light_sleep_dark_title,
                0,
                settings.darkSleep.key,
                settings.darkSleep.defaultValue
        );

        lightSleepSundownOnlyPref = PreferenceFactory.addCheckBox(
                getActivity(),
                category,
                R.string.settings_light_sleep_sundown_only_title,
                0,
                settings.darkSleepSundownOnly.key,
                settings.darkSleepSundownOnly.defaultValue
        );

        lightWakeSundownPref = PreferenceFactory.addCheckBox(
                getActivity(),
                category,
                R.string.settings_light_wake_title,
                R.string.settings_light_wake_description,
                settings.wakeSundown.key,
                settings.wakeSundown.defaultValue
        );

        lightBrightDayPref = PreferenceFactory.addCheckBox(
                getActivity(),
                category,
                R.string.settings_light_bright_title,
                R.string.settings_light_bright_description,
                settings.brightDay.key,
                settings.brightDay.defaultValue
        );

        calibratePref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_calibrate_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showCalibrateDialog();
                        return false;
                    }
                }
        );

        category = PreferenceFactory.addCategory(getActivity(), root, R.string.settings_category_notifications);

        // Display texts and stored values are parallel arrays, so the order of the two must stay
        // the same.
        notificationPref = PreferenceFactory.addListPreferenceWithEnabled(
                getActivity(),
                category,
                R.string.settings_notification_title,
                0,
                R.string.settings_notification_title,
                settings.notificationMode.key,
                settings.notificationMode.defaultValue,
                new String[] {
                        getString(R.string.settings_notification_always),
                        getString(R.string.settings_notification_demand),
                        getString(R.string.settings_notification_never)
                },
                new String[] {
                        "always",
                        "demand",
                        "never"
                },
                true
        );

        if (access) {
            // Only with full access does leaving "always" show a warning; the return value still
            // accepts the choice.
            notificationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!newValue.equals("always")) {
                        dialogs.showDialog(
                                R.string.error_notifications,
                                R.string.generic_ok,
                                null,
                                0,
                                null,
                                0,
                                null
                        );
                    }

                    return true;
                }
            });
        }

        notificationIconModePref = PreferenceFactory.addListPreferenceWithEnabled(
                getActivity(),
                category,
                R.string.settings_notification_icon_title,
                0,
                R.string.settings_notification_icon_title,
                settings.notificationIconMode.key,
                settings.notificationIconMode.defaultValue,
                new String[] {
                        getString(R.string.settings_notification_always),
                        getString(R.string.settings_notification_demand),
                        getString(R.string.settings_notification_never)
                },
                new String[] {
                        "always",
                        "demand",
                        "never"
                },
                true
        );

        // From Android Q on, leaving the icon on "always" gets a separate warning; the change is
        // still accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            notificationIconModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!newValue.equals("always")) {
                        dialogs.showDialog(
                                R.string.error_notification_icon_29,
                                R.string.generic_ok,
                                null,
                                0,
                                null,
                                0,
                                null
                        );
                    }

                    return true;
                }
            });
        }

        category = PreferenceFactory.addCategory(getActivity(), root, R.string.settings_category_misc);

        launchAtBootPref = PreferenceFactory.addCheckBox(
                getActivity(),
                category,
                R.string.settings_startup_title,
                0,
                settings.launchAtBoot.key,
                settings.launchAtBoot.defaultValue
        );

        fadePref = PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_fade_title,
                0,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showFadeDialog();
                        return false;
                    }
                }
        );

        // Before KITKAT_WATCH the list leaves out the material themes. In both branches the texts
        // and values are parallel and every value needs a matching settings_theme_ string for its
        // summary.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            themePref = PreferenceFactory.addListPreferenceWithEnabled(
                    getActivity(),
                    category,
                    R.string.settings_theme_title,
                    0,
                    R.string.settings_theme_title_dialog,
                    settings.theme.key,
                    settings.theme.defaultValue,
                    new String[] {
                            getString(R.string.settings_theme_dark),
                            getString(R.string.settings_theme_light),
                            getString(R.string.settings_theme_light_dab),
                            getString(R.string.settings_theme_device),
                            getString(R.string.settings_theme_device_light),
                            getString(R.string.settings_theme_device_light_dab)
                    },
                    new String[] {
                            "dark",
                            "light",
                            "light_dab",
                            "device",
                            "device_light",
                            "device_light_dab"
                    },
                    true
            );
        } else {
            themePref = PreferenceFactory.addListPreferenceWithEnabled(
                    getActivity(),
                    category,
                    R.string.settings_theme_title,
                    0,
                    R.string.settings_theme_title_dialog,
                    settings.theme.key,
                    settings.theme.defaultValue,
                    new String[] {
                            getString(R.string.settings_theme_dark),
                            getString(R.string.settings_theme_light),
                            getString(R.string.settings_theme_light_dab),
                            getString(R.string.settings_theme_material_dark),
                            getString(R.string.settings_theme_material_light),
                            getString(R.string.settings_theme_material_light_dab),
                            getString(R.string.settings_theme_device),
                            getString(R.string.settings_theme_device_light),
                            getString(R.string.settings_theme_device_light_dab)
                    },
                    new String[] {
                            "dark",
                            "light",
                            "light_dab",
                            "material_dark",
                            "material_light",
                            "material_light_dab",
                            "device",
                            "device_light",
                            "device_light_dab"
                    },
                    true
            );
        }

        // A theme change clears the application's theme cache and restarts the same activity
        // without animation, so the new theme applies at once; returning true lets the preference
        // store the value.
        themePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((Application)getActivity().getApplication()).clearThemeCache();
                getActivity().finish();
                Intent intent = new Intent(getActivity(), getActivity().getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(0, 0);

                return true;
            }
        });

        // The driver list exists only with root. cflumen always comes first; kcal and pccrgb are
        // added when supported, and rootless only below Android Q.
        if (cflumenAvailable) {
            List<String> driverTexts = new ArrayList<>();
            List<String> driverValues = new ArrayList<>();
            driverTexts.add(getString(R.string.settings_driver_cflumen));
            driverValues.add("cflumen");
            if (kcalAvailable) {
                driverTexts.add(getString(R.string.settings_driver_kcal));
                driverValues.add("kcal");
            }
            if (pccrgbAvailable) {
                driverTexts.add(getString(R.string.settings_driver_pccrgb));
                driverValues.add("pccrgb");
            }
            if (legacyAndroid) {
                driverTexts.add(getString(R.string.settings_driver_rootless));
                driverValues.add("rootless");
            }

            driverPref = PreferenceFactory.addListPreference(
                    getActivity(),
                    category,
                    R.string.settings_driver_title,
                    0,
                    R.string.settings_driver_title,
                    settings.driver.key,
                    settings.driver.defaultValue,
                    driverTexts.toArray(new String[driverTexts.size()]),
                    driverValues.toArray(new String[driverValues.size()])
            );

            driverPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Choosing the driver already stored is refused so nothing is written; a real
                    // change starts the service and is accepted, and the driver switch itself
                    // happens in updatePrefs.
                    if (!settings.driver.getValue().equals(newValue)) {
                        controller.startService();
                        return true;
                    }
                    return false;
                }
            });

            if (legacyFallback) {
                cflumenModePref = PreferenceFactory.addListPreference(
                        getActivity(),
                        category,
                        R.string.settings_driver_cflumen_mode_title,
                        0,
                        R.string.settings_driver_cflumen_mode_title,
                        settings.driverCflumenMode.key,
                        settings.driverCflumenMode.defaultValue,
                        new String[] {
                                getString(R.string.settings_driver_cflumen_mode_compatibility),
                                getString(R.string.settings_driver_cflumen_mode_anti_flicker),
                                getString(R.string.settings_driver_cflumen_mode_performance)
                        },
                        new String[] {
                                "compatibility",
                                "anti_flicker",
                                "performance"
                        }
                );
                // Returning false stops the list from storing the value itself; applyDriverMode or
                // CflumenModeTask store it once the mode has actually been applied, so a failed
                // injection leaves the old mode shown.
                cflumenModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        applyDriverMode((String) newValue);
                        return false;
                    }
                });

                PreferenceFactory.addPreference(
                        getActivity(),
                        category,
                        R.string.cflumen_driver_detect_title,
                        R.string.cflumen_driver_detect_description,
                        true,
                        new OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // The detection runs as a background task with a spinner and ends
                                // in a dialog naming the composition it found.
                                new DetectDriverTask(getActivity()).execute();
                                return false;
                            }
                        }
                );
            } else {
                // From Android Q on there is no mode list, so any other stored mode is forced back
                // to compatibility and applied straight away.
                if (!settings.driverCflumenMode.getValue().equals("compatibility")) {
                    settings.driverCflumenMode.setValue("compatibility");
                    applyDriverMode("compatibility");
                }
            }

            if (kcalAvailable) {
                // Title and summary ids are 0 here because updatePrefs sets them from the active
                // driver during the full refresh below.
                gammaPref = PreferenceFactory.addPreference(
                        getActivity(),
                        category,
                        0,
                        0,
                        true,
                        new OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                final LumenController lumen = LumenController.getInstance(getActivity());

                                // The test first turns gamma correction off everywhere and shows a
                                // test filter in temporary mode, then asks which colour the user
                                // sees. Both answers clear gammaTesting, leave temporary mode and
                                // restore the normal filter.
                                gammaTesting = true;
                                settings.kcalGamma.setValue(false);
                                KcalDriver.getInstance(getActivity()).setGammaCorrection(false);
                                PccRgbDriver.getInstance(getActivity()).setGammaCorrection(false);
                                lumen.enableTempMode();
                                lumen.apply(new Settings2.FilterState(1000), true, 500, "gamma");
                                dialogs.showDialog(
                                        R.string.settings_driver_mdp_gamma_message,
                                        R.string.settings_driver_mdp_gamma_red,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Red keeps correction off. kcalGamma was already
                                                // false from the start of the test, so the summary
                                                // is refreshed explicitly here.
                                                gammaTesting = false;
                                                updatePrefs(settings.kcalGamma.key);
                                                lumen.disableTempMode();
                                                lumen.restore(0);
                                            }
                                        },
                                        0,
                                        null,
                                        R.string.settings_driver_mdp_gamma_yellow,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Yellow turns correction on in both drivers and
                                                // stores it, which changes kcalGamma after
                                                // gammaTesting is cleared.
                                                gammaTesting = false;
                                                KcalDriver.getInstance(getActivity()).setGammaCorrection(true);
                                                PccRgbDriver.getInstance(getActivity()).setGammaCorrection(true);
                                                settings.kcalGamma.setValue(true);
                                                lumen.disableTempMode();
                                                lumen.restore(0);
                                            }
                                        }
                                );
                                return false;
                            }
                        }
                );
            }
        }

        if (!purchase) {
            PreferenceFactory.addCheckBox(
                    getActivity(),
                    category,
                    R.string.settings_freeload_title,
                    R.string.settings_freeload_description,
                    settings.freeload.key,
                    settings.freeload.defaultValue
            ).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The freeload override changes the access level, so the background service is
                    // stopped and the main activity restarted for it to take effect.
                    Settings2.getInstance(getActivity()).setFreeloadOverride((boolean)newValue);
                    getActivity().stopService(new Intent(getActivity(), BackgroundService.class));
                    getActivity().finish();
                    getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                    return true;
                }
            });
        }

        category = PreferenceFactory.addCategory(getActivity(), root, R.string.settings_category_market);

        PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.settings_market,
                R.string.settings_market_description,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opening the store search is wrapped in a try/catch, so a device without
                        // an app for that link just does nothing.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://search?q=pub:ExampleDev"));
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        return false;
                    }
                }
        );

        PreferenceFactory.addPreference(
                getActivity(),
                category,
                R.string.follow_pref_title,
                R.string.follow_pref_desc,
                true,
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Passing null opens the profile page directly instead of showing the
                        // follow popup.
                        showFollowDialog(null);
                        return false;
                    }
                }
        );

        // Summaries are filled in before the listener is registered, and this first full refresh
        // also lets updatePrefs call updateDriver.
        updatePrefs(null);

        prefs.registerOnSharedPreferenceChangeListener(this);

        // The startup tasks run in the order queued: location permission, settings write access,
        // overlay, usage access, purchase request, welcome, follow and purchase prompt. Each
        // returns false after showing something of its own and true when nothing is needed.
        dialogs.enqueue(new DialogQueue.DialogTask() {
            @Override
            public boolean execute(DialogQueue dialogs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionLocation = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    int permissionLocationApproximate = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (
                            (permissionLocation != PackageManager.PERMISSION_GRANTED) ||
                                    (permissionLocationApproximate != PackageManager.PERMISSION_GRANTED)
                            ) {
                        // Both location permissions are asked for together, with request code
                        // 1002; the task returns true without waiting for the answer.
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                },
                                1002
                        );
                    }
                }

                return true;
            }
        });

        dialogs.enqueue(new DialogQueue.DialogTask() {
            @Override
            public boolean execute(final DialogQueue dialogs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(getActivity())) {
                        // Without write access to system settings, Cancel runs the queue's
                        // flushTask, while OK clears the queue, opens the system page for this
                        // package and ends the process.
                        dialogs.showDialog(
                                R.string.no_write_settings_permission,
                                R.string.generic_cancel,
                                dialogs.flushTask,
                                0,
                                null,
                                R.string.generic_ok,
                                new Runnable() {
                                    @TargetApi(Build.VERSION_CODES.M)
                                    @Override
                                    public void run() {
                                        dialogs.clear();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            getActivity().startActivity(intent);
                                            System.exit(0);
                                        }
                                    }
                                }
                        );

                        return false;
                    }
                }
                return true;
            }
        });

        dialogs.enqueue(new DialogQueue.DialogTask() {
            @Override
            public boolean execute(final DialogQueue dialogs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission = -1;
                    try {
                        // The check is wrapped so a failure is only logged; permission then stays
                        // at -1, which counts as not granted.
                        permission = PermissionChecker.checkSelfPermission(getActivity(), "android.permission.SYSTEM_ALERT_WINDOW");
                    } catch (Exception e) {
                        Logger.d("Permission for SYSTEM_ALERT_WINDOW: %s", e.getMessage());
                    }
                    Logger.d("Permission for SYSTEM_ALERT_WINDOW: %d", permission);
                    // The overlay permission matters only for the rootless driver, so rooted
                    // setups never see this prompt.
                    if ((permission != PackageManager.PERMISSION_GRANTED) && (settings.driver.getValue().equals("rootless"))) {
                        dialogs.showDialog(
                                R.string.no_overlay_permission,
                                R.string.generic_cancel,
                                dialogs.flushTask,
                                0,
                                null,
                                R.string.generic_ok,
                                new Runnable() {
                                    @TargetApi(Build.VERSION_CODES.M)
                                    @Override
                                    public void run() {
                                        dialogs.clear();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getActivity().startActivity(intent);
                                            System.exit(0);
                                        }
                                    }
                                }
                        );

                        return false;
                    }
                }
                return true;
            }
        });

        dialogs.enqueue(new DialogQueue.DialogTask() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean execute(final DialogQueue dialogs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Usage access is checked through AppOpsManager for this uid and package, and
                    // the prompt is shown only for the rootless driver.
                    AppOpsManager appOps = (AppOpsManager)getActivity().getSystemService(Context.APP_OPS_SERVICE);
                    int mode = appOps.checkOpNoThrow(
                            AppOpsManager.OPSTR_GET_USAGE_STATS,
                            Process.myUid(),
                            getActivity().getPackageName()
                    );
                    boolean permission = mode == AppOpsManager.MODE_ALLOWED;
                    Logger.d("Permission for PACKAGE_USAGE_STATS: %s", permission ? "granted" : "denied");
                    if (!permission && (settings.driver.getValue().equals("rootless"))) {
                        dialogs.showDialog(
                                R.string.no_usagestats_permission,
                                R.string.generic_cancel,
                                dialogs.flushTask,
                                0,
                                null,
                                R.string.generic_ok,
                                new Runnable() {
                                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                    @Override
                                    public void run() {
                                        dialogs.clear();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            // If the generic usage-access screen cannot be opened,
                                            // the Settings app's usage-access activity is started
                                            // directly; when that also fails the process still
                                            // exits.
                                            try {
                                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getActivity().startActivity(intent);
                                            } catch (Exception e1) {
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    getActivity().startActivity(intent);
                                                } catch (Exception e2) {
                                                }
                                            }
                                            System.exit(0);
                                        }
                                    }
                                }
                        );

                        return false;
                    }
                }
                return true;
            }
        });

        dialogs.enqueue(new DialogQueue.DialogTask() {
            @Override
            public boolean execute(DialogQueue dialogs) {
                // A launch carrying the purchase extra skips all later prompts and goes straight
                // to the purchase flow, unless something was already bought.
                if (!purchase && getActivity().getIntent().hasExtra("eu.chainfire.lumen.EXTRA_PURCHASE")) {
                    dialogs.clear();
                    startPurchase();
                    return false;
                }
                return true;
            }
        });

        dialogs.enqueue(new DialogQueue.DialogTask() {
            @Override
            public boolean execute(DialogQueue dialogs) {
                if (!settings.shownWelcome.getValue()) {
                    // The flag is stored before the dialog is shown, so the welcome appears at
                    // most once even when the screen is rebuilt while it is open.
                    settings.shownWelcome.setValue(true);
                    dialogs.clear();
                    dialogs.showDialog(
                            R.string.welcome,
                            R.string.generic_ok,
                            dialogs.flushTask,
                            0,
                            null,
                            0,
                            null
                    );
                    return false;
                }
                return true;
            }
        });

        dialogs.enqueue(new DialogQueue.DialogTask() {
            @Override
            public boolean execute(DialogQueue dialogs) {
                // The follow popup appears once; its buttons decide whether the rest of the queue
                // continues.
                if (!settings.shownFollow.getValue()) {
                    settings.shownFollow.setValue(true);
                    dialogs.clear();
                    showFollowDialog(dialogs);
                    return false;
                }
                return true;
            }
        });

        dialogs.enqueue(new DialogQueue.DialogTask() {
            @Override
            public boolean execute(DialogQueue dialogs) {
                if (!purchase) {
                    long last = settings.shownPurchase.getValue();
                    // The purchase prompt is shown at most once per 24 hours, that is 86,400,000
                    // ms. The time is stored before showing, so a stored 0 shows it on the first
                    // run and then waits a day.
                    if ((System.currentTimeMillis() - last) > (24 * 60 * 60 * 1000)) {
                        settings.shownPurchase.setValue(System.currentTimeMillis());
                        dialogs.clear();

                        AlertDialog.Builder alert = (new AlertDialog.Builder(getActivity())).
                                setTitle(R.string.donate_popup_title).
                                setMessage(R.string.donate_popup_description).
                                setCancelable(true);

                        alert.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startPurchase();
                            }
                        }
                        ).setNegativeButton(R.string.follow_nothanks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                        );

                        try {
                            alert.show();
                        } catch (Exception e) {
                        }
                        return false;
                    }
                }
                return true;
            }
        });

        // Nothing in the queue runs until this flush, so every task above sees the finished
        // screen.
        dialogs.flush();

        return root;
    }

    public void startPurchase() {
        // Does nothing until the billing connection is up. Only a zero response code with a buy
        // intent starts the flow, using request code 1001, which onActivityResult handles.
        if (billingService != null) {
            try {
                Bundle bundle = billingService.getBuyIntent(3, getActivity().getPackageName(), "purchase.1", "inapp", "");
                if (bundle != null) {
                    int response = bundle.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        PendingIntent pi = bundle.getParcelable("BUY_INTENT");
                        if (pi != null) {
                            getActivity().startIntentSenderForResult(pi.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 with data is treated as a purchase result; a missing response
        // code reads as 0.
        if ((requestCode == 1001) && (data != null)) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == 0) {
                if (purchaseData != null) {
                    // The purchase is recorded only when the returned data contains the quoted
                    // product id.
                    if (purchaseData.contains("\"purchase.1\"")) {
                        settings.markPurchased();
                    }
                }

                // The context is taken before finish(), and the restart is posted to a Handler so
                // it runs after the current activity has finished. On any zero response the
                // service is stopped and the app is relaunched as a fresh launcher task.
                final Context context = getActivity();
                getActivity().stopService(new Intent(getActivity(), BackgroundService.class));
                getActivity().finish();
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setAction("android.intent.action.MAIN");
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
            }
        } else if (requestCode == 1002) {
            // Writing the opposite value and then the old one again causes change events for the
            // follow key, so updatePrefs reruns its location section and starts the service, while
            // the stored value ends up unchanged.
            boolean follow = settings.locationFollow.getValue();
            settings.locationFollow.setValue(!follow);
            settings.locationFollow.setValue(follow);
            // The queue is flushed so the startup prompts continue.
            dialogs.flush();
        }
    }
    //endregion

    //region Constructor and Handlers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // controller and settings must exist before LoadPrefsTask starts, because the task and the
        // screen it builds use both.
        super.onCreate(savedInstanceState);
        controller = LumenController.getInstance(getActivity());
        settings = Settings2.getInstance(getActivity());
        // Binding can throw, for example when the store package is missing; billingBound then
        // stays false and no purchases are checked.
        try {
            Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            i.setPackage("com.android.vending");
            billingBound = getActivity().bindService(i, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
        dialogs = new DialogQueue(getActivity());
        new LoadPrefsTask(getActivity()).execute();
    }

    @Override
    public void onDestroy() {
        // A recreated screen registers its own listener.
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
        // prefs is null when the screen was never built, for example after an error outcome from
        // LoadPrefsTask.
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // Any Throwable from refreshing, such as a missing string resource or a detached
            // activity, is dropped so the preference write itself is unaffected.
            updatePrefs(key);
        } catch (Throwable t) {
        }
    }
    //endregion

    //region Tasks
    private class DetectDriverTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog progress = null;
        private final Context context;

        public DetectDriverTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 0: unknown, 1: composed by hardware, 2: composed by GPU
            final int[] composition = { 0 };
            try {
                // The current brightness state is saved first. The task then switches to cflumen
                // in compatibility mode and shows the red filter in temporary mode, waits a second
                // for it to appear, and reads SurfaceFlinger's state through su.
                controller = LumenController.getInstance(getActivity());
                boolean automatic = controller.isAutoBrightness();
                int brightness = controller.readBrightness();
                controller.enableTempMode();

                String oldDriver = settings.driver.getValue();
                String oldMode = settings.driverCflumenMode.getValue();
                settings.driver.setValue("cflumen");
                settings.driverCflumenMode.setValue("compatibility");
                controller.apply(new Settings2.FilterState(Settings2.FilterMode.RED), true, 0, "testDriver");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                Shell.Builder builder = new Shell.Builder();
                builder.useSU();
                Shell.Interactive shell = builder.open();
                shell.waitForIdle();
                shell.addCommand("dumpsys SurfaceFlinger", 0, new Shell.OnCommandResultListener() {
                    @Override
                    public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                        if (output == null) {
                            return;
                        }

                        boolean fbTarget = false;
                        boolean deviceLayer = false;
                        boolean hwc = false;
                        boolean inComposerState = false;
                        boolean clientLayer = false;
                        boolean gles = false;

                        // Only the block after the "h/w composer state" heading is read, up to the
                        // next blank line. Table rows containing "|" are classified by their first
                        // column; lines starting with "layer" are checked for "/device" or
                        // "/client".
                        for (String line : output) {
                            String trimmed = line.trim();
                            if (line.contains("h/w composer state")) {
                                inComposerState = true;
                                continue;
                            }
                            if (inComposerState && trimmed.equals("")) {
                                inComposerState = false;
                                continue;
                            }
                            if (inComposerState) {
                                if (trimmed.contains("|")) {
                                    if (trimmed.startsWith("FB TARGET")) {
                                        fbTarget = true;
                                        continue;
                                    }
                                    if (trimmed.startsWith("HWC")) {
                                        hwc = true;
                                        continue;
                                    }
                                    if (trimmed.startsWith("GLES")) {
                                        gles = true;
                                    }
                                    continue;
                                }
                                if (trimmed.startsWith("layer")) {
                                    String lower = trimmed.toLowerCase(Locale.ENGLISH);
                                    if (lower.contains("/device")) {
                                        deviceLayer = true;
                                        continue;
                                    }
                                    if (lower.contains("/client")) {
                                        clientLayer = true;
                                    }
                                }
                            }
                        }

                        // With an FB TARGET row the HWC and GLES rows decide: only HWC gives 1,
                        // only GLES gives 2, both or neither give 0. Without one, the layer lines
                        // decide the same way: only device layers give 1 and only client layers
                        // give 2. When neither kind appears the value stays 0.
                        if (fbTarget) {
                            if (hwc && !gles) {
                                composition[0] = 1;
                            } else if (!hwc && gles) {
                                composition[0] = 2;
                            } else {
                                composition[0] = 0;
                            }
                        } else if (deviceLayer || clientLayer) {
                            if (deviceLayer && !clientLayer) {
                                composition[0] = 1;
                            } else if (!deviceLayer && clientLayer) {
                                composition[0] = 2;
                            } else {
                                composition[0] = 0;
                            }
                        }
                    }
                });
                shell.waitForIdle();
                shell.close();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                // The previous driver and mode are written back before temporary mode ends.
                // Brightness -1 is passed when automatic brightness was on before; otherwise the
                // saved level is set back.
                settings.driver.setValue(oldDriver);
                settings.driverCflumenMode.setValue(oldMode);
                controller.disableTempMode();
                if (automatic) {
                    controller.setScreenBrightness(-1);
                } else {
                    controller.setScreenBrightness(brightness);
                }
                controller.restore(500);
                controller.startService();
            } catch (Throwable t) {
                // On any failure the composition found so far is returned.
                return composition[0];
            }
            return composition[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            progress.dismiss();
            int message;
            // 0, 1 and 2 map to the unknown, compatibility and performance messages, which
            // recommend a render mode; the result is shown as a plain alert.
            if (result == 0) {
                message = R.string.cflumen_driver_detect_unknown;
            } else if (result == 1) {
                message = R.string.cflumen_driver_detect_compatibility;
            } else if (result == 2) {
                message = R.string.cflumen_driver_detect_performance;
            } else {
                return;
            }
            DialogQueue.showAlert(getActivity(), message, R.string.generic_ok, null, 0, null, 0, null);
        }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be cancelled because the detection changes the driver and the
            // display state while it runs.
            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.cflumen_driver_detecting));
            progress.setIndeterminate(true);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.show();
        }
    }

    private class CflumenModeTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog progress = null;
        private final Context context;
        private final String mode;

        public CflumenModeTask(Context context, String mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The su shell is closed in the finally block whatever happens. Sepolicy rules are
            // applied before the injector is asked anything. The result is 1 when already
            // injected, 2 when injected now and 3 when injection failed.
            Shell.Builder builder = new Shell.Builder();
            builder.useSU();
            Shell.Interactive shell = builder.open();
            try {
                new SepolicyRules().apply(shell, true);
                CflumenInjector injector = CflumenInjector.getInstance(getActivity(), shell);
                if (injector.isInjected()) {
                    return 1;
                }
                return injector.inject(shell) ? 2 : 3;
            } finally {
                shell.close();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            progress.dismiss();
            // 1 and 2 both count as success; only 3 shows the failure dialog.
            if (result != 1 && result != 2) {
                if (result == 3) {
                    dialogs.showDialog(R.string.cflumen_driver_failure, R.string.generic_ok, null, 0, null, 0, null);
                }
            } else {
                settings.driverCflumenMode.setValue(mode);
                // This task is started only from the mode list's change listener, so
                // cflumenModePref exists here. The list stores nothing itself, which is why the
                // value is set here.
                cflumenModePref.setValue(mode);
                // anti_flicker renders with both the Android path and the injected path; any other
                // mode (performance) uses injected rendering only.
                RootServerDriver.getInstance(getActivity()).setMode(
                        mode.equals("anti_flicker") ?
                                RootServerDriver.RenderMode.ANDROID_AND_INJECTED_ANTI_FLICKER :
                                RootServerDriver.RenderMode.INJECTED_RENDER
                );
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values != null && values.length > 0) {
                // Each progress value is read as a string resource id for the spinner message.
                progress.setMessage(context.getString(values[0]));
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.cflumen_driver_loading));
            progress.setIndeterminate(true);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.show();
        }
    }

    private class LocationTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;
        /**
         * Volatile because the location callback runs on the main looper while doInBackground
         * reads the field on the worker thread.
         */
        private volatile Location location = null;
        private final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location newLocation) {
                // Among several fixes the one with the smaller accuracy radius is kept, so a 20 m
                // fix replaces a 100 m one but not the other way round.
                synchronized (progress) {
                    if (location == null || newLocation.getAccuracy() < location.getAccuracy()) {
                        location = newLocation;
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        private final Context context;

        public LocationTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Detection runs only when no location is stored. Otherwise the background part does
            // nothing and onPostExecute just opens the map.
            boolean detect = !settings.locationHave.getValue();

            // start with the most accurate location from the last hour
            if (detect && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                for (String provider : locationManager.getAllProviders()) {
                    try {
                        Location lastKnown = locationManager.getLastKnownLocation(provider);
                        // A last known fix counts only when it is younger than 3,600,000 ms, one
                        // hour, and more accurate than the best so far.
                        if (lastKnown != null &&
                                System.currentTimeMillis() - lastKnown.getTime() < 3600000L &&
                                (location == null || lastKnown.getAccuracy() < location.getAccuracy())) {
                            location = lastKnown;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // otherwise wait up to ten seconds for a fix
            if (detect && location == null) {
                for (String provider : locationManager.getAllProviders()) {
                    try {
                        // Updates are delivered on the main looper because this worker thread has
                        // no looper of its own. The thread polls every 100 ms up to 100 times,
                        // about ten seconds, and stops early at the first fix.
                        locationManager.requestLocationUpdates(provider, 1L, 1.0F, listener, Looper.getMainLooper());
                    } catch (Exception e) {
                    }
                }
                int tries = 0;
                while (tries < 100) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    synchronized (progress) {
                        if (location != null) {
                            break;
                        }
                    }
                    tries++;
                }
                try {
                    // Listening ends whether or not a fix came in, so providers do not keep
                    // running after the task.
                    locationManager.removeUpdates(listener);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progress.dismiss();
            // With Play Services a map opens, centred on the detected fix only when none was
            // stored. Without Play Services the fix is stored directly, or a failure dialog shows
            // when there is none. A cancelled task gets no onPostExecute, so nothing opens or is
            // stored.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            if (status == ConnectionResult.SUCCESS) {
                if (!settings.locationHave.getValue() && location != null) {
                    MapsActivity.startAt(getActivity(), location.getLatitude(), location.getLongitude());
                } else {
                    MapsActivity.start(getActivity());
                }
            } else if (location == null) {
                dialogs.showDialog(R.string.detecting_location_failed, R.string.generic_ok, null, 0, null, 0, null);
            } else {
                // Coordinates are written before the location flag, so the refresh that the flag
                // change causes already sees the new position.
                settings.locationLatitude.setValue((float) location.getLatitude());
                settings.locationLongitude.setValue((float) location.getLongitude());
                settings.locationHave.setValue(true);
            }
            // Play Services needs an update
            if (status == 2) {
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), status, 0).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.detecting_location));
            progress.setIndeterminate(true);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling the spinner cancels the task too, so neither a map nor a stored position
            // follows.
            progress.setCancelable(true);
            progress.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LocationTask.this.cancel(true);
                }
            });
            progress.show();
        }
    }

    private class LoadPrefsTask extends AsyncTask<Void, Void, Integer> {
        private DriverManager driverManager = null;
        private ProgressDialog progress = null;
        private final Context context;

        public LoadPrefsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The flag is set only when su actually runs the "id" command. The loop polls it every
            // 32 ms until it is set or the shell stops, so a denied su ends the wait with the flag
            // still false.
            final boolean[] rooted = { false };
            Shell.Builder builder = new Shell.Builder();
            builder.useSU();
            builder.addCommand("id", 0, new Shell.OnCommandResultListener() {
                @Override
                public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                    synchronized (rooted) {
                        rooted[0] = true;
                    }
                }
            });
            Shell.Interactive shell = builder.open();
            while (shell.isRunning()) {
                synchronized (rooted) {
                    if (rooted[0]) {
                        break;
                    }
                }
                try {
                    Thread.sleep(32);
                } catch (Exception e) {
                }
            }
            cflumenAvailable = rooted[0];
            // The driver manager gets the same su shell for the checks below.
            driverManager = DriverManager.getInstance(getActivity(), shell);

            if (billingBound) {
                // give the billing service up to a second to connect
                long start = System.currentTimeMillis();
                while (billingService == null && System.currentTimeMillis() < 1000L + start) {
                    try {
                        Thread.sleep(32);
                    } catch (Exception e) {
                    }
                }
                // A stored purchase skips the query. Otherwise a zero response is scanned and any
                // item id equal to "purchase.1" marks the app as purchased. The index is checked
                // against the item list because the two lists are read separately.
                if (!settings.hasPurchase() && billingService != null) {
                    try {
                        Bundle purchases = billingService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
                        if (purchases != null && purchases.getInt("RESPONSE_CODE") == 0) {
                            ArrayList<String> itemList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE");
                            purchases.getString("INAPP_CONTINUATION_TOKEN");
                            if (dataList != null && itemList != null) {
                                for (int i = 0; i < dataList.size(); i++) {
                                    dataList.get(i);
                                    if (signatureList != null) {
                                        signatureList.get(i);
                                    }
                                    if (i < itemList.size() && itemList.get(i).equals("purchase.1")) {
                                        settings.markPurchased();
                                    }
                                }
                            }
                        }
                    } catch (RemoteException e) {
                    }
                }
            }

            if (cflumenAvailable) {
                // A stored kcal or pccrgb choice that the device no longer supports falls back to
                // cflumen before the screen is built.
                KcalDriver kcal = KcalDriver.getInstance(getActivity());
                kcalAvailable = kcal.isSupported();
                PccRgbDriver pccrgb = PccRgbDriver.getInstance(getActivity());
                pccrgbAvailable = pccrgb.isSupported();
                if (!kcalAvailable && settings.driver.getValue().equals("kcal")) {
                    settings.driver.setValue("cflumen");
                }
                if (!pccrgbAvailable && settings.driver.getValue().equals("pccrgb")) {
                    settings.driver.setValue("cflumen");
                }
                // Rooted outcomes are checked in order: 2 old driver installed, 3 feature
                // supported, 4 injected code outdated, and 5 SELinux enforcing under an su whose
                // version names neither of the two recognised implementations. Otherwise the
                // result is 0.
                if (driverManager.isOldDriverInstalled()) {
                    return 2;
                }
                if (driverManager.supportsFeature()) {
                    return 3;
                }
                if (driverManager.isInjectedOutdated()) {
                    return 4;
                }
                if (Shell.SU.isSELinuxEnforcing()) {
                    String version = Shell.SU.version(false);
                    if (!version.toUpperCase(Locale.ENGLISH).contains("SUPERSU") &&
                            !version.toUpperCase(Locale.ENGLISH).contains("MAGISKSU")) {
                        return 5;
                    }
                    Shell.SU.clearCachedResults();
                } else {
                    Shell.SU.clearCachedResults();
                }
            } else {
                // Without root, Android Q and later give 6. Older systems switch a stored
                // non-rootless driver to rootless and return 1, and 0 when it was already
                // rootless.
                if (!legacyAndroid) {
                    return 6;
                }
                if (!settings.driver.getValue().equals("rootless")) {
                    settings.driver.setValue("rootless");
                    return 1;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progress.dismiss();
            if (result == 0) {
                // 0 starts the service and builds the screen; 1 and 5 queue their notice first and
                // then take the same path by calling this method with 0.
                controller.startService();
                setPreferenceScreen(createScreen());
            } else if (result == 1) {
                // This task is queued before createScreen queues its own prompts, so the
                // not-rooted notice comes first; its OK button flushes the queue on to the rest.
                dialogs.enqueue(new DialogQueue.DialogTask() {
                    @Override
                    public boolean execute(DialogQueue dialogs) {
                        dialogs.showDialog(R.string.error_not_rooted, R.string.generic_ok, dialogs.flushTask, 0, null, 0, null);
                        return false;
                    }
                });
                onPostExecute(0);
            } else if (result == 2) {
                // No screen is built for an old driver: Cancel finishes the activity, and the
                // other two buttons uninstall the old driver, through recovery or normally.
                dialogs.showDialog(
                        R.string.error_uninstall,
                        R.string.generic_cancel,
                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        },
                        R.string.install_recovery,
                        new Runnable() {
                            @Override
                            public void run() {
                                driverManager.uninstallOldDriver(getActivity(), true);
                            }
                        },
                        R.string.install_normal,
                        new Runnable() {
                            @Override
                            public void run() {
                                driverManager.uninstallOldDriver(getActivity(), false);
                            }
                        }
                );
            } else if (result == 3 || result == 4) {
                // Outcomes 3 and 4 only ask for a reboot; both buttons finish the activity and no
                // screen is built.
                dialogs.showDialog(
                        R.string.error_update_reboot,
                        0,
                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        },
                        0,
                        null,
                        R.string.generic_ok,
                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        }
                );
            } else if (result == 5) {
                dialogs.enqueue(new DialogQueue.DialogTask() {
                    @Override
                    public boolean execute(DialogQueue dialogs) {
                        dialogs.showDialog(R.string.warning_selinux, R.string.generic_ok, dialogs.flushTask, 0, null, 0, null);
                        return false;
                    }
                });
                onPostExecute(0);
            } else if (result == 6) {
                // Without root on Android Q and later the app cannot work; both buttons finish the
                // activity.
                dialogs.showDialog(
                        R.string.error_not_rooted_29,
                        0,
                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        },
                        0,
                        null,
                        R.string.generic_ok,
                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        }
                );
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading spinner cannot be cancelled because the screen depends on this task's
            // result.
            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.loading));
            progress.setIndeterminate(true);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.show();
        }
    }
    //endregion
}
