@NullMarked
package com.lanvivio.retrieval.fusion;

import org.jspecify.annotations.NullMarked;
