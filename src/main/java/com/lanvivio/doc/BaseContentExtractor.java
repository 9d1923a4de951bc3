/*
 * Turns a memory record's raw bytes into text chunks. process checks its inputs and the MIME type,
 * extracts text with Tika, and passes it to the subclass's buildSegments. For PDFs, extractContent
 * parses with PageSpanCollector, which records the text offsets of each page div, and
 * applyPageSpans then tags each chunk with the pages its character range overlaps. The Tika
 * instance and parser are built once per instance from tika-config.xml on the classpath, with
 * defaults as the fallback. Failures come back as ProcessResult statuses instead of exceptions.
 */
package com.lanvivio.doc;

import com.lanvivio.result.ServiceError;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.MemoryChunk2;
import com.lanvivio.store.MemoryRecord;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.doc.chunk.TextChunk;
import com.lanvivio.doc.chunk.TextSplitter;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract base class for document processors.
 * Provides common functionality for all document processors.
 */
public abstract class BaseContentExtractor implements ContentExtractor {

    /**
     * Only this exact string, compared against the mimeType argument and not the record's content
     * type, switches extraction to page-span tracking.
     */
    private static final String PDF_MIME_TYPE = "application/pdf";
    /**
     * Metadata keys written onto chunks; the page indices are zero-based as counted by
     * PageSpanCollector.
     */
    private static final String PAGE_START_KEY = "source_page_start_index";
    private static final String PAGE_END_KEY = "source_page_end_index";
    private static final String PAGE_COUNT_KEY = "source_page_count";
    /**
     * Splits a class attribute on runs of whitespace and drops empty tokens, so a value with
     * leading or trailing spaces yields no "" token.
     */
    private static final Splitter WHITESPACE_SPLITTER = Splitter.onPattern("\\s+").omitEmptyStrings();
    
    protected final Tika tika;
    protected final AutoDetectParser autoDetectParser;
    
    /**
     * A missing config resource is turned into an IOException on purpose, so the same catch block
     * falls back to a default Tika and AutoDetectParser and both fields are assigned either way.
     */
    public BaseContentExtractor() {
        Tika tikaInstance;
        AutoDetectParser parser;
        try {
            InputStream configStream = getClass().getClassLoader().getResourceAsStream("tika-config.xml");
            if (configStream == null) {
                throw new IOException("Failed to fetch tika-config.xml");
            }

            Logger.info("Loading Tika configuration from tika-config.xml");
            TikaConfig config = new TikaConfig(configStream);
            tikaInstance = new Tika(config);
            parser = new AutoDetectParser(config);
        } catch(TikaException | IOException | SAXException e) {
            Logger.error("Error loading Tika configuration: {}", e.getMessage(), e);
            // The cause is logged separately with its own stack trace when one is present.
            if (e.getCause() != null) {
                Logger.error("Caused by: {}", e.getCause().getMessage(), e.getCause());
            }
            tikaInstance = new Tika();
            parser = new AutoDetectParser();
        }
        this.tika = tikaInstance;
        this.autoDetectParser = parser;
    }
    
    /**
     * Determines if this processor can handle the given MIME type.
     *
     * @param mimeType The MIME type to check
     * @return true if the MIME type is supported
     */
    protected abstract boolean isSupportedMimeType(String mimeType);
    
    /**
     * Breaks the record content into segments.
     *
     * @param record The memory record
     * @param extractedText The text content extracted from the original
     * @param textSplitter The text splitter to use
     * @param metadata The metadata from Tika
     * @return A list of memory chunks
     */
    protected abstract List<MemoryChunk2> buildSegments(MemoryRecord record, String extractedText, 
                                          TextSplitter textSplitter, Metadata metadata, UUID userId);
    
