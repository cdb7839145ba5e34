/*
 * Lazily decodes a stream of ids written by EntityIdsSerializer, such as the output of
 * OrderedIssuesIterable.dump or move, and stops when a decoded value is -1.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class OrderedLongIterable implements Iterable<Long> {
    /**
     * Every iterator shares this stream, so it is read once: a second iterator continues where the
     * first stopped. A null stream yields nothing.
     */
    private InputStream is;

    public OrderedLongIterable(InputStream order) {
        is = order;
    }

    @Override
    public Iterator<Long> iterator() {
        return is == null ? Collections.EMPTY_LIST.iterator() : new Iterator<Long>() {
            private long next;
            private boolean read;

            @Override
            public boolean hasNext() {
                try {
                    // The read flag caches one decoded value, so repeated hasNext calls do not
                    // consume the stream; next clears the flag.
                    if (!read) {
                        next = EntityIdsSerializer.deserializeId(is);
                        read = true;
                    }
                    return next != -1;
                } catch (IOException e) {
                    throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OrderedLongIterable.Error_while_decoding_issues_order", new Object[0]), e);
                }
            }

            @Override
            public Long next() {
                hasNext();
                read = false;
                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
