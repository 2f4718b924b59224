/*
 * Opens a decimal text input when the gray label is pressed, prefilled with the current gray level
 * divided by 255, and passes the shared one-element array to a GrayApplyRunnable together with
 * this listener's label and slider.
 */
package eu.chainfire.lumen.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.lumen.R;

import java.util.Locale;

class GrayTouchListener implements View.OnTouchListener {
    final FilterSelectFragment fragment;
    final TextView label;
    final SeekBar bar;
    
    GrayTouchListener(FilterSelectFragment fragment_, TextView label_, SeekBar bar_) {
        fragment = fragment_;
        label = label_;
        bar = bar_;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Gray runs up to 510, so the prefilled text can exceed 1; gray 510 shows as 2.000.
            final String[] values = new String[] {  String.format(Locale.ENGLISH, "%.3f", (((float)fragment.gray) / 255f)) };
            DialogQueue.showTextInput(
                    fragment.getActivity(), 
                    values, 
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 
                    R.string.generic_cancel, 
                    null, 
                    0,
                    null,
                    R.string.generic_save,
                    new GrayApplyRunnable(this, values)
            );
            // Only ACTION_DOWN opens the dialog and consumes the press; other actions return
            // false.
            return true;
        }
        return false;
    }
}
