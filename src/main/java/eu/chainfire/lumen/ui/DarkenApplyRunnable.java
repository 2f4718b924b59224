/*
 * Parses the entry from the darken input dialog into the fragment's darken level, clamps it to
 * 0..255, updates the darken label and slider, and re-applies the filter.
 */
package eu.chainfire.lumen.ui;

final class DarkenApplyRunnable implements Runnable {
    final DarkenTouchListener touchListener;
    final String[] values;

    DarkenApplyRunnable(DarkenTouchListener touchListener_, String[] values_) {
        touchListener = touchListener_;
        values = values_;
    }

    @Override
    public void run() {
        try {
            // "1" gives 255 and "0.25" gives Math.round(63.75) = 64; values outside 0..1 are
            // clamped below.
            touchListener.fragment.darken = Math.round(Float.parseFloat(values[0]) * 255f);
        } catch (NumberFormatException e) {
            // an empty or unreadable entry is ignored
            return;
        }
        if (touchListener.fragment.darken < 0) touchListener.fragment.darken = 0;
        if (touchListener.fragment.darken > 255) touchListener.fragment.darken = 255;
        touchListener.fragment.updatePercentLabel(touchListener.label, touchListener.fragment.darken);
        touchListener.fragment.setBarProgress(touchListener.bar, touchListener.fragment.darken);
        touchListener.fragment.apply();
    }
}
