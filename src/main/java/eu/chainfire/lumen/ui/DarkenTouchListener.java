/*
 * Opens a decimal text input when the darken label is pressed, seeded with the current darken
 * level as a fraction of 255. The same array goes to a DarkenApplyRunnable, which reads values[0]
 * when it runs.
 */
package eu.chainfire.lumen.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.lumen.R;

import java.util.Locale;

class DarkenTouchListener implements View.OnTouchListener {
    final FilterSelectFragment fragment;
    final TextView label;
    final SeekBar bar;
    
    DarkenTouchListener(FilterSelectFragment fragment_, TextView label_, SeekBar bar_) {
        fragment = fragment_;
        label = label_;
        bar = bar_;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The English locale fixes the dot separator that Float.parseFloat expects; darken 64
            // is shown as 0.251.
            final String[] values = new String[] { String.format(Locale.ENGLISH, "%.3f", (((float)fragment.darken) / 255f))};
            DialogQueue.showTextInput(
                    fragment.getActivity(),
                    values,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    R.string.generic_cancel,
                    null,
                    0,
                    null,
                    R.string.generic_save,
                    new DarkenApplyRunnable(this, values)
            );
            // Only ACTION_DOWN opens the dialog; other actions fall through to false.
            return true;
        }
        return false;
    }
}
