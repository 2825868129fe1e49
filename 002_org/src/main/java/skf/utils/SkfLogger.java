/*
 * Hands out java.util.logging loggers that share one file handler, made on the first request in
 * the SkfConstants.ROOT_PATH folder with a log file named after the current day. The handler is
 * kept in a static field, so once made it is reused by every later call.
 */
package skf.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.soltador.sender.utils.SkfConstants;

public class SkfLogger {

    private static FileHandler fh = null;

    private static void initFileHandler() {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        try {
            File skfFolder = new File(SkfConstants.ROOT_PATH);
            if (!skfFolder.exists() || !skfFolder.isDirectory()) {
                skfFolder.mkdir();
            }
            // The name is fixed when the handler is made, so a long-running process keeps writing
            // to the first day's file.
            fh = new FileHandler(SkfConstants.ROOT_PATH + "SignLog_" + format.format(Calendar.getInstance().getTime()) + ".log");
            fh.setFormatter(new SimpleFormatter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Logger getLogger(String className) {
        // If making the handler failed, fh stays null and each call tries again.
        if (fh == null) {
            initFileHandler();
        }
        Logger logger = Logger.getLogger(className);
        // without a log file (its folder or file could not be made) the logger still writes to the console
        if (fh != null) {
            logger.addHandler(fh);
        }
        return logger;
    }

}
