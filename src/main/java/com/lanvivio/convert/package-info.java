@NullMarked
package com.lanvivio.convert;

import org.jspecify.annotations.NullMarked;
