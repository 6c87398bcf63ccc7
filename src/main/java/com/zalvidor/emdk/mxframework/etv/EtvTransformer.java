/*
 * Stand-in: the real transformer of the ETV string is not part of this program. This one hands its
 * argument back unchanged and decodes nothing.
 */
package com.zalvidor.emdk.mxframework.etv;

public class EtvTransformer {
	public String transform(String etv) {
		return etv;
	}
}
