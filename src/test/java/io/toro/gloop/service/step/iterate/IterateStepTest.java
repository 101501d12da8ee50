/*
 * Tests IterateStep by running it through GloopExecutionContext.invoke. Its children are ChildStep
 * lambdas that read and write variables by dotted path. The assertions show what an iteration puts
 * in scope: the input name stands for the current element, $gloopIndex for its position, and the
 * output name for the element being written. The tests cover lists, YAML cursors, in-place and
 * appended output, empty and disabled runs, nesting, failures, one-time warnings and cloning.
 */
package io.toro.gloop.service.step.iterate;

import static io.toro.gloop.object.GloopJsonOutput.toJsonString;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.cursor.yaml.GloopYamlInputCursor;
import io.toro.gloop.cursor.yaml.GloopYamlOutputCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopContextPath;
import io.toro.gloop.object.GloopJsonInput;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.service.step.Step;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class IterateStepTest {

    /**
     * A child step as a service author writes one: it runs an action on its context.
     */
    static class ChildStep extends Step {

        private final Consumer<ChildStep> action;
        /**
         * This field is set on each invoke, so get reads whichever variable model is current at
         * that moment.
         */
        private GloopExecutionContext context;

        ChildStep(Consumer<ChildStep> action) {
            this.action = action;
        }

        /**
         * indexes is null, so a list met along the path is never indexed and the path yields null.
         * items.name resolves only because, during an iteration, items holds the current element.
         */
        Object get(String path) {
            return getObjectAtPath(context, context.getCurrentVariableContext(), path.split("\\."), null);
        }

        @Override
        public Step invoke(GloopExecutionContext context) {
            this.context = context;
            action.accept(this);
            // Returning null finishes this child after one action, because
            // GloopExecutionContext.invoke only repeats a step while it returns another step.
            return null;
        }

    }

    private static GloopModel parse(String json) throws Exception {
        return (GloopModel) GloopJsonInput.buildGloopObjectFromJson(new StringReader(json));
    }

    private static IterateStep iterate(String input, String output, Step... children) {
        IterateStep step = new IterateStep();
        step.setInput(new GloopContextPath(input));
        if (output != null) {
            step.setOutput(new GloopContextPath(output));
        }
        for (Step child : children) {
            step.addChild(child);
        }
        return step;
    }

    private static GloopModel modelArray(String name, Object elements) {
        GloopModel array = new GloopModel(name, true);
        array.setArray(true);
        // array must be set first; otherwise GloopModel.setValue would cast the elements to a
        // model and copy its properties.
        array.setValue(elements);
        return array;
    }

    @Test
    void iteratesModelsIntoAnOutputArray() throws Exception {
        GloopModel variables = parse("{\"items\": [{\"name\": \"a\"}, {\"name\": \"b\"}]}");
        variables.setGloopProperties(modelArray("out", new ArrayList<Object>()));
        // For each element, out is a model to fill. Trace: element a at index 0 gives label a0,
        // and b at index 1 gives b1.
        ChildStep child = new ChildStep(step -> ((GloopModel) step.get("out")).put("label", step.get("items.name") + "" + step.get("$gloopIndex")));

        new GloopExecutionContext(variables).invoke(iterate("items", "out", child));

        assertEquals("{\"items\": [{\"name\": \"a\"},{\"name\": \"b\"}],\"out\": [{\"label\": \"a0\"},{\"label\": \"b1\"}]}",
                toJsonString(variables, false, false, false));
    }

    @Test
    void fillsTheOutputInPlaceReplacingOrAppending() throws Exception {
        GloopModel variables = parse("{\"names\": [\"ada\", \"alan\"], \"replaced\": [\"x\", \"y\", \"z\"], \"appended\": [\"x\"], \"lengths\": [0, 0]}");
        GloopExecutionContext context = new GloopExecutionContext(variables);
        // The $Gloop suffix makes get return the Gloop object itself instead of its value.
        // setValue on it writes the output at this position, and here the output is the input
        // list.
        context.invoke(iterate("names", "names", new ChildStep(step -> {
            ((GloopObject) step.get("names$Gloop")).setValue(step.get("names").toString().toUpperCase());
        })));
        // Two inputs run over three outputs, so positions 0 and 1 are replaced and z stays.
        context.invoke(iterate("names", "replaced", new ChildStep(step -> ((GloopObject) step.get("replaced$Gloop")).setValue(step.get("names")))));
        IterateStep append = iterate("names", "appended", new ChildStep(step -> ((GloopObject) step.get("appended$Gloop")).setValue(step.get("names"))));
        // With append set, the results go after the existing x instead of over it.
        append.setAppend(true);
        context.invoke(append);
        context.invoke(iterate("names", "lengths", new ChildStep(step -> ((GloopObject) step.get("lengths$Gloop")).setValue(new BigDecimal(step.get("names").toString().length())))));

        assertEquals("{\"names\": [\"ADA\",\"ALAN\"],\"replaced\": [\"ADA\",\"ALAN\",\"z\"],\"appended\": [\"x\",\"ADA\",\"ALAN\"],\"lengths\": [3,4]}",
                toJsonString(variables, false, false, false));
        // The list keeps the BigDecimal values that were set, not their JSON text.
        assertEquals(List.of(new BigDecimal(3), new BigDecimal(4)), variables.getGloopProperty("lengths").getValue());
    }

    @Test
    void iteratesAYamlCursorIntoAYamlCursorAndClosesBoth() throws Exception {
        AtomicBoolean inputClosed = new AtomicBoolean();
        // close is overridden to record that the iteration closed the input stream.
        InputStream stream = new ByteArrayInputStream("orders:\n  - id: 1\n  - id: 2\n".getBytes(UTF_8)) {
            @Override
            public void close() {
                inputClosed.set(true);
            }
        };
        GloopModel variables = new GloopModel(true);
        GloopExecutionContext context = new GloopExecutionContext(variables);
        StringWriter writer = new StringWriter();
        GloopYamlOutputCursor output = new GloopYamlOutputCursor(false, null, "  ", true, writer, context);
        variables.setGloopProperties(modelArray("orders", new GloopYamlInputCursor(List.of("orders"), stream, context)), modelArray("out", output));
        // Each cursor element is a model whose cursorRecord holds the record, hence this path. Ids
        // 1 and 2 give 2 and 4.
        ChildStep child = new ChildStep(step -> ((GloopModel) step.get("out")).put("double", ((BigDecimal) step.get("orders.cursorRecord.id")).multiply(new BigDecimal(2))));

        context.invoke(iterate("orders", "out", child));

        assertEquals("-\n  double: 2\n-\n  double: 4\n", writer.toString());
        assertTrue(inputClosed.get());
        assertTrue(output.isStopped());
    }

    @Test
    void runsNoChildOverAnEmptyInputOrWhenDisabled() throws Exception {
        GloopString empty = new GloopString("empty");
        empty.setArray(true);
        empty.setValue(new ArrayList<Object>());
        GloopModel variables = parse("{\"names\": [\"ada\"]}");
        variables.setGloopProperties(empty);
        List<Object> runs = new ArrayList<Object>();
        IterateStep disabled = iterate("names", null, new ChildStep(runs::add));
        disabled.setEnabled(false);

        GloopExecutionContext context = new GloopExecutionContext(variables);
        context.invoke(iterate("empty", null, new ChildStep(runs::add)));
        context.invoke(disabled);

        // runs::add records the child each time it runs, so an empty list shows that neither step
        // ran it.
        assertEquals(List.of(), runs);
    }

    @Test
    void runsANestedIterateAfreshForEachOuterElement() throws Exception {
        GloopModel variables = parse("{\"orders\": [{\"id\": 1, \"lines\": [{\"sku\": \"a\"}, {\"sku\": \"b\"}]}, {\"id\": 2, \"lines\": [{\"sku\": \"c\"}]}]}");
        List<String> seen = new ArrayList<String>();
        ChildStep child = new ChildStep(step -> seen.add(step.get("orders.id") + "" + step.get("orders.lines.sku") + step.get("$gloopIndex")));

        // The inner input path is read from the outer element. The inner $gloopIndex starts again
        // at 0 for each order, hence 2c0.
        new GloopExecutionContext(variables).invoke(iterate("orders", null, iterate("orders.lines", null, child)));

        assertEquals(List.of("1a0", "1b1", "2c0"), seen);
    }

    @Test
    void failsWithoutAnInputAndNamesAMissingOne() throws Exception {
        GloopModel variables = parse("{\"names\": [\"ada\"]}");
        GloopExecutionContext context = new GloopExecutionContext(variables);
        // Having no input path at all throws IllegalArgumentException. A path that names nothing
        // throws GloopException, as shown below.
        assertThrows(IllegalArgumentException.class, () -> context.invoke(new IterateStep()));

        IterateStep outer = iterate("names", null, new ChildStep(step -> { }), iterate("missing", null, new ChildStep(step -> { })));
        outer.setLabel("service");
        GloopException e = assertThrows(GloopException.class, () -> context.invoke(outer));
        // service:2 comes from getFileAndLineNumber: the failing iterate is the second child of
        // the step labelled service.
        assertEquals("Input object missing cannot be found at service:2", e.getMessage());
    }

    @Test
    void warnsOnceWhenTheOutputIsNotAnArrayAndStillRunsTheChildren() throws Exception {
        GloopModel variables = parse("{\"names\": [\"ada\", \"alan\"], \"single\": \"x\"}");
        GloopExecutionContext context = new GloopExecutionContext(variables);
        List<Object> runs = new ArrayList<Object>();
        IterateStep step = iterate("names", "single", new ChildStep(runs::add));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped so the warning text can be counted, and it is restored in finally
        // even if a run fails.
        System.setErr(new PrintStream(log, true));
        try {
            context.invoke(step);
            // The same step runs twice on one context. invoke drops its step properties, so the
            // children run again, but the warning kept for the step stays, so nothing is logged a
            // second time.
            context.invoke(step);
        } finally {
            System.setErr(err);
        }
        assertEquals(4, runs.size());
        // split with limit -1 keeps trailing empty parts, so the part count minus one equals how
        // often the text occurs.
        assertEquals(1, log.toString().split("output object is not an array", -1).length - 1, log.toString());
    }

    @Test
    void describesAndClonesItself() {
        IterateStep step = iterate("items", "out", new ChildStep(s -> { }));
        step.setAppend(true);
        assertEquals("Iterate over items - out with append", step.treeString());
        // label and enabled come first from Step, followed by the properties IterateStep adds.
        assertEquals(List.of("label", "enabled", "append", "input", "output"), step.stepProperties());

        IterateStep clone = (IterateStep) step.clone();
        assertEquals(step.treeString(), clone.treeString());
        // The clone has its own paths, and through NestableExpressionStep.clone it also has a new
        // list of cloned children.
        assertNotSame(step.getInput(), clone.getInput());
        assertNotSame(step.getOutput(), clone.getOutput());
        assertNotSame(step.getChildren(), clone.getChildren());
        assertNotSame(step.getChildren().get(0), clone.getChildren().get(0));
    }

}
