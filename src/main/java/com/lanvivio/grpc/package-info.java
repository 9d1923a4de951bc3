@NullMarked
package com.lanvivio.grpc;

import org.jspecify.annotations.NullMarked;
