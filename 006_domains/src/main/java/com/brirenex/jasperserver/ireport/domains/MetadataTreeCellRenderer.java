/*
 * Draws domain tree nodes that hold a level or an item by their label, and greys out those marked
 * not enabled. Any other node keeps the default rendering.
 */
package com.brirenex.jasperserver.ireport.domains;

import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaLevel;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows levels and items by their labels; an item or level whose "enabled" property is "false"
 * (outside the data islands in use) is drawn disabled.
 */
public class MetadataTreeCellRenderer extends DefaultTreeCellRenderer {

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call sets the colours, the selection look, the default icon and the
        // node's toString text; the code below then overrides them.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        Object obj = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : null;
        String enabled = null;
        if (obj instanceof SimpleMetaItem) {
            SimpleMetaItem item = (SimpleMetaItem) obj;
            setText(item.getLabel());
            enabled = DomainView.getSimpleMetaItemPropertyValue(item, "enabled");
        } else if (obj instanceof SimpleMetaLevel) {
            SimpleMetaLevel level = (SimpleMetaLevel) obj;
            setText(level.getLabel());
            // A level always gets a folder icon, even with no children, where the default would
            // show a leaf icon.
            setIcon(expanded ? getOpenIcon() : getClosedIcon());
            enabled = DomainView.getSimpleMetaLevelPropertyValue(level, "enabled");
        }
        // A node is drawn enabled unless the tree itself is disabled or the property is exactly
        // "false". A missing property (null) counts as enabled.
        setEnabled(tree.isEnabled() && !"false".equals(enabled));
        return this;
    }
}
