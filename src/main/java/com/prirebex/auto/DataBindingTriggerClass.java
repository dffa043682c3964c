/*
 * Declares an empty public class with no fields or methods.
 */
package com.prirebex.auto;

public class DataBindingTriggerClass {
}
