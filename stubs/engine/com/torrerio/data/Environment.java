// Stand-in for the native GIS engine's environment (stubs/engine): its configuration directory.
package com.torrerio.data;

import java.io.File;

public final class Environment {
    private Environment() {
    }

    /** The engine's configuration directory, ending in a separator. */
    public static String getConfigFileDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "torrerio").getPath() + File.separator;
    }
}
