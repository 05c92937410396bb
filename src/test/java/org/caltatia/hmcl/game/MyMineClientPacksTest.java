/*
 * Exercises the client-pack installer end to end. A local HTTPS server from ModrinthCdn serves the
 * files placed under served/data. Each test writes a tab-separated manifest of folder, filename,
 * URL and SHA-512 into the test classes' location, runs ensure or the launcher's main against a
 * run directory, and then inspects what landed there and what was logged. The server, the served
 * folder and the manifest path are shared by all tests, so each test rewrites the manifest before
 * calling ensure. Results are judged by the marker file, the published folders and the absence of
 * the staging folder.
 */
package org.caltatia.hmcl.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import stubs.ModrinthCdn;

/**
 * Runs against the Modrinth CDN stand-in in stubs/; each test's manifest is put ahead of the bundled
 * one on the class path.
 */
class MyMineClientPacksTest {
    /**
     * Static so that it outlives single tests: the server started once in startCdn keeps serving
     * this folder, and files written by serve stay there for later tests.
     */
    @TempDir
    static Path served;
    private static HttpsServer cdn;
    private static Path manifest;

    /**
     * Fresh for each test, so a marker or folder left by one test never makes another one skip.
     */
    @TempDir
    Path run;

    @BeforeAll
    static void startCdn() throws Exception {
        // Port 0 lets the server pick a free port, which url reads back.
        cdn = ModrinthCdn.start(served, 0);
        manifest = Path.of(MyMineClientPacksTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("mymine-client-files.tsv");
    }

    @AfterAll
    static void stopCdn() throws Exception {
        cdn.stop(0);
        // Removes the test manifest so that it does not stay in the class output after the run.
        Files.deleteIfExists(manifest);
    }

    @Test
    void launchInstallsEveryFolder() throws Exception {
        byte[] mod = serve("mod.jar", "mod"), shader = serve("shader.zip", "shader"), pack = serve("pack.zip", "pack");
        // The leading '#' line expects comment lines in the manifest to be ignored.
        manifest("# folder\tfilename\tURL\tSHA-512", line("mods", "mod.jar", mod), line("shaderpacks", "shader.zip", shader),
                line("resourcepacks", "pack.zip", pack));

        MyMineLauncher.main(new String[] {run.toString()});

        assertArrayEquals(mod, Files.readAllBytes(run.resolve("mods/mod.jar")));
        assertArrayEquals(shader, Files.readAllBytes(run.resolve("shaderpacks/shader.zip")));
        assertArrayEquals(pack, Files.readAllBytes(run.resolve("resourcepacks/pack.zip")));
        assertTrue(Files.isRegularFile(run.resolve(MyMineClientPacks.MARKER)));
        // The staging folder must be gone once all three files are published.
        assertFalse(Files.exists(run.resolve(".mymine-client-pack-stage")));
    }

    @Test
    void markerOrSwitchSkips() throws Exception {
        manifest(line("mods", "skipped.jar", serve("skipped.jar", "skipped")));
        // An empty marker file is enough to make ensure skip, so no mods folder appears even
        // though the manifest names a servable file.
        Files.writeString(run.resolve(MyMineClientPacks.MARKER), "");
        ensure(run);
        assertFalse(Files.exists(run.resolve("mods")));

        Path switchedOff = run.resolve("switched-off");
        System.setProperty("mymine.client.packs", "false");
        try {
            ensure(switchedOff);
        } finally {
            System.clearProperty("mymine.client.packs");
        }
        // With the switch set to false, ensure must not even create the run directory.
        assertFalse(Files.exists(switchedOff));
    }

    @Test
    void failedFilePublishesNothingUntilFixed() throws Exception {
        String good = line("mods", "good.jar", serve("good.jar", "good"));
        serve("tampered.zip", "tampered");
        // The served bytes differ from the hashed ones, so the download fails its SHA-512 check,
        // and the good file must not be published on its own.
        manifest(good, line("shaderpacks", "tampered.zip", "shipped".getBytes(StandardCharsets.UTF_8)));
        assertNothingPublished(run);
        // Overwriting the served file makes the hash match, and the next ensure on the same run
        // directory installs both files.
        serve("tampered.zip", "shipped");
        assertInstalled(run, "mods/good.jar", "shaderpacks/tampered.zip");

        Path second = run.resolve("second");
        byte[] missing = "missing".getBytes(StandardCharsets.UTF_8);
        manifest(good, line("resourcepacks", "missing.zip", missing));
        // missing.zip is not served yet, so the server answers 404 and again nothing is published.
        assertNothingPublished(second);
        serve("missing.zip", "missing");
        assertInstalled(second, "mods/good.jar", "resourcepacks/missing.zip");
    }

    @Test
    void userFileKeptOnlyWhenIdentical() throws Exception {
        // Not served: a file already in place must not be downloaded again.
        byte[] shipped = "user".getBytes(StandardCharsets.UTF_8);
        manifest(line("mods", "user.jar", shipped));
        Files.createDirectories(run.resolve("mods"));
        Files.write(run.resolve("mods/user.jar"), shipped);
        // Only the identical local copy can satisfy ensure here, since any download of user.jar
        // would get a 404.
        ensure(run);
        assertTrue(Files.isRegularFile(run.resolve(MyMineClientPacks.MARKER)));

        Path changed = run.resolve("changed");
        Files.createDirectories(changed.resolve("mods"));
        Files.writeString(changed.resolve("mods/user.jar"), "changed");
        // A differing file stops the install with a log message, leaves no marker and keeps the
        // user's bytes.
        assertTrue(ensure(changed).contains("Conflicting user file"));
        assertFalse(Files.exists(changed.resolve(MyMineClientPacks.MARKER)));
        assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(changed.resolve("mods/user.jar")));
    }

