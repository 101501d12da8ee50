package io.toro.gloop.object;

/**
 * A dotted path to a Gloop object among a service's variables, e.g. "order.lines".
 */
public class GloopContextPath {

    private String[] path;

    public GloopContextPath() {
    }

    public GloopContextPath(String path) {
        this.path = path.split("\\.");
    }

    /**
     * The path's elements, or null when unset.
     */
    public String[] getPath() {
        return path;
    }

    @Override
    public String toString() {
        return String.join(".", path);
    }

    @Override
    public Object clone() {
        GloopContextPath clone = new GloopContextPath();
        clone.path = path;
        return clone;
    }

}
