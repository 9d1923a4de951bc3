@NullMarked
package com.lanvivio.rest.validation;

import org.jspecify.annotations.NullMarked;
