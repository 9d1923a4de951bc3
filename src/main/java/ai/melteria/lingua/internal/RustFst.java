/*
 * Answers lookups and full scans over an FST image held in a ByteBuffer without building any
 * index. The constructor checks the version and the root address in the footer. Every later step
 * decodes a Node on demand from its state byte and reads inputs, outputs and target addresses
 * relative to it. get follows one transition per key byte and sums the outputs, while forEachEntry
 * walks all paths depth first with a shared, growing key buffer.
 */
package ai.melteria.lingua.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.OptionalLong;

/**
 * Read-only map over a finite state transducer in the serialized format of the Rust fst crate
 * (format versions 1 to 3). The file starts with the format version and the FST type as
 * little-endian u64 values and ends with the key count and the root node address (u64 each),
 * followed from version 3 on by a CRC32C checksum (u32), which is not checked here. Nodes are
 * written bottom-up and read backwards from their last byte. A key's value is the sum of the
 * outputs along its path plus the final output of the node it ends in; the language models store
 * a double's raw long bits as the value.
 */
public final class RustFst {
    private static final long MAX_VERSION = 3;
    /** Address of the final node without transitions, which is never written out. */
    private static final int EMPTY_ADDRESS = 0;
    /** Nodes with more transitions than this carry a 256-byte input index from version 2 on. */
    private static final int TRANS_INDEX_THRESHOLD = 32;
    /**
     * Input bytes ordered by how often they occur in typical keys. A one-transition node stores
     * its input as an index into this table (plus one) in the state byte when it fits in 6 bits.
     */
    private static final byte[] COMMON_INPUTS_INV = commonInputsInv();

    /**
     * A duplicate, so that setting little-endian order here leaves the caller's buffer order and
     * position untouched; only absolute reads are used.
     */
    private final ByteBuffer data;
    private final long version;
    private final int rootAddress;

    public RustFst(ByteBuffer source) {
        this.data = source.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int size = data.limit();
        // 32 bytes are the four u64 values of header and footer; anything shorter can't hold them.
        if (size < 32) {
            throw new IllegalArgumentException("Invalid FST: " + size + " bytes");
        }
        this.version = data.getLong(0);
        if (version < 1 || version > MAX_VERSION) {
            throw new IllegalArgumentException("Unsupported FST format version: " + version);
        }
        // From version 3 on, the last 4 bytes are the checksum, so the footer ends before it.
        int end = version <= 2 ? size : size - 4;
        // The footer's last u64 is the root address; the key count before it is not read.
        long root = data.getLong(end - 8);
        // The root node is the last one written, right before the key count and root address; an
        // empty map has only the empty final root and nothing but header and footer.
        boolean empty = root == EMPTY_ADDRESS && size == (version <= 2 ? 32 : 36);
        // end - 16 is where the key count starts, so the root's state byte must be the byte just
        // before it; e.g. a 100-byte version 2 file needs root 83.
        if (!empty && root != end - 17) {
            throw new IllegalArgumentException("Invalid FST: root address " + root + " for " + size + " bytes");
        }
        this.rootAddress = (int) root;
    }

    /**
     * Looks up the first len bytes of key.
     */
    public OptionalLong get(byte[] key, int len) {
        Node node = node(rootAddress);
        long output = 0;
        for (int index = 0; index < len; index++) {
            // Masked so that bytes above 127 compare as 128 to 255, matching how inputs are read.
            int transition = node.findInput(key[index] & 0xFF);
            if (transition < 0) {
                return OptionalLong.empty();
            }
            output += node.output(transition);
            node = node(node.transitionAddress(transition));
        }
        // A key that only leads into longer keys, without ending in a final node, has no value.
        if (!node.isFinal) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(output + node.finalOutput);
    }

    /**
     * Visits, in ascending unsigned byte order, every entry whose key has at most
     * maxCodePoints UTF-8 code points. Each call gets its own array holding exactly the key.
     */
    public void forEachEntry(int maxCodePoints, EntryConsumer consumer) {
        visit(rootAddress, new byte[16], 0, 0, 0L, maxCodePoints, consumer);
    }

