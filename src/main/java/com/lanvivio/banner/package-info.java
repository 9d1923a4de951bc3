@NullMarked
package com.lanvivio.banner;

import org.jspecify.annotations.NullMarked;
