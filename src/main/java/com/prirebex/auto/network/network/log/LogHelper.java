package com.prirebex.auto.network.network.log;

import okhttp3.internal.platform.Platform;

/**
 * Static-only helper. The constructor throws, so no instance is ever made.
 */
class LogHelper {
	protected LogHelper() {
		throw new UnsupportedOperationException();
	}

	static void log(int type, String tag, String message) {
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(tag);
		// everything but the INFO log type is logged as a warning
		if (type != Platform.INFO)
			logger.log(java.util.logging.Level.WARNING, message);
		else
			logger.log(java.util.logging.Level.INFO, message);
	}
}
