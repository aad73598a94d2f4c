/*
 * Holds a single shared store of held messages, created when the class loads.
 */
package com.ai.ipu.push.server.b;

public class c {
	private static final b qosSendMsg = new b();

	public static b getQosSendMsg() {
		return qosSendMsg;
	}
}
