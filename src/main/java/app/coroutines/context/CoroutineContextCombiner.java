package app.coroutines.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CopyableThreadContextElement;
import kotlinx.coroutines.ThreadContextElement;

/**
 * Two-argument folding callback over coroutine context elements; kind picks the accumulator type.
 */
public final class CoroutineContextCombiner implements Function2 {
  public final int kind;

  public CoroutineContextCombiner(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    // The first argument's type depends on kind: String, CoroutineContext, Boolean, Integer or any
    // object. The second is always a CoroutineContext.Element.
    switch (this.kind) {
      case 0:
        return ((String) obj).isEmpty() ? obj2.toString() : obj + ", " + obj2;
      case 1:
        return ((CoroutineContext) obj).plus((CoroutineContext.Element) obj2);
      case 2:
        return (Boolean) obj || obj2 instanceof CopyableThreadContextElement;
      case 3:
        return ((CoroutineContext) obj).plus(obj2 instanceof CopyableThreadContextElement ? ((CopyableThreadContextElement) obj2).copyForChild() : (CoroutineContext.Element) obj2);
      case 4:
        return (Integer) obj + 1;
      case 5:
        int count = obj instanceof Integer ? (Integer) obj : 1;
        return obj2 instanceof ThreadContextElement ? (count == 0 ? obj2 : count + 1) : obj;
      default:
        // The default kind accepts only a null accumulator; anything else raises
        // ClassCastException before the element is handled. The result is the element if it is a
        // ThreadContextElement, else null.
        if (obj != null) {
          throw new ClassCastException();
        }
        return obj2 instanceof ThreadContextElement ? obj2 : null;
    }
  }
}
