/*
 * Binds a key or key pair to its alias and password and produces the value through a BiFunction of
 * those two, which runs only when the value is first needed. get, isPresent, ifPresent, orElseGet
 * and orElseThrow all go through get, so any of them can trigger that call. The static of
 * factories build Key or KeyPair instances from an existing key plus KeyProperties or EncConf, or
 * build a subclass by reflection from a plain supplier. The optionalKeyProperties helpers gather
 * whichever visibility, label and organization properties are set.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.KeyProperties;
import com.brirenex.jasperserver.crypto.properties.EncProperty;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;
import com.brirenex.jasperserver.crypto.properties.KeyLabel;
import com.brirenex.jasperserver.crypto.properties.KeyOrganization;
import com.brirenex.jasperserver.crypto.properties.KeyPasswd;
import com.brirenex.jasperserver.crypto.properties.KeyVisible;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds a key alias and password, and loads its value lazily from the supplier the first time it
 * is asked for. The KeyPasswd setter returns this same instance, so calls can be chained.
 */
public class Secret <T> implements Cloneable {

    private @NonNull KeyAlias alias;
    private @NonNull KeyPasswd password;
    /**
     * Receives the current alias and password; the of factories here pass lambdas that ignore both
     * and return a fixed key.
     */
    private final @NonNull BiFunction<KeyAlias, KeyPasswd, T> supplier;
    /**
     * Cached result of the supplier; null means nothing has been loaded yet, which is what get
     * tests before calling the supplier.
     */
    private T value;

    protected Secret(@NonNull final KeyAlias aliasProp,
                     @NonNull final KeyPasswd passwordProp,
                     @NonNull final BiFunction<KeyAlias, KeyPasswd, T> supplier) {
        this.alias = aliasProp;
        this.password = passwordProp;
        this.supplier = supplier;
    }

    public KeyAlias getAlias() {
        return this.alias;
    }

    public KeyPasswd getPasswd() {
        return this.password;
    }

    public @Nullable T get() {
        // A supplier that returns null leaves the cache empty, so each later call asks the
        // supplier again.
        if (this.value == null) {
            this.value = this.supplier.apply(this.alias, this.password);
        }
        return this.value;
    }

    public void ifPresent(@NonNull final Consumer<? super Secret<T>> action) {
        // Hands the action the secret itself, not the value, and only after get has loaded the
        // value.
        if (this.get() != null) {
            action.accept(this);
        }
    }