    /**
     * Processes a memory record based on the provided text splitter.
     *
     * @param record The memory record to process
     * @param textSplitter The text splitter to use
     * @return The processing results
     */
    @Override
    public ProcessResult process(MemoryRecord record, TextSplitter textSplitter, String mimeType, UUID userId) {
        // Null inputs are the only rejection that carries an error status; an unsupported type
        // below returns success false with no statuses.
        if (record == null || mimeType == null) {
            return new ProcessResult(false, Collections.emptyList(), 
                List.of(ServiceError.invalidArgument("Memory or MIME type is null")));
        }
        
        // Check if we support this MIME type
        if (!Strings.isNullOrEmpty(record.getContentType())) {
            // A non-empty record content type decides support, even though extraction later uses
            // the mimeType argument. For example, a record typed "text/plain" passed with
            // "image/png" gets past this check.
            if (!isSupportedMimeType(record.getContentType())) {
                return new ProcessResult(false, Collections.emptyList(), Collections.emptyList());
            }
        } else if (!isSupportedMimeType(mimeType)) {
            return new ProcessResult(false, Collections.emptyList(), Collections.emptyList());
        }
        
        List<ServiceError> statuses = new ArrayList<>();
        
        try {
            // Get the original content
            byte[] originalContent = record.getOriginalContent();
            // Empty content counts as handled (success true) but yields no chunks and an
            // invalid-argument status.
            if (originalContent == null || originalContent.length == 0) {
                return new ProcessResult(true, Collections.emptyList(), 
                    List.of(ServiceError.invalidArgument("Memory content is empty")));
            }
            
            // Extract text using Tika
            ExtractedContent extracted = extractContent(originalContent, mimeType);
            String extractedText = extracted.getText();
            
            // Whitespace-only text is reported as a failed precondition rather than producing
            // empty chunks.
            if (extractedText == null || extractedText.isBlank()) {
                statuses.add(ServiceError.failedPrecondition("No text could be extracted from content"));
                return new ProcessResult(true, Collections.emptyList(), statuses);
            }
            
            // Create a basic metadata object
            Metadata metadata = new Metadata();
            // Only the content type is put here; the metadata Tika filled during parsing is not
            // passed on to buildSegments.
            metadata.set("Content-Type", mimeType);
            
            // Build segments
            List<MemoryChunk2> segments = buildSegments(record, extractedText, textSplitter, metadata, userId);

            // Only PDF extraction yields spans, so for other types the chunks from buildSegments
            // are returned untouched.
            if (!extracted.getPageSpans().isEmpty()) {
                segments = applyPageSpans(segments, extracted.getPageSpans());
            }
            
            return new ProcessResult(true, segments, statuses);
            
        } catch (Exception e) {
            // Any exception, including one from the subclass's buildSegments or the splitter, ends
            // as an internal status with success true and no chunks.
            Logger.error("Error processing content", e);
            statuses.add(ServiceError.internal("Error processing content: " + e.getMessage()));
            return new ProcessResult(true, Collections.emptyList(), statuses);
        }
    }
    
    /**
     * Extracts the plain text of the content with Tika.
     */
    protected String extractText(byte[] content, String mimeType) throws IOException, TikaException, SAXException {
        Metadata tikaMetadata = new Metadata();
        tikaMetadata.set("Content-Type", mimeType);
        
        // A limit of -1 lifts BodyContentHandler's default character cap, so long documents are
        // not cut short.
        BodyContentHandler handler = new BodyContentHandler(-1); // unlimited characters
        ParseContext context = new ParseContext();
        // Registering the parser in the ParseContext lets Tika parse embedded documents
        // recursively with the same parser.
        context.set(Parser.class, autoDetectParser);
        
        try (InputStream contentStream = new ByteArrayInputStream(content)) {
            autoDetectParser.parse(contentStream, handler, tikaMetadata, context);
            return handler.toString();
        }
    }

    protected ExtractedContent extractContent(byte[] content, String mimeType)
            throws IOException, TikaException, SAXException {
        // Non-PDF content gets plain body text and no spans. PDF text comes from the collector
        // instead, so the span offsets index exactly into the text the splitter will see.
        if (!PDF_MIME_TYPE.equals(mimeType)) {
            return new ExtractedContent(extractText(content, mimeType), Collections.emptyList());
        }

        Metadata tikaMetadata = new Metadata();
        tikaMetadata.set("Content-Type", mimeType);

        ParseContext context = new ParseContext();
        context.set(Parser.class, autoDetectParser);

        PageSpanCollector collector = new PageSpanCollector();
        try (InputStream contentStream = new ByteArrayInputStream(content)) {
            autoDetectParser.parse(contentStream, collector, tikaMetadata, context);
            return collector.result();
        }
    }

