package io.toro.gloop.object.cursor;

import java.io.Closeable;

/**
 * A stream of records, read one at a time (hasNext, nextRecord, getValue)
 * or written one at a time (setValue, append).
 */
public interface GloopCursor extends Iterable, Closeable {

    boolean hasNext();

    /**
     * Reads the next record; getValue then returns it.
     */
    void nextRecord();

    Object getValue();

    void setValue(Object value);

    /**
     * Writes the value set as the next record.
     */
    void append();

    /**
     * The number of records, or -1 when not known.
     */
    long size();

    @Override
    void close();

}
