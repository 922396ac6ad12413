/*
 * Stand-in for Jenkins' hudson.FilePath, a file in a build's workspace; here always a local file.
 */
package hudson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public final class FilePath {
    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    public FilePath child(String relOrAbsolute) {
        File child = new File(relOrAbsolute);
        return new FilePath(child.isAbsolute() ? child : new File(file, relOrAbsolute));
    }

    public boolean exists() throws IOException, InterruptedException {
        return file.exists();
    }

    public String getName() {
        return file.getName();
    }

    public InputStream read() throws IOException, InterruptedException {
        return Files.newInputStream(file.toPath());
    }
}
