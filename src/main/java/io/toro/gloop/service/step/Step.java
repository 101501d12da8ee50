package io.toro.gloop.service.step;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.nestable.NestableExpressionStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A step of a Gloop service, run by GloopExecutionContext.invoke.
 */
public abstract class Step implements Cloneable {

    private String label;
    private boolean enabled = true;
    private NestableExpressionStep parent;

    /**
     * Runs the step, or its next part.
     *
     * @return the next step to run before this one is invoked again, or null when done
     */
    public abstract Step invoke(GloopExecutionContext context) throws Exception;

    /**
     * Called before the step is first invoked.
     */
    public void prepareContextModel(GloopExecutionContext context) {
    }

    /**
     * Called after the step is done; returns the variable model it leaves, if any.
     */
    public GloopModel cleanContextModel(GloopExecutionContext context) {
        return null;
    }

    public List<String> stepProperties() {
        return new ArrayList<String>(Arrays.asList("label", "enabled"));
    }

    protected Object getObjectAtPath(GloopExecutionContext context, GloopModel variables, String[] path, int[] indexes) {
        return getObjectAtPath(context, variables, path, indexes, false);
    }

    /**
     * Walks the path through the models by name and returns the value of its
     * last element, or the Gloop object itself where the element ends in
     * "$Gloop"; null when an element is missing, unless create makes it a model.
     * indexes[i] picks an element where element i is a list.
     */
    protected Object getObjectAtPath(GloopExecutionContext context, GloopModel variables, String[] path, int[] indexes, boolean create) {
        Object current = variables;
        for (int i = 0; i < path.length; i++) {
            if (!(current instanceof GloopModel)) {
                return null;
            }
            String name = StringUtils.removeEnd(path[i], "$Gloop");
            GloopObject object = ((GloopModel) current).getGloopProperty(name);
            if (object == null && create) {
                object = new GloopModel(name, true);
                ((GloopModel) current).setGloopProperties(object);
            } else if (object == null) {
                return null;
            }
            current = path[i].endsWith("$Gloop") ? object : object.getValue();
            if (current instanceof List && indexes != null && i < indexes.length) {
                current = ((List) current).get(indexes[i]);
            }
        }
        return current;
    }

    /**
     * Where the step stands: the root step's label, then its places among
     * its parents' children, e.g. "orders:2.1".
     */
    public String getFileAndLineNumber() {
        String places = "";
        Step step = this;
        while (step.parent != null) {
            int place = step.parent.getChildren().indexOf(step) + 1;
            places = places.isEmpty() ? String.valueOf(place) : place + "." + places;
            step = step.parent;
        }
        return StringUtils.defaultIfEmpty(step.label, step.getClass().getSimpleName()) + ":" + places;
    }

    public String treeString() {
        return StringUtils.defaultIfEmpty(label, getClass().getSimpleName());
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setParent(NestableExpressionStep parent) {
        this.parent = parent;
    }

}
