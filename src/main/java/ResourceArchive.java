/*
 * Reads a packed resource file into a name table and, optionally, one data block, and serves
 * entries by name. The file opens with three big-endian ints: total size, table size and entry
 * count. The name table follows, with records that hold a 4-byte length and a name and end in byte
 * 13. The constructor turns the table into names, lengths and running offsets into the data block.
 * loadImage, getString and getDecompressed each find an entry with indexOf and slice it from that
 * block, so they need loadData set to true.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {
    private byte[][] entries;
    private short[] lengths;
    public int[] offsets;
    private byte[] data;
    private int tableSize;
    private int count;
    private int totalSize;
    public static final byte[] compressedMarker = new byte[] { 10, 11, 12, 33 };

    public static final byte[] storedMarker = new byte[] { 10, 11, 12, 46 };

    public ResourceArchive(String path, boolean loadData) {
        try {
            // The resource is found through the String class; any IOException while reading leaves
            // the archive only partly filled.
            DataInputStream in = new DataInputStream("o".getClass().getResourceAsStream(path));
            byte[] buffer = new byte[4];
            in.readFully(buffer);
            totalSize = readInt(buffer);
            in.readFully(buffer);
            tableSize = readInt(buffer);
            in.readFully(buffer);
            count = readInt(buffer);
            byte[] table = new byte[tableSize];
            in.readFully(table);
            entries = new byte[count][];
            offsets = new int[count];
            lengths = new short[count];
            int start = 0;
            int index = 0;
            int dataOffset = 0;

            int p = 0;
            while (p < tableSize) {
                if (table[p] == 13 || p == tableSize - 1) {
                    // A record's name is everything after its 4 length bytes, up to the separator.
                    int len = p - start - 4;
                    if (len <= 0) {
                        p++;
                        continue;
                    }

                    // Lengths are stored as shorts, so each entry must stay under 32768 bytes to
                    // keep a positive length.
                    lengths[index] = (short) (table[start] << 24 | table[start + 1] << 16 | table[start + 2] << 8
                            | table[start + 3] & 255);
                    // Offsets are running totals of the lengths, so data is stored in table order;
                    // lengths of 100 and 40 give offsets 0 and 100.
                    offsets[index] = dataOffset;
                    dataOffset += lengths[index];
                    entries[index] = new byte[len];

                    for (int j = 0; j < len; j++) {
                        entries[index][j] = table[start + 4 + j];
                    }

                    start = p + 1;
                    index++;
                }
                p++;
            }

            if (loadData) {
                // The data block is the file minus the table and the 12 header bytes, so totalSize
                // 5000 with tableSize 200 leaves 4788 bytes.
                data = new byte[totalSize - tableSize - 12];
                in.readFully(data);
            }

            in.close();
            System.gc();
        } catch (IOException ignored) {
        }
    }

    private static int readInt(byte[] buffer) {
        // Combines four bytes in big-endian order, with the lowest byte masked to 0–255.
        return buffer[0] << 24 | buffer[1] << 16 | buffer[2] << 8 | buffer[3] & 255;
    }

    public final Image loadImage(String name) {
        int index = indexOf(name);
        // Returns null for an unknown name or for bytes that cannot be decoded as an image.
        if (index == -1) {
            return null;
        } else {
            Image img = null;

            try {
                img = Image.createImage(data, offsets[index], lengths[index]);
            } catch (Exception ignored) {
            }

            return img;
        }
    }

    public final String getString(String name) {
        // The name must exist, since -1 would be used directly as an array index.
        int index = indexOf(name);
        int offset = offsets[index];
        short length = lengths[index];
        return decodeString(data, offset, length);
    }

    private static String decodeString(byte[] data, int start, int length) {
        // Each input byte yields at most one char, so this buffer is more than large enough.
        char[] cs = new char[length * 2];
        int i = 0;
        int j = 0;

        while (i < length) {
            try {
                char c;
                // Decodes UTF-8 style sequences of one, two or three bytes; for example, 0xC3 0xA9
                // gives (3 << 6) + 41 = 233.
                if ((data[i + start] & 128) != 0) {
                    if ((data[i + start] & 32) != 0) {
                        c = (char) ((data[i + start] & 15) << 12);
                        c += (data[start + i + 1] & 63) << 6;
                        c += (data[start + i + 2] & 63);
                        i += 3;
                    } else {
                        c = (char) ((data[i + start] & 31) << 6);
                        c += (data[start + i + 1] & 63);
                        i += 2;
                    }
                } else {
                    c = (char) data[start + i];
                    i++;
                }

                cs[j++] = c;
            } catch (Exception ignored) {
            }
        }

        // The first decoded character is left out of the returned string.
        return new String(cs, 1, j - 1);
    }

    /**
     * Only data starting with compressedMarker is LZ-decompressed; anything else is returned as the
     * raw copied bytes.
     */
    public final byte[] getDecompressed(String name) {
        int index = indexOf(name);
        byte[] buf = new byte[lengths[index]];
        System.arraycopy(data, offsets[index], buf, 0, buf.length);
        int mode = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(buf);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            byte[] marker = new byte[4];
            // Reading the marker consumes its 4 bytes, so decompression starts right after them,
            // and the result omits the marker.
            input.read(marker);

            // Any mismatch in the first three bytes means raw data; a matching prefix followed by
            // the stored marker's last byte is also returned raw.
            for (int i = 2; i >= 0; i--) {
                if (marker[i] != compressedMarker[i]) {
                    mode = 1;
                }
            }

            if (mode == 0 && marker[3] != compressedMarker[3]) {
                mode = marker[3] == storedMarker[3] ? 2 : 1;
            }

            if (mode == 0) {
                lzDecompress(input, output, 0);
                buf = output.toByteArray();
            }
        } catch (Exception ignored) {
        }

        return buf;
    }

    public final int indexOf(String name) {
        if (name == null) {
            return -1;
        } else {
            // The name is encoded with the platform's default charset before the bytes are
            // compared.
            byte[] key = name.getBytes();
            int count = offsets.length;

            for (int i = 0; i < count; i++) {
                if (matches(i, key)) {
                    return i;
                }
            }

            return -1;
        }
    }

    private boolean matches(int index, byte[] key) {
        int length = key.length;
        // Stored names lack the first byte of the lookup key, so the key "/a.png" matches a stored
        // entry "a.png".
        if (entries[index].length != length - 1) {
            return false;
        } else {
            for (int i = 1; i < length; i++) {
                if (entries[index][i - 1] != key[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    private static int lzDecompress(ByteArrayInputStream source, ByteArrayOutputStream target, int offsetBase) {

        int flag = 0;
        int matchOffset = 0;
        int matchLength = 0;
        int matchStart = 0;
        // Every index is masked with 4095, so only a 4096-byte window is used, and it starts as
        // zeros.
        byte[] slidingWindow = new byte[4113];
        int bytesWritten = 0;
        // Writing starts 18 bytes before the end of the window, at 4096 - 18.
        int windowPos = 4078;
        int mask = 0;

        while (true) {
            if (flag != 2 || matchOffset > matchLength) {
                // A flag byte supplies eight flags from its low bits. OR-ing in 0xff00 keeps bit 8
                // set through seven shifts, so a new flag byte is read after every eighth item.
                if (((mask >>>= 1) & 256) == 0) {
                    int b;
                    if ((b = source.read()) == -1) {
                        break;
                    }
                    mask = b | '\uff00';
                }

                int first;
                int second;

                // A 1 flag copies one literal byte to the output and the window; a 0 flag reads a
                // two-byte back-reference.
                if ((mask & 1) == 1) {
                    if ((first = source.read()) == -1) {
                        break;
                    }

                    slidingWindow[windowPos++] = (byte) first;
                    windowPos &= 4095;
                    target.write((byte) first);
                    bytesWritten++;
                    flag = 1;
                } else {
                    if ((first = source.read()) == -1 || (second = source.read()) == -1) {
                        break;
                    }

                    // The position takes 12 bits and the length code 4. For bytes 0x10 and 0x25,
                    // the position is 0x210 and matchLength is 7, and the copy loop runs for
                    // offsets 0 through 7, giving 8 bytes.
                    matchStart = first | (second & 240) << 4;
                    matchLength = (second & 15) + 2;
                    matchOffset = 0;
                    flag = 2;
                }
            } else {
                // copy the next byte of a back-reference from the window
                byte value = slidingWindow[matchStart + matchOffset & 4095];
                slidingWindow[windowPos++] = value;
                target.write(value);
                windowPos &= 4095;
                matchOffset++;
                bytesWritten++;
            }
        }

        // Returns -1 when nothing was written; getDecompressed ignores this value.
        return bytesWritten == 0 ? -1 : bytesWritten;
    }
}
