/*
 * Holds a BigDecimal; parsed text keeps its scale, so 3.50 stays 3.50, and unparsable text throws
 * NumberFormatException.
 */
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/**
 * A Gloop object holding a BigDecimal.
 */
public class GloopBigDecimal extends GloopObject {

    public GloopBigDecimal(String name) {
        super(name);
    }

    public GloopBigDecimal(String name, String value) {
        super(name);
        setValue(new BigDecimal(value));
    }

}
