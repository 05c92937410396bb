/*
 * Installs a bundled list of client mods, shaderpacks and resourcepacks into a game run directory,
 * and skips all work once a marker file shows a previous install finished there. ensure reads and
 * validates the manifest through loadEntries, downloads each missing file into a staging folder
 * with download, and checks it with hashMatches. Only after every needed file has passed does it
 * move them into place and write the marker. A file already present under the same name is
 * accepted only if its SHA-512 matches; otherwise the whole install is abandoned. Every failure is
 * logged and swallowed, so ensure can be called on each launch.
 */
package org.caltatia.hmcl.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.caltatia.hmcl.util.logging.Logger;

final class MyMineClientPacks {
    /**
     * Its presence as a regular file in the run directory is the sole signal that a previous call
     * published every entry.
     */
    static final String MARKER = ".mymine-26.3-client-pack-v1";
    private static final String MANIFEST = "/mymine-client-files.tsv";
    /**
     * 128L << 20 is 134,217,728 bytes (128 MiB); download aborts any response that grows past
     * this.
     */
    private static final long MAX_FILE = 128L << 20;
    /**
     * The only values accepted in the first manifest column, which also become the subfolder of
     * the run directory that an entry is written to.
     */
    private static final List<String> FOLDERS = List.of("mods", "shaderpacks", "resourcepacks");

    private MyMineClientPacks() {
    }

