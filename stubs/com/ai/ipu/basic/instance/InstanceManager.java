// Stand-in for the InstanceManager of the ipu basic library, which no registry serves: creates a
// new instance through the class's no-argument constructor.
package com.ai.ipu.basic.instance;

public class InstanceManager {
	public static <T> T createBean(Class<T> clazz) throws Exception {
		return clazz.getDeclaredConstructor().newInstance();
	}
}
