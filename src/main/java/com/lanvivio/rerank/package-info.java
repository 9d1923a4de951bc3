@NullMarked
package com.lanvivio.rerank;

import org.jspecify.annotations.NullMarked;
