@NullMarked
package com.lanvivio.batch;

import org.jspecify.annotations.NullMarked;
