package eu.chainfire.lumen;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.chainfire.lumen.drivers.LumenController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FadeTest {
    @Test
    public void fadesStepBrightnessAndSwitchToAutoHalfway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        Settings2 settings = Settings2.getInstance(app);
        settings.driver.setValue("rootless");
        settings.filterMode.setValue(new Settings2.FilterState(Settings2.FilterMode.RED));
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        Settings.System.putInt(resolver, "screen_brightness", 40);
        LumenController controller = LumenController.getInstance(app);
        Start.settle();

        Settings2.FilterState bright = new Settings2.FilterState(Settings2.FilterMode.RED);
        bright.setBrightness(200);
        controller.apply(bright, false, 2000, "test");
        Start.advance(1000);
        int halfway = Settings.System.getInt(resolver, "screen_brightness");
        assertTrue(halfway > 40 && halfway < 200);
        Start.advance(1500);
        assertEquals(200, Settings.System.getInt(resolver, "screen_brightness"));
        assertEquals(bright, settings.filterLast.getValue());

        Settings2.FilterState auto = new Settings2.FilterState(Settings2.FilterMode.AMBER);
        auto.setBrightness(-1);
        controller.apply(auto, false, 2000, "test");
        Start.advance(500);
        assertEquals(0, Settings.System.getInt(resolver, "screen_brightness_mode"));
        Start.advance(1000);
        assertEquals(1, Settings.System.getInt(resolver, "screen_brightness_mode"));
        assertEquals(200, Settings.System.getInt(resolver, "screen_brightness"));
    }
}
