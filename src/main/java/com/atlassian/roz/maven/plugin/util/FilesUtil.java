/*
 * Decides where report output goes. A null setting, or any exception while building the path,
 * returns null, which callers treat as terminal output. A setting containing "/" is used as a path
 * on its own; otherwise it is resolved under basedir.
 */
package com.atlassian.roz.maven.plugin.util;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesUtil {

    private static final Logger log = LoggerFactory.getLogger(FilesUtil.class);

    public static Path calculatePath(String basedir, String outputFileSetting) {
        if (null == outputFileSetting) {
            log.debug("No setting was passed, the output will go to terminal");
            return null;
        }

        try {
            Path outputPath;
            // Only "/" is tested: "out/r.txt" stays relative to the working directory, while
            // "r.txt" with basedir "/proj" becomes "/proj/r.txt".
            if (outputFileSetting.contains("/")) {
                outputPath = Paths.get(outputFileSetting);
                log.trace("Output setting contains a '/', assuming it's a path, not a filename. Output will be sent" +
                                " to {}", outputPath);
            } else {
                outputPath = Paths.get(basedir, outputFileSetting);
                log.trace("Output setting seems to be a filename, the output will be stored in the parent directory {}",
                        outputPath);
            }
            log.debug("output will end up in {}", outputPath);
            return outputPath;
        } catch (Exception e) {
            log.error("Something failed with file {}, falling back to terminal output", outputFileSetting);
            return null;
        }
    }
}
