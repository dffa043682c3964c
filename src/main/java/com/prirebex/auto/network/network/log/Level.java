/*
 * Four log verbosity levels, declared in order from NONE to BODY.
 */
package com.prirebex.auto.network.network.log;

public enum Level {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
