/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.lanvivio.embedding.jina;

import org.jspecify.annotations.NullMarked;
