/*
 * Builds a small map in the fst layout by hand in a ByteBuffer and checks RustFst's exact-key
 * lookup and its ordered, length-limited walk over the entries. The buffer holds a 16-byte header,
 * 20 node bytes, a 16-byte trailer and a 4-byte checksum, 56 bytes in all. Both tests rebuild the
 * map through map(), so neither depends on the other.
 */
package ai.melteria.lingua.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;

class RustFstTest {

    /**
     * The map {a: 7, ab: 9, b: 2, cd: 4} as the fst crate (format version 3) lays it out: nodes
     * written bottom-up from offset 16, the empty final node left out (address 0).
     */
    private static RustFst map() {
        byte[] nodes = {
                // 16..21: node after "a": final, one transition 'b' (output 2) to the empty final node
                0x00, 0x02, 0x00, 0x62, 0x11, 0x41,
                // 22..24: node after "c": one transition 'd' (a common input, index 18) to the empty final node
                0x00, 0x10, (byte) 0x92,
                // 25..35: root: 'a' (output 7, 4 back), 'b' (output 2, empty final), 'c' (output 4, 1 back)
                0x04, 0x02, 0x07, 0x01, 0x00, 0x04, 0x63, 0x62, 0x61, 0x11, 0x03};
        // 16 header bytes + 20 node bytes (offsets 16..35) + two trailing longs (16 bytes) + a
        // 4-byte checksum = 56, all little-endian.
        ByteBuffer file = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        // After the nodes come the entry count 4, matching the four keys, and 35, the root node's
        // last byte in the layout above.
        file.putLong(3).putLong(0).put(nodes).putLong(4).putLong(35);
        CRC32C crc = new CRC32C();
        // The checksum covers the first 52 bytes, everything written so far, so it must be
        // computed after the trailer and before the int is appended.
        crc.update(file.array(), 0, 52);
        int sum = (int) crc.getValue();
        // The CRC is rotated right by 15 bits and offset by a constant before it is stored as the
        // final 4 bytes.
        file.putInt(((sum >>> 15) | (sum << 17)) + 0xA282EAD8);
        // flip() sets the limit to 56 and the position to 0, so RustFst sees the whole file from
        // its start.
        return new RustFst(file.flip());
    }

    @Test
    void getSumsTheOutputsAlongTheKeysPath() {
        RustFst fst = map();
        assertEquals(OptionalLong.of(7), fst.get(bytes("a"), 1));
        assertEquals(OptionalLong.of(9), fst.get(bytes("ab"), 2));
        assertEquals(OptionalLong.of(2), fst.get(bytes("b"), 1));
        assertEquals(OptionalLong.of(4), fst.get(bytes("cd"), 2));
        // Only the first len bytes count.
        assertEquals(OptionalLong.of(9), fst.get(bytes("abx"), 2));
        // A prefix ending in a node that is not final, a longer key, an unknown byte, the empty key.
        assertEquals(OptionalLong.empty(), fst.get(bytes("c"), 1));
        assertEquals(OptionalLong.empty(), fst.get(bytes("abc"), 3));
        assertEquals(OptionalLong.empty(), fst.get(bytes("d"), 1));
        assertEquals(OptionalLong.empty(), fst.get(bytes(""), 0));
    }

    @Test
    void forEachEntryVisitsKeysInOrderUpToTheCodePointLimit() {
        assertEquals(List.of("a=7", "ab=9", "b=2", "cd=4"), entries(map(), 2));
        // With a limit of 1 code point the two-byte keys ab and cd are left out, while a and b
        // remain in key order.
        assertEquals(List.of("a=7", "b=2"), entries(map(), 1));
    }

    private static List<String> entries(RustFst fst, int maxCodePoints) {
        List<String> entries = new ArrayList<>();
        fst.forEachEntry(maxCodePoints, (key, length, value) ->
                entries.add(new String(key, 0, length, StandardCharsets.UTF_8) + "=" + value));
        return entries;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
