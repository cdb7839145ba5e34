// Stand-in for the MPS runtime (jetbrains.mps.parser.runtime.prefixTree): a case-insensitive prefix tree of names (keywords) to values,
// for exact lookup and for completion by prefix.
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class PrefixTree {
  private final TreeMap<Character, PrefixTree> children = new TreeMap<Character, PrefixTree>();
  private final List<Object> values = new ArrayList<Object>();

  public void put(String key, Object value) {
    PrefixTree node = this;
    for (char c : normalize(key).toCharArray()) node = node.children.computeIfAbsent(c, k -> new PrefixTree());
    node.values.add(value);
  }

  /** Removes the values under exactly {@code key} that {@code predicate} matches. */
  @SuppressWarnings("unchecked")
  public void remove(String key, IPredicate<?> predicate) {
    PrefixTree node = find(key);
    if (node != null) node.values.removeIf(((IPredicate<Object>) predicate)::matches);
  }

  /** The values under exactly {@code key}. */
  public List<Object> get(String key) {
    PrefixTree node = find(key);
    return node == null ? new ArrayList<Object>() : new ArrayList<Object>(node.values);
  }

  /** The values under every key that starts with {@code prefix}, in key order. */
  public List<Object> getByPrefix(String prefix) {
    List<Object> result = new ArrayList<Object>();
    PrefixTree node = find(prefix);
    if (node != null) node.collect(result);
    return result;
  }

  PrefixTree find(String key) {
    PrefixTree node = this;
    for (char c : normalize(key).toCharArray()) {
      node = node.children.get(c);
      if (node == null) return null;
    }
    return node;
  }

  void collect(List<Object> result) {
    result.addAll(values);
    for (PrefixTree child : children.values()) child.collect(result);
  }

  /** Collects the values under every key that matches {@code pattern} from position {@code i} on ('*' = any characters). */
  void match(String pattern, int i, List<Object> result) {
    if (i == pattern.length()) {
      result.addAll(values);
    } else if (pattern.charAt(i) == '*') {
      match(pattern, i + 1, result);
      for (PrefixTree child : children.values()) child.match(pattern, i, result);
    } else {
      PrefixTree child = children.get(pattern.charAt(i));
      if (child != null) child.match(pattern, i + 1, result);
    }
  }

  static String normalize(String key) {
    return key.toLowerCase(Locale.ROOT);
  }
}
