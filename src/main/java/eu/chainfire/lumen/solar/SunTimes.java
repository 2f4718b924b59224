package eu.chainfire.lumen.solar;

import java.util.Date;
import java.util.TimeZone;

// Wrapper around SunTimesCalculator that handles our current time zone
public class SunTimes {
    /**
     * The time and zone offset are fixed when the object is created, so a kept instance stays on
     * that day and that offset, including daylight saving.
     */
    private final long timeMillis = System.currentTimeMillis();
    private final Date now = new Date(timeMillis);
    private final int offsetMillis = (TimeZone.getDefault().getOffset(timeMillis));
    private final float offsetHours = offsetMillis / (float)(3600 * 1000);

    private final SunTimesCalculator calculator;

    // Create SunTimes calculator with given latitude and longitude
    public SunTimes(float latitude, float longitude) {
        calculator = new SunTimesCalculator(latitude, longitude, now, offsetHours);
    }

    // Provide sunrise and sunset times in current timezone for above location
    public Date getSunrise() {
        Date res = calculator.getSunrise();
        // The calculator returns local clock time labelled GMT, so subtracting the offset gives
        // the real instant. At UTC+2, 07:00 "GMT" becomes 05:00 GMT, which is 07:00 local.
        return res != null ? new Date(res.getTime() - offsetMillis) : res;
    }

    public Date getSunset() {
        Date res = calculator.getSunset();
        return res != null ? new Date(res.getTime() - offsetMillis) : res;
    }

    public boolean isPolarNight() { return calculator.isPolarNight(); }
    public boolean isPolarDay()   { return calculator.isPolarDay();   }
}
