package app;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Listeners for the glue tests: each call is written down as "name(arg, ...)". */
final class Recorder {
    final List<String> calls = new ArrayList<>();

    <T> T of(Class<T> type) {
        // Builds a proxy for any interface that records each call. Methods returning boolean get
        // false, because a null return would fail on unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // A call with no arguments is written as "name()". Otherwise deepToString's brackets
            // become parentheses, so two arguments become "log(ERROR, msg)". Brackets inside an
            // argument's own text change as well.
            calls.add(method.getName() + (args == null ? "()" : Arrays.deepToString(args).replace('[', '(').replace(']', ')')));
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }
}
