// Stand-in for the MPS runtime (jetbrains.mps.parser.runtime.prefixTree): a prefix tree that is also searched with '*' wildcards.
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class WildcardPrefixCollection {
  private final PrefixTree tree;

  public WildcardPrefixCollection(PrefixTree tree) {
    this.tree = tree;
  }

  public void put(String key, Object value) {
    tree.put(key, value);
  }

  public void remove(String key, IPredicate<?> predicate) {
    tree.remove(key, predicate);
  }

  public List<Object> get(String key) {
    return tree.get(key);
  }

  public List<Object> getByPrefix(String prefix) {
    return tree.getByPrefix(prefix);
  }

  /** The values under every key that matches {@code pattern}, where '*' stands for any characters (each value once). */
  public List<Object> match(String pattern) {
    List<Object> result = new ArrayList<Object>();
    tree.match(PrefixTree.normalize(pattern), 0, result);
    return new ArrayList<Object>(new LinkedHashSet<Object>(result));
  }
}
