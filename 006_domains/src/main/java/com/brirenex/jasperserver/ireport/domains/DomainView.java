/*
 * Shows the metadata of the Domain tied to the active report designer view as a tree, and lets the
 * user add its items as report fields, view their properties, edit the query filters and publish.
 * When a view is activated, the panel looks up that view's DomainService through DomainsManager.
 * It then rebuilds the tree from the service's SimpleMetaData and starts listening for "fields"
 * changes on the report design. Each fields change, and each rebuild, works out the "islands" in
 * use: the first dot-separated segment of the resourceId of each filter item and of each report
 * field found in the tree. It then flags each item and level that has a resourceId as enabled or
 * disabled by writing an "enabled" property into its own property array. The selection listener
 * and the Add field action read that flag back, and initComponent must be called after
 * construction for activations to arrive at all.
 */
package com.brirenex.jasperserver.ireport.domains;

import com.brirenex.ireport.designer.IReportManager;
import com.brirenex.ireport.designer.JrxmlVisualView;
import com.brirenex.ireport.designer.JrxmlVisualViewActivatedListener;
import com.brirenex.ireport.designer.ModelChangeListener;
import com.brirenex.ireport.designer.utils.Misc;
import com.brirenex.jasperserver.ireport.domains.dnd.DomainElementTransferHandler;
import com.brirenex.jasperserver.ireport.domains.dnd.DomainObject;
import com.brirenex.jasperserver.ireport.domains.filters.DomainQueryFiltersPanel;
import com.brirenex.jasperserver.ireport.domains.filters.Filter;
import com.brirenex.jasperserver.ireport.domains.wizard.PublishDomainReportWizardAction;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaData;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaLevel;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.openide.util.Mutex;
import org.openide.util.actions.SystemAction;

/**
 * Receives view activations from IReportManager through JrxmlVisualViewActivatedListener, and
 * "fields" property changes from the current report's JasperDesign through PropertyChangeListener.
 */
public class DomainView extends javax.swing.JPanel implements JrxmlVisualViewActivatedListener, PropertyChangeListener {

    /**
     * Placeholder root with no user object, installed by the constructor and hidden because the
     * root is not shown; refreshRootMetaData installs its own root node and leaves this field
     * unchanged.
     */
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private Collection filters = null;
    /**
     * Service of the current view's Domain; setDomainService ties the Edit filters button to
     * whether it is null, and jrxmlVisualViewActivated also uses it to enable Publish.
     */
    private DomainService domainService = null;


