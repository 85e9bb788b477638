/*
 * Lists the built-in encryption configurations, one enum constant per key alias, each holding an
 * EncConf built when the enum is initialized. find resolves a configuration id ignoring case
 * through a lazily built map from lower-cased id to EncConf. The KeyAlias overload derives the id
 * from the alias. Aliases holds the alias names the constants use.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.RandomGenerator;
import com.brirenex.jasperserver.crypto.properties.EncBlockSize;
import com.brirenex.jasperserver.crypto.properties.EncTransformation;
import com.brirenex.jasperserver.crypto.properties.KeyAlgorithm;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;
import com.brirenex.jasperserver.crypto.properties.KeyPasswd;
import com.brirenex.jasperserver.crypto.properties.KeySize;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum Defaults {
    /**
     * Unlike the other constants, the build key sets every property explicitly. Its password comes
     * from RandomGenerator.randomAscii(20) when the enum is initialized. It uses AES with key size
     * 128, the transformation AES/CBC/PKCS5Padding and block size 16.
     */
    BuildEnc(EncConf.AES(Aliases.BUILD)
            .passwd(new KeyPasswd("build.key.pwd", RandomGenerator.randomAscii(20)))
            .keyAlgorithm(new KeyAlgorithm("build.key.algo", "AES"))
            .keySize(new KeySize("build.key.size", 128))
            .encTransformation(new EncTransformation("enc.transformation", "AES/CBC/PKCS5Padding"))
            .encBlockSize(new EncBlockSize("enc.block.size", 16)).build()),
    ImportExportEnc(EncConf.AES(Aliases.IMPORT_EXPORT).build()),
    @Deprecated DeprecatedImportExportEnc(EncConf.aesWithLegacyIv(Aliases.DEPRECATED_IMPORT_EXPORT).build()),
    DiagnosticDataEnc(EncConf.aesWithRandomIv(Aliases.DIAGNOSTIC).build()),
    PasswordEncoderEnc(EncConf.AES(Aliases.PASSWORD).build()),
    @Deprecated DeprecatedPasswordEncoderEnc(EncConf.desEde(Aliases.DEPRECATED_PASSWORD).build()),
    @Deprecated HttpParameterEnc(EncConf.rsa2048Oaep(Aliases.HTTP_PARAMETER).build()),
    @Deprecated DeprecatedHttpParameterEnc(EncConf.rsa1024NoPadding(Aliases.DEPRECATED_HTTP_PARAMETER).build());

    private @NonNull EncConf conf;
    /**
     * Built on the first find call and reused afterwards.
     */
    static @NonNull Map<String,EncConf> confsById;

    Defaults(@NonNull EncConf conf){
        this.conf=conf;
    }
    public @NonNull EncConf value(){ return this.conf; }

    public @NonNull String getConfId(){return value().getConfId(); }

    public static @NonNull Optional<EncConf> find(@NonNull String confId){
        if(confsById==null) {
            // toMap throws IllegalStateException if two configurations' ids differ only in case,
            // so ids must stay unique ignoring case.
            confsById= Arrays.stream(values()).map(Defaults::value).collect(Collectors.toMap(conf -> conf.getConfId().toLowerCase(), Function.identity()));
        }

        // Both sides are lower-cased, so ids differing only in case find the same entry; an
        // unknown id gives an empty Optional.
        return Optional.ofNullable(confsById.get(confId.toLowerCase()));
    }

    public static @NonNull Optional<EncConf> find(@NonNull KeyAlias alias){
        // The conf id is the alias key without its ".keyalias" suffix.
        return find(alias.confId());
    }

    public static class Aliases {
        public static final @NonNull KeyAlias BUILD = new KeyAlias("buildSecret");
        public static final @NonNull KeyAlias IMPORT_EXPORT = new KeyAlias("importExportEncSecret");
        public static final @NonNull KeyAlias DEPRECATED_IMPORT_EXPORT = new KeyAlias("deprecatedImportExportEncSecret");
        public static final @NonNull KeyAlias DIAGNOSTIC = new KeyAlias("diagnosticDataEncSecret");
        public static final @NonNull KeyAlias PASSWORD = new KeyAlias("passwordEncSecret");
        public static final @NonNull KeyAlias DEPRECATED_PASSWORD = new KeyAlias("deprecatedPasswordEncSecret");
        public static final @NonNull KeyAlias HTTP_PARAMETER = new KeyAlias("httpParameterEncSecret");
        public static final @NonNull KeyAlias DEPRECATED_HTTP_PARAMETER = new KeyAlias("deprecatedHttpParameterEncSecret");
    }
}
