/*
 * Deletes entries in a logs directory whose names contain a date at least MAXIMUM_AGE_DAYS days
 * before today. perform lists the directory, findFilesForDelete selects the old entries by the
 * date in their names, and each one is then deleted on its own. Entries whose names contain no
 * date are never touched.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PurgeLogs implements IStartupAction {

    /**
     * With 10 days, an entry dated exactly 10 days before today is deleted, and one dated 9 days
     * before today is kept.
     */
    private static final int MAXIMUM_AGE_DAYS = 10;

    private static final String rxPatternHyphen = "\\d{4}-\\d{2}-\\d{2}";
    private static final String parsePatternHyphen = "yyyy-MM-dd";

    private static final String rxPatternUnderscore = "\\d{4}_\\d{2}_\\d{2}";
    private static final String parsePatternUnderscore = "yyyy_MM_dd";


    private final Log logger = LogFactory.getLog(PurgeLogs.class);
    private final Path logsDir;

    public PurgeLogs(Path logsDir) {
        this.logsDir = logsDir;
    }

    /**
     * The cutoff is today minus maximumAgeDays. An entry is selected when its date is on or before
     * the cutoff, which is what minimumDate.compareTo(extractedDate) >= 0 tests. The selected
     * paths keep their input order.
     */
    public static Path[] findFilesForDelete(Path[] paths, int maximumAgeDays, LocalDate today){

        List<Path> foundPaths = new ArrayList<>();

        LocalDate minimumDate = today.minusDays(maximumAgeDays);

        for(int i=0; i<paths.length;i++){
            Path path = paths[i];
            LocalDate extractedDate = extractDateFromFileName(path);
            if(extractedDate != null){
                if(minimumDate.compareTo(extractedDate) >= 0){
                    foundPaths.add(path);
                }
            }
        }
        return foundPaths.toArray(new Path[0]);
    }

    /**
     * The hyphen form is tried first. The underscore form is only tried when the name contains no
     * hyphen-style date.
     */
    public static LocalDate extractDateFromFileName(Path path){
        LocalDate extractedDate = extractDateFromFileName(path, rxPatternHyphen, parsePatternHyphen);
        if(extractedDate== null){
            extractedDate = extractDateFromFileName(path, rxPatternUnderscore, parsePatternUnderscore);
        }
        return  extractedDate;
    }

    /**
     * find takes the first match anywhere in the file name, not only the whole name. Matched
     * digits that are not a real date, such as month 13, make LocalDate.parse throw a
     * DateTimeParseException.
     */
    public static LocalDate extractDateFromFileName(Path path, String rxPattern, String parsePattern){
        LocalDate result = null;

        Pattern r = Pattern.compile(rxPattern);
        String fileName = path.getFileName().toString();

        Matcher m = r.matcher(fileName);
        if(m.find()){
            String fnDate = m.group(0);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(parsePattern);
            result = LocalDate.parse(fnDate, formatter);
        }

        return result;
    }

    @Override
    public void perform() throws InterruptedException {
        purgeLogs();
    }

    private void purgeLogs() {

        logger.info("+purgeLogs");


        try{
            Path[] paths;
            // Lists direct entries only, subdirectories included. A dated subdirectory that is not
            // empty fails in Files.delete, and that failure is logged below.
            try (Stream<Path> listing = Files.list(this.logsDir)) {
                paths = listing.toArray(Path[]::new);
            }

            // Today comes from the system clock in the default time zone.
            LocalDate today =  LocalDate.now();

            Path[] pathsForDelete = PurgeLogs.findFilesForDelete(paths, MAXIMUM_AGE_DAYS, today);

            for (int i=0; i< pathsForDelete.length; i++){
                Path pathForDelete = pathsForDelete[i];

                // The try sits inside the loop, so one failed deletion is logged and the remaining
                // entries are still tried.
                try{

                    logger.info(String.format("deleting file %s", pathForDelete.toString()));

                    Files.delete(pathForDelete);
                }
                catch (IOException ioex){
                    logger.error(String.format("cannot delete file %s. Reason: %s", pathForDelete.toString(), ioex.getMessage()));
                }
            }
        }
        catch (Exception e){
            // Reached when the listing fails or a date in a name cannot be parsed. Either case
            // ends the whole run with a printed stack trace.
            e.printStackTrace();
        }

        logger.info("-purgeLogs");

    }
}
