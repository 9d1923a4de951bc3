@NullMarked
package com.lanvivio.embedding.openai;

import org.jspecify.annotations.NullMarked;
