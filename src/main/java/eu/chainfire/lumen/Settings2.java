/*
 * Keeps the app's settings in the default shared preferences, with one typed wrapper object per
 * key that reads on every get and writes through an editor on every set. Filter choices are stored
 * as strings that FilterState writes with toString and reads back with parse, so each
 * FilterPreference get builds a fresh FilterState from text. One shared instance, made by
 * getInstance, holds the application context used to pick a driver by name and to compute the
 * purchase and full-access flags. FilterMode and describeFilter turn filter states into localized
 * labels, and cpuArch classifies the processor from its reported ABIs.
 */
package eu.chainfire.lumen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import eu.chainfire.lumen.drivers.BaseDriver;
import eu.chainfire.lumen.drivers.KcalDriver;
import eu.chainfire.lumen.drivers.PccRgbDriver;
import eu.chainfire.lumen.drivers.RootServerDriver;
import eu.chainfire.lumen.drivers.RootlessDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Settings2 {
    
    /**
     * Shared instance created lazily by getInstance; it stays null until the first call.
     */
    protected static Settings2 instance = null;

    protected SharedPreferences prefs = null;
    /**
     * Batch editor checked by Preference2. While it is non-null, setters write into it and leave
     * committing to its owner; while it is null, each setter commits on its own.
     */
    protected SharedPreferences.Editor editor = null;
    /**
     * Holds the application context, so the long-lived instance keeps no reference to the caller's
     * own context.
     */
    protected Context context = null;

    /**
     * These fields are built while field initializers run, before the constructor assigns prefs.
     * Their constructors only store the key and default, and prefs is read only when a value is
     * fetched or written.
     */
    public final BooleanPreference purchased = new BooleanPreference(this, "purchased", false);
    public final BooleanPreference shownWelcome = new BooleanPreference(this, "shown_welcome", false);
    public final BooleanPreference shownFollow = new BooleanPreference(this, "shown_follow", false);
    public final LongPreference shownPurchase = new LongPreference(this, "shown_purchase", 0);
    public final BooleanPreference locationHave = new BooleanPreference(this, "location_have", false);
    public final FloatPreference locationLatitude = new FloatPreference(this, "location_latitude", 0);
    public final FloatPreference locationLongitude = new FloatPreference(this, "location_longitude", 0);
    public final BooleanPreference locationFollow = new BooleanPreference(this, "location_follow", true);

    /**
     * Filter defaults are read back through their toString form, so filterMode reads as auto;-3;0
     * until something is written.
     */
    public final FilterPreference filterMode = new FilterPreference(this, "filter_mode", new FilterState(FilterMode.AUTO));
    public final FilterPreference filterLast = new FilterPreference(this, "filter_last", new FilterState(FilterMode.DISABLED));
    public final FilterPreference filterCurrentAuto = new FilterPreference(this, "filter_current_auto", new FilterState(FilterMode.DISABLED));
    public final FilterPreference filterDay = new FilterPreference(this, "filter_day", new FilterState(FilterMode.DISABLED));
    /**
     * Defaults to a 3400 K kelvin state, read back as k:3400;-3;0 when unset.
     */
    public final FilterPreference filterSundown = new FilterPreference(this, "filter_sundown", new FilterState(3400));
    public final FilterPreference filterSleep = new FilterPreference(this, "filter_sleep", new FilterState(FilterMode.RED));

    public final FilterPreference filterStoreKelvin = new FilterPreference(this, "filter_store_kelvin", new FilterState(3400));
    /**
     * The RGBA constructor leaves alpha at its field default of 255, so this default serializes as
     * rgba:255:255:255:255;-3;0.
     */
    public final FilterPreference filterStoreRgba = new FilterPreference(this, "filter_store_rgba", new FilterState(0xff, 0xff, 0xff));
    /**
     * The GRAY constructor sets gray to 0, so this default serializes as gray:0;-3;0.
     */
    public final FilterPreference filterStoreSaturation = new FilterPreference(this, "filter_store_saturation", new FilterState(FilterMode.GRAY));

    /**
     * Times are minutes after midnight: 60 is 01:00 and 300 is 05:00.
     */
    public final TimePreference sleepStart = new TimePreference(this, "sleep_start", 60);
    public final TimePreference sleepEnd = new TimePreference(this, "sleep_end", 300);

    public final BooleanPreference sleepWakeAlarm = new BooleanPreference(this, "sleep_wake_alarm", true);

    public final BooleanPreference darkSleep = new BooleanPreference(this, "dark_sleep", false);
    public final BooleanPreference darkSleepSundownOnly = new BooleanPreference(this, "dark_sleep_sundown_only", true);

    public final BooleanPreference wakeSundown = new BooleanPreference(this, "wake_sundown", false);
    public final BooleanPreference brightDay = new BooleanPreference(this, "bright_day", false);

    public final IntPreference thresholdDark = new IntPreference(this, "threshold_dark", 0);
    public final IntPreference thresholdWake = new IntPreference(this, "threshold_wake", 10);
    public final IntPreference thresholdBright = new IntPreference(this, "threshold_bright", 250);

    public final StringPreference notificationMode = new StringPreference(this, "notification_mode", "always");
    public final StringPreference notificationIconMode = new StringPreference(this, "notification_icon_mode", "demand");

    public final BooleanPreference launchAtBoot = new BooleanPreference(this, "launch_at_boot", true);

    /**
     * The default theme name depends on the running SDK level and is chosen once, when the
     * instance is built.
     */
    public final StringPreference theme = new StringPreference(this, "theme", Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? "light_dab" : "material_light_dab");

    public final IntPreference fadeSunrise = new IntPreference(this, "fade_sunrise", 120);
    public final IntPreference fadeSunset = new IntPreference(this, "fade_sunset", 300);
    public final IntPreference fadeSleep = new IntPreference(this, "fade_sleep", 30);
    public final IntPreference fadeSensor = new IntPreference(this, "fade_sensor", 5);
    
    /**
     * In driverFor, any name other than rootless, kcal and pccrgb, this default included, maps to
     * the root server driver.
     */
    public final StringPreference driver = new StringPreference(this, "driver", "cflumen");
    public final StringPreference driverCflumenMode = new StringPreference(this, "driver_cflumen_mode", "compatibility");

    public final BooleanPreference kcalGamma = new BooleanPreference(this, "kcal_gamma", false);

    public final BooleanPreference tempMode = new BooleanPreference(this, "temp_mode", false);

    public final BooleanPreference freeload = new BooleanPreference(this, "freeload", false);

    /**
     * Null means not yet computed; isFullAccess and hasPurchase fill these on first use, and
     * volatile makes a value written on one thread visible to the others.
     */
    private volatile Boolean fullAccessCache = null;
    private volatile Boolean purchaseCache = null;

    /**
     * A filter choice plus brightness and ambient values, round-tripped through text: toString
     * writes mode text;brightness;ambient and parse reads it back. Fields the mode does not use
     * keep their defaults and are not written out.
     */
    public static class FilterState {
        private FilterMode mode = FilterMode.DISABLED;
        private int kelvin = 6600;
        private int red = 0xff;
        private int green = 0xff;
        private int blue = 0xff;
        private int alpha = 0xff;
        private int gray = 0xff;
        /**
         * -3 is the default brightness; describeFilter shows nothing for -3 and -2 and shows -1 as
         * automatic.
         */
        private int brightness = -3;
        private int ambient = 0;
        /**
         * Not part of the string form, so it is neither stored nor compared by equals.
         */
        private boolean enabled = false;

        public FilterState() {
        }

        public FilterState(int kelvin) {
            this.mode = FilterMode.KELVIN;
            this.kelvin = kelvin;
        }

        public FilterState(int red, int green, int blue) {
            this.mode = FilterMode.RGBA;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public FilterState(FilterMode mode) {
            this.mode = mode;
            if (mode == FilterMode.GRAY) {
                gray = 0;
            }
        }

        public FilterState(String from) {
            parse(from);
        }

        /**
         * Mode-specific part of the stored string: kelvin writes k:3400, RGBA writes all four
         * channels as rgba:255:128:0:255, gray writes gray:0, and every other mode writes only its
         * name.
         */
        private String toPrefString() {
            switch (mode) {
                case KELVIN:
                    return String.format(Locale.ENGLISH, "k:%d", kelvin);
                case RGBA:
                    return String.format(Locale.ENGLISH, "rgba:%d:%d:%d:%d", red, green, blue, alpha);
                case GRAY:
                    return String.format(Locale.ENGLISH, "%s:%d", mode.toString(), gray);
                case DISABLED:
                case AUTO:
                case RED:
                case GREEN:
                case BLUE:
                case AMBER:
                case SALMON:
                case INVERT:
                    return mode.toString();
            }
            // Reached only if the switch has no case for the mode; such a state is written as
            // disabled.
            return FilterMode.DISABLED.toString();
        }

        /**
         * Resets the fields to defaults, reads the optional brightness and ambient fields after
         * the semicolons, then decodes the mode part. For rgb:255:128:0;100 the split gives
         * brightness 100, the colon split has four parts, and the state becomes RGBA 255,128,0
         * with alpha left at 255.
         */
        public void parse(String from) {
            mode = FilterMode.DISABLED;
            kelvin = 6600;
            red = 0xff;
            green = 0xff;
            blue = 0xff;
            alpha = 0xff;
            brightness = -3;

            String[] tmp = TextUtils.split(from, ";");
            // These fields are parsed outside the try below, so a NumberFormatException from them
            // reaches the caller.
            if (tmp.length > 1) {
                brightness = Integer.parseInt(tmp[1], 10);
            }
            if (tmp.length > 2) {
                ambient = Integer.parseInt(tmp[2], 10);
            }
            from = tmp[0];

            // Each branch sets mode only after every number has parsed, so a bad number leaves
            // mode DISABLED even when some channels were already assigned; rgba:255:x:0:255 ends
            // as DISABLED with red 255.
            try {
                if (from.startsWith("k:")) {
                    kelvin = Integer.parseInt(from.substring(2), 10);
                    mode = FilterMode.KELVIN;
                } else if (from.startsWith("rgb:") || from.startsWith("custom:")) {
                    String[] rgb = TextUtils.split(from, ":");
                    if (rgb.length != 4) {
                        return;
                    }

                    red = Integer.parseInt(rgb[1], 10);
                    green = Integer.parseInt(rgb[2], 10);
                    blue = Integer.parseInt(rgb[3], 10);

                    mode = FilterMode.RGBA;
                } else if (from.startsWith("rgba:")) {
                    String[] rgba = TextUtils.split(from, ":");
                    if (rgba.length != 5) {
                        return;
                    }

                    red = Integer.parseInt(rgba[1], 10);
                    green = Integer.parseInt(rgba[2], 10);
                    blue = Integer.parseInt(rgba[3], 10);
                    alpha = Integer.parseInt(rgba[4], 10);

                    mode = FilterMode.RGBA;
                } else if (from.startsWith(FilterMode.GRAY.toString())) {
                    gray = 0;
                    if (from.contains(":")) {
                        String[] g = TextUtils.split(from, ":");
                        if (g.length == 2) {
                            gray = Integer.parseInt(g[1], 10);
                        }
                    }

                    mode = FilterMode.GRAY;
                } else {
                    // Plain names must match a mode exactly, and unknown text stays DISABLED. A
                    // bare kelvin or rgba also lands here and yields that mode with default
                    // values, because the kelvin form above uses the k: prefix and the rgba form
                    // needs its colon.
                    for (FilterMode m : FilterMode.values()) {
                        if (from.equals(m.toString())) {
                            mode = m;
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        public int getAlpha() {
            return alpha;
        }

        public int getBlue() {
            return blue;
        }

        public int getBrightness() {
            return brightness;
        }

        public int getAmbient() {
            return ambient;
        }

        /**
         * Two states are equal when their full string forms match, so the enabled flag and fields
         * the mode does not write, such as the RGB channels of a kelvin state, are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            return
                    (obj != null) &&
                    (obj instanceof FilterState) &&
                    (this.toString().equals(obj.toString()));
        }

        public int getGreen() {
            return green;
        }

        public int getKelvin() {
            return kelvin;
        }

        public FilterMode getMode() {
            return mode;
        }

        public int getRed() {
            return red;
        }

        public int getGray() {
            return gray;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setBlue(int blue) {
            this.blue = blue;
        }

        public void setBrightness(int brightness) {
            this.brightness = brightness;
        }

        public void setAmbient(int ambient) {
            this.ambient = ambient;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setGreen(int green) {
            this.green = green;
        }

        public void setKelvin(int kelvin) {
            this.kelvin = kelvin;
        }

        public void setRed(int red) {
            this.red = red;
        }

        public void setGray(int gray) {
            this.gray = gray;
        }

        @Override
        public String toString() {
            // Full stored form, e.g. k:3400;-3;0; FilterPreference writes exactly this string and
            // parse reads it back.
            return String.format(Locale.ENGLISH, "%s;%d;%d", toPrefString(), brightness, ambient);
        }
    }

    /**
     * Each name is both the stored text and the toString result, and parse matches against these
     * names, so renaming one changes how stored values of that mode read back.
     */
    public enum FilterMode {
        DISABLED("disabled"),
        AUTO("auto"),
        RED("red"),
        GREEN("green"),
        BLUE("blue"),
        AMBER("amber"),
        SALMON("salmon"),
        GRAY("gray"),
        INVERT("invert"),
        KELVIN("kelvin"),
        RGBA("rgba");

        private String name = "disabled";
        /**
         * Labels are held per constant and reloaded each time getTitle or getDescription runs;
         * since enum constants are shared, every caller sees the last loaded values.
         */
        private String title = null;
        private String description = null;

        FilterMode(String name) {
            this.name = name;
        }

        /**
         * Resolves a string resource by its name in the app's own package, so keys built at
         * runtime can be looked up.
         */
        private String lookupString(Context context, String name) {
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "string", context.getPackageName());
            return context.getString(id);
        }

        /**
         * The title key is filter_<name>_title; the description key also appends the stored driver
         * name, e.g. filter_red_description_cflumen with the default driver.
         */
        private void loadLabels(Context context) {
            Settings2 s = new Settings2(context);

            title = lookupString(context, "filter_" + toString() + "_title");
            description = lookupString(context, "filter_" + toString() + "_description_" + s.driver.getValue());
        }

        public String getDescription(Context context) {
            loadLabels(context);
            return description;
        }

        public String getTitle(Context context) {
            loadLabels(context);
            return title;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum CpuArch {
        ARM, ARMV7, ARM64, X86, X64, MIPS, MIPS64, UNKNOWN,
    }

    /**
     * Builds one ABI list from the single-ABI and per-bitness Build fields, then tests families in
     * a fixed order: MIPS, then x86, then ARM. Within a family, the first listed ABI's prefix
     * picks the base type and an exact match anywhere in the list upgrades it. For arm64-v8a,
     * armeabi-v7a, armeabi the first entry gives ARM, armeabi-v7a gives ARMV7 and arm64-v8a gives
     * ARM64, the last check winning.
     */
    public static CpuArch cpuArch() {
        CpuArch cpuArch = CpuArch.UNKNOWN;
        List<String> abiList = new ArrayList<>();
        if (Build.CPU_ABI != null) abiList.add(Build.CPU_ABI);
        if (Build.CPU_ABI2 != null) abiList.add(Build.CPU_ABI2);
        if (Build.SUPPORTED_64_BIT_ABIS != null) for (String abi : Build.SUPPORTED_64_BIT_ABIS) abiList.add(abi);
        if (Build.SUPPORTED_32_BIT_ABIS != null) for (String abi : Build.SUPPORTED_32_BIT_ABIS) abiList.add(abi);
        // When no ABI is reported at all, the result is UNKNOWN.
        if (abiList.size() == 0) return cpuArch;

        if (cpuArch == CpuArch.UNKNOWN) {
            if (abiList.get(0).startsWith("mip")) cpuArch = CpuArch.MIPS;
            for (String compare : new String[] { "mips64" }) for (String abi : abiList) if (compare.equals(abi)) cpuArch = CpuArch.MIPS64;
        }

        // Each family block runs only while the result is still UNKNOWN, so a device whose first
        // ABI is x86 ends as X86 or X64 even if ARM ABIs are also listed.
        if (cpuArch == CpuArch.UNKNOWN) {
            if (abiList.get(0).startsWith("x86")) cpuArch = CpuArch.X86;
            for (String compare : new String[] { "x86_64" }) for (String abi : abiList) if (compare.equals(abi)) cpuArch = CpuArch.X64;
        }

        if (cpuArch == CpuArch.UNKNOWN) {
            if (abiList.get(0).startsWith("arm")) cpuArch = CpuArch.ARM;
            for (String compare : new String[] { "armeabi-v7a" }) for (String abi : abiList) if (compare.equals(abi)) cpuArch = CpuArch.ARMV7;
            for (String compare : new String[] { "arm64-v8a" }) for (String abi : abiList) if (compare.equals(abi)) cpuArch = CpuArch.ARM64;
        }
        return cpuArch;
    }

    /**
     * The context of the first call is the one kept; later calls return the same instance whatever
     * context they pass.
     */
    public static Settings2 getInstance(Context context) {
        if (instance == null) {
            instance = new Settings2(context);
        }
        return instance;
    }

    /**
     * Protected so callers go through getInstance; FilterMode.loadLabels also builds its own
     * instance here to read the driver name.
     */
    protected Settings2(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the stored driver name on each call, so a changed setting takes effect on the next
     * lookup.
     */
    public BaseDriver currentDriver() {
        return driverFor(driver.getValue());
    }

    public BaseDriver driverFor(String driverName) {
        if (driverName.equals("rootless")) {
            return RootlessDriver.getInstance(context);
        } else if (driverName.equals("kcal")) {
            return KcalDriver.getInstance(context);
        } else if (driverName.equals("pccrgb")) {
            return PccRgbDriver.getInstance(context);
        } else {
            return RootServerDriver.getInstance(context);
        }
    }

    /**
     * Builds a label of one or two lines. The first shows the mode title, plus the kelvin value or
     * the RGB channels scaled to 0..1 where the mode has them; the second shows brightness when
     * showBrightness is set.
     */
    public static String describeFilter(Context context, FilterState filterState, boolean master, boolean showBrightness) {
        String ret = "";
        if (filterState.getMode() == FilterMode.KELVIN) {
            ret += context.getString(R.string.format_filter_mode_kelvin, filterState.getMode().getTitle(context), filterState.getKelvin());
        } else if (filterState.getMode() == FilterMode.RGBA) {
            ret += context.getString(R.string.format_filter_mode_rgb, filterState.getMode().getTitle(context), (float)filterState.getRed() / 255.0f, (float)filterState.getGreen() / 255.0f, (float)filterState.getBlue() / 255.0f);
        } else {
            ret += context.getString(R.string.format_filter_mode, filterState.getMode().getTitle(context));
        }
        if (showBrightness) {
            // For the master filter, disabled and auto states get no brightness line; for any
            // other filter every mode may get one.
            if (!master || ((filterState.getMode() != FilterMode.DISABLED) && (filterState.getMode() != FilterMode.AUTO))) {
                // -3 and -2 add nothing, -1 prints the automatic wording, and other values are
                // divided by 255, so 128 shows as about 0.502.
                if ((filterState.getBrightness() != -3) && (filterState.getBrightness() != -2)) {
                    if (filterState.getBrightness() == -1) {
                        ret += "\n" + context.getString(R.string.format_filter_brightness_auto);
                    } else {
                        ret += "\n" + context.getString(R.string.format_filter_brightness, (float)filterState.getBrightness() / 255.0f);
                    }
                }
            }
        }
        return ret;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * Full access means a purchase or freeload. The answer is cached after the first call, so a
     * later change to freeload is not seen until setFreeloadOverride clears the cache.
     */
    public boolean isFullAccess() {
        if (fullAccessCache == null) {
            fullAccessCache = hasPurchase() || freeload.getValue();
        }
        return fullAccessCache;
    }

    /**
     * Works out the purchase state once and caches it. The stored flag counts first; when it is
     * false, a device without the store package counts as purchased, and otherwise either of the
     * two pro packages being installed does. Without a context only the stored flag is used.
     */
    public boolean hasPurchase() {
        if (purchaseCache == null) {
            boolean result = purchased.getValue();
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                if (!result) { // not marked as purchased
                    try {
                        packageManager.getPackageInfo("com.android.vending", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Google Play Store not installed
                        result = true;
                    }
                }
                if (!result) { // still no purchase, check pro app 1
                    try {
                        result = packageManager.getPackageInfo("eu.chainfire.cf3d.pro", 0) != null;
                    } catch (PackageManager.NameNotFoundException e) {
                        // package probably not installed
                    }
                }
                if (!result) { // still no purchase, check pro app 2
                    try {
                        result = packageManager.getPackageInfo("eu.chainfire.lumen.pro", 0) != null;
                    } catch (PackageManager.NameNotFoundException e) {
                        // package probably not installed
                    }
                }
            }
            purchaseCache = result;
        }
        return purchaseCache;
    }

    public void setFreeloadOverride(boolean override) {
        // True forces full access on; false clears the cache so that the next isFullAccess
        // recomputes from purchase and freeload.
        fullAccessCache = override ? true : null;
    }

    /**
     * Sets the cached flag at once and writes the stored flag only while it is still false, which
     * avoids a needless write.
     */
    public void markPurchased() {
        purchaseCache = true;
        if (!purchased.getValue()) {
            purchased.setValue(true);
        }
    }

    /**
     * Base for the typed wrappers. It holds the key and decides whether writes go into the
     * settings' batch editor or into a private editor that is committed per call.
     */
    public class Preference2 {
        protected Settings2 settings = null;
        protected SharedPreferences.Editor editor = null;

        public String key = "";

        public Preference2(Settings2 settings, String key) {
            this.settings = settings;
            this.key = key;
        }

        /**
         * Commits only a private editor; while a batch editor is active, the write waits for its
         * owner to commit. Editor.commit is synchronous, so the value is persisted by the time a
         * setter returns.
         */
        protected void commit() {
            if (settings.editor == null) {
                if (editor != null) {
                    editor.commit();
                    editor = null;
                }
            }
        }

        @SuppressLint("CommitPrefEdits")
        protected SharedPreferences.Editor edit() {
            if (settings.editor != null) {
                SharedPreferences.Editor ret = settings.editor;
                editor = null;
                return ret;
            } else {
                editor = settings.prefs.edit();
                return editor;
            }
        }
    }

    public class BooleanPreference extends Preference2 {
        public boolean defaultValue = false;

        public BooleanPreference(Settings2 settings, String key, boolean defaultValue) {
            super(settings, key);
            this.defaultValue = defaultValue;
        }

        /**
         * Reads through prefs on every call with no caching here, so values written elsewhere to
         * the same preferences are seen at once.
         */
        public boolean getValue() {
            return settings.prefs.getBoolean(key, defaultValue);
        }

        public void setValue(boolean value) {
            edit().putBoolean(key, value);
            commit();
        }
    }

    public class IntPreference extends Preference2 {
        public int defaultValue = 0;

        public IntPreference(Settings2 settings, String key, int defaultValue) {
            super(settings, key);
            this.defaultValue = defaultValue;
        }

        public int getValue() {
            return settings.prefs.getInt(key, defaultValue);
        }

        public void setValue(int value) {
            edit().putInt(key, value);
            commit();
        }
    }

    public class LongPreference extends Preference2 {
        public long defaultValue = 0;

        public LongPreference(Settings2 settings, String key, long defaultValue) {
            super(settings, key);
            this.defaultValue = defaultValue;
        }

        public long getValue() {
            return settings.prefs.getLong(key, defaultValue);
        }

        public void setValue(long value) {
            edit().putLong(key, value);
            commit();
        }
    }

    public class FloatPreference extends Preference2 {
        public float defaultValue = 0f;

        public FloatPreference(Settings2 settings, String key, float defaultValue) {
            super(settings, key);
            this.defaultValue = defaultValue;
        }

        public float getValue() {
            return settings.prefs.getFloat(key, defaultValue);
        }

        public void setValue(float value) {
            edit().putFloat(key, value);
            commit();
        }
    }

    public class StringPreference extends Preference2 {
        public String defaultValue = "";

        public StringPreference(Settings2 settings, String key, String defaultValue) {
            super(settings, key);
            this.defaultValue = defaultValue;
        }

        public String getValue() {
            return settings.prefs.getString(key, defaultValue);
        }

        public void setValue(String value) {
            edit().putString(key, value);
            commit();
        }
    }

    /**
     * Stores a time of day as minutes after midnight in a single int.
     */
    public class TimePreference extends Preference2 {
        public int defaultValue = 0;

        public TimePreference(Settings2 settings, String key, int defaultValue) {
            super(settings, key);
            this.defaultValue = defaultValue;
        }

        public int getValue() {
            return settings.prefs.getInt(key, defaultValue);
        }

        /**
         * 300 gives hour 5; the modulo keeps stored values of 1440 or more within 0..23.
         */
        public int getHour() {
            return (getValue() / 60) % 24;
        }

        public int getMinute() {
            return getValue() % 60;
        }

        /**
         * Hour and minute are wrapped before packing, so setTime(25, 70) stores 70, which reads
         * back as 01:10.
         */
        public void setTime(int hour, int minute) {
            edit().putInt(key, ((hour % 24) * 60) + (minute % 60));
            commit();
        }
    }

    public class FilterPreference extends Preference2 {
        public FilterState defaultValue = null;

        public FilterPreference(Settings2 settings, String key, FilterState defaultValue) {
            super(settings, key);
            this.defaultValue = defaultValue;
        }

        public FilterState getValue() {
            // Builds a new FilterState on each call from the stored text or the default's
            // toString, so changing the returned object does not change the setting until it is
            // passed to setValue.
            return new FilterState(settings.prefs.getString(key, defaultValue.toString()));
        }

        public void setValue(FilterState value) {
            // Stores the full toString form, so the enabled flag is not saved.
            edit().putString(key, value.toString());
            commit();
        }
    }
}
