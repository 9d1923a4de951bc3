@NullMarked
package com.lanvivio.jobs;

import org.jspecify.annotations.NullMarked;
