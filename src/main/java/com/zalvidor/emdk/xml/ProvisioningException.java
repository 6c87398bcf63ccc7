package com.zalvidor.emdk.xml;

/**
 * Thrown by XmlDocument when a characteristic holds a node that is neither a characteristic nor a
 * parm.
 */
public class ProvisioningException extends Exception {
}
