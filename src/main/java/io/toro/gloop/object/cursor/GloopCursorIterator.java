package io.toro.gloop.object.cursor;

import java.util.Iterator;

/**
 * Iterates over the records of a cursor, closing it when they run out if asked.
 */
public class GloopCursorIterator implements Iterator {

    private final GloopCursor cursor;
    private final boolean closeAtEnd;

    public GloopCursorIterator(GloopCursor cursor, boolean closeAtEnd) {
        this.cursor = cursor;
        this.closeAtEnd = closeAtEnd;
    }

    @Override
    public boolean hasNext() {
        boolean hasNext = cursor.hasNext();
        if (!hasNext && closeAtEnd) {
            cursor.close();
        }
        return hasNext;
    }

    @Override
    public Object next() {
        cursor.nextRecord();
        return cursor.getValue();
    }

}
