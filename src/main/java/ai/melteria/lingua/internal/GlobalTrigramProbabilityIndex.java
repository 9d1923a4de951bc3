/*
 * Reads a read-only, big-endian binary hash table that maps byte keys to lists of per-language
 * probability values, and adds those values into a caller's score array. The constructor checks
 * the header and layout once. addScores then calls findEntry, which hashes the key with hash and
 * spread, probes slots linearly and confirms each candidate with matches. All reads use absolute
 * indexes, so lookups never move the buffer's position.
 */
package ai.melteria.lingua.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class GlobalTrigramProbabilityIndex {

    private static final int MAGIC = 0x50544749;
    private static final int VERSION = 1;
    private static final int HEADER_SIZE = 24;
    private static final int ENTRY_HEADER_SIZE = 8;
    private static final int POSTING_SIZE = 9;
    private static final int EMPTY_SLOT = -1;

    private final ByteBuffer data;
    private final int slotCount;
    private final int mask;
    private final int tableOffset;
    private final int entriesOffset;

    GlobalTrigramProbabilityIndex(ByteBuffer source) {
        // The read-only view has its own position and byte order. Big-endian order fixes how every
        // int and double in the data is decoded.
        this.data = source.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
        if (data.limit() < HEADER_SIZE) {
            throw new IllegalArgumentException("Invalid global trigram index: file too small");
        }
        if (data.getInt(0) != MAGIC) {
            throw new IllegalArgumentException("Invalid global trigram index: unexpected magic");
        }
        int version = data.getInt(4);
        if (version != VERSION) {
            throw new IllegalArgumentException("Unsupported global trigram index version: " + version);
        }
        this.slotCount = data.getInt(8);
        // A power-of-two count lets slot selection use hash & mask instead of a modulo; for
        // example, 8 slots give mask 7.
        if (slotCount < 1 || Integer.bitCount(slotCount) != 1) {
            throw new IllegalArgumentException("Invalid global trigram index slot count: " + slotCount);
        }
        this.mask = slotCount - 1;
        this.tableOffset = data.getInt(16);
        this.entriesOffset = data.getInt(20);
        int tableBytes = Math.multiplyExact(slotCount, Integer.BYTES);
        // The slot table must start right after the 24-byte header and end before the entries
        // region. Each slot is a 4-byte entry offset.
        if (tableOffset != HEADER_SIZE
                || entriesOffset < tableOffset + tableBytes
                || entriesOffset > data.limit()) {
            throw new IllegalArgumentException("Invalid global trigram index layout");
        }
    }

    boolean addScores(byte[] key, int offset, int length, boolean[] allowedLanguages, double[] scores) {
        int entryOffset = findEntry(key, offset, length);
        if (entryOffset < 0) {
            return false;
        }
        // An entry holds a 4-byte hash, a key-length byte, a posting-count byte and two skipped
        // bytes. Its key bytes start at offset 8.
        int postingCount = data.get(entryOffset + Integer.BYTES + Byte.BYTES) & 0xff;
        int cursor = entryOffset + ENTRY_HEADER_SIZE + length;
        int end = cursor + Math.multiplyExact(postingCount, POSTING_SIZE);
        if (end > data.limit()) {
            throw new IllegalArgumentException("Invalid global trigram index: truncated posting list");
        }
        // Each posting is an unsigned ordinal byte followed by an 8-byte double. The cursor
        // advances even for disallowed languages.
        for (int i = 0; i < postingCount; i++) {
            int ordinal = data.get(cursor) & 0xff;
            cursor++;
            double value = data.getDouble(cursor);
            cursor += Double.BYTES;
            if (allowedLanguages[ordinal]) {
                scores[ordinal] += value;
            }
        }
        return true;
    }

    private int findEntry(byte[] key, int offset, int length) {
        int hash = hash(key, offset, length);
        int slot = spread(hash) & mask;
        // Reaching an empty slot (-1) means the key is absent. Probing every slot with neither
        // result is treated as a corrupt table.
        for (int probes = 0; probes < slotCount; probes++) {
            int entryOffset = data.getInt(tableOffset + slot * Integer.BYTES);
            if (entryOffset == EMPTY_SLOT) {
                return -1;
            }
            if (matches(entryOffset, hash, key, offset, length)) {
                return entryOffset;
            }
            slot = (slot + 1) & mask;
        }
        throw new IllegalArgumentException("Invalid global trigram index: hash table probe overflow");
    }

    private boolean matches(int entryOffset, int hash, byte[] key, int offset, int length) {
        if (entryOffset < entriesOffset || entryOffset > data.limit() - ENTRY_HEADER_SIZE) {
            throw new IllegalArgumentException("Invalid global trigram index: entry offset out of bounds");
        }
        // Comparing the hash and the length first rejects most collisions before the byte-by-byte
        // check.
        if (data.getInt(entryOffset) != hash) {
            return false;
        }
        if ((data.get(entryOffset + Integer.BYTES) & 0xff) != length) {
            return false;
        }
        int keyOffset = entryOffset + ENTRY_HEADER_SIZE;
        if (keyOffset + length > data.limit()) {
            throw new IllegalArgumentException("Invalid global trigram index: truncated key bytes");
        }
        for (int i = 0; i < length; i++) {
            if (data.get(keyOffset + i) != key[offset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * For key {97, 98}: 31*1+97 = 128, then 31*128+98 = 4066. The result must equal the hash
     * stored in the entry.
     */
    static int hash(byte[] key, int offset, int length) {
        int hash = 1;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            hash = 31 * hash + key[i];
        }
        return hash;
    }

    private static int spread(int hash) {
        // Folds the high 16 bits into the low ones, so small masks still see differences in the
        // upper bits.
        return hash ^ (hash >>> 16);
    }
}
