/*
 * Edits the list of Filter objects of a domain report in a dialog. The field choices come from the
 * metadata of the service given to setDomainService; without it the field list is empty.
 * setFilters loads the list, and getFilters returns a copy of it. Add and Modify go through
 * editFilter, which converts the typed text to the chosen item's Java type with parseValue and
 * writes to the filter only once that succeeds.
 */
package com.brirenex.jasperserver.ireport.domains.filters;

import com.brirenex.ireport.designer.sheet.Tag;
import com.brirenex.ireport.designer.utils.Misc;
import com.brirenex.jasperserver.ireport.domains.DomainService;
import com.brirenex.jasperserver.ireport.domains.dnd.DomainObject;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaLevel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Lists the filters of a domain report and lets the user add, change and remove them. A value is
 * typed as text: in-lists as a,b,c, ranges as start:end, dates as yyyy-MM-dd.
 */
public class DomainQueryFiltersPanel extends JPanel {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private JasperDesign jasperDesign = null;
    private DomainService domainService = null;
    private final DefaultListModel listModel = new DefaultListModel();
    private final JList list = new JList(listModel);

    public DomainQueryFiltersPanel() {
        super(new BorderLayout());
        add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        // A new filter gets an index one above the highest in the list, e.g. 4 when the list holds
        // indices 1 and 3, or 1 when the list is empty. It is added only if the user confirms.
        buttons.add(button("Add", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Filter f = new Filter();
                if (editFilter(f)) {
                    int index = 0;
                    for (Object o : Collections.list(listModel.elements())) index = Math.max(index, ((Filter) o).getIndex());
                    f.setIndex(index + 1);
                    listModel.addElement(f);
                }
            }
        }));
        buttons.add(button("Modify", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The filter is changed in place, so the list model sends no change event and the
                // list is repainted by hand to show the new text.
                if (list.getSelectedIndex() >= 0 && editFilter((Filter) list.getSelectedValue())) list.repaint();
            }
        }));
        buttons.add(button("Remove", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedIndex() >= 0) listModel.remove(list.getSelectedIndex());
            }
        }));
        add(buttons, BorderLayout.PAGE_END);
    }

    private static JButton button(String text, ActionListener l) {
        JButton b = new JButton(text);
        b.addActionListener(l);
        return b;
    }

    public void setJasperDesign(JasperDesign jasperDesign) {
        this.jasperDesign = jasperDesign;
    }

    public void setDomainService(DomainService domainService) {
        this.domainService = domainService;
    }

    /**
     * Replaces the whole list; filters must not be null.
     */
    public void setFilters(Collection filters) {
        listModel.clear();
        for (Iterator iter = filters.iterator(); iter.hasNext(); ) listModel.addElement(iter.next());
    }

    /**
     * Returns a snapshot: later edits in the panel do not change the returned collection, and
     * changes to it do not reach the panel.
     */
    public Collection getFilters() {
        return new ArrayList(Collections.list(listModel.elements()));
    }

    public void showDialog() {
        JOptionPane.showMessageDialog(Misc.getMainFrame(), this, "Domain filters", JOptionPane.PLAIN_MESSAGE);
    }

    /** The name a domain query uses for the field of an item node. */
    public static String completeFieldName(DefaultMutableTreeNode node) {
        return DomainObject.fieldName(node);
    }

    /** Asks for field, operator, value and prompt; true when the user confirmed the changes. */
    private boolean editFilter(Filter filter) {
        final JComboBox fields = new JComboBox(domainFields().toArray());
        final JComboBox operators = new JComboBox();
        // A throwaway filter whose item follows the field combo. It is used only to ask which
        // operators fit that item, so the edited filter stays untouched until OK.
        final Filter probe = new Filter();
        ActionListener fieldChanged = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FilterItemValue fiv = (FilterItemValue) fields.getSelectedItem();
                probe.setItem(fiv == null ? null : fiv.getItem());
                operators.removeAllItems();
                for (Object tag : probe.gerOperatorTags()) operators.addItem(tag);
            }
        };
        // The listener is attached before the current field is preselected, so selecting it also
        // reloads the operators.
        fields.addActionListener(fieldChanged);
        for (int i = 0; i < fields.getItemCount(); ++i) {
            if (((FilterItemValue) fields.getItemAt(i)).getFieldName().equals(filter.getField())) fields.setSelectedIndex(i);
        }
        // Also called directly, because when no field matches, as for a new filter, no event fires
        // and the operator list would stay empty.
        fieldChanged.actionPerformed(null);
        for (int i = 0; i < operators.getItemCount(); ++i) {
            if (((Tag) operators.getItemAt(i)).getValue().equals(filter.getOperator())) operators.setSelectedIndex(i);
        }
        // In-lists are shown comma-separated and ranges colon-separated, the same forms parseValue
        // reads back.
        JTextField value = new JTextField(formatValue(filter.getValue(), filter.getOperator().endsWith("Between") ? ":" : ","), 20);
        JCheckBox prompt = new JCheckBox("Prompt for the value", filter.isForPrompt());

        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        form.add(new JLabel("Field"));
        form.add(fields);
        form.add(new JLabel("Operator"));
        form.add(operators);
        form.add(new JLabel("Value"));
        form.add(value);
        form.add(new JLabel());
        form.add(prompt);
        // When the value fails to parse, a warning is shown and the form opens again with the
        // input kept. Cancel returns false and leaves the filter as it was.
        while (JOptionPane.showConfirmDialog(this, form, "Filter", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            FilterItemValue fiv = (FilterItemValue) fields.getSelectedItem();
            if (fiv == null || operators.getSelectedItem() == null) return false;
            String operator = (String) ((Tag) operators.getSelectedItem()).getValue();
            try {
                // The value is parsed before any setter runs, so an exception leaves the filter
                // unchanged.
                Object v = parseValue(fiv.getItem(), operator, value.getText());
                filter.setItem(fiv.getItem());
                filter.setField(fiv.getFieldName());
                // field holds the complete dotted name; fieldName holds only the item's own id.
                filter.setFieldName(fiv.getItem().getId());
                filter.setOperator(operator);
                filter.setValue(v);
                filter.setForPrompt(prompt.isSelected());
                return true;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "The value does not fit the field: " + ex.getMessage(), "Filter", JOptionPane.WARNING_MESSAGE);
            }
        }
        return false;
    }

    private List domainFields() {
        List result = new ArrayList();
        // There are no fields to choose without a domain service. If reading the metadata fails,
        // the error is printed and whatever was collected is returned.
        if (domainService == null) return result;
        try {
            SimpleMetaLevel root = domainService.getData().getRootLevel();
            // The root gets a tree node so that each item's node has a path from which its dotted
            // field name is built.
            addFields(new DefaultMutableTreeNode(root), root, result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Mirrors the metadata as tree nodes, listing a level's items before those of its sublevels.
     * For example, item amount in level orders under the root is offered as orders.amount, because
     * the root's id is not part of the name. Both arrays must be non-null.
     */
    private static void addFields(DefaultMutableTreeNode levelNode, SimpleMetaLevel level, List result) {
        SimpleMetaItem[] items = level.getItems();
        for (int i = 0; i < items.length; ++i) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(items[i]);
            levelNode.add(child);
            result.add(new FilterItemValue(completeFieldName(child), items[i]));
        }
        SimpleMetaLevel[] levels = level.getSubLevels();
        for (int i = 0; i < levels.length; ++i) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(levels[i]);
            levelNode.add(child);
            addFields(child, levels[i], result);
        }
    }

    /** Text to value: a list for in-lists, a start and end for ranges, else one value of the field's type. */
    static Object parseValue(SimpleMetaItem item, String operator, String text) throws Exception {
        // "OneOf" takes comma-separated values; e.g. "1, 2,3" gives a list of three values, each
        // converted by toType.
        if (operator.endsWith("OneOf")) {
            List values = new ArrayList();
            for (String s : text.split(",")) values.add(toType(item, s.trim()));
            return values;
        }
        if (operator.endsWith("Between")) {
            // Exactly one colon is required. "1:5" gives [1, 5]. "1:2:3" fails, and so does "1:",
            // because split drops its trailing empty part.
            String[] parts = text.split(":");
            if (parts.length != 2) throw new IllegalArgumentException("a range is written start:end");
            List values = new ArrayList();
            values.add(toType(item, parts[0].trim()));
            values.add(toType(item, parts[1].trim()));
            return values;
        }
        return toType(item, text.trim());
    }

    private static Object toType(SimpleMetaItem item, String text) throws Exception {
        String type = item.getJavaType();
        // The three date types are all read as yyyy-MM-dd and returned as java.util.Date.
        if (type.equals("java.util.Date") || type.equals("java.sql.Date") || type.equals("java.sql.Timestamp")) {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        }
        // Any other type needs a public constructor that takes a String, e.g. java.lang.Integer
        // with "42". A missing class or constructor, or text that constructor rejects, throws, and
        // editFilter reports it.
        return Class.forName(type).getConstructor(String.class).newInstance(text);
    }

    /**
     * Reverses parseValue for display. Dates are written as yyyy-MM-dd, and collection elements
     * are formatted one by one and joined by the separator; e.g. [1, 5] with ":" gives "1:5".
     */
    private static String formatValue(Object value, String separator) {
        if (value == null) return "";
        if (value instanceof Date) return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        if (value instanceof Collection) {
            String s = "";
            for (Iterator iter = ((Collection) value).iterator(); iter.hasNext(); ) {
                s += formatValue(iter.next(), separator);
                if (iter.hasNext()) s += separator;
            }
            return s;
        }
        return value.toString();
    }
}
