/*
 * Applies an entry from the RGB input dialog to whichever channel's label opened it: the text is
 * read as a fraction of 255, clamped to 0..255, stored in the fragment's red, green or blue field,
 * and mirrored in that channel's label and slider.
 */
package eu.chainfire.lumen.ui;

import android.view.View;

final class RgbApplyRunnable implements Runnable {
    final RgbTouchListener touchListener;
    final String[] values;
    /**
     * The label that was pressed, compared by reference against the listener's views to choose the
     * channel.
     */
    final View v;

    RgbApplyRunnable(RgbTouchListener touchListener_, String[] values_, View v_) {
        touchListener = touchListener_;
        values = values_;
        v = v_;
    }

    @Override
    public void run() {
        int value;
        try {
            value = Math.round(Float.parseFloat(values[0]) * 255f);
        } catch (NumberFormatException e) {
            // an empty or unreadable entry is ignored
            return;
        }
        if (value < 0) value = 0;
        if (value > 255) value = 255;

        // views and bars share indices 0, 1, 2 for red, green and blue, so a match on views[i]
        // updates bars[i].
        if (v == touchListener.views[0]) {
            touchListener.fragment.red = value;
            touchListener.fragment.updatePercentLabel(touchListener.views[0], touchListener.fragment.red);
            touchListener.fragment.setBarProgress(touchListener.bars[0], touchListener.fragment.red);
        }
        if (v == touchListener.views[1]) {
            touchListener.fragment.green = value;
            touchListener.fragment.updatePercentLabel(touchListener.views[1], touchListener.fragment.green);
            touchListener.fragment.setBarProgress(touchListener.bars[1], touchListener.fragment.green);
        }
        if (v == touchListener.views[2]) {
            touchListener.fragment.blue = value;
            touchListener.fragment.updatePercentLabel(touchListener.views[2], touchListener.fragment.blue);
            touchListener.fragment.setBarProgress(touchListener.bars[2], touchListener.fragment.blue);
        }

        // Only one channel changes per entry; the filter is rebuilt from all three.
        touchListener.fragment.apply();
    }
}
