/*
 * Reads a YAML stream as a cursor of records. Each record is the value under a mapping key named
 * in nodeNames, or, when nodeNames holds "$yamlRoot", the root node or each element of a root
 * sequence. The constructor builds a snakeyaml-engine parser and moves it to the first match.
 * hasNext runs searchMatch, which consumes events until the parser rests on a matching key,
 * another element of the matched sequence, or the end of the document. nextRecord consumes the
 * key, lets GloopYamlComposer build the value and wraps both in the model that getValue returns,
 * so the parser position and flags are shared state read once, in order.
 */
package io.toro.gloop.cursor.yaml;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopYamlComposer;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.cursor.GloopCursorIterator;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.snakeyaml.engine.v1.api.LoadSettings;
import org.snakeyaml.engine.v1.api.LoadSettingsBuilder;
import org.snakeyaml.engine.v1.api.YamlUnicodeReader;
import org.snakeyaml.engine.v1.events.Event;
import org.snakeyaml.engine.v1.events.ScalarEvent;
import org.snakeyaml.engine.v1.parser.Parser;
import org.snakeyaml.engine.v1.parser.ParserImpl;
import org.snakeyaml.engine.v1.scanner.StreamReader;

public class GloopYamlInputCursor implements GloopCursor {

	/**
	 * Depth of mappings entered by searchMatch; above zero, leaving a sequence or inner mapping
	 * means the next scalar is a key again.
	 */
	private int mapLevel = 0;
	private boolean isMapKeyNext;
	/**
	 * hasMatch records whether the last key scalar seen was in nodeNames, so a mapping that starts
	 * inside that key's sequence is returned as a record.
	 */
	private boolean isInsideArray, hasMatch;

	/**
	 * Name put in each record's nodeName field; stays "$yamlRoot" until nextRecord consumes a key.
	 */
	private String startingNode;
	private List<String> nodeNames;
	private InputStream inputStream;
	private GloopExecutionContext context;
	private GloopObject currentObj;
	/**
	 * Event at the first record's position, compared by identity so the first hasNext returns true
	 * without moving the parser.
	 */
	private final Event startingEvent;

	private final Parser parser;
	private final GloopYamlComposer composer;

	public GloopYamlInputCursor(List<String> nodeNames, String fileName, GloopExecutionContext context) throws FileNotFoundException {
		this(nodeNames, new FileInputStream(fileName), context);
	}

	public GloopYamlInputCursor(List<String> nodeNames, InputStream inputStream, GloopExecutionContext context) {
		// The stream is closed before throwing so a failed construction does not leave it open.
		if (nodeNames.isEmpty() || StringUtils.isBlank(nodeNames.get(0))) {
			this.inputStream = inputStream;
			close();
			throw new IllegalArgumentException("nodeNames cannot be empty or blank");
		}
		this.startingNode = "$yamlRoot";
		this.nodeNames = nodeNames;
  		this.inputStream = inputStream;
		LoadSettings settings = new LoadSettingsBuilder().build();
		parser = new ParserImpl(new StreamReader(new YamlUnicodeReader(inputStream), settings), settings);
		composer = new GloopYamlComposer(parser, settings.getScalarResolver(), false);
		// A leading stream start is skipped, then one more event, expected to be the document
		// start, so the parser sits on the root node.
		if (parser.checkEvent(Event.ID.StreamStart)) {
			parser.next();
		}
		parser.next();
		if (context != null) {
			context.addCloseable(this);
		}
		this.context = context;
		// Named nodes need a search for the first key; startingEvent is still null here, so both
		// shortcuts in searchMatch are passed over.
		if (!nodeNames.contains("$yamlRoot")) {
			searchMatch();
		}
		startingEvent = parser.peekEvent();
	}

	@Override
	public boolean hasNext() {
		return searchMatch();
	}

