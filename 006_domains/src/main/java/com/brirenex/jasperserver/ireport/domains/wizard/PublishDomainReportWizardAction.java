/*
 * Runs a menu action that lists the input controls a domain-based report would need. performAction
 * first checks that the active report view has a domain service and then asks for the report
 * unit's repository URI. It passes the view's filters to createInputControls and shows each
 * control's name, label and child resource type in one message. Because asynchronous returns
 * false, the dialogs block the thread that invokes the action.
 */
package com.brirenex.jasperserver.ireport.domains.wizard;

import com.brirenex.ireport.designer.IReportManager;
import com.brirenex.ireport.designer.JrxmlVisualView;
import com.brirenex.ireport.designer.utils.Misc;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ireport.domains.DomainsManager;
import com.brirenex.jasperserver.ireport.domains.filters.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Publishing of the active domain report: asks for the report unit's repository URI and prepares
 * the input controls its prompted filters need, then lists them.
 */
public class PublishDomainReportWizardAction extends CallableSystemAction {

    public void performAction() {
        JrxmlVisualView view = IReportManager.getInstance().getActiveVisualView();
        // Stops with a warning when DomainsManager finds no domain service for the active view, so
        // the filters are read only for domain-based reports.
        if (DomainsManager.getDefault().getDomainServiceFromView(view) == null) {
            JOptionPane.showMessageDialog(Misc.getMainFrame(), "The active report is not based on a domain.", getName(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cancelling gives null and ends the action before anything is built. The prefilled path
        // is only a default the user can edit.
        String reportUnitUri = JOptionPane.showInputDialog(Misc.getMainFrame(), "Repository URI of the report unit", "/reports/domain_report");
        if (reportUnitUri == null) return;

        List<ResourceDescriptor> inputControls = createInputControls(DomainsManager.getDefault().getFiltersFromView(view), reportUnitUri);
        String text = "Input controls of " + reportUnitUri + ":\n";
        for (ResourceDescriptor rd : inputControls) {
            text += "\n" + rd.getName() + "  \"" + rd.getLabel() + "\"";
            // A control with children shows the wsType of its first child in brackets after its
            // name and quoted label. A control without children shows only the name and label.
            if (!rd.getChildren().isEmpty()) text += "  (" + ((ResourceDescriptor) rd.getChildren().get(0)).getWsType() + ")";
        }
        // An empty list, including the case where the view returned null filters, still produces a
        // message that says so.
        if (inputControls.isEmpty()) text += "\n(none: no filter prompts for its value)";
        JOptionPane.showMessageDialog(Misc.getMainFrame(), text, getName(), JOptionPane.INFORMATION_MESSAGE);
    }

    /** The input controls of every prompted filter, stored below the report unit. */
    public static List<ResourceDescriptor> createInputControls(Collection filters, String reportUnitUri) {
        List<ResourceDescriptor> result = new ArrayList<ResourceDescriptor>();
        // Null filters give an empty, modifiable list instead of null, so callers can iterate
        // without a check.
        if (filters == null) return result;
        for (Iterator iter = filters.iterator(); iter.hasNext(); ) {
            // Each element is cast to Filter, so any other type fails with ClassCastException.
            // Each filter decides what it contributes, and the results keep the filters' order.
            result.addAll(((Filter) iter.next()).createInputControls(reportUnitUri));
        }
        return result;
    }

    public String getName() {
        return NbBundle.getMessage(PublishDomainReportWizardAction.class, "CTL_PublishDomainReportWizardAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returning false makes the platform run performAction on the calling thread instead of in the
     * background.
     */
    protected boolean asynchronous() {
        return false;
    }
}
