/*
 * Pins the output of the Utils formatters, the distance helper and phone normalisation to fixed
 * examples.
 */
package id.bradalin.android.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void numbersDatesAndTimesAreFormatted() throws Exception {
        assertEquals("1,234,567", Utils.formatNumber(1234567));
        assertEquals("200,000", Utils.formatNumber(200000.0));
        // Thousands are grouped with commas, and a fraction is kept only when it is not zero.
        assertEquals("1,234.5", Utils.formatNumber(1234.5));

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2019, Calendar.MARCH, 7, 9, 5);
        Date date = calendar.getTime();
        assertEquals("07/03/2019", Utils.formatDate(date));
        assertEquals("09:05", Utils.formatTime(date));
        assertEquals("07/03/2019 09:05", Utils.formatDateTime(date));
        calendar.set(2019, Calendar.MARCH, 7, 0, 0);
        // Parsing a formatted date gives midnight of that day, since the date format drops the
        // time.
        assertEquals(calendar.getTime(), Utils.parseDate(Utils.formatDate(date)));
    }

    @Test
    public void distanceInMetresTakesLatitudesThenLongitudes() {
        // Arguments are both latitudes, then both longitudes: one degree along a meridian is about
        // 111195 m, and one degree of longitude at latitude 60 is half that.
        assertEquals(111195, Utils.distance(0, 1, 106, 106), 1);
        assertEquals(55597, Utils.distance(60, 60, 0, 1), 1);
        assertEquals(0, Utils.distance(-6.2, -6.2, 106.8, 106.8), 0);
    }

    @Test
    public void phonesGetAnInternationalForm() {
        assertEquals("+628123456789", Utils.formatPhone("0812-3456 789", "id"));
        assertEquals("+62812345", Utils.formatPhone("+62 812 345", null));
        // Without a region, a plus sign is put in front even of a leading 0; with id, the leading
        // 0 becomes +62 and separators are dropped.
        assertEquals("+812345", Utils.formatPhone("812345", null));
        assertEquals("+0812345", Utils.formatPhone("0812345", null));
    }
}
