package eu.chainfire.lumen;

import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.chainfire.lumen.ui.FilterSelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Settings2 settings;

    private FilterSelectActivity picker(Settings2.FilterPreference preference) {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        settings = Settings2.getInstance(app);
        Intent intent = new Intent(app, FilterSelectActivity.class)
                .putExtra("eu.chainfire.lumen.EXTRA_FROM_APP", true)
                .putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE", preference.key)
                .putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE_DEFAULT", preference.defaultValue.toString());
        return Robolectric.buildActivity(FilterSelectActivity.class, intent).setup().get();
    }

    private static Dialog latest() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog's value label, types the text and saves it. */
    static void type(View label, String text) {
        label.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog typed = (AlertDialog)latest();
        ((EditText)typed.getCurrentFocus()).setText(text);
        typed.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void filterPickerSavesTappedMode() {
        FilterSelectActivity activity = picker(Settings2.getInstance(RuntimeEnvironment.getApplication()).filterSleep);
        ListView list = (ListView)activity.findViewById(android.R.id.list);
        // cflumen lists every mode but AUTO for a non-master: position 1 is RED, 3 is BLUE
        list.performItemClick(list.getChildAt(3), 3, 3);
        activity.onSaveClick(null);
        assertEquals(Settings2.FilterMode.BLUE, settings.filterSleep.getValue().getMode());
    }

    @Test
    public void kelvinAndBrightnessDialogsAdjustSavedFilter() {
        FilterSelectActivity activity = picker(Settings2.getInstance(RuntimeEnvironment.getApplication()).filterSundown);
        ListView list = (ListView)activity.findViewById(android.R.id.list);
        // an emptied or unreadable entry is ignored, in each typed-value dialog
        list.performItemClick(list.getChildAt(6), 6, 6);
        Dialog gray = latest();
        type(gray.findViewById(R.id.label), "");
        gray.dismiss();
        list.performItemClick(list.getChildAt(9), 9, 9);
        Dialog rgb = latest();
        type(rgb.findViewById(R.id.labelG2), ".");
        rgb.dismiss();
        assertEquals(255, settings.filterStoreRgba.getValue().getGreen());
        list.performItemClick(list.getChildAt(8), 8, 8);
        Dialog kelvin = latest();
        type(kelvin.findViewById(R.id.label), "");
        type(kelvin.findViewById(R.id.label), "500");
        kelvin.dismiss();
        latest();

        activity.getFragmentManager().findFragmentById(R.id.filters).onOptionsItemSelected(new RoboMenuItem(1));
        Dialog brightness = latest();
        ((CheckBox)brightness.findViewById(R.id.checkEnable)).setChecked(true);
        type(brightness.findViewById(R.id.label), ".");
        type(brightness.findViewById(R.id.label_darken), "");
        SeekBar darken = (SeekBar)brightness.findViewById(R.id.slider_darken);
        Shadows.shadowOf(darken).getOnSeekBarChangeListener().onProgressChanged(darken, 51, true);
        brightness.dismiss();
        latest();
        activity.onSaveClick(null);
        Settings2.FilterState saved = settings.filterSundown.getValue();
        assertEquals(Settings2.FilterMode.KELVIN, saved.getMode());
        assertEquals(1000, saved.getKelvin());
        assertEquals(51, saved.getAmbient());
        assertTrue(saved.getBrightness() >= 0);
    }

    @Test
    public void pickerWithoutStoredFilterRestoresScreenBrightness() {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        android.provider.Settings.System.putInt(app.getContentResolver(), "screen_brightness_mode", 0);
        android.provider.Settings.System.putInt(app.getContentResolver(), "screen_brightness", 200);
        Intent intent = new Intent(app, FilterSelectActivity.class).putExtra("eu.chainfire.lumen.EXTRA_FROM_APP", true);
        Robolectric.buildActivity(FilterSelectActivity.class, intent).setup().pause().stop();
        assertEquals(200, android.provider.Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
    }
}
