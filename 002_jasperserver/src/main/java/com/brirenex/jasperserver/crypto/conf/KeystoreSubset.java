/*
 * Presents the entries of a parent JcaKeystore whose aliases fall under a prefix as if they formed
 * a keystore of their own. Each call that takes an alias maps the child alias to a parent alias
 * with getParentAlias and forwards it. aliases() walks the parent's aliases, keeps those equal to
 * the prefix or starting with prefix plus delimiter, and maps them back with getChildAlias. load()
 * and store() are not scoped and act on the whole parent. No entries are held here, so every
 * change goes straight to the parent.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.JcaKeystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class KeystoreSubset implements JcaKeystore {

  protected @UnknownKeyFor @NonNull @Initialized JcaKeystore parent;
  protected @UnknownKeyFor @NonNull @Initialized String prefix;
  protected @UnknownKeyFor @NonNull @Initialized String delimiter;

  /**
   * @param parent the keystore all calls are delegated to
   * @param prefix rooting condition for aliases
   */
  public KeystoreSubset(@UnknownKeyFor @NonNull @Initialized JcaKeystore parent, @UnknownKeyFor @NonNull @Initialized String prefix) {
    // The delimiter is set to "." here, so the child alias "key" under prefix "ks" maps to the
    // parent alias "ks.key".
    this.delimiter = ".";
    this.parent = parent;
    this.prefix = prefix;
  }

  @Override
  public @UnknownKeyFor @NonNull @Initialized Key getKey(@UnknownKeyFor @NonNull @Initialized String alias,
                                                         @UnknownKeyFor @NonNull @Initialized char @UnknownKeyFor @NonNull @Initialized [] password) throws @UnknownKeyFor @NonNull @Initialized KeyStoreException, @UnknownKeyFor @NonNull @Initialized NoSuchAlgorithmException, @UnknownKeyFor @NonNull @Initialized UnrecoverableKeyException {
    return parent.getKey(getParentAlias(alias), password);
  }

  @Override
  public KeyStore.@UnknownKeyFor @NonNull @Initialized Entry getEntry(@UnknownKeyFor @NonNull @Initialized String alias, KeyStore.@UnknownKeyFor @NonNull @Initialized ProtectionParameter protParam) throws @UnknownKeyFor @NonNull @Initialized NoSuchAlgorithmException, @UnknownKeyFor @NonNull @Initialized UnrecoverableEntryException, @UnknownKeyFor @NonNull @Initialized KeyStoreException {
    return parent.getEntry(getParentAlias(alias), protParam);
  }

  @Override
  public void setKeyEntry(@UnknownKeyFor @NonNull @Initialized String alias, @UnknownKeyFor @NonNull @Initialized Key key, @UnknownKeyFor @NonNull @Initialized char @UnknownKeyFor @NonNull @Initialized [] password, @Nullable @UnknownKeyFor @Initialized Certificate @Nullable @UnknownKeyFor @Initialized [] chain) throws @UnknownKeyFor @NonNull @Initialized KeyStoreException {
    parent.setKeyEntry(getParentAlias(alias), key, password, chain);
  }

  /**
   * Each call walks the parent's full alias list, so its cost grows with the size of the parent,
   * not of the subset.
   */
  @Override
  public @UnknownKeyFor @NonNull @Initialized int size() throws @UnknownKeyFor @NonNull @Initialized KeyStoreException {
    // Counts the entries of this subset, as aliases() lists them.
    return Collections.list(aliases()).size();
  }

  @Override
  public @UnknownKeyFor @NonNull @Initialized boolean containsAlias(@UnknownKeyFor @NonNull @Initialized String alias) throws @UnknownKeyFor @NonNull @Initialized KeyStoreException {
    return parent.containsAlias(getParentAlias(alias));
  }

  @Override
  public void deleteEntry(@UnknownKeyFor @NonNull @Initialized String alias) throws @UnknownKeyFor @NonNull @Initialized KeyStoreException {
    parent.deleteEntry(getParentAlias(alias));
  }

  /**
   * wraps parent Enumerator skipping elements not in the subset, trimming prefix
   */
  @Override
  public @UnknownKeyFor @NonNull @Initialized Enumeration<@UnknownKeyFor @NonNull @Initialized String> aliases() throws @UnknownKeyFor @NonNull @Initialized KeyStoreException {
    return new SubsetEnumeration(parent.aliases());
  }

  /**
   * Both load variants and store pass straight to the parent and cover all of its entries,
   * including those outside this subset.
   */
  @Override
  public void load() throws @UnknownKeyFor @NonNull @Initialized IOException, @UnknownKeyFor @NonNull @Initialized NoSuchAlgorithmException, @UnknownKeyFor @NonNull @Initialized CertificateException {
    parent.load();
  }

  @Override
  public void load(@UnknownKeyFor @NonNull @Initialized InputStream stream, @UnknownKeyFor @NonNull @Initialized char @UnknownKeyFor @NonNull @Initialized [] password) throws @UnknownKeyFor @NonNull @Initialized IOException, @UnknownKeyFor @NonNull @Initialized NoSuchAlgorithmException, @UnknownKeyFor @NonNull @Initialized CertificateException {
    parent.load(stream, password);
  }

  @Override
  public void store(@UnknownKeyFor @NonNull @Initialized OutputStream stream, @UnknownKeyFor @NonNull @Initialized char @UnknownKeyFor @NonNull @Initialized [] password) throws @UnknownKeyFor @NonNull @Initialized KeyStoreException, @UnknownKeyFor @NonNull @Initialized IOException, @UnknownKeyFor @NonNull @Initialized NoSuchAlgorithmException, @UnknownKeyFor @NonNull @Initialized CertificateException {
    parent.store(stream, password);
  }

  /**
   * An empty child alias maps to the prefix itself, so with prefix "ks" the child "" addresses the
   * parent entry "ks". Any other alias is joined as prefix, delimiter and alias, giving "ks.a" for
   * "a".
   */
  protected @UnknownKeyFor @NonNull @Initialized String getParentAlias(@UnknownKeyFor @NonNull @Initialized String alias) {
    if ("".equals(alias)) {
      return prefix;
    }
    return delimiter == null ? (prefix + alias) : (prefix + delimiter + alias);
  }


  /**
   * Reverses getParentAlias. An alias equal to the prefix becomes "", and a longer one loses the
   * prefix and delimiter, so "ks.a" with prefix "ks" is cut at index 3 to "a". Only the prefix is
   * checked, not the delimiter, so callers pass aliases already filtered as findNext filters them.
   * An alias without the prefix raises IllegalArgumentException.
   */
  protected @UnknownKeyFor @NonNull @Initialized String getChildAlias(@UnknownKeyFor @NonNull @Initialized String alias) {
    if (!alias.startsWith(prefix)) {
      throw new IllegalArgumentException("The parent alias '" + alias + "' is not in the subset.");
    }

    String modifiedKey;
    if (alias.length() == prefix.length()) {
      modifiedKey = "";
    } else {
      int i = prefix.length() + (delimiter != null ? delimiter.length() : 0);
      modifiedKey = alias.substring(i);
    }

    return modifiedKey;
  }

  /**
   * Filters the parent enumeration lazily, looking one element ahead: currentAlias holds the next
   * matching parent alias, and hasPending says it has not been handed out yet. As a raw
   * Enumeration its nextElement() returns Object, which aliases() exposes as an Enumeration of
   * String.
   */
  private class SubsetEnumeration implements Enumeration {

    private final java.util.@UnknownKeyFor @NonNull @Initialized Enumeration<@UnknownKeyFor @NonNull @Initialized String> enumeration;
    private @UnknownKeyFor @NonNull @Initialized String currentAlias;
    private @UnknownKeyFor @NonNull @Initialized boolean hasPending;

    private SubsetEnumeration(java.util.@NonNull @UnknownKeyFor @Initialized Enumeration<@UnknownKeyFor @NonNull @Initialized String> enumeration) {
      this.enumeration = enumeration;
    }

    private @UnknownKeyFor @NonNull @Initialized boolean findNext() {
      while (enumeration.hasMoreElements()) {
        String element = enumeration.nextElement();
        // Matching on prefix plus delimiter, not on the prefix alone, keeps a sibling such as
        // "ksx" out of the subset for prefix "ks". An alias equal to the prefix is kept and is
        // later mapped to "".
        if (element.startsWith(prefix + delimiter) || element.equals(prefix)) {
          currentAlias = element;
          hasPending = true;
          return true;
        }
      }

      return false;
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean hasMoreElements() {
      // Repeated calls skip nothing, because a pending match returns true before any further
      // search; a call that finds a match leaves it buffered for nextChildAlias.
      return hasPending || findNext();
    }

    public @UnknownKeyFor @NonNull @Initialized String nextChildAlias() {
      if (!hasPending) {
        if (!findNext()) {
          throw new NoSuchElementException();
        }
      }
      // Clearing the flag before returning makes the next call search past this alias instead of
      // returning it again.
      hasPending = false;
      return getChildAlias(currentAlias);
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized Object nextElement() {
      return nextChildAlias();
    }

  }

}
