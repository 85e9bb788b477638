package com.brirenex.jasperserver.ireport.domains.dnd;

import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaLevel;

import java.awt.datatransfer.DataFlavor;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * A domain item being dragged out of the domain tree, and the rules that turn a tree node into a
 * report field: the field name is the ids of the levels below the root and of the item, joined
 * by dots (e.g. orders.amount).
 */
public class DomainObject {

    /**
     * JVM-local MIME type with the class parameter. A drop in this JVM receives the object itself,
     * not a copy.
     */
    public static final DataFlavor FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DomainObject.class.getName(), "Domain item");

    private final SimpleMetaItem item;
    private final String fieldName;

    public DomainObject(SimpleMetaItem item, String fieldName) {
        this.item = item;
        this.fieldName = fieldName;
    }

    public SimpleMetaItem getItem() {
        return item;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The field name of an item or level node; "" for the root; null for a node holding neither.
     */
    public static String fieldName(DefaultMutableTreeNode node) {
        String name = null;
        TreeNode[] path = node.getPath();
        // Starts at 1 to skip the root. Root > level "orders" > item "amount" gives
        // "orders.amount".
        for (int i = 1; i < path.length; ++i) {
            Object obj = ((DefaultMutableTreeNode) path[i]).getUserObject();
            String id;
            if (obj instanceof SimpleMetaItem) id = ((SimpleMetaItem) obj).getId();
            else if (obj instanceof SimpleMetaLevel) id = ((SimpleMetaLevel) obj).getId();
            else return null;
            name = (name == null) ? id : name + "." + id;
        }
        // Reached only for the root. It counts as "" only when it holds a level.
        if (name == null) {
            return (node.getUserObject() instanceof SimpleMetaLevel) ? "" : null;
        }
        return name;
    }

    /**
     * Adds the item to the report as a field of its Java type, and to the fields of the report's
     * domain query. A field of that name already in the report is returned as it is.
     */
    public static JRField addNewFieldToReport(SimpleMetaItem item, String fieldName, JasperDesign jd) {
        // Matched by exact name. An existing field is returned without checking its type or the
        // query.
        for (Object f : jd.getFieldsList()) {
            if (((JRField) f).getName().equals(fieldName)) return (JRField) f;
        }
        JRDesignField field = new JRDesignField();
        field.setName(fieldName);
        field.setValueClassName(item.getJavaType());
        // Only a query that has a </queryFields> element gets the field. It goes before the first
        // closing tag.
        if (jd.getQuery() != null && jd.getQuery().getText() != null && jd.getQuery().getText().indexOf("</queryFields>") >= 0) {
            String text = jd.getQuery().getText();
            int at = text.indexOf("</queryFields>");
            jd.getQuery().setText(text.substring(0, at) + "<queryField id=\"" + fieldName + "\"/>" + text.substring(at));
        }
        // The query is already changed here, so if addField fails the queryField stays in the
        // text.
        try {
            jd.addField(field);
        } catch (JRException ex) {
            // Rethrown unchecked, since callers declare no JRException.
            throw new IllegalStateException(ex);
        }
        return field;
    }
}
