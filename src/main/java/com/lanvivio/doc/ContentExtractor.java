package com.lanvivio.doc;

import com.lanvivio.result.ServiceError;
import com.lanvivio.store.MemoryChunk2;
import com.lanvivio.store.MemoryRecord;
import com.lanvivio.doc.chunk.TextSplitter;

import java.util.List;
import java.util.UUID;

/**
 * Interface for processing memory content extracted from documents.
 */
public interface ContentExtractor {

    /**
     * Result of a document processing operation.
     */
    record ProcessResult(
        boolean success,
        List<MemoryChunk2> chunks,
        List<ServiceError> statuses) {

    }
    
    /**
     * Processes a memory record based on the provided text splitter.
     * 
     * @param record The memory record to process
     * @param textSplitter The text splitter to use
     * @return The processing results
     */
    ProcessResult process(MemoryRecord record, TextSplitter textSplitter, String mimeType, UUID userId);

}
