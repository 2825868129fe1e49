/*
 * Shows a modal, buttonless wait dialog titled Загрузка, blocking its thread until EntryPoint
 * disposes the dialog by that title.
 */
package skf;

import javax.swing.JOptionPane;

class LoadingWindowShower implements Runnable {
    @Override
    public void run() {
        JOptionPane.showOptionDialog(null, "Пожалуйста, подождите. Идет загрузка документа...",
                "Загрузка", JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null,
                new Object[]{}, null);
    }

}
