/*
 * Lists the direct entries of ../temp/jetty, relative to the working directory, and passes them to
 * PurgeDirectory. The list is a snapshot taken when create runs, not when the action is performed.
 * If the listing fails, for example because the directory is missing, the stack trace is printed
 * and null is returned, which CopositStartupActionFactory skips.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;
import cg.cz.servercore.IStartupActionFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PurgeDirectoryFactory implements IStartupActionFactory {

    private final Log logger = LogFactory.getLog(PurgeDirectoryFactory.class);

    public PurgeDirectoryFactory() {
    }

    @Override
    public IStartupAction create() {
        logger.info("+create");
        IStartupAction result = null;
        try{
            Path jettyTempDirPath = Paths.get("..").resolve("temp").resolve("jetty");
            Path[] paths;
            // Files.list is not recursive, so only top-level entries are collected.
            // Try-with-resources closes the directory stream.
            try (Stream<Path> listing = Files.list(jettyTempDirPath)) {
                paths = listing.toArray(Path[]::new);
            }
            logger.info(String.format("temp directories to delete|%d", paths.length));
            result = new PurgeDirectory(paths);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        logger.info("-create");
        return result;
    }
}
