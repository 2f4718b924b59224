/*
 * Lists the FilterMode constants the current driver supports and keeps each mode's tuning values
 * in package-visible fields. Every edit path, whether a list tap, a slider move, a dialog cancel
 * or a typed value from the helper runnables in this package, changes those fields and then calls
 * apply or applyFilter, which rebuilds filter and sends it to the controller. onCreate must run
 * before onCreateView, which reads settings, loads the start state from the intent and sets the
 * master flags that decide whether AUTO is listed and whether brightness is sent. The brightness
 * dialog also sets device brightness directly.
 */
package eu.chainfire.lumen.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import eu.chainfire.lumen.Application;
import eu.chainfire.lumen.R;
import eu.chainfire.lumen.Settings2;
import eu.chainfire.lumen.Settings2.FilterMode;
import eu.chainfire.lumen.drivers.BaseDriver;
import eu.chainfire.lumen.drivers.LumenController;
import eu.chainfire.lumen.receivers.RemoteControlFireReceiver;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the filter modes the current driver supports and previews the selected one live in temp
 * mode. Kelvin, gray and RGBA open a tuning dialog. onStop hands control back to the controller
 * and its service. The fragment is standalone unless the intent carries EXTRA_FROM_APP, and
 * standalone always implies master.
 */
public class FilterSelectFragment extends ListFragment {
    /**
     * "_id" is the row key that CursorAdapter requires; title and description feed the two text
     * views of each list row.
     */
    private final String[] columns = new String[] { "_id", "title", "description" };
    private MatrixCursor cursor = null;
    
    /**
     * Shared-preferences key taken from the intent; while it is null, savePreference writes
     * nothing.
     */
    private String preferenceKey = null;
    
    /**
     * While standalone, updateBrightnessControls does nothing, the brightness menu item is not
     * added and onStop leaves device brightness alone.
     */
    private boolean standalone = false;
    private boolean isMaster = false;
    /**
     * Set equal to isMaster in onCreateView when an intent is present; decides whether buildItems
     * lists AUTO.
     */
    private boolean allowAuto = false;
    /**
     * Set as the negation of isMaster alongside it; a non-master sends brightness even in DISABLED
     * mode.
     */
    private boolean isNotMaster = false;
    
    /**
     * The last state built by applyFilter, or the loaded start state before the first apply;
     * getFilter and savePreference hand out this object.
     */
    private Settings2.FilterState filter = new Settings2.FilterState();
    /**
     * The tuning fields are package-visible so the touch listeners and apply runnables can write
     * them directly; kelvin runs 1000..6600, in steps of 100 when set from the slider.
     */
    int kelvin = 6600;
    int red = 255;
    int green = 255;
    int blue = 255;
    /**
     * Loaded from the RGBA store or the loaded filter but has no control here; applyFilter passes
     * it through.
     */
    private int alpha = 255;
    /**
     * Range 0..510 on the gray slider, twice the scale of the other channels.
     */
    int gray = 255;
    // -3: not set, -2: brightness control off, -1: automatic brightness, otherwise 0..255
    int brightness = -3;
    /**
     * Device brightness read in onCreateView before any change. It is restored when brightness
     * control is off, on dialog cancel and in onStop.
     */
    boolean savedAuto;
    /**
     * Serves as the slider's start value whenever brightness holds one of the negative codes.
     */
    int savedBrightness;
    /**
     * Ambient darkening level 0..255, sent through setAmbient on every non-AUTO apply.
     */
    int darken = 0;
    /**
     * List position of the selected row, not the FilterMode index; -1 until a row matches the
     * loaded mode or is tapped.
     */
    private int selectedIndex = -1;
    private LumenController controller = null;
    
    private Settings2 settings = null;
    
    // Mappings
    
    private class FilterItem {
        /**
         * position is the row in the list, id is the constant's index in FilterMode.values().
         */
        private final int position;
        private final int id;
        private final FilterMode mode;
        
        public FilterItem(int position, int id, FilterMode mode) {
            this.position = position;
            this.id = id;
            this.mode = mode;
        }
        
        public int getId() { return this.id; }
        public FilterMode getMode() {return this.mode; }
        public int getPosition() { return this.position; }
    }
    
    /**
     * Rows in list order, rebuilt by buildItems.
     */
    private final ArrayList<FilterItem> items = new ArrayList<FilterItem>();
     
