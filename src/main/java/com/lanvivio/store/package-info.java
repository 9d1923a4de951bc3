@NullMarked
package com.lanvivio.store;

import org.jspecify.annotations.NullMarked;
