/*
 * Base for write-only cursors: hasNext returns false, nextRecord throws and the iterator is empty,
 * while the value, size and stopped flag are plain fields for subclasses. Given a non-null
 * context, the cursor is registered to be closed when that context closes.
 */
package io.toro.gloop.object.cursor;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A cursor that is only written to: each append writes the value set.
 * It is closed with the context it is given.
 */
public abstract class AbstractOutputCursor implements GloopCursor {

    private Object value;
    private long size;
    private boolean stopped;

    protected AbstractOutputCursor(GloopModel value, GloopExecutionContext context) {
        this.value = value;
        // With a null context, nothing closes the cursor unless the caller does.
        if (context != null) {
            context.addCloseable(this);
        }
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public void nextRecord() {
        throw new NoSuchElementException("An output cursor has no records to read");
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * size and getSize read the same field, which stays 0 unless setSize is called.
     */
    @Override
    public long size() {
        return size;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }

}
