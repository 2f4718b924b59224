/*
 * Turns the text typed into the brightness input dialog into the fragment's 0..255 brightness,
 * syncs the brightness dialog's slider and checkboxes with it, and re-applies the filter.
 */
package eu.chainfire.lumen.ui;

final class BrightnessApplyRunnable implements Runnable {
    final BrightnessTouchListener touchListener;
    final String[] values;

    BrightnessApplyRunnable(BrightnessTouchListener touchListener_, String[] values_) {
        touchListener = touchListener_;
        values = values_;
    }

    @Override
    public void run() {
        try {
            // The entry is a fraction of full scale: "0.5" gives Math.round(127.5) = 128, and
            // values outside 0..1 are clamped below.
            touchListener.fragment.brightness = Math.round(Float.parseFloat(values[0]) * 255f);
        } catch (NumberFormatException e) {
            // an empty or unreadable entry is ignored
            return;
        }
        if (touchListener.fragment.brightness < 0) touchListener.fragment.brightness = 0;
        if (touchListener.fragment.brightness > 255) touchListener.fragment.brightness = 255;
        touchListener.bar.setProgress(touchListener.fragment.brightness);
        // Outside standalone this re-derives brightness from the controls, so the typed value
        // survives only in manual mode: with control off it becomes -2, with auto checked -1.
        touchListener.fragment.updateBrightnessControls(touchListener.enableBox, touchListener.autoBox, touchListener.bar, touchListener.label, touchListener.fragment.savedAuto, touchListener.fragment.savedBrightness);
        touchListener.fragment.applyFilter(true);
    }
}
