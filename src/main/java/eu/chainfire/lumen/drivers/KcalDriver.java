/*
 * Turns filter settings into root shell commands that write color calibration values to one of two
 * KCAL sysfs layouts. stateFor maps a Settings2.FilterState to a KcalState, transitionSettings
 * blends two states by a progress value out of 1000, and settingsFor renders a state as echo
 * commands plus SurfaceFlinger service calls. isSupported probes the layouts and sets activeNode,
 * which picks the directory and node names. Until it finds one, settingsFor returns null. One
 * instance from getInstance also remembers the last rendered state, so it can tell when a
 * non-neutral filter is being switched off.
 */
package eu.chainfire.lumen.drivers;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import eu.chainfire.lumen.Settings2;
import eu.chainfire.libsuperuser.Shell;

public class KcalDriver extends BaseDriver {
    /**
     * State holder
     */
    public static class KcalState extends State {
        /**
         * A null channel means "not set". settingsFor renders it as 255, and transitions also pass
         * 255 as the default for it.
         */
        private Integer red = null;
        private Integer green = null;
        private Integer blue = null;
        /**
         * Written to the saturation node as 128 + gray/255*127, so 0 gives 128 and 255 (or null)
         * gives 255.
         */
        private Integer gray = null;
        private Boolean invert = null;
        /**
         * Fraction taken from ambient/255. settingsFor multiplies each channel by (1 - darken).
         */
        private float darken = 0f;

        /**
         * Instances come only from the factory methods, starting with every field null and darken
         * 0.
         */
        private KcalState() {
        }

        /**
         * Explicit full-white values. transitionSettings starts from these when there is no
         * previous state.
         */
        public static KcalState createDefault() {
            KcalState ret = new KcalState();
            ret.red = 255;
            ret.green = 255;
            ret.blue = 255;
            ret.gray = 255;
            ret.invert = false;
            ret.darken = 0f;
            return ret;
        }

        /**
         * All fields are null, so isNeutral is true and settingsFor on layout 0 writes 0 to the
         * enable node.
         */
        public static KcalState createOff() {
            return new KcalState();
        }

        public static KcalState createInvert() {
            KcalState ret = new KcalState();
            ret.invert = true;
            return ret;
        }

        /**
         * Example: 6600K gives t = 66, so red is 255, green is about 255.6 (rounded to 256, then
         * clamped to 255) and blue is 255, which is a neutral white.
         */
        public static KcalState fromKelvin(int kelvin) {
            int[] res = ColorTemperatures.toRgb8Bit(kelvin);
            return fromRgb(res[0], res[1], res[2]);
        }

        /**
         * Clamps each channel to 0..255. gray and invert stay null.
         */
        public static KcalState fromRgb(int red, int green, int blue) {
            KcalState ret = new KcalState();
            ret.red = Math.min(255, Math.max(0, red));
            ret.green = Math.min(255, Math.max(0, green));
            ret.blue = Math.min(255, Math.max(0, blue));
            return ret;
        }

        /**
         * The value is not clamped here. Layout 0 clamps it in settingsFor and layout 1 does not.
         */
        public static KcalState fromGrayscale(int value) {
            KcalState ret = new KcalState();
            ret.gray = value;
            return ret;
        }

        /**
         * Compares all six fields, with darken compared as exact floats.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof KcalState)) return false;
            KcalState o = (KcalState)other;
            return equalsNullableInt(red, o.red) &&
                    equalsNullableInt(green, o.green) &&
                    equalsNullableInt(blue, o.blue) &&
                    equalsNullableInt(gray, o.gray) &&
                    equalsNullableBoolean(invert, o.invert) &&
                    darken == o.darken;
        }

        /**
         * Precedence is gray, then invert, then all channels null as OFF, otherwise darken and the
         * channels. settingsFor logs this text.
         */
        @Override
        public String toString() {
            if (gray != null) {
                return "KCAL --> GRAYSCALE:" + gray;
            } else if ((invert != null) && invert) {
                return "KCAL --> INVERT";
            } else if ((red == null) && (green == null) && (blue == null)) {
                return "KCAL --> OFF";
            } else {
                return
                        "KCAL --> " +
                                        "DARKEN:" + darken + " " +
                                        "R:" + ((red == null) ? "null" : red) + " " +
                                        "G:" + ((green == null) ? "null" : green) + " " +
                                        "B:" + ((blue == null) ? "null" : blue);
            }
        }

        /**
         * Each field must be null or hold its identity value. darken is not checked, but
         * settingsFor skips darkening when all channels are 255 anyway.
         */
        public boolean isNeutral() {
            return ((red == null) || (red == 255)) &&
                    ((green == null) || (green == 255)) &&
                    ((blue == null) || (blue == 255)) &&
                    ((gray == null) || (gray == 255)) &&
                    ((invert == null) || !invert);
        }

        /**
         * Mutates this state and returns it so stateFor can chain the call.
         */
        public KcalState withDarken(float factor) {
            darken = factor;
            return this;
        }
    }

