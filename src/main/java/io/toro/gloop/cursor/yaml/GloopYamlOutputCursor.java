/*
 * Writes records appended to the cursor as YAML list items, printing the optional "---" and name
 * header once, before the first item. The constructor turns the destination into a Writer wrapped
 * in a Groovy IndentPrinter; append serialises each current value through
 * GloopObjectUtils.toYaml2, and close flushes the printer and, when asked, closes the writer.
 */
package io.toro.gloop.cursor.yaml;

import groovy.util.IndentPrinter;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.cursor.AbstractOutputCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.runtime.StringBufferWriter;

/**
 * Outputs an array of objects as a yaml Document
 * 
 * @param printStartDocument - prints a --- if true
 * @param name - prints name then a :\n then the objects in a list ie;
 * name:
 * - obj1
 * - obj2
 * @param destination - can be a StringBuffer, Writer or a File
 */
public class GloopYamlOutputCursor extends AbstractOutputCursor {

	private boolean printStartDocument;
	private String name;
	private boolean closeDestination;
	private Writer destination;
	private IndentPrinter printer;
	
	public GloopYamlOutputCursor(boolean printStartDocument, String name, String indent, boolean closeDestination, Object destination, GloopExecutionContext context) throws IOException {
		super(new GloopModel(true), context);
		// StringBuffer and File destinations get new writers; a Writer is used as given. The
		// printer has newlines on and auto-flush off, so output can stay buffered until close.
		IndentPrinter printer;
		if(destination instanceof StringBuffer) {
			destination = new StringBufferWriter((StringBuffer)destination);
			printer = new IndentPrinter((Writer)destination, indent, true, false);
		}
		else if(destination instanceof File) {
			destination = new FileWriter((File)destination);
			printer = new IndentPrinter((Writer)destination, indent, true, false);
		}
		else if(destination instanceof Writer) {
			printer = new IndentPrinter((Writer)destination, indent, true, false);
		}
		else {
			throw new RuntimeException("Destination must be a StringBuffer, File or Writer");
		}
		this.printStartDocument = printStartDocument;
		this.name = name;
		this.closeDestination = closeDestination;
		this.destination = (Writer)destination;
		this.printer = printer;
	}

	@Override
	public void append() {
		setSize(getSize() + 1);
		// The size counter doubles as a first-call test; with name items, two appends print items:
		// once, then two indented entries starting with a dash.
		if(getSize() == 1) {
			if(printStartDocument) {
				printer.println("---");
			}
			if(name != null) {
				printer.print(name);
				printer.print(":");
				printer.println(); 
				printer.incrementIndent();
			}
		}
		if(name != null) {
			printer.printIndent();
		}		
		// With no name, no indent is printed before the dash.
		printer.print("-");
		GloopObjectUtils.toYaml2((GloopObject)getValue(), printer, false);	
	}

	@Override
	public void close() {
		// The stopped flag makes repeated close calls do nothing.
		if(!isStopped()) {
			setStopped(true);
			printer.flush();
			if(closeDestination) {
				IOUtils.closeQuietly(destination);
			}
		}
	}
	
	public IndentPrinter getPrinter() {
		return printer;
	}

}
