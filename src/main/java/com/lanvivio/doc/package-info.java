@NullMarked
package com.lanvivio.doc;

import org.jspecify.annotations.NullMarked;
