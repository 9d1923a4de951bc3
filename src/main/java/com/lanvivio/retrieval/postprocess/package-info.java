@NullMarked
package com.lanvivio.retrieval.postprocess;

import org.jspecify.annotations.NullMarked;
