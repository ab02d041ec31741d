/*
 * Encrypts and decrypts short strings with AES-GCM under a single key, which is read from the key
 * file or generated into it on first use and then kept in memory. encrypt puts a fresh random
 * 12-byte IV in front of the ciphertext and Base64-encodes the result. decrypt splits the decoded
 * bytes at offset 12 to rebuild the GCM parameters. Both methods return an empty string for empty
 * input and for any failure, so callers never get exceptions.
 */
package fr.selvavia.mail.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chiffrement AES-GCM des mots de passe et des clés de config.properties.
 * La clé aléatoire est créée dans secret.key à la première utilisation.
 * Valeur chiffrée : Base64(IV de 12 octets + texte chiffré).
 */
final class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path keyFile;
    private SecretKey key;

    Crypto(Path keyFile) {
        this.keyFile = keyFile;
    }

    /**
     * Synchronized so that two first calls at the same time cannot each generate and write a
     * different key. Every later call returns the cached instance without touching the file.
     */
    private synchronized SecretKey key() throws Exception {
        if (key == null) {
            if (Files.exists(keyFile)) {
                key = new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
            } else {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                // A 256-bit key, so the file holds 32 raw bytes, which the other branch reads back
                // unchanged.
                g.init(256);
                key = g.generateKey();
                Files.createDirectories(keyFile.getParent());
                Files.write(keyFile, key.getEncoded());
            }
        }
        return key;
    }

    /** "" reste "" ; sinon Base64(IV + chiffré). */
    String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            // A new random IV is drawn on every call, because GCM under one key must not reuse an
            // IV.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            System.err.println("Chiffrement impossible : " + e);
            return "";
        }
    }

    /** Une valeur vide ou indéchiffrable se lit "". */
    String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            byte[] all = Base64.getDecoder().decode(stored);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is checked in doFinal, so an altered value or a different key throws
            // there, and the catch turns that into "".
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
