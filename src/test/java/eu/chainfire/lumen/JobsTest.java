package eu.chainfire.lumen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.chainfire.lumen.drivers.ControlSetting;
import eu.chainfire.lumen.receivers.BootCompleteReceiver;
import eu.chainfire.lumen.receivers.RemoteControlFireReceiver;
import eu.chainfire.lumen.services.BackgroundService;
import eu.chainfire.lumen.ui.MainActivity;
import eu.chainfire.lumen.ui.RemoteControlFilterSelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Start.preparePhone(app);
    }

    @Test
    public void launchShowsFreeTitleAndWelcome() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Start.settle();
        assertTrue(Settings2.getInstance(app).shownWelcome.getValue());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(Settings2.getInstance(app).hasPurchase());
    }

    @Test
    public void optionsMenuFollowsServiceFlags() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackgroundService.tempDisableAvailable = true;
        BackgroundService.tempWakeAvailable = true;
        Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(1));
        assertNotNull(menu.findItem(4));
        assertEquals(null, menu.findItem(2));
        Shadows.shadowOf(app).clearStartedServices();
        activity.onOptionsItemSelected(menu.findItem(1));
        Intent sent = Shadows.shadowOf(app).getNextStartedService();
        assertTrue(sent.getBooleanExtra("eu.chainfire.lumen.EXTRA_TEMP_DISABLE", false));
    }

    private int raw(String mode) {
        Intent intent = new Intent("eu.chainfire.lumen.action.SET_MODE");
        if (mode != null) intent.putExtra("eu.chainfire.lumen.extra.MODE", mode);
        final int[] code = { 99 };
        app.sendOrderedBroadcast(intent, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent i) {
                code[0] = getResultCode();
            }
        }, null, 99, null, null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return code[0];
    }

    @Test
    public void rawRemoteControlAnswersResultCodes() {
        assertEquals(-2, raw("red"));
        Settings2.getInstance(app).freeload.setValue(true);
        Settings2.instance = null;
        assertEquals(-1, raw(" "));
        assertEquals(0, raw("k:3400"));
        assertEquals(Settings2.FilterMode.KELVIN, Settings2.getInstance(app).filterMode.getValue().getMode());
    }

    @Test
    public void bootStartsServiceWithReasonOne() {
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent sent = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(1, sent.getIntExtra("eu.chainfire.lumen.EXTRA_REASON", 0));
    }

    @Test
    public void filterStateStringsParse() {
        Settings2.FilterState rgb = new Settings2.FilterState("rgb:10:20:30");
        assertEquals(Settings2.FilterMode.RGBA, rgb.getMode());
        assertEquals(20, rgb.getGreen());
        assertEquals(Settings2.FilterMode.RGBA, new Settings2.FilterState("custom:1:2:3").getMode());
        Settings2.FilterState rgba = new Settings2.FilterState("rgba:1:2:3:4;100;51");
        assertEquals(rgba, new Settings2.FilterState(rgba.toString()));
        assertEquals(51, rgba.getAmbient());
        assertEquals(Settings2.FilterMode.DISABLED, new Settings2.FilterState("rgba:1:2").getMode());
        assertEquals(Settings2.FilterMode.GRAY, new Settings2.FilterState("gray:128").getMode());
    }

    @Test
    public void controlSettingMatricesFromTemperatureAndBlend() {
        float[] warm = ControlSetting.createFromTemperature(2700).getMatrixCopy();
        assertEquals(1f, warm[0], 1e-6);
        assertEquals(167 / 255f, warm[5], 0.005);
        assertEquals(87 / 255f, warm[10], 0.005);
        assertEquals(1f, warm[15], 0);
        // below 1000 K counts as 1000 K, where blue is clamped to none
        assertEquals(ControlSetting.createFromTemperature(1000), ControlSetting.createFromTemperature(500));
        assertEquals(0f, ControlSetting.createFromTemperature(500).getMatrixCopy()[10], 0);
        float[] daylight = ControlSetting.createFromTemperature(6600).getMatrixCopy();
        assertEquals(1f, daylight[5], 0);
        assertEquals(1f, daylight[10], 0);
        assertEquals(ControlSetting.createGrayscale(), ControlSetting.createBlend(0));
        assertEquals(ControlSetting.createDefault(), ControlSetting.createBlend(255));
        assertEquals(null, ControlSetting.createBypass(true).setDarken(0.5f).getAdjustedMatrix(eu.chainfire.lumen.drivers.RootServerDriver.RenderMode.ANDROID));
    }

    @Test
    public void controlSettingParcelRoundTrip() {
        ControlSetting setting = ControlSetting.createRgbScale(1f, 0.5f, 0f).setDarken(0.25f);
        Parcel parcel = Parcel.obtain();
        setting.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ControlSetting back = ControlSetting.CREATOR.createFromParcel(parcel);
        assertEquals(setting, back);
        assertEquals(0.299f * 0.75f, back.getAdjustedMatrix(eu.chainfire.lumen.drivers.RootServerDriver.RenderMode.ANDROID)[0], 1e-6);
    }

    @Test
    public void remoteControlPluginReturnsFilterAndFireAppliesIt() {
        Settings2.getInstance(app).freeload.setValue(true);
        Settings2.getInstance(app).locationHave.setValue(true);
        RemoteControlFilterSelectActivity plugin = Robolectric.buildActivity(RemoteControlFilterSelectActivity.class).setup().get();
        ListView list = (ListView)plugin.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(2), 2, 2);
        plugin.onSaveClick(null);
        Intent result = Shadows.shadowOf(plugin).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(plugin).getResultCode());
        Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        Settings2.FilterState filter = new Settings2.FilterState(bundle.getString("eu.chainfire.lumen.EXTRA_REMOTE_CONTROL_FILTER"));
        assertEquals(Settings2.FilterMode.RED, filter.getMode());
        assertEquals(Settings2.describeFilter(app, filter, true, false), result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

        new RemoteControlFireReceiver().onReceive(app, new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtras(result));
        assertEquals(Settings2.FilterMode.RED, Settings2.getInstance(app).filterMode.getValue().getMode());
        assertNotNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void remoteControlRefusedWithoutFullAccess() {
        RemoteControlFilterSelectActivity plugin = Robolectric.buildActivity(RemoteControlFilterSelectActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(plugin).getResultCode());
        assertEquals(app.getString(R.string.remote_control_error_not_pro), ShadowToast.getTextOfLatestToast());
        Bundle bundle = new Bundle();
        bundle.putString("eu.chainfire.lumen.EXTRA_REMOTE_CONTROL_FILTER", "red");
        new RemoteControlFireReceiver().onReceive(app, new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
        assertEquals(Settings2.FilterMode.AUTO, Settings2.getInstance(app).filterMode.getValue().getMode());
    }

    @Test
    public void purchaseRuleNeedsStoreAndPurchaseOrPseudoPro() {
        Settings2 settings = Settings2.getInstance(app);
        assertFalse(settings.hasPurchase());
        assertFalse(settings.isFullAccess());
        settings.freeload.setValue(true);
        Settings2.instance = null;
        assertTrue(Settings2.getInstance(app).isFullAccess());
        assertFalse(Settings2.getInstance(app).hasPurchase());
        Shadows.shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        Settings2.instance = null;
        assertTrue(Settings2.getInstance(app).hasPurchase());
    }
}
