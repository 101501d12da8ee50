package io.toro.gloop.object.property;

/**
 * A Gloop object holding a value of any type.
 */
public class GloopObjectObject extends GloopObject {

    public GloopObjectObject(String name) {
        super(name);
    }

}
