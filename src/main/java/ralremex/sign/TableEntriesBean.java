/*
 * Collects one row per listed certificate, in call order, in a three-column table model that the
 * selection table shows.
 */
package ralremex.sign;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class TableEntriesBean {

    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] {"Issued To", "Issued By", "Expiry Date"}, 0);

    public void addEntry(String issuedTo, String issuedBy, String expiryDate) {
        tableModel.addRow(new Object[] {issuedTo, issuedBy, expiryDate});
    }

    public TableModel getTableModel() {
        return tableModel;
    }
}
