@NullMarked
package com.lanvivio.tokens;

import org.jspecify.annotations.NullMarked;
