/* Stand-in for the Kotlin io helper File.writeText: writes the text as UTF-8, replacing the file. */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class TextFiles {
    private TextFiles() {}

    public static void writeText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(qe.a));
    }
}
