@NullMarked
package com.lanvivio.jdbc.binding;

import org.jspecify.annotations.NullMarked;
