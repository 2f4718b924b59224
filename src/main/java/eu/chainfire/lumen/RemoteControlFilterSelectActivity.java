/*
 * Editor screen for a remote-control host. It checks the prerequisites, shows the filter list, and
 * on save returns the chosen filter string in the host's result bundle together with a readable
 * blurb. Every other exit path returns RESULT_CANCELED.
 */
package eu.chainfire.lumen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class RemoteControlFilterSelectActivity extends Activity {
	public void onCancelClick(View button) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On failure checkPrerequisites has already shown a toast. The screen then closes at once
		// without setting the theme or layout.
		if (RemoteControlFireReceiver.checkPrerequisites(this)) {
			setTheme(((Application)getApplication()).getThemeResource());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.BLACK);
				getWindow().setNavigationBarColor(Color.BLACK);
			}
			setContentView(R.layout.activity_filter_select);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onSaveClick(View button) {
		Intent resultIntent = new Intent();
		Bundle resultBundle = new Bundle();
		FilterConfig filter = ((FilterSelectFragment)getFragmentManager().findFragmentById(R.id.filters)).getFilter();
		// This is the key that RemoteControlFireReceiver.getFilterFromIntent reads back when the
		// host fires.
		resultBundle.putString("eu.chainfire.lumen.EXTRA_REMOTE_CONTROL_FILTER", filter.toString());
		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", LumenSettings.buildBlurb(this, filter, true, false));
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