    /**
     * Linear search from list position to FilterMode index; an unknown position, such as -1,
     * yields 0.
     */
    private int idForPosition(int position) {
        for(FilterItem item : this.items) {
            if (item.getPosition() == position) return item.getId();
        }
        return 0;
    }
    
    private FilterMode modeForPosition(int position) {
        // So selectedIndex -1 resolves to the first FilterMode constant.
        return FilterMode.values()[idForPosition(position)];
    }
    
    /**
     * id counts every constant while position counts only listed ones, so the two diverge after a
     * skipped mode: if the second constant is unsupported, the third gets position 1 and id 2.
     * AUTO is skipped unless allowAuto, so that flag must be set before this runs.
     */
    private void buildItems() {
        this.items.clear();
        
        BaseDriver driver = settings.currentDriver();
        FilterMode[] modes = FilterMode.values();
        int id = 0;
        int i = 0;
        for(FilterMode mode : modes) {
            boolean add = true;
            if ((mode == FilterMode.AUTO) && !allowAuto) add = false;
            if (!driver.isModeSupported(mode)) add = false;
            if (add) {
                this.items.add(new FilterItem(i, id, mode));
                i++;
            }
            id++;
        }
    }
    
    // Apply
    
    final void apply() {
        // Plain re-apply; mightClobber false keeps the 500 minimum delay for modes without their
        // own tuning values.
        applyFilter(false);
    }
    
    /**
     * Rebuilds filter from the current selection and the fragment's fields, so getFilter and
     * savePreference see the last applied state. For AUTO the filter carries only the mode, and
     * the controller leaves temp mode and restarts the service.
     */
    final void applyFilter(boolean mightClobber) {
        // Resolves through the list position, so selectedIndex must refer to the current items.
        FilterMode mode = modeForPosition(selectedIndex);
        filter = new Settings2.FilterState(mode);
        
        if (mode == FilterMode.AUTO) {
            this.controller.disableTempMode();
            this.controller.restore(500);
            this.controller.startService();
        } else {
            this.controller.enableTempMode();
            
            // Kelvin, gray and RGBA, and any call with mightClobber, pass 0 instead; apply() in a
            // mode without its own values passes 500.
            long minDelay = 500;
            if (mode == FilterMode.KELVIN) {
                filter.setKelvin(kelvin);
                minDelay = 0;
            } else if (mode == FilterMode.GRAY) {
                filter.setGray(gray);
                minDelay = 0;
            } else if (mode == FilterMode.RGBA) {
                filter.setRed(red);
                filter.setGreen(green);
                filter.setBlue(blue);
                filter.setAlpha(alpha);
                minDelay = 0;
            } else if (mightClobber) {
                minDelay = 0;
            }
            
            // Brightness is left out only for DISABLED on a master; any other mode, or a
            // non-master, sends the -3..255 code as is.
            if ((mode != FilterMode.DISABLED) || isNotMaster) {
                filter.setBrightness(brightness);
            }
            // Darken goes in for every non-AUTO mode, DISABLED included.
            filter.setAmbient(darken);
            
            this.controller.apply(filter, true, minDelay, "applySelection");
        }        
    }

    // Brightness Dialog
    
    final void updateBrightnessControls(final CheckBox enable, final CheckBox auto, final SeekBar bar, final TextView label, final boolean savedAuto, final int savedBrightness) {
        // Standalone leaves the controls, device brightness and the brightness field untouched.
        if (standalone) return;
        
        // Enable gates auto, and the bar is live only when enabled and not automatic; the label
        // follows the bar.
        auto.setEnabled(enable.isChecked());
        bar.setEnabled(enable.isChecked() && !auto.isChecked());
        label.setEnabled(bar.isEnabled());
        
        // Each branch sets device brightness and records the matching code: off restores the saved
        // level (-1 if it was automatic) and stores -2, manual uses the bar's 0..255 progress,
        // auto stores -1.
        if (!enable.isChecked()) {
            this.controller.setScreenBrightness(savedAuto ? -1 : savedBrightness);
            brightness = -2;
        } else if (!auto.isChecked()) {
            this.controller.setScreenBrightness(bar.getProgress());
            brightness = bar.getProgress();
            // Manual mode shows the level as an underlined fraction, e.g. progress 128 shows
            // 0.502, and returns before the label would be cleared.
            label.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<u>%.3f</u>", (((float)bar.getProgress()) / 255f))));
            return;
        } else {
            this.controller.setScreenBrightness(-1);
            brightness = -1;
        }
        // Off and auto leave the label blank.
        label.setText("");
    }
		
