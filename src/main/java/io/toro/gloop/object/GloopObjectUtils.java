package io.toro.gloop.object;

import groovy.json.StringEscapeUtils;
import groovy.util.IndentPrinter;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.List;

public class GloopObjectUtils {

    /**
     * The name a Gloop object of the given alias gets: see GloopObjectNameSanitiser.
     */
    public static String sanitiseObjectName(String alias) {
        return GloopObjectNameSanitiser.sanitiseObjectName(alias);
    }

    /**
     * Prints the object as YAML: its alias first when printName is set, then
     * its value where the printer stands; a scalar on the same line, a model
     * or a list on the next lines, one indent deeper.
     */
    public static void toYaml2(GloopObject object, IndentPrinter printer, boolean printName) {
        if (printName) {
            printer.printIndent();
            printer.print(object.getAlias() + ":");
        }
        printYamlValue(object.getValue(), printer);
    }

    private static void printYamlValue(Object value, IndentPrinter printer) {
        if (value instanceof GloopModel) {
            printer.println();
            printer.incrementIndent();
            for (GloopObject property : ((GloopModel) value).getGloopProperties()) {
                toYaml2(property, printer, true);
            }
            printer.decrementIndent();
        } else if (value instanceof List && !((List) value).isEmpty()) {
            printer.println();
            printer.incrementIndent();
            for (Object element : (List) value) {
                printer.printIndent();
                printer.print("-");
                printYamlValue(element, printer);
            }
            printer.decrementIndent();
        } else if (value instanceof List) {
            printer.println(" []");
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            printer.println(" " + value);
        } else {
            printer.println(" \"" + StringEscapeUtils.escapeJava(value.toString()) + "\"");
        }
    }

}
