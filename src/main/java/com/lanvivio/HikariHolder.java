/*
 * Bundles a HikariConfig and a HikariDataSource as one immutable pair.
 */
package com.lanvivio;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

public record HikariHolder(
        HikariConfig config,
        HikariDataSource dataSource
) {

}
