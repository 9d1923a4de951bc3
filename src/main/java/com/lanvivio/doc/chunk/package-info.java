/**
 * Makes non-null the JSpecify default here; only Nullable types accept null.
 */
@NullMarked
package com.lanvivio.doc.chunk;

import org.jspecify.annotations.NullMarked;
