/*
 * Parses the gray input dialog's entry as a fraction of 255, clamps it to 0..510 to match the gray
 * slider's range, and pushes it into the fragment's gray level, label and slider before
 * re-applying.
 */
package eu.chainfire.lumen.ui;

final class GrayApplyRunnable implements Runnable {
    final GrayTouchListener touchListener;
    final String[] values;

    GrayApplyRunnable(GrayTouchListener touchListener_, String[] values_) {
        touchListener = touchListener_;
        values = values_;
    }

    @Override
    public void run() {
        int g;
        try {
            // "2" gives 510, the top of the range, which shows back as 2.000.
            g = Math.round(Float.parseFloat(values[0]) * 255f);
        } catch (NumberFormatException e) {
            // an empty or unreadable entry is ignored
            return;
        }
        if (g < 0) g = 0;
        if (g > 510) g = 510;
        touchListener.fragment.gray = g;
        touchListener.fragment.updatePercentLabel(touchListener.label, touchListener.fragment.gray);
        touchListener.fragment.setBarProgress(touchListener.bar, touchListener.fragment.gray);
        touchListener.fragment.apply();
    }
}
