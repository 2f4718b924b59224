/*
 * Applies a number typed for one light threshold. The entry is parsed and clamped to the limits
 * SliderTouchListener supplies, then the slider, the underlined label and the stored threshold are
 * all updated so the three agree. It runs as the save action of the text input opened by
 * SliderTouchListener.
 */
package eu.chainfire.lumen.ui;

class SliderApplyRunnable implements Runnable {
    final SliderTouchListener touchListener;
    final String[] values;
    /**
     * Layout: slider and label index, stored value, minimum, maximum.
     */
    final int[] range;

    SliderApplyRunnable(SliderTouchListener touchListener, String[] values, int[] range) {
        this.touchListener = touchListener;
        this.values = values;
        this.range = range;
    }

    @Override
    public void run() {
        int val;
        try {
            val = Integer.parseInt(values[0], 10);
        } catch (NumberFormatException e) {
            // an empty or unreadable entry is ignored
            return;
        }
        // Typed values are clamped to the range; for the bright threshold 50 becomes 100 (progress
        // 0) and 2000 becomes 1500 (progress 1400).
        if (val < range[2]) val = range[2];
        if (val > range[3]) val = range[3];
        // Progress is the value minus the minimum, matching the offset the calibrate dialog uses
        // for its sliders.
        touchListener.bars[range[0]].setProgress(val - range[2]);
        touchListener.settingsFragment.setUnderlinedValue(touchListener.views[range[0]], val);

        // The index picks the threshold written: 1 dark, 2 wake, 3 bright; any other index stores
        // nothing.
        switch (range[0]) {
            case 1: {
                touchListener.settingsFragment.settings.thresholdDark.setValue(val);
                break;
            }
            case 2: {
                touchListener.settingsFragment.settings.thresholdWake.setValue(val);
                break;
            }
            case 3: {
                touchListener.settingsFragment.settings.thresholdBright.setValue(val);
                break;
            }
        }
    }
}
