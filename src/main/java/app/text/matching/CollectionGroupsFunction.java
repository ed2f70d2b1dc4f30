package app.text.matching;

import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchGroupCollection;

/**
 * Wraps a one-argument callback over a collection. Kind 0 renders the item as AbstractCollection's
 * toString does; other kinds need _this to be a match's groups (MatchGroupCollection) and the
 * argument an Integer, or the casts throw.
 */
public final class CollectionGroupsFunction implements Function1 {
  public final int kind;
  public final AbstractCollection _this;

  public CollectionGroupsFunction(AbstractCollection abstractCollection, int i) {
    this.kind = i;
    this._this = abstractCollection;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.kind) {
      case 0:
        return obj == this._this ? "(this Collection)" : String.valueOf(obj);
      default:
        return ((MatchGroupCollection) this._this).get((Integer) obj);
    }
  }
}
