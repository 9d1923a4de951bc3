/**
 * Applies JSpecify null-marking to the license codec package, so unannotated types are non-null.
 */
@NullMarked
package com.lanvivio.license.codec;

import org.jspecify.annotations.NullMarked;
