package com.zalvidor.emdk.mxframework;

public class LogFlags
{
	/** Enable/Disable debug level log. */
	static boolean debugLogging = false;
	/** Enable/Disable the trace level log. */
	static boolean traceLogging = false;
	/** Enable/Disable the information level log. */
	static boolean infoLogging = true;
}
