/**
 * JSpecify: this package's types default to non-null unless annotated nullable.
 */
@NullMarked
package com.lanvivio.retrieval.hits;

import org.jspecify.annotations.NullMarked;
