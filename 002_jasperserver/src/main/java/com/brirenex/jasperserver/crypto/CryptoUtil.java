/*
 * Creates files restricted to their owner, checks those restrictions, builds self-signed
 * certificates and content signers, and converts between byte arrays and hex text. Every file
 * method asks the path's file system which attribute views it supports and takes the POSIX branch
 * first, then the ACL branch, then (where one exists) a plain fallback. createFile and
 * set640Permissions share the ACL list built by createAclEntries, and the ACL checks match entries
 * to the running user through getPrincipalName. createCertificate signs through jcaCreateSigner,
 * and both name the "BC" provider, so that provider must be registered with the JCA before they
 * are called.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.properties.CertificateSignatureAlgorithm;
import com.brirenex.jasperserver.crypto.properties.CertificateX509DirName;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * Stateless static helpers; the only shared state is the logger and the constant permission sets
 * and strings below.
 */
public class CryptoUtil {
    private static final @UnknownKeyFor @NonNull @Initialized Logger LOGGER
            = LogManager.getLogger(CryptoUtil.class);
    public static final @UnknownKeyFor @NonNull @Initialized String PROP_KSP = "ksp";
    public static final @UnknownKeyFor @NonNull @Initialized String PROP_KYP = "kyp";
    public static final @UnknownKeyFor @NonNull @Initialized String PROP_KS = "ks";
    /**
     * Owner read and write only; check600Permissions checks this same mode using its own
     * permission sets.
     */
    public static final @UnknownKeyFor @NonNull @Initialized Set<@UnknownKeyFor @NonNull @Initialized PosixFilePermission> PERMS_600
            = PosixFilePermissions.fromString("rw-------");
    /**
     * Owner read and write plus group read; the mode that createFile and set640Permissions apply
     * on POSIX file systems.
     */
    public static final @UnknownKeyFor @NonNull @Initialized Set<@UnknownKeyFor @NonNull @Initialized PosixFilePermission> PERMS_640
            = PosixFilePermissions.fromString("rw-r-----");
    public static final @UnknownKeyFor @NonNull @Initialized String JASPERSERVER = "jasperserver";

    /**
     * Creates a new file with restricted access; like Files.createFile, it fails if the path
     * already exists. On POSIX the mode is passed as a creation attribute, on ACL systems the list
     * from createAclEntries is passed, and on any other file system the file gets the platform's
     * default access.
     */
    public static @UnknownKeyFor @NonNull @Initialized Path createFile(@UnknownKeyFor @NonNull @Initialized Path path) throws @UnknownKeyFor @NonNull @Initialized IOException {
        FileSystem fileSystem = path.getFileSystem();
        Set<String> supportedAttr = fileSystem.supportedFileAttributeViews();
        if (supportedAttr.contains("posix")) {
            return Files.createFile(path, PosixFilePermissions.asFileAttribute(PERMS_640));
        } else if (supportedAttr.contains("acl")) {
            // The name "acl:acl" tells the provider to use value() as the file's ACL, and value()
            // rebuilds the list through fresh principal lookups on each call.
            FileAttribute<?> permissions = new FileAttribute() {
                public @UnknownKeyFor @NonNull @Initialized List<@UnknownKeyFor @NonNull @Initialized AclEntry> aclEntries() {
                    return createAclEntries(fileSystem);
                }

                @Override
                public @UnknownKeyFor @NonNull @Initialized String name() {
                    return "acl:acl";
                }

                @Override
                public @UnknownKeyFor @NonNull @Initialized Object value() {
                    return aclEntries();
                }
            };
            if (permissions.value() == null) {
                return Files.createFile(path);
            } else {
                return Files.createFile(path, permissions);
            }
        } else {
            return Files.createFile(path);
        }
    }

