@NullMarked
package com.lanvivio.ratelimit;

import org.jspecify.annotations.NullMarked;