    /** Creates new form DomainView */
    public DomainView() {
        // The components must exist before the tree model, renderer and transfer handler are set
        // on jTree1 below.
        initComponents();

        ((DefaultTreeModel)jTree1.getModel()).setRoot(root);
        jTree1.setRootVisible(false);
        jTree1.setCellRenderer(new MetadataTreeCellRenderer());
        // Lets selected nodes be dragged out of the tree; initComponents turns dragging on.
        jTree1.setTransferHandler(new DomainElementTransferHandler());


        // Keeps the popup items in step with the selection. Both are enabled only when every
        // selected node holds a SimpleMetaItem, and Add field is turned off again when any
        // selected item carries "enabled" = "false", as written by updateNodeStatus.
        jTree1.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {


            public void valueChanged(TreeSelectionEvent e) {


                if (jTree1.getSelectionCount() == 0) {
                    jMenuItemAddField.setEnabled( false );
                    jMenuItemProperties.setEnabled( false );
                    return;
                }

                jMenuItemAddField.setEnabled( true );
                jMenuItemProperties.setEnabled( true );

                TreePath[] paths = jTree1.getSelectionPaths();
                for (int i=0; i<paths.length; ++i) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
                    // A single level node or other non-item node in the selection disables both
                    // items and ends the scan.
                    if (!(node.getUserObject() instanceof SimpleMetaItem)) {
                        jMenuItemProperties.setEnabled( false );
                        jMenuItemAddField.setEnabled( false );
                        return;
                    } else {
                        SimpleMetaItem item = (SimpleMetaItem)node.getUserObject();
                        // A missing "enabled" property counts as enabled; only the exact string
                        // "false" disables the item.
                        if (getSimpleMetaItemPropertyValue(item, "enabled") != null && getSimpleMetaItemPropertyValue(item, "enabled").equals("false")) {
                            jMenuItemAddField.setEnabled( false );
                        }
                    }

                }




        }});
    }







    /**
     * Must be called after construction. It points the publish button at the shared
     * PublishDomainReportWizardAction instance and removes any icon taken from the action. It then
     * registers this panel with IReportManager so that jrxmlVisualViewActivated gets called.
     */
    public void initComponent() {
        jButtonPublishReport.setAction( SystemAction.get(PublishDomainReportWizardAction.class));
        jButtonPublishReport.setIcon(null);
        jToolBar1.updateUI();

        com.brirenex.ireport.designer.IReportManager.getInstance().addJrxmlVisualViewActivatedListener(this);

    }


   /**
    * Builds the toolbar (Edit filters, Publish report), the scrolling tree with its right-click
    * popup (Add field, Properties) and the status label at the bottom.
    */
   private void initComponents() {//GEN-BEGIN:initComponents
      jPopupMenu1 = new JPopupMenu();
      jMenuItemAddField = new JMenuItem();
      jMenuItemProperties = new JMenuItem();
      jToolBar1 = new JToolBar();
      jButton2 = new JButton();
      jSeparator2 = new JToolBar.Separator();
      jButtonPublishReport = new JButton();
      jScrollPane1 = new JScrollPane();
      jTree1 = new JTree();
      jLabel1 = new JLabel();

      jMenuItemAddField.setText("Add field to the report");
      jMenuItemAddField.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jMenuItemAddFieldActionPerformed(evt);
         }
      });

      jPopupMenu1.add(jMenuItemAddField);

      jMenuItemProperties.setText("Properties");
      jMenuItemProperties.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jMenuItemPropertiesActionPerformed(evt);
         }
      });

      jPopupMenu1.add(jMenuItemProperties);

      setLayout(new BorderLayout());

      jToolBar1.setRollover(true);
      jButton2.setText("Edit filters");
      // Starts disabled; setDomainService enables it once a Domain service is present.
      jButton2.setEnabled(false);
      jButton2.setFocusable(false);
      jButton2.setHorizontalTextPosition(SwingConstants.CENTER);
      jButton2.setVerticalTextPosition(SwingConstants.BOTTOM);
      jButton2.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jButton2ActionPerformed(evt);
         }
      });

      jToolBar1.add(jButton2);
      jToolBar1.add(jSeparator2);

      jButtonPublishReport.setText("Publish report");
      // Starts disabled; jrxmlVisualViewActivated enables it only when both a view and a service
      // are present.
      jButtonPublishReport.setEnabled(false);
      jButtonPublishReport.setFocusable(false);
      jButtonPublishReport.setHorizontalTextPosition(SwingConstants.CENTER);
      jButtonPublishReport.setVerticalTextPosition(SwingConstants.BOTTOM);
      jButtonPublishReport.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jButtonPublishReportActionPerformed(evt);
         }
      });

      jToolBar1.add(jButtonPublishReport);

      add(jToolBar1, BorderLayout.PAGE_START);

      // The popup's items get their enabled state from the selection listener added in the
      // constructor.
      jTree1.setComponentPopupMenu(jPopupMenu1);
      jTree1.setDragEnabled(true);
      jTree1.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent evt) {
            jTree1MouseClicked(evt);
         }
      });

      jScrollPane1.setViewportView(jTree1);

      add(jScrollPane1, BorderLayout.CENTER);

      // Placeholder until jrxmlVisualViewActivated writes the server name and Domain URI, or
      // restores this text when the view has no Domain.
      jLabel1.setText("<html>No Domain selected");
      add(jLabel1, BorderLayout.PAGE_END);

   }//GEN-END:initComponents

    private void jTree1MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTree1MouseClicked

        // Reacts only to a left double-click while a node is selected, and ignores the node held
        // in the root field.
        if (evt.getClickCount() ==2 && SwingUtilities.isLeftMouseButton(evt) && jTree1.getSelectionPath() != null)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)jTree1.getSelectionPath().getLastPathComponent();
            if (node == root) return;
            if (node.getChildCount() == 0)
            {
                /// May be we could drag it into the current design...
            }
        }
    }//GEN-LAST:event_jTree1MouseClicked


    /**
     * Opens the filter editor for the current Domain and saves the edited filters to
     * DomainsManager for the current view. If that view has a design, it then offers to rewrite
     * the report's query to match.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed


        DomainQueryFiltersPanel dqfp = new DomainQueryFiltersPanel();
        JasperDesign jd = null;
        // With no current view the dialog gets no design, the edited filters are not saved to
        // DomainsManager, and the query prompt is skipped.
        if (currentView != null) {
            jd = currentView.getModel().getJasperDesign();
            dqfp.setJasperDesign(jd);
        }

        dqfp.setDomainService( getDomainService() );

        Collection filters = getFilters();
        // A null collection means the filters could not be read from the query. The user may start
        // from an empty list, and any answer other than Yes (option 0) cancels the edit.
        if (filters == null)
        {
            filters = new ArrayList();
            if (javax.swing.JOptionPane.showConfirmDialog(Misc.getMainFrame(), "An error has occurred parsing the query to extract the existing filters.\nYou will have to create your filters from scratch.\n\nContinue?", "Unable to get the filters", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE) != 0)
            {
                return;
            }
        }
        dqfp.setFilters(filters);


        dqfp.showDialog();

        if (currentView != null) {
            // Filters are stored per view, so getFilters, which reads DomainsManager, returns the
            // edited ones from now on.
            DomainsManager.getDefault().setFiltersFromView(currentView, dqfp.getFilters());
        }

        setFilters( dqfp.getFilters());

        if (jd == null) return;

        // See if we should update the query to match the filters changed
        if (0 == javax.swing.JOptionPane.showConfirmDialog(Misc.getMainFrame(), "Do you want update the query in the current report with the new filters?"))
        {

            // Rebuilds the query from the design, the service and the edited filters, then
            // notifies IReportManager that the report changed.
            DomainsManager.adjustQuery(currentView.getModel().getJasperDesign(), getDomainService(), dqfp.getFilters());
            IReportManager.getInstance().notifyReportChange();
            jTree1.updateUI();

        }

    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButtonPublishReportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPublishReportActionPerformed
}//GEN-LAST:event_jButtonPublishReportActionPerformed

    /**
     * Opens the properties panel for the first selected path only, even when several nodes are
     * selected, and only if that node holds a SimpleMetaItem.
     */
    private void jMenuItemPropertiesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemPropertiesActionPerformed

        if (jTree1.getSelectionCount() == 0) return;

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)jTree1.getSelectionPath().getLastPathComponent();


        if (node.getUserObject() instanceof SimpleMetaItem) {

            DomainItemPropertiesPanel pan= new DomainItemPropertiesPanel();
            pan.setSimpleMetaItem( ( SimpleMetaItem)node.getUserObject() );
            pan.showDialog();
        }

    }//GEN-LAST:event_jMenuItemPropertiesActionPerformed

    /**
     * Adds one report field for each selected SimpleMetaItem whose "enabled" property is missing
     * or "true", and skips non-item nodes. Each field is named with DomainObject.fieldName for its
     * node and added to the current view's design. Each added field is announced in its own
     * message dialog, run through Mutex.EVENT on the AWT event thread.
     */
    private void jMenuItemAddFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemAddFieldActionPerformed


        if (jTree1.getSelectionCount() == 0) return;
        TreePath[] paths = jTree1.getSelectionPaths();
        for (int i=0; i<paths.length; ++i) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
            if (node.getUserObject() instanceof SimpleMetaItem) {
                final SimpleMetaItem item = (SimpleMetaItem)node.getUserObject();
                if (getSimpleMetaItemPropertyValue(item, "enabled") == null || getSimpleMetaItemPropertyValue(item, "enabled").equals("true")) {
                    // Needs currentView to be set, which happens in jrxmlVisualViewActivated.
                    final JRField field = DomainObject.addNewFieldToReport(item, DomainObject.fieldName(node), currentView.getModel().getJasperDesign());
                    Mutex.EVENT.readAccess(new Runnable() {
                        public void run() {
                    javax.swing.JOptionPane.showMessageDialog(Misc.getMainFrame(), "The field '"+field.getName()+"' has been added to the report.\nYou can find it in the list of report fields from which you can optionally drag it into the report.", "Field added", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                }
            }
            
        }

        
    }//GEN-LAST:event_jMenuItemAddFieldActionPerformed



    /**
     * Replaces the tree model root with a new node holding the root level. It adds the root
     * level's items as leaves first, then each sub level as a subtree via refreshNode, so within
     * each level items come before sub levels. It ends by expanding the root and calling
     * updateDataIslands, so the new nodes get their enabled flags.
     */
    public void refreshRootMetaData(SimpleMetaData data)
    {
        SimpleMetaLevel rootLevel = data.getRootLevel();

        // Add root items
        DefaultMutableTreeNode root = new DefaultMutableTreeNode( rootLevel);
        ((DefaultTreeModel)jTree1.getModel()).setRoot(root);
        SimpleMetaItem[] items = data.getRootLevel().getItems();
        for (int i=0; i<items.length; ++i) {
           DefaultMutableTreeNode child = new DefaultMutableTreeNode( items[i]);
           root.add(child);
        }

        // Add root sub levels
        SimpleMetaLevel[] levels = rootLevel.getSubLevels();
        for (int i=0; i<levels.length; ++i) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode( levels[i]);
            refreshNode(child, levels[i]);
            root.add(child);
        }

        jTree1.expandPath( new TreePath(root));
        updateDataIslands();
    }

    /**
     * Writes a level to standard output depth first: its id and label, then each item's id, label
     * and Java type, then each property's key, type description and value followed by a "------"
     * separator, then every sub level in the same way.
     */
    public void printSimpleMetaLevel(SimpleMetaLevel level)
    {
        System.out.println("Metadata level: "+level.getId() + " " + level.getLabel());
        SimpleMetaItem[] items = level.getItems();
        for (int i=0; i<items.length; ++i) {
            System.out.println(items[i].getId());
            System.out.println(items[i].getLabel());
            System.out.println(items[i].getJavaType());

        }
        SimpleProperty[] props = level.getProperties();
        for (int i=0; i<props.length; ++i) {
            System.out.println(props[i].getKey());
            System.out.println(props[i].getTypeDesc());
            System.out.println(props[i].getValue());
            System.out.println("------");
            System.out.flush();

        }
        SimpleMetaLevel[] levels = level.getSubLevels();
        for (int i=0; i<levels.length; ++i) {
            printSimpleMetaLevel(levels[i]);
        }

        System.out.flush();
    }

    /**
     * Recursive step of refreshRootMetaData: appends the level's items, then builds each sub
     * level's subtree before attaching it; the recursion goes as deep as the metadata levels are
     * nested.
     */
    private void refreshNode(DefaultMutableTreeNode levelNode, SimpleMetaLevel simpleMetaLevel) {
        SimpleMetaItem[] items = simpleMetaLevel.getItems();
        for (int i=0; i<items.length; ++i) {
           DefaultMutableTreeNode child = new DefaultMutableTreeNode( items[i]);
           levelNode.add(child);
        }

        // Add sub levels
        SimpleMetaLevel[] levels = simpleMetaLevel.getSubLevels();
        for (int i=0; i<levels.length; ++i) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode( levels[i]);
            refreshNode(child, levels[i]);
            levelNode.add(child);
        }

    }

    /**
     * Filters come from DomainsManager, keyed by the current view; the Edit filters handler treats
     * a null result as a failure to parse them out of the query.
     */
    public Collection getFilters() {

        return DomainsManager.getDefault().getFiltersFromView(currentView);
    }

    public void setFilters(Collection filters) {
    }

    /**
     * Collects the islands in use and re-flags the tree. Example: a filter item with resourceId
     * "sales.amount" and a report field mapped to "sales.region" both add "sales".
     * updateNodeStatus then keeps "sales.x" enabled and disables "hr.name". With no filters and no
     * report fields, the list stays empty and every node with a resourceId becomes enabled.
     */
    public void updateDataIslands() {





        // Duplicates are kept; updateNodeStatus gives the same result whether an island occurs
        // once or many times.
        List usedIslands = new ArrayList();

        // First of all... extract informations from the filters
        if (getFilters() != null) {

            Iterator iter = getFilters().iterator();
            while (iter.hasNext()) {
                Filter f = (Filter)iter.next();
                if (f != null) {
                    String resourceId = getResourceId(f.getItem());
                    // indexOf > 0 requires a dot after at least one character; an id with no dot,
                    // or one starting with a dot, is used whole.
                    if (resourceId.indexOf(".") > 0) {
                        usedIslands.add( resourceId.substring(0, resourceId.indexOf(".")));
                    } else {
                        usedIslands.add( resourceId);
                    }
                }
            }

        }

        // Extract and accumulate informations from the fields...
        if (com.brirenex.ireport.designer.IReportManager.getInstance().getActiveVisualView() != null) {
            JrxmlVisualView view = com.brirenex.ireport.designer.IReportManager.getInstance().getActiveVisualView();
            JasperDesign jd = com.brirenex.ireport.designer.IReportManager.getInstance().getActiveReport();
            List fields = jd.getFieldsList();
            for (int i=0; i<fields.size(); ++i) {
                JRField field = (JRField)fields.get(i);
                String resourceId = findResourceId( field.getName() );
                if (resourceId != null) {
                    if (resourceId.indexOf(".") > 0) {
                        usedIslands.add( resourceId.substring(0, resourceId.indexOf(".")));
                    } else {
                        usedIslands.add( resourceId);
                    }
                }

            }

        }

        // updateUI makes the tree redraw its nodes after their properties changed.
        DefaultTreeModel model = (DefaultTreeModel)jTree1.getModel();
        updateNodeStatus( (DefaultMutableTreeNode)model.getRoot(), usedIslands);
        jTree1.updateUI();
    }

    /**
     * Searches this panel's tree, from its current model root, for the node whose DomainObject
     * field name equals fieldName.
     */
    public String findResourceId(String fieldName)
    {
        DefaultTreeModel model = (DefaultTreeModel)jTree1.getModel();
        return findResourceId( (DefaultMutableTreeNode)model.getRoot(), fieldName);
    }

    // Get the resourceId given a SimpleMetaItem
    public static String getResourceId(SimpleMetaItem smi)
    {
        return getSimpleMetaItemPropertyValue(smi, "resourceId");
    }

    /**
     * Linear search of the item's property array: the first property whose key equals propName
     * wins, and a null array or no match gives null. Keys must be non-null, since equals is called
     * on them.
     */
    public static String getSimpleMetaItemPropertyValue(SimpleMetaItem smi, String propName)
    {
        SimpleProperty[] props = smi.getProperties();
        if (props == null) return null;
        for (int i=0; i< props.length; ++i) {
            if ( props[i].getKey().equals( propName) ) return props[i].getValue();
        }
        return null;
    }

    /**
     * Same lookup as getSimpleMetaItemPropertyValue, over a level's properties.
     */
    public static String getSimpleMetaLevelPropertyValue(SimpleMetaLevel sml, String propName)
    {
        SimpleProperty[] props = sml.getProperties();
        if (props == null) return null;
        for (int i=0; i< props.length; ++i) {
            if ( props[i].getKey().equals( propName) ) return props[i].getValue();
        }
        return null;
    }

    public static String getResourceId(SimpleMetaLevel sml)
    {
        return getSimpleMetaLevelPropertyValue(sml, "resourceId");
    }

    /**
     * Maps a tree node to a resourceId by the type of its user object; any other node, such as a
     * root with no user object, yields null.
     */
    public static String getResourceId(DefaultMutableTreeNode node) {
        if (node.getUserObject() != null && node.getUserObject() instanceof SimpleMetaItem) {
            SimpleMetaItem smi = (SimpleMetaItem)node.getUserObject();
            return getResourceId(smi);
        }
        else if (node.getUserObject() != null && node.getUserObject() instanceof SimpleMetaLevel) {
            SimpleMetaLevel sml = (SimpleMetaLevel)node.getUserObject();
            return getResourceId(sml);
        }
        return null;
    }

    /**
     * Depth-first search that returns the resourceId of the first node, in child order, whose
     * DomainObject field name equals fieldName. A node with no user object or no field name ends
     * that branch, so its children are not searched. A null node is passed on to the DomainView
     * held by DomainsTopComponent.getDefault(), which searches from its own tree root.
     */
    public static String findResourceId(DefaultMutableTreeNode node, String fieldName) {
        if (node== null) return DomainsTopComponent.getDefault().getDomainView().findResourceId(fieldName);
        if (node.getUserObject() == null) return null;
        String fn = DomainObject.fieldName(node);
        if (fn == null) return null;
        if (fn.equals(fieldName))
        {
            // A match without a resourceId returns null here, and the parent's loop then keeps
            // searching the remaining siblings.
            return getResourceId(node);
        }
        for (int i=0; i<node.getChildCount(); ++i) {
            String resourceId = findResourceId( (DefaultMutableTreeNode)node.getChildAt(i), fieldName );
            if (resourceId != null) return resourceId;
        }

        return null;
    }


    /**
     * Sets "enabled" on each item and level that has a resourceId, then recurses into all
     * children. The flag stays "true" only if the resourceId lies in every used island, meaning it
     * equals the island or starts with the island plus a dot. Example: islands ["sales"] keep
     * "sales" and "sales.amount" enabled but disable "salesx.a" and "hr.name". Islands
     * ["sales","hr"] disable every node with a resourceId, since none lies under both. Nodes
     * without a resourceId keep whatever flag they had.
     */
    public static void updateNodeStatus(DefaultMutableTreeNode node, List usedIslands)
    {
        // Check the current node

        if (node.getUserObject() != null && node.getUserObject() instanceof SimpleMetaItem)
        {
            SimpleMetaItem smi = (SimpleMetaItem)node.getUserObject();
            String resId = getResourceId(smi);
            if (resId != null)
            {
                // The flag is reset to "true" first, so a node disabled under an earlier set of
                // islands can become enabled again.
                setSimpleMetaItemProperty(smi, "enabled", "true");
                for (int i=0; i<usedIslands.size(); ++i)
                {
                    String island = usedIslands.get(i)+"";
                    if (!resId.startsWith(island+".") && !resId.equals(island)) {
                        setSimpleMetaItemProperty(smi, "enabled", "false");
                        break;
                    }
                }
            }
        }
        else if (node.getUserObject() != null && node.getUserObject() instanceof SimpleMetaLevel)
        {
            SimpleMetaLevel sml = (SimpleMetaLevel)node.getUserObject();
            String resId = getResourceId(sml);
            if (resId != null)
            {
                setSimpleMetaLevelProperty(sml, "enabled", "true");
                for (int i=0; i<usedIslands.size(); ++i)
                {
                    String island = usedIslands.get(i)+"";
                    if (!resId.startsWith(island+".") && !resId.equals(island)) {
                        setSimpleMetaLevelProperty(sml, "enabled", "false");
                        break;
                    }
                }
            }
        }

        // Apply the update to the child nodes

        for (int i=0; i<node.getChildCount(); ++i)
        {
            updateNodeStatus( (DefaultMutableTreeNode)node.getChildAt(i), usedIslands);
        }

    }



    /**
     * Updates the value in place when the key already exists. Otherwise it builds an array one
     * element longer, with the new property appended, and stores it on the item. Example: two
     * properties without the key give a three-element array whose last slot holds the new
     * property. A null array gives a one-element array, and the copy loop runs zero times.
     */
    public static void setSimpleMetaItemProperty(SimpleMetaItem item, String name, String value)
    {
        SimpleProperty[] props = item.getProperties();
        int i=0;
        int size=0;

        if (props != null) {
            for (i=0; i<props.length; ++i)
            {
                if (props[i].getKey().equals(name))
                {
                    props[i].setValue(value);
                    return;
                }
            }
            size = props.length+1;
        }
        else
        {
            size = 1;
        }

        SimpleProperty[] propsNew = new SimpleProperty[size];
        if (size > 0)
        {
            for (i=0; i<size-1; ++i)
            {
                propsNew[i] = props[i];
            }
        }

        propsNew[size-1]  = new SimpleProperty(name,value);
        item.setProperties(propsNew);
    }


    /**
     * Same as setSimpleMetaItemProperty, applied to a level's property array.
     */
    public static void setSimpleMetaLevelProperty(SimpleMetaLevel item, String name, String value)
    {
        SimpleProperty[] props = item.getProperties();
        int i=0;
        int size=0;

        if (props != null) {
            for (i=0; i<props.length; ++i)
            {
                if (props[i].getKey().equals(name))
                {
                    props[i].setValue(value);
                    return;
                }
            }
            size = props.length+1;
        }
        else
        {
            size = 1;
        }

        SimpleProperty[] propsNew = new SimpleProperty[size];
        if (size > 0)
        {
            for (i=0; i<size-1; ++i)
            {
                propsNew[i] = props[i];
            }
        }

        propsNew[size-1]  = new SimpleProperty(name,value);
        item.setProperties(propsNew);
    }



    // Variables declaration - do not modify//GEN-BEGIN:variables
   private JButton jButton2;
   private JButton jButtonPublishReport;
   private JLabel jLabel1;
   private JMenuItem jMenuItemAddField;
   private JMenuItem jMenuItemProperties;
   private JPopupMenu jPopupMenu1;
   private JScrollPane jScrollPane1;
   private JToolBar.Separator jSeparator2;
   private JToolBar jToolBar1;
   private JTree jTree1;
   // End of variables declaration//GEN-END:variables

    public void modelChanged(JrxmlVisualView changedView) {
    }

    public DomainService getDomainService() {
        return domainService;
    }

    /**
     * Enables Edit filters exactly when a service is set.
     */
    public void setDomainService(DomainService domainService) {
        this.domainService = domainService;
        jButton2.setEnabled(domainService != null);
    }

    /**
     * View whose design this panel listens to for "fields" changes; it also selects which filters
     * DomainsManager returns.
     */
    JrxmlVisualView currentView = null;

    /**
     * Switches the panel to the newly activated view; activating the same view again with the same
     * service does nothing. Otherwise it moves the "fields" listener off the old design. With a
     * service, it shows the server and Domain URI and loads the tree later on the event thread;
     * without one, it empties the tree and restores the placeholder text.
     */
    public void jrxmlVisualViewActivated(JrxmlVisualView view) {

        DomainService service = DomainsManager.getDefault().getDomainServiceFromView(view);




        if(view == currentView && service == getDomainService()) return;




        setDomainService(service);
        // Detaches from the old design before currentView changes, so field edits in a report no
        // longer shown do not re-flag this tree.
        if (currentView != null && currentView.getModel().getJasperDesign() != null)
        {
            currentView.getModel().getJasperDesign().getEventSupport().removePropertyChangeListener("fields", this);
        }

        currentView = view;

        if (service != null)
        {
            jLabel1.setText("<html>" +service.getServer().getName()+"<br>"+service.getDomainUri());
            // Loading is deferred with invokeLater; the listener below checks currentView again
            // when it runs, since another view may have been activated in the meantime.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    try {

                // One-shot listener: it removes itself first, so it runs at most once per
                // registration, and it does nothing if changedView is no longer currentView.
                ModelChangeListener listener = new ModelChangeListener() {
                    public void modelChanged(JrxmlVisualView changedView) {
                        changedView.removeModelChangeListener(this);
                        // check if the view and the message refer to the same view..
                        if (changedView != currentView) return;
                            try {
                                JasperDesign jd = com.brirenex.ireport.designer.IReportManager.getInstance().getActiveReport();
                                // Emptied first, so a failed fetch does not leave the previous
                                // Domain's items under this Domain's label.
                                ((DefaultTreeModel)jTree1.getModel()).setRoot(null);
                                SimpleMetaData data = getDomainService().getData();
                                refreshRootMetaData(data);
                                setFilters( DomainsManager.getDefault().getFiltersFromView(currentView));
                                // Any exception in these steps is printed, and the steps after it,
                                // including adding the "fields" listener, are skipped.
                                jd.getEventSupport().addPropertyChangeListener("fields", DomainView.this);
                           } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };


                    // With no active report yet, the load waits for the view's next model change;
                    // otherwise it runs at once.
                    if (com.brirenex.ireport.designer.IReportManager.getInstance().getActiveReport() == null)
                    {
                        currentView.addModelChangeListener( listener );
                    }
                    else
                    {
                        listener.modelChanged(currentView);
                    }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                }
            });
        }
        else
        {
            ((DefaultTreeModel)jTree1.getModel()).setRoot(null);
            jLabel1.setText("<html>No Domain selected");
        }



        // Publishing needs both a view and a Domain service.
        jButtonPublishReport.setEnabled(view != null && getDomainService() != null);

    }

    /**
     * Called for "fields" changes on the current design; it re-flags the tree through Mutex.EVENT,
     * so the tree is updated on the Swing event thread whatever thread fired the event.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        Mutex.EVENT.writeAccess(new Runnable() {
            public void run() {
                updateDataIslands();
            }
        });

    }

}
