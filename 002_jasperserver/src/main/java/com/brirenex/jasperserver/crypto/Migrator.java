/*
 * Finds migration steps on the classpath under one fixed package and runs the ones that apply to a
 * given keystore version against a shared context. Discovery covers both folders and jar files:
 * each class that implements Migration is built through its no-argument constructor, and each
 * properties file is wrapped in a PropertiesMigration. All of them are keyed by their from/to
 * version pair. call() fetches one context, runs the chosen migrations in key order, records each
 * success, and then stamps the current store version into the context properties.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.KeystoreEnc;
import com.brirenex.jasperserver.crypto.properties.KeystoreVersion;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Migrator implements Callable<Boolean> {
    public static final Logger logger = LogManager.getLogger(Migrator.class);
    /**
     * One shared factory, used by both PropertiesMigration constructors to build file or URL
     * parameters.
     */
    private static final Parameters parameters = new Parameters();

    private final KeystoreVersion version;
    private final Supplier<MigrationContext> contextSupplier;
    private final Map<Pair<Semver, Semver>, Migration> migrations;

    public Migrator(KeystoreVersion from, Supplier<MigrationContext> supplier) throws Exception {
        this.contextSupplier = supplier;
        this.version = from;
        // distinct() drops only migrations that are equal to each other. Collectors.toMap throws
        // IllegalStateException when two different migrations have the same version pair, so such
        // a pair makes construction fail.
        migrations = findMigrations("com.brirenex.jasperserver.crypto.migration")
                .stream()
                .distinct()
                .collect(Collectors.toMap(Migration::getVersion, Function.identity()));
    }

    @Override
    public Boolean call() throws Exception {
        // Every migration in this run gets the same context, so each one sees the property changes
        // made by the ones before it.
        MigrationContext ctx = contextSupplier.get();
        // Only migrations whose starting version is not older than the current keystore version run,
        // in ascending key order (from-version, then to-version). Rethrowing stops the whole run,
        // so later migrations are skipped and only those that finished are in the executed list.
        migrations.entrySet().stream()
                .filter(m -> m.getKey().getLeft().isGreaterThanOrEqualTo(version.value()))
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .forEach((Migration migration) -> {
                    try {
                        migration.accept(ctx);
                        ctx.getExecuted().add(migration);
                    } catch (Exception e) {
                        logger.error(String.format("Failed to execute migration %s", migration.getClass().getCanonicalName()), e);
                        throw e;
                    }
                });
        // The version written here is the one from KeystoreEnc.STORE_VERSION, not the to-version
        // of the last migration. It is never written if any migration threw.
        KeystoreVersion newVersion = (KeystoreVersion) KeystoreEnc.STORE_VERSION.getProperty();
        ctx.getProperties().setProperty(newVersion.key(), newVersion.value().getValue());
        return Boolean.TRUE;
    }

    /**
     * The package name becomes the resource path "com/brirenex/jasperserver/crypto/migration".
     * getResources then gives one URL for each classpath root that holds that folder.
     */
    private static List<Migration> findMigrations(String packageName) throws IOException, URISyntaxException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        String path = packageName.replace('.', '/');
        List<Pair<URL, File>> dirs = new ArrayList<>();
        Enumeration<URL> resources = classLoader.getResources(path);
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            String pathname = url.getFile();
            if ("jar".equals(url.getProtocol())) {
                // Collect the jar entries that lie under the package path
                String[] pathInJar = pathname.split(".jar!");
                // Example: "file:/opt/lib/x.jar!/com/brirenex/jasperserver/crypto/migration"
                // splits into "file:/opt/lib/x" and "/com/brirenex/jasperserver/crypto/migration".
                // Adding ".jar" back and taking the URI path gives "/opt/lib/x.jar".
                Pair<String, String> jarPath = Pair.of(new URI(pathInJar[0] + ".jar").getPath(), pathInJar[1]);
                JarFile jar = new JarFile(jarPath.getKey());
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    // Jar entry names have no leading slash, so one is added before the prefix
                    // test. Entries in subfolders match too, along with the folder entries
                    // themselves.
                    if (("/" + name).startsWith(jarPath.getValue()))
                        dirs.add(Pair.of(url, new File(name)));
                }
                // Only entry names are kept, as relative Files, so the jar can be closed before
                // any entry is loaded.
                jar.close();
            } else
                // The URL's path is encoded (a space is "%20"); the URI decodes it, as for a jar.
                dirs.add(Pair.of(url, new File(new URI(pathname).getPath())));
        }
        // A jar entry's package is the folder it lies in, which may be below the migration package.
        return dirs.stream().flatMap(directory -> findMigrations(directory, "jar".equals(directory.getKey().getProtocol()) ?
                directory.getValue().getParent().replace(File.separatorChar, '.') : packageName).stream()).collect(Collectors.toList());
    }

    /**
     * Walks one resource and returns its migrations. A folder has its children scanned, and each
     * subfolder adds a segment to the package name; anything that is not a folder is handled as a
     * single file.
     */
    private static List<Migration> findMigrations(Pair<URL, File> resource, String packageName) {
        List<Migration> migrations = new ArrayList<>();
        Stream<Pair<URL, File>> fileStream;
        // listFiles returns null on an I/O error, and the Optional turns that into an empty stream
        // instead of a NullPointerException.
        if (resource.getValue().isDirectory())
            fileStream = Optional.ofNullable(resource.getValue().listFiles())
                    .map(Arrays::stream)
                    .orElseGet(Stream::empty)
                    .map(f -> Pair.of(resource.getKey(), f));
        else
            fileStream = Stream.of(resource);
        fileStream.forEach(res -> {
            File file = res.getValue();
            String name = file.getName();
            if (file.isDirectory()) {
                // Folder names become package segments, so a dot would give a wrong class name.
                // The check only runs when assertions are enabled.
                assert !name.contains(".");
                migrations.addAll(findMigrations(res, packageName + "." + name));
            } else if (name.endsWith(".class")) {
                try {
                    // Removes the six characters of ".class": "V2.class" in package "p" loads
                    // "p.V2". Class.forName uses this class's loader, not the context loader that
                    // found the URL.
                    Class<?> aClass = Class.forName(packageName + '.' + name.substring(0, name.length() - 6));
                    // Classes that are not Migrations are skipped without a message. If loading or
                    // construction fails, it is logged, that file is skipped and the scan goes on.
                    if (Migration.class.isAssignableFrom(aClass))
                        migrations.add((Migration) ConstructorUtils.invokeExactConstructor(aClass, new Object[0]));
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                         InvocationTargetException | InstantiationException e) {
                    logger.error(String.format("Failed to initialize migration %s", file), e);
                }
            } else if (name.endsWith(".properties")) {
                try {
                    // For a jar resource, the properties file is read through the jar URL of its
                    // package folder plus the entry name, not through a file path.
                    migrations.add("jar".equals(res.getKey().getProtocol()) ?
                            new PropertiesMigration(new URL(res.getKey(), "/" + packageName.replace('.', '/') + "/" + name), name) :
                            new PropertiesMigration(file, name));
                } catch (MalformedURLException e) {
                    logger.error(String.format("Failed to initialize migration %s", file), e);
                }
            }
        });
        return migrations;
    }

    /**
     * A migration that merges the keys of one properties file into the context's properties. It is
     * read from a file path for folders and from a URL for jars.
     */
    private static class PropertiesMigration extends BaseMigration {
        private final String name;
        private final FileBasedConfigurationBuilder<PropertiesConfiguration> builder;

        public PropertiesMigration(File file, String name) {
            this.name = name;
            builder = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class).configure(parameters.properties().setFile(file));
        }

        public PropertiesMigration(URL url, String name) {
            this.name = name;
            builder = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class).configure(parameters.properties().setURL(url));
        }

        @Override
        public void accept(MigrationContext context) throws RuntimeException {
            try {
                // The file is read only when accept runs. A read error arrives as
                // ConfigurationException and is wrapped at the end of this method, so call() logs
                // it and stops the run.
                PropertiesConfiguration source = builder.getConfiguration();
                PropertiesConfigurationLayout sourceLayout = source.getLayout();
                Configuration target = context.getProperties();
                // When the target is not a PropertiesConfiguration, an empty layout stands in for
                // it. Every target comment then reads as empty, so the target can never block an
                // "!important" overwrite.
                PropertiesConfigurationLayout targetLayout = target instanceof PropertiesConfiguration ?
                        ((PropertiesConfiguration) target).getLayout() : new PropertiesConfigurationLayout();
                List<String> keys = new ArrayList<>();
                // The keys are copied into a list so they can be sorted. Sorting in reverse sets
                // "b.x" before "a.y".
                source.getKeys().forEachRemaining(keys::add);
                keys.stream()
                        .sorted(Collections.reverseOrder())
                        .forEach(key -> {
                            Object newValue = source.getProperty(key);
                            // Comments are trimmed and lower-cased, so "# !IMPORTANT" counts as a
                            // match. A key with no comment reads as "".
                            String sourceComment = ObjectUtils.defaultIfNull(sourceLayout.getComment(key), "").trim().toLowerCase();
                            Object currentValue = target.getProperty(key);
                            String targetComment = ObjectUtils.defaultIfNull(targetLayout.getComment(key), "").trim().toLowerCase();
                            // Set missing keys; overwrite existing ones only when the source marks them "!important"
                            // and the target does not
                            if (currentValue == null || (!targetComment.contains("!important") && sourceComment.contains("!important"))) {
                                // Example: the target has k=1 with no comment and the source has
                                // k=2 marked "!important", so k becomes 2. If the target comment
                                // were also marked "!important", k would stay 1.
                                target.setProperty(key, newValue);
                            }
                        });
            } catch (ConfigurationException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public @NonNull String getName() {
            // The file name, such as "v2.properties", which toString also returns. call() logs
            // failures by class name, so every properties migration shows up there under the same
            // name.
            return name;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
