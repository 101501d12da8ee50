package io.toro.gloop.service.step.iterate;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopContextPath;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.nestable.NestableExpressionStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;
import org.codehaus.groovy.runtime.StringGroovyMethods;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step that iterates over an array value, optionally creating an output
 * array value.
 */
public class IterateStep extends NestableExpressionStep {

    @Override
    public List<String> stepProperties() {
        // Adds the iterate settings and removes the inherited expression settings, which this step
        // does not use.
        List<String> tempProps = DefaultGroovyMethods.plus(super.stepProperties(),
            new ArrayList<String>(Arrays.asList("append", "input", "output")));
        return DefaultGroovyMethods.minus(tempProps, new ArrayList<String>(Arrays.asList("expression", "evaluate")));
    }

    /**
     * Holds the useful calculations for the Iterator pattern.  Creates
     * a reference to the output array, and stores "outputObject" in
     * context.  Next, "outputArray" is set to the boolean value of
     * whether the output object has its "isArray" set to true.  Finally
     * if "outputObject" and "inputObject" aren't the same object,
     * "outputElements" is set to the output object's "value".  If
     * these two are the same object, the ready-to-be-appended input
     * elements are stored in "outputElements".  Logs a warning once if
     * the output object is neither an array nor the input object.
     */
    protected Object prepareOutputModel(GloopExecutionContext context, Object inputElements, GloopObject inputObject) {
        // Stays null when no output path is set, and appendOutputElement then does nothing.
        Object outputElements = null;
        if (output != null && output.getPath() != null && output.getPath().length > 0) {
            String[] pathElements = output.getPath().clone();
            // Appending "$Gloop" to the last path element makes the lookup return the GloopObject
            // wrapper rather than its plain value. The path is cloned first so the step's own
            // output path stays unchanged.
            pathElements[pathElements.length-1] = pathElements[pathElements.length-1] + "$Gloop";
            Object tempOutput = getObjectAtPath(context, context.getCurrentVariableContext(), pathElements, null, false);
            if (tempOutput != null && tempOutput instanceof GloopObject) {
                GloopObject outputObject = (GloopObject) tempOutput;
                // When output is the input object itself, results are written back into the input
                // elements. Any other output must be an array, and its existing value receives the
                // results.
                if (outputObject.isArray() || inputObject.equals(outputObject)) {
                    outputElements = inputElements;
                    if (!outputObject.equals(inputObject)) {
                        outputElements = outputObject.getValue();
                    }
                    context.putStepProperty(this, "outputObject", outputObject);
                    context.putStepProperty(this, "outputArray", outputObject.isArray());
                    context.putStepProperty(this, "outputElements", outputElements);

                    // The output object holds one element during each pass. The array flag and
                    // value are restored in cleanContextModel.
                    if (!outputObject.equals(inputObject)) {

                        // the array flag and value are restored in cleanContextModel
                        outputObject.setArray(false);

                        // a model gets a cloned value to be filled on each iteration
                        if (outputObject instanceof GloopModel) {
                            GloopObject tempOut = (GloopObject) outputObject.clone();
                            outputObject.setValue(tempOut);
                        }

                    }
                }
                else {
                    // Logged once for this step rather than on every entry.
                    context.warnOnce(this, logger, "outputNotArray", "Iterate step output object is not an array at " + getFileAndLineNumber());
                }
            }
        }
        return outputElements;
    }

    /**
     * Stores the current output value at index in a list, or appends it to a cursor, then empties
     * the output object.
     */
    protected void appendOutputElement(Object outputElements, GloopObject outputObject, int index) {
        // replace the element at the index, or append the current output value
        if (outputElements != null) {
            GloopObject temp = (GloopObject) outputObject.clone();
            temp.setValue(outputObject.getValue());
            if (outputElements instanceof List) {
                // Without append, the element at index is replaced while the list is long enough.
                // For a 3-element output, index 1 overwrites slot 1 and index 3 adds a fourth.
                // With append, every result is added, so 3 existing elements and 2 passes give 5.
                if (!append && ((List) outputElements).size() > index) {
                    ((List) outputElements).set(index, temp.getValue());
                }
                else {
                    ((List) outputElements).add(temp.getValue());
                }
            }
            else if (outputElements instanceof GloopCursor) {
                ((GloopCursor)outputElements).setValue(outputObject);
                ((GloopCursor)outputElements).append();
            }

            // Clearing the output object means the next pass begins with no value left from this
            // one.
            outputObject.setValue( null );
        }
    }

