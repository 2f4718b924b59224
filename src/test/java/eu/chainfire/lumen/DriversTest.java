package eu.chainfire.lumen;

import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import eu.chainfire.lumen.drivers.KcalDriver;
import eu.chainfire.lumen.drivers.LumenController;
import eu.chainfire.lumen.drivers.PccRgbDriver;
import eu.chainfire.lumen.ui.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriversTest {
    /** A phone's su for the drivers: ls -l lists the kcal and pccrgb nodes; every command is logged. */
    private static File phoneSu() throws Exception {
        File su = new File("target/phone-su").getAbsoluteFile();
        File log = new File(su.getPath() + ".log");
        log.delete();
        Files.write(su.toPath(), ("#!/bin/sh\n" +
                "while IFS= read -r line; do\n" +
                "  printf '%s\\n' \"$line\" >> \"$0.log\"\n" +
                "  case \"$line\" in\n" +
                "    'ls -l '*) for node in kcal kcal_enable kcal_invert kcal_sat rgb; do echo \"-rw-r--r-- root root $node\"; done ;;\n" +
                "    'echo '*' > /sys/'*|'service '*) ;;\n" +
                "    *) eval \"$line\" ;;\n" +
                "  esac\n" +
                "done\n").getBytes(StandardCharsets.UTF_8));
        su.setExecutable(true);
        System.setProperty("libsuperuser.su", su.getPath());
        return log;
    }

    private static Settings2.FilterState withAmbient(Settings2.FilterMode mode, int ambient) {
        Settings2.FilterState state = new Settings2.FilterState(mode);
        state.setAmbient(ambient);
        return state;
    }

    @Test
    public void kcalSendsSysfsCommandsThroughRootShell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        File log = phoneSu();
        Settings2.getInstance(app).driver.setValue("kcal");
        assertTrue(KcalDriver.getInstance(app).isSupported());
        LumenController controller = LumenController.getInstance(app);
        Start.settle();
        controller.apply(withAmbient(Settings2.FilterMode.AMBER, 51), false, 0, "test");
        Start.settle();
        List<String> sent = Files.readAllLines(log.toPath());
        // ambient 51 darkens by a fifth
        assertTrue(sent.contains("echo \"204 154 0\" > /sys/devices/platform/kcal_ctrl.0/kcal"));
        assertTrue(sent.contains("echo \"1\" > /sys/devices/platform/kcal_ctrl.0/kcal_enable"));
        assertTrue(sent.contains("service call SurfaceFlinger 1008 i32 0"));
    }

    @Test
    public void pccRgbCommandsScaleDarkenAndGamma() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneSu();
        PccRgbDriver driver = PccRgbDriver.getInstance(app);
        assertTrue(driver.isSupported());
        assertArrayEquals(new String[] { "echo \"26214 19661 0\" > /sys/class/graphics/fb0/rgb", "service call SurfaceFlinger 1008 i32 0" },
                driver.settingsFor(driver.stateFor(withAmbient(Settings2.FilterMode.AMBER, 51))));
        assertTrue(driver.settingsFor(driver.stateFor(new Settings2.FilterState(Settings2.FilterMode.GRAY)))[0].startsWith("echo \"32768 32768 32768\""));
        driver.setGammaCorrection(true);
        assertTrue(driver.settingsFor(driver.stateFor(new Settings2.FilterState(Settings2.FilterMode.RED)))[0].startsWith("echo \"7132 0 0\""));
    }

    @Test
    public void driverChoiceListsTheRootDriversThePhoneHas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        phoneSu();
        // from Android 10 on, only the compatibility render mode is offered
        Settings2.getInstance(app).driverCflumenMode.setValue("performance");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        assertEquals("compatibility", Settings2.getInstance(app).driverCflumenMode.getValue());
        PreferenceFragment fragment = (PreferenceFragment)activity.getFragmentManager().findFragmentById(R.id.settings);
        ListPreference driver = (ListPreference)SettingsScreenTest.find(fragment.getPreferenceScreen(), app.getString(R.string.settings_driver_title));
        assertArrayEquals(new CharSequence[] { "Color matrix (root)", "KCAL (root)", "PCC RGB (root)" }, driver.getEntries());
        assertArrayEquals(new CharSequence[] { "cflumen", "kcal", "pccrgb" }, driver.getEntryValues());
    }
}
