// Stand-in for the IpuLoggerFactory of the ipu basic library, which no registry serves: hands
// every call on to java.util.logging under the class's name.
package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IpuLoggerFactory {
	public static ILogger createLogger(Class<?> clazz) {
		Logger logger = Logger.getLogger(clazz.getName());
		return new ILogger() {
			@Override
			public void info(String message) {
				logger.info(message);
			}

			@Override
			public void error(String message, Throwable t) {
				logger.log(Level.SEVERE, message, t);
			}
		};
	}
}
