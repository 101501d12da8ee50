/*
 * Serialises Gloop objects to JSON text through a Groovy IndentPrinter. asJson dispatches on
 * runtime type: Gloop objects print their alias when asked and recurse into their value, models
 * write their properties, and plain Java values, collections and cursors become JSON literals or
 * arrays. A set of model references is threaded through the recursion so that, with nulls
 * included, a model that contains itself prints null instead of recursing forever.
 */
package io.toro.gloop.object;

import groovy.json.StringEscapeUtils;
import groovy.util.IndentPrinter;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GloopJsonOutput {

    private static String LEFT_BRACE = "{";
    private static String RIGHT_BRACE = "}";
    private static String LEFT_ARRAY = "[";
    private static String RIGHT_ARRAY = "]";
    private static String COMMA = ",";
    private static String QUOTE = "\"";
    /**
     * One shared formatter; the Z pattern prints the zone as an offset such as +0000.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public static void toJson(GloopObject object, Writer writer, boolean pretty, boolean includeNull, boolean includeRoot) {
        // When pretty is false the indent is empty and newlines are off, so the same println and
        // printIndent calls produce compact output.
        IndentPrinter printer = new IndentPrinter(writer, pretty ? "    " : "", pretty, false);
        // With includeRoot the object is printed as a named member inside outer braces, e.g.
        // {"order": {...}} for an object aliased order.
        if (includeRoot) {
            printer.println(LEFT_BRACE);
            printer.incrementIndent();
        }
        asJson(object, printer, includeRoot, includeNull, new HashSet(), pretty);
        if (includeRoot) {
            printer.decrementIndent();
            printer.println();
            printer.print(RIGHT_BRACE);
        }
        printer.flush();
    }

    /**
     * Takes includeRoot before includeNull, the reverse of toJson, and swaps them back in the
     * call.
     */
    public static String toJsonString(GloopObject object, boolean pretty, boolean includeRoot, boolean includeNull) {
        Writer sw = new StringWriter();
        toJson(object, sw, pretty, includeNull, includeRoot);
        return sw.toString();
    }

    public static void asJson(Object object, IndentPrinter printer, boolean printName, boolean includeNull, Set processedReferences,
            boolean indent) {
        if (object == null) {
            printer.print("null");
        } else if (object instanceof GloopObject) {
            // Indent when indenting and the value is set or named, or whenever the value is null
            // and nulls are included.
            if ((indent && (((GloopObject) object).getValue() != null || printName)) || (((GloopObject) object).getValue() == null && includeNull)) {
                printer.printIndent();
            }
            if (printName) {
                printer.print(QUOTE + ((GloopObject) object).getAlias() + QUOTE + ":");
                if (indent) {
                	printer.print(" ");
                } 
            }
            // A GloopObjectObject prints just its wrapped value, so its name is not written a
            // second time.
            if (object instanceof GloopObjectObject) {
                asJson(((GloopObjectObject) object).getValue(), printer, false, includeNull, processedReferences, indent);
                return;
            } else if (((GloopObject) object).isArray()) {
                if (object instanceof GloopModel) {
                    GloopModel model = (GloopModel) object;
                    // An empty model array with nulls included prints as a one-element array
                    // holding a non-array copy of the model, showing its shape with null fields; a
                    // reference already in the set prints null instead.
                    if (includeNull && model.size() == 0) {
                        if (processedReferences.contains(model.getReference())) { // infinite recursion...
                            printer.print("null");
                            return;
                        }
                        GloopModel tempEntry = (GloopModel) model.clone();
                        tempEntry.setArray(false);
                        printer.println(LEFT_ARRAY);
                        printer.incrementIndent();
                        Set<String> newProcessedReferences = new HashSet<String>(processedReferences);
                        asJson(tempEntry, printer, false, includeNull, newProcessedReferences, false);
                        printer.println();
                        printer.decrementIndent();
                        printer.printIndent();
                        printer.print(RIGHT_ARRAY);
                        // References met inside the template are merged back so later occurrences
                        // are cut short too.
                        processedReferences.addAll(newProcessedReferences);
                        return;
                    }
                }
                asJson(((GloopObject) object).getValue(), printer, printName, includeNull, processedReferences, indent);
            } else if (object instanceof GloopModel) {
                GloopModel model = (GloopModel) object;
                boolean wroteProp = false;
                Object jsonVal = null;
                try {
                    // A formatting failure is logged and treated as no value.
                    jsonVal = model.getFormattedValue("json");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Optional models with no value print null when nulls are omitted.
                if (!includeNull && jsonVal == null && !model.isRequired()) {
                    printer.print("null");
                }
                else {
                    if (jsonVal == null && includeNull && model.getReference() != null) {
                        if (processedReferences.contains(model.getReference())) { // infinite recursion...
                            printer.print("null");
                            return;
                        }
                    }
                    printer.print(LEFT_BRACE);
                    printer.println();
                    printer.incrementIndent();
                    // Properties are always written when nulls are omitted; with nulls included
                    // they are skipped for an already processed reference, leaving empty braces.
                    if ((model.getReference() == null || !processedReferences.contains(model.getReference()) && includeNull) || !includeNull) {
                        // Children get a copy of the set holding this model's reference, so the
                        // same reference further down is caught by the check above.
                        Set<String> newProcessedReferences = new HashSet<String>(processedReferences);
                        if (model.getReference() != null) {
                            newProcessedReferences.add(model.getReference());
                        }
                        for (GloopObject it : model.getGloopProperties()) {
                            // Required properties are written even when null, others only when set
                            // or when nulls are included; the comma goes before each written
                            // property but the first, so skipped ones leave no stray comma.
                            if (it.isRequired() || it.getValue() != null || includeNull) {
                                if (wroteProp) {
                                    printer.println(COMMA);
                                }
                                asJson(it, printer, true, includeNull, newProcessedReferences);
                                wroteProp = true;
                            }
                        }
                        // Merging back means a referenced model is expanded only once per output
                        // when nulls are included.
                        if (model.getReference() != null) {
                            processedReferences.addAll(newProcessedReferences);
                        }
                    }
                    printer.println();
                    printer.decrementIndent();
                    printer.printIndent();
                    printer.print(RIGHT_BRACE);
                }
            } else {
                Object jsonVal = null;
                try {
                    // Other Gloop values print their json-formatted value, rendered as a literal
                    // by the branches below.
                    jsonVal = ((GloopObject) object).getFormattedValue("json");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                asJson(jsonVal, printer, true, includeNull, processedReferences);
            }
        } else if (object instanceof Boolean) {
            printer.print(object.toString());
        } else if (object instanceof GloopCursor) {
            GloopCursor cursor = (GloopCursor) object;
            // The cursor is drained by this call; one with no records prints [].
            if (!cursor.hasNext()) {
                printer.print("[]");
                return;
            }
            printer.println(LEFT_ARRAY);
            printer.incrementIndent();
            for (int index = 0; cursor.hasNext(); index++) {
                cursor.nextRecord();
                Object o = cursor.getValue();
                if (index > 0) {
                    printer.println(COMMA);
                }
                // Models print their own indent in the Gloop object branch, so only other elements
                // get one here.
                if (!(o instanceof GloopModel)) {
                    printer.printIndent();
                }
                asJson(o, printer, false, includeNull, processedReferences);
            }
            printer.println();
            printer.decrementIndent();
            printer.printIndent();
            printer.print(RIGHT_ARRAY);
        } else if (object instanceof CharSequence) {
            // Strings get Java string escapes before quoting.
            printer.print(QUOTE + StringEscapeUtils.escapeJava(object.toString()) + QUOTE);
        } else if (object instanceof Number || object instanceof Character) {
            printer.print(object.toString());
        } else if (object instanceof Date) {
            // Dates become quoted text in the yyyy-MM-dd'T'HH:mm:ssZ pattern; byte arrays become
            // quoted Base64.
            printer.print(QUOTE + formatter.format((Date) object) + QUOTE);
        } else if (object instanceof byte[]) {
            printer.print(QUOTE + Base64.getEncoder().encodeToString((byte[]) object) + QUOTE);
        } else if (object instanceof Collection) {
            if (((Collection) object).size() == 0) {
                printer.print("[]");
                return;
            }
            printer.println(LEFT_ARRAY);
            printer.incrementIndent();
            int index = 0;
            for (Object o : ((Collection) object)) {
                if (index > 0) {
                    printer.println(COMMA);
                }
                if (!(o instanceof GloopModel)) {
                    printer.printIndent();
                }
                asJson(o, printer, false, includeNull, processedReferences);
                index++;
            }
            printer.println();
            printer.decrementIndent();
            printer.printIndent();
            printer.print(RIGHT_ARRAY);
        } else if (object instanceof Object) {
            printer.print(QUOTE + object.toString() + QUOTE);
        } else {
            throw new RuntimeException("Don't know how to marshall " + object + " of class " + object.getClass());
        }
    }

    /**
     * Shorthand that passes indent as true, so nested values keep their indentation; with a
     * compact printer the indent string is empty anyway.
     */
    public static void asJson(Object object, IndentPrinter printer, boolean printName, boolean includeNull, Set processedReferences) {
        asJson(object, printer, printName, includeNull, processedReferences, true);
    }

}
