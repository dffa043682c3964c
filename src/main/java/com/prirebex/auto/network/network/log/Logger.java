/*
 * Sink for typed, tagged log messages; DEFAULT passes the message and type to OkHttp's Platform
 * logger and drops the tag.
 */
package com.prirebex.auto.network.network.log;

import okhttp3.internal.platform.Platform;

public interface Logger {
    void log(int type, String tag, String message);

    Logger DEFAULT = new Logger() {
        @Override
        public void log(int type, String tag, String message) {
            Platform.get().log(message, type, null);
        }
    };
}
