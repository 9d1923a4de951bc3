@NullMarked
package com.lanvivio.retrieval.postprocess.template;

import org.jspecify.annotations.NullMarked;
