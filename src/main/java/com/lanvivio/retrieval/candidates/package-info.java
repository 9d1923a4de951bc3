/**
 * Applies JSpecify null-marking: unannotated types in this package default to non-null.
 */
@NullMarked
package com.lanvivio.retrieval.candidates;

import org.jspecify.annotations.NullMarked;
