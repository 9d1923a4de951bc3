/*
 * Runs a document processing job from its JSON payload and turns the outcome into a job state
 * transition. handle first deserializes the payload; a bad payload fails the job permanently and
 * creates no worker. It then creates a fresh DocumentProcessor through the WorkerFactory and maps
 * the result: success or a NO_CONTENT error marks the job succeeded, a retryable
 * DocumentProcessingException or any other exception schedules a retry after a fixed delay, and
 * everything else fails permanently. A transition that does not return OK is only logged.
 */
package com.lanvivio.doc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.doc.pdf.PdfPipelineRuntime;
import com.lanvivio.jobs.JobDispatcher;
import com.lanvivio.jobs.JobExecution;
import com.lanvivio.tokens.EmbedderFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import javax.sql.DataSource;

import org.apache.tika.Tika;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Job handler that runs document processing jobs and records their outcome.
 */
public class DocumentJobHandler implements JobDispatcher.JobHandler {

    @FunctionalInterface
    public interface WorkerFactory {
        /**
         * Called once for each handled job, so no processor state carries over between jobs.
         */
        DocumentProcessor create();
    }

    /**
     * A single fixed delay for every retry scheduled here; the backoff constructor argument goes
     * to DocumentProcessor instead.
     */
    private static final Duration retryDelay = Duration.ofSeconds(30);

    private final WorkerFactory workerFactory;
    private final ObjectMapper objectMapper;

    /**
     * Primary constructor using registered processors.
     */
    public DocumentJobHandler(
            List<ContentExtractor> processors,
            DataSource dataSource,
            Tika tika,
            EmbedderFactory embedderFactory,
            int denseDimensions,
            int sparseDimensions,
            int maxAttempts,
            Duration backoff,
            @Nullable PdfPipelineRuntime pdfPipelineRuntime,
            ObjectMapper payloadMapper) {
        // Copied once, so later changes to the caller's list do not reach the workers; List.copyOf
        // also rejects null elements.
        java.util.List<ContentExtractor> processorsCopy = java.util.List.copyOf(processors);
        // The lambda captures the arguments and builds a new processor on every call, using the
        // PDF-pipeline constructor only when a runtime was supplied.
        this.workerFactory = () -> pdfPipelineRuntime == null
            ? new DocumentProcessor(
                processorsCopy,
                dataSource,
                tika,
                embedderFactory,
                denseDimensions,
                sparseDimensions,
                maxAttempts,
                backoff)
            : new DocumentProcessor(
                processorsCopy,
                dataSource,
                tika,
                embedderFactory,
                denseDimensions,
                sparseDimensions,
                maxAttempts,
                backoff,
                pdfPipelineRuntime);
        this.objectMapper = payloadMapper;
    }

    private DocumentJobHandler(WorkerFactory workerFactory, ObjectMapper objectMapper) {
        this.workerFactory = workerFactory;
        this.objectMapper = objectMapper;
    }

    /**
     * Creates a handler that uses the given worker factory.
     */
    public static DocumentJobHandler of(WorkerFactory factory, ObjectMapper objectMapper) {
        return new DocumentJobHandler(factory, objectMapper);
    }

    @Override
    public void handle(JobExecution execution, String payloadJson) throws Exception {
        DocumentProcessorJobPayload payload;
        try {
            // Both parse errors and values rejected by the payload's own checks end up in this
            // catch.
            payload = objectMapper.readValue(payloadJson, DocumentProcessorJobPayload.class);
        } catch (IOException | IllegalArgumentException ex) {
            Logger.error(ex, "Failed to deserialize document processor payload for job {}", execution.jobId());
            failPermanently(execution, "Invalid document processor payload", ex);
            return;
        }

        // The worker is created only after the payload is known to be valid.
        DocumentProcessor worker = workerFactory.create();
        try {
            worker.processJob(payload, execution);
            var success = execution.markSucceeded();
            // A refused transition is only logged; the job is not retried for it.
            if (!success.isOk()) {
                Logger.warn("Job {} succeed transition returned {}: {}",
                        execution.jobId(), success.getCode(), success.getMessage());
            }
        } catch (DocumentProcessingException ex) {
            var status = ex.getStatus();
            String message = status != null && status.getMessage() != null
                    ? status.getMessage()
                    : "Document processing failure";
            // NO_CONTENT is treated as a skip, so the job is marked succeeded rather than failed.
            if (status != null && status.getCode() == ErrorCode.NO_CONTENT) {
                Logger.info("Job {} skipped (memory deleted): {}", execution.jobId(), message);
                var skipResult = execution.markSucceeded();
                if (!skipResult.isOk()) {
                    Logger.warn("Job {} skip transition returned {}: {}",
                            execution.jobId(), skipResult.getCode(), skipResult.getMessage());
                }
            } else if (ex.isRetryable()) {
                scheduleRetry(execution, message, ex);
            } else {
                failPermanently(execution, message, ex);
            }
        } catch (Exception ex) {
            // Exceptions other than DocumentProcessingException are always retried, never failed
            // permanently.
            Logger.error(ex, "Unexpected exception while processing document job {}", execution.jobId());
            scheduleRetry(execution, "Unexpected document processing error", ex);
        }
    }

    private void scheduleRetry(JobExecution execution, String message, Throwable throwable) {
        var result = execution.markFailed(message, retryDelay, stackTraceSummary(throwable));
        if (!result.isOk()) {
            Logger.warn("Job {} retry transition returned {}: {}",
                    execution.jobId(), result.getCode(), result.getMessage());
        }
    }

    private void failPermanently(JobExecution execution, String message, Throwable throwable) {
        var result = execution.markFailedPermanently(message, stackTraceSummary(throwable));
        if (!result.isOk()) {
            Logger.warn("Job {} permanent-failure transition returned {}: {}",
                    execution.jobId(), result.getCode(), result.getMessage());
        }
    }

    /**
     * Output is the class name, the message, then frames. The length check runs after each frame
     * is appended, so the result can slightly exceed 4000 characters before the truncation marker.
     */
    private static String stackTraceSummary(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        builder.append(throwable.getClass().getName())
               .append(": ")
               .append(throwable.getMessage())
               .append('\n');
        StackTraceElement[] frames = throwable.getStackTrace();
        for (StackTraceElement frame : frames) {
            builder.append("  at ").append(frame).append('\n');
            if (builder.length() > 4000) {
                builder.append("... truncated ...");
                break;
            }
        }
        return builder.toString();
    }
}
