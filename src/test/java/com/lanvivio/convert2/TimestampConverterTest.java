/*
 * Round-trips protobuf credentials, LLM capabilities and label maps through TimestampConverter's
 * jsonb bind and read helpers without a database. Dynamic proxies take the place of the JDBC
 * objects. recorder captures what the bind helpers pass to setObject or setNull, and row answers
 * getString from a map, so the recorded JSON text can be fed straight back to the read helpers.
 */
package com.lanvivio.convert2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import lanvivio.v1.Credentials;
import lanvivio.v1.Llm;

import org.junit.jupiter.api.Test;
import org.postgresql.util.PGobject;

class TimestampConverterTest {

    /** Parameters bound on a statement: index -> value, or Types code for setNull. */
    private static PreparedStatement recorder(Map<Integer, Object> bound) {
        // Any statement method other than setObject and setNull throws, so a helper that calls
        // something else fails the test. setNull stores its second argument, the SQL type code.
        return (PreparedStatement) Proxy.newProxyInstance(
                PreparedStatement.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setObject" -> bound.put((Integer) args[0], args[1]);
                        case "setNull" -> bound.put((Integer) args[0], args[1]);
                        default -> throw new UnsupportedOperationException(method.getName());
                    }
                    return null;
                });
    }

    /** A row whose columns hold the given text (jsonb columns read as text). */
    private static ResultSet row(Map<String, String> columns) {
        // A column missing from the map reads as null, the same as SQL NULL from getString; every
        // other ResultSet method throws.
        return (ResultSet) Proxy.newProxyInstance(
                ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getString")) {
                        return columns.get((String) args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void credentialsAndCapabilitiesSurviveTheJsonbColumn() {
        // Sets a nested message, an enum and a map field, so all three kinds must survive JSON
        // serialization.
        Credentials.EndpointAuthentication credentials = Credentials.EndpointAuthentication.newBuilder()
                .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY)
                .setApiKey(Credentials.ApiKeyAuth.newBuilder().setInlineSecret("sk-1").setHeaderName("X-Key"))
                .putLabels("team", "search")
                .build();
        Llm.LLMCapabilities capabilities = Llm.LLMCapabilities.newBuilder()
                .setSupportsChat(true).setSupportsStreaming(false).build();

        Map<Integer, Object> bound = new HashMap<>();
        PreparedStatement ps = recorder(bound);
        assertTrue(TimestampConverter.bindCredentials(ps, 1, credentials).isOk());
        assertTrue(TimestampConverter.bindCapabilities(ps, 2, capabilities).isOk());
        assertTrue(TimestampConverter.bindLabels(ps, 3, Map.of("env", "prod")).isOk());
        // Bound values are PGobject instances typed jsonb, so the driver sends them as jsonb
        // rather than as text.
        PGobject credentialsJson = (PGobject) bound.get(1);
        assertEquals("jsonb", credentialsJson.getType());

        // The text bound at indices 1 to 3 becomes the row's column values, which closes the round
        // trip.
        ResultSet rs = row(Map.of(
                "credentials", credentialsJson.getValue(),
                "capabilities", ((PGobject) bound.get(2)).getValue(),
                "labels", ((PGobject) bound.get(3)).getValue()));
        // readCredentials yields an Optional, present here because the column holds text.
        assertEquals(credentials, TimestampConverter.readCredentials(rs, "credentials").getValue().orElseThrow());
        // An explicit false is kept apart from an unset capability.
        Llm.LLMCapabilities read = TimestampConverter.readCapabilities(rs, "capabilities").getValue();
        assertEquals(capabilities, read);
        assertTrue(read.hasSupportsStreaming());
        assertEquals(Map.of("env", "prod"), TimestampConverter.readLabels(rs, "labels").getValue());
    }

    @Test
    void sqlNullAndBrokenJsonInJsonbColumns() {
        Map<Integer, Object> bound = new HashMap<>();
        // A null message is bound through setNull with Types.OTHER, the code recorded at index 1.
        assertTrue(TimestampConverter.bindCredentials(recorder(bound), 1, null).isOk());
        assertEquals(Types.OTHER, bound.get(1));

        // Only the broken column is present, so every other column reads as null.
        Map<String, String> columns = new HashMap<>();
        columns.put("broken", "{\"kind\": ");
        ResultSet rs = row(columns);
        // On a null column each reader returns its empty form: no credentials, default
        // capabilities, an empty map and no struct.
        assertTrue(TimestampConverter.readCredentials(rs, "credentials").getValue().isEmpty());
        assertEquals(Llm.LLMCapabilities.getDefaultInstance(),
                TimestampConverter.readCapabilities(rs, "capabilities").getValue());
        assertEquals(Map.of(), TimestampConverter.readLabels(rs, "labels").getValue());
        assertNull(TimestampConverter.readStruct(rs, "metadata").getValue().orElse(null));

        // Truncated JSON yields a failure result instead of an empty value or an exception.
        assertTrue(TimestampConverter.readCredentials(rs, "broken").isFailure());
        assertTrue(TimestampConverter.readJson(rs, "broken").isFailure());
    }
}
