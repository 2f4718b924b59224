/*
 * Drives a framebuffer color correction node by writing three channel values in the range 0..32768
 * to /sys/class/graphics/fb0/rgb through a root shell, followed by a SurfaceFlinger service call.
 * stateFor maps filter modes to a PccRgbState, transitionSettings blends two states by progress
 * out of 1000, and settingsFor renders one state as commands. Tint modes are supported, while GRAY
 * and INVERT fall back to the off state. isSupported checks the directory listing once through su
 * and caches the answer.
 */
package eu.chainfire.lumen.drivers;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import eu.chainfire.lumen.Settings2;
import eu.chainfire.libsuperuser.Shell;

public class PccRgbDriver extends BaseDriver {
    /**
     * State holder
     */
    public static class PccRgbState extends State {
        /**
         * A null channel means "not set". settingsFor renders it as 32768, and transitions pass
         * 32768 as its default.
         */
        private Integer red = null;
        private Integer green = null;
        private Integer blue = null;
        /**
         * Fraction from ambient/255. settingsFor multiplies each channel by (1 - darken).
         */
        private float darken = 0f;

        private PccRgbState() {
        }

        /**
         * Maps 8-bit input onto 0..32768 and clamps. Example: 128 gives 16448.25, which rounds to
         * 16448.
         */
        private static int scale(int value) {
            int ret = (int)Math.round(value * (32768.0 / 255.0));
            if (ret < 0) ret = 0;
            if (ret > 32768) ret = 32768;
            return ret;
        }

        /**
         * Explicit full-scale values. transitionSettings starts from these when there is no
         * previous state.
         */
        public static PccRgbState createDefault() {
            PccRgbState ret = new PccRgbState();
            ret.red = 32768;
            ret.green = 32768;
            ret.blue = 32768;
            ret.darken = 0f;
            return ret;
        }

        public static PccRgbState createOff() {
            return new PccRgbState();
        }

        /**
         * toRgbWide already returns clamped 0..32768 values, so they are stored without rescaling.
         * Example: 6600K gives 32768 for all three channels.
         */
        public static PccRgbState fromKelvin(int kelvin) {
            int[] res = ColorTemperatures.toRgbWide(kelvin);
            return PccRgbState.fromRaw(res[0], res[1], res[2]);
        }

        /**
         * Stores the values as given, with no scaling or clamping.
         */
        public static PccRgbState fromRaw(int red, int green, int blue) {
            PccRgbState ret = new PccRgbState();
            ret.red = red;
            ret.green = green;
            ret.blue = blue;
            return ret;
        }

        public static PccRgbState fromRgb(int red, int green, int blue) {
            PccRgbState ret = new PccRgbState();
            ret.red = scale(red);
            ret.green = scale(green);
            ret.blue = scale(blue);
            return ret;
        }

        /**
         * Compares all channels and darken, with darken compared as exact floats.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PccRgbState)) return false;
            PccRgbState o = (PccRgbState)other;
            return equalsNullableInt(red, o.red) &&
                    equalsNullableInt(green, o.green) &&
                    equalsNullableInt(blue, o.blue) &&
                    darken == o.darken;
        }

        public PccRgbState withDarken(float factor) {
            darken = factor;
            return this;
        }

        @Override
        public String toString() {
            if ((red == null) && (green == null) && (blue == null)) {
                return "PCCRGB --> OFF";
            } else {
                return
                            "PCCRGB --> " +
                                    "DARKEN:" + darken + " " +
                                    "R:" + ((red == null) ? "null" : red) + " " +
                                    "G:" + ((green == null) ? "null" : green) + " " +
                                    "B:" + ((blue == null) ? "null" : blue);
            }
        }
    }

    private static PccRgbDriver instance = null;
    private static final String sysPath = "/sys/class/graphics/fb0/";

    /**
     * Reads the same kcalGamma setting as the KCAL driver, but only when the instance is first
     * created.
     */
    public static PccRgbDriver getInstance(Context context) {
        if (instance == null) {
            instance = new PccRgbDriver();
            Settings2 settings = Settings2.getInstance(context);
            instance.setGammaCorrection(settings.kcalGamma.getValue());
        }
        return instance;
    }

    private Boolean supported = null;
    private boolean gammaCorrection = false;

    private PccRgbDriver() {
    }

