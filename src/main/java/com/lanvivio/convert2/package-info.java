@NullMarked
package com.lanvivio.convert2;

import org.jspecify.annotations.NullMarked;
