package io.toro.gloop.service.step.nestable;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.Step;

import java.util.ArrayList;
import java.util.List;

/**
 * A step that runs its children in turn, in a variable scope of its own.
 */
public abstract class NestableExpressionStep extends Step {

    private List<Step> children = new ArrayList<Step>();

    public void addChild(Step child) {
        child.setParent(this);
        children.add(child);
    }

    public List<Step> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Returns the child at the step property "lineNumber" and moves it on;
     * null after the last child.
     */
    @Override
    public Step invoke(GloopExecutionContext context) throws Exception {
        int lineNumber = (Integer) context.getStepProperty(this, "lineNumber", 0);
        if (lineNumber >= children.size()) {
            return null;
        }
        context.putStepProperty(this, "lineNumber", lineNumber + 1);
        return children.get(lineNumber);
    }

    /**
     * Pushes a new variable model holding the current one's properties, so
     * that what the children put stays in this step's scope.
     */
    @Override
    public void prepareContextModel(GloopExecutionContext context) {
        GloopModel scope = new GloopModel(true);
        scope.setGloopProperties(context.getCurrentVariableContext().getGloopProperties().toArray(new GloopObject[0]));
        context.pushVariableContext(scope);
    }

    /**
     * Pops and returns this step's variable model.
     */
    @Override
    public GloopModel cleanContextModel(GloopExecutionContext context) {
        return context.popVariableContext();
    }

    @Override
    public List<String> stepProperties() {
        List<String> properties = super.stepProperties();
        properties.add("expression");
        properties.add("evaluate");
        return properties;
    }

    @Override
    public Object clone() {
        NestableExpressionStep clone = (NestableExpressionStep) super.clone();
        clone.children = new ArrayList<Step>();
        for (Step child : children) {
            clone.addChild((Step) child.clone());
        }
        return clone;
    }

}
