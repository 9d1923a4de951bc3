@NullMarked
package com.lanvivio.proxy;

import org.jspecify.annotations.NullMarked;
