package com.brirenex.jasperserver.crypto.conf;

import org.apache.commons.configuration2.Configuration;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A Configuration that accesses a subset of the keys within a Java keystore. The keys are
 * scoped by the provided organization, and the underlying keystore is a subset view of the
 * parent KeystoreBasedConfiguration's keystore.
 */
public class KeystoreBasedSubsetConfiguration extends KeystoreBasedConfiguration<KeystoreSubset, Configuration> {
    protected KeystoreBasedConfiguration parent;
    protected String organization;

    public KeystoreBasedSubsetConfiguration(KeystoreBasedConfiguration parent, String organization) {
        // The keystore view is scoped to the organization and built over the parent's keystore, so
        // entries written here go to the parent's store. This instance's secrets map starts empty.
        super(new KeystoreSubset(parent.getKeystore(), organization));
        this.parent = parent;
        this.organization = organization;
    }

    // Strips the "<organization>." prefix from the alias, if present
    protected @NonNull String getChildAlias(@NonNull String original) {
        String result = original;
        // With organization "acme", "acme.db" becomes "db", and "acme." alone becomes "". Any
        // other string is returned unchanged.
        if (original.startsWith(organization + ".")) {
            if (original.length() == organization.length() + 1) {
                result = "";
            } else {
                int i = organization.length() + 1;
                result = original.substring(i);
            }
        }
        return result;
    }
}
