/**
 * Makes JSpecify treat unannotated references in this package as non-null.
 */
@NullMarked
package com.lanvivio.license.signing;

import org.jspecify.annotations.NullMarked;