    /**
     * The preset colors are given in raw units. For example, RED uses 16384, half of full scale.
     */
    @Override
    public State stateFor(Settings2.FilterState state) {
        PccRgbState ret;

        switch (state.getMode()) {
            case KELVIN:
                ret = PccRgbState.fromKelvin(state.getKelvin());
                break;
            case RGBA:
                ret = PccRgbState.fromRgb(state.getRed(), state.getGreen(), state.getBlue());
                break;
            case DISABLED:
                return PccRgbState.createOff();
            case AUTO:
                return PccRgbState.createOff();
            case RED:
                ret = PccRgbState.fromRaw(16384, 0, 0);
                break;
            case GREEN:
                ret = PccRgbState.fromRaw(0, 16384, 0);
                break;
            case BLUE:
                ret = PccRgbState.fromRaw(0, 0, 16384);
                break;
            case AMBER:
                ret = PccRgbState.fromRaw(32768, 24576, 0);
                break;
            case SALMON:
                ret = PccRgbState.fromRaw(32768, 16384, 16384);
                break;
            case GRAY:
                return PccRgbState.createOff();
            case INVERT:
                return PccRgbState.createOff();
            default:
                return PccRgbState.createOff();
        }

        // Only the tint modes reach this line with a darken factor.
        return ret.withDarken(state.getAmbient() / 255.0f);
    }

    @Override
    public String[] settingsFor(State state) {
        // No last state is tracked, so every call writes the rgb node and calls SurfaceFlinger.
        eu.chainfire.librootjava.Logger.d(state.toString());

        PccRgbState s = (PccRgbState)state;

        int red = intOrDefault(s.red, 32768);
        int green = intOrDefault(s.green, 32768);
        int blue = intOrDefault(s.blue, 32768);

        // darken
        if ((s.darken > 0) && (
                        (red != 32768) ||
                        (green != 32768) ||
                        (blue != 32768))) {
            // Applied unless all channels are at 32768. Example: amber 32768,24576,0 with darken
            // 0.25 gives 24576,18432,0.
            red = Math.round(red * (1.0f - s.darken));
            green = Math.round(green * (1.0f - s.darken));
            blue = Math.round(blue * (1.0f - s.darken));
        }

        // gamma correction
        if (gammaCorrection) {
            // Normalizes each channel to 0..1 before raising it to the power 2.2. Example: 16384
            // gives about 0.2176, which becomes 7132 after rescaling.
            float rd = red / 32768.0f;
            float gd = green / 32768.0f;
            float bd = blue / 32768.0f;
            float gamma = 2.2f;
            float rr = (float)Math.pow(rd, gamma);
            float gr = (float)Math.pow(gd, gamma);
            float br = (float)Math.pow(bd, gamma);
            // scale the components down until none exceeds 1
            while (true) {
                if (red > 1.0f) {
                    red /= red;
                    green /= red;
                    blue /= red;
                } else if (green > 1.0f) {
                    red /= green;
                    green /= green;
                    blue /= green;
                } else if (blue > 1.0f) {
                    red /= blue;
                    green /= blue;
                    blue /= blue;
                } else {
                    break;
                }
            }
            // The results come from rr, gr and br, rescaled to 0..32768 and clamped.
            red = clamp(Math.round(rr * 32768), 0, 32768);
            green = clamp(Math.round(gr * 32768), 0, 32768);
            blue = clamp(Math.round(br * 32768), 0, 32768);
        }

        // Example: the default state renders as echo "32768 32768 32768" >
        // /sys/class/graphics/fb0/rgb.
        return new String[] {
                String.format(Locale.ENGLISH, "echo \"%d %d %d\" > %s",
                        red,
                        green,
                        blue,
                        sysPath + "rgb"
                ),
                "service call SurfaceFlinger 1008 i32 0"
        };
    }
    @Override
    public String[] transitionSettings(State _from, State _to, int progress) {
        // progress runs to 1000. At 1000 or above, the target state is rendered directly.
        if (progress >= 1000) {
            return settingsFor(_to);
        } else {
            PccRgbState from = (PccRgbState)_from;
            // A null start is replaced by full scale, so a first transition fades from neutral.
            if (_from == null) from = PccRgbState.createDefault();
            PccRgbState to = (PccRgbState)_to;
            PccRgbState state = new PccRgbState();

            state.red = interpolateNullableInt(from.red, to.red, 32768, progress);
            state.green = interpolateNullableInt(from.green, to.green, 32768, progress);
            state.blue = interpolateNullableInt(from.blue, to.blue, 32768, progress);
            state.darken = interpolate(from.darken, to.darken, progress);

            return settingsFor(state);
        }
    }

    @Override
    public boolean acceptsMode(Settings2.FilterMode mode) {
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
            case KELVIN:
            case RGBA:
            case DISABLED:
            case AUTO:
            case RED:
            case GREEN:
            case BLUE:
            case AMBER:
            case SALMON:
                return true;
            default:
                return false;
        }
    }

    public boolean isSupported() {
        if (supported == null) {
            // Set to false before probing, so null output from su is cached as unsupported. Any
            // output line ending in "rgb" marks the node as present.
            supported = false;
            List<String> output = Shell.SU.run("ls -l " + sysPath);
            if (output != null) {
                for (String line : output) {
                    if (line.endsWith("rgb")) {
                        supported = true;
                    }
                }
            }
        }
        return supported;
    }

    public void setGammaCorrection(boolean gammaCorrection) {
        // Takes effect from the next settingsFor call.
        this.gammaCorrection = gammaCorrection;
    }
}
