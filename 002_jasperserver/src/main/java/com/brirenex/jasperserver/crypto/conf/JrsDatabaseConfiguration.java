/*
 * Extends Commons Configuration's DatabaseConfiguration and makes it read-only. Adding a property,
 * clearing one property and clearing all throw UnsupportedOperationException naming the class.
 * Setters store connection settings in fields: a JNDI data source name, a JDBC driver class, a
 * URL, a user name and a password.
 */
package com.brirenex.jasperserver.crypto.conf;

import org.apache.commons.configuration2.DatabaseConfiguration;
import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JrsDatabaseConfiguration extends DatabaseConfiguration {
    @NotOnlyInitialized
    private @Nullable String jndiDataSource;

    @NotOnlyInitialized
    private @Nullable String driverClassName;

    @NotOnlyInitialized
    private @Nullable String jdbcUrl;

    @NotOnlyInitialized
    private @Nullable String username;

    @NotOnlyInitialized
    private @Nullable String password;

    public JrsDatabaseConfiguration() {
    }

    public void setJndiDataSource(@NonNull String jndiDataSource) {
        this.jndiDataSource = jndiDataSource;
    }

    public void setDriverClassName(@NonNull String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public void setJdbcUrl(@NonNull String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public void setUsername(@NonNull String username) {
        this.username = username;
    }

    public void setPassword(@NonNull String password) {
        this.password = password;
    }

    /**
     * Writes the base class routes to this hook fail, while lookups, which are not overridden,
     * still work.
     */
    protected void addPropertyDirect(@NonNull String key, @NonNull Object obj) {
        throw new UnsupportedOperationException(String.format("%s is read-only!", this.getClass().getSimpleName()));
    }

    protected void clearPropertyDirect(@NonNull String key) {
        throw new UnsupportedOperationException(String.format("%s is read-only!", this.getClass().getSimpleName()));
    }

    /**
     * clear() reaches this hook too, so clearing this configuration throws instead of emptying its
     * table.
     */
    protected void clearInternal() {
        throw new UnsupportedOperationException(String.format("%s is read-only!", this.getClass().getSimpleName()));
    }
}
