/*
 * Holds one colour adjustment: an optional 4x4 colour matrix, a darken factor, and forced and
 * bypass flags, along with factories that build common matrices. getAdjustedMatrix turns the
 * stored values into the matrix to apply. It folds darken into the colour block and, below Android
 * M outside injected rendering, applies a gamma curve and rescales. The object crosses processes
 * as a Parcelable. The parcel carries the matrix, darken and forced, and bypass comes back false
 * on the reading side.
 */
package eu.chainfire.lumen.drivers;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Fields are package-private and are set directly by the factories below. setDarken and setForced
 * return this so that calls can be chained.
 */
public class ControlSetting extends BaseDriver.State implements Parcelable {

    /**
     * A null matrix, zero darken and false forced is exactly the combination that isDefault()
     * tests for.
     */
    ControlSetting() {
        matrix = null;
        darken = 0;
        forced = false;
        bypass = false;
    }

    /**
     * Reads in the order writeToParcel writes: matrix flag, 16 floats if present, darken,
     * forced.
     */
    private ControlSetting(Parcel in) {
        if (in.readInt() != 1) {
            matrix = null;
        } else {
            matrix = new float[16];
            for(int i = 0; i < 16; i++) {
                matrix[i] = in.readFloat();
            }
        }
        darken = in.readFloat();
        forced = (in.readInt() == 1);
        // bypass is not written to the parcel, so it is reset here.
        bypass = false;
    }

    // 4x4 color matrix, in column-major order
    float[] matrix = null;
    /**
     * Fraction of brightness removed from the colour block in getAdjustedMatrix. A value of 0
     * leaves it unchanged, 0.25 scales it to 0.75, and 1 makes it black.
     */
    float darken = 0;
    // set by a refresh, so the root side applies the setting again even when it is unchanged
    boolean forced = false;
    /**
     * Not parcelled and not compared in equals().
     */
    boolean bypass = false;

    /**
     * Returns a new array and leaves matrix untouched. Returns null when there is no matrix.
     */
    public float[] getAdjustedMatrix(RootServerDriver.RenderMode renderMode) {
        if (matrix == null) {
            return null;
        }

        float[] darkened = new float[16];
        for(int i = 0; i < 16; i++) {
            // With column-major storage, index i is column i/4 and row i%4. This test picks rows
            // 0-2 of columns 0-2, the 3x3 block that mixes input RGB into output RGB. The alpha
            // row and the translation column keep their values. For example, darken 0.25 turns a
            // matrix[0] of 1.0 into 0.75.
            if (((i % 4) < 3) && (i < 12)) {
                darkened[i] = matrix[i] * (1.0f - darken);
            } else {
                darkened[i] = matrix[i];
            }
        }

        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (renderMode != RootServerDriver.RenderMode.INJECTED_RENDER)) {
            // apply a 2.2 gamma curve to the color components

            for(int i = 0; i < 12; i++) {
                if ((i % 4) < 3) {
                    darkened[i] = (float)Math.pow(darkened[i], 2.2f);
                }
            }

            // The gamma step can push entries above 1.0; for example, 1.2 becomes about 1.49. Each
            // pass finds the first such entry in the colour block and divides all nine entries by
            // it, which makes that entry exactly 1.0. Passes repeat until no entry exceeds 1.0.
            int max = -9999;
            boolean done;
            do {
                max = -9999;
                for(int i = 0; i < 12; i++) {
                    if ((i % 4) < 3) {
                        if (darkened[i] > 1.0f) {
                            max = i;
                            break;
                        }
                    }
                }

                done = (max < 0);

                if (!done) {
                    // scale down by the first component above 1.0
                    float divisor = darkened[max];
                    for(int i = 0; i < 12; i++) {
                        if ((i % 4) < 3) {
                            darkened[i] /= divisor;
                        }
                    }
                }

            } while (!done);
        }

