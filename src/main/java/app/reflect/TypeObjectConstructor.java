/*
 * Gson object constructor that creates an empty EnumSet (caseIndex 0) or EnumMap (any other value)
 * for the enum class taken from the first type argument of the stored generic type.
 */
package app.reflect;

import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.EnumSet;

public final class TypeObjectConstructor implements ObjectConstructor {
    public final int caseIndex;
    public final Type type;

    public TypeObjectConstructor(Type type, int caseIndex) {
        this.caseIndex = caseIndex;
        this.type = type;
    }

    @Override
    public final Object construct() {
        switch (this.caseIndex) {
            case 0:
                // type must be a ParameterizedType whose first argument is a Class, as in
                // EnumSet<Color>; a raw Class fails the cast with ClassCastException.
                return EnumSet.noneOf((Class) ((ParameterizedType) this.type).getActualTypeArguments()[0]);
            default:
                return new EnumMap((Class) ((ParameterizedType) this.type).getActualTypeArguments()[0]);
        }
    }
}
