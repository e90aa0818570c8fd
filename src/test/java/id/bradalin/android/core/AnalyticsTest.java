/*
 * Checks the analytics helpers of BradalinActivity by swapping its FirebaseAnalytics for a Mockito
 * mock and reading back every recorded call. Each call is rendered as the event name followed by
 * its bundle's keys in sorted order, each with its string value. The whole sequence is then
 * compared with the expected list, which fixes both the order and the content of the logged
 * events.
 */
package id.bradalin.android.core;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.bradalin.android.main.frament.About;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.Invocation;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void helpersLogTheirEventsAndBundles() throws Exception {
        BradalinActivity activity = Robolectric.buildActivity(BradalinActivity.class).create().get();
        FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
        // The helpers log through the private firebaseAnalytics field, so replacing it by
        // reflection after create routes their events into the mock.
        Field field = BradalinActivity.class.getDeclaredField("firebaseAnalytics");
        field.setAccessible(true);
        field.set(activity, analytics);
        About about = new About();

        activity.screenOpen(activity);
        activity.screenClose(activity);
        activity.fragmentOpen(about);
        activity.fragmentClose(about);
        activity.action(activity, "search", "diapers");
        activity.buttonClick(activity, "buy");
        // Nine helper calls give ten events: buttonClick with an extra value logs the value under
        // its own type, then an ordinary button_click event for the same button.
        activity.buttonClick(activity, "cart_delete", "p-wipes");
        activity.itemView("product", "Diapers", "p-diapers");
        activity.itemClick("article", "Tips", "a-1");

        List<String> events = new ArrayList<>();
        for (Invocation invocation : mockingDetails(analytics).getInvocations()) {
            // Every recorded call is taken to have the event name first and a Bundle second.
            Bundle bundle = (Bundle) invocation.getArguments()[1];
            StringBuilder event = new StringBuilder((String) invocation.getArguments()[0]);
            // Bundle keys have no fixed order, so they are sorted to make the strings comparable.
            for (String key : new TreeSet<>(bundle.keySet())) {
                event.append(' ').append(key).append('=').append(bundle.getString(key));
            }
            events.add(event.toString());
        }
        assertEquals(List.of(
                "view_item content_type=screen_open value=BradalinActivity",
                "view_item content_type=screen_close value=BradalinActivity",
                "view_item content_type=fragment_open value=About",
                "view_item content_type=fragment_close value=About",
                "select_content content_type=search value=diapers",
                "select_content content=BradalinActivity content_type=button_click value=buy",
                "select_content content_type=cart_delete value=p-wipes",
                "select_content content=BradalinActivity content_type=button_click value=cart_delete",
                "view_item content=p-diapers content_type=product_view value=Diapers",
                "view_item content=a-1 content_type=article_click value=Tips"), events);
    }
}
