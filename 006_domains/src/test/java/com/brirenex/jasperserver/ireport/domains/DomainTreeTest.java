/*
 * Tests domain tree handling on a small hand-built tree: a root level Sales holding a level orders
 * with item amount, plus item product directly under the root. One test adds an item to a report
 * and checks the field name, its value class and the rewritten query. The other marks items
 * enabled or disabled from a list of resource ids in use, then checks that a copy from the tree
 * exports only the enabled item.
 */
package com.brirenex.jasperserver.ireport.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirenex.jasperserver.ireport.domains.dnd.DomainElementTransferHandler;
import com.brirenex.jasperserver.ireport.domains.dnd.DomainObject;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaLevel;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleProperty;

import java.awt.datatransfer.Clipboard;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.Test;

public class DomainTreeTest {

    /**
     * Resource ids decide enabled status: orders carries sales, amount carries sales.amount and
     * product carries stock.product. With only sales in use, amount is expected to be enabled and
     * product disabled.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new SimpleMetaLevel("root", "Sales", null, null, null));
    private final DefaultMutableTreeNode orders = new DefaultMutableTreeNode(new SimpleMetaLevel("orders", "Orders", props("sales"), null, null));
    private final DefaultMutableTreeNode amount = new DefaultMutableTreeNode(item("amount", "sales.amount"));
    private final DefaultMutableTreeNode product = new DefaultMutableTreeNode(item("product", "stock.product"));

    /**
     * The nodes are wired here, and because JUnit creates a new instance for each test method,
     * each test starts from an unchanged tree.
     */
    public DomainTreeTest() {
        root.add(orders);
        orders.add(amount);
        root.add(product);
    }

    @Test
    public void anAddedItemBecomesAFieldOfTheReportAndOfItsDomainQuery() {
        JasperDesign jd = new JasperDesign();
        JRDesignQuery q = new JRDesignQuery();
        q.setText("<query><queryFields></queryFields></query>");
        jd.setQuery(q);

        // The field name comes from the node's path, so it is orders.amount and not the bare id
        // amount. The value class follows the item's javaType, java.lang.Integer, and the query
        // gains one queryField with that name.
        JRField field = DomainObject.addNewFieldToReport((SimpleMetaItem) amount.getUserObject(), DomainObject.fieldName(amount), jd);

        assertEquals("orders.amount", field.getName());
        assertEquals(Integer.class, field.getValueClass());
        assertEquals("<query><queryFields><queryField id=\"orders.amount\"/></queryFields></query>", q.getText());
    }

    @Test
    public void itemsOutsideTheIslandsInUseAreDisabledAndNotHandedOn() throws Exception {
        DomainView.updateNodeStatus(root, Arrays.asList("sales"));

        assertEquals("true", DomainView.getSimpleMetaItemPropertyValue((SimpleMetaItem) amount.getUserObject(), "enabled"));
        assertEquals("false", DomainView.getSimpleMetaItemPropertyValue((SimpleMetaItem) product.getUserObject(), "enabled"));

        JTree tree = new JTree(root);
        tree.setTransferHandler(new DomainElementTransferHandler());
        Clipboard clipboard = new Clipboard("drag");
        tree.setSelectionPath(new TreePath(amount.getPath()));
        // Exporting to a private Clipboard runs the transfer handler without touching the system
        // clipboard. The enabled node yields a DomainObject under DomainObject.FLAVOR.
        tree.getTransferHandler().exportToClipboard(tree, clipboard, TransferHandler.COPY);
        assertEquals("orders.amount", ((DomainObject) clipboard.getData(DomainObject.FLAVOR)).getFieldName());

        // The clipboard is cleared first so that the null check below proves the disabled product
        // node exported nothing.
        clipboard.setContents(null, null);
        tree.setSelectionPath(new TreePath(product.getPath()));
        tree.getTransferHandler().exportToClipboard(tree, clipboard, TransferHandler.COPY);
        assertNull(clipboard.getContents(null));
    }

    private static SimpleMetaItem item(String id, String resourceId) {
        // Each item uses its id as its label and Integer as its Java type, and carries one
        // resourceId property.
        return new SimpleMetaItem(id, id, "java.lang.Integer", props(resourceId));
    }

    private static SimpleProperty[] props(String resourceId) {
        return new SimpleProperty[] {new SimpleProperty("resourceId", resourceId)};
    }
}
