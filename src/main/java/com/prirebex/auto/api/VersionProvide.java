/*
 * Subclasses FileProvider unchanged, so all behavior comes from FileProvider itself.
 */
package com.prirebex.auto.api;

import androidx.core.content.FileProvider;

public class VersionProvide extends FileProvider {
}
