/*
 * Rewrites an APK's resources.arsc and AndroidManifest.xml in place so that resource type id 1
 * becomes the last type id and every other type id drops by one. main opens the APK as a zip file
 * system, reads both entries, and runs moveInTable first because it returns the type count that
 * moveInManifest needs. Both entries are written back before the file system closes. movedType,
 * renumber and renumberValue apply one mapping to type chunks, type names and every package-0x7f
 * reference met.
 */
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Debian's aapt always numbers an empty attr type 0x7f01. This moves attr to the last type id, so that
 * every other type lands one lower, on R's numbers: type ids, type names and references, in place.
 * Usage: java MoveAttrTypeLast.java target/skinapp.apk
 */
public final class MoveAttrTypeLast {
    public static void main(String[] args) throws Exception {
        // The jar: scheme makes the APK a zip file system, and STORED makes rewritten entries
        // uncompressed.
        URI apk = URI.create("jar:" + Path.of(args[0]).toAbsolutePath().toUri());
        try (FileSystem zip = FileSystems.newFileSystem(apk, Map.of("compressionMethod", "STORED"))) {
            Path table = zip.getPath("resources.arsc"), manifest = zip.getPath("AndroidManifest.xml");
            byte[] tableBytes = Files.readAllBytes(table), manifestBytes = Files.readAllBytes(manifest);
            int typeCount = moveInTable(tableBytes);
            moveInManifest(manifestBytes, typeCount);
            Files.write(table, tableBytes);
            Files.write(manifest, manifestBytes);
        }
    }

    /**
     * Type 1 goes to the end and the rest shift down; with typeCount 8, type 1 becomes 8 and type
     * 5 becomes 4.
     */
    private static int movedType(int type, int typeCount) {
        return type == 1 ? typeCount : type - 1;
    }

    /**
     * The mask keeps the package byte and the 16-bit entry index; with typeCount 8, 0x7f030002
     * becomes 0x7f020002 and 0x7f01000a becomes 0x7f08000a.
     */
    private static int renumber(int ref, int typeCount) {
        int type = (ref >>> 16) & 0xff;
        // Framework references (other package bytes) and type 0 pass through unchanged.
        if ((ref >>> 24) != 0x7f || type == 0) {
            return ref;
        }
        return (ref & 0xff00ffff) | (movedType(type, typeCount) << 16);
    }

    /**
     * at points at a Res_value (size, res0, dataType, data); only dataType 1, a reference, has its
     * data word renumbered.
     */
    private static void renumberValue(ByteBuffer b, int at, int typeCount) {
        if (b.get(at + 3) == 1) {
            b.putInt(at + 4, renumber(b.getInt(at + 4), typeCount));
        }
    }

    /** Moves attr last in the table, in place, and returns the number of types. */
    static int moveInTable(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The table header is 12 bytes and is followed by the global string pool, whose size at +4
        // gives where the package chunk starts.
        int pkg = 12 + b.getInt(12 + 4), pkgEnd = pkg + b.getInt(pkg + 4);
        // The package header holds the type string pool's offset at +268.
        int names = pkg + b.getInt(pkg + 268);
        // The type name pool's string count is taken as the number of types.
        int typeCount = b.getInt(names + 8);
        // String offsets follow the 28-byte pool header; rotating them left puts the first name
        // last, so names match the new ids.
        int first = b.getInt(names + 28);
        for (int i = 0; i < typeCount - 1; i++) {
            b.putInt(names + 28 + 4 * i, b.getInt(names + 28 + 4 * (i + 1)));
        }
        b.putInt(names + 28 + 4 * (typeCount - 1), first);
        // Chunks start after the package header, whose size is at +2, and each chunk's size at +4
        // steps to the next.
        for (int chunk = pkg + b.getShort(pkg + 2); chunk < pkgEnd; chunk += b.getInt(chunk + 4)) {
            int kind = b.getShort(chunk) & 0xffff;
            // 0x0202 is a type spec and 0x0201 a type chunk; both keep their type id byte at +8.
            if (kind != 0x0202 && kind != 0x0201) {
                continue;
            }
            b.put(chunk + 8, (byte) movedType(b.get(chunk + 8) & 0xff, typeCount));
            if (kind == 0x0202) {
                continue;
            }
            // Entry offsets follow the chunk header, and the entries start at the offset stored at
            // +16.
            int entries = chunk + b.getInt(chunk + 16), offsets = chunk + b.getShort(chunk + 2);
            for (int i = 0; i < b.getInt(chunk + 12); i++) {
                int offset = b.getInt(offsets + 4 * i);
                // -1 marks an entry absent from this configuration.
                if (offset == -1) {
                    continue;
                }
                int entry = entries + offset;
                // Flag bit 1 marks a map entry; a plain entry has an 8-byte header followed by one
                // Res_value.
                if ((b.getShort(entry + 2) & 1) == 0) {
                    renumberValue(b, entry + 8, typeCount);
                    continue;
                }
                // A map entry holds its parent reference at +8 and its map count at +12; each
                // 12-byte map holds a 4-byte name followed by its Res_value.
                b.putInt(entry + 8, renumber(b.getInt(entry + 8), typeCount));
                for (int j = 0; j < b.getInt(entry + 12); j++) {
                    renumberValue(b, entry + 16 + 12 * j + 4, typeCount);
                }
            }
        }
        return typeCount;
    }

    /** Renumbers the manifest's references, in place, as the table's types moved. */
    static void moveInManifest(byte[] bytes, int typeCount) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The binary XML file header is 8 bytes, and each chunk's size at +4 leads to the next
        // chunk.
        for (int chunk = 8; chunk < bytes.length; chunk += b.getInt(chunk + 4)) {
            // Only start-element chunks (0x0102) carry attributes.
            if (b.getShort(chunk) != 0x0102) {
                continue;
            }
            // After the 16-byte node header come the attribute start, size and count; each
            // attribute's typed value follows its namespace, name and raw value, hence +12.
            int attributes = chunk + 16 + b.getShort(chunk + 24), size = b.getShort(chunk + 26);
            for (int i = 0; i < b.getShort(chunk + 28); i++) {
                renumberValue(b, attributes + size * i + 12, typeCount);
            }
        }
    }
}
