@NullMarked
package com.lanvivio.rest;

import org.jspecify.annotations.NullMarked;