    /**
     * Returns a copy bound to the given password, with no value cached, so the value is derived
     * with that password; this secret is left unchanged.
     */
    public Secret<T> withPassword(@NonNull final String password) {
        try {
            // Object.clone makes a shallow copy of the same runtime class, so the copy shares
            // alias and supplier and the casts in Key and KeyPair succeed.
            final Secret<T> copy = (Secret<T>) super.clone();
            copy.password = new KeyPasswd(this.alias, password);
            // Clearing the copy's cache makes its next get call the supplier with the new
            // password.
            copy.value = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Secret implements Cloneable, so this path is not reached; wrapping keeps checked
            // exceptions out of the signature.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes this instance in place, unlike the String overload, and keeps any value already
     * cached.
     */
    public Secret<T> withPassword(@NonNull final KeyPasswd password) {
        this.password = password;
        return this;
    }
    public boolean isPresent() {
        return this.get() != null;
    }

    /**
     * Loads the value first, like orElseThrow, so the supplier is used only when the secret cannot
     * be loaded.
     */
    public T orElseGet(@NonNull final Supplier<? extends T> supplier) {
        // Reads the field after get has filled it, so the supplier is not called a second time.
        return this.get() != null ? this.value : supplier.get();
    }

    public <X extends Throwable> T orElseThrow(
            @NonNull final Supplier<? extends X> exceptionSupplier
    ) throws X {
        if (this.get() != null) {
            return this.value;
        }
        // If the exception supplier returns null, the throw statement raises NullPointerException
        // instead.
        throw exceptionSupplier.get();
    }

    public static <T, U extends Secret<T>> Secret<T> of(
            @NonNull final Class<U> cls,
            @NonNull final Supplier<T> supplier
    ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

        // Uses the subclass's public (alias, password, supplier) constructor, with an empty alias
        // and password; the value comes from the supplier whatever they are.
        final Constructor<U> constructor = cls.getConstructor(KeyAlias.class, KeyPasswd.class, BiFunction.class);
        final KeyAlias alias = new KeyAlias("");
        // The lambda drops its alias and password arguments and calls the supplier each time get
        // finds nothing cached.
        return constructor.newInstance(alias, new KeyPasswd(alias, ""), (BiFunction<KeyAlias, KeyPasswd, T>) (a, p) -> supplier.get());
    }

    public static Key of(final java.security.@NonNull Key key,
                         @NonNull final KeyProperties props) {

        // Fails with NullPointerException when the properties carry no alias, before any KeyAlias
        // is built.
        Objects.requireNonNull(props.getKeyAlias());
        final KeyAlias keyAlias = new KeyAlias(props.getKeyAlias());
        // The password is tied to the same alias object; the supplier ignores both and returns the
        // given key.
        return new Key(keyAlias, new KeyPasswd(keyAlias, props.getKeyPasswd()), (aliasProp, passwordProp) -> key);
    }

    public static Key of(final java.security.@NonNull Key key,
                         @NonNull final EncConf conf) {

        return new Key(conf.getAlias(), conf.getPasswd(), (aliasProp, passwordProp) -> key);
    }

    public static KeyPair of(final java.security.@NonNull KeyPair key,
                             @NonNull final KeyProperties props) {

        Objects.requireNonNull(props.getKeyAlias());
        final KeyAlias keyAlias = new KeyAlias(props.getKeyAlias());
        return new KeyPair(keyAlias, new KeyPasswd(keyAlias, props.getKeyPasswd()), (aliasProp, passwordProp) -> key);
    }

    public static KeyPair of(final java.security.@NonNull KeyPair key,
                         @NonNull final EncConf conf) {

        return new KeyPair(conf.getAlias(), conf.getPasswd(), (aliasProp, passwordProp) -> key);
    }


    /**
     * Narrows the return type of both withPassword overloads to Key so chained calls keep the
     * subtype.
     */
    public static class Key
            extends Secret<java.security.Key> {

        public Key(@NonNull final KeyAlias aliasProp,
                   @NonNull final KeyPasswd passwordProp,
                   @NonNull final BiFunction<KeyAlias, KeyPasswd, java.security.Key> supplier) {
            super(aliasProp, passwordProp, supplier);
        }

        @Override
        public Key withPassword(@NonNull final String password) {
            return (Key) super.withPassword(password);
        }

        @Override
        public Key withPassword(@NonNull final KeyPasswd password) {
            return (Key) super.withPassword(password);
        }
    }

    /**
     * Same as Key, but holding a java.security.KeyPair.
     */
    public static class KeyPair
            extends Secret<java.security.KeyPair> {

        public KeyPair(@NonNull final KeyAlias aliasProp,
                       @NonNull final KeyPasswd passwordProp,
                       @NonNull final BiFunction<KeyAlias, KeyPasswd, java.security.KeyPair> supplier) {
            super(aliasProp, passwordProp, supplier);
        }

        @Override
        public KeyPair withPassword(@NonNull final String password) {
            return (KeyPair) super.withPassword(password);
        }

        @Override
        public KeyPair withPassword(@NonNull final KeyPasswd password) {
            return (KeyPair) super.withPassword(password);
        }
    }

    /**
     * Keeps only the present Optionals among visibility, label and organization, in that order;
     * with only a label set, the result has length one.
     */
    public static EncProperty<?>[] optionalKeyProperties(@NonNull final EncConf conf) {
        return Arrays.stream(new Optional[] {
                        conf.getKeyVisible(),
                        conf.getKeyLabel(),
                        conf.getKeyOrganization()
        })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toArray(EncProperty[]::new);
    }

    /**
     * Builds each property under the given alias: visibility only when it is true, label and
     * organization only when non-null, so a false visibility adds no entry.
     */
    public static EncProperty<?>[] optionalKeyProperties(@NonNull final KeyProperties props,
                                                         @NonNull final KeyAlias alias) {
        return Arrays.stream(new Optional[] {
                        props.isKeyVisible() ? Optional.of(new KeyVisible(alias, props.isKeyVisible())) : Optional.empty(),
                        Optional.ofNullable(props.getKeyLabel()).map(l -> new KeyLabel(alias, l)),
                        Optional.ofNullable(props.getKeyOrganization()).map(o -> new KeyOrganization(alias, o))
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toArray(EncProperty[]::new);
    }
}
