/*
 * Opens the Domains window: if the DomainsTopComponent singleton is not open yet, the action docks
 * it into the "Domains" mode, opens it and activates it.
 */
package com.brirenex.jasperserver.ireport.domains;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class DomainsAction extends AbstractAction {
    public DomainsAction() {
        super(NbBundle.getMessage(DomainsAction.class, "CTL_DomainsAction"));
    }
    public void actionPerformed(ActionEvent evt) {
        TopComponent win = DomainsTopComponent.getDefault();


        // A window that is already open is left alone. If the mode is missing, the window stays
        // closed; either way, the tab position and any mode found afterwards are printed to
        // standard output.
        if (!win.isOpened()) {
                Mode mode = WindowManager.getDefault().findMode("Domains");  // NOI18N
                if(mode!=null) {
                    mode.dockInto(win);
                    win.open();
                    win.requestActive();
                } else {
                    System.out.println("Unable to find mode Domains");
                }

                mode = WindowManager.getDefault().findMode(win);
                System.out.println("Position on open: "+win.getTabPosition());
                if (mode != null) {
                    System.out.println("Selected mode: "+mode.getName());
                }

            
        }

    }
}
