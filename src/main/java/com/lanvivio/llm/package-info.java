@NullMarked
package com.lanvivio.llm;

import org.jspecify.annotations.NullMarked;