    @SuppressLint("InflateParams")
    private void showBrightnessDialog() {
        // An unset brightness opens the dialog as off; the dismiss handler treats -3 and -2 alike.
        if (brightness == -3) brightness = -2;
        
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_brightness, null);
        final CheckBox enable = (CheckBox)view.findViewById(R.id.checkEnable);
        final CheckBox auto = (CheckBox)view.findViewById(R.id.checkAuto);
        final SeekBar slider = (SeekBar)view.findViewById(R.id.slider);
        final TextView label = (TextView)view.findViewById(R.id.label);
        final SeekBar slider_darken = (SeekBar)view.findViewById(R.id.slider_darken);
        final TextView label_darken = (TextView)view.findViewById(R.id.label_darken);

        // -2 unchecks enable and -1 checks auto; any 0..255 value opens in manual mode.
        enable.setChecked(brightness != -2);
        auto.setChecked(brightness == -1);
        auto.setEnabled(enable.isChecked());
        slider.setEnabled(enable.isChecked() && !auto.isChecked());
        // Both checkboxes funnel into updateBrightnessControls, which moves device brightness and
        // the brightness field with them.
        enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBrightnessControls(enable, auto, slider, label, savedAuto, savedBrightness);
            }
        });
        auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBrightnessControls(enable, auto, slider, label, savedAuto, savedBrightness);
            }
        });
        slider.setMax(255);
        // Negative codes carry no level, so the bar starts at the device's saved level.
        slider.setProgress(brightness < 0 ? savedBrightness : brightness);
        // Called once up front so device brightness and the label match the initial checkbox
        // state.
        updateBrightnessControls(enable, auto, slider, label, savedAuto, savedBrightness);
        // Pressing the label opens a text entry for the same value through
        // BrightnessTouchListener.
        label.setOnTouchListener(new BrightnessTouchListener(this, slider, enable, auto, label));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags apply; setProgress calls from code, such as those in the apply
                // runnables, report fromUser false and are skipped here.
                if (fromUser) {
                    updateBrightnessControls(enable, auto, slider, label, savedAuto, savedBrightness);
                    // mightClobber true sends with no minimum delay while dragging.
                    applyFilter(true);
                }
            }
        });
        
        // Darken is offered only if the driver accepts the selected mode; isDarkenSupported also
        // replaces filter.
        boolean darkenSupported = isDarkenSupported();
        label_darken.setEnabled(darkenSupported);
        slider_darken.setEnabled(darkenSupported);
        updatePercentLabel(label_darken, darken);
        label_darken.setOnTouchListener(new DarkenTouchListener(this, label_darken, slider_darken));
        slider_darken.setMax(255);
        setBarProgress(slider_darken, darken);
        slider_darken.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The slider's 0..255 progress is the darken level itself.
                    darken = progress;
                    updatePercentLabel(label_darken, darken);
                    applyFilter(true);
                }
            }
        });
        
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_brightness_title)
            .setView(view)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel puts the device brightness back but keeps the brightness field; the
                    // dismiss handler then runs as well, since cancelling a dialog also dismisses
                    // it.
                    controller.setScreenBrightness(savedAuto ? -1 : savedBrightness);
                    apply();
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Off or unset restores the saved device brightness; otherwise a non-master
                    // sees a notice and a master sees none.
                    if ((brightness == -3) || (brightness == -2)) {
                        controller.setScreenBrightness(savedAuto ? -1 : savedBrightness);
                    } else if (!isMaster) {
                        new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.brightness_enable)
                            .setMessage(R.string.brightness_notice)
                            .setCancelable(true)
                            .setNeutralButton(R.string.generic_ok, null)
                            .show();
                    }
                    // Re-applies with the final brightness code whichever way the dialog closed.
                    apply();
                }
            })
            .setNeutralButton(R.string.generic_ok, null)
            .show();
    }
    
    // Gray Dialog
    
    @SuppressLint("InflateParams")
    private void showGrayDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_gray, null);
        final TextView label = (TextView)view.findViewById(R.id.label);
        final SeekBar slider = (SeekBar)view.findViewById(R.id.slider);
        
        // Captured so cancel can roll back live slider edits.
        final int previousGray = gray;

        label.setOnTouchListener(new GrayTouchListener(this, label, slider));
        updatePercentLabel(label, gray);
        // 510 allows gray up to twice the 255 scale, so the label can read up to 2.000.
        slider.setMax(510);
        setBarProgress(slider, gray);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    gray = progress;
                    updatePercentLabel(label, gray);
                    // apply() keeps mightClobber false, but GRAY already gets delay 0.
                    apply();
                }
            }
        });
        
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_rgb_title)
            .setView(view)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel restores the old gray before onDismiss runs, so the store then
                    // receives the old value.
                    gray = previousGray;
                    apply();
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A local state carrying only the mode and gray, separate from the filter
                    // field.
                    Settings2.FilterState filter = new Settings2.FilterState(FilterMode.GRAY);
                    filter.setGray(gray);
                    settings.filterStoreSaturation.setValue(filter);
                }
            })
            .setNeutralButton(R.string.generic_ok, null)
            .show();
    }
    
    // Kelvin Dialog
    
    @SuppressLint({ "InflateParams", "SetTextI18n" })
    private void showKelvinDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_kelvin, null);
        final TextView label = (TextView)view.findViewById(R.id.label);
        final SeekBar slider = (SeekBar)view.findViewById(R.id.slider);
        
        // Rolled back on cancel.
        final int previousKelvin = kelvin;

        updateKelvinLabel(label);
        label.setOnTouchListener(new KelvinTouchListener(this, label, slider));
        // 56 steps of 100 K: progress p maps to (p + 10) * 100, so 0 is 1000 K and 56 is 6600 K.
        slider.setMax(56);
        setKelvinBar(slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    kelvin = (progress + 10) * 100;
                    updateKelvinLabel(label);
                    apply();
                }
            }
        });
        
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_kelvin_title)
            .setView(view)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    kelvin = previousKelvin;
                    apply();
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs after a cancel too, by which time kelvin is back to previousKelvin.
                    settings.filterStoreKelvin.setValue(new Settings2.FilterState(kelvin));
                }
            })
            .setNeutralButton(R.string.generic_ok, null)
            .show();
    }
    
    // RGB Dialog
    
    @SuppressLint("InflateParams")
    private void showRgbDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rgb, null);
        // Index 0, 1, 2 are red, green, blue in both arrays; RgbTouchListener and RgbApplyRunnable
        // rely on that order.
        final TextView[] labels = new TextView[] {
                (TextView)view.findViewById(R.id.labelR2),
                (TextView)view.findViewById(R.id.labelG2),
                (TextView)view.findViewById(R.id.labelB2)
        };
        final SeekBar[] bars = new SeekBar[] {
                (SeekBar)view.findViewById(R.id.sliderR),
                (SeekBar)view.findViewById(R.id.sliderG),
                (SeekBar)view.findViewById(R.id.sliderB)
        };
        
        // Alpha has no control here, so only the three channels are kept for cancel.
        final int previousRed = red;
        final int previousGreen = green;
        final int previousBlue = blue;
        
        // One listener serves all three labels and tells them apart by reference.
        RgbTouchListener touchListener = new RgbTouchListener(this, labels, bars);
        
        labels[0].setOnTouchListener(touchListener);
        labels[1].setOnTouchListener(touchListener);
        labels[2].setOnTouchListener(touchListener);
        updatePercentLabel(labels[0], red);
        updatePercentLabel(labels[1], green);
        updatePercentLabel(labels[2], blue);
        bars[0].setMax(255);
        bars[1].setMax(255);
        bars[2].setMax(255);
        setBarProgress(bars[0], red);
        setBarProgress(bars[1], green);
        setBarProgress(bars[2], blue);
        // Shared by the three bars; the seekBar reference picks the channel, and apply runs once
        // per user change.
        SeekBar.OnSeekBarChangeListener seeker = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (seekBar == bars[0]) {
                        red = progress;
                        updatePercentLabel(labels[0], red);
                    }
                    if (seekBar == bars[1]) {
                        green = progress;
                        updatePercentLabel(labels[1], green);
                    }
                    if (seekBar == bars[2]) {
                        blue = progress;
                        updatePercentLabel(labels[2], blue);
                    } 
                    apply();
                }
            }
        };
        bars[0].setOnSeekBarChangeListener(seeker);
        bars[1].setOnSeekBarChangeListener(seeker);
        bars[2].setOnSeekBarChangeListener(seeker);
        
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_rgb_title)
            .setView(view)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    red = previousRed;
                    green = previousGreen;
                    blue = previousBlue;
                    apply();
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Stores only red, green and blue; after a cancel these already hold the
                    // previous values.
                    settings.filterStoreRgba.setValue(new Settings2.FilterState(red, green, blue));
                }
            })
            .setNeutralButton(R.string.generic_ok, null)
            .show();
    }
    
    // Darken
    
    private boolean isDarkenSupported() {
        // Also replaces the filter field with a mode-only state, which getFilter returns until the
        // next applyFilter.
        FilterMode mode = modeForPosition(selectedIndex);
        filter = new Settings2.FilterState(mode);
        // Asks the driver's acceptsMode, a check separate from the isModeSupported test that
        // buildItems uses.
        return settings.currentDriver().acceptsMode(filter.getMode());
    }
    
    // Helpers
    
    final void updatePercentLabel(TextView label, int value) {
        // Shows value / 255 to three places, underlined, with a dot separator; 64 shows 0.251.
        label.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<u>%.3f</u>", (((float)value) / 255f))));
    }
    
    final void setBarProgress(SeekBar bar, int value) {
        bar.setProgress(value);
    }
    
    final void updateKelvinLabel(TextView label) {
        label.setText(Html.fromHtml("<u>" + String.valueOf(kelvin) + "</u> K"));
    }
    
    final void setKelvinBar(SeekBar slider) {
        // Inverse of the slider mapping; integer division snaps to hundreds, e.g. 6550 K gives 65
        // - 10 = 55.
        slider.setProgress((kelvin / 100) - 10);
    }
    
    // Interface 
    
    public Settings2.FilterState getFilter() {
        // The state last built by applyFilter or isDarkenSupported, or the loaded start state
        // before either has run.
        return this.filter;
    }
    
    @SuppressLint("CommitPrefEdits")
    public void savePreference() {
        if (this.preferenceKey != null) {
            // commit writes synchronously; onCreateView can later read this string back under the
            // same key.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(this.preferenceKey, this.filter.toString()).commit();
        }
    }
    
    // Fragments
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Decided before super.onCreate, with settings loaded here, because onCreateView needs
        // both.
        this.standalone = true;
        
        if (getActivity().getIntent() != null) {
            if (getActivity().getIntent().getBooleanExtra("eu.chainfire.lumen.EXTRA_FROM_APP", false)) {
                this.standalone = false;
            }
        }
        
        if (this.standalone) this.isMaster = true;
        
        this.settings = Settings2.getInstance(getActivity());
        
        super.onCreate(savedInstanceState);
        
        // Lets onCreateOptionsMenu add the brightness item.
        setHasOptionsMenu(true);
    }
    
    @SuppressLint("AlwaysShowAction")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {        
        if (!this.standalone) {
            boolean hasActionBar = ((Application)getActivity().getApplication()).hasActionBar();
            // The brightness item appears only outside standalone, with a row selected, not in
            // AUTO, and not in DISABLED on a master, matching when applyFilter sends brightness.
            if ((selectedIndex >= 0) && (modeForPosition(selectedIndex) != FilterMode.AUTO) && ((modeForPosition(selectedIndex) != FilterMode.DISABLED) || isNotMaster)) {
                // Item id 1 is what onOptionsItemSelected checks.
                MenuItem item = menu.add(0, 1, 0, R.string.brightness_menu);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // The icon variant depends on whether the application reports an action bar.
                item.setIcon(hasActionBar ? R.drawable.ic_action_brightness_dark : R.drawable.ic_action_brightness_light);
            }
        }
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // onStart and onStop touch the controller only after this has run.
        this.controller = LumenController.getInstance(getActivity());
        
        if (getActivity().getIntent() != null) {
            // Preference key and default string; both are needed to load a saved state from
            // preferences.
            this.preferenceKey = getActivity().getIntent().getStringExtra("eu.chainfire.lumen.EXTRA_PREFERENCE");
            String filterString =  getActivity().getIntent().getStringExtra("eu.chainfire.lumen.EXTRA_PREFERENCE_DEFAULT");
            String remoteControlFilterState = null;
            if (this.standalone) {
                // Only standalone launches read a remote-control filter, and it wins over the
                // preference.
                remoteControlFilterState = RemoteControlFireReceiver.getRemoteControlFilter(getActivity().getIntent());
            }           
            if ((remoteControlFilterState != null) || ((this.preferenceKey != null) &&  (filterString != null))) {
                if (remoteControlFilterState != null) {
                     this.filter = new Settings2.FilterState(remoteControlFilterState);
                } else {
                    // The stored string for the key if present, else the default from the intent.
                    this.filter = new Settings2.FilterState(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(this.preferenceKey, filterString));
                }
                          
                // Modes other than the loaded one take their tuning values from the per-mode
                // stores, so opening Kelvin after loading GRAY starts from the stored Kelvin.
                this.kelvin = (filter.getMode() == FilterMode.KELVIN ? filter : settings.filterStoreKelvin.getValue()).getKelvin();
                this.gray = (filter.getMode() == FilterMode.GRAY ? filter : settings.filterStoreSaturation.getValue()).getGray();
                
                Settings2.FilterState rgb = (filter.getMode() == FilterMode.RGBA ? filter : settings.filterStoreRgba.getValue());
                this.red = rgb.getRed();
                this.green = rgb.getGreen();
                this.blue = rgb.getBlue();
                this.alpha = rgb.getAlpha();
                
                // Brightness and darken come from the loaded state; without one they stay -3 and
                // 0.
                this.brightness = filter.getBrightness();
                
                this.darken = filter.getAmbient();
            }
            this.savedAuto = this.controller.isAutoBrightness();
            this.savedBrightness = this.controller.readBrightness();
                    
            // Non-standalone launches are master only with EXTRA_IS_MASTER; the three flags are
            // set together here.
            this.isMaster = (this.standalone || getActivity().getIntent().getBooleanExtra("eu.chainfire.lumen.EXTRA_IS_MASTER", false));
            this.allowAuto = this.isMaster;
            this.isNotMaster = !this.isMaster;
        }
        
        // Runs after allowAuto is set so AUTO is listed only for a master.
        buildItems();
        
        this.cursor = new MatrixCursor(this.columns);
        for(FilterItem item : this.items) {
            // Picks the row for the loaded mode; if the driver does not list it, selectedIndex
            // stays -1.
            if (item.mode == filter.getMode()) this.selectedIndex = item.position;
            // The cursor's _id is the FilterMode index, not the row position.
            this.cursor.addRow(new Object[] {
                    item.getId(),
                    item.getMode().getTitle(getActivity()),
                    item.getMode().getDescription(getActivity())
            });
        }
        
        final Drawable background = ((Application)getActivity().getApplication()).getSelectableBackground();
        
        setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, this.cursor, new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Only the selected row gets the highlight; its padding is saved first because
                // setBackground applies the drawable's own padding.
                if ((position == selectedIndex) && (background != null)) {
                    Rect pad = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                    view.setBackground(background);
                    view.setPadding(pad.left, pad.top, pad.right, pad.bottom);
                } else {
                	// Recycled row views must drop a highlight left from an earlier position.
                	view.setBackgroundResource(0);
                }
                return view;
            }
        });
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            showBrightnessDialog();
            return true;
        }        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        if (this.controller != null) {
            // Re-sends the current selection each time the fragment starts; with selectedIndex -1
            // this resolves to the first FilterMode constant.
            apply();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        if (this.controller != null) {
            this.controller.disableTempMode();
            
            // Device brightness is restored only outside standalone, the only mode in which
            // updateBrightnessControls changes it.
            if (!this.standalone) {
                this.controller.setScreenBrightness(savedAuto ? -1 : savedBrightness);
            }
            
            this.controller.restore(500);
            this.controller.startService();
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The adapter's row position matches FilterItem.position.
                selectedIndex = position;
                // Redraws rows so getView moves the highlight, and rebuilds the menu so the
                // brightness item follows the new mode.
                getListView().invalidateViews();
                getActivity().invalidateOptionsMenu();
                // Must run before the mode check below, since it rebuilds filter from the new
                // selection.
                apply();
                if (filter.getMode() == FilterMode.KELVIN) {
                    showKelvinDialog();
                } else if (filter.getMode() == FilterMode.GRAY) {
                    showGrayDialog();
                } else if (filter.getMode() == FilterMode.RGBA) {
                    showRgbDialog();
                }
            }
        });
        
        // Scrolls to and applies the loaded mode when onCreateView found it in the list.
        if (this.selectedIndex > -1) {
            setSelection(this.selectedIndex);
            apply();
        }
    }
}
