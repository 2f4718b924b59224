package eu.chainfire.lumen;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.chainfire.lumen.ui.FilterSelectActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void filterPickerSavesTappedMode() {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        Settings2 settings = Settings2.getInstance(app);
        Intent intent = new Intent(app, FilterSelectActivity.class)
                .putExtra("eu.chainfire.lumen.EXTRA_FROM_APP", true)
                .putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE", settings.filterSleep.key)
                .putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE_DEFAULT", settings.filterSleep.defaultValue.toString());
        FilterSelectActivity activity = Robolectric.buildActivity(FilterSelectActivity.class, intent).setup().get();
        ListView list = (ListView)activity.findViewById(android.R.id.list);
        // cflumen lists every mode but AUTO for a non-master: position 1 is RED, 3 is BLUE
        list.performItemClick(list.getChildAt(3), 3, 3);
        activity.onSaveClick(null);
        assertEquals(Settings2.FilterMode.BLUE, settings.filterSleep.getValue().getMode());
    }
}
