// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a lazy sequence with the operations the plug-in chains.
package jetbrains.mps.internal.collections.runtime;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface ISequence<T> extends Iterable<T> {
  private static <U> Stream<U> stream(Iterable<U> it) {
    return StreamSupport.stream(it.spliterator(), false);
  }

  private static <U> Set<U> setOf(Iterable<? extends U> it) {
    Set<U> set = new HashSet<U>();
    for (U u : it) set.add(u);
    return set;
  }

  default ISequence<T> where(IWhereFilter<? super T> filter) {
    return () -> stream(this).filter(filter::accept).iterator();
  }

  default <U> ISequence<U> select(ISelector<? super T, ? extends U> selector) {
    return () -> stream(this).<U>map(selector::select).iterator();
  }

  default <U> ISequence<U> translate(ITranslator2<? super T, ? extends U> translator) {
    return () -> stream(this).<U>flatMap(t -> stream(translator.translate(t))).iterator();
  }

  default ISequence<T> distinct() {
    return () -> stream(this).distinct().iterator();
  }

  /** Elements of this sequence that are not in {@code other}. */
  default ISequence<T> subtract(Iterable<? extends T> other) {
    return () -> { Set<T> set = setOf(other); return stream(this).filter(t -> !set.contains(t)).iterator(); };
  }

  /** Elements of this sequence that are also in {@code other}. */
  default ISequence<T> intersect(Iterable<? extends T> other) {
    return () -> { Set<T> set = setOf(other); return stream(this).filter(set::contains).iterator(); };
  }

  default void visitAll(IVisitor<? super T> visitor) {
    for (T t : this) visitor.visit(t);
  }

  default <S> S foldLeft(S seed, ILeftCombinator<? super T, S> combinator) {
    S s = seed;
    for (T t : this) s = combinator.combine(s, t);
    return s;
  }

  /** The first element, or null for an empty sequence. */
  default T first() {
    Iterator<T> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default boolean contains(Object o) {
    return stream(this).anyMatch(t -> t == null ? o == null : t.equals(o));
  }

  default boolean containsSequence(Iterable<? extends T> other) {
    Set<T> set = setOf(this);
    return stream(other).allMatch(set::contains);
  }

  /** An eager copy of the elements, as a list. */
  default ListSequence<T> toListSequence() {
    return ListSequence.fromListWithValues(new java.util.ArrayList<T>(), this);
  }
}
