/*
 * Static helpers used by the screens: colour lookup, date and number formatting, background image
 * loading, scaled decoding of local pictures, distance between coordinates, phone number
 * normalising, and stopping Firestore listeners. The only static state is the calling-code table
 * read by formatPhone and one shared Random.
 */
package id.bradalin.android.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.google.firebase.firestore.ListenerRegistration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers for bradalin application.
 *
 */

public class Utils {

    /**
     * The table is keyed by upper-case ISO country code. A country not listed gets no calling code
     * in formatPhone.
     */
    private static final Map<String, String> CALLING_CODES = new HashMap<>();

    static {
        CALLING_CODES.put("ID", "62");
        CALLING_CODES.put("MY", "60");
        CALLING_CODES.put("SG", "65");
        CALLING_CODES.put("US", "1");
    }

    /**
     * One generator is shared by every call to random.
     */
    private static final Random RANDOM = new Random();

    public static int color(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Date getTimestamps() {
        return new Date();
    }

    /**
     * Does nothing on a null or empty url or a null view. The download and decode run on a new
     * thread, and the bitmap is posted to the main looper because views may only be changed there.
     * A failed download or an undecodable stream leaves the view's current image in place.
     */
    public static void loadImage(final String url, final ImageView view) {
        if (url == null || url.isEmpty() || view == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static String formatNumber(double number) {
        // This uses the device's default locale, so 104000 shows as "104,000" in English and
        // "104.000" in Indonesian.
        return NumberFormat.getNumberInstance().format(number);
    }

    public static String formatDate(Date date) {
        // The day comes first: the 5th of January 2021 gives "05/01/2021". Each call builds its
        // own formatter, so no SimpleDateFormat is shared between threads.
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    public static Date parseDate(String date) throws ParseException {
        // Input must follow the same day-first pattern. Text that does not match throws
        // ParseException.
        return new SimpleDateFormat("dd/MM/yyyy").parse(date);
    }

    public static String formatTime(Date date) {
        // Uses a 24-hour clock, for example "14:05".
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static String formatDateTime(Date date) {
        // Combines both, for example "05/01/2021 14:05".
        return formatDate(date) + " " + formatTime(date);
    }

    public static int random(int n) {
        // Returns 0 to n-1. n must be positive, or Random throws IllegalArgumentException.
        return RANDOM.nextInt(n);
    }

    /**
     * Haversine distance in metres.
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2) {
        // Note the argument order: both latitudes come first, then both longitudes.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371000 is the Earth's mean radius in metres. Two points one degree of latitude apart on
        // the same meridian come out at about 111,195 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Decodes the picture scaled down to fit width x height, then rotated by the given degrees.
     */
    public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri, int rotation, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size, not its pixels.
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int sample = 1;
        // The sample doubles while the halved image still covers both target sides. For 4000×3000
        // into 256×256, steps 2, 4 and 8 pass. Step 16 would give 250×188, which is too small, so
        // 8 is used and the decode is 500×375.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // Fresh options clear inJustDecodeBounds. The stream is opened again because the first
        // pass has already read it.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Makes a rotated copy, and filter true smooths it. A failed decode comes back as null
            // with no rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    public static Bitmap getPreviewBitmap(ContentResolver resolver, Uri uri) {
        try {
            // A preview targets 256×256 with no rotation. Any failure, such as a missing file,
            // yields null.
            return decodeSampledBitmap(resolver, uri, 0, 256, 256);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * International form: a leading 0 becomes the country's calling code, otherwise "+" is put in
     * front.
     */
    public static String formatPhone(String number, String countryIso) {
        if (number == null) {
            return null;
        }
        // Spaces, hyphens and parentheses are dropped first, so "+62 811 2222 3333" becomes
        // "+6281122223333".
        String phone = number.replaceAll("[\\s\\-()]", "");
        // An empty result, or one already starting with "+", is returned as it is.
        if (phone.isEmpty() || phone.startsWith("+")) {
            return phone;
        }
        // The country is looked up in upper case using Locale.US, so "id" finds the same entry as
        // "ID". A null country gives no code.
        String code = countryIso == null ? null : CALLING_CODES.get(countryIso.toUpperCase(Locale.US));
        if (phone.startsWith("0") && code != null) {
            // With "ID", "0811-2222-3333" becomes "+6281122223333": the leading 0 gives way to the
            // code.
            return "+" + code + phone.substring(1);
        }
        // Without a leading 0 or a known country, the digits just get a "+". For example,
        // "6281122223333" gives "+6281122223333", and "0811" with "FR" gives "+0811".
        return "+" + phone;
    }

    /**
     * Stops the given snapshot listeners and forgets them.
     */
    public static void remove(List<ListenerRegistration> registrations) {
        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        // The list is emptied afterwards, so a second call does nothing. The list must be mutable.
        registrations.clear();
    }
}
