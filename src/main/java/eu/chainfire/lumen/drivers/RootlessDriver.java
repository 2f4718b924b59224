/*
 * Turns a filter state into an ARGB overlay colour and a darken amount, then broadcasts them to
 * OverlayReceiver instead of changing settings. stateFor maps each mode to a Tint, and
 * computeChannels maps a Tint to an alpha and rescaled RGB. settingsFor sends the result, while
 * transitionSettings blends two results by progress before sending. One instance holds the
 * application context.
 */
package eu.chainfire.lumen.drivers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.Locale;

import eu.chainfire.librootjava.Logger;
import eu.chainfire.lumen.Settings2;

public class RootlessDriver extends BaseDriver {
    /**
     * Created on first use in getInstance; it holds the application context, so the caller's own
     * context is not kept.
     */
    private static RootlessDriver instance = null;

    private final Context context;

    private RootlessDriver(Context context) {
        this.context = context;
    }

    /**
     * Solves value = t*out + white*(1-t) for out, with t = global/255. For 96 and 159, an input of
     * 255 maps to 414 and 0 maps to -263, so results fall outside 0..255 and clamp rescales them.
     */
    private int scaleChannel(int global, int white, int value) {
        float t = (float)global / 255.0f;
        return Math.round(((float)value - (float)white * (1.0f - t)) / t);
    }

    private int[] computeChannels(Tint tint) {
        int r = tint.red;
        int g = tint.green;
        int b = tint.blue;
        // Cube root of the squared distance from white, doubled below into the alpha. Red
        // (255,0,0) gives 130050, a cube root of about 50.66 and alpha 101. White gives alpha 0
        // and, after clamping, RGB ffffff, which OverlayReceiver treats as no tint.
        double global = Math.pow(
                Math.pow(255D - r, 2) +
                Math.pow(255D - g, 2) +
                Math.pow(255D - b, 2),
                0.33333334f
        );
        int outR = scaleChannel(96, 159, r);
        int outG = scaleChannel(96, 159, g);
        int outB = scaleChannel(96, 159, b);
        int low = Math.min(Math.min(outR, outG), outB);
        int high = Math.max(Math.max(outR, outG), outB);
        // Passing low and high shifts the channels so the lowest becomes 0 and the highest 255:
        // red gives 414,-263,-263, shifted by 263 to 677,0,0 and scaled to 255,0,0.
        outR = clamp(outR, low, high);
        outG = clamp(outG, low, high);
        outB = clamp(outB, low, high);
        return new int[] { Math.round((float)global * 2.0f), outR, outG, outB };
    }

    public static RootlessDriver getInstance(Context context) {
        if (instance == null) instance = new RootlessDriver(context.getApplicationContext());
        return instance;
    }

    @Override
    protected int clamp(int value, int low, int high) {
        // Only a negative low shifts the value; with no negative channel, the value is just scaled
        // so that high maps to 255, e.g. white's 414s each become 255.
        if (low < 0) {
            value -= low;
            high -= low;
        }
        float scale = 255.0f / high;
        value = Math.round((float)value * scale);
        value = Math.max(0, Math.min(255, value));
        return value;
    }

    @Override
    public State stateFor(Settings2.FilterState state) {
        Tint ret;

        switch (state.getMode()) {
            case AUTO:
                // Modes with no colour tint return an off Tint (white, no darken), which removes
                // the overlay once sent.
                return Tint.createOff();
            case GRAY:
                return Tint.createOff();
            case INVERT:
                return Tint.createOff();
            case RED:
                ret = Tint.fromRgb(255, 0, 0);
                break;
            case GREEN:
                ret = Tint.fromRgb(0, 255, 0);
                break;
            case BLUE:
                ret = Tint.fromRgb(0, 0, 255);
                break;
            case AMBER:
                ret = Tint.fromRgb(0xff, 0xc0, 0x00);
                break;
            case SALMON:
                ret = Tint.fromRgb(0xff, 0x80, 0x80);
                break;
            case RGBA:
                ret = Tint.fromRgb(state.getRed(), state.getGreen(), state.getBlue());
                break;
            case KELVIN:
                ret = Tint.fromKelvin(state.getKelvin());
                break;
            case DISABLED:
                return Tint.createOff();
            default:
                return Tint.createOff();
        }

        // Ambient is divided by 255, so 255 gives the full darken of 1.0 and 128 gives about 0.5.
        ret.setDarken((float)state.getAmbient() / 255.0f);

        return ret;
    }

