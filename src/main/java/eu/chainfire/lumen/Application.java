/*
 * An Application subclass that sets library logging defaults at startup and turns a stored theme
 * setting into a platform theme resource plus two flags. resolveTheme reads the setting once and
 * caches the theme id, a dark flag and an action-bar flag in fields. Later calls return the cached
 * id until clearThemeCache resets it. isDarkTheme and hasActionBar call resolveTheme first, so the
 * flags are filled before they are read. getSelectableBackground uses only the dark flag to choose
 * a Holo base for a selectable-item drawable.
 */
package eu.chainfire.lumen;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.libsuperuser.Debug;

public class Application extends android.app.Application {
	/**
	 * Null means the theme is not yet resolved; darkTheme and hasActionBar hold meaningful values
	 * only after it is set.
	 */
	private Integer themeId = null;
	private boolean darkTheme = false;
	private boolean hasActionBar = false;
	
	public static void applyDefaults() {
		Application.configure(null);
	}
	
	/**
	 * A null appName falls back to the tag "CF.lumen". Shell debugging and logging are turned
	 * off.
	 */
	public static void configure(String appName) {
		// configure librootjava with the given tag, defaulting to "CF.lumen"
		Logger.setLogTag(appName == null ? "CF.lumen" : appName);
		Logger.setDebugLogging(false);

		// shell debug settings
		Debug.setDebug(false);
		Debug.setLogTypeEnabled(0xFFFF, false);
	}
	
	public void clearThemeCache() {
		// Only the id is reset. The flags keep their old values until the next resolveTheme, which
		// both accessors trigger.
		themeId = null;
	}
	
	@SuppressLint("InlinedApi")
	public int resolveTheme() {
		if (themeId == null) {
			Settings2 settings = new Settings2(this);
			String theme = settings.theme.getValue();
			// This default applies when no branch matches: Material light with dark action bar on
			// API 20 and later, or the Holo equivalent earlier, with darkTheme false and
			// hasActionBar true. For example, "material_dark" on API 19 fails the SDK check and
			// ends up as Holo_Light_DarkActionBar, not dark.
			int themeId = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? android.R.style.Theme_Holo_Light_DarkActionBar : android.R.style.Theme_Material_Light_DarkActionBar;
			boolean darkTheme = false;
			boolean hasActionBar = true;
			if (theme.equals("dark")) {
				themeId = android.R.style.Theme_Holo;
				darkTheme = true;
			} else if (theme.equals("light")) {
				themeId = android.R.style.Theme_Holo_Light;
				// Plain light themes clear hasActionBar, while the dark and _dab variants keep it
				// true.
				hasActionBar = false;
			} else if (theme.equals("light_dab")) {
				themeId = android.R.style.Theme_Holo_Light_DarkActionBar;
			} else if (theme.equals("material_dark") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)) {
				themeId = android.R.style.Theme_Material;
				darkTheme = true;
			} else if (theme.equals("material_light") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)) {
				themeId = android.R.style.Theme_Material_Light;
				hasActionBar = false;
			} else if (theme.equals("material_light_dab") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)) {
				themeId = android.R.style.Theme_Material_Light_DarkActionBar;
			} else if (theme.equals("device")) {
				themeId = android.R.style.Theme_DeviceDefault;
				darkTheme = true;
			} else if (theme.equals("device_light")) {
				themeId = android.R.style.Theme_DeviceDefault_Light;
				hasActionBar = false;
			} else if (theme.equals("device_light_dab")) {
				themeId = android.R.style.Theme_DeviceDefault_Light_DarkActionBar;
			}
			// The fields are assigned together only after every local is settled, so the cached id
			// and flags always come from the same setting.
			this.themeId = themeId;
			this.darkTheme = darkTheme;
			this.hasActionBar = hasActionBar;
		}
		
		return this.themeId;
	}
	
	public Drawable getSelectableBackground() {
		// The base is Holo or Holo_Light depending only on the dark flag, not on the resolved
		// theme id.
		TypedArray a = getTheme().obtainStyledAttributes(isDarkTheme() ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light, new int[] { android.R.attr.selectableItemBackground });
		int resource = a.getResourceId(0, 0);
		Drawable background = getResources().getDrawable(resource);
		if (background instanceof StateListDrawable) {
			StateListDrawable state = (StateListDrawable)background;
			// With enabled, selected and pressed set, getCurrent returns the pressed-state
			// drawable; any background that is not a StateListDrawable yields null instead.
			state.setState(new int[] {
				android.R.attr.state_enabled, 
				android.R.attr.state_selected, 
				android.R.attr.state_pressed
			});
			return state.getCurrent();
		} else {
			return null;
		}
    }
	
	public boolean isDarkTheme() {
		resolveTheme();
		return darkTheme;
	}
	
	public boolean hasActionBar() {
		resolveTheme();
		return hasActionBar;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// No app name is passed, so the log tag falls back to "CF.lumen".
		Application.applyDefaults();
	}
}
