package com.lorroza.badapples.utils;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the Level data XML
 * 
 * This class takes in a level XML file and pulls out the move and cells
 * information for the current level.
 */
public class XMLHandler extends DefaultHandler {
	// The parsed data and the flags for the element currently being read
	private ParsedXMLDataSet myParsedXMLDataSet = new ParsedXMLDataSet();
	/**
	 * Flags go by element name only. Nesting depth is not tracked.
	 */
	private boolean in_link_move = false, in_link_cells = false;
	// The move element's text, gathered over its characters calls and parsed at its end
	private StringBuilder moveText = new StringBuilder();

	/**
	 * Marks when a move or cells element starts
	 */
	@Override
	public void startElement(String namespacesURI, String localName, String qName,
			Attributes atts) throws SAXException {
		// Matches on localName, so the parser must report local names. SAX leaves localName empty
		// when namespace processing is off.
		if (localName.equals("move"))
			in_link_move = true;
		if (localName.equals("cells"))
			in_link_cells = true;

	}

	/**
	 * Marks when a move or cells element ends
	 */
	@Override
	public void endElement(String namespaceURL, String localName, String qName)
			throws SAXException {
		if (localName.equals("move")) {
			in_link_move = false;
			// Trimmed once whole. Text that is not a plain integer throws NumberFormatException
			// out of the parse.
			myParsedXMLDataSet.setExtractedInt("move",
					Integer.parseInt(moveText.toString().trim()));
		}
		if (localName.equals("cells"))
			in_link_cells = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver an element's text in several calls, so each call adds to it.
		if (in_link_move)
			moveText.append(ch, start, length);

		// Each chunk delivered for cells is added to the stored value. This text is stored
		// untrimmed.
		if (in_link_cells) {
			String cells = myParsedXMLDataSet.getExtractedString("cells");
			myParsedXMLDataSet.setExtractedString("cells", (cells == null ? "" : cells)
					+ new String(ch, start, length));
		}

	}

	@Override
	public void startDocument() throws SAXException {
	}

	/**
	 * Ends the document for the level's XML reader
	 */
	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/**
	 * public method to allow access to the parsed data
	 * 
	 * @return {@link ParsedXMLDataSet}
	 */
	public ParsedXMLDataSet getParsedData() {
		// Returns the same live object the parse fills, so read it only after parsing ends.
		return myParsedXMLDataSet;
	}

	/**
	 * The type of DataSet stored for the parsed XML data
	 */
	public class ParsedXMLDataSet {
		/**
		 * The handler only ever stores the keys "move" and "cells".
		 */
		private HashMap<String, String> extractedStringMap = new HashMap<String, String>();
		private HashMap<String, Integer> extractedIntegerMap = new HashMap<String, Integer>();

		/**
		 * Gets the String representation of the given component
		 * 
		 * @param component The name of the specific component to find in the string
		 * map
		 * @return String data of that specific object in the map
		 */
		public String getExtractedString(String component) {
			// Returns null when the component was never set.
			return extractedStringMap.get(component);
		}

		/**
		 * Sets the String data of the inputed object into the string map
		 * 
		 * @param component The name of the specific component to adjust in the string
		 * map
		 * @param extractedString New String data representation for that specific object
		 * in the map
		 */
		public void setExtractedString(String component, String extractedString) {
			this.extractedStringMap.put(component, extractedString);
		}

		/**
		 * Gets the integer representation of the given component
		 * 
		 * @param component The name of the specific component to find in the integer
		 * map
		 * @return Integer data of that specific object in the map
		 */
		public int getExtractedInteger(String component) {
			// Unboxing a missing key throws NullPointerException, for example when a level has no
			// move element.
			return extractedIntegerMap.get(component);
		}

		/**
		 * Sets the Integer data of the inputed object into the integer map
		 * 
		 * @param component The name of the specific component to adjust in the integer
		 * map
		 * @param extractedInteger New Integer data representation for that specific object
		 * in the map
		 */
		public void setExtractedInt(String component, int extractedInteger) {
			this.extractedIntegerMap.put(component, extractedInteger);
		}
	}

}
