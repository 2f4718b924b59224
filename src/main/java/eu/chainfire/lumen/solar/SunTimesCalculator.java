/*
 * Works out one day's sunrise and sunset for a latitude, longitude, date and zone offset, all
 * inside the constructor; the getters and polar flags only report what compute() left behind.
 * compute() turns the date into a day count, derives sidereal time and the sun's right ascension
 * and declination at the start of this day and the next, then steps through 24 hours interpolating
 * between them. An hour whose start and end altitudes differ in sign gets a quadratic fit to place
 * the crossing, and the resulting hour and minute are parsed back into Dates.
 */
package eu.chainfire.lumen.solar;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class SunTimesCalculator {
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    private double hour;
    private double hourAngleStep;
    private double hourFraction;
    private double julianDay;
    private double centuryCorrection;
    private double monthDistance;
    private double prevRightAscension;
    private double rightAscension;
    private double dayRightAscension;
    private double prevDeclination;
    private double midDeclination;
    private double declination;
    private double dayDeclination;
    private double rightAscensionChange;
    private double declinationChange;
    private double startHourAngle;
    private double midHourAngle;
    private double endHourAngle;
    private double startSiderealTime;
    private double endSiderealTime;
    private double dayNumber;
    private double siderealTime;
    private Date rise;
    private double centuries;
    private Date set;
    private double startAltitude;
    private double midAltitude;
    private double endAltitude;
    private int dayCount;
    private int year;
    private int month;
    private int day;
    private int step;
    private int monthSign;
    private double riseHour;
    private double setHour;
    private double riseMinute;
    private double setMinute;
    private double sinLatitude;
    private double cosLatitude;
    private double zenith;
    /**
     * Set once a crossing is found in any hour and never cleared, unlike the per-hour
     * risesThisHour and setsThisHour.
     */
    private boolean hasRise = false;
    private boolean hasSet = false;
    private boolean polarDay = false;
    private boolean polarNight = false;
    private boolean risesThisHour = false;
    private boolean setsThisHour = false;
    private boolean gregorian = false;
    private double startRightAscension = 0.0;
    private double endRightAscension = 0.0;
    private double startDeclination = 0.0;
    private double endDeclination = 0.0;
    private TimeZone gmt = TimeZone.getTimeZone("GMT");
    private double latitude;
    private double longitude;
    private Date date;
    private double timezoneOffset;

    /**
     * The whole calculation runs here, so a new instance is needed for each date or place.
     */
    SunTimesCalculator(double latitude, double longitude, Date date, double timezoneOffset) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.timezoneOffset = timezoneOffset;
        compute();
    }

    private void compute() {
        try {
            // Date formats to split the date into year, month and day
            yearFormat = new SimpleDateFormat("yyyy");
            yearFormat.setLenient(false);
            // Year, month and day are read in GMT, not in the device zone, so near midnight they
            // can differ from the local date.
            yearFormat.setTimeZone(gmt);
            monthFormat = new SimpleDateFormat("M");
            monthFormat.setLenient(false);
            monthFormat.setTimeZone(gmt);
            dayFormat = new SimpleDateFormat("d");
            dayFormat.setLenient(false);
            dayFormat.setTimeZone(gmt);
            year = Integer.parseInt(yearFormat.format(date));
            month = Integer.parseInt(monthFormat.format(date));
            day = Integer.parseInt(dayFormat.format(date));

            // Offset in days, with inverted sign
            timezoneOffset /= 24.0;
            // For example, an offset of +2 hours becomes -0.0833.
            timezoneOffset = -timezoneOffset;
            // Longitude becomes a fraction of a full turn, so 90 degrees gives 0.25.
            longitude /= 360.0;

            // Years from 1583 on also get the century correction below.
            if (year >= 1583) {
                gregorian = true;
            }
            // For 1 January 2000 this sum is 2451558, and the correction below brings it to
            // 2451545.
            julianDay = -Math.floor((Math.floor((month + 9.0) / 12.0) + year) * 7.0 / 4.0)
                    + Math.floor(month * 275.0 / 9.0) + day + 1721027.0 + year * 367.0;

            if (gregorian) {
                if (month - 9.0 < 0.0) {
                    monthSign = -1;
                } else {
                    monthSign = 1;
                }
                monthDistance = Math.abs(month - 9.0);
                // For that date monthSign is -1 and monthDistance is 8, so the inner year is 1999.
                // That gives floor((19 + 1) * 0.75) = 15 subtracted, and then 2 is added.
                centuryCorrection = -Math.floor((Math.floor(Math.floor(year + monthSign * Math.floor(monthDistance / 7.0))
                        / 100.0) + 1.0) * 0.75);
                julianDay = julianDay + centuryCorrection + 2.0;
            }

            dayCount = (int) julianDay - 1;
            // For 1 January 2000, dayCount is 2451544, so daysSinceEpoch is -0.5.
            double daysSinceEpoch = dayCount - 2451545.0 + 0.5;
            dayNumber = daysSinceEpoch;
            centuries = daysSinceEpoch / 36525.0 + 1.0;

            double siderealDays = (daysSinceEpoch * 8640184.813 / 36525.0 + 24110.5 + timezoneOffset * 86636.6
                    + longitude * 86400.0) / 86400.0;
            // Only the fractional part of the day count is kept, and it is turned into radians.
            siderealTime = (siderealDays - Math.floor(siderealDays)) * 2.0 * Math.PI;

            // The zone shift enters the day number used for the sun's position as well as the
            // sidereal time above.
            dayNumber += timezoneOffset;

            // Sun position at the start of this day and of the next one
            for (step = 0; step <= 1; step++) {
                // step is a field reused as a loop counter, and dayNumber advances by one day per
                // pass.
                double meanLongitude = dayNumber * 0.00273790931 + 0.779072;
                // Mean longitude and mean anomaly are reduced to their fractional turn before
                // becoming radians, which keeps them within 0 to 2π.
                meanLongitude = (meanLongitude - Math.floor(meanLongitude)) * 2.0 * Math.PI;

                double meanAnomaly = dayNumber * 0.0027377785 + 0.993126;
                meanAnomaly = (meanAnomaly - Math.floor(meanAnomaly)) * 2.0 * Math.PI;

                double v = Math.sin(meanLongitude) * 0.39785 - Math.sin(meanLongitude - meanAnomaly) * 0.01
                        + Math.sin(meanLongitude + meanAnomaly) * 0.00333
                        - Math.sin(meanLongitude) * 0.00021 * centuries;
                double doubleLongitude = meanLongitude * 2.0;
                double u = 1.0 - Math.cos(meanAnomaly) * 0.03349 - Math.cos(doubleLongitude) * 0.00014
                        + Math.cos(meanLongitude) * 8e-05;
                double w = (-0.0001 - Math.sin(doubleLongitude) * 0.04129 + Math.sin(meanAnomaly) * 0.03211
                        - Math.sin(doubleLongitude - meanAnomaly) * 0.00104
                        - Math.sin(doubleLongitude + meanAnomaly) * 0.00035
                        - Math.sin(meanAnomaly) * 8e-05 * centuries) / Math.sqrt(u - v * v);
                // atan(w / sqrt(1 - w²)) equals asin(w), and the same form below gives
                // asin(sinDeclination).
                dayRightAscension = meanLongitude + Math.atan(w / Math.sqrt(1.0 - w * w));

                double sinDeclination = v / Math.sqrt(u);
                dayDeclination = Math.atan(sinDeclination / Math.sqrt(1.0 - sinDeclination * sinDeclination));

                if (step == 0) {
                    startRightAscension = dayRightAscension;
                    startDeclination = dayDeclination;
                } else {
                    endRightAscension = dayRightAscension;
                    endDeclination = dayDeclination;
                }
                dayNumber += 1.0;
            }

            // Right ascension wraps at 2π. Without this step, a start of 6.2 and an end of 0.01
            // would interpolate backwards across the whole circle; adding 2π makes the end 6.293.
            if (endRightAscension < startRightAscension) {
                endRightAscension += 2.0 * Math.PI;
            }

            // 90.833 degrees, in radians
            zenith = 1.5853349194640092;
            sinLatitude = Math.sin(latitude * Math.PI / 180.0);
            cosLatitude = Math.cos(latitude * Math.PI / 180.0);
            prevRightAscension = startRightAscension;
            prevDeclination = startDeclination;
            rightAscensionChange = endRightAscension - startRightAscension;
            declinationChange = endDeclination - startDeclination;
            hourAngleStep = 0.26251616834300473;
            // 99 marks that no crossing has been found yet. These values are only used when
            // hasRise or hasSet is true.
            riseHour = 99.0;
            riseMinute = 99.0;
            setHour = 99.0;
            setMinute = 99.0;
            startAltitude = 0.0;
            endAltitude = 0.0;

            // Check each hour of the day for the sun crossing the horizon
            for (step = 0; step < 24; step++) {
                hour = step;
                // hourFraction is the end of this hour as a share of the day. rightAscension and
                // declination are therefore the interpolated position at the hour's end, while the
                // prev fields hold its start.
                hourFraction = (hour + 1.0) / 24.0;

                rightAscension = startRightAscension + rightAscensionChange * hourFraction;
                declination = startDeclination + hourFraction * declinationChange;

                startSiderealTime = siderealTime + hour * hourAngleStep;
                endSiderealTime = hourAngleStep + startSiderealTime;
                startHourAngle = startSiderealTime - prevRightAscension;
                endHourAngle = endSiderealTime - rightAscension;
                midHourAngle = (endHourAngle + startHourAngle) / 2.0;
                midDeclination = (declination + prevDeclination) / 2.0;

                if (step == 0) {
                    // Only the first hour computes its start altitude. Later hours reuse the
                    // previous end altitude, so adjacent hours agree at their boundary.
                    startAltitude = sinLatitude * Math.sin(prevDeclination)
                            + cosLatitude * Math.cos(prevDeclination) * Math.cos(startHourAngle) - Math.cos(zenith);
                } else {
                    startAltitude = endAltitude;
                }
                // The value is the sine of the sun's altitude minus cos(zenith). It is positive
                // when the sun is above that threshold and negative below it.
                endAltitude = sinLatitude * Math.sin(declination)
                        + cosLatitude * Math.cos(declination) * Math.cos(endHourAngle) - Math.cos(zenith);

                // The same sign at both ends means no crossing this hour, and the start position
                // simply moves on.
                if (startAltitude >= 0.0 && endAltitude >= 0.0 || startAltitude < 0.0 && endAltitude < 0.0) {
                    prevRightAscension = rightAscension;
                    prevDeclination = declination;
                } else {
                    midAltitude = sinLatitude * Math.sin(midDeclination)
                            + cosLatitude * Math.cos(midDeclination) * Math.cos(midHourAngle) - Math.cos(zenith);

                    // Quadratic fit through the start, middle and end altitude of this hour
                    double a = endAltitude * 2.0 - midAltitude * 4.0 + startAltitude * 2.0;
                    // a and b fit y(t) = a t² + b t + startAltitude through t = 0, 0.5 and 1. For
                    // example, start -0.1, mid 0.02 and end 0.1 give a = -0.08 and b = 0.28.
                    double b = midAltitude * 4.0 - 3.0 * startAltitude - endAltitude;
                    double discriminant = b * b - a * 4.0 * startAltitude;
                    // A negative discriminant means the fit has no real root, so the hour records
                    // no crossing even though the signs differ.
                    if (!(discriminant < 0.0)) {
                        double root = Math.sqrt(discriminant);
                        risesThisHour = false;
                        setsThisHour = false;
                        // The comparisons are strict, so an altitude of exactly 0.0 at either end
                        // sets neither flag.
                        if (startAltitude < 0.0 && endAltitude > 0.0) {
                            risesThisHour = true;
                            hasRise = true;
                        }
                        if (startAltitude > 0.0 && endAltitude < 0.0) {
                            setsThisHour = true;
                            hasSet = true;
                        }

                        // Takes the root that lies inside the hour, falling back to the other root
                        // when the first falls outside 0..1. In the example, the discriminant
                        // 0.0464 has a square root of about 0.215, so crossing is (0.215 - 0.28) /
                        // -0.16, about 0.404.
                        double crossing = (root - b) / (a * 2.0);
                        if (crossing > 1.0 || crossing < 0.0) {
                            crossing = (-root - b) / (a * 2.0);
                        }

                        if (risesThisHour) {
                            // With hour 6 and crossing 0.404, the sum including the added constant
                            // is about 6.412, which gives 6:24. A later crossing of the same kind
                            // overwrites an earlier one.
                            riseHour = Math.floor(hour + crossing + 0.008333333333333333);
                            riseMinute = Math.floor((hour + crossing + 0.008333333333333333 - riseHour) * 60.0);
                        }

                        if (setsThisHour) {
                            setHour = Math.floor(hour + crossing + 0.008333333333333333);
                            setMinute = Math.floor((hour + crossing + 0.008333333333333333 - setHour) * 60.0);
                        }
                        prevRightAscension = rightAscension;
                        prevDeclination = declination;
                    } else {
                        prevRightAscension = rightAscension;
                        prevDeclination = declination;
                    }
                }
            }

            // With no crossing all day, the altitude at the end of the last hour decides between
            // polar night and polar day.
            if (!hasRise && !hasSet) {
                if (endAltitude < 0.0) {
                    polarNight = true;
                } else {
                    polarDay = true;
                }
            }

            // The hour and minute are labelled GMT in the string, so the Date holds them as GMT
            // clock values. SunTimes then subtracts the zone offset.
            dateTimeFormat = new SimpleDateFormat("d M yyyy HH:mm z");
            if (hasRise) {
                rise = dateTimeFormat.parse(day + " " + month + " " + year + " " + (int) riseHour + ":" + (int) riseMinute
                        + " GMT");
            }
            if (hasSet) {
                set = dateTimeFormat.parse(day + " " + month + " " + year + " " + (int) setHour + ":" + (int) setMinute
                        + " GMT");
            }
        } catch (ParseException p) {
            System.out.println("\nCannot parse date");
            System.out.println(p);
            System.exit(1);
        }
    }

    // Returns the sunrise
    public Date getSunrise() {
        // Returns null when no rise was found, which includes both polar day and polar night.
        if (hasRise) {
            return rise;
        } else {
            return null;
        }
    }

    // Returns the sunset
    public Date getSunset() {
        if (hasSet) {
            return set;
        } else {
            return null;
        }
    }

    public boolean isPolarNight() {
        return polarNight;
    }

    public boolean isPolarDay() {
        return polarDay;
    }
}
