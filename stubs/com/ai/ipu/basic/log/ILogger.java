// Stand-in for the ILogger of the ipu basic library, which no registry serves.
package com.ai.ipu.basic.log;

public interface ILogger {
	void info(String message);

	void error(String message, Throwable t);
}
