package unnamed;

import androidx.fragment.app.Fragment;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;

import io.sentry.ILogger;
import io.sentry.ObjectWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class TextFormatHelpers {
    /**
     * Looks the value up before writing the field name. A missing key gives null, and that null is
     * still written under sender_field.
     */
    public static void writeMapValue(Map map, String key, ObjectWriter writer, String sender_field, ILogger logger) throws IOException {
        Object send_map_value = map.get(key);
        writer.name(sender_field);
        writer.value(logger, send_map_value);
    }

    public static boolean hasKeyTypeUrl(ProtoParametersSerialization suffix, String expectedUrl) {
        return suffix.getKeyTemplate().getTypeUrl().equals(expectedUrl);
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * Computes (x - a) * b + c; for example, (5 - 1) * 2 + 3 = 11.
     */
    public static float linearScale(float metadata_url, float connect_timeout, float readTimeout, float writeTimeout) {
        return (metadata_url - connect_timeout) * readTimeout + writeTimeout;
    }

    /**
     * The first argument counts as the byte length of its unsigned varint encoding (1 to 5), so
     * this is not a plain sum of the three values.
     */
    public static int sumThreeInts(int prefix, int part, int suffix) {
        return varintSize(prefix) + part + suffix;
    }

    public static int sumFourInts(int prefix, int part1, int part2, int suffix) {
        return varintSize(prefix) + part1 + part2 + suffix;
    }

    /**
     * Seven bits per byte; for example 127 gives 1, 128 gives 2 and any negative value gives 5.
     */
    private static int varintSize(int value) {
        if ((value & (~0 << 7)) == 0) return 1;
        if ((value & (~0 << 14)) == 0) return 2;
        if ((value & (~0 << 21)) == 0) return 3;
        if ((value & (~0 << 28)) == 0) return 4;
        return 5;
    }

    /**
     * These append helpers change the caller's builder in place and also return its full contents,
     * so the returned text includes anything already in the builder.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder builder) {
        builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:"
                + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return builder.toString();
    }

    public static String appendKeyClassName(Key key, StringBuilder builder) {
        builder.append(key.getClass());
        return builder.toString();
    }

    public static String appendSerializationTypeUrl(ProtoKeySerialization fetchTime, StringBuilder builder) {
        builder.append(fetchTime.getTypeUrl());
        return builder.toString();
    }

    public static String appendKeyTemplateTypeUrl(ProtoParametersSerialization asset1, StringBuilder builder) {
        builder.append(asset1.getKeyTemplate().getTypeUrl());
        return builder.toString();
    }

    public static String appendInt(String formattedTime, int milliseconds) {
        return new StringBuilder(formattedTime).append(milliseconds).toString();
    }

    public static String appendIntAndString(String formattedTime, int milliseconds, String suffix) {
        return new StringBuilder(formattedTime).append(milliseconds).append(suffix).toString();
    }

    public static String appendIntStringInt(String formattedTime, int milliseconds, String separator, int seconds) {
        return new StringBuilder(formattedTime).append(milliseconds).append(separator).append(seconds).toString();
    }

    public static String appendFragment(String s, Fragment fragment, String tag) {
        return new StringBuilder(s).append(fragment).append(tag).toString();
    }

    public static String appendString(String c, String callerClassName) {
        return new StringBuilder(c).append(callerClassName).toString();
    }

    public static String joinThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendIntString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendLongString(StringBuilder sb, long value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThreeStrings(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    public static StringBuilder newBuilderIntString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderIntStringIntString(String prefix, int value1, String middle, int value2, String suffix) {
        return new StringBuilder(prefix).append(value1).append(middle).append(value2).append(suffix);
    }

    public static StringBuilder newBuilderTwoStrings(String prefix, String a, String b) {
        return new StringBuilder(prefix).append(a).append(b);
    }

    /**
     * Values are autoboxed to Integer. If key1 equals key2, the second put overwrites the first.
     */
    public static void putIntEntries(int id, HashMap m, String key1, int code2, String key2) {
        m.put(key1, id);
        m.put(key2, code2);
    }

    /**
     * Passes only when the argument is null; any non-null value throws ClassCastException.
     */
    public static void throwIfNotNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The third argument is used as the log tag, not as part of the message.
     */
    public static void logWarnInt(String prefix, int value, String context) {
        Log.w(context, new StringBuilder(prefix).append(value).toString());
    }

    public static void logWarnString(String base, String contextId, String tag) {
        Log.w(tag, new StringBuilder(base).append(contextId).toString());
    }

    public static void appendFourStrings(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }
}
