@NullMarked
package com.lanvivio.doc.pdf;

import org.jspecify.annotations.NullMarked;