    @Override
    public String[] settingsFor(State state) {
        Logger.d(state.toString());
        Tint tint = (Tint)state;
        // The colour goes out only by broadcast, and null is returned in place of settings.
        sendColor(computeChannels(tint), tint.getDarken());
        return null;
    }

    @Override
    public String[] transitionSettings(State oldState, State newState, int progress) {
        // A progress of 1000 or more sends the target state exactly.
        if (progress >= 1000) return settingsFor(newState);
        // With no previous state, the blend starts from white with no darken.
        if (oldState == null) oldState = Tint.create();
        Tint fromTint = (Tint)oldState;
        Tint toTint = (Tint)newState;
        int[] from = computeChannels(fromTint);
        int[] to = computeChannels(toTint);
        // Blends the computed channels, alpha included, not the Tints' RGB, so both ends of the
        // blend match what computeChannels sends for each Tint.
        sendColor(new int[] {
                interpolateInt(from[0], to[0], progress),
                interpolateInt(from[1], to[1], progress),
                interpolateInt(from[2], to[2], progress),
                interpolateInt(from[3], to[3], progress)
        }, interpolate(fromTint.getDarken(), toTint.getDarken(), progress));
        return null;
    }

    @Override
    public boolean acceptsMode(Settings2.FilterMode mode) {
        // Only colour modes are accepted; isModeSupported below also reports AUTO and DISABLED,
        // which stateFor turns into an off Tint.
        switch (mode) {
            case RED:
            case GREEN:
            case BLUE:
            case AMBER:
            case SALMON:
            case KELVIN:
            case RGBA:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isModeSupported(Settings2.FilterMode mode) {
        switch (mode) {
            case RGBA:
            case KELVIN:
            case AUTO:
                return true;
            case INVERT:
            case GRAY:
                return false;
            case RED:
            case GREEN:
            case BLUE:
            case AMBER:
            case SALMON:
            case DISABLED:
                return true;
            default:
                return false;
        }
    }

    private void sendColor(int[] color, float darken) {
        Intent intent = new Intent(OverlayReceiver.BROADCAST);
        // Channel 0 is the alpha; Color.argb packs all four into the one int that onReceive reads.
        intent.putExtra(OverlayReceiver.EXTRA_COLOR, Color.argb(color[0], color[1], color[2], color[3]));
        intent.putExtra(OverlayReceiver.EXTRA_DARKEN, darken);
        context.sendBroadcast(intent);
    }

    /**
     * Sends only the allowed flag, which OverlayReceiver handles apart from colour updates.
     */
    public void setOverlayAllowed(boolean overlayAllowed) {
        Intent intent = new Intent(OverlayReceiver.BROADCAST);
        intent.putExtra(OverlayReceiver.EXTRA_OVERLAY_ALLOWED, overlayAllowed);
        context.sendBroadcast(intent);
    }

    public static class Tint extends State {
        /**
         * The defaults are white with no darken, which is the off state.
         */
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private float darken = 0.0f;

        private Tint() {
            super();
        }

        public static Tint create() {
            return new Tint();
        }

        public static Tint createOff() {
            return new Tint();
        }

        public static Tint fromKelvin(int kelvin) {
            int rgb8[] = ColorTemperatures.toRgb8Bit(kelvin);
            return fromRgb(rgb8[0], rgb8[1], rgb8[2]);
        }

        public static Tint fromRgb(int r, int g, int b) {
            Tint ret = new Tint();
            // Each channel is clamped to 0..255, so out-of-range RGBA or kelvin values still give
            // a valid Tint.
            ret.red = Math.min(0xff, Math.max(0x00, r));
            ret.green = Math.min(0xff, Math.max(0x00, g));
            ret.blue = Math.min(0xff, Math.max(0x00, b));
            return ret;
        }

        @Override
        public boolean equals(Object other) {
            // Equality compares only the three channels and ignores darken.
            if (!(other instanceof Tint)) return false;
            Tint o = (Tint)other;
            return this.red == o.red && this.green == o.green && this.blue == o.blue;
        }

        public float getDarken() {
            return darken;
        }

        public Tint setDarken(float darken) {
            this.darken = darken;
            return this;
        }

        public String toString() {
            if ((this.red == 0xff) && (this.green == 0xff) && (this.blue == 0xff)) {
                return "ROOTLESS --> OFF";
            } else {
                return String.format(Locale.ENGLISH, "ROOTLESS --> R:%d G:%d B:%d", this.red, this.green, this.blue);
            }
        }
    }
}