    /**
     * Undoes the single-element setup done in invoke before the superclass cleans its own state.
     */
    public GloopModel cleanContextModel(GloopExecutionContext context) {
        GloopObject inputObject = (GloopObject)context.getStepProperty(this, "inputObject", null);
        GloopObject outputObject = (GloopObject)context.getStepProperty(this, "outputObject", null);
        Boolean inputArray = (Boolean)context.getStepProperty(this, "inputArray", false);
        Boolean outputArray = (Boolean)context.getStepProperty(this, "outputArray", false);
        Object inputElements = context.getStepProperty(this, "inputElements", null);
        Object outputElements = context.getStepProperty(this, "outputElements", null);

        // invoke switches both objects to single-element mode. Restoring the flag and the saved
        // elements here gives the paths their arrays back. The false defaults skip objects that
        // were never set up.
        if (inputArray && inputObject != null) {
            inputObject.setArray(true);
            inputObject.setValue(inputElements);
        }
        if (outputArray && outputObject != null) {
            outputObject.setArray(true);
            outputObject.setValue(outputElements);
        }

        //close the stream if these are cursors
        try {
            // Cursors are closed only when the matching flag is true. A failure while closing is
            // swallowed so the superclass cleanup below still runs.
            if (inputElements instanceof GloopCursor && closeInputCursor) {
                ((GloopCursor)inputElements).close();
            }
            if (outputElements instanceof GloopCursor && closeOutputCursor) {
                ((GloopCursor)outputElements).close();
            }
        }
        catch (Exception ex) {
            // not much we can do
        }

        return super.cleanContextModel(context);
    }

