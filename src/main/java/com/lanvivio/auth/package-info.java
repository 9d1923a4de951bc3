/**
 * Marks the package so JSpecify treats unannotated type uses as non-null.
 */
@NullMarked
package com.lanvivio.auth;

import org.jspecify.annotations.NullMarked;
