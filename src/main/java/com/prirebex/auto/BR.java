/*
 * Holds binding variable ids; only _all, with value zero, exists.
 */
package com.prirebex.auto;

public class BR {
    public static final int _all = 0;
}
