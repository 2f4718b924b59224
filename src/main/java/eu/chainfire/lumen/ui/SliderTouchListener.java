/*
 * Makes the underlined threshold labels of the calibration dialog editable by typing. A press on a
 * label opens a numeric text input prefilled with the stored value, and its save action is a
 * SliderApplyRunnable carrying the label's index and limits. The labels and sliders arrays are the
 * ones the dialog built, with index 0 left for the live reading.
 */
package eu.chainfire.lumen.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.lumen.R;

class SliderTouchListener implements View.OnTouchListener {
    final SettingsFragment settingsFragment;
    final TextView[] views;
    final SeekBar[] bars;

    SliderTouchListener(SettingsFragment settingsFragment, TextView[] views, SeekBar[] bars) {
        this.settingsFragment = settingsFragment;
        this.views = views;
        this.bars = bars;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the initial press opens the input and consumes the touch; every other event is
        // passed on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int[] slider;
            // Limits match the sliders: dark 0–100, wake 0–250, bright 100–1500.
            if (view == views[1]) {
                slider = new int[] {
                        1,
                        settingsFragment.settings.thresholdDark.getValue(),
                        0,
                        100
                };

            } else if (view == views[2]) {
                slider = new int[] {
                        2,
                        settingsFragment.settings.thresholdWake.getValue(),
                        0,
                        250
                };
            } else if (view == views[3]) {
                slider = new int[] {
                        3,
                        settingsFragment.settings.thresholdBright.getValue(),
                        100,
                        1500
                };
            } else {
                // Touches on any other view, such as the live reading, open nothing.
                return false;
            }
            // The one-element array is handed both to the text input and to the runnable, which
            // reads element 0 when the user saves; it starts as the stored value.
            final String[] values = new String[1];

            values[0] = String.valueOf(slider[1]);

            DialogQueue.showTextInput(
                    settingsFragment.getActivity(),
                    values,
                    InputType.TYPE_CLASS_NUMBER,
                    R.string.generic_cancel,
                    null,
                    0,
                    null,
                    R.string.generic_save,
                    new SliderApplyRunnable(this, values, slider)
            );

            return true;
        } else {
            return false;
        }
    }
}
