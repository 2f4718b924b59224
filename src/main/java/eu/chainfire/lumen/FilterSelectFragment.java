/*
 * Lists the filter modes that can be applied here, lets the user pick one, and previews the pick
 * live through the LumenController. onCreateView reads the starting filter from a remote-control
 * intent or a preference, builds the option list, and marks the matching row. applyFilter turns
 * the fields selectedIndex, kelvin, red, green, blue, alpha, colorblindType and brightness into a
 * FilterConfig and sends it to the controller. The dialogs and listeners edit those same fields.
 * onStop hands brightness back to the system. The controller is only fetched in onCreateView, so
 * applyFilter and applyBrightness must not run before it.
 */
package eu.chainfire.lumen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class FilterSelectFragment extends ListFragment {
	/**
	 * CursorAdapter needs an "_id" column. In this cursor that column holds each option's position
	 * in FilterMode.values(), not its list id.
	 */
	private final String[] columns = new String[] {
			"_id",
			"title",
			"description"
	};
	private MatrixCursor cursor = null;

	private String preferenceKey = null;
	private boolean standalone = false;
	/**
	 * Non-standalone callers only become master through EXTRA_IS_MASTER, read in onCreateView;
	 * canEdit and isSlave are derived from this flag there.
	 */
	boolean isMaster = false;
	private boolean canEdit = false;
	private boolean isSlave = false;

	/**
	 * Holds the config last built by applyFilter or loaded in onCreateView; getFilter and
	 * saveFilter read it.
	 */
	FilterConfig filter = new FilterConfig();
	/**
	 * The kelvin, RGBA and colorblind fields keep each mode's settings even while another mode is
	 * selected, so switching back restores them.
	 */
	int kelvin = 6600;
	int red = 255;
	int green = 255;
	int blue = 255;
	private int alpha = 255;
	int colorblindType = 0;
	// -3: not set yet, -2: disabled, -1: automatic, 0..255: manual level
    int brightness = -3;
	/**
	 * Holds a list row (a FilterOption id), or -1 while no listed option matches the current
	 * filter.
	 */
	int selectedIndex = -1;

	LumenController settings = null;
	LumenSettings appSettings = null;

	/**
	 * Both values are captured in onCreateView and used whenever brightness is handed back to the
	 * system.
	 */
	boolean useSystemBrightness;
	int systemBrightness;

	private ArrayList<FilterOption> options = new ArrayList<FilterOption>();

	/**
	 * Maps a list id to a FilterMode ordinal. An unknown id, such as -1, yields 0, which is the
	 * first FilterMode constant.
	 */
	private int findValueForId(int id) {
		int result = 0;
		for (FilterOption option : options) {
			if (option.getId() == id) {
				return option.getPosition();
			}
		}
		return result;
	}

	/**
	 * The auto box only applies while the enable box is checked, and the slider only while enable
	 * is on and auto is off. Each branch stores the matching brightness code. With the slider at
	 * 128, the controller gets 128 and the label shows "0.502".
	 */
	final void applyBrightness(CheckBox check, CheckBox checkAuto, SeekBar slider, TextView label, boolean useSystemBrightness, int systemBrightness) {
		checkAuto.setEnabled(check.isChecked());
		slider.setEnabled(check.isChecked() && !checkAuto.isChecked());
		label.setEnabled(slider.isEnabled());

		if (!check.isChecked()) {
			// When disabled, the screen goes back to automatic (-1) or to the system level
			// captured in onCreateView.
			if (useSystemBrightness) {
				settings.setBrightness(-1);
			} else {
				settings.setBrightness(systemBrightness);
			}
			brightness = -2;
			label.setText("");
		} else if (checkAuto.isChecked()) {
			settings.setBrightness(-1);
			brightness = -1;
			label.setText("");
		} else {
			settings.setBrightness(slider.getProgress());
			brightness = slider.getProgress();
			label.setText(String.format(Locale.ENGLISH, "%.3f", (float)slider.getProgress() / (float)255));
		}
	}

	private FilterMode filterTypeAt(int position) {
		return FilterMode.values()[findValueForId(position)];
	}

    /**
     * Ids run 0,1,2,... over the added modes only, so an id is also the row index in the list.
     * Position counts every mode. If one mode is skipped, the next listed mode gets id n but
     * position n+1. The local settings here is a LumenSettings, not the controller field.
     */
    private void buildOptions() {
        options.clear();
        LumenSettings settings = new LumenSettings(getActivity());
        // Colorblind is only listed when the driver is "cflumen" and canEdit holds. Gray and
        // invert are hidden under the "rootless" driver.
        boolean disableColorCorrection = settings.driver.get().equals("cflumen");
        boolean disableGrayAndInvert = settings.driver.get().equals("rootless");
		int position = 0;
		int id = 0;
		int add = 1;

		for (FilterMode mode : FilterMode.values()) {
            add = 1;
			// AUTO is only offered to a master (canEdit), which is set in onCreateView before this
			// runs.
			if (mode == FilterMode.AUTO && !canEdit) {
                add = 0;
            }
            if (mode == FilterMode.GRAY && disableGrayAndInvert) {
                add = 0;
            }
            if (mode == FilterMode.INVERT && disableGrayAndInvert) {
                add = 0;
            }
            if (mode == FilterMode.COLORBLIND && (!disableColorCorrection || !canEdit)) {
                add = 0;
            }

            if (add == 1) {
				options.add(new FilterOption(this, id, position, mode));
				id++;
			}

			position++;
		}
	}

	/**
	 * AUTO only sets a 500 ms fade inside an edit bracket and sends no filter. Every other mode
	 * resets the controller and then sends a fresh config.
	 */
	final void applyFilter() {
		FilterMode mode = filterTypeAt(selectedIndex);
		filter = new FilterConfig(mode);

		if (mode == FilterMode.AUTO) {
			settings.beginEdit();
			settings.setFadeTime(500L);
			settings.endEdit();
		} else {
			settings.reset();
			long fadeTime = 0;
			// Kelvin, RGBA and colorblind are applied with a 0 ms fade; the remaining modes fade
			// over 500 ms.
			if (mode == FilterMode.KELVIN) filter.setKelvin(kelvin);
			else if (mode == FilterMode.RGBA) {
				filter.setRed(red);
				filter.setGreen(green);
				filter.setBlue(blue);
				filter.setAlpha(alpha);
			} else if (mode == FilterMode.COLORBLIND) {
				filter.setColorblindType(colorblindType);
			} else {
				fadeTime = 500L;
			}

			// This is the same condition that shows the brightness menu item, so brightness is
			// only attached where the user could set it. A DISABLED filter carries brightness only
			// for a slave.
			if ((mode != FilterMode.AUTO) && ((mode != FilterMode.DISABLED) || isSlave)) {
				filter.setBrightness(brightness);
			}

			settings.setFilter(filter, true, fadeTime);
		}
	}

	@SuppressLint("InflateParams")
    final void showKelvinDialog() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_kelvin, null);
		TextView label = (TextView)view.findViewById(R.id.label);
		SeekBar slider = (SeekBar)view.findViewById(R.id.slider);
		// The starting value is handed to the cancel listener so that cancelling can put it back.
		final int originalKelvin = kelvin;
		label.setText(String.valueOf(this.kelvin) + " K");
		// Progress is kelvin/100 - 10, so 6600 K maps to 56 (the max) and 1000 K to 0. Integer
		// division drops the rest, so 3450 K maps to 24.
		slider.setMax(56);
		slider.setProgress((this.kelvin / 100) - 10);
		slider.setOnSeekBarChangeListener(new KelvinSeekListener(this, label));

		new AlertDialog.Builder(getActivity()).
		setTitle(R.string.dialog_kelvin_title).
		setView(view).
		setCancelable(true).
		setOnCancelListener(new KelvinCancelListener(this, originalKelvin)).
		setOnDismissListener(new KelvinDismissListener(this)).
		setNeutralButton(R.string.generic_ok, null).
		show();
	}

	@SuppressLint("InflateParams")
    final void showRgbDialog() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rgb, null);
		TextView[] labels = new TextView[] {
				(TextView)view.findViewById(R.id.labelR2),
				(TextView)view.findViewById(R.id.labelG2),
				(TextView)view.findViewById(R.id.labelB2)
		};
		SeekBar[] sliders = new SeekBar[] {
				(SeekBar)view.findViewById(R.id.sliderR),
				(SeekBar)view.findViewById(R.id.sliderG),
				(SeekBar)view.findViewById(R.id.sliderB)
		};
		// Alpha has no slider here, so only the three color channels are saved for cancel.
		final int originalRed = red;
		final int originalGreen = green;
		final int originalBlue = blue;
		labels[0].setText(String.format(Locale.ENGLISH, "%.3f", (float)red / (float)255));
		labels[1].setText(String.format(Locale.ENGLISH, "%.3f", (float)green / (float)255));
		labels[2].setText(String.format(Locale.ENGLISH, "%.3f", (float)blue / (float)255));
		sliders[0].setMax(255);
		sliders[1].setMax(255);
		sliders[2].setMax(255);
		sliders[0].setProgress(red);
		sliders[1].setProgress(green);
		sliders[2].setProgress(blue);
		// One listener serves all three sliders and gets the arrays to tell them apart.
		RgbSeekListener listener = new RgbSeekListener(this, sliders, labels);
		sliders[0].setOnSeekBarChangeListener(listener);
		sliders[1].setOnSeekBarChangeListener(listener);
		sliders[2].setOnSeekBarChangeListener(listener);

		new AlertDialog.Builder(getActivity()).
		setTitle(R.string.dialog_rgb_title).
		setView(view).
		setCancelable(true).
		setOnCancelListener(new RgbCancelListener(this, originalRed, originalGreen, originalBlue)).
		setOnDismissListener(new RgbDismissListener(this)).
		setNeutralButton(R.string.generic_ok, null).
		show();
	}

    final void openColorblindDialog() {
        showColorblindDialog();
    }

    private void showColorblindDialog() {
        // The three items are listed in a fixed order, and the item listener receives the index of
        // the tapped item.
        final int originalColorblindType = colorblindType;

        new AlertDialog.Builder(getActivity()).
        setTitle(R.string.dialog_colorblind_title).
        setItems(new CharSequence[] {
                getString(R.string.filter_colorblind_pro),
                getString(R.string.filter_colorblind_deuter),
                getString(R.string.filter_colorblind_tri)
        }, new ColorblindItemListener(this)).
        setCancelable(true).
        setOnCancelListener(new ColorblindCancelListener(this, originalColorblindType)).
        setNeutralButton(R.string.generic_ok, null).
        show();
    }


    @SuppressLint("InflateParams")
    private void showBrightnessDialog() {
        // An unset brightness (-3) is treated as disabled, so the enable box starts unchecked.
        if (brightness == -3) brightness = -2;
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_brightness, null);
        final CheckBox check = (CheckBox)view.findViewById(R.id.checkEnable);
        final CheckBox checkAuto = (CheckBox)view.findViewById(R.id.checkAuto);
        final SeekBar slider = (SeekBar)view.findViewById(R.id.slider);
        final TextView label = (TextView)view.findViewById(R.id.label);
        // The boxes are set before their listeners are attached, so this initial state doesn't
        // fire them.
        check.setChecked(brightness != -2);
        checkAuto.setChecked(brightness == -1);
        checkAuto.setEnabled(check.isChecked());
        slider.setEnabled(check.isChecked() && !checkAuto.isChecked());
        check.setOnCheckedChangeListener(new BrightnessEnableListener(this, check, checkAuto, slider, label));
        checkAuto.setOnCheckedChangeListener(new BrightnessAutoListener(this, check, checkAuto, slider, label));
        // The max must be raised before setProgress, or values above the default max of 100 would
        // be clamped.
        slider.setMax(255);
        // Outside manual mode the slider starts at the system level, so turning manual on begins
        // from the current brightness.
        slider.setProgress((brightness >= 0) ? brightness : systemBrightness);
        // Pushes the starting state to the controller once. The seek listener is attached only
        // afterwards, so the setProgress call above doesn't trigger it.
        applyBrightness(check, checkAuto, slider, label, useSystemBrightness, systemBrightness);
        slider.setOnSeekBarChangeListener(new BrightnessSeekListener(this, check, checkAuto, slider, label));

        new AlertDialog.Builder(getActivity()).
                setTitle(R.string.dialog_brightness_title).
                setView(view).
                setCancelable(true).
                setOnCancelListener(new BrightnessCancelListener(this)).
                setOnDismissListener(new BrightnessDismissListener(this)).
                setNeutralButton(R.string.generic_ok, null).
                show();
    }

	public FilterConfig getFilter() {
		return this.filter;
	}

	/**
	 * Without a preference key nothing is stored. commit writes synchronously.
	 */
	public void saveFilter() {
		if (this.preferenceKey != null) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
					putString(this.preferenceKey, this.filter.toString()).
					commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		standalone = true;
		// Standalone unless the app itself started this screen with EXTRA_FROM_APP; standalone is
		// always master.
		if ((getActivity().getIntent() != null) && getActivity().getIntent().getBooleanExtra("eu.chainfire.lumen.EXTRA_FROM_APP", false)) {
			standalone = false;
		}
		if (standalone) isMaster = true;

		appSettings = new LumenSettings(getActivity());
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is the one onOptionsItemSelected maps to the brightness dialog.
		if (!standalone && (selectedIndex >= 0) && (filterTypeAt(selectedIndex) != FilterMode.AUTO) && ((filterTypeAt(selectedIndex) != FilterMode.DISABLED) || isSlave)) {
			menu.add(0, 1, 0, R.string.brightness_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		settings = LumenController.getInstance(getActivity());

		if (getActivity().getIntent() != null) {
			preferenceKey = getActivity().getIntent().getStringExtra("eu.chainfire.lumen.EXTRA_PREFERENCE");
			String defaultValue = getActivity().getIntent().getStringExtra("eu.chainfire.lumen.EXTRA_PREFERENCE_DEFAULT");
			String activityFilter = null;

			// Only a standalone screen takes its filter from a remote-control bundle, and that
			// filter wins over the preference.
			if (standalone) {
				activityFilter = RemoteControlFireReceiver.getFilterFromIntent(getActivity().getIntent());
			}

			// With neither source, the default FilterConfig and field values stay as they are.
			if ((activityFilter != null) || ((preferenceKey != null) && (defaultValue != null))) {
				if (activityFilter != null) {
					this.filter = new FilterConfig(activityFilter);
				} else {
					this.filter = new FilterConfig(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(preferenceKey, defaultValue));
				}

				// Modes other than the stored one take their values from the app defaults;
				// colorblindType is only replaced for a COLORBLIND filter.
				if (this.filter.getMode() == FilterMode.KELVIN) kelvin = this.filter.getKelvin();
				else kelvin = appSettings.kelvinDefault.get().getKelvin();

				if (this.filter.getMode() == FilterMode.RGBA) {
					red = this.filter.getRed();
					green = this.filter.getGreen();
					blue = this.filter.getBlue();
					alpha = this.filter.getAlpha();
				} else {
					FilterConfig rgbaDefault = appSettings.rgbaDefault.get();
					red = rgbaDefault.getRed();
					green = rgbaDefault.getGreen();
					blue = rgbaDefault.getBlue();
					alpha = rgbaDefault.getAlpha();
				}

				if (this.filter.getMode() == FilterMode.COLORBLIND) {
					colorblindType = this.filter.getColorblindType();
				}

                this.brightness = this.filter.getBrightness();
			}
			useSystemBrightness = settings.isUseSystemBrightness();
			systemBrightness = settings.getSystemBrightness();

            // This must run before buildOptions, because canEdit decides whether AUTO and
            // COLORBLIND are listed. Without an intent, canEdit stays false.
            isMaster = standalone || getActivity().getIntent().getBooleanExtra("eu.chainfire.lumen.EXTRA_IS_MASTER", false);
            canEdit  = isMaster;
			isSlave  = !isMaster;
		}

        buildOptions();

        cursor = new MatrixCursor(columns);
		for (FilterOption option : options) {
			// selectedIndex becomes the id of the option whose mode matches the filter. If none
			// matches, it keeps its earlier value.
			if (option.mode == filter.getMode()) {
				selectedIndex = option.getId();
			}
			cursor.addRow(new Object[] {
				option.getPosition(),
				option.getMode().getTitle(getActivity()),
				option.getMode().getDescription(getActivity())
			});

		}

        Drawable drawable = ((Application)getActivity().getApplication()).getListDrawable();

        setListAdapter(new FilterListAdapter(
                this,
				getActivity(),
				android.R.layout.simple_list_item_2,
                cursor, new String[] { "title", "description" },
				new int[] { android.R.id.text1, android.R.id.text2 },
                0,
                drawable
		));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Id 1 is the brightness item added in onCreateOptionsMenu.
			case 1:
				showBrightnessDialog();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-applies the selected filter each time the screen becomes visible.
		if (settings != null) applyFilter();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Leaving the screen hands brightness back to the system with a 500 ms fade. The filter
		// itself is left in place.
		if (settings != null) {
			settings.beginEdit();
			if (useSystemBrightness) {
				settings.setBrightness(-1);
			} else {
				settings.setBrightness(systemBrightness);
			}
			settings.setFadeTime(500L);
			settings.endEdit();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Because ids equal row indices, selectedIndex can be passed to setSelection directly.
		getListView().setOnItemClickListener(new FilterItemClickListener(this));

		if (selectedIndex > -1) {
			setSelection(selectedIndex);
			applyFilter();
		}
	}
}
