/*
 * Runs ExtendedYUICompressor's main class in a separate JVM, built from the running JVM's java
 * binary and class path, then checks the files it leaves and its exit code. One test compresses a
 * temporary folder in place with one file excluded by name; the other points it at a folder that
 * does not exist.
 */
package com.brirenex.jasperserver.build.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtendedYUICompressorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The line comment and the parameter name "second" give the test something to look for:
     * compression shows as the comment disappearing and the parameter being renamed.
     */
    private static final String SOURCE = "function add(first, second) {\n    // sum\n    return first + second;\n}\n";

    @Test
    public void compressesTheFolderInPlaceExceptIgnoredFiles() throws Exception {
        File sub = folder.newFolder("scripts");
        File compressed = new File(sub, "a.js");
        File ignored = new File(folder.getRoot(), "b.js");
        Files.write(compressed.toPath(), SOURCE.getBytes(StandardCharsets.UTF_8));
        Files.write(ignored.toPath(), SOURCE.getBytes(StandardCharsets.UTF_8));

        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ExtendedYUICompressor.class.getName(),
                "-d", folder.getRoot().getPath(), "-i", "b.js").inheritIO().start();

        // waitFor blocks until the child JVM exits, so the files are read only after it has
        // finished.
        assertEquals(0, process.waitFor());
        String result = new String(Files.readAllBytes(compressed.toPath()), StandardCharsets.UTF_8);
        assertFalse(result.contains("// sum"));
        assertFalse(result.contains("second"));
        assertEquals(SOURCE, new String(Files.readAllBytes(ignored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFolderThatIsMissingFailsTheRun() throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ExtendedYUICompressor.class.getName(),
                "-d", new File(folder.getRoot(), "missing").getPath()).inheritIO().start();

        // A -d folder that does not exist must end the run with exit code 2.
        assertEquals(2, process.waitFor());
    }
}
