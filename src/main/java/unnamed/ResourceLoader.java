/*
 * Loads binary resources by packed id, either as standalone ".res" files or as entries of ".pak"
 * archives. getPakEntry splits the id and, for a pak, opens it with openPak unless it is already
 * loaded. openPak reads every entry into memory at once, so later lookups in the same pak are
 * array reads. Only one pak is held at a time, and switching paks drops the previous one through
 * closePak.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader {
    private static DataInputStream pakStream;
    private static int[] pakOffsets;
    private static byte[][] pakEntries;
    /**
     * Id of the pak whose entries are in pakEntries; -1 means none is loaded.
     */
    private static int loadedPakId = -1;

    public static byte[] getPakEntry(int entry) {
        if (entry == -1) return null;
        // Low 16 bits: entry index, high 16 bits: pak id (0 means a standalone .res file)
        int index = entry & 0xFFFF;
        int pakId = entry >> 16 & 0xFFFF;
        byte[] data = null;

        try {
            if (pakId == 0) {
                // A standalone file is named by its index, for example "5.res", and its first 4
                // bytes are skipped.
                data = readResourceBytes(index + ".res", true);
            } else {
                if (loadedPakId != pakId) openPak(pakId);
                data = pakEntries[index];
            }
        } catch (Exception ignored) {
        }

        return data;
    }

    public static byte[] readResource(String name) {
        return readResourceBytes(name, false);
    }

    private static byte[] readResourceBytes(String name, boolean skipHeader) {
        int c;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream in = AppState.midlet.getClass().getResourceAsStream(name);
            // Skipping the header means the returned bytes start at the fifth byte of the file.
            if (skipHeader) in.skip(4L);

            // Copies the stream one byte at a time until the end; a missing resource or a read
            // error returns null.
            while ((c = in.read()) != -1) {
                buffer.write(c);
            }

            in.close();
            return buffer.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void closePak() {
        loadedPakId = -1;
        pakOffsets = null;
        pakEntries = null;

        try {
            if (pakStream != null) {
                pakStream.close();
                pakStream = null;
            }
        } catch (Exception ignored) {
        }
    }

    private static void openPak(int pakId) {
        if (loadedPakId != -1) closePak();
        loadedPakId = pakId;
        pakStream = new DataInputStream(AppState.midlet.getClass().getResourceAsStream("/" + pakId + ".pak"));

        try {
            int numEntries;
            // The pak header has a short entry count, then three ints (offset, flags, size) for
            // each entry. The entry bodies follow back to back, and each is read with its size.
            int[] entryFlags = new int[(numEntries = pakStream.readShort())];
            int[] entrySizes = new int[numEntries];
            pakOffsets = new int[numEntries];

            int i;
            for (i = 0; i < numEntries; ++i) {
                pakOffsets[i] = pakStream.readInt();
                entryFlags[i] = pakStream.readInt();
                entrySizes[i] = pakStream.readInt();
            }

            pakEntries = new byte[numEntries][];

            for (i = 0; i < numEntries; ++i) {
                pakEntries[i] = new byte[entrySizes[i]];
                pakStream.readFully(pakEntries[i]);
            }

            pakStream.close();
        } catch (Exception ignored) {
        }
    }
}