    static void ensure(Path runDirectory) {
        // Only the value false, in any letter case, disables the step; an absent property defaults
        // to true.
        if ("false".equalsIgnoreCase(System.getProperty("mymine.client.packs", "true"))) {
            return;
        }
        Path marker = runDirectory.resolve(MARKER);
        if (Files.isRegularFile(marker)) {
            return;
        }

        // Downloads land here first so that a partly written or unverified file never appears in
        // the destination folders.
        Path staged = runDirectory.resolve(".mymine-client-pack-stage");
        // Records only files that were actually downloaded, so the finally block deletes just
        // those; after a successful move the path is gone and deleteIfExists does nothing.
        List<Path> temporaryFiles = new ArrayList<>();
        try {
            List<Entry> entries = loadEntries();
            Files.createDirectories(staged);
            for (Entry entry : entries) {
                Path destination = entry.destination(runDirectory);
                if (Files.exists(destination)) {
                    // User-managed contents win; only stage files that are
                    // missing.  A file with the same name is accepted only if
                    // it is byte-for-byte the file shipped by MyMine.
                    if (!hashMatches(destination, entry.sha512)) {
                        // Throwing here aborts before the publication loop, so no new file is
                        // placed and the marker is not written.
                        throw new IOException("Conflicting user file " + destination);
                    }
                    continue;
                }
                Path temp = staged.resolve(entry.file);
                // Files.newOutputStream truncates any leftover staged file of the same name.
                download(entry.url, temp);
                temporaryFiles.add(temp);
                if (!hashMatches(temp, entry.sha512)) {
                    throw new IOException("SHA-512 mismatch for " + entry.file);
                }
            }

            // Publication is deliberately performed only after every newly
            // needed file has been downloaded and verified.
            for (Entry entry : entries) {
                Path destination = entry.destination(runDirectory);
                // Files that already existed were hash-checked in the first pass, so only freshly
                // staged downloads are moved.
                if (Files.exists(destination)) {
                    continue;
                }
                Files.createDirectories(destination.getParent());
                Path temp = staged.resolve(entry.file);
                try {
                    // Without REPLACE_EXISTING the move fails if the destination appeared
                    // meanwhile, and that error ends in the catch below like any other failure.
                    Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, destination);
                }
            }
            // Written last, so the marker exists only when every entry is in place.
            Files.writeString(marker, "MyMine 26.3 client packs v1\n", StandardCharsets.UTF_8);
            Logger.LOG.info("MyMine client mods, shaderpacks and resourcepacks are available.");
        } catch (Exception e) {
            // The launch continues even when the downloads fail.  The marker
            // remains absent, allowing a later launch to retry.
            Logger.LOG.warning("MyMine client packs could not be downloaded; launch continues", e);
        } finally {
            for (Path path : temporaryFiles) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    Logger.LOG.warning("Cannot remove temporary MyMine client download " + path, e);
                }
            }
            try {
                // A non-empty directory cannot be deleted; that error is ignored and the folder
                // stays for the next attempt.
                Files.deleteIfExists(staged);
            } catch (IOException ignored) {
            }
        }
    }

    private static List<Entry> loadEntries() throws IOException {
        try (InputStream input = MyMineClientPacks.class.getResourceAsStream(MANIFEST)) {
            if (input == null) {
                throw new IOException("Missing bundled " + MANIFEST);
            }
            String manifest = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            List<Entry> entries = new ArrayList<>();
            // \R matches any line break, so manifests with Windows or Unix line endings parse
            // alike.
            for (String line : manifest.split("\\R")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a line ending in an empty column
                // still splits into four fields and is then rejected by the later checks.
                String[] fields = line.split("\\t", -1);
                if (fields.length != 4 || !FOLDERS.contains(fields[0])) {
                    throw new IOException("Invalid MyMine manifest line: " + line);
                }
                String file = fields[1];
                // The name must be a single path segment ending in .jar or .zip, so resolving it
                // against the folder cannot leave that folder.
                if (file.isBlank() || file.contains("/") || file.contains("\\") || file.equals("..") || file.equals(".")
                        || !(file.endsWith(".jar") || file.endsWith(".zip"))) {
                    throw new IOException("Unsafe MyMine filename " + file);
                }
                URI uri = URI.create(fields[2]);
                if (!"https".equals(uri.getScheme()) || !"cdn.modrinth.com".equals(uri.getHost())) {
                    throw new IOException("Unexpected MyMine download URL " + uri);
                }
                // 128 hex characters are 512 bits at 4 bits each, the length of a SHA-512 digest.
                if (!fields[3].matches("[a-fA-F0-9]{128}")) {
                    throw new IOException("Invalid SHA-512 for " + file);
                }
                entries.add(new Entry(fields[0], file, fields[2], fields[3]));
            }
            // Rejecting an empty manifest keeps the marker from being written when nothing was
            // installed.
            if (entries.isEmpty()) {
                throw new IOException("Empty MyMine client pack");
            }
            return entries;
        }
    }

    private static void download(String url, Path target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx reply fails the HTTP 200 check below.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download HTTP " + connection.getResponseCode() + " for " + target.getFileName());
            }
            try (InputStream input = connection.getInputStream(); OutputStream output = Files.newOutputStream(target)) {
                byte[] buffer = new byte[1 << 16];
                long total = 0;
                int size;
                while ((size = input.read(buffer)) != -1) {
                    total += size;
                    // The total is checked before writing, so a chunk that would pass the limit is
                    // never written; with 64 KiB reads, the 2,049th full chunk is the first over
                    // 128 MiB.
                    if (total > MAX_FILE) {
                        throw new IOException("MyMine download too large: " + target);
                    }
                    output.write(buffer, 0, size);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean hashMatches(Path file, String expected) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = input.read(buffer)) != -1) {
                sha.update(buffer, 0, read);
            }
        }
        // HexFormat.of() yields lowercase hex, and the case-insensitive compare lets the manifest
        // use upper or mixed case.
        return HexFormat.of().formatHex(sha.digest()).equalsIgnoreCase(expected);
    }

    /**
     * One validated manifest line; destination resolves run directory, folder and file, for
     * example run/mods/name.jar.
     */
    private record Entry(String folder, String file, String url, String sha512) {
        Path destination(Path runDirectory) {
            return runDirectory.resolve(folder).resolve(file);
        }
    }
}