    private static KcalDriver instance = null;
    /**
     * Candidate directories in probe order. The index found becomes activeNode and also selects
     * the row of kcalNodes.
     */
    private static final String[] sysPaths = new String[] {
            "/sys/devices/platform/kcal_ctrl.0/",
            "/sys/module/msm_drm/parameters/"
    };
    /**
     * Row 0 holds combined rgb, enable, invert and saturation nodes. Row 1 holds separate red,
     * green and blue nodes and saturation. settingsFor reads them by position, and isSupported
     * requires all four in a row.
     */
    private static final String[][] kcalNodes = new String[][] {
            new String[] { "kcal", "kcal_enable", "kcal_invert", "kcal_sat" },
            new String[] { "kcal_red", "kcal_green", "kcal_blue", "kcal_sat" }
    };

    /**
     * The gamma setting is read only when the instance is first created. Later changes must go
     * through setGammaCorrection.
     */
    public static KcalDriver getInstance(Context context) {
        if (instance == null) {
            instance = new KcalDriver();
            Settings2 settings = Settings2.getInstance(context);
            instance.setGammaCorrection(settings.kcalGamma.getValue());
        }
        return instance;
    }

    private Boolean supported = null;
    /**
     * Includes the intermediate states that transitionSettings renders.
     */
    private KcalState lastState = null;
    private boolean gammaCorrection = false;
    /**
     * Stays -1 until isSupported finds a layout.
     */
    private int activeNode = -1;

    private KcalDriver() {
    }

    /**
     * Example: activeNode 1 with node kcal_red and arg 200 gives echo "200" >
     * /sys/module/msm_drm/parameters/kcal_red.
     */
    private String formatCommand(String arg, String node) {
        return String.format(Locale.ENGLISH, "echo \"%s\" > %s%s", arg, sysPaths[activeNode], node);
    }

    /**
     * Only the tint modes carry a darken factor. DISABLED, AUTO, GRAY, INVERT and unknown modes
     * return early without one.
     */
    @Override
    public State stateFor(Settings2.FilterState state) {
        KcalState ret;

        switch (state.getMode()) {
            case KELVIN:
                ret = KcalState.fromKelvin(state.getKelvin());
                break;
            case RGBA:
                ret = KcalState.fromRgb(state.getRed(), state.getGreen(), state.getBlue());
                break;
            case DISABLED:
                return KcalState.createOff();
            case AUTO:
                return KcalState.createOff();
            case RED:
                ret = KcalState.fromRgb(255, 0, 0);
                break;
            case GREEN:
                ret = KcalState.fromRgb(0, 255, 0);
                break;
            case BLUE:
                ret = KcalState.fromRgb(0, 0, 255);
                break;
            case AMBER:
                ret = KcalState.fromRgb(255, 192, 0);
                break;
            case SALMON:
                ret = KcalState.fromRgb(255, 128, 128);
                break;
            case GRAY:
                return KcalState.fromGrayscale(state.getGray());
            case INVERT:
                return KcalState.createInvert();
            default:
                return KcalState.createOff();
        }

        // Example: ambient 64 gives a darken factor of about 0.251.
        return ret.withDarken(state.getAmbient() / 255.0f);
    }

