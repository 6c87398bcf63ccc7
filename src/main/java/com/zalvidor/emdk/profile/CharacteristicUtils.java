/*
 * Static entry points that check documents for validity and then delegate. Merging, rendering and
 * listing go to CharacteristicReader, and encrypting or decrypting parm values goes to ParmCipher.
 * New characteristic blocks are built from parallel arrays of names, values and descriptions. Most
 * methods walk the top-level characteristics with firstCharacteristic and nextCharacteristic and
 * compare types or names ignoring case. Each method catches every exception and returns null or
 * whatever it had assigned before the exception.
 */
package com.zalvidor.emdk.profile;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class CharacteristicUtils {

	/**
	 * Null and invalid entries are dropped before merging; the reader is seeded with the first
	 * entry, but merge replaces that document with each valid one in turn.
	 */
	public static XmlDocument mergeDocuments(XmlDocument[] documents) {

		XmlDocument merged = null;

		try {
			ArrayList<XmlDocument> list = new ArrayList<XmlDocument>();

			for (int i = 0; i < documents.length; i++) {
				if (documents[i] != null && documents[i].isValid())
					list.add(documents[i]);
			}
			XmlDocument[] validDocuments = list.toArray(new XmlDocument[list.size()]);

			CharacteristicReader reader = new CharacteristicReader(documents[0]);
			merged = reader.merge(validDocuments);

		} catch (Exception e) {
		}

		return merged;
	}

	public static String buildXml(XmlDocument document, String type,
			String value) {
		String built = null;

		try {
			if (document != null && document.isValid()) {
				CharacteristicReader reader = new CharacteristicReader(document);
				built = reader.toXml(document, type, value);
			}
		} catch (Exception e) {
		}
		return built;
	}

	/**
	 * With a valid document, the text from the last '<' onward is cut, the new characteristic
	 * block is appended and the document end is added back. With no document, the block is wrapped
	 * in a fresh document start and end.
	 */
	public static String rebuildDocument(XmlDocument document, String type,
			String value, String[] parmNames, String[] parmValues,
			String[] parmDescriptions) {

		String rebuild = null;

		try {
			if (document != null) {

				if (document == null || document.isValid()) {
					String xml = document.getXml(false);
					String parms = buildParmsXml(type, value, parmNames,
							parmValues, parmDescriptions);
					// Example: for "<a><b/></a>" the last '<' begins "</a>", so "<a><b/>" is kept
					// before the block and the document end.
					rebuild = xml.substring(0, xml.lastIndexOf("<")) + parms
							+ XmlDocument.documentEnd();
				}
			} else {
				rebuild = XmlDocument.documentStart()
						+ buildParmsXml(type, value, parmNames, parmValues,
								parmDescriptions) + XmlDocument.documentEnd();
			}

		} catch (Exception e) {
		}
		return rebuild;
	}

	public static String decryptParms(String strKey, String sortedXml,
			List<String> strParmNames, PrivateKey privateKey) {
		String sortedChar = null;
		try {
			ParmCipher parmCipher = new ParmCipher();
			sortedChar = parmCipher.decryptParms(strKey, sortedXml, strParmNames, privateKey);
		}

		catch (Exception e) {
		}

		return sortedChar;
	}
	
	public static String encryptParms(String strKey, String xml,
			List<String> strParmNames, PublicKey publicKey, String query) {
		String encryptedXml = null;
		try {
			
			ParmCipher parmCipher = new ParmCipher();
			encryptedXml = parmCipher.encryptParms(strKey, xml, strParmNames, publicKey, query);
		}

		catch (Exception e) {
		}

		return encryptedXml;
	}

	/**
	 * All three arrays must have equal length; otherwise the result is an empty string. A non-null
	 * value makes the block a query characteristic whose start tag receives value as its third
	 * argument. Each parm with a null description becomes a plain parm element, and the others
	 * become query parms.
	 */
	private static String buildParmsXml(String type, String value,
			String[] parmNames, String[] parmValues, String[] parmDescriptions) {

		String result = null;
		try {
			StringBuilder builder = new StringBuilder();

			if (parmNames.length == parmValues.length
					&& parmDescriptions.length == parmNames.length
					&& parmDescriptions.length == parmValues.length) {

				if (value != null)
					builder.append(XmlDocument.queryStart(type, null, value));
				else
					builder.append(XmlDocument.characteristicStart(type));

				for (int i = 0; i < parmNames.length; i++) {
					if (parmDescriptions[i] == null)
						builder.append(XmlDocument.parmElement(
								parmNames[i], parmValues[i]));
					else
						builder.append(XmlDocument.queryParm(
								parmNames[i], parmValues[i], parmDescriptions[i]));
				}

				if (value != null)
					builder.append(XmlDocument.queryEnd());
				else
					builder.append(XmlDocument.characteristicEnd());

				result = builder.toString();
			} else {
				result = "";
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Lists the types of top-level characteristic-query elements in document order; returns null
	 * rather than an empty array when there are none.
	 */
	public static String[] getQueryNames(XmlDocument document) {
		String[] names = null;

		try {
			ArrayList<String> list = new ArrayList<String>();

			if (document == null || !document.isValid())
				return names;

			Node node = document.firstCharacteristic(null);
			boolean hasQueries = false;

			while (node != null) {
				if (node.getLocalName().equalsIgnoreCase(
						"characteristic-query")) {
					hasQueries = true;
					list.add(document.getType(node));
				}
				node = document.nextCharacteristic(node);
			}

			if (hasQueries) {
				names = list.toArray(new String[list.size()]);
			}

		} catch (Exception e) {
		}
		return names;
	}

	public static String[] getElementParameters(XmlDocument document,
			String elementName) {
		String[] parms = null;

		try {
			if (document != null && document.isValid()) {
				CharacteristicReader reader = new CharacteristicReader(document);
				parms = reader.getParmNames(document, elementName);
			}
		} catch (Exception e) {
		}

		return parms;
	}

	/**
	 * Returns the value of the first parm, among the direct children of top-level characteristics,
	 * whose name matches ignoring case; parms nested deeper are not searched.
	 */
	public static String getParmValue(XmlDocument document, String parmName) {
		try {
			if (document != null && document.isValid()) {
				Node node = document.firstCharacteristic(null);

				while (node != null) {
					Node parm = document.firstChild(node);

					while (parm != null) {
						if (document.isParm(parm)
								&& document.getParmName(parm)
										.equalsIgnoreCase(parmName)) {
							return document.getParmValue(parm);
						}
						parm = document.nextChild(parm);
					}
					node = document.nextCharacteristic(node);
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Same walk as getQueryNames, collecting characteristic-error elements instead.
	 */
	public static String[] getErrorNames(XmlDocument document) {
		String[] names = null;

		try {
			ArrayList<String> list = new ArrayList<String>();

			if (document == null || !document.isValid())
				return names;

			Node node = document.firstCharacteristic(null);
			boolean hasErrors = false;

			while (node != null) {
				if (node.getLocalName().equalsIgnoreCase(
						"characteristic-error")) {
					hasErrors = true;
					list.add(document.getType(node));
				}

				node = document.nextCharacteristic(node);
			}

			if (hasErrors) {
				names = list.toArray(new String[list.size()]);
			}

		} catch (Exception e) {
		}
		return names;
	}

	/**
	 * Delegates to the reader, which renders each nested characteristic of the first matching
	 * top-level characteristic as its own document.
	 */
	public static String[] getCharacteristicValues(XmlDocument document,
			String type) {
		String[] values = null;

		try {
			if (document != null && document.isValid()) {
				CharacteristicReader reader = new CharacteristicReader(document);
				values = reader.getCharacteristicValues(type);
			}

		} catch (Exception e) {
		}
		return values;
	}

}
