/*
 * Checks that SatelliteView counts satellites per constellation, draws their numbers and the
 * location, and drops the counts when window focus is lost. TextCanvas records every drawText
 * string, so draw returns exactly the texts the view rendered. Satellite status and a location fix
 * are fed through ShadowGpsStatusLocationManager, and the main looper is then idled so that posted
 * updates run before each draw.
 */
package com.torrerio.mapping;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class SatelliteViewTest {

    /** A canvas that keeps the texts drawn on it. */
    static class TextCanvas extends Canvas {
        /**
         * Texts are kept in draw order, duplicates included.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    private static List<String> draw(SatelliteView view) {
        TextCanvas canvas = new TextCanvas();
        view.draw(canvas);
        return canvas.texts;
    }

    @Test
    public void satellitesAreCountedPerSystemAndClearedOnFocusLoss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SatelliteView view = new SatelliteView(activity);
        activity.setContentView(view);
        // An exact 480 by 800 measure and layout give the view a size before it is drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowGpsStatusLocationManager gps = Shadow.extract(locationManager);
        GnssStatus.Builder status = new GnssStatus.Builder();
        // Three GPS satellites marked as used in the fix, then two GLONASS satellites that have
        // ephemeris and almanac but are not used in the fix.
        for (int svid : new int[] {3, 12, 25}) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 35, 45, 90, true, true, true, false, 0, false, 0);
        }
        for (int svid : new int[] {5, 9}) {
            status.addSatellite(GnssStatus.CONSTELLATION_GLONASS, svid, 15, 30, 180, true, true, false, false, 0, false, 0);
        }
        gps.sendSatelliteStatus(status.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.25);
        fix.setLatitude(39.5);
        gps.simulateLocation(fix);
        Shadow.<org.robolectric.shadows.ShadowLooper>extract(Looper.getMainLooper()).idle();

        List<String> texts = draw(view);
        assertTrue(texts.toString(), texts.contains("GPS: 3"));
        assertTrue(texts.toString(), texts.contains("GLONASS: 2"));
        assertTrue(texts.toString(), texts.contains("坐标：116.25, 39.5"));
        // The GLONASS svids 5 and 9 are expected to be drawn as 69 and 73, that is 5 + 64 and 9 +
        // 64.
        for (String prn : new String[] {"3", "12", "25", "69", "73"}) {
            assertTrue(texts.toString(), texts.contains(prn));
        }

        // Losing window focus must remove both constellation counts from the next draw.
        view.dispatchWindowFocusChanged(false);
        texts = draw(view);
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("GPS: ") || t.startsWith("GLONASS: ")));

        // Focus comes back, then the view is detached. A later status must not bring the GPS count
        // back to the detached view.
        view.dispatchWindowFocusChanged(true);
        activity.setContentView(new View(activity));
        gps.sendSatelliteStatus(status.build());
        Shadow.<org.robolectric.shadows.ShadowLooper>extract(Looper.getMainLooper()).idle();
        texts = draw(view);
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("GPS: ")));
    }
}
