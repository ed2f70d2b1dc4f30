/*
 * Gson object constructor that never builds anything: for every caseIndex, construct throws a
 * JsonIOException with typeName as its message, so deserialization fails at the point an instance
 * would be needed.
 */
package app.reflect;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;

public final class StringTypeConstructor implements ObjectConstructor {
    public final int caseIndex;
    public final String typeName;

    /**
     * typeName becomes the exception message word for word, so any explanation has to be in it
     * already.
     */
    public StringTypeConstructor(String typeName, int caseIndex) {
        this.caseIndex = caseIndex;
        this.typeName = typeName;
    }

    @Override
    public final Object construct() {
        switch (this.caseIndex) {
            case 0:
                throw new JsonIOException(this.typeName);
            case 1:
                throw new JsonIOException(this.typeName);
            case 2:
                throw new JsonIOException(this.typeName);
            case 3:
                throw new JsonIOException(this.typeName);
            case 4:
                throw new JsonIOException(this.typeName);
            default:
                throw new JsonIOException(this.typeName);
        }
    }
}
