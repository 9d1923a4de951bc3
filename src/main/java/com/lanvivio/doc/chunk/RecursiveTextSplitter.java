package com.lanvivio.doc.chunk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jspecify.annotations.Nullable;

/**
 * Recursive character splitter.
 *
 * <p>
 * This splitter is configurable with a single builder, supporting both:
 * <ul>
 *   <li>Recursive separator hierarchy behavior</li>
 *   <li>Bounded window chunking and overlap behavior</li>
 * </ul>
 * </p>
 *
 * <p>
 * <b>Thread safety:</b> after construction, instances keep only immutable internal state
 * and can be shared across threads.
 * Each {@link #split(String)} call is independent.
 * </p>
 * <p>Character length is measured in UTF-16 {@code char} units (surrogate-safe); not grapheme clusters.
 * Use a custom {@link Builder#setLengthFn(ToIntFunction)} for different length semantics.</p>
 */
public final class RecursiveTextSplitter implements TextSplitter {

    /**
     * One shared instance, because the constructor detects the default by identity to enable the
     * findEndByLength path. A separately written String::length is not recognized.
     */
    private static final ToIntFunction<String> defaultLength = String::length;

    private final List<String> separators;
    private final KeepMode keep;
    private final boolean regex;
    private final int chunkSize;
    private final int chunkOverlap;
    private final int maxMergedLength;
    private final ToIntFunction<String> lengthFn;
    private final boolean usesDefaultLength;

    /**
     * Private constructor - instances are created via {@link Builder}.
     */
    private RecursiveTextSplitter(Builder builder) {
        if (builder.chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be > 0");
        }
        if (builder.chunkOverlap < 0) {
            throw new IllegalArgumentException("chunkOverlap must be >= 0");
        }
        // Overlap must leave room for new text in each chunk; the defaults are 512 and 64.
        if (builder.chunkOverlap >= builder.chunkSize) {
            throw new IllegalArgumentException("overlap must be smaller than chunkSize");
        }
        // Separators are required.
        if (builder.separators == null || builder.separators.isEmpty()) {
            throw new IllegalArgumentException("separators must not be empty");
        }
        if (builder.keep == null) {
            throw new IllegalArgumentException("keep strategy cannot be null");
        }
        if (builder.lengthFn == null) {
            throw new IllegalArgumentException("lengthFn cannot be null");
        }

        // Validate regex patterns early to fail fast.
        if (builder.regex) {
            // Only regex mode compiles patterns here. Literal separators are quoted at split time.
            validateSeparators(builder.separators);
        }

        // Summed in long so that chunkSize Integer.MAX_VALUE with overlap 1 is rejected rather
        // than wrapping negative. This sum, not chunkSize, caps a merged chunk: 512 + 64 = 576 by
        // default.
        long mergedLength = (long) builder.chunkSize + builder.chunkOverlap;
        if (mergedLength <= 0 || mergedLength > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "chunkSize + chunkOverlap must fit in a positive int");
        }

