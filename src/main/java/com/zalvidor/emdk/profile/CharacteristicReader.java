/*
 * Turns XmlDocument contents back into XML strings one top-level characteristic at a time: each is
 * wrapped in a CharacteristicNode and its rendering is concatenated between document start and end
 * markers. The reader field is shared state, because CharacteristicNode reads every node through
 * it, so it must point at the document being walked before any node is built. merge reassigns it
 * for each input document, and the other methods use whichever document it currently holds. toXml
 * and getParmNames walk their argument while the nodes they build still read through the field.
 */
package com.zalvidor.emdk.profile;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class CharacteristicReader {

	XmlDocument reader;

	public CharacteristicReader(XmlDocument document) {

		try {
			reader = document;
		} catch (Exception ex) {
		}
	}

	/**
	 * Concatenates the top-level characteristics of every document, in array order, into one new
	 * document; returns null when no document has any characteristic.
	 */
	public XmlDocument merge(XmlDocument[] documents) {

		XmlDocument merged = null;

		try {
			String buffer = XmlDocument.documentStart();

			boolean isValid = false;
			for (int i = 0; i < documents.length; i++) {
				// Assigned before any node is constructed, since CharacteristicNode reads through
				// this field; after the loop it is left on the last document.
				reader = documents[i];
				Node node = reader.firstCharacteristic(null);
					while (node != null) {
					CharacteristicNode charac = new CharacteristicNode(this, node);
					buffer += charac.render(null, null);
					isValid = true;
					node = reader.nextCharacteristic(node);
				}
			}

			if (!isValid)
				return null;

			buffer += XmlDocument.documentEnd();

			merged = new XmlDocument(buffer);
		} catch (Exception e) {
		}

		return merged;
	}

	public String toXml(XmlDocument document, String type, String value) {

		String buffer = null;

		try {
			buffer = XmlDocument.documentStart();
			Node node = document.firstCharacteristic(null);
			while (node != null) {
				CharacteristicNode charac = new CharacteristicNode(this, node);
				buffer += charac.render(type, value);
				node = document.nextCharacteristic(node);
			}

			buffer += XmlDocument.documentEnd();
		} catch (Exception e) {
			buffer = null;
		}
		return buffer;
	}

	public String[] getCharacteristicNames() {
		String[] names = null;

		try {
			ArrayList<String> list = new ArrayList<String>();

			if (reader == null)
				return names;

			Node node = reader.firstCharacteristic(null);

			if (node == null)
				return names;

			while (node != null) {
				list.add(reader.getType(node));
				node = reader.nextCharacteristic(node);
			}

			names = list.toArray(new String[list.size()]);

		} catch (Exception e) {
		}
		return names;
	}

	public String[] getParmNames(XmlDocument document,
			String characteristicType) {
		String[] elementParameters = null;
		try {
			Node node = document.firstCharacteristic(null);
			while (node != null) {
				if (document.getType(node)
						.equalsIgnoreCase(characteristicType)) {
					CharacteristicNode characteristic = new CharacteristicNode(
							this, node);
					elementParameters = characteristic.getParmNames();

					// A matching characteristic without secure parms yields null rather than an
					// empty array; only the first type that matches, ignoring case, is used.
					if (elementParameters.length <= 0)
						elementParameters = null;

					break;
				}
				node = document.nextCharacteristic(node);
			}
		} catch (Exception e) {

		}
		return elementParameters;
	}

	public String[] getCharacteristicValues(String type) {

		String[] values = null;
		try {
			Node node = reader.firstCharacteristic(null);

			while (node != null) {
				if (reader.getType(node).equalsIgnoreCase(type)) {
					CharacteristicNode charac = new CharacteristicNode(
							this, node);
					values = charac.getChildValues(null, null);
					break;
				}
				node = reader.nextCharacteristic(node);
			}

		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * Produces one document per requested name. The node cursor is not reset between names, so
	 * names must follow document order: for a document holding A then B, ["A","B"] works, while
	 * ["B","A"] finds B, runs out while looking for A and returns null.
	 */
	public String[] buildXmlPerName(String[] names) {

		String[] values = null;

		try {
			values = new String[names.length];
			Node node = reader.firstCharacteristic(null);

			for (int i = 0; i < names.length; i++) {
				String buffer = XmlDocument.documentStart();
				boolean isValid = false;

				while (node != null && isValid == false) {

					if (reader.getType(node).equalsIgnoreCase(names[i])) {
						CharacteristicNode charac = new CharacteristicNode(this,
								node);
						buffer += charac.render(null, null);
						isValid = true;
					}
					node = reader.nextCharacteristic(node);
				}

				if (!isValid)
					return null;

				values[i] = buffer + XmlDocument.documentEnd();
			}

		} catch (Exception e) {
			values = null;
		}

		return values;
	}

}
