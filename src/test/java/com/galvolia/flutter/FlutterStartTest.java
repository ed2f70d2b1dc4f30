/*
 * Checks the SDK's start and profile calls over the plugin's channels. It covers a start that
 * reports a connection status, string, int and image values stored under the self profile's hash
 * id, and natural-date timestamps. It also checks that a second engine gets its channels
 * registered again after the first plugin is detached. Every test but the last calls start()
 * first, as a Dart app does.
 */
package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaDateTimeFlutter;
import com.galvolia.flutter.GalvoliaFlutterBase.GalvoliaProfileFlutter;
import com.galvolia.flutter.example.FlutterEngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Start with a token, profile values and image, and a re-created engine. */
@RunWith(RobolectricTestRunner.class)
public class FlutterStartTest extends FlutterPluginTestBase {
    /** Stopped first, as the SDK may have been started by an earlier test in this sandbox. */
    @Test public void startWithToken() {
        engine.call(API, "stop");
        start();
        // Waits for an onConnectionStatus event whose first argument equals the Long 1, not just
        // any status.
        engine.await("onConnectionStatus", 1L);
        assertTrue((Long) engine.call(API, "getTimestamp") > 0);
    }

    @Test public void profileValuesSetAndRead() {
        start();
        GalvoliaProfileFlutter self = (GalvoliaProfileFlutter) engine.call(INTERNAL, "getSelfProfile");
        assertTrue(self.getSelfProfile());
        long id = self.getHash_id();
        engine.call(INTERNAL, "setProfileString", id, "city", "Berlin", 0);
        engine.call(INTERNAL, "setProfileInt", id, "age", 42, 0);
        assertEquals("Berlin", engine.call(INTERNAL, "getProfileString", id, "city", ""));
        // getProfileInt replies with a Long, so 42L is compared; an Integer reply would not be
        // equal to it.
        assertEquals(42L, engine.call(INTERNAL, "getProfileInt", id, "age", 0));
    }

    /** The engine keeps the image and a smaller thumbnail as files under the SDK's data path. */
    @Test public void profileImageFromFile() throws Exception {
        start();
        long id = ((GalvoliaProfileFlutter) engine.call(INTERNAL, "getSelfProfile")).getHash_id();
        File png = File.createTempFile("profile", ".png");
        png.deleteOnExit();
        // A blank 40 by 30 PNG gives known dimensions, so the stored image can be checked for
        // width 40 and the thumbnail for being smaller in both dimensions.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue((Boolean) engine.call(INTERNAL, "setProfileImagePath", id, png.getPath(), 0, 0));
        String image = (String) engine.call(INTERNAL, "getProfileImagePath", id, 0);
        String thumbnail = (String) engine.call(INTERNAL, "getProfileThumbnailPath", id, 0);
        // With both files present, the image-or-thumbnail call is expected to give the full
        // image's path.
        assertEquals(image, engine.call(INTERNAL, "getProfileImageOrThumbnailPath", id, 0));
        assertTrue(new File(image).isFile() && new File(thumbnail).isFile());
        assertEquals(40, BitmapFactory.decodeFile(image).getWidth());
        Bitmap small = BitmapFactory.decodeFile(thumbnail);
        assertTrue(small.getWidth() < 40 && small.getHeight() < 30);
    }

    @Test public void timestampWithNaturalDate() {
        start();
        long now = (Long) engine.call(API, "getTimestamp");
        // The same instant, asked with the natural-date flag true, gives "just now"; with false it
        // gives no natural date.
        GalvoliaDateTimeFlutter dt = (GalvoliaDateTimeFlutter) engine.call(INTERNAL, "getTimestamp", now, true, 0);
        assertEquals("just now", dt.getNdate());
        assertEquals(null, ((GalvoliaDateTimeFlutter) engine.call(INTERNAL, "getTimestamp", now, false, 0)).getNdate());
    }

    @Test public void reCreatedEngineGetsChannels() {
        // Detaches the first plugin, then attaches a new plugin to a second host, as when Flutter
        // re-creates its engine; has() then checks one method's handler on each of the five API
        // channels.
        plugin.onDetachedFromEngine(binding);
        FlutterEngineHost second = new FlutterEngineHost();
        second.attach(new GalvoliaFlutterPlugin(), RuntimeEnvironment.getApplication());
        assertTrue(second.has(API, "start"));
        assertTrue(second.has(INTERNAL, "sendMessage"));
        assertTrue(second.has(UI, "call"));
        assertTrue(second.has(LOCATION, "setLocation"));
        assertTrue(second.has(PHONE, "getPhoneNumberInfo"));
    }
}
