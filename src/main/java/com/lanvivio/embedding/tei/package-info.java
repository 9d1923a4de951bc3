/**
 * Makes types in this package non-null unless annotated Nullable.
 */
@NullMarked
package com.lanvivio.embedding.tei;

import org.jspecify.annotations.NullMarked;
