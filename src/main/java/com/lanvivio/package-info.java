/**
 * Makes JSpecify treat this package's types as non-null unless annotated otherwise.
 */
@NullMarked
package com.lanvivio;

import org.jspecify.annotations.NullMarked;