    @Override
    public String[] settingsFor(State state) {
        eu.chainfire.librootjava.Logger.d(state.toString());

        KcalState s = (KcalState)state;

        // Set only when a non-neutral last state is followed by a neutral one. Layout 0 then
        // briefly turns KCAL on and calls SurfaceFlinger before the final enable write.
        boolean reenableSF = false;
        if (s.isNeutral() && (lastState != null) && !lastState.isNeutral()) {
            reenableSF = true;
        }
        // Updated before any command is built, even when the method ends up returning null.
        lastState = s;

        int red = intOrDefault(s.red, 255);
        int green = intOrDefault(s.green, 255);
        int blue = intOrDefault(s.blue, 255);

        // darken
        if ((s.darken > 0) && (
                (red != 255) ||
                (green != 255) ||
                (blue != 255))) {
            // Skipped when all channels are 255, so white stays white. Example: 255,200,150 with
            // darken 0.2 gives 204,160,120.
            red = Math.round(red * (1.0f - s.darken));
            green = Math.round(green * (1.0f - s.darken));
            blue = Math.round(blue * (1.0f - s.darken));
        }

        // gamma correction
        if (gammaCorrection) {
            // Normalizes each channel to 0..1 before raising it to the power 2.2. Example: 128
            // gives about 0.2195, which becomes 56 after rescaling.
            float rd = red / 255.0f;
            float gd = green / 255.0f;
            float bd = blue / 255.0f;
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
            // The results come from rr, gr and br, rescaled to 0..255 and clamped.
            red = clamp(Math.round(rr * 255), 0, 255);
            green = clamp(Math.round(gr * 255), 0, 255);
            blue = clamp(Math.round(br * 255), 0, 255);
        }

        if (activeNode == 0) {
            // Order matters. rgb, saturation, invert and fixed min/hue/val/cont values are written
            // first. The optional re-enable steps become empty strings when unused. The enable
            // node then gets 0 for a neutral state and 1 otherwise, followed by the final
            // SurfaceFlinger call.
            return new String[]{
                    formatCommand(String.format(Locale.ENGLISH, "%d %d %d",
                            red,
                            green,
                            blue
                    ), kcalNodes[activeNode][0]),
                    formatCommand("" + (128 + Math.round((clamp(intOrDefault(s.gray, 255), 0, 255) / 255.0f) * 127)), kcalNodes[activeNode][3]),
                    formatCommand((booleanOrDefault(s.invert, false)) ? "1" : "0", kcalNodes[activeNode][2]),
                    formatCommand("0", "kcal_min"),
                    formatCommand("0", "kcal_hue"),
                    formatCommand("255", "kcal_val"),
                    formatCommand("255", "kcal_cont"),

                    reenableSF
                            ? formatCommand("1", kcalNodes[activeNode][1])
                            : "",
                    reenableSF
                            ? "service call SurfaceFlinger 1008 i32 1"
                            : "",
                    reenableSF
                            ? "sleep 0.1"
                            : "",

                    formatCommand((s.isNeutral())
                            ? "0"
                            : "1",
                            kcalNodes[activeNode][1]),
                    "service call SurfaceFlinger 1008 i32 0"
            };
        } else if (activeNode == 1) {
            // This layout has no enable or invert node, so only the channels, saturation and fixed
            // hue/val/cont are written.
            return new String[] {
                    formatCommand(String.format(Locale.ENGLISH, "%d", red), kcalNodes[activeNode][0]),
                    formatCommand(String.format(Locale.ENGLISH, "%d", green), kcalNodes[activeNode][1]),
                    formatCommand(String.format(Locale.ENGLISH, "%d", blue), kcalNodes[activeNode][2]),
                    formatCommand("" + (128 + Math.round((intOrDefault(s.gray, 255) / 255.0f) * 127)), kcalNodes[activeNode][3]),
                    formatCommand("0", "kcal_hue"),
                    formatCommand("255", "kcal_val"),
                    formatCommand("255", "kcal_cont"),
                    "service call SurfaceFlinger 1008 i32 0"
            };
        } else {
            // Reached while isSupported has not run or found no layout.
            return null;
        }
    }

    @Override
    public String[] transitionSettings(State _from, State _to, int progress) {
        // progress runs to 1000. At 1000 or above, the target state is rendered directly.
        if (progress >= 1000) {
            return settingsFor(_to);
        } else {
            KcalState from = (KcalState)_from;
            // A null start is replaced by full white, so a first transition fades from neutral.
            if (_from == null) from = KcalState.createDefault();
            KcalState to = (KcalState)_to;
            KcalState state = new KcalState();

            state.red = interpolateNullableInt(from.red, to.red, 255, progress);
            state.green = interpolateNullableInt(from.green, to.green, 255, progress);
            state.blue = interpolateNullableInt(from.blue, to.blue, 255, progress);
            state.gray = interpolateNullableInt(from.gray, to.gray, 255, progress);
            // invert cannot be blended, so resolveBoolean picks one side, with false as the
            // default.
            state.invert = resolveBoolean(from.invert, to.invert, false, progress);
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
            case GRAY:
                return true;
            case INVERT:
                // Only layout 0 has an invert node, so this reports false until isSupported
                // selects layout 0.
                return activeNode == 0;
            default:
                return false;
        }
    }

    /**
     * Runs ls -l through su on each directory in order. A layout matches when every one of its
     * node names ends some output line. Null output leaves every node unseen for that layout.
     */
    public boolean isSupported() {
        if (supported == null) {
            for (int node = 0; node < sysPaths.length; node++) {
                int kcalsSeen = 0;
                boolean[] nodesSeen = new boolean[kcalNodes[node].length];

                for (int n = 0; n < nodesSeen.length; n++) nodesSeen[n] = false;
                List<String> output = Shell.SU.run("ls -l " + sysPaths[node]);
                if (output != null) {
                    for (String line : output) {
                        for (int n = 0; n < kcalNodes[node].length; n++) {
                            if (line.endsWith(kcalNodes[node][n])) {
                                nodesSeen[n] = true;
                            }
                        }
                    }
                }
                for (int n = 0; n < nodesSeen.length; n++) {
                    kcalsSeen += nodesSeen[n] ? 1 : 0;
                }

                if (kcalsSeen == nodesSeen.length) {
                    activeNode = node;
                    break;
                }
            }
            // Cached even when false, so later calls never probe again.
            supported = (activeNode >= 0);
        }
        return supported;
    }

    public void setGammaCorrection(boolean gammaCorrection) {
        // Takes effect from the next settingsFor call.
        this.gammaCorrection = gammaCorrection;
    }
}
