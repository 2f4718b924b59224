/*
 * Plain JUnit checks of SunTimesCalculator with no Robolectric. Each calculator is built from
 * latitude, longitude, a noon UTC date and an hour offset. Sunrise and sunset are compared as
 * minutes after midnight within three minutes, and the polar flags and null times are checked at
 * latitude 69.65.
 */
package eu.chainfire.lumen.solar;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SunTimesCalculatorTest {
    private static final SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
    static {
        // The formatter reads clocks in GMT, so comparing with local times holds only if the Dates
        // returned already include the offset passed as the last constructor argument.
        clock.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static Date noonUtc(int year, int month, int day) {
        // Date.UTC counts years from 1900 and months from 0, so month 6 is passed as 5.
        return new Date(Date.UTC(year - 1900, month - 1, day, 12, 0, 0));
    }

    private static int minutes(Date date) {
        String[] hm = clock.format(date).split(":");
        // "05:18" splits into 5 and 18, giving 5 × 60 + 18 = 318.
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    @Test
    public void sunriseAndSunsetMatchPublishedTimes() {
        // Amsterdam, 21 June 2024, CEST: sunrise 05:18, sunset 22:06
        SunTimesCalculator amsterdam = new SunTimesCalculator(52.37, 4.90, noonUtc(2024, 6, 21), 2);
        // The third argument allows up to 3 minutes of difference either way.
        assertEquals(5 * 60 + 18, minutes(amsterdam.getSunrise()), 3);
        assertEquals(22 * 60 + 6, minutes(amsterdam.getSunset()), 3);
        // Sydney, 21 December 2024, AEDT: sunrise 05:41, sunset 20:05
        SunTimesCalculator sydney = new SunTimesCalculator(-33.87, 151.21, noonUtc(2024, 12, 21), 11);
        assertEquals(5 * 60 + 41, minutes(sydney.getSunrise()), 3);
        assertEquals(20 * 60 + 5, minutes(sydney.getSunset()), 3);
    }

    @Test
    public void polarDayAndNightHaveNoSunriseOrSunset() {
        SunTimesCalculator winter = new SunTimesCalculator(69.65, 18.96, noonUtc(2024, 12, 21), 1);
        assertTrue(winter.isPolarNight());
        assertFalse(winter.isPolarDay());
        assertNull(winter.getSunrise());
        SunTimesCalculator summer = new SunTimesCalculator(69.65, 18.96, noonUtc(2024, 6, 21), 2);
        assertTrue(summer.isPolarDay());
        assertNull(summer.getSunset());
    }
}
