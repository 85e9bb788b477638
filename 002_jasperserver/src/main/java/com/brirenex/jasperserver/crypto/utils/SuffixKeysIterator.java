/*
 * Filters a key iterator, such as a Configuration's keys, down to the keys that equal the suffix
 * or end in a dot plus the suffix. A match found ahead is held until next() returns it, so
 * repeated hasNext() calls skip nothing.
 */
package com.brirenex.jasperserver.crypto.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.configuration2.Configuration;

/**
 * Traverses through keys from {@link Configuration#getKeys()} matching the key pattern.
 */
public class SuffixKeysIterator implements Iterator<String> {
	
	private final Iterator<String> iterator;
	
	private final String keySuffix;
	
	private String currentKey;
	
	/**
	 * True while currentKey has been read from the wrapped iterator but not yet returned by
	 * next().
	 */
	private boolean hasCurrent;
	
	public static SuffixKeysIterator of(Configuration properties, String keySuffix) {
		return new SuffixKeysIterator(properties.getKeys(), keySuffix);
	}
	
	public SuffixKeysIterator(Iterator<String> wrappedIterator, String keySuffix) {
		this.iterator = wrappedIterator;
		this.keySuffix = keySuffix;
	}

	@Override
	public boolean hasNext() {
		return hasCurrent || advance();
	}

	@Override
	public String next() {
		if (hasCurrent || advance()) {
			hasCurrent = false;
			return currentKey;
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public void remove() {
		// Removal goes through the wrapped iterator, so it is allowed only right after next(),
		// before any look-ahead.
		if (!hasCurrent) {
			// must be advanced
			iterator.remove();
		} else {
			throw new IllegalStateException("remove() cannot be called");
		}
	}
	
	private boolean advance() {
		while (iterator.hasNext()) {
			String key = iterator.next();
			// With suffix "password", "db.password" and "password" match, but "dbpassword" does
			// not.
			if (key.endsWith("." + keySuffix) || key.equals(keySuffix)) {
				currentKey = key;
				hasCurrent = true;
				return true;
			}
		}
		return false;
	}

}
