import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every folder under the source directory into a .pak archive of the same name
 * in the output directory, in the format ResourceArchive reads (total size, table size and entry
 * count as big-endian ints, then the names each with a 4-byte length and a closing 13, then the
 * entries' bytes in table order, stored raw).
 * Run as: java PackArchives.java src/main/paks target/classes
 */
public class PackArchives {
    public static void main(String[] args) throws IOException {
        File[] folders = new File(args[0]).listFiles(File::isDirectory);
        new File(args[1]).mkdirs();
        for (File folder : folders) {
            File[] files = folder.listFiles(File::isFile);
            // listFiles gives no fixed order, so the files are sorted by path (by name within one
            // folder) to give the same table order and the same bytes on every build.
            Arrays.sort(files);
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream tableOut = new DataOutputStream(table);
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                tableOut.writeInt(bytes.length);
                tableOut.write(file.getName().getBytes("US-ASCII"));
                tableOut.write(13);
                data.write(bytes);
            }
            try (DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(new File(args[1], folder.getName() + ".pak")))) {
                // The total counts the 12 header bytes too. One 3-byte file "a.txt" gives a table
                // of 4 + 5 + 1 = 10 bytes and a total of 12 + 10 + 3 = 25.
                out.writeInt(12 + table.size() + data.size());
                out.writeInt(table.size());
                out.writeInt(files.length);
                table.writeTo(out);
                data.writeTo(out);
            }
        }
    }
}