    private void visit(int address, byte[] key, int depth, int codePoints, long output, int maxCodePoints,
                       EntryConsumer consumer) {
        Node node = node(address);
        // A final node is reported before its transitions are followed, so a key comes before
        // every longer key that extends it.
        if (node.isFinal) {
            // The working buffer is reused and overwritten by sibling paths, hence the copy.
            consumer.accept(Arrays.copyOf(key, depth), depth, output + node.finalOutput);
        }
        byte[] buffer = key;
        for (int transition = 0; transition < node.transitionCount; transition++) {
            int input = node.input(transition);
            // Every byte that is not a continuation byte (10xxxxxx) starts a code point.
            int count = (input & 0xC0) != 0x80 ? codePoints + 1 : codePoints;
            // Skipping here prunes the whole subtree, since the count never falls along a path.
            if (count > maxCodePoints) {
                continue;
            }
            // Doubling keeps the shared prefix; deeper calls may replace the array, but this frame
            // keeps writing its own byte at depth into the one it holds.
            if (depth == buffer.length) {
                buffer = Arrays.copyOf(buffer, buffer.length * 2);
            }
            buffer[depth] = (byte) input;
            visit(node.transitionAddress(transition), buffer, depth + 1, count,
                    output + node.output(transition), maxCodePoints, consumer);
        }
    }

    private Node node(int address) {
        // Nothing is cached, so every visit decodes the node from the buffer again.
        return new Node(address);
    }

    private int u8(int position) {
        return data.get(position) & 0xFF;
    }

    /**
     * Little-endian unsigned integer of size bytes (0 to 8).
     */
    private long unpack(int position, int size) {
        // Example: bytes 0x34 0x12 with size 2 give 0x1234; size 0 gives 0.
        long value = 0;
        for (int index = 0; index < size; index++) {
            value |= (long) u8(position + index) << (8 * index);
        }
        return value;
    }

    /**
     * Transition targets are stored as the distance back from the end of the node; 0 stands for
     * the empty final node.
     */
    private int unpackDelta(int position, int size, int nodeEnd) {
        long delta = unpack(position, size);
        // Deltas count back from the lowest byte of the node that holds them.
        return delta == EMPTY_ADDRESS ? EMPTY_ADDRESS : (int) (nodeEnd - delta);
    }

    private static int commonInput(int index) {
        // The 6-bit field gives 0 for an input stored in its own byte and 1 to 63 for table
        // entries 0 to 62, so only the first 63 entries of the table are reachable.
        return index == 0 ? -1 : COMMON_INPUTS_INV[index - 1] & 0xFF;
    }

    /**
     * One node, decoded from its state byte (at its address, the node's last byte):
     * 11xxxxxx one transition to the node written just before it, no output;
     * 10xxxxxx one transition with pack sizes, target delta and optional output;
     * 0fxxxxxx any number of transitions, f set for a final node.
     */
    private final class Node {
        /**
         * Address of the state byte, which is the node's highest byte.
         */
        private final int start;
        private final int kind;
        private boolean isFinal;
        private long finalOutput;
        private int transitionCount;
        /**
         * Lowest byte of the node, from which every stored target delta and the implicit target
         * are measured.
         */
        private int end;
        private int inputLength;
        private int countLength;
        private int transitionSize;
        private int outputSize;
        private int indexSize;
        private int singleInput;

