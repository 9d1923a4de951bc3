/*
 * Builds a binary lookup file that maps each three-code-point key found in any language's
 * probability model to that key's probability in every language. It loads one model per language,
 * gathers the distinct keys, and resolves each key against each model, falling back to shorter
 * prefixes. It then sorts the entries and places them in an open-addressing hash table. Entry
 * offsets are assigned in the same order the entries are later written, so the table's offsets
 * point at the right bytes.
 */
package ai.melteria.lingua.internal;

import ai.melteria.lingua.Language;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

public final class GlobalTrigramProbabilityIndexBuilder {
    private static final String OUTPUT_RESOURCE = "global/models/trigram-probabilities.bin";
    /**
     * Six ints written at the start of the file: magic, version, slot count, entry count, table
     * offset and entries offset.
     */
    private static final int HEADER_SIZE = 24;
    /**
     * Marks an unused table slot; real slots hold absolute file offsets, which are never negative.
     */
    private static final int EMPTY_SLOT = -1;

    private GlobalTrigramProbabilityIndexBuilder() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            throw new IllegalArgumentException("Expected output path argument");
        }
        writeTo(Path.of(args[0]));
    }

    public static String outputResourcePath() {
        return OUTPUT_RESOURCE;
    }

    /**
     * Throws IllegalStateException if any Language has no probability model, so the file always
     * covers every language.
     */
    public static void writeTo(Path outputFile) throws IOException {
        List<ModelHandle> models = new ArrayList<>(Language.values().length);
        for (Language language : Language.values()) {
            RustFst model = LanguageModelStore.loadProbabilityModel(language)
                    .orElseThrow(() -> new IllegalStateException("Missing probability model for " + language));
            models.add(new ModelHandle(language, model));
        }

        // Keys are wrapped so that duplicate byte content collapses to one entry even across
        // different arrays.
        Map<ByteArrayKey, byte[]> globalTrigrams = new LinkedHashMap<>(1 << 16);
        for (ModelHandle handle : models) {
            handle.model.forEachEntry(3, (keyBytes, length, value) -> {
                // Keys whose bytes decode to a count other than three code points are skipped.
                if (utf8CodePointCount(keyBytes) == 3) {
                    globalTrigrams.putIfAbsent(new ByteArrayKey(keyBytes), Arrays.copyOf(keyBytes, length));
                }
            });
        }

        List<EntryRecord> entries = new ArrayList<>(globalTrigrams.size());
        for (byte[] trigram : globalTrigrams.values()) {
            byte[] prefixLengths = prefixLengths(trigram);
            PostingAccumulator accumulator = new PostingAccumulator(trigram);
            for (ModelHandle handle : models) {
                // Tries the full trigram first, then its two-code-point and one-code-point
                // prefixes, so a language lacking the trigram may contribute a shorter prefix's
                // value.
                double probability = resolveProbability(handle.model, trigram, prefixLengths);
                // NaN means no prefix matched, and that language gets no posting for this key.
                if (Double.isNaN(probability)) {
                    continue;
                }
                accumulator.add(handle.language.ordinal(), probability);
            }
            entries.add(accumulator.toEntryRecord());
        }

        // Unsigned byte order makes the entry layout independent of the map's first-seen order.
        entries.sort((left, right) -> compareBytes(left.keyBytes, right.keyBytes));
        int slotCount = tableSize(entries.size());
        int tableBytes = slotCount * Integer.BYTES;
        int entriesOffset = HEADER_SIZE + tableBytes;
        int[] slots = new int[slotCount];
        Arrays.fill(slots, EMPTY_SLOT);

        int nextEntryOffset = entriesOffset;
        for (EntryRecord entry : entries) {
            entry.offset = nextEntryOffset;
            // The mask works only because slotCount is a power of two; it equals a modulo by the
            // table size.
            int slot = spread(entry.hash) & (slotCount - 1);
            // Linear probing always finds a free slot, because tableSize keeps at least twice as
            // many slots as entries.
            while (slots[slot] != EMPTY_SLOT) {
                slot = (slot + 1) & (slotCount - 1);
            }
            slots[slot] = entry.offset;
            // Offsets advance by each entry's exact serialized size, so they match the bytes the
            // write loop below produces.
            nextEntryOffset += entry.serializedSize();
        }

        Path outputDirectory = outputFile.getParent();
        if (outputDirectory != null) {
            Files.createDirectories(outputDirectory);
        }
        // Header fields and slots are written in the order HEADER_SIZE and entriesOffset assume.
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(outputFile)))) {
            // file magic and format version
            output.writeInt(1347700553);
            output.writeInt(1);
            output.writeInt(slotCount);
            output.writeInt(entries.size());
            output.writeInt(HEADER_SIZE);
            output.writeInt(entriesOffset);
            for (int slot : slots) {
                output.writeInt(slot);
            }
            for (EntryRecord entry : entries) {
                // Per-entry header of 8 bytes: hash, key length, posting count and two padding
                // bytes, matching serializedSize.
                output.writeInt(entry.hash);
                output.writeByte(entry.keyBytes.length);
                output.writeByte(entry.languageOrdinals.length);
                output.writeShort(0);
                output.write(entry.keyBytes);
                // Each posting is one ordinal byte followed by an 8-byte double, 9 bytes in all.
                for (int posting = 0; posting < entry.languageOrdinals.length; posting++) {
                    output.writeByte(entry.languageOrdinals[posting]);
                    output.writeDouble(entry.values[posting]);
                }
            }
        }
    }

    /**
     * Returns the smallest power of two at least twice entryCount, e.g. 5 entries give 16, and 0
     * entries give 1.
     */
    private static int tableSize(int entryCount) {
        int size = 1;
        while (size < entryCount * 2) {
            size <<= 1;
        }
        return size;
    }

    /**
     * Folds the high 16 bits into the low bits, since the slot mask only keeps low bits.
     */
    private static int spread(int hash) {
        return hash ^ (hash >>> 16);
    }

    /**
     * Compares bytes as unsigned values, and a shorter array that is a prefix of the other sorts
     * first.
     */
    private static int compareBytes(byte[] left, byte[] right) {
        int sharedLength = Math.min(left.length, right.length);
        for (int index = 0; index < sharedLength; index++) {
            int result = Integer.compare(left[index] & 0xFF, right[index] & 0xFF);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(left.length, right.length);
    }

    private static double resolveProbability(RustFst model, byte[] trigram, byte[] prefixLengths) {
        for (int prefixLength : prefixLengths) {
            OptionalLong value = model.get(trigram, prefixLength & 0xFF);
            if (value.isPresent()) {
                // Model values are raw long bits of a double, decoded back here.
                return Double.longBitsToDouble(value.getAsLong());
            }
        }
        return Double.NaN;
    }

    /**
     * Counts every byte that is not a UTF-8 continuation byte (10xxxxxx), i.e. each code point's
     * lead byte.
     */
    private static int utf8CodePointCount(byte[] bytes) {
        int count = 0;
        for (byte value : bytes) {
            if ((value & 0xC0) != 0x80) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns byte lengths of the 3-, 2- and 1-code-point prefixes, longest first. For "é"
     * followed by "bc" (bytes 2+1+1) the start offsets are 0, 2 and 3, giving {4, 3, 2}; ASCII
     * "abc" gives {3, 2, 1}.
     */
    private static byte[] prefixLengths(byte[] trigram) {
        int[] offsets = new int[4];
        int codePoint = 0;
        for (int index = 0; index < trigram.length; index++) {
            if ((trigram[index] & 0xC0) != 0x80) {
                offsets[codePoint++] = index;
            }
        }
        offsets[3] = trigram.length;
        return new byte[]{
                (byte) trigram.length,
                (byte) offsets[2],
                (byte) offsets[1]
        };
    }

    private record ModelHandle(Language language, RustFst model) {
    }

    private static final class PostingAccumulator {
        private final byte[] keyBytes;
        /**
         * Postings arrive in Language.values() order, so ordinals stay ascending within an entry.
         */
        private final List<Integer> ordinals = new ArrayList<>(8);
        private final List<Double> values = new ArrayList<>(8);

        private PostingAccumulator(byte[] keyBytes) {
            this.keyBytes = Arrays.copyOf(keyBytes, keyBytes.length);
        }

        private void add(int ordinal, double value) {
            ordinals.add(ordinal);
            values.add(value);
        }

        private EntryRecord toEntryRecord() {
            int[] languageOrdinals = new int[ordinals.size()];
            double[] probabilityValues = new double[values.size()];
            for (int index = 0; index < ordinals.size(); index++) {
                languageOrdinals[index] = ordinals.get(index);
                probabilityValues[index] = values.get(index);
            }
            return new EntryRecord(
                    keyBytes,
                    GlobalTrigramProbabilityIndex.hash(keyBytes, 0, keyBytes.length),
                    languageOrdinals,
                    probabilityValues
            );
        }
    }

    private static final class EntryRecord {
        private final byte[] keyBytes;
        private final int hash;
        private final int[] languageOrdinals;
        private final double[] values;
        /**
         * Absolute file offset, set during table layout before writing.
         */
        private int offset;

        private EntryRecord(byte[] keyBytes, int hash, int[] languageOrdinals, double[] values) {
            this.keyBytes = keyBytes;
            this.hash = hash;
            this.languageOrdinals = languageOrdinals;
            this.values = values;
        }

        private int serializedSize() {
            // Example: ASCII "abc" with postings from two languages takes 8 + 3 + 18 = 29 bytes.
            return 8 + keyBytes.length + languageOrdinals.length * 9;
        }
    }

    /**
     * Java arrays compare by identity, so this wrapper supplies content equality and a hash cached
     * at construction.
     */
    private static final class ByteArrayKey {
        private final byte[] keyBytes;
        private final int hash;

        private ByteArrayKey(byte[] keyBytes) {
            this.keyBytes = keyBytes;
            this.hash = Arrays.hashCode(keyBytes);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ByteArrayKey key)) {
                return false;
            }
            return Arrays.equals(keyBytes, key.keyBytes);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