    /*
     * Iterate over an array and place the current value into an object and
     * run the child activity.
     */
    public Step invoke(GloopExecutionContext context) throws Exception {
        // A missing input path fails here, before any state is touched.
        if (input == null || input.getPath() == null || input.getPath().length == 0) {
            throw new IllegalArgumentException("Iterate step at line " + getFileAndLineNumber() + " has no input array set");
        }

        // Without children, or when disabled, the step does nothing and returns null.
        if (input != null && hasChildren() && getEnabled()) {
            GloopObject inputObject = (GloopObject)context.getStepProperty(this, "inputObject", null);
            GloopObject outputObject = (GloopObject)context.getStepProperty(this, "outputObject", null);
            Object inputElements = context.getStepProperty(this, "inputElements", null);
            Object outputElements = context.getStepProperty(this, "outputElements", null);
            // Loop state is kept in context step properties, not fields, so the same step instance
            // can be entered again and resume. A null inputObject marks the first entry, and index
            // starts at 0.
            Integer index = (Integer)context.getStepProperty(this, "index", 0);
            if (inputObject == null) {
                // first time through, need to set up input
                String[] pathElements = input.getPath().clone();
                // The input path gets the same "$Gloop" suffix as the output. The cloned array
                // keeps the configured input path intact across entries.
                pathElements[pathElements.length-1] = pathElements[pathElements.length-1] + "$Gloop";
                Object foundObject = getObjectAtPath(context, context.getCurrentVariableContext(), pathElements, new int[0]);
                if (foundObject instanceof GloopObject) {
                    inputObject = (GloopObject)foundObject;
                    if (inputObject.isArray()) {
                        inputElements = inputObject.getValue();
                    }
                    else if (inputObject.getValue() != null) {
                        // A non-array, non-null value is wrapped as a one-element list, so a
                        // single value is iterated once.
                        inputElements = new ArrayList(Arrays.asList(inputObject.getValue()));
                    }
                    if (inputElements != null) {

                        context.putStepProperty(this, "inputObject", inputObject);
                        context.putStepProperty(this, "inputArray", inputObject.isArray());
                        context.putStepProperty(this, "inputElements", inputElements);

                        // the input object holds one element at a time; cleanContextModel restores the array
                        inputObject.setArray(false);

                        if (inputElements instanceof Collection) {
                            if (((Collection)inputElements).size() > 0) {
                                // toArray() lets any Collection supply its first element, not only
                                // a List.
                                Object firstObject = ((Collection)inputElements).toArray()[0];
                                inputObject.setValue(firstObject);
                            }
                            else {
                                // An empty collection returns null before the children run even
                                // once.
                                return null;
                            }
                        }
                        else if (inputElements instanceof GloopCursor) {
                            if (((GloopCursor)inputElements).hasNext()) {
                                ((GloopCursor)inputElements).nextRecord();
                                inputObject.setValue(((GloopCursor)inputElements).getValue());
                            }
                            else {
                                return null;
                            }
                        }
                        else {
                            throw new GloopException(context, "IterateStep doesn't know how to iterate over " + inputElements + " of type " + inputElements.getClass().getName());
                        }
                    }
                    else {
                        // A null input value also ends the step without running the children.
                        return null;
                    }
                } 
                else if (foundObject == null) {
                    throw new GloopException(context, "Input object " + getInput() + " cannot be found at " + getFileAndLineNumber());
                }

                // Output is prepared after input so it can tell whether both paths name the same
                // object. prepareOutputModel stores outputObject in the context, so it is read
                // back here.
                outputElements = prepareOutputModel(context, inputElements, inputObject);
                outputObject = (GloopObject)context.getStepProperty(this, "outputObject", null);
            }

            if (inputObject != null ) {
                context.putStepProperty(this, "index", index);
                // $gloopIndex is zero-based and $gloopCount is one-based, so the third element has
                // index 2 and count 3.
                context.getCurrentVariableContext().put("$gloopIndex", index);
                context.getCurrentVariableContext().put("$gloopCount", index + 1);
            }

            // call the child
            Step next = super.invoke(context);
            // After the children finish one element, the nested context model is cleaned and
            // prepared again so the next element starts fresh.
            if (next == null) {
                super.cleanContextModel(context);
                super.prepareContextModel(context);
            }

            if (next == null) {
                appendOutputElement(outputElements, outputObject, index);
                // && binds tighter than ||, so this is two alternatives: a collection with an
                // element after index, or a cursor with another record. For a collection of 3, the
                // loop stops once index is 2.
                if ((inputElements instanceof Collection) && (index + 1 < ((Collection)inputElements).size())
                      || (inputElements instanceof GloopCursor) && (((GloopCursor)inputElements).hasNext())) {
                    if (inputElements != null) {
                        // load the next element into the input object
                        boolean allowedExtraProperties = false;
                        // The model is cleared so fields of the previous element cannot carry
                        // over. Extra properties are allowed while the new value loads, then the
                        // saved setting is put back below.
                        if (inputObject instanceof GloopModel) {
                          ((GloopModel)inputObject).clear();
                            allowedExtraProperties = ((GloopModel)inputObject).getAllowExtraProperties();
                            ((GloopModel)inputObject).setAllowExtraProperties(true);
                        }
                        if (inputElements instanceof Collection && inputObject != null) {
                            Object foundObject = ((Collection)inputElements).toArray()[index+1];
                            inputObject.setValue(foundObject);
                        }
                        else if (inputElements instanceof GloopCursor && inputObject != null) {
                            ((GloopCursor)inputElements).nextRecord();
                            inputObject.setValue(((GloopCursor)inputElements).getValue());
                        }
                        if (inputObject instanceof GloopModel) {
                            ((GloopModel)inputObject).setAllowExtraProperties(allowedExtraProperties);
                        }
                    }

                    // set the index and count contexts
                    index++;
                    context.putStepProperty(this, "index", index);
                    context.getCurrentVariableContext().put("$gloopIndex", index);
                    context.getCurrentVariableContext().put("$gloopCount", index + 1);

                    // reset the execution state
                    context.putStepProperty(this, "lineNumber", 0);

                    // The delay applies only between elements, never before the first one.
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    
                    next = super.invoke(context); // execute children
                }
            }

            return next; 
        }

        return null;
    }

