/*
 * Holds one configuration key with an optional typed value and builds updated copies from string
 * sources. from reads the key from stored settings, falling back to init settings or the current
 * value. resolve looks the key up through an interpolator and an optional decoder. Both pass the
 * string to the subclass's of, which uses checkAndGet so that null or blank input keeps the
 * current instance. The ifPresent variants run their callback only when a value is set.
 */
package com.brirenex.jasperserver.crypto.properties;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationDecoder;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class Property<@NonNull @Initialized T extends @Nullable @Initialized Object> {

    private @NonNull @Initialized String key;
    // value can be null
    @Nullable T value;




    public Property(@NonNull @Initialized String key, @Nullable T value) {
        this.key = key;
        this.value = value;
    }

    public @NonNull @Initialized String key() {
        return key;
    }

    public @Nullable T value() {
        return value;
    }

    @Override
    public @NonNull @Initialized String toString() {
        // An absent value prints as the empty string, which from uses as its last fallback.
        return value != null ? value.toString() : "";
    }


    abstract <@NonNull R extends @NonNull Property<T>> R of(@NonNull String value);

    /**
     * Null or blank input returns this unchanged; otherwise the trimmed text goes to the factory,
     * so "  abc " becomes a new property built from "abc".
     */
    protected <@NonNull P extends @NonNull Property<T>> P checkAndGet(@Nullable String value, @NonNull Function<@NonNull String, P> supplier) {
        if (value == null) return (P) this;
        return StringUtils.isBlank(value) ? (P) this : supplier.apply(value.trim());
    }

    public <P extends Property<@NonNull ?>> @NonNull P from(@NonNull Configuration stored,
                                                            @Nullable Configuration init) {
        // Lookup order is the stored value, then the init value when init has the key, then the
        // current toString. An unset property with no entry in either source gets "", which of
        // turns back into this.
        String value = init != null && init.containsKey(key) ?
                stored.getString(key, init.getString(key)) : stored.getString(key, toString());
        return value == null ? (P)this : (P)of(value);
    }

    public <@NonNull P extends @NonNull Property<@NonNull ?>> P resolve(@NonNull ConfigurationInterpolator interpolator, @Nullable ConfigurationDecoder decoder) {
        Object value = interpolator.resolve(key);
        String string = Objects.toString(value);
        // A key the interpolator cannot resolve keeps this instance; otherwise the text is decoded
        // first when a decoder is given.
        return value == null ? (P)this : (P)of(decoder!=null ? decoder.decode(string) : string);
    }


    public @NonNull Property<T> ifPresent(@NonNull BiConsumer<@NonNull String, @NonNull Object> consumer) {
        Objects.requireNonNull(consumer);
        if (value() != null) consumer.accept(key(), value());
        return this;
    }
    public @NonNull Property<T> ifPresent(@NonNull Consumer<@NonNull Property<T>> consumer) {
        Objects.requireNonNull(consumer);
        if (value() != null) consumer.accept(this);
        return this;
    }


    @Override
    public @NonNull boolean equals(@NonNull Object o) {
        if (this == o) return true;
        // Instances of different subclasses never compare equal, even with the same key and value.
        if (o == null || getClass() != o.getClass()) return false;
        Property<?> property = (Property<?>) o;
        return key.equals(property.key) && Objects.equals(value, property.value);
    }


    @Override
    public @NonNull int hashCode() {
        return Objects.hash(key, value);
    }




}
