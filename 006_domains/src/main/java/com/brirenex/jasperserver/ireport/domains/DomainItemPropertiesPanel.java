/*
 * Shows one SimpleMetaItem as a read-only two-column table. The rows are its id, label and Java
 * type, then one row per property key and value. setSimpleMetaItem fills the table, and showDialog
 * then shows the panel in a modal message dialog.
 */
package com.brirenex.jasperserver.ireport.domains;

import com.brirenex.ireport.designer.utils.Misc;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists a domain item's id, label, Java type and properties in a dialog.
 */
public class DomainItemPropertiesPanel extends JPanel {

    /**
     * Every cell is read-only.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private SimpleMetaItem item = null;

    public DomainItemPropertiesPanel() {
        super(new BorderLayout());
        JScrollPane scroll = new JScrollPane(new JTable(model));
        scroll.setPreferredSize(new Dimension(360, 200));
        add(scroll, BorderLayout.CENTER);
    }

    public void setSimpleMetaItem(SimpleMetaItem item) {
        this.item = item;
        // The rows are cleared first, so a second call replaces the previous item's rows instead
        // of adding to them. The item must not be null, because it is read straight away.
        model.setRowCount(0);
        model.addRow(new Object[] {"id", item.getId()});
        model.addRow(new Object[] {"label", item.getLabel()});
        model.addRow(new Object[] {"javaType", item.getJavaType()});
        SimpleProperty[] props = item.getProperties();
        // A null properties array gives only the three fixed rows.
        for (int i = 0; props != null && i < props.length; ++i) {
            model.addRow(new Object[] {props[i].getKey(), props[i].getValue()});
        }
    }

    public void showDialog() {
        JOptionPane.showMessageDialog(Misc.getMainFrame(), this, item == null ? "Item properties" : item.getLabel() + " properties", JOptionPane.PLAIN_MESSAGE);
    }
}
