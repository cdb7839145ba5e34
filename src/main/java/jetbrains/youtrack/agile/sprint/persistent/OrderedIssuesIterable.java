/*
 * Holds issues in a manual order followed by id order, and writes orders out as serialized id
 * streams. The constructor seeds a map with the ordered ids and null values. add fills a map slot
 * when the item's id is seeded, and otherwise puts the item into a sorted set. Iteration walks the
 * filled map slots in seeded order, then the sorted set. dump, removeFromOrder and the static move
 * emit ids through EntityIdsSerializer, and OrderedLongIterable reads such a stream back.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.charisma.persistent.IEntityContainer;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderedIssuesIterable<T extends IEntityContainer> implements Iterable<T> {
    /**
     * Counts calls to add, not distinct entries: adding a seeded id twice replaces its map value
     * but counts twice.
     */
    private int size;
    /**
     * When set, wrapped entities are stored and rebuilt through this function on every read; when
     * null, items are stored as given.
     */
    @Nullable
    private final _FunctionTypes._return_P1_E0<? extends T, ? super Entity> toEntityContainer;
    /**
     * Keys keep the constructor's order, and a null value marks an id that has no item yet; the
     * map stays null when the sort order is empty.
     */
    private Map<Long, Object> myManuallySortedItems;
    /**
     * Items whose id is not seeded, ordered by IssueByIdComparator for plain items or by Entity
     * natural order when entities are stored.
     */
    private SortedSet mySortedByIdItems;
    private boolean myHasMore;

    public OrderedIssuesIterable(@NotNull Iterable<Long> sortOrder) {
        this(sortOrder, null);
    }

    public OrderedIssuesIterable(@NotNull Iterable<Long> sortOrder, @Nullable _FunctionTypes._return_P1_E0<? extends T, ? super Entity> toEntityContainer) {
        this.toEntityContainer = toEntityContainer;
        for (Long id : Sequence.fromIterable(sortOrder)) {
            // The map is created on the first id only, so every later use checks it for null.
            if (getManuallySortedItems() == null) {
                setManuallySortedItems(new LinkedHashMap<Long, Object>());
            }
            getManuallySortedItems().put(id, null);
        }
    }

    public void add(T item) {
        long issueLocalId = item.getEntityLocalId();
        // Only ids seeded by the constructor take a manual slot; e.g. with order [7, 3], adding
        // item 3 fills its slot, while adding 5 goes to the sorted set.
        if (getManuallySortedItems() != null && getManuallySortedItems().containsKey(issueLocalId)) {
            getManuallySortedItems().put(issueLocalId, toEntityOrValue(item));
        } else {
            if (getSortedByIdItems() == null) {
                setSortedByIdItems(this.toEntityContainer == null ? new TreeSet<T>(IssueByIdComparator.COMPARATOR) : new TreeSet<Entity>());
            }
            getSortedByIdItems().add(toEntityOrValue(item));
        }
        size++;
    }

    public int size(){
        return size;
    }

    public boolean isEmpty(){
        return size<=0;
    }

    /**
     * Ids that are not in the manual order are ignored; the rest of the order is returned as a
     * serialized stream.
     */
    public InputStream removeFromOrder(Iterable<Long> ids) {
        if (getManuallySortedItems() != null) {
            for (Long id : ids) {
                getManuallySortedItems().remove(id);
            }
        }
        return dump();
    }

    /**
     * Writes every seeded id in map order, whether or not it was filled; with no manual order the
     * stream is empty. The 9-byte array is scratch space reused by each serializeId call.
     */
    public InputStream dump() {
        ByteArrayOutputStream newWorldOrder = new ByteArrayOutputStream();
        byte[] buf = new byte[9];
        if (getManuallySortedItems() != null) {
            for (Long entityLocalId : getManuallySortedItems().keySet()) {
                try {
                    EntityIdsSerializer.serializeId(entityLocalId, newWorldOrder, buf);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return new ByteArrayInputStream(newWorldOrder.toByteArray());
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator() {
            private Iterator manuallySortedItemsIterator = getManuallySortedItems() == null ? null : getManuallySortedItems().values().iterator();
            private Iterator sortedByUpdatedItemsIterator = getSortedByIdItems() ==null? null : getSortedByIdItems().iterator();

            @Override
            public boolean hasNext() {
                // A pending item from an earlier call is kept, so repeated hasNext calls consume
                // nothing.
                if (item != null) {
                    return true;
                }
                if (manuallySortedItemsIterator != null) {
                    // Skips null slots, which are seeded ids that never received an item.
                    while (manuallySortedItemsIterator.hasNext() && item == null) {
                        item = toValue(manuallySortedItemsIterator.next());
                    }
                    // Dropping the exhausted iterator stops later calls from rescanning the map
                    // and lets them fall through to the sorted set.
                    if (item == null) {
                        manuallySortedItemsIterator = null;
                    }
                }
                if (item == null && sortedByUpdatedItemsIterator != null && sortedByUpdatedItemsIterator.hasNext()) {
                    item = toValue(sortedByUpdatedItemsIterator.next());
                }
                return item != null;
            }

            private T item;

            @Override
            public T next() {
                // Loads item through hasNext, then clears it so the following call advances.
                hasNext();
                T next = item;
                item = null;
                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Produces the stored form of an item, either the item itself or its wrapped Entity; toValue
     * reverses this.
     */
    public Object toEntityOrValue(T value) {
        if (value == null) {
            return null;
        }
        return this.toEntityContainer == null ? value : value.getWrappedEntity();
    }

    public T toValue(Object o) {
        if (o == null) {
            return null;
        }
        return (T) (this.toEntityContainer == null ? o : this.toEntityContainer.invoke((Entity) o));
    }

    public Map<Long, Object> getManuallySortedItems() {
        return myManuallySortedItems;
    }

    private void setManuallySortedItems(Map<Long, Object> value) {
        myManuallySortedItems = value;
    }

    public SortedSet getSortedByIdItems() {
        return mySortedByIdItems;
    }

    private void setSortedByIdItems(SortedSet value) {
        mySortedByIdItems = value;
    }

    public boolean getHasMore() {
        return myHasMore;
    }

    private void setHasMore(boolean value) {
        myHasMore = value;
    }
    /**
     * Builds a new order placing issueLocalId right after prevIssueId, or first when prevIssueId
     * is null, because null maps to -1, the tracker's start value. Ids from existingOrder are
     * copied, skipping the moved issue and, when strict, ids absent from sortedById. Example:
     * existingOrder [5, 7, 9], sortedById [3, 5, 7, 9], moving 9 after 5 writes 5, then 9 before
     * 7, then skips 9, giving [5, 9, 7].
     */
    public static InputStream move(final long issueLocalId, @Nullable Long prevIssueId, @NotNull final Iterable<Long> existingOrder, @NotNull Iterable<Long> sortedById, final boolean strict) {
        final long prevLocalId = prevIssueId == null ? -1 : prevIssueId;
        prevIssueId = prevIssueId == null ? -1 : prevIssueId;
        final LinkedHashSet<Long> issueIds = new LinkedHashSet<Long>();
        for (Long entityId : Sequence.fromIterable(sortedById)) {
            issueIds.add(entityId);
        }

        final ByteArrayOutputStream newWorldOrder = new ByteArrayOutputStream();
        final byte[] buf = new byte[9];
        try {
            long _prevIssueLocalId = -1;
            boolean saved = false;
            for (Long id : Sequence.fromIterable(existingOrder)) {
                // remove runs before the other tests, so every id of existingOrder leaves issueIds
                // even when skipped, leaving only ids not yet ordered.
                if (!issueIds.remove(id) && strict || issueLocalId == id) {
                    continue;
                }
                if (_prevIssueLocalId == prevLocalId) {
                    EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf);
                    saved = true;

                }
                EntityIdsSerializer.serializeId(id, newWorldOrder, buf);
                _prevIssueLocalId = id;
            }
            // Reached when prevIssueId was not matched, or was the last id written. Leftover
            // sortedById ids are appended until the spot after prevIssueId, where the moved issue
            // goes and the loop stops, so later leftovers are not written.
            if (!saved) {
                for (Long l : issueIds) {
                    long id = l;
                    if (issueLocalId == id) {
                        continue;
                    }
                    if (_prevIssueLocalId == prevIssueId) {
                        EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf);
                        saved = true;
                        break;
                    }
                    EntityIdsSerializer.serializeId(id, newWorldOrder, buf);
                    _prevIssueLocalId = id;
                }
            }
            // If prevIssueId never matched, the moved issue ends the order.
            if (!saved) {
                EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new ByteArrayInputStream(newWorldOrder.toByteArray());
    }
}
