/*
 * Checks how FilesUtil.calculatePath turns an optional file setting into a path.
 */
package com.atlassian.roz.maven.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class FilesUtilTest {

    @Test
    void resolvesABareNameInTheBaseDirAndUsesAPathAsItIs() {
        // No setting means no path.
        assertNull(FilesUtil.calculatePath("/proj", null));
        // A bare file name goes under the base directory.
        assertEquals(Paths.get("/proj/report.txt"), FilesUtil.calculatePath("/proj", "report.txt"));
        // A name with a directory part is used as given, not under /proj.
        assertEquals(Paths.get("out/report.txt"), FilesUtil.calculatePath("/proj", "out/report.txt"));
    }
}
