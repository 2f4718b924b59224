/*
 * Hosts the filter selection screen. On Save, its fragment writes the chosen filter to a
 * preference and the screen closes; Cancel, or the user leaving the screen, closes it without
 * saving.
 */
package eu.chainfire.lumen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import eu.chainfire.lumen.Application;
import eu.chainfire.lumen.R;

public class FilterSelectActivity extends Activity {
    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application application = ((Application)getApplication());
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme(application.resolveTheme());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // This flag is needed for the status bar and navigation bar colours set below to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_filter_select);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen, for example with the home key, discards any choice that was not
        // saved.
        finish();
    }

    public static void start(Context context, String preference, String preferenceDefault, boolean isMaster) {
        Intent intent = new Intent(context, FilterSelectActivity.class);
        // Passes which preference to edit, its default value and the master flag, plus a marker
        // showing that the launch came from this app.
        intent.putExtra("eu.chainfire.lumen.EXTRA_FROM_APP", true);
        intent.putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE", preference);
        intent.putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE_DEFAULT", preferenceDefault);
        intent.putExtra("eu.chainfire.lumen.EXTRA_IS_MASTER", isMaster);
        MainActivity.startWithTransition(context, intent);
    }

    public void onCancelClick(View v) {
        finish();
    }

    public void onSaveClick(View v) {
        FilterSelectFragment fragment = (FilterSelectFragment)getFragmentManager().findFragmentById(R.id.filters);
        fragment.savePreference();
        finish();
    }
}
