/*
 * One listener serves the three RGB labels. On a press it finds which label was touched and
 * prefills a decimal input with that channel's value as a fraction of 255. It passes the pressed
 * view on to an RgbApplyRunnable so the entry lands in the same channel.
 */
package eu.chainfire.lumen.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.lumen.R;

import java.util.Locale;

class RgbTouchListener implements View.OnTouchListener {
    final FilterSelectFragment fragment;
    /**
     * Labels for red, green and blue in that order, index-aligned with bars.
     */
    final TextView[] views;
    final SeekBar[] bars;
    
    RgbTouchListener(FilterSelectFragment fragment_, TextView[] views_, SeekBar[] bars_) {
        fragment = fragment_;
        views = views_;
        bars = bars_;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String base = null;
            
            if (v == views[0]) {
                // Red 255 is prefilled as 1.000; the English locale keeps the dot that
                // Float.parseFloat needs.
                base = String.format(Locale.ENGLISH, "%.3f", (((float)fragment.red) / 255f));
            }
            if (v == views[1]) {
                base = String.format(Locale.ENGLISH, "%.3f", (((float)fragment.green) / 255f));
            }
            if (v == views[2]) {
                base = String.format(Locale.ENGLISH, "%.3f", (((float)fragment.blue) / 255f));
            }
            
            // A view that is none of the three labels gets no dialog, and the touch is not
            // consumed.
            if (base == null) return false;
            
            final String[] values = new String[] { base };
            DialogQueue.showTextInput(
                    fragment.getActivity(),
                    values,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    R.string.generic_cancel,
                    null,
                    0,
                    null,
                    R.string.generic_save,
                    new RgbApplyRunnable(this, values, v)
            );
            return true;
        }
        return false;
    }
}
