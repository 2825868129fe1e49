/*
 * Reports a failure and then ends the process: it builds text from the message and the cause
 * chain, logs it at SEVERE, prints the trace, shows an error dialog and exits with status -1.
 */
package skf.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ExceptionProcessor {

    public static String catchIt(String message, Throwable throwable, Class clazz) {
        StringBuilder stringBuilder = new StringBuilder(message + ";\n");
        stringBuilder.append(throwable.getMessage() != null ? throwable.getMessage() + ";\n" : "");

        Logger logger = SkfLogger.getLogger(clazz.getName());
        // After this loop throwable is the deepest cause, so the type line and the logged
        // exception describe it rather than the one passed in.
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
            stringBuilder.append(throwable.getMessage() + "; ");
        }
        stringBuilder.append("Место ошибки: " + clazz + ";\n");
        stringBuilder.append("Тип ошибки: " + throwable.getClass() + ";\n");
        logger.log(Level.SEVERE, "Ошибка: " + stringBuilder.toString(), throwable);
        throwable.printStackTrace();
        JOptionPane.showMessageDialog(null, "Возникла ошибка: \n" + stringBuilder.toString(), "Ошибка", JOptionPane.ERROR_MESSAGE);
        try {
            throw new Exception(throwable);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
            return stringBuilder.toString();
        }
    }

}
