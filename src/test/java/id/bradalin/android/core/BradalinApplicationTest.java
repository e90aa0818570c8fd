/*
 * Checks two helpers of BradalinApplication that depend on its current location: the text for the
 * distance to a point, and a bounding box around the location.
 */
package id.bradalin.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BradalinApplicationTest {

    @Test
    public void infoDistanceInMetresThenKilometres() {
        BradalinApplication bradalin = (BradalinApplication) RuntimeEnvironment.getApplication();
        // The location here is the centre asserted in the next test: 0.004 degrees of latitude
        // away gives 442 m in whole metres, and 0.030 degrees gives 3.3 km with one decimal.
        assertEquals("442 m", bradalin.infoDistance(-6.217793, 106.820390));
        assertEquals("3.3 km", bradalin.infoDistance(-6.191793, 106.820390));
        // A null latitude, or no location at all, yields 0 km rather than a distance.
        assertEquals("0 km", bradalin.infoDistance(null, 106.820390));
        bradalin.setLocation(null);
        assertEquals("0 km", bradalin.infoDistance(-6.217793, 106.820390));
    }

    @Test
    public void latLngBoundsAreABoxOfTwentyKilometresAroundTheLocation() {
        LatLngBounds bounds = ((BradalinApplication) RuntimeEnvironment.getApplication()).getLatLngBounds();
        float[] height = new float[1], width = new float[1];
        // Each side is measured along one edge of the box and must be 20 km to within 200 m, with
        // the box centred on the location.
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.southwest.longitude, height);
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude, width);
        assertEquals(20000, height[0], 200);
        assertEquals(20000, width[0], 200);
        assertEquals(-6.221793, (bounds.southwest.latitude + bounds.northeast.latitude) / 2, 0.001);
        assertEquals(106.820390, (bounds.southwest.longitude + bounds.northeast.longitude) / 2, 0.001);
        assertTrue(bounds.northeast.latitude > bounds.southwest.latitude && bounds.northeast.longitude > bounds.southwest.longitude);
    }
}
