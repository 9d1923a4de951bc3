package com.lanvivio.doc;

import com.lanvivio.store.MemoryChunk2;
import com.lanvivio.store.MemoryRecord;
import com.lanvivio.doc.chunk.TextChunk;
import com.lanvivio.doc.chunk.TextSplitter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.tika.metadata.Metadata;

/**
 * Document processor for text-based content types.
 * Splits the extracted text into chunks with the given text splitter.
 */
public class GenericDocumentProcessor extends BaseContentExtractor {
    
    /**
     * Determines if this processor can handle the given MIME type.
     *
     * @param mimeType The MIME type to check
     * @return true if the MIME type is supported
     */
    @Override
    protected boolean isSupportedMimeType(String mimeType) {
        // This generic processor can handle text-based formats
        return mimeType != null && (
                mimeType.startsWith("text/") ||
                mimeType.equals("application/pdf") || 
                mimeType.equals("application/rtf") || 
                mimeType.equals("application/msword") ||
                mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                mimeType.contains("+xml") ||  // Handle XML-derived formats
                mimeType.contains("json")     // Handle JSON-derived formats
        );
    }

    /**
     * Breaks the record content into segments.
     *
     * @param record The memory record to process
     * @param text The text to segment
     * @param splitter The splitter to use for breaking text into chunks
     * @param tikaMetadata Metadata extracted by Tika
     * @return A list of memory chunks
     */
    @Override
    protected List<MemoryChunk2> buildSegments(
            MemoryRecord record, 
            String text, 
            TextSplitter splitter,
            Metadata tikaMetadata,
            UUID userId) {
        // Split the text into chunks
        List<TextChunk> textChunks = splitter.split(text);
        
        // Convert text chunks to memory chunks
        List<MemoryChunk2> memoryChunks = new ArrayList<>(textChunks.size());
        // The chunk index is the position in the splitter output, not the position in the returned
        // list.
        for (int i = 0; i < textChunks.size(); i++) {
            TextChunk chunk = textChunks.get(i);
            // Chunks with empty text are dropped, so indexes can have gaps. If the middle of three
            // chunks is empty, the indexes are 0 and 2.
            if (chunk.getText().isEmpty()) {
                continue;
            }
            memoryChunks.add(createChunk(userId, record, chunk, i));
        }
        
        // Empty when the splitter returns nothing or only empty chunks.
        return memoryChunks;
    }
    
}
