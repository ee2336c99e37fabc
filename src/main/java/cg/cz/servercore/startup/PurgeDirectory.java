package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes each given entry, a directory with all it holds; an entry that cannot be deleted is
 * logged and the others still go.
 */
public class PurgeDirectory implements IStartupAction {

    private final Log logger = LogFactory.getLog(PurgeDirectory.class);

    private final Path[] paths;

    public PurgeDirectory(Path[] paths) {
        this.paths = paths;
    }

    @Override
    public void perform() throws InterruptedException {
        logger.info("+perform");
        // Each path has its own try, so one failure does not stop the rest.
        for (int i = 0; i < paths.length; i++) {
            Path path = paths[i];
            // Children sort after their parent, so the reversed walk deletes them first.
            try (Stream<Path> walk = Files.walk(path)) {
                logger.info(String.format("deleting directory %s", path.toString()));
                // The walk is collected in full before anything is deleted. If a delete fails
                // partway, the entries already removed stay gone.
                for (Path entry : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                    Files.delete(entry);
                }
            }
            catch (IOException | UncheckedIOException ex) {
                logger.error(String.format("cannot delete directory %s. Reason: %s", path.toString(), ex.getMessage()));
            }
        }
        logger.info("-perform");
    }
}
