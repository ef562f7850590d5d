/*
 * Runs the built updater jar in separate JVMs against a local HTTPS file server and checks what it
 * leaves in the game folder. Setup starts that server once for the whole class, serving work/www,
 * and writes a hosts file that maps the update host to 127.0.0.1. Each test fills the shared www
 * folder and its own local folder with write, launches the jar through run, and asserts on files
 * read back with read. Files left in www by one test stay for the next, so each test writes the
 * version list it needs before running.
 */
package org.brilatra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts target/longsnap.jar as users do, against the stand-in update server from stubs/. */
class LongsnapIT {
    /**
     * Using the running JVM's own java binary keeps the child processes on the same Java as the
     * tests.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * On a static field JUnit makes one directory for the whole class, so the server files, hosts
     * file and keystore last across all tests.
     */
    @TempDir
    static Path work;
    static Path www;
    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        // The server root is www's parent, so the URL path /minecraft/X maps to www/X.
        www = Files.createDirectories(work.resolve("www/minecraft"));
        // Passed to each updater JVM as jdk.net.hosts.file, this lets the update host name resolve
        // to the local server without DNS.
        Files.write(work.resolve("hosts"), "127.0.0.1 updates.modpack.example\n".getBytes(UTF_8));
        // The server runs as a single-file source program with a path relative to the working
        // directory, so the tests must run from the project root. The keystore does not exist yet;
        // the server creates it, and run later uses the same file as its trust store.
        server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", www.getParent().toString(), work.resolve("updates.p12").toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        String line;
        // The server prints "Serving" only after it starts listening, so waiting for that line
        // keeps the tests from racing it. If the process exits first, readLine gives null and the
        // assertion below fails.
        while ((line = out.readLine()) != null && !line.startsWith("Serving")) {
        }
        assertNotNull(line, "the stand-in update server did not start");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * Arguments alternate between a relative path and its content, so write(dir, "a/b.txt", "x")
     * creates dir/a and writes "x", replacing any existing file.
     */
    static void write(Path dir, String... pathsAndContents) throws IOException {
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = dir.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, pathsAndContents[i + 1].getBytes(UTF_8));
        }
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), UTF_8);
    }

    /** Copies the jar into jarDir and starts it with -jar, or with -javaagent: in front of the stand-in game. */
    static String run(Path jarDir, boolean agent) throws Exception {
        // The tests expect the updater to work relative to the jar's folder. With the jar in
        // client/launcher it updates client/.minecraft; in root/server it updates that folder
        // itself.
        Path jar = jarDir.resolve("longsnap.jar");
        Files.createDirectories(jarDir);
        // The jar must already be built. REPLACE_EXISTING is needed because one test runs twice in
        // the same launcher folder.
        Files.copy(Paths.get("target/longsnap.jar"), jar, StandardCopyOption.REPLACE_EXISTING);
        // Output goes to a file rather than a pipe, so the child never blocks on unread output.
        // The file is read only after the child exits and is overwritten on each run.
        File log = work.resolve("run.log").toFile();
        // The trust store makes the child accept the server's self-signed certificate. In agent
        // mode the command becomes java -javaagent:<jar> stubs/Game.java, so the agent runs before
        // the game's main.
        Process process = new ProcessBuilder(JAVA, "-Djdk.net.hosts.file=" + work.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + work.resolve("updates.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
                agent ? "-javaagent:" + jar : "-jar", agent ? "stubs/Game.java" : jar.toString())
                .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the updater did not finish");
        String output = read(log.toPath());
        // Passing the log as the message means a non-zero exit shows what the updater printed.
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    @Test
    void clientJarUpdatesMinecraftFolderBesideIt() throws Exception {
        Path client = Files.createTempDirectory(work, "client");
        Path minecraft = client.resolve(".minecraft");
        // Each entry is "version  @  path". Traced against the local list: new mod.jar is new, so
        // it is fetched. changed.jar goes from 1 to 2, so it is replaced. same.cfg is 1 on both
        // sides, so the local edit is kept. missing.cfg has an equal version but is absent
        // locally, so it is fetched.
        String serverList = "1  @  mods/new mod.jar\n2  @  mods/changed.jar\n1  @  config/same.cfg\n1  @  config/missing.cfg\n";
        write(www, "Kozem_versions.txt", serverList, "mods/new mod.jar", "new", "mods/changed.jar", "v2",
                "config/same.cfg", "server copy", "config/missing.cfg", "fetched");
        // dropped.cfg is in the old list only, and the stray files are in no list; the asserts
        // expect all of them deleted. InvTweaksTree.txt is also unlisted but is expected to
        // survive.
        write(minecraft, "Kozem_versions.txt", "1  @  mods/changed.jar\n1  @  config/same.cfg\n1  @  config/missing.cfg\n1  @  config/dropped.cfg\n",
                "mods/changed.jar", "v1", "config/same.cfg", "local edit", "config/dropped.cfg", "old",
                "mods/stray.jar", "stray", "scripts/stray.zs", "stray", "mods/InvTweaksTree.txt", "tree");

        run(client.resolve("launcher"), false);

        assertEquals("new", read(minecraft.resolve("mods/new mod.jar")));
        assertEquals("v2", read(minecraft.resolve("mods/changed.jar")));
        assertEquals("local edit", read(minecraft.resolve("config/same.cfg")));
        assertEquals("fetched", read(minecraft.resolve("config/missing.cfg")));
        assertEquals("tree", read(minecraft.resolve("mods/InvTweaksTree.txt")));
        assertFalse(Files.exists(minecraft.resolve("config/dropped.cfg")));
        assertFalse(Files.exists(minecraft.resolve("mods/stray.jar")));
        assertFalse(Files.exists(minecraft.resolve("scripts/stray.zs")));
        assertEquals(serverList, read(minecraft.resolve("Kozem_versions.txt")));
        assertFalse(Files.exists(minecraft.resolve(".Kozem_versions.txt")));
    }

    @Test
    void agentUpdatesServerFolderThenGameStarts() throws Exception {
        Path root = Files.createTempDirectory(work, "server");
        write(www, "Kozem_versions.txt", "1  @  mods/server.jar\n", "mods/server.jar", "server mod");
        write(root, "server/server.properties", "");

        String output = run(root.resolve("server"), true);

        assertEquals("server mod", read(root.resolve("server/mods/server.jar")));
        assertFalse(Files.exists(root.resolve(".minecraft")));
        // Trimming and checking the end proves the game's line came after all updater output.
        assertTrue(output.trim().endsWith("Game started"), output);
    }

    @Test
    void skipsOrKeepsEverythingWhenNotToUpdate() throws Exception {
        Path client = Files.createTempDirectory(work, "skip");
        Path minecraft = client.resolve(".minecraft");
        write(www, "Kozem_versions.txt", "1  @  mods/new.jar\n", "mods/new.jar", "new");
        write(minecraft, "donotupdate", "", "mods/stray.jar", "stray");
        assertTrue(run(client.resolve("launcher"), false).contains("donotupdate file exists in " + minecraft + ". Skipping update."));
        assertTrue(Files.exists(minecraft.resolve("mods/stray.jar")));
        assertFalse(Files.exists(minecraft.resolve("mods/new.jar")));

        // the server's list cannot be fetched
        Files.delete(minecraft.resolve("donotupdate"));
        write(minecraft, "Kozem_versions.txt", "1  @  mods/stray.jar\n");
        Files.delete(www.resolve("Kozem_versions.txt"));
        // With the list gone the server answers 404. The asserts expect the local list and
        // stray.jar to stay untouched.
        assertTrue(run(client.resolve("launcher"), false).contains("Failed to download https://updates.modpack.example/minecraft/Kozem_versions.txt. Skipping update"));
        assertEquals("1  @  mods/stray.jar\n", read(minecraft.resolve("Kozem_versions.txt")));
        assertTrue(Files.exists(minecraft.resolve("mods/stray.jar")));
        assertFalse(Files.exists(minecraft.resolve("mods/new.jar")));
    }

    @Test
    void skipsEntryOutsideGameFolder() throws Exception {
        Path client = Files.createTempDirectory(work, "outside");
        Files.createDirectories(client.resolve(".minecraft"));
        // work/www/x lies inside the server root, so it could be served. The asserts show the
        // updater refuses the entry before anything is written to client/x.
        write(www.getParent(), "x", "outside");
        write(www, "Kozem_versions.txt", "1  @  ../x\n");

        assertTrue(run(client.resolve("launcher"), false).contains("Skipping file outside minecraft directory: ../x"));
        assertFalse(Files.exists(client.resolve("x")));
    }
}
