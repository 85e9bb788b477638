/*
 * Ant task that checks the keystore by running KeystoreValidator on a KeystoreManager. The manager
 * comes from the injected supplier when one is given, otherwise from the shared instance. A
 * failure to obtain it or to validate it fails the build with a BuildException, and each step has
 * its own message.
 */
package com.brirenex.jasperserver.ant;

import com.brirenex.jasperserver.crypto.KeystoreManager;
import com.brirenex.jasperserver.crypto.KeystoreValidator;

import java.util.function.Supplier;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ValidateKeystoreTask extends Task {

    private @Nullable KeystoreManager keystoreManager;

    /**
     * Null when Ant creates the task through the no-argument constructor, which makes execute fall
     * back to KeystoreManager.getInstance().
     */
    @Nullable Supplier<KeystoreManager> supplier;

    public ValidateKeystoreTask() {
    }

    public ValidateKeystoreTask(Supplier<KeystoreManager> supplier) {
        this.supplier = supplier;
    }

    @Override
    public void execute() throws BuildException {
        try {
            keystoreManager = supplier == null ? KeystoreManager.getInstance() : supplier.get();
        } catch (Exception e) {
            throw new BuildException("Failed to validation the keystore", e);
        }

        try {
            new KeystoreValidator(keystoreManager).validatedKeystore();
        } catch (Exception e) {
            throw new BuildException("Validation failed", e);
        }
    }
}
