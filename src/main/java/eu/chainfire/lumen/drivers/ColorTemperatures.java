package eu.chainfire.lumen.drivers;

/**
 * This class approximates the color temperature of the
 * light emitted from a blackbody as a RGB triplet.
 */
class ColorTemperatures {
    /**
     * Returns the best approximation to the RGB triplet emitted at
     * a particular color temperature.
     *
     * @param kelvin the color temperature in Kelvin (values below 1000K are treated as 1000K)
     * @return an array with unclamped r, g, b values
     */
    public static double[] toRgbDoubles(int kelvin) {
        double red;
        double green;
        double blue;

        double t = kelvin / 100.0;
        // Temperatures below 1000K are treated as 1000K, because t has a floor of 10.
        if (t < 10.0) {
            t = 10.0;
        }

        // Calculate the red component.
        if (t <= 66) {
            red = 255.0;
        } else {
            red = Math.pow(t - 60.0, -0.1332047592) * 329.698727446;
        }

        // Calculate the green component.
        if (t <= 66) {
            // Example: 2700K gives t = 27, so green ≈ ln(27) * 99.47 - 161.12 ≈ 167. At 6600K
            // green is about 255.6.
            green = Math.log(t) * 99.4708025861 - 161.1195681661;
        } else {
            green = Math.pow(t - 60.0, -0.0755148492) * 288.1221695283;
        }

        // Calculate the blue component.
        if (t >= 66) {
            blue = 255.0;
        } else {
            // Blue drops below 0 under roughly 1900K and reaches negative infinity at the 1000K
            // floor. Callers must clamp.
            blue = Math.log(t - 10.0) * 138.5177312231 - 305.0447927307;
        }

        return new double[] { red, green, blue };
    }

    /**
     * Returns the best approximation to the RGB triplet emitted at
     * a particular color temperature.
     *
     * @param kelvin the color temperature in Kelvin
     * @return an array with r, g, b values in range [0; 32768]
     */
    public static int[] toRgbWide(int kelvin) {
        double[] rgb = toRgbDoubles(kelvin);
        // Maps 0..255 onto 0..32768, so 255 becomes exactly 32768.
        double convertScale = 32768.0 / 255.0;

        return new int[] {
                Math.max(0, Math.min(32768, (int)Math.round(rgb[0] * convertScale))),
                Math.max(0, Math.min(32768, (int)Math.round(rgb[1] * convertScale))),
                Math.max(0, Math.min(32768, (int)Math.round(rgb[2] * convertScale))),
        };
    }

    /**
     * Returns the best approximation to the RGB triplet emitted at
     * a particular color temperature.
     *
     * @param kelvin the color temperature in Kelvin
     * @return an array with r, g, b values in range [0; 255]
     */
    public static int[] toRgb8Bit(int kelvin) {
        double[] rgb = toRgbDoubles(kelvin);

        // Example: 2700K gives 255, 167, 87.
        return new int[] {
                Math.max(0, Math.min(255, (int)Math.round(rgb[0]))),
                Math.max(0, Math.min(255, (int)Math.round(rgb[1]))),
                Math.max(0, Math.min(255, (int)Math.round(rgb[2]))),
        };
    }
}
