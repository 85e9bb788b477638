/*
 * Loads a keystore-backed configuration from its located file under the content's write lock. load
 * resolves the URL and file system, points the content's file locator at the absolute URL, then
 * opens the stream and passes it to readContent. readContent hands the stream to the content's
 * read method between loading and loaded notifications to the listeners kept here. Content that
 * does not implement SynchronizerSupport gets a lock object whose methods do nothing.
 */
package com.brirenex.jasperserver.crypto.utils;

import com.brirenex.jasperserver.crypto.conf.KeystoreBasedConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileBased;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.io.FileHandlerListener;
import org.apache.commons.configuration2.io.FileLocator;
import org.apache.commons.configuration2.io.FileLocatorAware;
import org.apache.commons.configuration2.io.FileLocatorUtils;
import org.apache.commons.configuration2.io.FileSystem;
import org.apache.commons.configuration2.sync.LockMode;
import org.apache.commons.configuration2.sync.NoOpSynchronizer;
import org.apache.commons.configuration2.sync.Synchronizer;
import org.apache.commons.configuration2.sync.SynchronizerSupport;
import org.checkerframework.checker.nullness.qual.NonNull;

public class KeystoreFileHandler extends FileHandler {

    /**
     * Copy-on-write list, so listeners added or removed while a notification runs do not disturb
     * the loop in progress.
     */
    private final @NonNull List<@NonNull FileHandlerListener> listeners = new CopyOnWriteArrayList<>();


    public KeystoreFileHandler() {
        this(null);
    }

    public KeystoreFileHandler(@NonNull FileBased obj) {
        super(obj);
    }

    public KeystoreFileHandler(@NonNull FileBased obj, @NonNull FileHandler handler) {
        super(obj, handler);
    }

    /**
     * Loads the located file into the content while holding the content's write lock.
     * @throws ConfigurationException
     */
    @Override
        public void load() throws @NonNull ConfigurationException {
        // Resolve the file location
        URL url = FileLocatorUtils.locateOrThrow(getFileLocator());
        // Falls back to the library default file system when the locator or its file system is
        // absent.
        FileSystem fileSystem = Optional.ofNullable(getFileLocator())
                .map(FileLocator::getFileSystem).orElse(FileLocatorUtils.DEFAULT_FILE_SYSTEM);

        SynchronizerSupport syncSupport = getSynchronizerSupport();

        // lock content for write operation
        syncSupport.lock(LockMode.WRITE);

        try {
            // The locator is updated inside the lock and before reading, so the content holds its
            // source URL while it loads.
            loadLocator(url);
            try (InputStream in = fileSystem.getInputStream(url)) {
                readContent(in);
            } catch (IOException ioex) {
                throw new ConfigurationException(ioex);
            }
        } finally {
            // Released in finally so that an exception from reading never leaves the content
            // write-locked.
            syncSupport.unlock(LockMode.WRITE);
        }
    }

    private void readContent(@NonNull InputStream in) throws @NonNull ConfigurationException {
        notifyLoading();
        // Content must be a KeystoreBasedConfiguration; any other type fails here with
        // ClassCastException.
        try {
            ((KeystoreBasedConfiguration)getContent()).read(in);
        } catch (IOException ioex) {
            throw new ConfigurationException(ioex);
        } finally {
            // loaded fires even when reading fails, so listeners always see a loaded call matching
            // each loading call.
            notifyLoaded();
        }
    }

    /**
     * @param url absolute file url location
     */
    private void loadLocator(@NonNull URL url) {
        if (getContent() instanceof FileLocatorAware) {
            // Copies the current locator but clears the base path and file name, leaving the
            // absolute sourceURL as the only location.
            FileLocator locator = FileLocatorUtils.fileLocator(getFileLocator())
                    .basePath(null)
                    .fileName(null)
                    .sourceURL(url)
                    .create();
            ((FileLocatorAware)getContent()).initFileLocator(locator);
        }
    }

    public void addFileHandlerListener(@NonNull FileHandlerListener l) {
        // Null is rejected explicitly instead of being stored and failing later during
        // notification.
        if (l == null) throw new IllegalArgumentException("Listener must not be null!");
        listeners.add(l);
    }

    public void removeFileHandlerListener(@NonNull FileHandlerListener l) {
        listeners.remove(l);
    }

    private void notifyLoading() {
        listeners.forEach(l -> l.loading(this));
    }

    private void notifyLoaded() {
        listeners.forEach(l -> l.loaded(this));
    }

    private @NonNull SynchronizerSupport getSynchronizerSupport() {
        if (getContent() instanceof SynchronizerSupport) {
            return (SynchronizerSupport) getContent();
        }
        return noOpSynchronizerSupport;
    }

    /**
     * Shared stateless fallback whose lock calls do nothing and whose synchronizer is
     * NoOpSynchronizer.INSTANCE.
     */
    private static final @NonNull SynchronizerSupport noOpSynchronizerSupport = new SynchronizerSupport() {
        @Override public void unlock(@NonNull LockMode mode) {
        }

        @Override public void setSynchronizer(@NonNull Synchronizer sync) {
        }

        @Override public void lock(@NonNull LockMode mode) {
        }

        @Override public @NonNull Synchronizer getSynchronizer() {
            return NoOpSynchronizer.INSTANCE;
        }
    };

}
