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
  public final Object invoke(Object accumulator, Object element) {
    // The first argument's type depends on kind: String, CoroutineContext, Boolean, Integer or any
    // object. The second is always a CoroutineContext.Element.
    switch (this.kind) {
      case 0:
        return ((String) accumulator).isEmpty() ? element.toString() : accumulator + ", " + element;
      case 1:
        return ((CoroutineContext) accumulator).plus((CoroutineContext.Element) element);
      case 2:
        return (Boolean) accumulator || element instanceof CopyableThreadContextElement;
      case 3:
        return ((CoroutineContext) accumulator).plus(element instanceof CopyableThreadContextElement ? ((CopyableThreadContextElement) element).copyForChild() : (CoroutineContext.Element) element);
      case 4:
        return (Integer) accumulator + 1;
      case 5:
        int count = accumulator instanceof Integer ? (Integer) accumulator : 1;
        return element instanceof ThreadContextElement ? (count == 0 ? element : count + 1) : accumulator;
      default:
        // The default kind accepts only a null accumulator; anything else raises
        // ClassCastException before the element is handled. The result is the element if it is a
        // ThreadContextElement, else null.
        if (accumulator != null) {
          throw new ClassCastException();
        }
        return element instanceof ThreadContextElement ? element : null;
    }
  }
}
