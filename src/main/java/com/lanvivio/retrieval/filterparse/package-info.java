/**
 * JSpecify: types in this package are non-null unless marked nullable.
 */
@NullMarked
package com.lanvivio.retrieval.filterparse;

import org.jspecify.annotations.NullMarked;