    @Test
    void manifestBreakingARuleWritesNoMarker() throws Exception {
        byte[] bytes = serve("rule.jar", "rule");
        String url = url("rule.jar"), hash = sha512(bytes);
        // Each key breaks one rule: the folder config, a path inside the filename, a .txt name,
        // plain http, a host other than the CDN, a 127-character hash, and a manifest with only a
        // comment line.
        Map<String, String> cases = Map.of(
                "config\trule.jar\t" + url + "\t" + hash, "Invalid MyMine manifest line",
                "mods\tsub/rule.jar\t" + url + "\t" + hash, "Unsafe MyMine filename",
                "mods\trule.txt\t" + url + "\t" + hash, "Unsafe MyMine filename",
                "mods\trule.jar\t" + url.replace("https:", "http:") + "\t" + hash, "Unexpected MyMine download URL",
                "mods\trule.jar\thttps://example.org/data/rule.jar\t" + hash, "Unexpected MyMine download URL",
                "mods\trule.jar\t" + url + "\t" + hash.substring(1), "Invalid SHA-512",
                "# no entries", "Empty MyMine client pack");
        // Map.of has no fixed order and all cases share one run directory, which works only
        // because no case may leave a marker that would make the following cases skip.
        for (Map.Entry<String, String> rule : cases.entrySet()) {
            manifest(rule.getKey());
            // The manifest line is the assertion message, so a failure names its case.
            assertTrue(ensure(run).contains(rule.getValue()), rule.getKey());
            assertFalse(Files.exists(run.resolve(MyMineClientPacks.MARKER)), rule.getKey());
        }
    }

    private static void assertNothingPublished(Path runDirectory) throws Exception {
        ensure(runDirectory);
        // Checking the folder, not just a file, shows the valid file was not published either.
        assertFalse(Files.exists(runDirectory.resolve("mods")));
        assertFalse(Files.exists(runDirectory.resolve(MyMineClientPacks.MARKER)));
        assertFalse(Files.exists(runDirectory.resolve(".mymine-client-pack-stage")));
    }

    private static void assertInstalled(Path runDirectory, String... files) throws Exception {
        ensure(runDirectory);
        for (String file : files) {
            assertTrue(Files.isRegularFile(runDirectory.resolve(file)), file);
        }
        assertTrue(Files.isRegularFile(runDirectory.resolve(MyMineClientPacks.MARKER)));
    }

    /** Runs ensure and returns what it logged. */
    private static String ensure(Path runDirectory) {
        // Logger prints to whatever System.err is at call time, so swapping the stream captures
        // ensure's messages, and the finally block restores it even if ensure throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            MyMineClientPacks.ensure(runDirectory);
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    private static byte[] serve(String file, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Files go under data because the server answers 404 to any path outside /data.
        Files.createDirectories(served.resolve("data"));
        Files.write(served.resolve("data").resolve(file), bytes);
        return bytes;
    }

    private static String url(String file) {
        // Uses the CDN host name with the port the local server was given, so the URL passes the
        // host check.
        return "https://cdn.modrinth.com:" + cdn.getAddress().getPort() + "/data/" + file;
    }

    private static String line(String folder, String file, byte[] bytes) throws Exception {
        return folder + "\t" + file + "\t" + url(file) + "\t" + sha512(bytes);
    }

    private static String sha512(byte[] bytes) throws Exception {
        // HexFormat.of() gives lowercase hex: 128 characters for the 64-byte digest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
    }

    private static void manifest(String... lines) throws Exception {
        // Each call replaces the whole manifest and ends every line, the last one included, with a
        // newline.
        Files.writeString(manifest, String.join("\n", lines) + "\n");
    }
}
