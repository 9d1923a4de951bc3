/**
 * Turns on JSpecify null-marking for the query package, making types non-null unless annotated.
 */
@NullMarked
package com.lanvivio.retrieval.query;

import org.jspecify.annotations.NullMarked;
