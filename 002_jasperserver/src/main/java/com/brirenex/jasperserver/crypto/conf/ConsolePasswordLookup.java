/*
 * Answers configuration interpolation lookups by prompting for a password, using the lookup key as
 * the prompt text. Each answer is cached by that key, so a repeated variable prompts only once. An
 * optional encoder transforms the input before it is cached and returned. Prompts use the system
 * console with echo off when one exists; otherwise the prompt goes to standard output and the line
 * is read from standard input.
 */
package com.brirenex.jasperserver.crypto.conf;

import java.io.Console;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.configuration2.interpol.Lookup;
import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ConsolePasswordLookup implements Lookup {
    private @NonNull Map<String, String> passwords;
    @NotOnlyInitialized
    private @Nullable ConfigurationEncoder configurationEncoder;
    // One scanner for all prompts: a scanner reads ahead, so the next prompt's line stays in it.
    private @Nullable Scanner scanner;

    public ConsolePasswordLookup(){
        this.passwords= Collections.synchronizedMap(new HashMap<>());
    }

    public void setConfigurationEncoder(@NonNull ConfigurationEncoder encoder){
        this.configurationEncoder= encoder;
    }

    @Override
    public Object lookup(@NonNull String message){
        final String passwd;

        // A cached answer is returned as stored, already encoded.
        if((passwd = this.passwords.get(message))!=null){
            return passwd;
        }else{
            String input = requestPassword(message);
            // The encoded form, not the typed text, is what gets cached.
            if (this.configurationEncoder != null) {
                input = this.configurationEncoder.encode(input);
            }

            this.passwords.put(message, input);

            return input;
        }
    }

    public @NonNull String requestPassword(@NonNull String message) {
        final Console console = System.console();
        final String input;
        if (console != null) {
            input = new String(console.readPassword(message));
        } else {
            System.out.print(message);
            if (scanner == null) {
                scanner = new Scanner(System.in);
            }
            // When standard input is exhausted the password is the empty string.
            input =  scanner.hasNextLine() ? scanner.nextLine() : "";
        }
        return input;
    }
}
