/*
 * Round-trip tests for the codec from GalvoliaFlutterBase.getCodec. A value is encoded, decoded
 * and encoded again, and the two byte arrays must match, so a field lost or retyped on decoding
 * shows up as a byte difference. One test covers the standard message types and one covers a list
 * holding each data class with some fields set. A third decodes hand-built bytes to show that Long
 * fields accept 32-bit ints.
 */
package com.galvolia.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvolia.flutter.GalvoliaFlutterBase.*;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The codec's round trip: standard values, and each data class with its fields. */
public class FlutterCodecTest {
    private final MessageCodec<Object> codec = GalvoliaFlutterBase.getCodec();

    private static byte[] bytes(ByteBuffer buffer) {
        // encodeMessage leaves the position just past the written bytes, so the position is the
        // encoded length; rewind then reads from the start.
        byte[] b = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(b);
        return b;
    }

    /** Encodes, decodes and encodes again: both encodings must be equal. */
    private Object roundTrip(Object value) {
        byte[] first = bytes(codec.encodeMessage(value));
        Object decoded = codec.decodeMessage(ByteBuffer.wrap(first));
        // Comparing encodings means the data classes need no equals of their own.
        assertArrayEquals(first, bytes(codec.encodeMessage(decoded)));
        return decoded;
    }

    @Test public void standardValues() {
        Map<Object, Object> map = new HashMap<>();
        map.put("k", 2.5);
        List<Object> values = new ArrayList<>(Arrays.asList(null, true, false, 7, 1L << 40, 3.25, "héllo",
                new byte[] {1, 2}, new int[] {3, -4}, new long[] {5L}, new double[] {0.5}, map, new String(new char[300])));
        List<?> back = (List<?>) roundTrip(values);
        // 7 comes back as an Integer and 2^40 as a Long, so each value keeps its width.
        assertEquals(7, back.get(3));
        assertEquals(1L << 40, back.get(4));
        assertEquals("héllo", back.get(6));
        assertEquals(2.5, ((Map<?, ?>) back.get(11)).get("k"));
        assertEquals(300, ((String) back.get(12)).length());
    }

    @Test public void eachDataClass() {
        GalvoliaProfileFlutter profile = new GalvoliaProfileFlutter();
        profile.setAddress("alice");
        profile.setGroupId(0L);
        profile.setHash_id(42L);
        profile.setSelfProfile(false);
        GalvoliaDateTimeFlutter ts = new GalvoliaDateTimeFlutter();
        ts.setTs(1700000000000L);
        ts.setDate("11/14/2023");
        GalvoliaMessageFlutter message = new GalvoliaMessageFlutter();
        message.setMid(9L);
        message.setTs(ts);
        message.setLatitude(1.5);
        message.setMessage("hi");
        message.setProfile(profile);
        GalvoliaPresenceFlutter presence = new GalvoliaPresenceFlutter();
        presence.setPresence(2L);
        presence.setProfile(profile);
        GalvoliaLocationFlutter location = new GalvoliaLocationFlutter();
        location.setLatitude(52.5);
        location.setTs(ts);
        GalvoliaGroupSettingsFlutter settings = new GalvoliaGroupSettingsFlutter();
        settings.setName("team");
        settings.setFlags(1L);
        GalvoliaMemberPermissionsFlutter permissions = new GalvoliaMemberPermissionsFlutter();
        permissions.setAdminFlags(3L);
        GalvoliaGroupPinFlutter pin = new GalvoliaGroupPinFlutter();
        pin.setPin(1234L);
        pin.setPermissions(permissions);
        GalvoliaGroupMemberFlutter member = new GalvoliaGroupMemberFlutter();
        member.setProfile(profile);
        member.setAdmin(true);
        GalvoliaPhoneContactFlutter contact = new GalvoliaPhoneContactFlutter();
        contact.setPhoneNumber("+16505550100");
        contact.setCountryPhoneCode(1L);
        contact.setValid(true);

        // The ten objects are encoded as one list, and back holds them in the same order, so each
        // index matches the object's position here.
        List<?> back = (List<?>) roundTrip(new ArrayList<>(Arrays.asList(profile, ts, message, presence, location,
                settings, permissions, pin, member, contact)));
        assertEquals(42L, (long) ((GalvoliaProfileFlutter) back.get(0)).getHash_id());
        assertEquals("11/14/2023", ((GalvoliaDateTimeFlutter) back.get(1)).getDate());
        GalvoliaMessageFlutter m = (GalvoliaMessageFlutter) back.get(2);
        assertEquals("hi", m.getMessage());
        assertEquals("alice", m.getProfile().getAddress());
        assertEquals(1700000000000L, (long) m.getTs().getTs());
        assertEquals(2L, (long) ((GalvoliaPresenceFlutter) back.get(3)).getPresence());
        assertEquals(52.5, ((GalvoliaLocationFlutter) back.get(4)).getLatitude(), 0);
        assertEquals("team", ((GalvoliaGroupSettingsFlutter) back.get(5)).getName());
        assertEquals(3L, (long) ((GalvoliaMemberPermissionsFlutter) back.get(6)).getAdminFlags());
        // A data class nested in another, the permissions inside the pin, decodes with its own
        // fields.
        assertEquals(3L, (long) ((GalvoliaGroupPinFlutter) back.get(7)).getPermissions().getAdminFlags());
        assertTrue(((GalvoliaGroupMemberFlutter) back.get(8)).getAdmin());
        assertEquals("+16505550100", ((GalvoliaPhoneContactFlutter) back.get(9)).getPhoneNumber());
    }

    /** Dart writes small ints as 32-bit values: the Long fields take them too. */
    @Test public void intFieldsDecodeAsLong() {
        byte[] fields = bytes(StandardMessageCodec.INSTANCE.encodeMessage(
                new ArrayList<>(Arrays.asList("bob", 7, 8, "Bob", 9, true))));
        // One leading byte followed by the list; the codec must decode this as a
        // GalvoliaProfileFlutter, which the cast below requires.
        ByteBuffer message = ByteBuffer.allocate(fields.length + 1).put((byte) 128).put(fields);
        // Back to position 0, so decoding starts at the leading byte.
        message.rewind();
        GalvoliaProfileFlutter p = (GalvoliaProfileFlutter) codec.decodeMessage(message);
        // The Integer 7 is stored as a Long, so it equals Long.valueOf(7).
        assertEquals(Long.valueOf(7), p.getGroupId());
        assertEquals(Long.valueOf(9), p.getHash_id());
        assertEquals("Bob", p.getName());
    }
}
