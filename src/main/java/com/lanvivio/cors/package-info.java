@NullMarked
package com.lanvivio.cors;

import org.jspecify.annotations.NullMarked;
