@NullMarked
package com.lanvivio.embedding.providers;

import org.jspecify.annotations.NullMarked;
