package app.text.matching;

import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatcherMatchResult$groups$1;

/**
 * Wraps a one-argument callback over a collection. Kind 0 passes the item to AbstractCollection.a;
 * other kinds need _this to be a MatcherMatchResult$groups$1 and the argument an Integer, or the
 * casts throw.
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
        return AbstractCollection.a(this._this, obj);
      default:
        return MatcherMatchResult$groups$1.b((MatcherMatchResult$groups$1) this._this, (Integer) obj);
    }
  }
}