    private List<MemoryChunk2> applyPageSpans(List<MemoryChunk2> chunks, List<PageSpan> spans) {
        // Keeps chunk order. Chunks with no usable page range are kept as they are; the others are
        // replaced by copies carrying page metadata.
        List<MemoryChunk2> updated = new ArrayList<>(chunks.size());
        for (MemoryChunk2 chunk : chunks) {
            PageRange range = findPageSpan(chunk.getStartOffset(), chunk.getEndOffset(), spans);
            if (range == null) {
                updated.add(chunk);
                continue;
            }
            Struct updatedMetadata = buildPageMetadata(chunk.getMetadata(), range);
            updated.add(withMetadata(chunk, updatedMetadata));
        }
        return updated;
    }

    private static @Nullable PageRange findPageSpan(@Nullable Integer start, @Nullable Integer end, List<PageSpan> spans) {
        // Missing, empty or inverted chunk ranges cannot be placed on a page.
        if (start == null || end == null || end <= start) {
            return null;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        boolean matched = false;
        // Takes the lowest and highest page index among all overlapping spans. For example, a
        // chunk at 90..130 with page 0 at 0..100 and page 1 at 100..200 overlaps both and gives
        // the range 0..1.
        for (PageSpan span : spans) {
            if (overlaps(start, end, span.getStartOffset(), span.getEndOffset())) {
                matched = true;
                min = Math.min(min, span.getPageIndex());
                max = Math.max(max, span.getPageIndex());
            }
        }
        return matched ? new PageRange(min, max) : null;
    }

    private static boolean overlaps(int start, int end, int pageStart, int pageEnd) {
        // Half-open ranges: a chunk at 100..150 does not overlap a page at 0..100, because 100 <
        // 100 is false.
        return start < pageEnd && end > pageStart;
    }

    private static Struct buildPageMetadata(@Nullable Struct existing, PageRange range) {
        // Existing fields are kept and the three page keys are overwritten. The count is
        // inclusive, so pages 2..4 give 3. The values are stored as protobuf number (double)
        // values.
        Struct.Builder builder = (existing == null) ? Struct.newBuilder() : existing.toBuilder();
        builder.putFields(PAGE_START_KEY, Value.newBuilder().setNumberValue(range.getStartPage()).build());
        builder.putFields(PAGE_END_KEY, Value.newBuilder().setNumberValue(range.getEndPage()).build());
        builder.putFields(PAGE_COUNT_KEY, Value.newBuilder().setNumberValue(range.getEndPage() - range.getStartPage() + 1).build());
        return builder.build();
    }

    private static MemoryChunk2 withMetadata(MemoryChunk2 chunk, Struct metadata) {
        // Copies every other field unchanged, so only the metadata differs from the original
        // chunk.
        return new MemoryChunk2(
            chunk.getId(),
            chunk.getMemoryId(),
            chunk.getChunkIndex(),
            chunk.getText(),
            chunk.getStatus(),
            chunk.getStartOffset(),
            chunk.getEndOffset(),
            metadata,
            chunk.getAudit()
        );
    }
    
    /**
     * Helper method to create a MemoryChunk from a TextChunk
     */
    protected MemoryChunk2 createChunk(UUID userId, MemoryRecord memory, TextChunk textChunk, int chunkIndex) {
        // Each call makes a fresh id. The chunk starts PENDING, with the same user recorded as
        // creator and updater; the two Instant.now() calls are separate reads.
        UUID id = IdGenerator.generate();
        return new MemoryChunk2(
            id,
            memory.getId(),
            chunkIndex,
            textChunk.getText(),
            MemoryRecord.ProcessingStatus.PENDING,
            textChunk.getStartOffset(),
            textChunk.getEndOffset(),
            new AuditInfo(Instant.now(), Instant.now(), userId, userId)
        );
    }

    /**
     * A page of extracted text: its index and its character range in the text.
     */
    protected record PageSpan(int pageIndex, int startOffset, int endOffset) {
        public int getPageIndex() {
            return pageIndex;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }
    }

    /**
     * pageSpans is empty for every non-PDF extraction, which is what process checks before
     * applying spans.
     */
    protected record ExtractedContent(String text, List<PageSpan> pageSpans) {
        public String getText() {
            return text;
        }

        public List<PageSpan> getPageSpans() {
            return pageSpans;
        }
    }

    /**
     * Both page bounds are inclusive.
     */
    private record PageRange(int startPage, int endPage) {
        public int getStartPage() {
            return startPage;
        }

        public int getEndPage() {
            return endPage;
        }
    }

    /**
     * SAX handler that keeps only character data inside body and records a span for each top-level
     * div whose class has the token "page". The text it builds is the extracted text itself.
     */
    private static class PageSpanCollector extends DefaultHandler {
        private final StringBuilder text = new StringBuilder();
        private final List<PageSpan> spans = new ArrayList<>();
        /**
         * Counts open body elements; any text or tags outside body are ignored.
         */
        private int bodyDepth = 0;
        /**
         * Index given to the next closed page, starting at 0.
         */
        private int pageIndex = 0;
        /**
         * Text offset where the open page began, or -1 when no page is open.
         */
        private int pageStart = -1;
        /**
         * Div nesting inside the open page, so the end tag of an inner div does not close the
         * page.
         */
        private int divDepth = 0;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String tag = elementName(localName, qName);
            if ("body".equalsIgnoreCase(tag)) {
                bodyDepth++;
                return;
            }
            if (bodyDepth <= 0) {
                return;
            }
            if ("div".equalsIgnoreCase(tag)) {
                // While a page is open, every nested div only deepens the count, whatever its
                // class.
                if (divDepth > 0) {
                    divDepth++;
                    return;
                }
                // A div without the page class outside an open page is ignored; with the class,
                // the page starts at the current text length.
                if (hasPageClass(attributes)) {
                    pageStart = text.length();
                    divDepth = 1;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String tag = elementName(localName, qName);
            if ("body".equalsIgnoreCase(tag)) {
                // Clamped at zero so an unmatched end tag cannot push the depth negative. Closing
                // the outermost body also closes any page still open.
                bodyDepth = Math.max(0, bodyDepth - 1);
                if (bodyDepth == 0) {
                    closePage();
                }
                return;
            }
            if (bodyDepth <= 0) {
                return;
            }
            // A div end tag matters only while a page is open; when the count returns to zero, the
            // page closes.
            if ("div".equalsIgnoreCase(tag) && divDepth > 0) {
                divDepth--;
                if (divDepth == 0) {
                    closePage();
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text outside body is dropped, so the offsets count body text only.
            if (bodyDepth <= 0 || length <= 0) {
                return;
            }
            text.append(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            // Whitespace is routed into the same buffer, so it stays in the text and in the
            // offsets.
            characters(ch, start, length);
        }

        ExtractedContent result() {
            // Closes a page left open at the end of the parse, then returns an immutable copy of
            // the spans.
            closePage();
            return new ExtractedContent(text.toString(), List.copyOf(spans));
        }

        private void closePage() {
            // No-op when no page is open. Otherwise, a page opened at offset 0 with 120 characters
            // appended becomes PageSpan(0, 0, 120), and the next page gets index 1.
            if (pageStart < 0) {
                return;
            }
            int end = text.length();
            spans.add(new PageSpan(pageIndex++, pageStart, end));
            pageStart = -1;
            divDepth = 0;
        }

        private static boolean hasPageClass(Attributes attributes) {
            String className = null;
            // Only the first attribute named class (any case) is examined.
            for (int i = 0; i < attributes.getLength(); i++) {
                if ("class".equalsIgnoreCase(elementName(attributes.getLocalName(i), attributes.getQName(i)))) {
                    className = attributes.getValue(i);
                    break;
                }
            }
            if (className == null || className.isBlank()) {
                return false;
            }
            // Matches "page" only as a whole token, so "pdf page" matches and "page-break" does
            // not.
            for (String token : WHITESPACE_SPLITTER.split(className)) {
                if ("page".equalsIgnoreCase(token)) {
                    return true;
                }
            }
            return false;
        }

        private static String elementName(String localName, String qName) {
            // Falls back to the qualified name when the local name is blank, as can happen with a
            // parser that is not namespace-aware. Gives "" when both are absent.
            if (localName != null && !localName.isBlank()) {
                return localName;
            }
            return qName == null ? "" : qName;
        }
    }
}
