@NullMarked
package com.lanvivio.support;

import org.jspecify.annotations.NullMarked;
