/*
 * Encrypts and decrypts parm values inside XML text by string matching rather than by DOM editing.
 * parseParms pulls (name, value) pairs for the requested parm names out of the text. encrypt turns
 * a value into a marker-tagged string holding either an RSA-encrypted value, or an AES-encrypted
 * value plus its RSA-wrapped session key, and decrypt reverses one such string. encryptParms and
 * decryptParms rewrite the value attribute of each matching parm or parm-error tag in the text and
 * leave all other text as it was.
 */
package com.zalvidor.emdk.profile;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ParmCipher {
	/**
	 * Prefix that tags an encrypted value; decryptParms compares against it after whitespace is
	 * stripped.
	 */
	String marker = "&amp;#127";
	int markerLength = marker.length();

	/**
	 * For each name, every parm or parm-error tag whose name begins with it is captured, so pairs
	 * come grouped by name in strParmNames order and then in text order.
	 */
	private static String[][] parseParms(String xml, List<String> strParmNames) {

		List<String> parmList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		for (int i = 0; i < strParmNames.size(); i++) {
			Pattern p;
			String regEx = "(\\<parm name=\"" + strParmNames.get(i)
					+ ".*?\\>)|(\\<parm-error name=\"" + strParmNames.get(i)
					+ ".*?\\>)";

			p = Pattern.compile(regEx);
			Matcher m = p.matcher(xml);
			while (m.find()) {
				parmList.add(m.group());
				nameList.add(strParmNames.get(i));
			}
		}
		String[][] strInput = new String[parmList.size()][2];

		for (int i = 0, k = 0; i < parmList.size(); i++) {
			String desc = parmList.get(i);
			// Cutting at desc=" makes the value's closing quote the last quote. Example: <parm
			// name="A" value="x" desc="d"/> is cut to <parm name="A" value="x" , so start lands
			// just after value=" and stop at the final quote, giving x.
			if (desc.contains("desc=\"")) {
				desc = desc.substring(0, desc.indexOf("desc=\""));
			}
			int start = desc.indexOf("value=\"") + "value=\"".length();
			int stop = desc.lastIndexOf("\"");
			String parmValue = desc.substring(start, stop);
			strInput[k][0] = nameList.get(k);
			strInput[k][1] = parmValue;
			k++;
		}

		return strInput;
	}

	/**
	 * Type "0" means strParmValue is Base64 RSA ciphertext. Type "1" means strKey is the Base64
	 * RSA-wrapped AES key and strParmValue the Base64 AES ciphertext. Any failure returns null,
	 * and any other type returns an empty string.
	 */
	public String decrypt(String type, String strKey, String strParmValue,
			PrivateKey privateKey) {
		try {
			String strDecryptedValue = "";
			byte[] encryptedBytes, decryptedBytes;

			// Both decrypt and encrypt request the same RSA and AES transformation names, so the
			// two sides agree on mode and padding.
			Cipher cipherRSA = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipherRSA.init(Cipher.DECRYPT_MODE, privateKey);

			if (type.equals("0")) { // value encrypted with RSA only
				encryptedBytes = Base64.decode(strParmValue, Base64.DEFAULT);
				decryptedBytes = cipherRSA.doFinal(encryptedBytes);
				strDecryptedValue = new String(decryptedBytes, "UTF-8");
			} else if (type.equals("1")) { // value encrypted with an AES session key
				encryptedBytes = Base64.decode(strKey, Base64.DEFAULT);
				decryptedBytes = cipherRSA.doFinal(encryptedBytes); // decrypt
																	// session
																	// key
																	// using RSA
																	// asymmetric
																	// key
				SecretKey sessionKey = new SecretKeySpec(decryptedBytes, "AES"); // format
																					// AES
																					// session
																					// key
				Cipher cipherAES = Cipher.getInstance("AES");
				cipherAES.init(Cipher.DECRYPT_MODE, sessionKey);
				byte[] encryptedData = Base64.decode(strParmValue,
						Base64.DEFAULT);
				byte[] decryptedData = cipherAES.doFinal(encryptedData);
				strDecryptedValue = new String(decryptedData, "UTF-8");
			}
			return strDecryptedValue;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Output is the marker, " 0 ", the marker again and the ciphertext for type "0". For type "1"
	 * it is the marker, " 1 ", the wrapped key, the marker and the ciphertext. decryptParms splits
	 * this at the first and last marker after removing whitespace.
	 */
	@SuppressLint("TrulyRandom")
	public String encrypt(String type, String parmValue, PublicKey publicKey) {
		try {
			String strKeyValue = null, strParmValue = null, strParmTag = "";
			Cipher cipherRSA = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipherRSA.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] bytes = parmValue.getBytes("UTF-8");
			if (type.equals("0")) // value encrypted with RSA only
			{
				byte[] encrypted = cipherRSA.doFinal(bytes);
				strParmValue = Base64.encodeToString(encrypted, Base64.DEFAULT);
				strParmTag = marker + " 0 " + marker + strParmValue;
			} else if (type.equals("1")) // value encrypted with a 256bit AES session key
			{
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(256);
				SecretKey sessionKey = keyGen.generateKey();
				Cipher cipherAES = Cipher.getInstance("AES");
				cipherAES.init(Cipher.ENCRYPT_MODE, sessionKey);
				byte[] bytesAESEncrypted = cipherAES.doFinal(bytes);
				strParmValue = Base64.encodeToString(bytesAESEncrypted,
						Base64.DEFAULT);
				byte[] encrypted = cipherRSA.doFinal(sessionKey.getEncoded());
				strKeyValue = Base64.encodeToString(encrypted, Base64.DEFAULT);
				strParmTag = marker + " 1 " + strKeyValue + marker
						+ strParmValue;
			}
			// Base64.DEFAULT inserts line breaks into long output; they are removed here so the
			// value fits in one attribute, leaving nothing for the second replaceAll to find.
			String strOut = strParmTag.replaceAll("[\r\n]+", "");
			strOut = strOut.replaceAll("[\n]+", "");
			return strOut;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Only values whose whitespace-stripped form starts with the marker are decrypted; all other
	 * values are left unchanged.
	 */
	public String decryptParms(String strEncrypted, String sortedXml,
			List<String> strParmNames, PrivateKey privateKey) {
		try {

			String[][] strInput = null;
			String strTagRemoved = "";

			String sortedChar = sortedXml;

			strInput = parseParms(sortedChar, strParmNames);

			for (int j = 0; j < strInput.length; j++) {
				String parmValue = strInput[j][1];
				String regExStripped = parmValue.replaceAll("\\s+", "");
				String secureTag = "";
				if (regExStripped.length() >= markerLength) {
					secureTag = regExStripped.substring(0, markerLength);
				}
				if (secureTag.equals(marker)) {
					// After stripping, the text reads marker, type digit, key, marker, ciphertext.
					// Example: marker + "0" + marker + C gives type "0", an empty key between the
					// digit and the last marker, and ciphertext C.
					String type = regExStripped.substring(markerLength,
							markerLength + 1);
					int lastMarker = regExStripped.lastIndexOf(marker);
					String strKey = regExStripped.substring(markerLength + 1,
							lastMarker);
					String strParmValue = regExStripped.substring(markerLength
							+ lastMarker, regExStripped.length());

					String decryptedValue = decrypt(type, strKey, strParmValue,
							privateKey);

					String parmTag = XmlDocument.parmElement(strInput[j][0],
							strInput[j][1]);
					String error = "<parm-error name=\"" + strInput[j][0]
							+ "\" value=\"" + strInput[j][1] + "\"";
					// The original tag is rebuilt from the parsed name and the unstripped value so
					// that it matches the text exactly, and replace swaps every identical
					// occurrence. When parmElement's form is not found, the open-ended parm-error
					// prefix is tried instead.
					if (sortedChar.contains(parmTag)) {

						strTagRemoved = XmlDocument.parmElement(strInput[j][0], decryptedValue);
						sortedChar = sortedChar.replace(parmTag, strTagRemoved);
					} else if (sortedChar.contains(error)) {
						strTagRemoved = "<parm-error name=\"" + strInput[j][0]
								+ "\" value=\"" + decryptedValue + "\"";
						sortedChar = sortedChar.replace(error, strTagRemoved);
					}
				}

			}
			return sortedChar;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * query is parsed as a document to pick the mode. If it has any characteristic-query element,
	 * every parsed value is encrypted afresh; otherwise values are copied from the already
	 * encrypted parms found in query.
	 */
	public String encryptParms(String strEncrypted, String sortedXml,
			List<String> strParmNames, PublicKey publicKey, String query) {
		XmlDocument reader = new XmlDocument(query);
		try {
			String[][] strInput = null;
			String strTagRemoved = "";
			strInput = parseParms(sortedXml, strParmNames);

			String sortedChar = sortedXml;
			String clearText = sortedChar;
			if (CharacteristicUtils.getQueryNames(reader) != null) // encrypt every found value
			{
				for (int j = 0; j < strInput.length; j++) {
					String parmValue = strInput[j][1];
					if (parmValue != null) {
						String parmEncrypted;
						// Values under 245 bytes in the platform default charset use type "0", and
						// longer ones use type "1".
						if (parmValue.getBytes().length < 245) {
							parmEncrypted = encrypt("0", strInput[j][1],
									publicKey);
						} else {
							parmEncrypted = encrypt("1", strInput[j][1],
									publicKey);
						}

						String parmTag = XmlDocument.parmElement(strInput[j][0],
								strInput[j][1]);

						String error = "<parm-error name=\"" + strInput[j][0]
								+ "\" value=\"" + strInput[j][1] + "\"";

						if (clearText.contains(parmTag)) {

							strTagRemoved = XmlDocument.parmElement(strInput[j][0],
									parmEncrypted);
							clearText = clearText
									.replace(parmTag, strTagRemoved);
						} else if (clearText.contains(error)) {

							strTagRemoved = "<parm-error name=\""
									+ strInput[j][0] + "\" value=\""
									+ parmEncrypted + "\"";
							clearText = clearText.replace(error,
									strTagRemoved);
						}
					}
				}
				return clearText;
			} else // reuse the already encrypted values of the query
			{
				
					// Pairs parsed from query are matched by name to those from sortedXml,
					// scanning forward from cursor k. Because k moves past each entry it uses,
					// repeated names pair up in order: two parms named A take the first and second
					// A entries of query.
					String[][] strAssignedParms = parseParms(query, strParmNames);
					

					int k = 0;
					for (int j = 0; j < strInput.length; j++) {
						String parmValue = strInput[j][1];
						String parmName = strInput[j][0];
						int found = k;
						while (found < strAssignedParms.length && !parmName.equals(strAssignedParms[found][0]))
						{						
							found++;				
						}
						if (found == strAssignedParms.length) // not in the query: the value stays clear
							continue;
						k = found;
					if (parmValue != null) {
						// The query value is whitespace-stripped first and is copied only when it
						// is longer than the marker and starts with it; otherwise the clear value
						// stays in place.
						strAssignedParms[k][1] = strAssignedParms[k][1].replaceAll("\\s+","");
						
					
					if (strAssignedParms[k][1].length() > markerLength){
						if (strAssignedParms[k][1]
								.substring(0, markerLength)
								.equals(marker)) {

							String parmTag = XmlDocument.parmElement(strInput[j][0],
									strInput[j][1]);
							

							String error = "<parm-error name=\""
									+ strInput[j][0] + "\" value=\""
									+ strInput[j][1] + "\"";

							if (clearText.contains(parmTag)) {
							
								strTagRemoved = XmlDocument.parmElement(
										strInput[j][0],
										strAssignedParms[k][1]);
								clearText = clearText.replace(parmTag,
										strTagRemoved);
							} else if (clearText.contains(error)) {
							
								strTagRemoved = "<parm-error name=\""
										+ strInput[j][0] + "\" value=\""
										+ strAssignedParms[k][1] + "\"";
								clearText = clearText.replace(error,
										strTagRemoved);
							}
						}
					}
					
				}
						k++;
				}
				return clearText;
			}
		} catch (Exception ex) {
			return null;
		}
	}
}
