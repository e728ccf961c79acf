/*
 * Lists and adds string metadata in an ONNX model file by reading and writing protobuf wire format
 * directly. read walks the file's top-level fields with varint and skips all but field 14, whose
 * entries entry decodes into key and value. append writes new field-14 records at the end of the
 * file, relying on protobuf merging repeated fields wherever they appear.
 */
package net.fenmeno.reader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes an ONNX model's metadata fields by walking the raw
 * protobuf wire format — no protobuf library needed.
 */
final class OnnxMeta {
    // ModelProto: field 14 (metadata_props, repeated StringStringEntryProto)
    private static final int FIELD_METADATA = 14;

    private OnnxMeta() {}

    /** Read every metadata (key,value) pair among the file's top-level fields. */
    static Map<String, String> read(File f) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            while (raf.getFilePointer() < len) {
                long tag = varint(raf);
                // The tag packs field number and wire type: 0x72 (114) is field 14, wire type 2.
                int field = (int) (tag >>> 3);
                int wire = (int) (tag & 7);
                if (wire == 0) {                       // varint value, skip
                    varint(raf);
                } else if (wire == 2) {                // length-delimited
                    long l = varint(raf);
                    if (l < 0 || raf.getFilePointer() + l > len) {
                        throw new IOException("This doesn't look like an ONNX model");
                    }
                    // Entries of 1 MiB or more are skipped, not loaded. A repeated key keeps its
                    // first position but takes the later value, as LinkedHashMap.put does.
                    if (field == FIELD_METADATA && l < (1 << 20)) {
                        byte[] entry = new byte[(int) l];
                        raf.readFully(entry);
                        String[] kv = entry(entry);
                        if (kv != null) out.put(kv[0], kv[1]);
                    } else {
                        raf.seek(raf.getFilePointer() + l);
                    }
                } else if (wire == 1) {
                    // Wire type 1 is a fixed 64-bit value and type 5 a fixed 32-bit one.
                    raf.seek(raf.getFilePointer() + 8);
                } else if (wire == 5) {
                    raf.seek(raf.getFilePointer() + 4);
                } else {
                    throw new IOException("This doesn't look like an ONNX model");
                }
            }
        }
        return out;
    }

    /** Append metadata entries at the end of the file as extra top-level fields. */
    static void append(File f, Map<String, String> toAdd) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Writing past the existing end keeps every earlier byte. Each entry becomes its own
            // record, so a key already present is duplicated and read then reports the later
            // value.
            raf.seek(raf.length());
            for (Map.Entry<String, String> e : toAdd.entrySet()) {
                byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8);
                byte[] v = e.getValue().getBytes(StandardCharsets.UTF_8);
                // Entry layout: 0x0a (field 1, wire 2), key length, key, 0x12 (field 2, wire 2),
                // value length, value. Key "a" with value "b" gives 0a 01 61 12 01 62.
                byte[] entry = concat(
                        concat(concat(concat(concat(new byte[] {0x0a}, varintBytes(k.length)), k),
                                new byte[] {0x12}), varintBytes(v.length)), v);
                raf.write(new byte[] {0x72});          // field 14, wire type 2
                raf.write(varintBytes(entry.length));
                raf.write(entry);
            }
        }
    }

    // A StringStringEntryProto: field 1 key (string), field 2 value (string).
    private static String[] entry(byte[] b) {
        // No key field gives null, while no value field gives an empty value. A later copy of a
        // field wins, and other fields are skipped.
        String k = null;
        String v = "";
        int p = 0;
        while (p < b.length) {
            int[] t = varintAt(b, p);
            p = t[1];
            int field = t[0] >>> 3;
            int wire = t[0] & 7;
            // A truncated or overlong varint comes back as -1, whose low three bits are 7, so it
            // fails this test.
            if (wire != 2) return null;
            t = varintAt(b, p);
            p = t[1];
            if (t[0] < 0 || p + t[0] > b.length) return null;
            String s = new String(b, p, t[0], StandardCharsets.UTF_8);
            p += t[0];
            if (field == 1) k = s;
            else if (field == 2) v = s;
        }
        if (k == null) return null;
        return new String[] {k, v};
    }

    private static long varint(RandomAccessFile raf) throws IOException {
        long result = 0;
        int shift = 0;
        for (;;) {
            int b = raf.read();
            if (b < 0) throw new IOException("This doesn't look like an ONNX model");
            // Seven payload bits per byte, lowest group first; the high bit says another byte
            // follows.
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
            // Stops after ten bytes, beyond which a long cannot hold the value.
            if (shift > 63) throw new IOException("This doesn't look like an ONNX model");
        }
    }

    private static int[] varintAt(byte[] b, int p) {
        int result = 0;
        int shift = 0;
        while (p < b.length) {
            int by = b[p++] & 0xff;
            result |= (by & 0x7f) << shift;
            if ((by & 0x80) == 0) return new int[] {result, p};
            shift += 7;
            // Reads at most five bytes; anything longer returns -1 and the array's end.
            if (shift > 28) break;
        }
        return new int[] {-1, b.length};
    }

    /**
     * Low seven bits go first, so 300 becomes AC 02. The unsigned shift lets a negative value end
     * after ten bytes.
     */
    static byte[] varintBytes(long v) {
        byte[] tmp = new byte[10];
        int n = 0;
        do {
            int b = (int) (v & 0x7f);
            v >>>= 7;
            if (v != 0) b |= 0x80;
            tmp[n++] = (byte) b;
        } while (v != 0);
        byte[] out = new byte[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] c) {
        byte[] r = new byte[a.length + c.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(c, 0, r, a.length, c.length);
        return r;
    }
}
