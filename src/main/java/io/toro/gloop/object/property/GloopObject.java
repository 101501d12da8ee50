package io.toro.gloop.object.property;

import io.toro.gloop.object.GloopObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A named value of a Gloop service: a single value, or an array of values
 * when isArray is set. The name is the alias made a legal identifier.
 */
public abstract class GloopObject implements Cloneable {

    private final String alias;
    private final String name;
    private Object value;
    private boolean array;

    protected GloopObject(String alias) {
        this.alias = alias;
        this.name = GloopObjectUtils.sanitiseObjectName(alias);
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    /**
     * No object built here is required; its value may be left out when null.
     */
    public boolean isRequired() {
        return false;
    }

    /**
     * The value as given in the format, e.g. "json".
     */
    public Object getFormattedValue(String format) {
        return getValue();
    }

    /**
     * Appends an element to the array value.
     */
    public void leftShift(Object element) {
        if (value == null) {
            value = new ArrayList<Object>();
        }
        ((List<Object>) value).add(element);
    }

    @Override
    public Object clone() {
        try {
            GloopObject clone = (GloopObject) super.clone();
            if (array && value instanceof List) {
                clone.value = new ArrayList<Object>((List<Object>) value);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
