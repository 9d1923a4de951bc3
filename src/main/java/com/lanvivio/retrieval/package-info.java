/**
 * JSpecify: types here are non-null by default unless marked nullable.
 */
@NullMarked
package com.lanvivio.retrieval;

import org.jspecify.annotations.NullMarked;
