package com.att.uve;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

abstract class XmlNode {

	private boolean prepared = false;
	protected boolean isaGadget = false;
	private boolean flagged = false;
	protected String nodeType;
	protected String name;
	protected String innerText;
	protected String JavaScript;
	protected HashMap<String, String> attributes = new HashMap<String, String>();
	protected ArrayList<XmlNode> animations = new ArrayList<XmlNode>();
	protected ArrayList<XmlNode> childNodes = new ArrayList<XmlNode>();
	protected ArrayList<XmlNode> actionsEvents = new ArrayList<XmlNode>();
	protected ArrayList<uveMediaProfile> mediaProfiles = new ArrayList<uveMediaProfile>();
	
	private XmlNode() {}

	protected XmlNode(final String nodeType) {
		this();
		this.nodeType = nodeType;
	}

	protected XmlNode(final String nodeType, final String name) {
		this();
		this.nodeType = nodeType;
		this.name = name;
	}

	protected XmlNode(final String nodeType, final String name, final String innerText) {
		this();
		this.nodeType = nodeType;
		this.name = name;
		this.innerText = innerText;
		
	}

	/*************************************
	 * Getters and Setters
	 ************************************/
	
	final void setFlagged(final boolean flagged) { this.flagged = flagged; }
	
	final boolean isFlagged() { return flagged; }
	
	final boolean isGadget() { return isaGadget; }
	
	public String getName() { return name; }
	
	public void setName(final String name) { this.name = name; }

	/**
	 * A null key or value is ignored; an existing key is overwritten.
	 */
	protected void addAttribute(final String key, final String value) {
		if (key == null || value == null)
			return;
		attributes.put(key, value);
	}
	
	protected void addAttributes(final HashMap<String, String> data) {
		if (data == null)
			return;
		attributes.putAll(data);
	}

	/**
	 * Only the attribute map and the three node lists are cleared. mediaProfiles, the text fields
	 * and the prepared flag are kept.
	 */
	protected void resetNode() {
		attributes.clear();
		animations.clear();
		childNodes.clear();
		actionsEvents.clear();
	}

	/**
	 * Formats color data in a uve ARGB string that contains RGBA values for a hex value.
	 * @param value Some hex value that represents a color.
	 * @return String object containing uve ARGB text.
	 */
	protected String uveARGB(final int value) {
		// Splits a packed ARGB int into decimal parts, e.g. 0x80FF0000 gives "argb(128,255,0,0)".
		return String.format(Locale.US, "argb(%d,%d,%d,%d)", Color.alpha(value), Color.red(value), Color.green(value), Color.blue(value));
	}

	String getOpeningTag() {
		return "";
	}

	final boolean isPrepared() { return prepared; }
	
	void prepareNode() {
		// Escape text/attribute values, then store the node's name as its
		// "name" attribute for actions and animation containers.

		escapeAttributeValues();

		if (name != null) {
			// The name is stored after escaping, so the attribute holds the escaped name and is
			// not encoded again here.
			if (uveAction.class.isInstance(this) || uveAnimationContainer.class.isInstance(this)) {
				attributes.remove("name");
				attributes.put("name", name);
			}
		}
		prepared = true;
	}

	/**
	 * Performs escape encoding on innerText and attributes of the object
	 * for use with the UVE
	 */
	protected void escapeAttributeValues() {

		if (innerText != null) {
			if (!isEscaped(innerText))
				innerText = escapeEncode(innerText);
		}
		if (name != null) {
			if (!isEscaped(name))
				name = escapeEncode(name);
		}

		// Entries with null values are left out of the new map, so they disappear from the node.
		final Map<String, String> newMap = new HashMap<String, String>(attributes.size());
		for (final Map.Entry<String,String> entry : attributes.entrySet()) {
			String value;
			if ((value = entry.getValue()) != null) {
				if (!isEscaped(value)) {
					value = escapeEncode(value);
					newMap.put(entry.getKey(), value);
				} else
					newMap.put(entry.getKey(), value);
			}
		}
		attributes = (HashMap<String, String>) newMap;
	}

	/*************************************
	 * Static Methods and Members
	 ************************************/
	/**
	 * Special characters to be escaped and the entities that replace them.
	 */
    private static final Map<Character, String> escapeMap;
    static {
        final Map<Character, String> aMap = new HashMap<Character, String>();
        aMap.put('&',  "&#x26;");
        aMap.put('"', "&#x22;");
        aMap.put('\'', "&#x27;");
        aMap.put('<',  "&#x3C;");
        aMap.put('>',  "&#x3E;");
        escapeMap = Collections.unmodifiableMap(aMap);
    }

	/**
	 * Checks whether a string is a single escape sequence
	 * @param input String to be checked
	 * @return boolean indicating whether the whole string is one escape sequence
	 */
	protected static boolean isEscaped(final String input) {
		// Only a string that is exactly one entity, such as "&#x26;", counts as escaped. "a&#x26;"
		// is encoded again, so its ampersand becomes "&#x26;".
		if (input.matches("&#[xX]([0-9a-fA-F]{2}|[0-9a-fA-F]{4});")) {
			return true;
		}
		return false;
	}

	/**
	 * Escape encode input string
	 * 
	 * @param input
	 * @return Input string with escape characters replaced with acceptable characters
	 */
	protected static String escapeEncode(String input) {
		return escapeCharactersInString(input);
	}
	
	/**
	 * Scan through text and replace an escape character throughout the string based on a defined map of replacements
	 * @param target String to scan for escape characters and modify
	 * @return String with the escape characters replaced by values in the map
	 */
	protected static String escapeCharactersInString(final String target) {

		// Capacity is twice the input length, to leave room for entity growth.
		final StringBuilder builder = new StringBuilder(target.length() << 1);
		int cSize;
		// Works per UTF-16 char, so a surrogate pair becomes two separate entities.
		for (final char c : target.toCharArray()) {
			if (escapeMap.containsKey(c)) {
				builder.append(escapeMap.get(c));
			} else if (c > 127) {
				// Non-ASCII: turn it into a four-digit hex entity.
				cSize = Integer.toHexString(c).length();
				// For c above 127 the hex form has 2 to 4 digits, so default is never taken.
				// Padding always gives four digits, e.g. 'é' (0xE9) becomes "&#x00E9;".
				switch (cSize) {
				case 2: // Pad with two zeros.
					 builder.append(new StringBuilder("&#x00").append(Integer.toHexString(c).toUpperCase(Locale.US)).append(";").toString());
					 break;
				case 3: // Pad with one zero.
					 builder.append(new StringBuilder("&#x0").append(Integer.toHexString(c).toUpperCase(Locale.US)).append(";").toString());
					 break;
				case 4: // Already has 4 hex digits.
					 builder.append(new StringBuilder("&#x").append(Integer.toHexString(c).toUpperCase(Locale.US)).append(";").toString());
					 break;
				default:
					 break;
				}
			} else 
				builder.append(c);
		}

		return builder.toString();
	}

	String getClosingTag() {
		return "";
	}

	String getContentTag() {
		return "";
	}
}
