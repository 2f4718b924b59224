package eu.chainfire.lumen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class FilterSelectActivity extends Activity {
    /**
     * The extras tell the fragment which preference to edit, its default, and whether it is the
     * master filter.
     */
    public static void startFromApp(Context context, String preference, String preferenceDefault, boolean isMaster) {
        Intent intent = new Intent(context, FilterSelectActivity.class);
        intent.putExtra("eu.chainfire.lumen.EXTRA_FROM_APP", true);
        intent.putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE", preference);
        intent.putExtra("eu.chainfire.lumen.EXTRA_PREFERENCE_DEFAULT", preferenceDefault);
        intent.putExtra("eu.chainfire.lumen.EXTRA_IS_MASTER", isMaster);
        MainActivity.startActivityWithAnimation(context, intent);
    }

    public void onCancelClick(View v) {
    	finish();
    }

    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app's theme must be set before setContentView inflates the layout.
        setTheme(((Application)getApplication()).getThemeResource());
        // Bar colours only apply with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, and both calls need API
        // 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        	getWindow().setStatusBarColor(0xFF000000);
        	getWindow().setNavigationBarColor(0xFF000000);
        }
        setContentView(R.layout.activity_filter_select);
    }

    public void onSaveClick(View v) {
        // The fragment comes from the layout under R.id.filters. It saves before the activity
        // finishes.
        FilterSelectFragment f = (FilterSelectFragment)getFragmentManager().findFragmentById(R.id.filters);
        f.saveFilter();
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
    	// Leaving by Home closes the picker without saving, so it is not left in the back stack.
    	finish();
    }
}
