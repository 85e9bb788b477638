package com.brirenex.jasperserver.crypto.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.DefaultFileSystem;
import org.apache.commons.io.FileUtils;

/**
 * An instance of this class can be used in configuration builders as the
 * implementation of file system API used to read or write to a property file.
 * We use this class to synchronize multiple JVM processes that are passing
 * shared properties file. Local files are locked (shared for reading,
 * exclusive for writing), retrying while the lock overlaps one already held.
 */
public class SynchronizingFileSystem extends DefaultFileSystem {
    
    /**
     * Retries only while the lock overlaps one held by this JVM or another process. Waits back off
     * from 2 up to 15 seconds, with at most 3 retries, so 4 attempts in all.
     */
    private RetryPolicy<Object> retryPolicy = new RetryPolicy<>()
	    .handle(OverlappingFileLockException.class)
	    .withBackoff(2, 15, ChronoUnit.SECONDS)
	    .withMaxRetries(3);

    @Override
    public InputStream getInputStream(URL url) throws ConfigurationException {

	Optional<File> file = Optional.ofNullable(FileUtils.toFile(url));

	// Only local regular files are locked; other URLs and missing files go to the default
	// implementation.
	if (file.filter(File::isFile).isPresent()) {
	    try {

		final FileInputStream stream = new FileInputStream(file.get());

		return Failsafe
			.with(retryPolicy)
			.onFailure(e -> stream.close())
			.get(() -> {
			    // A shared lock over the whole file, from position 0 to Long.MAX_VALUE, so several
			    // readers can hold it together while a writer is kept out.
			    if (stream.getChannel().tryLock(0,
				    Long.MAX_VALUE, true) == null) {
				// another process holds the lock: retried like one held in this JVM
				throw new OverlappingFileLockException();
			    }
			    return stream;
			});
	    } catch (final FileNotFoundException e) {
		throw new ConfigurationException(
			"Unable to load the configuration from the URL " + url, e);
	    } catch (final IOException e) {
		throw new ConfigurationException(
			"Unable to lock the configuration source at " + url, e);
	    }
	}

	return super.getInputStream(url);
    }

    @Override
    public OutputStream getOutputStream(URL url) throws ConfigurationException {
	Optional<File> file = Optional.ofNullable(FileUtils.toFile(url));

	if (file.filter(File::isFile).isPresent()) {
	    try {
		// opened without truncating: the file is emptied once it is locked
		final FileOutputStream stream = new FileOutputStream(file.get(), true);

		return Failsafe
			.with(retryPolicy)
			.onFailure(e -> stream.close())
			.get(() -> {
			    // An exclusive lock over the whole file. The stream is returned open, and the lock
			    // lasts until its channel is closed.
			    if (stream.getChannel().tryLock() == null) {
				// another process holds the lock: retried like one held in this JVM
				throw new OverlappingFileLockException();
			    }
			    stream.getChannel().truncate(0);
			    return stream;
			});

		// we should keep stream open here since the invoked API may
		// further use stream
	    } catch (final FileNotFoundException e) {
		throw new ConfigurationException(
			"Unable to load the configuration from the URL " + url, e);
	    } catch (final IOException e) {
		throw new ConfigurationException(
			"Unable to lock the configuration source at " + url, e);
	    }
	}
	return super.getOutputStream(url);
    }

    /**
     * Null-safe; a failure to release the lock is swallowed.
     */
    public static void closeQuietly(FileLock lock) {
	try {
	    if (lock != null) {
		lock.close();
	    }
	} catch (IOException ignored) {

	}
    }

}