	@Override
	public void nextRecord() {
		searchMatch();
		boolean wasMapValue = false;
		// At a matched key the key scalar is consumed and becomes the nodeName; the flag is
		// restored after composing so the scalar after the value is read as a key again.
		if (isMapKeyNext) {
			ScalarEvent keyEvent = (ScalarEvent) parser.next();
			isMapKeyNext = false;
			startingNode = keyEvent.getValue();
			wasMapValue = true;
		}
		// A sequence value is entered rather than composed whole, so each element is its own
		// record: items: [a, b] yields nodeName items with value a, then items with b.
		if (parser.checkEvent(Event.ID.SequenceStart)) {
			parser.next();
			isInsideArray = true;
			isMapKeyNext = false;
			wasMapValue = false;
		}
		GloopObject cursorRecord = composer.parseEvent("cursorRecord");
		if (wasMapValue) {
			isMapKeyNext = true;
		}
		currentObj = GloopModelBuilder.New("yamlCursorModel").properties(new GloopString("nodeName", startingNode), cursorRecord).build();
	}

	@Override
	public void setValue(Object value) {
		if (!(value instanceof GloopModel)) {
			GloopException gloopException = new GloopException(context, getClass().getName() + " only accepts gloop models as the value");
			throw new IllegalArgumentException(gloopException);
		}
		currentObj = (GloopModel) value;
	}

	@Override
	public GloopObject getValue() {
		return currentObj;
	}

	@Override
	public void append() {
	}

	@Override
	public long size() {
		// The record count is not known without consuming the stream, so -1 is returned.
		return -1;
	}

	@Override
	public void close() {
		IOUtils.closeQuietly(inputStream);
	}

	@Override
	public Iterator iterator() {
		return new GloopCursorIterator(this, false);
	}

	private boolean searchMatch() {
		// Root mode: every position is a record until isClosing sees the end of the root sequence
		// or document, so a root mapping gives one record.
		if (nodeNames.contains("$yamlRoot") && !isClosing()) {
			return true;
		}
		// Parser still at the first record's event: report it without consuming anything.
		if (startingEvent == parser.peekEvent() && !isClosing()) {
			return true;
		}
		// Local, so it is true again on each call; a non-matching key sets it false so scalar
		// elements of that key's sequence are skipped, not returned.
		boolean parseScalarArray = true;
        while (true) {
            switch (parser.peekEvent().getEventId()) {
                case MappingStart:
                    // A mapping inside the matched key's sequence is the next record; otherwise it
                    // is entered and its first scalar is treated as a key.
                    if (isInsideArray && hasMatch) {
                        return true;
                    }
                    parser.next();
                    mapLevel++;
                    isMapKeyNext = true;
                    break;
                case MappingEnd:
                    parser.next();
                    mapLevel--;
                    // Back at an outer mapping level the next scalar is a key; at level zero it is
                    // not.
                    isMapKeyNext = mapLevel > 0;
                    break;
                case SequenceStart:
                    parser.next();
                    isInsideArray = true;
                    isMapKeyNext = false;
                    break;
                case SequenceEnd:
                    parser.next();
                    isInsideArray = false;
                    isMapKeyNext = mapLevel > 0;
                    break;
                case Scalar:
                    if (isMapKeyNext) {
                        ScalarEvent keyEvent = (ScalarEvent) parser.peekEvent();
                        // Keys are peeked, not consumed, so nextRecord can read a matching key as
                        // the record's name.
                        parseScalarArray = nodeNames.contains(keyEvent.getValue());
                        hasMatch = nodeNames.contains(keyEvent.getValue());
                        if (nodeNames.contains(keyEvent.getValue())) {
                            return true;
                        }
                    } else if (isInsideArray && parseScalarArray) {
                        return true;
                    }
                    parser.next();
                    break;
                case Alias:
                case DocumentStart:
                    parser.next();
                    break;
                // Reaching the end of the document or stream consumes that event and ends
                // iteration.
                case DocumentEnd:
                case StreamEnd:
                    parser.next();
                    return false;
            }
        }
	}

	private boolean isClosing() {
		// A root sequence ends at its SequenceEnd; any other root ends at the document or stream
		// end.
		if (startingEvent.isEvent(Event.ID.SequenceStart)) {
			return parser.checkEvent(Event.ID.SequenceEnd);
		} else {
			return parser.checkEvent(Event.ID.DocumentEnd) || parser.checkEvent(Event.ID.StreamEnd);
		}
	}

}
