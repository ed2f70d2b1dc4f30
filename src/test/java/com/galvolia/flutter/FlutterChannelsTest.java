/*
 * Checks that every instance method of each Flutter API interface is reached from its message
 * channel. setUp registers a proxy that records method names on a FlutterEngineHost; each method
 * is then sent one message with a sample argument per parameter. The test expects exactly one
 * reply and that method's name as the latest call. Equal counts at the end show that no message
 * reached a second method.
 */
package com.galvolia.flutter;

import static org.junit.Assert.assertEquals;

import com.galvolia.flutter.example.FlutterEngineHost;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Each host method's channel, through its router and static handler, reaches that method. */
public class FlutterChannelsTest {
    private static Object argument(Class<?> type) throws ReflectiveOperationException {
        // Boxed and collection types get fixed sample values; any other type, such as a data
        // class, needs a public no-argument constructor or the lookup throws.
        if (type == Long.class) return 1L;
        if (type == String.class) return "s";
        if (type == Boolean.class) return true;
        if (type == Double.class) return 1.5;
        if (type == List.class) return new ArrayList<>();
        if (type == java.util.Map.class) return new HashMap<>();
        return type.getConstructor().newInstance();
    }

    private static void check(Class<?> api) throws Exception {
        FlutterEngineHost engine = new FlutterEngineHost();
        List<String> called = new ArrayList<>();
        Object impl = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) -> {
            called.add(method.getName());
            return null;
        });
        // setUp is static, so it is invoked with a null target, taking the messenger and the
        // recording implementation.
        api.getMethod("setUp", io.flutter.plugin.common.BinaryMessenger.class, api).invoke(null, engine, impl);
        int methods = 0;
        for (Method m : api.getDeclaredMethods()) {
            // Static members such as setUp are not channel methods and are skipped.
            if (Modifier.isStatic(m.getModifiers())) continue;
            Object[] args = new Object[m.getParameterCount()];
            for (int i = 0; i < args.length; i++) args[i] = argument(m.getParameterTypes()[i]);
            // reply returns the answers sent back for one message; exactly one means the handler
            // replied once.
            assertEquals(1, engine.reply(api.getSimpleName(), m.getName(), args).size());
            assertEquals(m.getName(), called.get(called.size() - 1));
            methods++;
        }
        assertEquals(methods, called.size());
    }

    @Test public void everyMethodReachesItsImplementation() throws Exception {
        check(GalvoliaFlutterBase.GalvoliaFlutter.class);
        check(GalvoliaFlutterBase.GalvoliaInternalFlutter.class);
        check(GalvoliaFlutterBase.GalvoliaUIFlutter.class);
        check(GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.class);
        check(GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.class);
    }
}
