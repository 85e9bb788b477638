/*
 * Starts drags from a JTree of domain metadata. Only a selected item node that is not disabled
 * produces a Transferable. That Transferable carries a DomainObject built from the item and its
 * dotted field name.
 */
package com.brirenex.jasperserver.ireport.domains.dnd;

import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Lets the selected domain item be dragged (or copied) out of the domain tree as a DomainObject.
 * Levels and items outside the data islands in use ("enabled" is "false") are not handed on.
 */
public class DomainElementTransferHandler extends TransferHandler {

    public int getSourceActions(JComponent c) {
        // Only copying is offered, so a drop never removes anything from the tree.
        return COPY;
    }

    protected Transferable createTransferable(JComponent c) {
        // The component is cast to JTree, so this handler must be installed on a tree.
        TreePath path = ((JTree) c).getSelectionPath();
        // Returning null means Swing starts no transfer. That is the result for no selection, a
        // level node or a disabled item.
        if (path == null) return null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (!(node.getUserObject() instanceof SimpleMetaItem)) return null;
        SimpleMetaItem item = (SimpleMetaItem) node.getUserObject();
        if ("false".equals(com.brirenex.jasperserver.ireport.domains.DomainView.getSimpleMetaItemPropertyValue(item, "enabled"))) return null;
        // The field name is worked out here from the node's path, once, when the drag begins.
        final DomainObject obj = new DomainObject(item, DomainObject.fieldName(node));
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DomainObject.FLAVOR};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DomainObject.FLAVOR.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                // DomainObject.FLAVOR is the one flavor offered; asking for any other throws.
                if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
                return obj;
            }
        };
    }
}
