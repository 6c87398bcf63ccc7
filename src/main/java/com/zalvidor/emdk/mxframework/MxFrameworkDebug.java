package com.zalvidor.emdk.mxframework;

/**
 * Control debugging setting for Mx framework
 * 
 */
public class MxFrameworkDebug {
	static boolean verboseEnabled = false;
	static boolean infoEnabled = false;
	static boolean debugEnabled = false;
}
