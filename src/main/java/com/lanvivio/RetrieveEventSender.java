/*
 * Turns RetrieveMemory output into RetrieveMemoryEvent messages on one response stream: statuses,
 * begin and end markers for a result set, chunk references and memory definitions. Every send
 * method sets a shared started flag just before calling onNext, so isStarted reports whether any
 * event has been attempted. The class never calls onCompleted or onError, so closing the stream is
 * left to whoever owns the observer.
 */
package com.lanvivio;

import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;

import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/**
 * Thin helper that sends streaming events for RetrieveMemory.
 */
public class RetrieveEventSender {

    /**
     * The stream all events are written to.
     */
    private final StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> observer;
    /**
     * Goes from false to true only and is never reset, so one sender tracks a single stream's
     * lifetime.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    public RetrieveEventSender(StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> observer) {
        this.observer = observer;
    }

    /**
     * Emits one status event per message, in the given order; with no messages, nothing is sent
     * and started stays false. Every message is logged at warn level, whatever the code.
     */
    public void sendStatuses(Common.LanviVioStatusCode code, String... messages) {
        for (String message : messages) {
            var builder = Common.LanviVioStatus.newBuilder()
                    .setCode(code)
                    .setMessage(message);
            MemoryOuterClass.RetrieveMemoryEvent event = MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
                    .setStatus(builder.build())
                    .build();
            // The flag is set before onNext, so it is already true even if onNext throws.
            markStarted();
            observer.onNext(event);
            Logger.warn("Retrieval warning [{}]: {}", code.name(), message);
        }
    }

    /**
     * Sends a single status with the details map copied into it via putAllDetails; it is logged at
     * warn level like the multi-message form.
     */
    public void sendStatus(Common.LanviVioStatusCode code, String message, Map<String, String> details) {
        var builder = Common.LanviVioStatus.newBuilder()
                .setCode(code)
                .setMessage(message);
        builder.putAllDetails(details);
        MemoryOuterClass.RetrieveMemoryEvent event = MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
                .setStatus(builder.build())
                .build();
        markStarted();
        observer.onNext(event);
        Logger.warn("Retrieval warning [{}]: {}", code.name(), message);
    }

    /**
     * A null or empty stageName and a null expectedItems are left unset, while an explicit 0 for
     * expectedItems is sent as 0.
     */
    public void sendResultSetBegin(UUID resultSetId, String stageName, Integer expectedItems) {
        var builder = MemoryOuterClass.RetrieveMemoryEvent.ResultSetBoundary.newBuilder()
                .setResultSetId(IdGenerator.toProtoId(resultSetId))
                .setKind(MemoryOuterClass.RetrieveMemoryEvent.ResultSetBoundary.Kind.BEGIN);
        if (!Strings.isNullOrEmpty(stageName)) {
            builder.setStageName(stageName);
        }
        if (expectedItems != null) {
            builder.setExpectedItems(expectedItems);
        }
        markStarted();
        observer.onNext(MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
                .setResultSetBoundary(builder.build())
                .build());
    }

    /**
     * The END marker carries only the id and kind; a receiver pairs it with its BEGIN by
     * resultSetId.
     */
    public void sendResultSetEnd(UUID resultSetId) {
        markStarted();
        observer.onNext(MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
                .setResultSetBoundary(MemoryOuterClass.RetrieveMemoryEvent.ResultSetBoundary.newBuilder()
                        .setResultSetId(IdGenerator.toProtoId(resultSetId))
                        .setKind(MemoryOuterClass.RetrieveMemoryEvent.ResultSetBoundary.Kind.END)
                        .build())
                .build());
    }

    /**
     * Wraps the chunk reference in a RetrievedItem before sending it.
     */
    public void sendChunk(MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference chunkReference) {
        MemoryOuterClass.RetrieveMemoryEvent event =
                MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
                        .setRetrievedItem(MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.newBuilder()
                                                  .setChunk(chunkReference)
                                                  .build())
                        .build();
        markStarted();
        observer.onNext(event);
    }

    /**
     * Sends the memory definition as its own event, apart from any result set.
     */
    public void sendMemory(MemoryOuterClass.Memory memory) {
        MemoryOuterClass.RetrieveMemoryEvent event =
                MemoryOuterClass.RetrieveMemoryEvent.newBuilder().setMemoryDefinition(memory).build();
        markStarted();
        observer.onNext(event);
    }

    /**
     * True once any send method has been called, including a call whose onNext then failed.
     */
    public boolean isStarted() {
        return started.get();
    }

    private void markStarted() {
        started.set(true);
    }
}
