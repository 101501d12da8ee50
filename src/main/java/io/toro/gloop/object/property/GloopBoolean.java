package io.toro.gloop.object.property;

/**
 * A Gloop object holding a Boolean.
 */
public class GloopBoolean extends GloopObject {

    public GloopBoolean(String name) {
        super(name);
    }

    public GloopBoolean(String name, boolean value) {
        super(name);
        setValue(value);
    }

}