    @Override
    public String treeString() {
        String treeString = "";
        if (StringGroovyMethods.asBoolean(getLabel())) {
            treeString = getLabel() + " : ";
        }
        // The last four characters of the class name are dropped, so "IterateStep" shows as
        // "Iterate".
        treeString += this.getClass().getSimpleName().substring(0, this.getClass().getSimpleName().length()-4);
        if (input != null && input.getPath() != null && input.getPath().length > 0) {
            treeString += " over " + getInput();
            if (output != null && output.getPath() != null && output.getPath().length > 0) {
                treeString += " - " + getOutput();
                if (append) {
                    treeString += " with append";
                }
            } 
        } 
        return treeString;
    }

  public Object clone() {
    IterateStep clone = (IterateStep)super.clone();
    // Gives the clone its own path objects instead of sharing the original's.
    clone.setInput((GloopContextPath)input.clone());
    clone.setOutput((GloopContextPath)output.clone());
    clone.setAppend(append);
    return clone;
  }


  // name of the icon shown for this step

  public String iconName() {
    return "iterate";
  }

  /**** Getters & Setters ****/


  /**
   * input of type GloopContextPath: The name or variable of the array to
   * be iterated over.
   */
  public GloopContextPath getInput() {
    return input;
  }

  /**
   * input of type GloopContextPath: The name or variable of the array to
   * be iterated over.
   */
  public void setInput(GloopContextPath input) {
    this.input = input;
  }


  /**
   * output of type GloopContextPath: If set, this array will be saved to
   * context at this path.
   */
  public GloopContextPath getOutput() {
    return output;
  }

  /**
   * output of type GloopContextPath: If set, this array will be saved to
   * context at this path.
   */
  public void setOutput(GloopContextPath output) {
    this.output = output;
  }


  /**
   * closeInputCursor of type boolean: Whether the input cursor should be
   * closed, if it is one.
   */
  public boolean getCloseInputCursor() { return closeInputCursor; }

  /**
   * closeInputCursor of type boolean: Whether the input cursor should be
   * closed, if it is one.
   */
  public boolean isCloseInputCursor() { return closeInputCursor; }

  /**
   * closeInputCursor of type boolean: Whether the input cursor should be
   * closed, if it is one.
   */
  public void setCloseInputCursor(boolean closeInputCursor) { this.closeInputCursor = closeInputCursor; }


  /**
   * closeOutputCursor of type boolean: Whether the output cursor should
   * be closed, if it is one.
   */
  public boolean getCloseOutputCursor() { return closeOutputCursor; }

  /**
   * closeOutputCursor of type boolean: Whether the output cursor should
   * be closed, if it is one.
   */
  public boolean isCloseOutputCursor() { return closeOutputCursor; }

  /**
   * closeOutputCursor of type boolean: Whether the output cursor should
   * be closed, if it is one.
   */
  public void setCloseOutputCursor(boolean closeOutputCursor) { this.closeOutputCursor = closeOutputCursor; }


  /**
   * delay of type int: The number of milliseconds to pause between
   * iterations.
   */
  public int getDelay() { return delay; }

  /**
   * delay of type int: The number of milliseconds to pause between
   * iterations.
   */
  public void setDelay(int delay) { this.delay = delay; }


  /**
   * append of type boolean: If true, values will be appended to an
   * existing output array, extending it.
   */
  public boolean getAppend() { return append; }

  /**
   * append of type boolean: If true, values will be appended to an
   * existing output array, extending it.
   */
  public boolean isAppend() { return append; }

  /**
   * append of type boolean: If true, values will be appended to an
   * existing output array, extending it.
   */
  public void setAppend(boolean append) { this.append = append; }


  /**** Properties ****/

  private static Logger logger = LoggerFactory.getLogger(IterateStep.class);

  /* The name or variable of the array to be iterated over. */
  private GloopContextPath input = new GloopContextPath();

  /* If set, this array will be saved to context at this path. */
  private GloopContextPath output = new GloopContextPath();

  /* Whether the input cursor should be closed, if it is one. */
  private boolean closeInputCursor = true;

  /* Whether the output cursor should be closed, if it is one. */
  private boolean closeOutputCursor = true;

  /* The number of milliseconds to pause between iterations. */
  private int delay = 0;

  /* If true, values will be appended to an existing output array, extending it. */
  private boolean append = false;
}
