package app.text.matching;

import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchGroupCollection;

/**
 * Wraps a one-argument callback over a collection. Kind 0 renders the item as AbstractCollection's
 * toString does; other kinds need collection to be a match's groups (MatchGroupCollection) and the
 * argument an Integer, or the casts throw.
 */
public final class CollectionGroupsFunction implements Function1 {
  public final int kind;
  public final AbstractCollection collection;

  public CollectionGroupsFunction(AbstractCollection collection, int kind) {
    this.kind = kind;
    this.collection = collection;
  }

  @Override
  public final Object invoke(Object item) {
    switch (this.kind) {
      case 0:
        return item == this.collection ? "(this Collection)" : String.valueOf(item);
      default:
        return ((MatchGroupCollection) this.collection).get((Integer) item);
    }
  }
}
