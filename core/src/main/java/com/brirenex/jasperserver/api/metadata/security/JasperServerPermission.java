/*
 * Defines the fixed set of repository permission values, each a single-bit mask except NOTHING (0)
 * and READ_WRITE_DELETE; the private constructor means no other instances can exist, so callers
 * take or combine masks only from these constants.
 */
package com.brirenex.jasperserver.api.metadata.security;

/**
 * The repository permissions and their masks.
 */
public class JasperServerPermission {

    public static final JasperServerPermission NOTHING = new JasperServerPermission(0);
    public static final JasperServerPermission ADMINISTRATION = new JasperServerPermission(1);
    public static final JasperServerPermission READ = new JasperServerPermission(2);
    public static final JasperServerPermission WRITE = new JasperServerPermission(4);
    public static final JasperServerPermission CREATE = new JasperServerPermission(8);
    public static final JasperServerPermission DELETE = new JasperServerPermission(16);
    public static final JasperServerPermission EXECUTE = new JasperServerPermission(32);
    /**
     * 2 | 4 | 16 = 22, so this mask holds the READ, WRITE and DELETE bits together.
     */
    public static final JasperServerPermission READ_WRITE_DELETE = new JasperServerPermission(2 | 4 | 16);

    private final int mask;

    private JasperServerPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
