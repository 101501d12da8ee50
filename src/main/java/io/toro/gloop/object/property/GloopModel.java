package io.toro.gloop.object.property;

import io.toro.gloop.object.cursor.GloopCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of Gloop objects, its properties. As an array, its value
 * is the List or cursor of its elements; else its value is the model itself.
 */
public class GloopModel extends GloopObject {

    private List<GloopObject> properties = new ArrayList<GloopObject>();
    private boolean allowExtraProperties;
    private String reference;

    public GloopModel(boolean allowExtraProperties) {
        this(null, allowExtraProperties);
    }

    public GloopModel(String name, boolean allowExtraProperties) {
        super(name);
        this.allowExtraProperties = allowExtraProperties;
    }

    public List<GloopObject> getGloopProperties() {
        return properties;
    }

    /**
     * Adds each property, in place of the one of the same name; null is skipped.
     */
    public void setGloopProperties(GloopObject... gloopProperties) {
        for (GloopObject property : gloopProperties) {
            if (property == null) {
                continue;
            }
            GloopObject existing = getGloopProperty(property.getName());
            if (existing == null) {
                properties.add(property);
            } else {
                properties.set(properties.indexOf(existing), property);
            }
        }
    }

    public GloopObject getGloopProperty(String name) {
        for (GloopObject property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    /**
     * Puts a property of the name holding the value, in place of any of that name.
     */
    public void put(String name, Object value) {
        GloopObject property = new GloopObjectObject(name);
        property.setValue(value);
        setGloopProperties(property);
    }

    @Override
    public Object getValue() {
        return isArray() ? super.getValue() : this;
    }

    /**
     * As an array, sets the elements. Else copies the values of the given
     * model's properties into the properties of the same name, adding copies
     * of the others while extra properties are allowed; null empties each
     * property.
     */
    @Override
    public void setValue(Object value) {
        if (isArray()) {
            super.setValue(value);
        } else if (value == null) {
            for (GloopObject property : properties) {
                property.setValue(null);
            }
        } else {
            for (GloopObject other : ((GloopModel) value).getGloopProperties()) {
                GloopObject own = getGloopProperty(other.getName());
                if (own != null) {
                    own.setValue(other.getValue());
                } else if (allowExtraProperties) {
                    properties.add((GloopObject) other.clone());
                }
            }
        }
    }

    public void clear() {
        properties.clear();
    }

    /**
     * The number of elements when an array, else of properties.
     */
    public int size() {
        if (!isArray()) {
            return properties.size();
        }
        Object value = getValue();
        if (value instanceof GloopCursor) {
            return (int) ((GloopCursor) value).size();
        }
        return value == null ? 0 : ((List) value).size();
    }

    public boolean getAllowExtraProperties() {
        return allowExtraProperties;
    }

    public void setAllowExtraProperties(boolean allowExtraProperties) {
        this.allowExtraProperties = allowExtraProperties;
    }

    /**
     * The name of the model type this model stands for.
     */
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public Object clone() {
        GloopModel clone = (GloopModel) super.clone();
        clone.properties = new ArrayList<GloopObject>();
        for (GloopObject property : properties) {
            clone.properties.add((GloopObject) property.clone());
        }
        return clone;
    }

}
