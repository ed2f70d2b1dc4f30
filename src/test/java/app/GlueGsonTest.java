/*
 * Checks Gson ObjectConstructor variants by calling construct() directly and testing the type or
 * contents of the result. The integer argument of each constructor class picks the variant, and
 * every expected result is pinned by an assertion.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.platform.compat.MultiCallbackAdapter;
import app.reflect.ConstructorListenerEvent;
import app.reflect.StringTypeConstructor;
import app.reflect.TypeObjectConstructor;

import com.google.gson.JsonIOException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Gson object constructors. */
public class GlueGsonTest {
    /**
     * Has a field initialiser, so the two construction paths below differ: running the constructor
     * sets x to 7, while allocation that skips it leaves the default 0.
     */
    public static final class Point {
        int x = 7;
    }

    @Test
    public void collectionConstructors() {
        assertTrue(new ConstructorListenerEvent(0).construct() instanceof TreeSet);
        assertTrue(new ConstructorListenerEvent(2).construct() instanceof ArrayDeque);
        assertTrue(new ConstructorListenerEvent(4).construct() instanceof ConcurrentSkipListMap);
        assertTrue(new ConstructorListenerEvent(8).construct() instanceof LinkedTreeMap);
    }

    @Test
    public void enumConstructorsReadTheTypeArgument() {
        // The Type must carry the enum argument, because an EnumSet or EnumMap cannot be created
        // without knowing its key class.
        EnumSet<?> set = (EnumSet<?>) new TypeObjectConstructor(TypeToken.getParameterized(EnumSet.class, TimeUnit.class).getType(), 0).construct();
        assertTrue(set.isEmpty());
        ((EnumSet) set).add(TimeUnit.SECONDS);
        EnumMap map = (EnumMap) new TypeObjectConstructor(TypeToken.getParameterized(EnumMap.class, TimeUnit.class, String.class).getType(), 1).construct();
        map.put(TimeUnit.DAYS, "d");
        assertEquals("d", map.get(TimeUnit.DAYS));
    }

    @Test
    public void failingConstructorsThrowTheirMessage() {
        try {
            // This constructor holds a prepared message and throws on construct(); the test checks
            // that the message passes through unchanged.
            new StringTypeConstructor("Unable to create instance of Foo", 3).construct();
            fail();
        } catch (JsonIOException e) {
            assertEquals("Unable to create instance of Foo", e.getMessage());
        }
    }

    @Test
    public void reflectiveAndUnsafeConstructors() throws Exception {
        assertEquals(7, ((Point) new MultiCallbackAdapter(Point.class.getDeclaredConstructor(), 19).construct()).x);
        // x is 0, so this instance was made without running the field initialiser, unlike the
        // constructor-based one above.
        assertEquals(0, ((Point) new MultiCallbackAdapter(Point.class, 20).construct()).x);
    }
}
