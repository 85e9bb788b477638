/*
 * Ant task that copies each key of the keystore manager's configuration into the running Ant
 * project as a property. It does nothing when no manager instance is returned.
 */
package com.brirenex.jasperserver.ant;

import com.brirenex.jasperserver.crypto.KeystoreManager;

import org.apache.commons.configuration2.Configuration;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class LoadKeyStoreProperties extends Task {
    @Override
    public void execute() throws BuildException {
        Project project = getProject();

        KeystoreManager keyStoreManager = KeystoreManager.getInstance();
        if (keyStoreManager != null) {
            // set accessible properties to ant project
            Configuration ksProperties = keyStoreManager.getConfiguration();
            // Values are read with getString, so a key holding several values contributes only its
            // first one.
            ksProperties.getKeys().forEachRemaining(key -> project.setProperty(key, ksProperties.getString(key)));
        }
    }
}
