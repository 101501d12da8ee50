package io.toro.gloop.object.property;

/**
 * A Gloop object holding a String.
 */
public class GloopString extends GloopObject {

    public GloopString(String name) {
        super(name);
    }

    public GloopString(String name, String value) {
        super(name);
        setValue(value);
    }

}
