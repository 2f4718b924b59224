/*
 * Filter picker used as a plugin edit screen for an automation host. It returns the chosen filter
 * to the caller as a result instead of saving it. Each explicit exit sets a result, and only Save
 * sets RESULT_OK together with a bundle.
 */
package eu.chainfire.lumen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import eu.chainfire.lumen.Application;
import eu.chainfire.lumen.R;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.receivers.RemoteControlFireReceiver;

public class RemoteControlFilterSelectActivity extends Activity {
    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When remote control is not allowed, answers with a cancel before any theme or layout is
        // set up.
        if (!RemoteControlFireReceiver.isRemoteControlAllowed(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Application application = ((Application)getApplication());
        setTheme(application.resolveTheme());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_filter_select);
    }

    @Override
    protected void onUserLeaveHint() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onSaveClick(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        FilterSelectFragment fragment = (FilterSelectFragment)getFragmentManager().findFragmentById(R.id.filters);

        Settings2.FilterState filter = fragment.getFilter();
        // The filter is passed as its string form under a plugin key, and the blurb is a readable
        // description the host can show.
        bundle.putString("eu.chainfire.lumen.EXTRA_REMOTE_CONTROL_FILTER", filter.toString());
        intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", Settings2.describeFilter(this, filter, true, false));

        // The extra names follow the plugin protocol the host reads, so renaming them breaks the
        // exchange.
        setResult(RESULT_OK, intent);
        finish();
    }
}
