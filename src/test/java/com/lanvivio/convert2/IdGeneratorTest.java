/*
 * Follows a UUID from REST path text through the 16-byte wire form and back. It also checks that
 * malformed text, wrong-length bytes and an empty id are reported as results rather than as
 * exceptions escaping the parsers.
 */
package com.lanvivio.convert2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.lanvivio.grpc.UuidParser;
import com.lanvivio.rest.ApiKeyRequestBuilder;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;

import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class IdGeneratorTest {

    private static final String TEXT = "550e8400-e29b-41d4-a716-446655440000";
    private static final UUID ID = UUID.fromString(TEXT);

    @Test
    void restIdBecomesTheSixteenWireBytesAndReadsBack() throws ValidationException {
        // A REST path id, in any case, reaches the gRPC request as the UUID's 16 bytes, high half first.
        ByteString wire = ApiKeyRequestBuilder.fromDeleteDto(" " + TEXT.toUpperCase() + " ").getApiKeyId();
        // The expected hex is the text without dashes. This shows the most significant eight bytes
        // are written first, and that the padding spaces and upper case were accepted.
        assertEquals("550e8400e29b41d4a716446655440000", HexFormat.of().formatHex(wire.toByteArray()));
        assertEquals(IdGenerator.toProtoId(ID), wire);

        // The service reads the same UUID back, and responses format it as the REST text again.
        Result2<UuidParser.ParsedUuid> parsed = UuidParser.parseUuid(wire);
        assertEquals(ID, parsed.getValue().uuid());
        assertEquals(TEXT, IdGenerator.toUuidString(wire));
        assertEquals(TEXT, IdGenerator.toIdString(wire.toByteArray()));
    }

    @Test
    void malformedIdsAreRejectedWithoutThrowing() {
        // The cases are wrong segment lengths, a missing dash, a non-hex g and plain words. Each
        // is rejected both by the REST builder, which throws, and by IdGenerator.parse, which
        // returns a failure.
        for (String bad : new String[] {"1-1-1-1-1", "550e8400-e29b-41d4-a716-44665544000",
                "550e8400e29b-41d4-a716-446655440000", "550e8400-e29b-41d4-a716-44665544000g", "not-a-uuid"}) {
            assertThrows(ValidationException.class, () -> ApiKeyRequestBuilder.fromDeleteDto(bad), bad);
            assertTrue(IdGenerator.parse(bad).isFailure(), bad);
        }
        // The 32-digit form without dashes is still accepted.
        assertEquals(ID, IdGenerator.parse("550e8400e29b41d4a716446655440000").getValue());

        // Wire ids of the wrong length are an invalid argument; an absent id gets a new one.
        Result2<UuidParser.ParsedUuid> shortId = UuidParser.parseUuid(ByteString.copyFrom(new byte[15]));
        // 15 bytes is one short of a UUID; the next line tries 17, one over, through parseId.
        assertEquals(ErrorCode.INVALID_ARGUMENT, shortId.getError().getCode());
        assertEquals(ErrorCode.INVALID_ARGUMENT, IdGenerator.parseId(ByteString.copyFrom(new byte[17])).getError().getCode());
        assertTrue(UuidParser.parseUuid(ByteString.EMPTY).isSuccess());

        // Log formatting of a malformed id never throws.
        assertEquals("0102", IdGenerator.describe(ByteString.copyFrom(new byte[] {1, 2})));
    }
}
