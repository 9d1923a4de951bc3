@NullMarked
package com.lanvivio.embed;

import org.jspecify.annotations.NullMarked;
