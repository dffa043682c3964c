package com.prirebex.auto.network.network.log;

/**
 * Static-only helper. The constructor throws, so no instance is ever made.
 */
class LogHelper {
	protected LogHelper() {
		throw new UnsupportedOperationException();
	}

	static void log(int type, String tag, String message) {
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(tag);
		// 4 is the INFO log type; everything else is logged as a warning
		if (type != 4)
			logger.log(java.util.logging.Level.WARNING, message);
		else
			logger.log(java.util.logging.Level.INFO, message);
	}
}
