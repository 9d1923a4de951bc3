/*
 * Checks that LicenseLoader finds a licence file in a directory in three encodings: raw protobuf
 * bytes, MIME Base64 of those bytes, and a ZIP archive that holds it beside another entry. For
 * each encoding it follows the load statuses from NOT_FOUND to LOADED to UNCHANGED across repeated
 * load calls. After a load, the loader publishes into a shared AtomicReference a function that
 * maps a RateLimiter.CallInfo to a Bucket4j Bucket built from the licence's rate-limit buckets.
 * Calls that match no licensed endpoint get null from that function.
 */
package com.lanvivio.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;
import com.lanvivio.auth.FipsInitializer;
import com.lanvivio.ratelimit.RateLimiter;

import io.github.bucket4j.Bucket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseLoaderTest {

    /**
     * The licence's service matcher and the CallInfo objects both use this name, so the two must
     * stay equal for the bucket to be found.
     */
    private static final String SERVICE = "lanvivio.v1.MemoryService";

    /** An unsigned licence with one bucket of 2 tokens for MemoryService/CreateMemory. */
    private static byte[] licence() {
        LicensePayload.Duration hour = LicensePayload.Duration.newBuilder()
                .setValue(1).setUnit(LicensePayload.DurationUnit.HOURS).build();
        // Capacity 2 with a greedy refill of 2 tokens per hour gives a fresh bucket two tokens.
        // The next token arrives only after about half an hour, so within the test a third consume
        // finds the bucket empty.
        LicensePayload.RateLimitBucket bucket = LicensePayload.RateLimitBucket.newBuilder()
                .setId("create").setCapacity(2)
                .setRefill(LicensePayload.RefillPolicy.newBuilder()
                        .setGreedy(LicensePayload.GreedyRefill.newBuilder().setTokens(2).setPeriod(hour)))
                .addEndpoints(LicensePayload.EndpointPattern.newBuilder()
                        .setService(LicensePayload.ServiceMatcher.newBuilder().setName(SERVICE))
                        .setMethod(LicensePayload.MethodMatcher.newBuilder().setName("CreateMemory")))
                .build();
        // The License message is serialized once, and the same bytes are later used raw,
        // Base64-encoded and zipped.
        return License.newBuilder()
                .setPayload(LicensePayload.newBuilder().setLicenseId("lic-1").setIssuer("test")
                        .setCaps(LicensePayload.EnforcementCaps.newBuilder().addBuckets(bucket)))
                .build().toByteArray();
    }

    private static byte[] zip(byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // A README entry comes before the licence entry, so loading succeeds only if the
            // loader picks the .lic entry rather than the first entry in the archive.
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("not the licence".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("customer.lic"));
            zip.write(content);
        }
        return out.toByteArray();
    }

    @Test
    void loadsRawBase64AndZipLicencesAndPublishesTheirBuckets(@TempDir Path dir) throws Exception {
        // The FIPS setup has to report ok before any loader is created.
        assertTrue(FipsInitializer.initialize().isOk());
        byte[] raw = licence();
        // The MIME encoder breaks lines every 76 characters, so the Base64 form may contain line
        // breaks the loader has to accept.
        byte[][] forms = {raw, Base64.getMimeEncoder().encode(raw), zip(raw)};
        for (int i = 0; i < forms.length; i++) {
            Path licenceDir = Files.createDirectories(dir.resolve("form" + i));
            // The reference starts with a function that returns null for every call, so no call is
            // limited until a licence loads and the loader replaces the function.
            AtomicReference<Function<RateLimiter.CallInfo, Bucket>> ref = new AtomicReference<>(info -> null);
            LicenseLoader loader = new LicenseLoader(licenceDir, ref);
            // An empty licence directory reports NOT_FOUND instead of failing.
            assertEquals(LicenseLoader.LoadStatus.NOT_FOUND, loader.load().getStatus());

            // The file is written after the first load, so the same loader must notice a licence
            // that appears later.
            Files.write(licenceDir.resolve("license.lic"), forms[i]);
            assertEquals(LicenseLoader.LoadStatus.LOADED, loader.load().getStatus(), "form " + i);
            assertEquals("lic-1", loader.getSummary().orElseThrow().getLicenseId());
            // Loading the same bytes a second time reports UNCHANGED.
            assertEquals(LicenseLoader.LoadStatus.UNCHANGED, loader.load().getStatus());

            // The function is read from the reference again after the load, because the loader
            // replaces it rather than changing the original.
            Bucket bucket = ref.get().apply(new RateLimiter.CallInfo(SERVICE, "CreateMemory", null));
            assertNotNull(bucket);
            assertTrue(bucket.tryConsume(1));
            assertTrue(bucket.tryConsume(1));
            // The third consume is refused because the licence caps the bucket at 2 tokens.
            assertFalse(bucket.tryConsume(1), "capacity 2 from the licence");
            // GetMemory matches no endpoint pattern in the licence, so the published function
            // returns null for it.
            assertNull(ref.get().apply(new RateLimiter.CallInfo(SERVICE, "GetMemory", null)));
        }
    }
}
