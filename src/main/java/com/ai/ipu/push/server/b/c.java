package com.ai.ipu.push.server.b;

public class c {
	private static final b a = new b();

	public static b getQosSendMsg() {
		return a;
	}
}
