/*
 * Stores the list of AccountRecord objects as one pretty-printed JSON array at a single path,
 * using Jackson. loadAll reads the whole file and saveAll rewrites it in full, so callers load the
 * list, change it in memory and save it back. findByEmail searches a list the caller already
 * holds, not the file.
 */
package com.selvavia.syncgooglephoto.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class AccountStore {

    private final Path accountsPath;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public AccountStore(Path accountsPath) {
        this.accountsPath = accountsPath;
    }

    public Path getAccountsPath() {
        return accountsPath;
    }

    /**
     * A missing file gives an empty, mutable list rather than an error, so a first run starts with
     * no accounts.
     */
    public List<AccountRecord> loadAll() {
        if (!Files.exists(accountsPath)) {
            return new ArrayList<>();
        }
        try (InputStream input = Files.newInputStream(accountsPath)) {
            List<AccountRecord> accounts = objectMapper.readValue(
                input,
                new TypeReference<List<AccountRecord>>() {
                }
            );
            // A JSON null literal makes Jackson return null; either way the caller gets its own
            // mutable ArrayList.
            return accounts == null ? new ArrayList<>() : new ArrayList<>(accounts);
        } catch (IOException e) {
            throw new IllegalStateException("Impossible de lire les comptes", e);
        }
    }

    /**
     * Files.newOutputStream with no options creates or truncates, so the previous content is
     * replaced entirely; read and write errors both surface as unchecked IllegalStateException.
     */
    public void saveAll(List<AccountRecord> accounts) {
        try {
            Files.createDirectories(accountsPath.getParent());
            try (OutputStream output = Files.newOutputStream(accountsPath)) {
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(output, accounts);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Impossible de sauvegarder les comptes", e);
        }
    }

    /**
     * Matching ignores case and skips records without an email; a null email argument matches
     * nothing, because equalsIgnoreCase(null) is false.
     */
    public Optional<AccountRecord> findByEmail(List<AccountRecord> accounts, String email) {
        return accounts.stream()
            .filter(account -> account.getEmail() != null && account.getEmail().equalsIgnoreCase(email))
            .findFirst();
    }
}
