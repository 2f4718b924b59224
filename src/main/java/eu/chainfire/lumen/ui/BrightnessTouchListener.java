/*
 * Opens a decimal text input when the brightness label in the brightness dialog is pressed,
 * prefilled with the current brightness as a fraction of 255. The same one-element array goes to a
 * BrightnessApplyRunnable along with this listener, whose fields give the runnable the fragment
 * and the dialog's views.
 */
package eu.chainfire.lumen.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.lumen.R;

import java.util.Locale;

class BrightnessTouchListener implements View.OnTouchListener {
    final FilterSelectFragment fragment;
    final SeekBar bar;
    final CheckBox enableBox;
    final CheckBox autoBox;
    final TextView label;
    
    BrightnessTouchListener(FilterSelectFragment fragment_, SeekBar bar_, CheckBox enable_, CheckBox auto_, TextView label_) {
        fragment = fragment_;
        bar = bar_;
        enableBox = enable_;
        autoBox = auto_;
        label = label_;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Locale.ENGLISH keeps a dot as the decimal separator, so Float.parseFloat can read
            // the prefilled text back; brightness 128 shows as 0.502.
            final String[] values = new String[] { String.format(Locale.ENGLISH, "%.3f", (((float)fragment.brightness) / 255f))};
            DialogQueue.showTextInput(
                    fragment.getActivity(),
                    values,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    R.string.generic_cancel,
                    null,
                    0,
                    null,
                    R.string.generic_save,
                    new BrightnessApplyRunnable(this, values)
            );
            // Only ACTION_DOWN opens the dialog and consumes the press; any other action returns
            // false.
            return true;
        }
        return false;
    }
}
