@NullMarked
package com.lanvivio.retrieval.embedding;

import org.jspecify.annotations.NullMarked;