        private Node(int address) {
            this.start = address;
            if (address == EMPTY_ADDRESS) {
                // The empty final node has no bytes; kind -1 makes it match no input and have no
                // transitions.
                this.kind = -1;
                this.isFinal = true;
                return;
            }
            int state = u8(address);
            this.kind = state >>> 6;
            // One-transition nodes never set isFinal, so they are never final.
            if (kind == 0b11 || kind == 0b10) {
                transitionCount = 1;
                singleInput = commonInput(state & 0b0011_1111);
                // The input takes a byte of its own only when the state byte's 6 bits are 0.
                inputLength = singleInput < 0 ? 1 : 0;
                if (singleInput < 0) {
                    singleInput = u8(address - 1);
                }
                if (kind == 0b11) {
                    // No sizes, target or output bytes follow, because the target is implicit.
                    end = address - inputLength;
                } else {
                    int sizes = u8(address - inputLength - 1);
                    transitionSize = sizes >>> 4;
                    outputSize = sizes & 0x0F;
                    // Going down from the state byte: the input byte if any, the sizes byte
                    // (target size in the high nibble, output size in the low), the target delta,
                    // then the output.
                    end = address - inputLength - 1 - transitionSize - outputSize;
                }
                return;
            }
            isFinal = (state & 0b0100_0000) != 0;
            int count = state & 0b0011_1111;
            countLength = count == 0 ? 1 : 0;
            if (count == 0) {
                // 1 can't be a count here (one transition fits in the state byte), so it means 256.
                count = u8(address - 1);
                if (count == 1) {
                    count = 256;
                }
            }
            transitionCount = count;
            int sizes = u8(address - countLength - 1);
            transitionSize = sizes >>> 4;
            outputSize = sizes & 0x0F;
            indexSize = version >= 2 && count > TRANS_INDEX_THRESHOLD ? 256 : 0;
            // Going down from the state byte: the count byte if any, the sizes byte, the optional
            // 256-byte index, one input byte per transition, the target deltas, then the outputs.
            int outputsEnd = address - countLength - 1 - indexSize - count - count * transitionSize;
            if (isFinal && outputSize > 0) {
                // The final output sits below all the transition outputs.
                finalOutput = unpack(outputsEnd - count * outputSize - outputSize, outputSize);
            }
            // When the node is not final, no room is kept for a final output.
            end = outputsEnd - count * outputSize - (isFinal ? outputSize : 0);
        }

        private int input(int transition) {
            if (kind != 0 && kind != 1) {
                return singleInput;
            }
            // Transition 0's input is the byte just below the index, and later ones lie further
            // down.
            return u8(start - countLength - 1 - indexSize - transition - 1);
        }

        private int findInput(int input) {
            if (kind == -1) {
                return -1;
            }
            if (kind == 0b11 || kind == 0b10) {
                return singleInput == input ? 0 : -1;
            }
            if (indexSize > 0) {
                // The index maps each input byte to its transition number; a value at or above
                // transitionCount means there is no transition for that byte.
                int transition = u8(start - countLength - 1 - indexSize + input);
                return transition >= transitionCount ? -1 : transition;
            }
            // Without an index, the inputs are scanned one by one.
            for (int transition = 0; transition < transitionCount; transition++) {
                if (input(transition) == input) {
                    return transition;
                }
            }
            return -1;
        }

        private long output(int transition) {
            // Implicit-target nodes carry no output, and an output size of 0 means every output is
            // 0.
            if (kind == 0b11 || outputSize == 0) {
                return 0;
            }
            if (kind == 0b10) {
                return unpack(start - inputLength - 1 - transitionSize - outputSize, outputSize);
            }
            int outputsEnd = start - countLength - 1 - indexSize - transitionCount - transitionCount * transitionSize;
            return unpack(outputsEnd - transition * outputSize - outputSize, outputSize);
        }

        private int transitionAddress(int transition) {
            if (kind == 0b11) {
                // Implicit target: the byte below this node is the state byte of the node written
                // just before it.
                return end - 1;
            }
            if (kind == 0b10) {
                return unpackDelta(start - inputLength - 1 - transitionSize, transitionSize, end);
            }
            int position = start - countLength - 1 - indexSize - transitionCount
                    - transition * transitionSize - transitionSize;
            return unpackDelta(position, transitionSize, end);
        }
    }

    private static byte[] commonInputsInv() {
        // The order of this table must stay exactly as it is, since the file's state bytes index
        // into it.
        String order = "te/oasripcnw.hlm-du012g=:bf3y5&_4v9678k%?xCDASFIBEjPTzRNM+LOqHGWUV,YKJZXQ;)(~[]$!'*@";
        byte[] table = new byte[256];
        int index = 0;
        for (int position = 0; position < order.length(); position++) {
            table[index++] = (byte) order.charAt(position);
        }
        // Then every byte not named above, in ascending order.
        for (int value = 0; value < 256; value++) {
            // Bytes of 128 and above never occur in the order string, so all of them are appended
            // after the named ones.
            if (value >= 128 || order.indexOf(value) < 0) {
                table[index++] = (byte) value;
            }
        }
        return table;
    }

    /**
     * Receives one entry: the key bytes, the key length and the value.
     */
    @FunctionalInterface
    public interface EntryConsumer {
        /**
         * length always equals key.length, since forEachEntry passes an exact copy.
         */
        void accept(byte[] key, int length, long value);
    }
}
