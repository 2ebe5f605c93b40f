// Stand-in for Blaze3D's platform calls: prints what it would open and opens nothing.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openPath(Path path) {
        System.out.println("[open] " + path.toAbsolutePath());
    }

    public static void openUri(URI uri) {
        System.out.println("[open] " + uri);
    }
}