        return darkened;
    }

    public boolean isForced() { return forced; }
    /**
     * Returns a clone so that callers cannot change this setting's matrix through the result.
     */
    public float[] getMatrixCopy() { return matrix == null ? null : matrix.clone(); }
    /**
     * Any non-null matrix makes this false, including the identity matrix built by
     * createDefault().
     */
    public boolean isDefault() { return (matrix == null) && (darken == 0.0f) && (!forced); }
    public boolean isBypass() { return bypass; }

    public ControlSetting setDarken(float value) { darken = value; return this; }
    public ControlSetting setForced(boolean value) { forced = value; return this; }

    // <editor-fold desc="Predefined settings generators">
    public static ControlSetting createDefault() {
        // White gives the identity matrix.
        return createFromRgb8(255, 255, 255);
    }

    /**
     * Only the bypass flag is set, and the result has no matrix.
     */
    public static ControlSetting createBypass(boolean bypass) {
        ControlSetting cs = new ControlSetting();
        cs.bypass = bypass;
        return cs;
    }

    public static ControlSetting createGrayscale() {
        // Each column holds one input channel's weight for all three outputs, so red, green and
        // blue output each equal 0.299R + 0.587G + 0.114B.
        ControlSetting cs = new ControlSetting();
        // Luma weights for red, green and blue
        cs.matrix = new float[] {
                0.299f, 0.299f, 0.299f, 0.0f,
                0.587f, 0.587f, 0.587f, 0.0f,
                0.114f, 0.114f, 0.114f, 0.0f,
                0.0f   , 0.0f   , 0.0f   , 1.0f
        };
        return cs;
    }

    public static ControlSetting createRgbScale(float r, float g, float b) {
        ControlSetting cs = createGrayscale();
        for(int i = 0; i < 16; i++) {
            switch (i) {
                // Indices 0, 4 and 8 form the red output row, 1, 5 and 9 the green row, and 2, 6
                // and 10 the blue row. Each argument therefore scales one output channel of the
                // gray value. For example, r=1, g=0.5, b=0 keeps red, halves green and removes
                // blue.
                case 0: case 4: case 8: cs.matrix[i] *= r; break;
                case 1: case 5: case 9: cs.matrix[i] *= g; break;
                case 2: case 6: case 10: cs.matrix[i] *= b; break;
            }
        }
        return cs;
    }

    public static ControlSetting createInvert() {
        ControlSetting cs = new ControlSetting();
        // The -1 diagonal negates each channel and the last column adds 1.0, so each output is 1 -
        // input; 0.2 becomes 0.8.
        cs.matrix = new float[] {
                -1.0f,  0.0f,  0.0f, 0.0f,
                0.0f, -1.0f,  0.0f, 0.0f,
                0.0f,  0.0f, -1.0f, 0.0f,
                1.0f,  1.0f,  1.0f, 1.0f
        };
        return cs;
    }

    public static ControlSetting createFromTemperature(int temperature) {
        // The three channel values returned go to the 16-bit builder, where 0x8000 means full
        // strength.
        int[] rgb = ColorTemperatures.toRgbWide(temperature);
        return createFromRgb16(rgb[0], rgb[1], rgb[2]);
    }

    public static ControlSetting createFromRgb16(int r, int g, int b) {
        return createRgbMatrix16(r, g, b, 0x8000);
    }

    public static ControlSetting createFromRgb8(int r, int g, int b) {
        return createRgbMatrix8(r, g, b, 0xFF);
    }

    public static ControlSetting createRgbMatrix16(int r, int g, int b, int max) {
        ControlSetting cs = new ControlSetting();
        // With max 0x8000, which is what createFromRgb16 passes, scale is 1 and a channel of
        // 0x4000 gives 0.5. A larger max raises all three diagonal entries in proportion.
        float scale = ((float)max / 0x8000);
        cs.matrix = new float[] {
                (r / (float)0x8000) * scale, 0.0f, 0.0f, 0.0f,
                0.0f, (g / (float)0x8000) * scale, 0.0f, 0.0f,
                0.0f, 0.0f, (b / (float)0x8000) * scale, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f};
        return cs;
    }

    public static ControlSetting createRgbMatrix8(int r, int g, int b, int max) {
        ControlSetting cs = new ControlSetting();
        // With max 0xFF, scale is 1, so 255 gives 1.0 and 128 gives about 0.502.
        float scale = ((float)max / 0xFF);
        cs.matrix = new float[] {
                (r / (float)0xFF) * scale, 0.0f, 0.0f, 0.0f,
                0.0f, (g / (float)0xFF) * scale, 0.0f, 0.0f,
                0.0f, 0.0f, (b / (float)0xFF) * scale, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f};
        return cs;
    }

    public static ControlSetting createBlend(int blend) {
        ControlSetting baseCS = createGrayscale();
        ControlSetting noneCS = createFromRgb8(0xFF, 0xFF, 0xFF);
        // createDefault() only supplies a 16-entry array; every entry is overwritten below.
        ControlSetting cs = createDefault();
        for(int i = 0; i < 16; i++) {
            // Linear interpolation from grayscale at blend 0 to identity at blend 255. For blend
            // 128, entry 0 is 0.299 + 0.701 * 128 / 255, about 0.651.
            cs.matrix[i] = baseCS.matrix[i] + ((noneCS.matrix[i] - baseCS.matrix[i]) * blend / (float)0xFF);
        }
        return cs;
    }
    // </editor-fold>

    // <editor-fold desc="Parcelable">
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A flag of 0 marks a null matrix and no floats follow it. bypass is not written.
        if (matrix == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            for(int i = 0; i < 16; i++) {
                dest.writeFloat(matrix[i]);
            }
        }
        dest.writeFloat(darken);
        dest.writeInt(forced ? 1 : 0);
    }

    public static final Parcelable.Creator<ControlSetting> CREATOR =
            new Parcelable.Creator<ControlSetting>() {
                public ControlSetting createFromParcel(Parcel in) {
                    return new ControlSetting(in);
                }

                public ControlSetting[] newArray(int size) {
                    return new ControlSetting[size];
                }
            };
    // </editor-fold>


    @Override
    public boolean equals(Object cso) {
        if (!(cso instanceof ControlSetting)) return false;
        ControlSetting cs = (ControlSetting)cso;
        boolean matrixIsEqual = true;
        // Two null matrices count as equal, and one null against one array does not. Arrays are
        // compared entry by entry with exact float equality, and bypass is left out of the
        // comparison.
        if ((matrix != null) || (cs.matrix != null)) {
            if ((matrix == null) || (cs.matrix == null)) {
                matrixIsEqual = false;
            } else {
                for (int i = 0; i < 16; i++) {
                    if (matrix[i] != cs.matrix[i]) {
                        matrixIsEqual = false;
                        break;
                    }
                }
            }
        }
        return matrixIsEqual && (darken == cs.darken) && (forced == cs.forced);
    }

    @Override
    public String toString() {
        // No matrix with zero darken prints OFF even when forced is set.
        if ((matrix == null) && (darken == 0)) {
            return "SURF --> OFF";
        } else if (matrix != null) {
            return String.format(Locale.ENGLISH, "SURF --> DARKEN:%.3f MATRIX\nSURF %.3f %.3f %.3f %.3f\nSURF %.3f %.3f %.3f %.3f\nSURF %.3f %.3f %.3f %.3f\nSURF %.3f %.3f %.3f %.3f\n", darken, matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5], matrix[6], matrix[7], matrix[8], matrix[9], matrix[10], matrix[11], matrix[12], matrix[13], matrix[14], matrix[15]);
        } else {
            return String.format(Locale.ENGLISH, "SURF --> DARKEN:%.3f", darken);
        }
    }
}
