package eu.chainfire.lumen;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import eu.chainfire.lumen.drivers.RootServerDriver;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RootProcessTest {
    /** The colour matrix transactions SurfaceFlinger got: with a matrix (1) or without one (0). */
    private static int colorMatrices(SurfaceFlingerStandIn sf, int withMatrix) {
        int count = 0;
        synchronized (sf.transactions) {
            for (int[] t : sf.transactions) {
                if ((t[0] == 1015) && (t[1] == withMatrix)) count++;
            }
        }
        return count;
    }

    private static void await(SurfaceFlingerStandIn sf, int withMatrix, int count) throws InterruptedException {
        for (int i = 0; (i < 150) && (colorMatrices(sf, withMatrix) < count); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    @Test
    public void cflumenFilterReachesSurfaceFlinger() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
        SurfaceFlingerStandIn sf = SurfaceFlingerStandIn.register();
        // the driver launches at most once every 10 s of uptime
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        RootServerDriver driver = RootServerDriver.getInstance(app);
        driver.settingsFor(driver.stateFor(new Settings2.FilterState(Settings2.FilterMode.RED)));
        await(sf, 1, 1);
        assertTrue(colorMatrices(sf, 1) >= 1);

        // after the default setting's long wait, a filter is re-applied at the poll period again
        driver.settingsFor(driver.stateFor(new Settings2.FilterState(Settings2.FilterMode.DISABLED)));
        await(sf, 0, 1);
        int sent = colorMatrices(sf, 1);
        driver.settingsFor(driver.stateFor(new Settings2.FilterState(Settings2.FilterMode.RED)));
        await(sf, 1, sent + 2);
        assertTrue(colorMatrices(sf, 1) >= sent + 2);
    }
}
