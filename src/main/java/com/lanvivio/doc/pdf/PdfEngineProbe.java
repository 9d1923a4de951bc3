/*
 * Picks the PDF render engine at startup by rendering an embedded one-page PDF with each candidate
 * engine. probe plugs the real renderer-based check into probeEngines. When an engine is
 * configured, probeEngines checks only that engine; otherwise it tries the preferred engine from
 * the probe order and then one fallback. Each check reports problems as a ServiceError instead of
 * throwing, and runProbe turns wrong page counts, empty images and exceptions into
 * FAILED_PRECONDITION errors. describeFailure and describeThrowable build the failure text, so a
 * final error names each engine tried and its reason.
 */
package com.lanvivio.doc.pdf;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Startup probe that chooses the runtime PDF render engine.
 */
public final class PdfEngineProbe {
    /**
     * Shared startup-probe selection mode.
     */
    public enum ProbeMode {
        /**
         * The caller explicitly configured the engine; it is probed but never replaced.
         */
        EXPLICIT,
        /**
         * Startup probing selected the preferred engine from {@link PdfRenderEngine#getProbeOrder()}.
         */
        AUTO_PREFERRED,
        /**
         * Startup probing selected the fallback engine from {@link PdfRenderEngine#getProbeOrder()}.
         */
        AUTO_FALLBACK
    }

    /**
     * Probe result describing the selected engine and why it won.
     */
    public record ProbeResult(
            PdfRenderEngine engine,
            ProbeMode mode,
            @Nullable String message
    ) {
        /**
         * Creates a probe result.
         *
         * @throws NullPointerException if {@code engine} or {@code mode} is {@code null}
         */
        public ProbeResult {
            // Only engine and mode are required; probeEngines leaves message null for EXPLICIT and
            // AUTO_PREFERRED and fills it with the preferred engine's failure text for
            // AUTO_FALLBACK.
            Objects.requireNonNull(engine, "engine");
            Objects.requireNonNull(mode, "mode");
        }
    }

    /**
     * Single-engine check used by probeEngines; failure is read from the returned ServiceError,
     * and a thrown exception is not caught by probeEngines and reaches its caller.
     */
    @FunctionalInterface
    interface EngineProbe {
        ServiceError run(PdfRenderEngine engine);
    }

    // Minimal single-page PDF rendered by the startup probe.
    private static final String PROBE_FILE_NAME = "pdf-render-engine-startup-probe.pdf";
    /**
     * Decoded once during class initialization and reused by every probe run; malformed Base64
     * would make the decoder throw IllegalArgumentException and fail class loading.
     */
    private static final byte[] PROBE_PDF_BYTES = Base64.getDecoder().decode(
        "JVBERi0xLjQKJeLjz9MKMSAwIG9iago8PCAvVHlwZSAvQ2F0YWxvZyAvUGFnZXMgMiAwIFIgPj4KZW5kb2JqCjIgMCBvYmoKPDwgL1R5cGUgL1BhZ2VzIC9LaWRzIFszIDAgUl0gL0NvdW50IDEgPj4KZW5kb2JqCjMgMCBvYmoKPDwgL1R5cGUgL1BhZ2UgL1BhcmVudCAyIDAgUiAvTWVkaWFCb3ggWzAgMCAyMDAgMjAwXSAvUmVzb3VyY2VzIDw8IC9Gb250IDw8IC9GMSA1IDAgUiA+PiA+PiAvQ29udGVudHMgNCAwIFIgPj4KZW5kb2JqCjQgMCBvYmoKPDwgL0xlbmd0aCA0OCA+PgpzdHJlYW0KQlQgL0YxIDEyIFRmIDM2IDEwMCBUZCAoR29vZE1lbSBQREYgcHJvYmUpIFRqIEVUCmVuZHN0cmVhbQplbmRvYmoKNSAwIG9iago8PCAvVHlwZSAvRm9udCAvU3VidHlwZSAvVHlwZTEgL0Jhc2VGb250IC9IZWx2ZXRpY2EgPj4KZW5kb2JqCnhyZWYKMCA2CjAwMDAwMDAwMDAgNjU1MzUgZiAKMDAwMDAwMDAxNSAwMDAwMCBuIAowMDAwMDAwMDY0IDAwMDAwIG4gCjAwMDAwMDAxMjEgMDAwMDAgbiAKMDAwMDAwMDI0NyAwMDAwMCBuIAowMDAwMDAwMzQ1IDAwMDAwIG4gCnRyYWlsZXIKPDwgL1NpemUgNiAvUm9vdCAxIDAgUiA+PgpzdGFydHhyZWYKNDE1CiUlRU9GCg=="
    );

