/**
 * Marks this package's types non-null by default under JSpecify.
 */
@NullMarked
package com.lanvivio.retrieval.jooq;

import org.jspecify.annotations.NullMarked;