        // List.copyOf makes an immutable copy and throws NullPointerException on null elements.
        this.separators = List.copyOf(builder.separators);
        this.keep = builder.keep;
        this.regex = builder.regex;
        this.chunkSize = builder.chunkSize;
        this.chunkOverlap = builder.chunkOverlap;
        this.maxMergedLength = (int) mergedLength;
        this.lengthFn = builder.lengthFn;
        // Identity check: only the exact defaultLength instance selects the whitespace-aware fast
        // path in findChunkEnd.
        this.usesDefaultLength = builder.lengthFn == defaultLength;
    }

    /**
     * Validates separator list - ensures no nulls and that regex patterns compile.
     */
    private static void validateSeparators(List<String> separators) {
        // Nulls are rejected before compiling, so the error names the index instead of failing
        // inside Pattern.
        for (int i = 0; i < separators.size(); i += 1) {
            String separator = separators.get(i);
            if (separator == null) {
                throw new IllegalArgumentException("separator at index " + i + " cannot be null");
            }
            try {
                Pattern.compile(separator);
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException("Invalid regex separator at index " + i + ": "
                        + separator, ex);
            }
        }
    }

    /**
     * Split text using configured separators, then enforce chunk bounds and overlap.
     *
     * @param input the text to split, or {@code null}
     * @return a non-null list of chunks with offsets into {@code input}
     */
    @Override
    public List<TextChunk> split(@Nullable String input) {
        // Early exit: return fixed result for null or empty input.
        List<TextChunk> trivial = TextSplitter.trivialResult(input);
        if (trivial != null) {
            return trivial;
        }
        // trivialResult returned null, so input here is non-null and non-empty. Splitting starts
        // from one span covering offsets 0 to length.
        String normalized = Objects.requireNonNull(input);

        // Start recursive splitting from the full input span.
        List<Span> splits =
                splitRecursive(new Span(normalized, 0, normalized.length()), separators);
        // Pack small splits into size-bounded chunks with overlap.
        return mergeSpans(splits);
    }

    /**
     * Recursive split step.
     *
     * <p>Input text is recursively split by separator provided by the criteria.
     * Each iteration splits pieces that exceed {@link #chunkSize} using the next separators.
     * Pieces that are already within {@link #chunkSize} are returned as-is.</p>
     *
     * @param span local text span
     * @param separators remaining separator chain
     * @return split spans
     */
    private List<Span> splitRecursive(Span span, List<String> separators) {
        // Only recurse into text that still needs splitting; small spans pass through unchanged.
        if (measure(span.getText()) <= chunkSize) {
            // Measured with surrounding whitespace stripped. A span of 600 spaces measures 0 with
            // the default length and is kept whole.
            return List.of(span);
        }
        // Pick the highest priority separator present in this span and keep lower-priority ones.
        String separator = separators.getLast();
        List<String> remainingSeparators = List.of();
        for (int i = 0; i < separators.size(); i += 1) {
            String sep = separators.get(i);
            String regexSep = regex ? sep : Pattern.quote(sep);
            Pattern pattern = Pattern.compile(regexSep);
            // An empty separator always matches, so it acts as the final, code-point-level split.
            if (sep.isEmpty() || pattern.matcher(span.getText()).find()) {
                separator = sep;
                // Only separators after the chosen one are passed down. With the defaults, a span
                // split on "\n" recurses with [" ", ""].
                remainingSeparators =
                        separators.subList(Math.min(i + 1, separators.size()), separators.size());
                break;
            }
        }

        List<Span> separatorSplits = splitBySeparator(span, separator);
        List<Span> result = new ArrayList<>();
        // Accumulate adjacent spans that fit, or recurse deeper for spans still too large.
        List<Span> batch = new ArrayList<>();

        for (Span split : separatorSplits) {
            // Fitting pieces are collected in batch and emitted in their original order around
            // recursively split pieces.
            if (measure(split.getText()) <= chunkSize) {
                batch.add(split);
                continue;
            }
            if (!batch.isEmpty()) {
                result.addAll(batch);
                batch.clear();
            }
            // No finer separator remains, so the oversized piece is emitted whole. mergeSpans
            // later hard-splits it if it exceeds chunkSize + chunkOverlap.
            if (remainingSeparators.isEmpty()) {
                result.add(split);
                continue;
            }
            // The recursion depth is bounded by the number of separators, since each level drops
            // at least one.
            result.addAll(splitRecursive(split, remainingSeparators));
        }

        if (!batch.isEmpty()) {
            result.addAll(batch);
            batch.clear();
        }
        return result;
    }

    /**
     * Split a span by one separator.
     *
     * <p>With {@link KeepMode#END}, each separator stays attached to the preceding piece.</p>
     *
     * <p>An empty separator splits the span into individual code points. UTF-16 surrogate
     * pairs are kept together.</p>
     */
    private List<Span> splitBySeparator(Span span, String separator) {
        String text = span.getText();
        int spanStart = span.getStart();
        int textLength = text.length();
        // Empty separator: one span per code point. A surrogate pair stays in one span, so offsets
        // never fall between its two chars.
        if (separator.isEmpty()) {
            List<Span> characterSplits = new ArrayList<>();
            int startIndex = 0;
            while (startIndex < textLength) {
                int endIndex = nextCodePoint(text, startIndex);
                characterSplits.add(new Span(text.substring(startIndex, endIndex),
                        spanStart + startIndex, spanStart + endIndex));
                startIndex = endIndex;
            }
            return characterSplits;
        }

        // Literal separators are quoted so characters such as '.' or '|' match themselves.
        String regexSeparator = regex ? separator : Pattern.quote(separator);
        Pattern pattern = Pattern.compile(regexSeparator);
        Matcher matcher = pattern.matcher(text);
        List<Span> output = new ArrayList<>();

        int cursor = 0;
        // END example: "a\n\nb" split on "\n" gives "a\n" [0,2), "\n" [2,3) and "b" [3,4). The
        // spans are contiguous and cover the whole text.
        if (keep == KeepMode.END) {
            // Keep separators as part of the left-hand token.
            while (matcher.find()) {
                int mark = cursor;
                int separatorEnd = matcher.end();
                // Skips zero-length matches at the cursor so that no empty span is created.
                if (mark < separatorEnd) {
                    output.add(new Span(text.substring(mark, separatorEnd), spanStart + mark,
                            spanStart + separatorEnd));
                }
                cursor = separatorEnd;
            }
            // Text after the last separator, or the whole text when nothing matched, becomes the
            // final span.
            if (cursor < textLength) {
                output.add(new Span(text.substring(cursor), spanStart + cursor,
                        spanStart + textLength));
            }
            return output;
        }
        // Any other mode attaches separators to the following content. A run of consecutive
        // separators is tracked from tokenStart to tokenEnd and prefixed to the next content.
        // Example: "a\n\nb" gives "a" [0,1) and "\n\nb" [1,4).
        int tokenStart = -1;
        int tokenEnd = -1;
        while (matcher.find()) {
            int mark = cursor;
            int separatorStart = matcher.start();
            if (mark < separatorStart) {
                // Content before separator: append as one span.
                int localStart = tokenStart >= 0 ? tokenStart : mark;
                output.add(new Span(text.substring(localStart, separatorStart), spanStart + localStart,
                        spanStart + separatorStart));
                tokenStart = -1;
                tokenEnd = -1;
            }
            // Only the first separator of a run sets tokenStart; later ones extend tokenEnd.
            if (tokenStart < 0) {
                tokenStart = matcher.start();
            }
            tokenEnd = matcher.end();
            cursor = matcher.end();
        }
        if (cursor < textLength) {
            int localStart = tokenStart >= 0 ? tokenStart : cursor;
            // Tail content after final match or if no match exists, append as final span.
            output.add(new Span(text.substring(localStart, textLength), spanStart + localStart,
                    spanStart + textLength));
            tokenStart = -1;
            tokenEnd = -1;
        }
        // Separators with no content after them are appended to the last span: "a\n" becomes one
        // span "a\n" [0,2). Text made only of separators becomes a single span.
        if (tokenStart >= 0 && tokenEnd > tokenStart) {
            if (!output.isEmpty()) {
                int lastIndex = output.size() - 1;
                Span last = output.get(lastIndex);
                int lastStart = last.getStart() - spanStart;
                output.set(lastIndex, new Span(text.substring(lastStart, tokenEnd), last.getStart(),
                        spanStart + tokenEnd));
            } else {
                output.add(new Span(text.substring(tokenStart, tokenEnd), spanStart + tokenStart,
                        spanStart + tokenEnd));
            }
        }
        return output;
    }

    /**
     * Merge leaf spans into `chunkSize` chunks with `chunkOverlap` carry-over.
     */
    private List<TextChunk> mergeSpans(List<Span> spans) {
        List<TextChunk> output = new ArrayList<>();
        Deque<Span> window = new ArrayDeque<>();
        // The window carries complete short spans across chunk boundaries to honor overlap.

        for (Span span : spans) {
            // Spans larger than chunkSize but within chunkSize + chunkOverlap are merged normally,
            // so a chunk can exceed chunkSize by up to chunkOverlap.
            if (measure(span.getText()) > maxMergedLength) {
                // Oversized leaf spans bypass the merge queue so merged windows stay within the
                // limit. They are hard-split at UTF-16 code point boundaries.
                if (!window.isEmpty()) {
                    // The window is flushed first so chunks stay in offset order. No overlap is
                    // carried into or out of the hard-split pieces.
                    flushDeque(output, window);
                    window.clear();
                }
                hardSplit(output, span);
                continue;
            }
            // Measures the joined text with only its outer whitespace stripped, so whitespace
            // between spans counts.
            int potential = measureAppended(window, span);
            // A full window is emitted, then trimmed from the front. The trailing spans that
            // measure at most chunkOverlap start the next chunk and appear in both chunks.
            if (!window.isEmpty() && potential > maxMergedLength) {
                flushDeque(output, window);
                if (chunkOverlap == 0) {
                    window.clear();
                } else {
                    // Trim front until overlap target is reached.
                    while (!window.isEmpty() && measureSpans(window) > chunkOverlap) {
                        window.removeFirst();
                    }
                }
            }
            // If the span still does not fit after trimming, drop the carried overlap.
            potential = measureAppended(window, span);
            // The overlap plus the new span can still exceed the limit. The new span then starts a
            // fresh window without overlap.
            if (!window.isEmpty() && potential > maxMergedLength) {
                window.clear();
            }
            window.addLast(span);
        }

        // Final chunk flush includes any trailing overlap pieces.
        flushDeque(output, window);
        return output;
    }

    /**
     * Emits consecutive, non-overlapping chunks, each as long as fits within maxMergedLength.
     * Offsets are shifted by the span's start.
     */
    private void hardSplit(List<TextChunk> output, Span span) {
        String text = span.getText();
        int start = 0;
        while (start < text.length()) {
            int end = findChunkEnd(text, start);
            // findChunkEnd returns -1 when not even one code point fits, which a custom lengthFn
            // can cause. One code point is then emitted anyway so the loop always advances.
            if (end <= start) {
                end = nextCodePoint(text, start);
            }
            String chunkText = text.substring(start, end);
            if (!chunkText.isEmpty()) {
                output.add(new TextChunk(chunkText, span.getStart() + start,
                        span.getStart() + end));
            }
            start = end;
        }
    }

    private int findChunkEnd(String text, int start) {
        if (usesDefaultLength) {
            return findEndByLength(text, start);
        }
        // Scans to the end and keeps the furthest end that fits. Measuring each prefix makes this
        // quadratic in the span length.
        int lastGoodEnd = -1;
        int end = start;
        while (end < text.length()) {
            end = nextCodePoint(text, end);
            // Custom measurement already accounts for its definition of content length, so use it
            // directly.
            if (measure(text.substring(start, end)) <= maxMergedLength) {
                lastGoodEnd = end;
            }
        }
        return lastGoodEnd;
    }

    /**
     * Computes incrementally what measure would give with String::length: only the range from the
     * first to the last non-whitespace char counts. With a limit of 3, "ab cd" stops at end 3 ("ab
     * "), because adding 'c' makes "ab c" measure 4.
     */
    private int findEndByLength(String text, int start) {
        int lastGoodEnd = -1;
        int contentStart = -1;
        int contentEnd = -1;
        int end = start;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            int next = nextCodePoint(text, end);
            // Leading and trailing whitespace does not count toward the length, so 'foo ' measures 3.
            if (!Character.isWhitespace(codePoint)) {
                if (contentStart < 0) {
                    contentStart = end;
                }
                // next - 1 is the last char of the code point, so a supplementary character counts
                // as 2, matching String.length.
                contentEnd = next - 1;
            }
            int contentLength = contentStart < 0 ? 0 : contentEnd - contentStart + 1;
            if (contentLength <= maxMergedLength) {
                lastGoodEnd = next;
                end = next;
            } else {
                // Stops at the first overflow. Content length never shrinks as the end grows, so
                // no later end can fit.
                break;
            }
        }
        return lastGoodEnd;
    }

    /**
     * An index at or past the end clamps to the length. Otherwise it advances by 1 or 2 chars, so
     * a surrogate pair is never split.
     */
    private static int nextCodePoint(String text, int index) {
        if (index >= text.length()) {
            return text.length();
        }
        return index + Character.charCount(text.codePointAt(index));
    }

    /**
     * Measure one text span.
     *
     * <p>
     * The span is stripped of leading and trailing whitespace before it is measured.
     * </p>
     */
    private int measure(String value) {
        // Every size check goes through here, so leading and trailing whitespace never counts.
        // With the default function, "  foo\n" measures 3.
        return lengthFn.applyAsInt(value.stripLeading().stripTrailing());
    }

    /**
     * Measure the concatenated text of a span deque.
     */
    private int measureSpans(Deque<Span> window) {
        // The spans are joined before measuring, because stripping applies only to the ends of the
        // combined text.
        if (window.isEmpty()) {
            return 0;
        }
        StringBuilder builder = new StringBuilder();
        for (Span span : window) {
            builder.append(span.getText());
        }
        return measure(builder.toString());
    }

    /**
     * Measure the concatenated text of the `window` followed by the new `span`.
     */
    private int measureAppended(Deque<Span> window, Span span) {
        StringBuilder builder = new StringBuilder();
        for (Span item : window) {
            builder.append(item.getText());
        }
        builder.append(span.getText());
        return measure(builder.toString());
    }

    /**
     * Flush window into a final chunk.
     */
    private static void flushDeque(List<TextChunk> chunks, Deque<Span> window) {
        if (window.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (Span item : window) {
            builder.append(item.getText());
        }
        String text = builder.toString();
        // Skip empty text.
        if (text.isEmpty()) {
            return;
        }
        // TextChunk validation throws unless the window spans are adjacent in the source, since
        // end - start must equal the joined text's length.
        int startOffset = window.getFirst().getStart();
        int endOffset = window.getLast().getEnd();
        chunks.add(new TextChunk(text, startOffset, endOffset));
    }

    /**
     * Creates a new builder for configuring splitter parameters.
     *
     * @return a new builder instance with defaults
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the default length function ({@link String#length()}).
     */
    static ToIntFunction<String> defaultLengthFn() {
        return defaultLength;
    }

    /**
     * Builder for {@link RecursiveTextSplitter}.
     *
     * <p>Defaults:
     * <ul>
     *   <li>{@code separators}: {@code ["\n\n", "\n", " ", ""]}</li>
     *   <li>{@code keep}: {@link KeepMode#END} &mdash; the separator stays on its preceding segment</li>
     *   <li>{@code regex}: false &mdash; separators are treated as literal strings; flip on to enable
     *       regex separators like {@code "\\W+"}</li>
     *   <li>{@code chunkSize}: 512</li>
     *   <li>{@code chunkOverlap}: 64</li>
     *   <li>{@code lengthFn}: {@link String#length()} &mdash; UTF-16 code units</li>
     * </ul>
     */
    public static final class Builder {

        /**
         * Ordered coarsest to finest. The final "" splits into code points, so recursion always
         * has a last resort.
         */
        private List<String> separators = List.of("\n\n", "\n", " ", "");
        private KeepMode keep = KeepMode.END;
        private boolean regex = false;
        private int chunkSize = 512;
        private int chunkOverlap = 64;
        /**
         * Leaving this default enables the whitespace-aware fast path. Passing an equivalent
         * lambda does not.
         */
        private ToIntFunction<String> lengthFn = defaultLength;

        /** Sets the separator stack used to split text. */
        public Builder setSeparators(List<String> separators) {
            // The list is copied only when build() runs, so edits to it before that call are
            // picked up.
            this.separators = separators;
            return this;
        }

        /** Sets the strategy for retaining separators in split spans. */
        public Builder setKeep(KeepMode keep) {
            this.keep = keep;
            return this;
        }

        /** Enables or disables regular-expression separator matching. */
        public Builder setRegex(boolean regex) {
            this.regex = regex;
            return this;
        }

        /** Sets the maximum measured text length for a chunk before overlap is applied. */
        public Builder setChunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
            return this;
        }

        /** Sets the maximum measured text length carried from one chunk into the next. */
        public Builder setChunkOverlap(int chunkOverlap) {
            this.chunkOverlap = chunkOverlap;
            return this;
        }

        /** Sets the function used to measure chunk size limits. */
        public Builder setLengthFn(ToIntFunction<String> lengthFn) {
            this.lengthFn = lengthFn;
            return this;
        }

        /**
         * Creates an immutable {@link RecursiveTextSplitter} configured by this builder.
         *
         * @return a configured recursive text splitter
         */
        public RecursiveTextSplitter build() {
            // All validation happens here, and invalid settings throw IllegalArgumentException
            // from build().
            return new RecursiveTextSplitter(this);
        }
    }

    /**
     * Split by local span.
     */
    private record Span(String text, int start, int end) {

        private Span {
            // Spans share TextChunk's checks, so a span's text always matches its offset range.
            TextChunk.validate(text, start, end);
        }

        /**
         * Gets the text content of this span.
         *
         * @return the text content
         */
        public String getText() {
            return text;
        }

        /**
         * Gets the starting offset of this span.
         *
         * @return the start offset (inclusive)
         */
        public int getStart() {
            return start;
        }

        /**
         * Gets the ending offset of this span.
         *
         * @return the end offset (exclusive)
         */
        public int getEnd() {
            return end;
        }
    }

    /**
     * Controls where separators are attached after a split.
     */
    public enum KeepMode {
        /**
         * Any mode other than END prefixes separators to the following content, as in
         * splitBySeparator.
         */
        START,
        END
    }
}