    /**
     * Unlike createFile, this works on a file that already exists. On ACL systems the whole ACL is
     * replaced by the createAclEntries list, so any earlier entries are dropped. On a file system
     * with neither view it does nothing.
     */
    public static void set640Permissions(@UnknownKeyFor @NonNull @Initialized Path path) throws @UnknownKeyFor @NonNull @Initialized IOException {
        FileSystem fileSystem = path.getFileSystem();
        Set<String> supportedAttr = fileSystem.supportedFileAttributeViews();
        if (supportedAttr.contains("posix")) {
            PosixFileAttributes attr = Files.readAttributes(path, PosixFileAttributes.class);
            attr.permissions().clear();

            // set the permissions to what they should be.
            Files.setPosixFilePermissions(path, PERMS_640);
        } else if (supportedAttr.contains("acl")) {
            AclFileAttributeView aclView = Files.getFileAttributeView(path,
                    AclFileAttributeView.class);
            aclView.setAcl(createAclEntries(fileSystem));
        }
    }

    /**
     * Throws SecurityException unless the file is owner read/write only. If neither POSIX nor ACL
     * is supported, it returns without any check.
     */
    public static void check600Permissions(@UnknownKeyFor @NonNull @Initialized Path path) throws @UnknownKeyFor @NonNull @Initialized Exception {
        FileSystem fileSystem = path.getFileSystem();
        Set<String> supportedAttr = fileSystem.supportedFileAttributeViews();
        if (supportedAttr.contains("posix")) {
            // check that keystore file has 'rw-------' permissions
            PosixFileAttributes keystoreAttrs = fileSystem.provider().readAttributes(
                    path,
                    PosixFileAttributes.class
            );
            EnumSet<PosixFilePermission> ownerPerms = EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE
            );
            EnumSet<PosixFilePermission> unexpectedPerms = EnumSet.of(
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_WRITE,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_WRITE,
                    PosixFilePermission.OTHERS_EXECUTE

            );
            Set<PosixFilePermission> ksPerms = keystoreAttrs.permissions();
            // removeAll returns true when any unexpected bit was present, so "too open" is tested
            // first. For example, rw-r--r-- holds GROUP_READ and fails as too open, while
            // r-------- passes that step but lacks OWNER_WRITE and fails as too restricted.
            if (ksPerms.removeAll(unexpectedPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too open.", path));
            } else if (!ksPerms.containsAll(ownerPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too restricted.", path));
            }
        } else if (supportedAttr.contains("acl")) {
            AclFileAttributeView aclFileAttributes = Files.getFileAttributeView(
                    path,
                    AclFileAttributeView.class
            );
            // The ACL must have exactly one entry, and that entry must belong to the user named by
            // user.name, compared after getPrincipalName removes any prefix.
            if (aclFileAttributes.getAcl().size() != 1 || !getPrincipalName(aclFileAttributes.getAcl().get(0)).equals(System.getProperty("user.name"))) {
                throw new SecurityException(String.format("Incorrect permissions for '%s'.", path));
            }
            HashSet<AclEntryPermission> ksPerms = (HashSet<AclEntryPermission>) aclFileAttributes.getAcl().get(0).permissions();
            EnumSet<AclEntryPermission> ownerPerms = EnumSet.of(
                    AclEntryPermission.READ_DATA,
                    AclEntryPermission.WRITE_DATA,
                    AclEntryPermission.WRITE_ATTRIBUTES,
                    AclEntryPermission.SYNCHRONIZE,
                    AclEntryPermission.READ_ACL,
                    AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.READ_NAMED_ATTRS,
                    AclEntryPermission.DELETE,
                    AclEntryPermission.WRITE_NAMED_ATTRS,
                    AclEntryPermission.APPEND_DATA
            );
            EnumSet<AclEntryPermission> unexpectedPerms = EnumSet.of(
                    AclEntryPermission.EXECUTE
            );
            // On that single entry, EXECUTE counts as too open, and a missing one of the ten owner
            // permissions counts as too restricted.
            if (ksPerms.removeAll(unexpectedPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too open.", path));
            } else if (!ksPerms.containsAll(ownerPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too restricted.", path));
            }
        }
    }

    /**
     * Validates that the file grants no permissions beyond rw-r-----.
     * If failOnTooRestricted is true, the file must also grant at least rw-r-----
     * (on ACL file systems, the full owner permissions).
     */
    public static void check640Permissions(@UnknownKeyFor @NonNull @Initialized Path path, @UnknownKeyFor @NonNull @Initialized boolean failOnTooRestricted) throws @UnknownKeyFor @NonNull @Initialized Exception {
        FileSystem fileSystem = path.getFileSystem();
        Set<String> supportedAttr = fileSystem.supportedFileAttributeViews();
        if (supportedAttr.contains("posix")) {
            // check that keystore file has 'rw-r-----' permissions
            PosixFileAttributes keystoreAttrs = fileSystem.provider().readAttributes(path, PosixFileAttributes.class);
            EnumSet<PosixFilePermission> ownerPerms = EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.GROUP_READ
            );
            EnumSet<PosixFilePermission> unexpectedPerms = EnumSet.of(
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_WRITE,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_WRITE,
                    PosixFilePermission.OTHERS_EXECUTE

            );
            Set<PosixFilePermission> ksPerms = keystoreAttrs.permissions();
            // Same order as the 600 check, but group read is allowed. For example, rw-rw---- fails
            // on GROUP_WRITE. r--r----- passes when failOnTooRestricted is false and fails as too
            // restricted when it is true, because OWNER_WRITE is missing.
            if (ksPerms.removeAll(unexpectedPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too open.", path));
            } else if (failOnTooRestricted && !ksPerms.containsAll(ownerPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too restricted.", path));
            }
        } else if (supportedAttr.contains("acl")) {
            AclFileAttributeView aclFileAttributes = Files.getFileAttributeView(
                    path,
                    AclFileAttributeView.class
            );
            // Unlike the 600 check, extra ACL entries are allowed here (createAclEntries puts the
            // groups' read entries first). Only the running user's entry is examined.
            AclEntry userEntry = aclFileAttributes.getAcl().stream()
                    .filter(entry -> getPrincipalName(entry).equals(System.getProperty("user.name")))
                    .findFirst()
                    .orElseThrow(() -> new SecurityException(String.format("Incorrect permissions for '%s'.", path)));
            // If no entry matches the running user, orElseThrow above has already failed the
            // check, so this entry is always the user's own.
            HashSet<AclEntryPermission> ksPerms = (HashSet<AclEntryPermission>) userEntry.permissions();
            EnumSet<AclEntryPermission> ownerPerms = EnumSet.of(
                    AclEntryPermission.READ_DATA,
                    AclEntryPermission.WRITE_DATA,
                    AclEntryPermission.WRITE_ATTRIBUTES,
                    AclEntryPermission.SYNCHRONIZE,
                    AclEntryPermission.READ_ACL,
                    AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.READ_NAMED_ATTRS,
                    AclEntryPermission.DELETE,
                    AclEntryPermission.WRITE_NAMED_ATTRS,
                    AclEntryPermission.APPEND_DATA
            );
            EnumSet<AclEntryPermission> groupAndOtherPerms = EnumSet.of(
                    AclEntryPermission.READ_DATA,
                    AclEntryPermission.SYNCHRONIZE,
                    AclEntryPermission.READ_ACL,
                    AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.READ_NAMED_ATTRS
            );
            EnumSet<AclEntryPermission> unexpectedPerms = EnumSet.of(
                    AclEntryPermission.EXECUTE
            );
            // Applies the same test as the 600 check to the user's entry only, and skips the "too
            // restricted" step when failOnTooRestricted is false.
            if (ksPerms.removeAll(unexpectedPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too open.", path));
            } else if (failOnTooRestricted && !ksPerms.containsAll(ownerPerms)) {
                throw new SecurityException(String.format("Permissions for '%s' are too restricted.", path));
            }
        }
    }

    /**
     * Returns whether the current process can write the file. It throws only when the file is
     * unreadable and failOnTooRestricted is true. The message text depends on whether POSIX is
     * supported. With failOnTooRestricted false, an unreadable file simply yields its writability.
     */
    public static @UnknownKeyFor @NonNull @Initialized boolean checkPermissions(@UnknownKeyFor @NonNull @Initialized Path path, @UnknownKeyFor @NonNull @Initialized boolean failOnTooRestricted) throws @UnknownKeyFor @NonNull @Initialized KeystoreFilePermissionsException {
        FileSystem fileSystem = path.getFileSystem();
        Set<String> supportedAttr = fileSystem.supportedFileAttributeViews();
        final boolean readable = Files.isReadable(path);
        final boolean writable = Files.isWritable(path);
        if (!readable && failOnTooRestricted) {
            if (supportedAttr.contains("posix")) {
                throw new KeystoreFilePermissionsException(String.format("Current system user is unable to access the '%s'."
                        + " Refer to https://en.wikipedia.org/wiki/Chmod for permissions", path));
            } else {
                throw new KeystoreFilePermissionsException(String.format("Current system user is unable to access the '%s'."
                        + " Refer to https://www.wikihow.com/Change-File-Permissions-on-Windows-7 for permissions", path));
            }
        }
        return writable;
    }

    /**
     * Unchecked, so callers of checkPermissions need not declare or catch it.
     */
    public static class KeystoreFilePermissionsException extends RuntimeException {
        public KeystoreFilePermissionsException(@UnknownKeyFor @NonNull @Initialized String message) {
            super(message);
        }
    }

    /**
     * Builds ALLOW entries in this order: SYSTEM read, LOCAL SERVICE read, the running user
     * read-write, Administrators. Each lookup has its own try, so a principal that cannot be found
     * is logged at info level and left out, and the list can hold anywhere from zero to four
     * entries.
     */
    private static @UnknownKeyFor @NonNull @Initialized List<@UnknownKeyFor @NonNull @Initialized AclEntry> createAclEntries(@UnknownKeyFor @NonNull @Initialized FileSystem fileSystem) {
        List<AclEntry> aclEntryList = new ArrayList<>();
        EnumSet<AclEntryPermission> readPerms = EnumSet.of(
                AclEntryPermission.READ_DATA,
                AclEntryPermission.SYNCHRONIZE,
                AclEntryPermission.READ_ACL,
                AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.READ_NAMED_ATTRS
        );
        EnumSet<AclEntryPermission> readWritePerms = EnumSet.of(
                AclEntryPermission.READ_DATA,
                AclEntryPermission.WRITE_DATA,
                AclEntryPermission.WRITE_ATTRIBUTES,
                AclEntryPermission.SYNCHRONIZE,
                AclEntryPermission.READ_ACL,
                AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.READ_NAMED_ATTRS,
                AclEntryPermission.DELETE,
                AclEntryPermission.WRITE_NAMED_ATTRS,
                AclEntryPermission.APPEND_DATA
        );

        UserPrincipalLookupService lookupService = fileSystem.getUserPrincipalLookupService();
        try {
            GroupPrincipal system = lookupService.lookupPrincipalByGroupName("SYSTEM");
            aclEntryList.add(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(readPerms)
                    .setPrincipal(system)
                    .build());
        } catch (IOException e) {
            LOGGER.info("Failed to retrieve user principal of '"
                    + "SYSTEM" + "'");
        }

        try {
            GroupPrincipal localService = lookupService.lookupPrincipalByGroupName("LOCAL SERVICE");
            aclEntryList.add(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(readPerms)
                    .setPrincipal(localService)
                    .build());
        } catch (IOException e) {
            LOGGER.info("Failed to retrieve user principal of '"
                    + "LOCAL SERVICE" + "'");
        }

        // Administrators get read-only access when the user's read-write entry was added. If the
        // user lookup fails, they get read-write instead, so the list still carries a read-write
        // grant whenever the Administrators lookup succeeds.
        EnumSet<AclEntryPermission> adminPerms;
        try {
            UserPrincipal user = lookupService.lookupPrincipalByName(System.getProperty("user.name"));
            aclEntryList.add(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(readWritePerms)
                    .setPrincipal(user)
                    .build());
            adminPerms = readPerms;
        } catch (IOException e) {
            adminPerms = readWritePerms;
            LOGGER.info("Failed to retrieve user principal of '"
                    + System.getProperty("user.name") + "'");
        }

        try {
            GroupPrincipal administrators= lookupService.lookupPrincipalByGroupName("Administrators");
            aclEntryList.add(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(adminPerms)
                    .setPrincipal(administrators)
                    .build());
        } catch (IOException e) {
            LOGGER.info("Failed to retrieve user principal of '"
                    + "Administrators" + "'");
        }
        return aclEntryList;
    }

    /**
     * Builds an X.509 version 1 certificate with no extensions and the same X.500 name, for
     * example "CN=server", as both issuer and subject, so it is self-signed by the given key pair.
     * Any failure after the name check is logged and rethrown wrapped in a RuntimeException.
     */
    public static @UnknownKeyFor @NonNull @Initialized Certificate createCertificate(@NonNull @UnknownKeyFor @Initialized KeyPair keyPair,
                                                                                     @NonNull @UnknownKeyFor @Initialized CertificateX509DirName dirName,
                                                                                     @NonNull @UnknownKeyFor @Initialized CertificateSignatureAlgorithm alg) {
        final String name = dirName.value();
        if (name == null) {
            throw new RuntimeException("X.500 Name is not specified");
        }
        try {
            // The serial number is the absolute value of a random int, so it is at most 2^31-1. An
            // unavailable PRNG algorithm throws here and is caught by the wrapper below.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            BigInteger serialNumber = BigInteger.valueOf(Math.abs(random.nextInt()));

            // Backdate the certificate by one day.
            final ZonedDateTime currentTime = ZonedDateTime.now(ZoneOffset.UTC);
            // Both ends come from one UTC timestamp, giving a validity window from one day before
            // creation to ten years after it.
            final Instant notBefore = currentTime.minusDays(1L)
                    .toInstant();

            final Instant expiresAfter = currentTime.plusYears(10L) // 10 years
                    .toInstant();
            final X509v1CertificateBuilder builder = new JcaX509v1CertificateBuilder(
                    new X500Name(name), // name of signer
                    serialNumber, // random number
                    Date.from(notBefore),
                    Date.from(expiresAfter),
                    new X500Name(name), // name of receiver
                    keyPair.getPublic()
            );
            final ContentSigner signer = jcaCreateSigner(keyPair.getPrivate(), alg);
            final X509CertificateHolder certHolder = builder.build(signer);
            // The "BC" provider must already be registered with the JCA; otherwise this call
            // throws, and the exception is wrapped below.
            return new JcaX509CertificateConverter().setProvider("BC")
                    .getCertificate(certHolder);
        } catch (Exception e) {
            final String message = "Error creating certificate.";
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Passes the algorithm name (for example "SHA256withRSA") to a JCA signer builder bound to the
     * "BC" provider. The private key's type must suit that algorithm. A null algorithm fails
     * before the try block, so that error is not wrapped.
     */
    public static @UnknownKeyFor @NonNull @Initialized ContentSigner jcaCreateSigner(@UnknownKeyFor @NonNull @Initialized PrivateKey privateKey,
                                                                                     @UnknownKeyFor @NonNull @Initialized CertificateSignatureAlgorithm alg) {
        final String algorithm = alg.value();
        if (algorithm == null) {
            throw new RuntimeException("Failed to build content signer. Algorithm is not specified.");
        }
        try {
            return new JcaContentSignerBuilder(algorithm).setProvider("BC")
                    .build(privateKey);
        } catch (Exception e) {
            throw new RuntimeException("Failed to build content signer.", e);
        }
    }

    /**
     * Uses the lightweight BC API with no JCA provider. It resolves the signature identifier from
     * the name and the digest identifier from that, then rebuilds the key from its encoded form.
     * Because the builder is the RSA one, the key and algorithm must be RSA.
     */
    public static @UnknownKeyFor @NonNull @Initialized ContentSigner bcCreateSigner(@NonNull @UnknownKeyFor @Initialized PrivateKey privateKey,
                                                                                    @NonNull @UnknownKeyFor @Initialized CertificateSignatureAlgorithm alg) {
        final String algorithm = alg.value();
        if (algorithm == null) {
            throw new RuntimeException("Failed to build content signer. Algorithm is not specified.");
        }
        try {
            final AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
            final AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            final AsymmetricKeyParameter asymmetricKey = PrivateKeyFactory.createKey(privateKey.getEncoded());
            return new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(asymmetricKey);
        } catch (Exception e) {
            throw new RuntimeException("Failed to build content signer.", e);
        }
    }

    /**
     * Turns a hex string into bytes, first padding odd lengths with a leading zero. For example,
     * "abc" becomes "0abc", splits into "0a" and "bc", and yields {10, -68}. An empty string
     * splits into one empty token, which parseInt rejects, as it does any non-hex character.
     */
    public static @UnknownKeyFor @NonNull @Initialized byte @UnknownKeyFor @NonNull @Initialized [] convertStringToByteArray(@UnknownKeyFor @NonNull @Initialized String hexStr) {
        hexStr = (hexStr.length() % 2 != 0) ? "0" + hexStr : hexStr;
        // The \G lookbehind splits after every second character, counting from the end of the
        // previous match.
        String[] strArr = hexStr.split("(?<=\\G.{2})");
        byte[] byteArr = new byte[strArr.length];

        for (int k = 0; k < strArr.length; k++) {
            byteArr[k] = (byte) Integer.parseInt(strArr[k], 16);
        }
        return byteArr;
    }

    /**
     * Formatter prints a negative Byte with %x as its unsigned value, and the space padding is
     * turned into zeros. For example, 5 gives "05" and -1 gives "ff". The output is lowercase and
     * reads back through convertStringToByteArray.
     */
    public static @UnknownKeyFor @NonNull @Initialized String printByteArrAsHexString(@UnknownKeyFor @NonNull @Initialized byte @UnknownKeyFor @NonNull @Initialized [] bytes) {
        StringBuffer buff = new StringBuffer();
        for (byte b : bytes) {
            buff.append(String.format("%2x", b)
                    .replace(" ", "0"));
        }
        return buff.toString();
    }

    /**
     * Removes a "DOMAIN" + separator prefix, so with "\" as the separator, "HOST\svc" gives "svc".
     * Only the segment after the first separator is kept. A name without the separator is returned
     * unchanged.
     */
    private static @UnknownKeyFor @NonNull @Initialized String getPrincipalName(@UnknownKeyFor @NonNull @Initialized AclEntry aclEntry) {
        String uName = aclEntry.principal().getName();
        return (uName.contains(System.getProperty("file.separator"))
                ? uName.split(Pattern.quote(System.getProperty("file.separator")))[1]
                : uName);
    }

    /**
     * Masks each byte to 0..255 and writes it as "0x%02x ". For example, {1, -1} gives "0x01
     * 0xff", and an empty array gives "". parse(String) reads this format back.
     */
    public static @UnknownKeyFor @NonNull @Initialized String stringify(@UnknownKeyFor @NonNull @Initialized byte @UnknownKeyFor @NonNull @Initialized [] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("0x%02x ", b & 0xFF));
        }

        // remove trailing space
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Null or empty input gives an empty array. Otherwise the text is split on runs of whitespace
     * and each token is decoded by the array overload.
     */
    public static @UnknownKeyFor @NonNull @Initialized byte @UnknownKeyFor @NonNull @Initialized [] parse(@UnknownKeyFor @NonNull @Initialized String stringOfSpaceSeparatedHex) {
        if (stringOfSpaceSeparatedHex == null || stringOfSpaceSeparatedHex.isEmpty()) {
            return new byte[0];
        }
        String[] hexValues = stringOfSpaceSeparatedHex.split("\\s+");
        return parse(hexValues);
    }

    /**
     * Integer.decode accepts 0x, 0X and # hexadecimal, octal with a leading zero, and plain
     * decimal. byteValue keeps the low 8 bits, so "0xff" becomes 255 and then -1, and "256"
     * becomes 0. Any token that does not decode throws NumberFormatException.
     */
    public static @UnknownKeyFor @NonNull @Initialized byte @UnknownKeyFor @NonNull @Initialized [] parse(@UnknownKeyFor @NonNull @Initialized String @UnknownKeyFor @NonNull @Initialized [] hexValues) {
        if (hexValues.length == 0) {
            return new byte[0];
        }
        final int length = hexValues.length;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = Integer.decode(hexValues[i])
                    .byteValue();
        }
        return bytes;
    }
}
