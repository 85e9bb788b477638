package com.brirenex.jasperserver.crypto.migration.sub;

import com.brirenex.jasperserver.crypto.BaseMigration;
import com.brirenex.jasperserver.crypto.MigrationContext;

/**
 * A migration class in a package below the migration package.
 */
public class V0_9_5__1_0_0__Sub_flag extends BaseMigration {

    @Override
    public void accept(MigrationContext context) {
        // Sets sub.flag, which the test checks to show that this class in a subpackage ran.
        context.getProperties().setProperty("sub.flag", "yes");
    }
}
