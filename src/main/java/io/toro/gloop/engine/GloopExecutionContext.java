package io.toro.gloop.engine;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.service.step.Step;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The state of one run of a Gloop service: its stack of variable models,
 * the properties of the steps running, and what is closed when it ends.
 */
public class GloopExecutionContext implements Closeable {

    private final Deque<GloopModel> variableContexts = new ArrayDeque<GloopModel>();
    private final Map<Step, Map<String, Object>> stepProperties = new HashMap<Step, Map<String, Object>>();
    private final Map<Step, Set<String>> warnings = new HashMap<Step, Set<String>>();
    private final List<Closeable> closeables = new ArrayList<Closeable>();

    public GloopExecutionContext(GloopModel variables) {
        variableContexts.push(variables);
    }

    /**
     * Runs the step: invokes it until it returns null, running each step it
     * returns the same way before invoking it again.
     */
    public void invoke(Step step) throws Exception {
        step.prepareContextModel(this);
        for (Step next = step.invoke(this); next != null; next = step.invoke(this)) {
            invoke(next);
        }
        step.cleanContextModel(this);
        stepProperties.remove(step);
    }

    public GloopModel getCurrentVariableContext() {
        return variableContexts.peek();
    }

    public void pushVariableContext(GloopModel variables) {
        variableContexts.push(variables);
    }

    public GloopModel popVariableContext() {
        return variableContexts.pop();
    }

    public Object getStepProperty(Step step, String name, Object defaultValue) {
        return stepProperties.getOrDefault(step, Collections.<String, Object>emptyMap()).getOrDefault(name, defaultValue);
    }

    public void putStepProperty(Step step, String name, Object value) {
        stepProperties.computeIfAbsent(step, s -> new HashMap<String, Object>()).put(name, value);
    }

    /**
     * Logs the message the first time the step warns with the key.
     */
    public void warnOnce(Step step, Logger logger, String key, String message) {
        if (warnings.computeIfAbsent(step, s -> new HashSet<String>()).add(key)) {
            logger.warn(message);
        }
    }

    public void addCloseable(Closeable closeable) {
        closeables.add(closeable);
    }

    @Override
    public void close() throws IOException {
        for (Closeable closeable : closeables) {
            closeable.close();
        }
    }

}
