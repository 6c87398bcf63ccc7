/*
 * Holds one parm element's name, value, flags and description, read through the owning reader's
 * shared document, and renders it back to XML text in plain, empty, error or query form. The
 * parent CharacteristicNode sets index and chooses among render, renderSecure and renderDescribed
 * from the isSecure and isDescribed flags.
 */
package com.zalvidor.emdk.profile;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ParmNode {

	final CharacteristicReader owner;
	String name;
	private String value;
	private String description;
	private boolean secure, empty, hasDesc;
	int index;

	public ParmNode(CharacteristicReader adapter, Node node) {
		owner = adapter;
		index = 0;
		try {
			if (!owner.reader.isParm(node)) {
				name = "";
				value = "";
				secure = false;
				description = "";
				empty = false;
				hasDesc = false;
			} else {
				this.name = owner.reader.getParmName(node);
				this.value = owner.reader.getParmValue(node);
				// secure mirrors the query test and hasDesc the error test. The desc attribute is
				// read only when one of them holds, so otherwise description stays null.
				this.secure = owner.reader.isQuery(node);
				this.hasDesc = owner.reader.isError(node);

				if (secure || hasDesc) {
					NamedNodeMap attrib = node.getAttributes();
					Node desc = attrib.getNamedItem("desc");
					this.description = desc == null ? "" : desc.getNodeValue();
				}

				this.empty = owner.reader.isEmpty(node);
			}
		} catch (Exception e) {
		}
	}

	public void setIndex(int i) {
		try {
			index = i;
		} catch (Exception ex) {
		}
	}

	public boolean isSecure() {
		boolean isSecure = false;
		try {
			isSecure = secure;
		} catch (Exception ex) {
		}
		return isSecure;
	}

	public boolean isDescribed() {
		boolean isDescribed = false;
		try {
			isDescribed = this.hasDesc;
		} catch (Exception ex) {
		}
		return isDescribed;
	}

	/**
	 * An empty parm without an error renders as empty, and a non-empty error renders its
	 * description. Every other case, including an empty error, renders the name and value.
	 */
	public String render() {
		String buffer = null;
		try {

			if (empty && !hasDesc) {
				buffer = XmlDocument.emptyParm(name);
			} else if (!empty && hasDesc) {
				buffer = XmlDocument.errorParm(name, description);
			} else {
				buffer = XmlDocument.parmElement(name, value);
			}
		} catch (Exception ex) {
		}
		return buffer;
	}

	public String renderSecure() {
		String buffer = null;
		try {
			buffer = XmlDocument.queryParm(name, value, description);
		} catch (Exception ex) {
		}
		return buffer;
	}

	public String renderDescribed() {
		String buffer = null;
		try {
			buffer = XmlDocument.errorParm(name, description);
		} catch (Exception ex) {
		}
		return buffer;
	}

	@Override
	public String toString() {
		String str = null;

		try {
			str = "Parm: name=" + name + ", value=" + value;

		} catch (Exception ex) {
		}

		return str;
	}

}
