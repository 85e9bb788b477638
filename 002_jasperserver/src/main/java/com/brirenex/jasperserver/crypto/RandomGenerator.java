package com.brirenex.jasperserver.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RandomGenerator {

    private static final Logger LOG = LogManager.getLogger(RandomGenerator.class);
    private static SecureRandom random; //TODO: review DRBG mechanism based

    static {
        try{
            // A failure to obtain the generator is thrown as Error from the static initializer, so
            // the class cannot be loaded at all.
            random = SecureRandom.getInstance("SHA1PRNG");
            // Seeding before first use replaces the generator's self-seeding with 32 bytes from
            // the system seed source.
            random.setSeed(SecureRandom.getSeed(32));
        }catch(NoSuchAlgorithmException e){
            throw new Error("'SHA1PRNG' Random Number Generator (RNG) algorithm is not configured.");
        }
    }

    /**
     * These characters are left out of generated strings because they carry meaning in property
     * files, for example separators and escapes.
     */
    public static final String EXCLUDES = ",/\"'=\\:;-"; //TODO: ugly stuff if the fieldKey becomes part of the value such as a password

    public static String randomAscii(int min){

        // The length is min plus 0 to 9, for example min 8 gives 8 to 17 characters.
        byte[] pwdBytes = new byte[(int) (Math.random() * 10 + min)];
        StringBuilder pwdBuf = new StringBuilder(pwdBytes.length);

        while(pwdBuf.length() < pwdBytes.length) {
            random.nextBytes(pwdBytes);
            //TODO: can be improved by accepting exclusion char set as an argument
            for (byte pwdByte : pwdBytes) {
                // Maps each byte into printable ASCII 33 to 126; for example -5 % 94 is -5, giving
                // abs 5 plus 33, which is '&'.
                char c = (char) ((Math.abs(pwdByte % 94) + 33));
                if (EXCLUDES.indexOf(c) == -1) pwdBuf.append(c);
                // Stops mid-buffer once the length is reached; the outer loop refills when
                // excluded characters leave the string short.
                if (pwdBuf.length() == pwdBytes.length) break;
            }
        }
        return pwdBuf.toString();
    }

    public static byte[] randomIV(int blockSize){
        byte[] ivBytes = new byte[blockSize];
        random.nextBytes(ivBytes);
        return ivBytes;
    }
}
