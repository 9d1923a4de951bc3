/**
 * Marks every type use in this error package as non-null unless explicitly annotated nullable.
 */
@NullMarked
package com.lanvivio.error;

import org.jspecify.annotations.NullMarked;