    private PdfEngineProbe() {
    }

    /**
     * Probes the default engine order and returns the chosen engine.
     *
     * @param explicitOverride explicit setting disables automatic probing
     * @return probe result with the selected engine, or a structured failure when no engine succeeds
     */
    public static Result2<ProbeResult> probe(Optional<PdfRenderEngine> explicitOverride) {
        // Each candidate engine gets a freshly built renderer through probeEngineDefaults.
        return probeEngines(explicitOverride, PdfEngineProbe::probeEngineDefaults);
    }

    /**
     * Calls probe at most twice, and returns a failure only when every attempted engine fails.
     */
    static Result2<ProbeResult> probeEngines(
            Optional<PdfRenderEngine> explicitOverride,
            EngineProbe probe) {
        Objects.requireNonNull(explicitOverride, "explicitOverride");
        Objects.requireNonNull(probe, "probe");

        // With an override, a failing probe is final: no other engine is tried, and the error
        // becomes FAILED_PRECONDITION.
        if (explicitOverride.isPresent()) {
            PdfRenderEngine explicitEngine = explicitOverride.get();
            ServiceError explicitResult = probe.run(explicitEngine);
            if (explicitResult.isError()) {
                String message = "Configured OCR render engine " + explicitEngine.getCliValue()
                    + " failed startup probe: " + describeFailure(explicitResult);
                Throwable cause = explicitResult.getCause();
                // The cause is attached only when the probe supplied one, so a failure without a
                // Throwable still yields a plain FAILED_PRECONDITION error.
                return Result2.failure(cause == null
                    ? ServiceError.create(ErrorCode.FAILED_PRECONDITION, message)
                    : ServiceError.createWithCause(ErrorCode.FAILED_PRECONDITION, message, cause));
            }
            return Result2.success(new ProbeResult(explicitEngine, ProbeMode.EXPLICIT, null));
        }

        // The fallback is the first engine in probe order that differs from the preferred one;
        // with the order PDFIUM, PDFBOX this is PDFBOX. An order with only one distinct engine
        // throws IllegalStateException here, before any probe runs.
        PdfRenderEngine preferredEngine = PdfRenderEngine.preferredInProbeOrder();
        PdfRenderEngine fallbackEngine = PdfRenderEngine.getProbeOrder().stream()
            .filter(engine -> engine != preferredEngine)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("startupProbeOrder must contain fallback"));
        ServiceError preferredResult = probe.run(preferredEngine);
        // A passing preferred engine returns at once, so the fallback is never probed in that
        // case.
        if (preferredResult.isOk()) {
            return Result2.success(new ProbeResult(preferredEngine, ProbeMode.AUTO_PREFERRED, null));
        }

        ServiceError fallbackResult = probe.run(fallbackEngine);
        if (fallbackResult.isOk()) {
            // The message records why the preferred engine lost, for example "PDFium probe failed:
            // " followed by its reason.
            return Result2.success(new ProbeResult(
                fallbackEngine,
                ProbeMode.AUTO_FALLBACK,
                preferredEngine.getDisplayName() + " probe failed: " + describeFailure(preferredResult)));
        }

