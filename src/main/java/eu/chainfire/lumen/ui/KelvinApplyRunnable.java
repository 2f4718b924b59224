/*
 * Parses the whole-number entry from the Kelvin input dialog, clamps it to 1000..6600 K, and
 * refreshes the fragment's Kelvin label and slider before re-applying the filter.
 */
package eu.chainfire.lumen.ui;

final class KelvinApplyRunnable implements Runnable {
    final KelvinTouchListener touchListener;
    final String[] values;

    KelvinApplyRunnable(KelvinTouchListener touchListener_, String[] values_) {
        touchListener = touchListener_;
        values = values_;
    }

    @Override
    public void run() {
        try {
            touchListener.fragment.kelvin = Integer.parseInt(values[0], 10);
        } catch (NumberFormatException e) {
            // an empty or unreadable entry is ignored
            return;
        }
        if (touchListener.fragment.kelvin < 1000) touchListener.fragment.kelvin = 1000;
        if (touchListener.fragment.kelvin > 6600) touchListener.fragment.kelvin = 6600;
        touchListener.fragment.updateKelvinLabel(touchListener.label);
        // The typed value is kept as is, but the slider snaps to whole hundreds: 1234 K sets
        // progress 12 - 10 = 2.
        touchListener.fragment.setKelvinBar(touchListener.bar);
        touchListener.fragment.apply();
    }
}
