/*
 * Records the four timestamps of one ping probe as Unix epoch nanoseconds in primitive longs,
 * mapped to Ping.PingTiming. The stamps are client send, server receive, server send and client
 * receive.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

/**
 * In the schema examples each stamp is one second after the previous one. Client receive minus
 * client send spans 3,000,000,000 ns, and server send minus server receive is 1,000,000,000 ns.
 */
@OpenApiDescription("Timing information captured during a ping probe")
@OpenApiName("PingTiming")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingTiming.class)
public record PingTiming(
        @OpenApiRequired @OpenApiDescription("Client send time (Unix epoch nanoseconds)") @OpenApiExample("1712082300123456789") long clientSendTimeUnixNanos,
        @OpenApiRequired @OpenApiDescription("Server received time (Unix epoch nanoseconds)") @OpenApiExample("1712082301123456789") long serverReceivedTimeUnixNanos,
        @OpenApiRequired @OpenApiDescription("Server send time (Unix epoch nanoseconds)") @OpenApiExample("1712082302123456789") long serverSendTimeUnixNanos,
        @OpenApiRequired @OpenApiDescription("Client receive time (Unix epoch nanoseconds)") @OpenApiExample("1712082303123456789") long clientReceiveTimeUnixNanos
) {
}
