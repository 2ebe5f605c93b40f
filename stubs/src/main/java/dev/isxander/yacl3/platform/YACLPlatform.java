// Stand-in for YACL's YACLPlatform: where the game keeps config files.
package dev.isxander.yacl3.platform;

import java.nio.file.Path;

public final class YACLPlatform {
    private YACLPlatform() {
    }

    /** config/ in the game directory, which is the game process's working directory. */
    public static Path getConfigDir() {
        // YACL asks the mod loader for this folder instead.
        return Path.of("config").toAbsolutePath();
    }
}
