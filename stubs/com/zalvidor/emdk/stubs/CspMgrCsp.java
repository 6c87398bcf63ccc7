/*
 * Stand-in for the CspMgr CSP app on the device: the real one is another program. It keeps the
 * registry of the CSPs installed on the device, answers the framework's query from it, and applies
 * a CspAction Add or Remove, answering with the registration it applied.
 */
package com.zalvidor.emdk.stubs;

import android.content.ComponentName;

import com.zalvidor.emdk.mxframework.CspService;
import com.zalvidor.emdk.xml.ConfigXmlUtil;
import com.zalvidor.emdk.xml.XmlDocument;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CspMgrCsp extends CspService.Stub {
	public final Map<String, ComponentName> registry = new LinkedHashMap<String, ComponentName>();

	/** One CspMgr characteristic registering the TLC's component, with a CspAction when given. */
	public static String registration(String tlc, ComponentName component, String action) {
		return XmlDocument.openCharacteristic("CspMgr")
				+ (action == null ? "" : XmlDocument.parmElement("CspAction", action))
				+ XmlDocument.openCharacteristic("Csp")
				+ XmlDocument.parmElement("Characteristic", tlc)
				+ XmlDocument.parmElement("Package", component.getPackageName())
				+ XmlDocument.parmElement("Class", component.getClassName())
				+ XmlDocument.closeCharacteristic() + XmlDocument.closeCharacteristic();
	}

	@Override
	public String processXml(String sRequest) {
		return processXmlRequest2(sRequest, new HashMap<String, String>());
	}

	@Override
	public String processXmlRequest2(String sRequest, Map hmExtra) {
		XmlDocument xd = new XmlDocument(sRequest);
		StringBuilder reply = new StringBuilder(XmlDocument.openRoot());
		String action = ConfigXmlUtil.getElementValue(xd, "CspAction");
		String[] entries = ConfigXmlUtil.getElementValues(xd, "CspMgr");
		if (action == null && xd.isCharacteristicQuery(xd.findCharacteristic(null))) {
			for (Map.Entry<String, ComponentName> entry : registry.entrySet()) {
				reply.append(registration(entry.getKey(), entry.getValue(), null));
			}
		} else if (action != null && entries != null) {
			XmlDocument entry = new XmlDocument(entries[0]);
			String tlc = ConfigXmlUtil.getElementValue(entry, "Characteristic");
			ComponentName component = new ComponentName(ConfigXmlUtil.getElementValue(entry, "Package"), ConfigXmlUtil.getElementValue(entry, "Class"));
			if (action.equalsIgnoreCase("Add"))
				registry.put(tlc, component);
			else if (action.equalsIgnoreCase("Remove"))
				registry.remove(tlc);
			reply.append(registration(tlc, component, action));
		} else {
			reply.append(XmlDocument.characteristicErrorElement("CspMgr", null, "no query and no CspAction"));
		}
		return reply.append(XmlDocument.closeRoot()).toString();
	}

	@Override
	public String getValue(String sKey) {
		return null;
	}
}