        // Both reasons are listed in probe order, separated by "; ".
        String message = "Automatic OCR render engine selection failed. "
            + preferredEngine.getDisplayName() + " probe failed: " + describeFailure(preferredResult)
            + "; "
            + fallbackEngine.getDisplayName() + " probe failed: " + describeFailure(fallbackResult);
        // The fallback's cause is attached when present; the preferred engine's cause is used only
        // when the fallback has none.
        Throwable cause = fallbackResult.getCause() != null
            ? fallbackResult.getCause()
            : preferredResult.getCause();
        return Result2.failure(cause == null
            ? ServiceError.create(ErrorCode.FAILED_PRECONDITION, message)
            : ServiceError.createWithCause(ErrorCode.FAILED_PRECONDITION, message, cause));
    }

    /**
     * Builds a renderer for the engine with the smallest settings: 72 DPI and one render, one
     * operation and one buffered page.
     */
    static ServiceError probeEngineDefaults(PdfRenderEngine engine) {
        Objects.requireNonNull(engine, "engine");

        PageRenderer pageImageEngine = RendererFactory.create(PdfPageProcessor.RenderConfig.builder()
            .setEngine(engine)
            .setDpi(72)
            .setMaxRenderParallelism(1)
            .setMaxOperationParallelism(1)
            .setMaxBufferedPages(1)
            .build());
        return runProbe(engine, pageImageEngine);
    }

    /**
     * Error texts use the renderer's own engine name; the engine argument is only null-checked
     * here.
     */
    static ServiceError runProbe(PdfRenderEngine engine, PageRenderer pageImageEngine) {
        Objects.requireNonNull(engine, "engine");
        Objects.requireNonNull(pageImageEngine, "pageImageEngine");

        // try-with-resources closes the PdfSource on every path, including the early returns for a
        // wrong page count or an empty image.
        try (PdfSource source = PdfSource.ofBytes(PROBE_PDF_BYTES, PROBE_FILE_NAME)) {
            int pageCount = pageImageEngine.getPageCount(source);
            // The embedded document has one page, so any other count is reported as a failed
            // probe.
            if (pageCount != 1) {
                return ServiceError.failedPrecondition(pageImageEngine.getEngineName()
                    + " startup probe returned unexpected page count " + pageCount);
            }
            // Renders page index 0, passing the page count just read.
            BufferedImage image = pageImageEngine.renderPage(source, 0, pageCount);
            // A zero or negative width or height counts as a failed render even though nothing was
            // thrown.
            if (image.getWidth() <= 0 || image.getHeight() <= 0) {
                return ServiceError.failedPrecondition(pageImageEngine.getEngineName()
                    + " startup probe rendered an empty image");
            }
            return ServiceError.ok();
        } catch (PipelineException e) {
            return ServiceError.createWithCause(
                ErrorCode.FAILED_PRECONDITION,
                pageImageEngine.getEngineName() + " startup probe failed: " + describeThrowable(e),
                e);
        } catch (RuntimeException e) {
            return ServiceError.createWithCause(
                ErrorCode.FAILED_PRECONDITION,
                pageImageEngine.getEngineName() + " startup probe failed: " + describeThrowable(e),
                e);
        } catch (Exception e) {
            return ServiceError.createWithCause(
                ErrorCode.FAILED_PRECONDITION,
                pageImageEngine.getEngineName() + " startup probe failed: " + describeThrowable(e),
                e);
        }
    }

    /**
     * Uses the error code's enum name when the message is null or blank, so the combined text
     * never contains an empty reason.
     */
    private static String describeFailure(ServiceError result) {
        String message = result.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        return result.getCode().name();
    }

    /**
     * Uses the trimmed message, or the simple class name when the message is null or blank, then
     * appends the cause chain; a RuntimeException "boom" caused by an IOException "disk" gives
     * "boom (cause: IOException: disk)".
     */
    private static String describeThrowable(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            StringBuilder builder = new StringBuilder(throwable.getClass().getSimpleName());
            appendCauses(builder, throwable.getCause());
            return builder.toString();
        }

        StringBuilder builder = new StringBuilder(message.trim());
        appendCauses(builder, throwable.getCause());
        return builder.toString();
    }

    private static void appendCauses(StringBuilder builder, @Nullable Throwable throwable) {
        // The identity set of visited throwables ends the walk when a cause chain loops back on
        // itself. Each distinct cause is appended once, from the outermost to the innermost.
        IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
        Throwable current = throwable;
        while (current != null && !seen.containsKey(current)) {
            seen.put(current, Boolean.TRUE);
            builder.append(" (cause: ");
            String causeMessage = current.getMessage();
            if (causeMessage == null || causeMessage.isBlank()) {
                builder.append(current.getClass().getSimpleName());
            } else {
                builder.append(current.getClass().getSimpleName()).append(": ").append(causeMessage.trim());
            }
            builder.append(')');
            current = current.getCause();
        }
    }
}
