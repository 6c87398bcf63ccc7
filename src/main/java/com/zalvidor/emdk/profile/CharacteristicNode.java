/*
 * Builds an in-memory tree from one characteristic element of an XmlDocument and writes it back
 * out as XML text. The constructor reads the element's flags and attributes through the owning
 * CharacteristicReader's shared document. It then walks the direct children, turning parm elements
 * into ParmNode objects and nested characteristics into further CharacteristicNode objects.
 * addParm and addChild give each child a running index shared across both lists, so render can
 * write parms and nested characteristics interleaved in their source order. render picks opening
 * and closing tags from the query, error, empty and self-closing flags, and can rewrite the
 * characteristic whose type matches a given type.
 */
package com.zalvidor.emdk.profile;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CharacteristicNode {

	/**
	 * Reader whose reader field answers every DOM question; every nested node built here shares
	 * the same one.
	 */
	final CharacteristicReader owner;
	private String type;
	private String value;
	private String description;
	private String replacement;
	private boolean hasQuery;
	private boolean hasError;
	private boolean isEmpty;
	private boolean selfClosing;
	private ArrayList<CharacteristicNode> children;
	private ArrayList<ParmNode> parms;
	/**
	 * Position of this node among its parent's parms and nested characteristics, assigned by the
	 * parent's addChild.
	 */
	private int index, counter;

	public CharacteristicNode(CharacteristicReader adapter, Node node) {
		owner = adapter;
		description = "";
		replacement = "";
		selfClosing = false;
		value = "";
		index = 0;
		counter = 0;

		try {
			// A node that is not a characteristic returns here with type, children and parms left
			// null, so a later render ends in its catch and returns null.
			if (!owner.reader.isCharacteristic(node)) {
				return;
			}

			this.type = owner.reader.getType(node);
			hasQuery = owner.reader.isQuery(node);
			hasError = owner.reader.isError(node);

			// Only query and error characteristics read a desc attribute; all others keep the
			// empty description.
			if (hasQuery || hasError) {
				NamedNodeMap attrib = node.getAttributes();
				Node desc = attrib.getNamedItem("desc");
				if (desc != null)
					description = desc.getNodeValue();
			}

			isEmpty = owner.reader.isEmpty(node);
			replacement = owner.reader.getReplacement(node);
			value = owner.reader.getValue(node);

			// Detects the self-closing form from the serialized text: for <characteristic
			// type="X"/> the first '>' is preceded by '/', so selfClosing becomes true.
			String input = XmlDocument.nodeToString(node);
			int i = input.indexOf(">");
			if (input.charAt(i - 1) == '/') {
				selfClosing = true;
			} else {
				selfClosing = false;
			}

			children = new ArrayList<CharacteristicNode>();
			parms = new ArrayList<ParmNode>();

			// Children have to be added in document order, because addParm and addChild derive
			// each index from how many children are already stored.
			Node current = owner.reader.firstChild(node);
			while (current != null) {

				if (owner.reader.isParm(current)) {
					addParm(new ParmNode(adapter, current));
				} else if (owner.reader.isCharacteristic(current)) {
					addChild(new CharacteristicNode(adapter, current));
				}
				current = owner.reader.nextChild(current);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Number of parms and nested characteristics added so far, which is also the next free index.
	 */
	private int countChildren() {
		return (parms.size() + children.size());
	}

	/**
	 * When type equals this node's type, the start tag carries replace in place of the stored
	 * description. Because equals(null) is false, a null type leaves every node in its own form.
	 * Nested characteristics receive the same type and replace.
	 */
	public String render(String type, String replace) {
		String buffer = null;

		try {
			StringBuilder builder = new StringBuilder();

			if (this.type.equals(type) && !isEmpty) {
				builder.append(XmlDocument.queryStart(
						this.type, value, replace));
			} else if (hasQuery && !isEmpty && !hasError) {
				builder.append(XmlDocument.queryStart(
						this.type, value, description));
			} else if (this.type.equals(type) && isEmpty) {
				if (selfClosing) {
					builder.append(XmlDocument.errorCharacteristic(
							this.type, replace));
				} else
					builder.append(XmlDocument.errorStart(
							this.type, replace));
			} else if (!hasQuery && !isEmpty && hasError) {
				if (selfClosing) {
					builder.append(XmlDocument.errorCharacteristic(
							this.type, description));
				} else
					builder.append(XmlDocument.errorStart(
							this.type, description));
			} else if (isEmpty && !hasQuery && !hasError && selfClosing) {
				if (replacement == null) {
					builder.append(XmlDocument.emptyCharacteristic(this.type));
				} else
					builder.append(XmlDocument.emptyCharacteristicWithReplacement(this.type,
							replacement));

				// An empty self-closing characteristic has no children and no closing tag, so it
				// returns at once.
				return builder.toString();
			} else if (isEmpty && !hasQuery && !hasError && !selfClosing) {
				if (replacement == null) {
					builder.append(XmlDocument.emptyStart(this.type));
				} else
					builder.append(XmlDocument.emptyStartWithReplacement(this.type,
							replacement));
			} else if (value == null) {
				builder.append(XmlDocument.characteristicStart(this.type));
			} else {
				builder.append(XmlDocument.characteristicStartWithValue(this.type, value));
			}

			int total = countChildren();

			// children are written in their original document order
			for (int i = 0; i < total; i++) {
				boolean isSet = false;

				// For each index, parms are searched first, and only if none holds it is a nested
				// characteristic looked up. Example: a parm, a characteristic and a parm get
				// indices 0, 1 and 2 and are written in that order.
				for (int j = 0; j < parms.size(); j++) {
					if (parms.get(j).index == i) {
						// isDescribed is checked before isSecure, so an error parm renders through
						// renderDescribed even when it is also flagged secure.
						if (parms.get(j).isSecure()
								|| parms.get(j).isDescribed()) {
							if (parms.get(j).isDescribed()) {
								builder.append(parms.get(j)
										.renderDescribed());
							} else {
								builder.append(parms.get(j).renderSecure());
							}
						} else {
							builder.append(parms.get(j).render());
						}
						isSet = true;
						break;
					}
				}

				if (!isSet) {
					for (int j = 0; j < children.size(); j++) {
						if (children.get(j).index == i) {
							builder.append(children.get(j)
									.render(type, replace));
							break;
						}
					}
				}
			}

			// The closing tag mirrors the opening choice. A matching or query node that is neither
			// empty nor an error gets the query end. A matching or error node that is not
			// self-closing gets the error end. Otherwise an empty or plain end is written, and
			// self-closing nodes get none.
			if ((this.type.equals(type) || hasQuery) && !isEmpty && !hasError) {
				builder.append(XmlDocument.queryEnd());
			}

			else if ((this.type.equals(type) || hasError) && !hasQuery
					&& !selfClosing) {
				builder.append(XmlDocument.errorEnd());
			}

			else if (isEmpty && !hasQuery && !hasError && !selfClosing) {
				builder.append(XmlDocument.emptyEnd());
			} else if (!selfClosing) {
				builder.append(XmlDocument.characteristicEnd());
			}

			buffer = builder.toString();

		} catch (Exception e) {
		}

		return buffer;
	}

	public void setIndex(int index) {
		try {
			this.index = index;
		} catch (Exception e) {
		}
	}

	public void addChild(CharacteristicNode child) {

		try {
			// The index is the count before adding, which keeps indices unique across the parm and
			// child lists together.
			child.setIndex(countChildren());
			children.add(child);
		} catch (Exception ex) {
		}
	}

	public void addParm(ParmNode parm) {
		try {
			parm.setIndex(countChildren());
			parms.add(parm);
		} catch (Exception ex) {
		}
	}

	/**
	 * Collects only the names of parms flagged secure, in stored order; the result is an empty
	 * array when there are none.
	 */
	public String[] getParmNames() {

		String[] names = null;

		try {
			ArrayList<String> list = new ArrayList<String>();

			for (int i = 0; i < parms.size(); i++) {
				if (parms.get(i).isSecure()) {
					list.add(parms.get(i).name);
				}
			}

			names = list.toArray(new String[list.size()]);
		} catch (Exception e) {

		}
		return names;
	}

	/**
	 * Wraps each nested characteristic in its own document start and end, giving one standalone
	 * XML string per child; this node's parms are not included.
	 */
	public String[] getChildValues(String type, String replace) {
		String[] values = null;

		try {
			StringBuilder builder = new StringBuilder();
			ArrayList<String> list = new ArrayList<String>();

			for (int i = 0; i < children.size(); i++) {
				builder.append(XmlDocument.documentStart());
				builder.append(children.get(i).render(type, replace));
				builder.append(XmlDocument.documentEnd());
				list.add(builder.toString());
				builder.setLength(0);
			}

			values = list.toArray(new String[list.size()]);

		} catch (Exception e) {
		}

		return values;
	}

	/**
	 * Lists parms first and then nested nodes, each prefixed by this node's type header; nested
	 * text comes from the recursive toString.
	 */
	@Override
	public String toString() {
		String str = null;

		try {
			StringBuilder builder = new StringBuilder();

			String header = "Char: Type=" + this.type;
			builder.append(header + "\n\n");

			for (int i = 0; i < parms.size(); i++) {
				builder.append(header + "; " + parms.get(i).toString());
				builder.append("\n");
				builder.append("\n");
			}

			for (int i = 0; i < children.size(); i++) {
				builder.append(header + "; " + children.get(i).toString());
			}

			str = builder.toString();

		} catch (Exception ex) {
		}

		return str;
	}
}
