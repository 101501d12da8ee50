/*
 * Puts two array properties in a root variable model: orders reads through a YAML input cursor on
 * the file in args[0], and labels holds an empty list. It then runs an Iterate step from orders to
 * labels, with LabelStep as its child. Afterwards, the list that labels holds is printed as YAML
 * records and then as JSON, through one writer.
 */
import io.toro.gloop.cursor.yaml.GloopYamlInputCursor;
import io.toro.gloop.cursor.yaml.GloopYamlOutputCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopContextPath;
import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.iterate.IterateStep;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the orders of the YAML file named on the command line, makes a label
 * of each with an Iterate step, and prints the labels as YAML and as JSON.
 */
public class IterateOrders {

    /**
     * The Iterate step's child: puts the label of the current order into the output.
     */
    static class LabelStep extends Step {

        @Override
        public Step invoke(GloopExecutionContext context) {
            GloopModel variables = context.getCurrentVariableContext();
            Object index = getObjectAtPath(context, variables, new String[] {"$gloopIndex"}, null);
            Object customer = getObjectAtPath(context, variables, new String[] {"orders", "cursorRecord", "customer"}, null);
            Object total = getObjectAtPath(context, variables, new String[] {"orders", "cursorRecord", "total"}, null);
            // A labels value that is not a model fails this cast, and a null one fails at put
            // below.
            GloopModel label = (GloopModel) getObjectAtPath(context, variables, new String[] {"labels"}, null);
            label.put("line", index);
            // A missing customer makes toString throw; customer acme with total 12.5 gives ACME
            // owes 12.5.
            label.put("text", customer.toString().toUpperCase() + " owes " + total);
            // Null tells the context that this step is done, so it runs once per invoke.
            return null;
        }

    }

    public static void main(String[] args) throws Exception {
        GloopModel variables = new GloopModel(true);
        try (GloopExecutionContext context = new GloopExecutionContext(variables)) {
            GloopModel orders = new GloopModel("orders", true);
            // setArray must come before setValue, because a non-array model would treat the cursor
            // as a model to copy and fail the cast.
            orders.setArray(true);
            orders.setValue(new GloopYamlInputCursor(Arrays.asList("orders"), args[0], context));
            GloopModel labels = new GloopModel("labels", true);
            labels.setArray(true);
            labels.setValue(new ArrayList<Object>());
            variables.setGloopProperties(orders, labels);

            IterateStep iterate = new IterateStep();
            iterate.setInput(new GloopContextPath("orders"));
            iterate.setOutput(new GloopContextPath("labels"));
            iterate.addChild(new LabelStep());
            context.invoke(iterate);

            // A PrintWriter over System.out does not flush itself, so output appears only at the
            // flush below, which also leaves System.out open.
            PrintWriter out = new PrintWriter(System.out);
            GloopYamlOutputCursor yaml = new GloopYamlOutputCursor(true, "labels", "  ", false, out, context);
            for (Object label : (ArrayList<?>) labels.getValue()) {
                yaml.setValue(label);
                yaml.append();
            }
            yaml.close();
            GloopJsonOutput.toJson(labels, out, true, false, true);
            out.println();
            out.flush();
        }
    }

}
