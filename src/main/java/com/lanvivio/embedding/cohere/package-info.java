@NullMarked
package com.lanvivio.embedding.cohere;

import org.jspecify.annotations.NullMarked;
