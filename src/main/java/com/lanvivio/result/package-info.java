@NullMarked
package com.lanvivio.result;

import org.jspecify.annotations.NullMarked;
