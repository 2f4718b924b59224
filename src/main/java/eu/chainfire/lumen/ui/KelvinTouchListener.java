/*
 * Opens a numeric text input when the Kelvin label is pressed, prefilled with the current
 * temperature in Kelvin, and gives a KelvinApplyRunnable the same array to read the entry from.
 */
package eu.chainfire.lumen.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.lumen.R;

class KelvinTouchListener implements View.OnTouchListener {
    final FilterSelectFragment fragment;
    final TextView label;
    final SeekBar bar;
    
    KelvinTouchListener(FilterSelectFragment fragment_, TextView label_, SeekBar bar_) {
        fragment = fragment_;
        label = label_;
        bar = bar_;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final String[] values = new String[] { String.valueOf(fragment.kelvin) };
            // The value is in Kelvin rather than a fraction, so plain integer input is used and
            // KelvinApplyRunnable parses it with Integer.parseInt.
            DialogQueue.showTextInput(
                    fragment.getActivity(), 
                    values, 
                    InputType.TYPE_CLASS_NUMBER, 
                    R.string.generic_cancel, 
                    null, 
                    0,
                    null,
                    R.string.generic_save,
                    new KelvinApplyRunnable(this, values) 
                );
            // Other actions return false and open nothing.
            return true;
        }
        return false;
    }
}
