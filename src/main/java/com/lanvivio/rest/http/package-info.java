@NullMarked
package com.lanvivio.rest.http;

import org.jspecify.annotations.NullMarked;
