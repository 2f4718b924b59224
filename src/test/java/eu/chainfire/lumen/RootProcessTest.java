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
    private static boolean hasColorMatrix(SurfaceFlingerStandIn sf) {
        synchronized (sf.transactions) {
            for (int[] t : sf.transactions) {
                if ((t[0] == 1015) && (t[1] == 1)) return true;
            }
        }
        return false;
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
        for (int i = 0; (i < 150) && !hasColorMatrix(sf); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(hasColorMatrix(sf));
    }
}
