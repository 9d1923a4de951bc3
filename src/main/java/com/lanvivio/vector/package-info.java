/**
 * Types in this package default to non-null unless annotated otherwise.
 */
@NullMarked
package com.lanvivio.vector;

import org.jspecify.annotations.NullMarked;
