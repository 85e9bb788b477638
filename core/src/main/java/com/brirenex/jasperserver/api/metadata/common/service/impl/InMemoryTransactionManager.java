package com.brirenex.jasperserver.api.metadata.common.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * Transactions over the in-memory services: a transaction takes a snapshot of each service's
 * data when it begins and puts the snapshots back when it rolls back. A call made inside a
 * transaction of the same thread joins it.
 */
public class InMemoryTransactionManager extends AbstractPlatformTransactionManager {

    /** An in-memory service whose data a transaction can take and put back. */
    public interface Snapshots {
        Object takeSnapshot();
        void restoreSnapshot(Object snapshot);
    }

    private static class Transaction {
        List<Object> snapshots;
    }

    /**
     * The snapshots of this thread's open transaction; null means none is open, so the next one
     * begins afresh.
     */
    private final ThreadLocal<List<Object>> current = new ThreadLocal<List<Object>>();
    private List<Snapshots> services;

    public void setServices(List<Snapshots> services) {
        this.services = services;
    }

    protected Object doGetTransaction() {
        Transaction transaction = new Transaction();
        // Picks up this thread's open transaction so a nested call joins it.
        transaction.snapshots = current.get();
        return transaction;
    }

    protected boolean isExistingTransaction(Object transaction) {
        return ((Transaction) transaction).snapshots != null;
    }

    protected void doBegin(Object transaction, TransactionDefinition definition) {
        List<Object> snapshots = new ArrayList<Object>();
        for (Snapshots service : services) {
            snapshots.add(service.takeSnapshot());
        }
        ((Transaction) transaction).snapshots = snapshots;
        // Published for this thread so that nested calls join this transaction instead of taking
        // new snapshots.
        current.set(snapshots);
    }

    /**
     * Nothing to write, because changes are already in the services.
     */
    protected void doCommit(DefaultTransactionStatus status) {
    }

    protected void doRollback(DefaultTransactionStatus status) {
        List<Object> snapshots = ((Transaction) status.getTransaction()).snapshots;
        // Snapshot i belongs to service i in the order doBegin took them, so the service list must
        // not change in between.
        for (int i = 0; i < services.size(); i++) {
            services.get(i).restoreSnapshot(snapshots.get(i));
        }
    }

    protected void doCleanupAfterCompletion(Object transaction) {
        // Ends the thread's transaction so that the next call begins a new one.
        current.remove();
    }
}
