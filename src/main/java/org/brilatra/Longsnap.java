/*
 * Brings the game directory in line with a server-side manifest, started either as a Java agent
 * before the game or from the command line. It downloads the server manifest to a hidden temporary
 * file and turns both manifests into path-to-version maps. Comparing the maps decides which files
 * to download and which to delete. Files in mods and scripts that the server does not list are
 * also deleted. The server manifest replaces the local one only after all of this succeeds, so a
 * failed run leaves the old manifest and the next run redoes the comparison.
 */
package org.brilatra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Longsnap {
    private static final String VERSION_FILE_NAME = "Kozem_versions.txt";
    private static final String TEMP_VERSION_FILE_NAME = ".Kozem_versions.txt";
    private static final String PROTOCOL = "https";
    private static final String DOMAIN = "updates.modpack.example";
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Matched against bare file names during the mods/scripts scan only, so a listed file that is
     * named in the old local manifest but dropped from the server manifest is still deleted.
     */
    static List<String> ignoreDeleteFiles = Arrays.asList("# LibLoader.jar", "InvTweaksTree.txt");
    
    // Method to be executed by the Java Agent
    public static void premain(String agentArgs, Instrumentation inst) throws Exception {
        // The agent arguments and instrumentation are unused; the update simply runs before the
        // application's main method.
        longsnap();
    }

    public static void longsnap() throws Exception {
        File minecraftDir = getMinecraftDirectory();

        if (shouldSkipUpdate(minecraftDir)) {
            return;
        }

        File tempVersionFile = new File(minecraftDir, TEMP_VERSION_FILE_NAME);
        File versionFile = new File(minecraftDir, VERSION_FILE_NAME);
        // An empty local manifest yields an empty map, so on a first run every server entry is
        // downloaded.
        if (!versionFile.exists()) {
            try {
              versionFile.createNewFile();
              FileWriter writer = new FileWriter(versionFile);
              writer.write(""); // empty file
              writer.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
        }

        URL versionFileURL = new URL(PROTOCOL, DOMAIN, "/minecraft/" + VERSION_FILE_NAME);

        try {
            downloadFile(versionFileURL, tempVersionFile);
            List<String> serverVersionInfo = Files.readAllLines(Paths.get(tempVersionFile.toURI()), StandardCharsets.UTF_8);
            Map<Path, String> serverVersionMap = versionInfoToMap(serverVersionInfo);

            Map<Path, String> filesToDownload = new HashMap<>(serverVersionMap);
            List<String> localVersionInfo = Files.readAllLines(Paths.get(versionFile.toURI()), StandardCharsets.UTF_8);
            Map<Path, String> localVersionMap = versionInfoToMap(localVersionInfo);

            Map<Path, String> filesToDelete = new HashMap<>(localVersionMap);

            // if an entry equals exactly that same entry in filesToDownload, then it is already up to date and should not be downloaded (instead it should be kept)
            for (Map.Entry<Path, String> entry : localVersionMap.entrySet()) {
                // Two-argument remove drops an entry only when both path and version match, so
                // local "a1 @ mods/x.jar" against server "a2 @ mods/x.jar" still downloads x.jar.
                filesToDownload.remove(entry.getKey(), entry.getValue());
            }

            // files still listed on the server are kept; only local entries missing from the server list remain in filesToDelete
            for (Map.Entry<Path, String> entry : serverVersionMap.entrySet()) {
                filesToDelete.remove(entry.getKey());
            }

            // if an entry in the server version list is not found locally, it should be added to the filesToDownload map (in case of manual deletion)
            for (Path filePath : serverVersionMap.keySet()) {
                File localFile = new File(minecraftDir, filePath.toString());
                if (!localFile.exists()) {
                    // The value is only a marker; the download loop uses keys alone, and this
                    // re-fetches files deleted by hand even when the manifests agree.
                    filesToDownload.put(filePath, "none");
                }
            }

            for (Map.Entry<Path, String> entry : filesToDownload.entrySet()) {
                Path filePath = entry.getKey();
                // Rejects manifest paths such as "../x" or absolute paths that would write outside
                // the game directory.
                if (!isInsideDirectory(minecraftDir, filePath)) {
                    System.out.println("Skipping file outside minecraft directory: " + filePath);
                    continue;
                }
                URL downloadUrl = new URL(PROTOCOL, DOMAIN, "/minecraft/" + filePath);
                File downloadFile = new File(minecraftDir, filePath.toString());
                // An IOException here abandons the remaining downloads and deletions and skips the
                // manifest move; files already written stay.
                downloadFile(downloadUrl, downloadFile);
            }

            // find files in mods and scripts directories that are not in the server version list, and add them to filesToDelete
            List<String> directoriesToCheck = Arrays.asList("mods", "scripts");
            for (String directoryName : directoriesToCheck) {
                File directory = new File(minecraftDir, directoryName);
                if (directory.exists() && directory.isDirectory()) {
                    File[] filesInDirectory = directory.listFiles();
                    if (filesInDirectory != null) {
                        for (File file : filesInDirectory) {
                            if (file.isFile()) {
                                // Only top-level files are scanned. The path is built like a
                                // manifest key so that containsKey compares equal Path objects.
                                Path relativePath = Paths.get(directoryName + "/" + file.getName());
                                if (!ignoreDeleteFiles.contains(file.getName()) && !serverVersionMap.containsKey(relativePath)) {
                                    filesToDelete.put(relativePath, "none");
                                }
                            }
                        }
                    }
                }
            }

            for (Map.Entry<Path, String> entry : filesToDelete.entrySet()) {
                Path localFile = entry.getKey();
                if (!isInsideDirectory(minecraftDir, localFile)) {
                    System.out.println("Skipping file outside minecraft directory: " + localFile);
                    continue;
                }
                // paths are relative to the minecraft directory, not the working directory
                Files.deleteIfExists(minecraftDir.toPath().resolve(localFile));
                System.out.println("Deleting file: " + localFile);
            }

            // Runs last so the local manifest records the server state only after every download
            // and deletion has finished.
            Files.move(Paths.get(tempVersionFile.toURI()), Paths.get(versionFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Reached by a failure at any step above, not only the manifest download.
            System.out.println("Failed to download " + versionFileURL + ". Skipping update");
            e.printStackTrace();
        }
    }

    private static boolean isInsideDirectory(File directory, Path relativePath) {
        Path base = directory.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(relativePath).normalize();
        // For example, "mods/a.jar" passes, "../b" normalizes to the parent and fails, and an
        // empty path resolves to the base itself and fails.
        return !relativePath.isAbsolute() && target.startsWith(base) && !target.equals(base);
    }

    private static Map<Path, String> versionInfoToMap(List<String> versionInfo) {
        Map<Path, String> versionMap = new HashMap<>();
        for (String line : versionInfo) {
            // Each line is "version  @  path" with two spaces on each side. Lines without exactly
            // one separator are ignored, and a repeated path keeps its last version.
            String[] parts = line.split("  @  ");
            if (parts.length == 2) {
                versionMap.put(Paths.get(parts[1].trim()), parts[0].trim());
            }
        }
        return versionMap;
    }

    private static File getMinecraftDirectory() throws Exception {
        // The location is the jar or class directory holding this class. If server.properties sits
        // beside it, this is a server install; otherwise a jar at /game/libs/u.jar maps to
        // /game/.minecraft.
        File jarLocation = new File(Longsnap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File parentDir = jarLocation.getParentFile();
        File serverPropertiesFile = new File(parentDir, "server.properties");

        if (serverPropertiesFile.exists()) {
            return parentDir;
        } else {
            return new File(parentDir.getParentFile(), ".minecraft");
        }
    }

    private static boolean shouldSkipUpdate(File directory) {
        // Only the presence of the marker file matters; its contents are never read.
        File doNotUpdateFile = new File(directory, "donotupdate");
        if (doNotUpdateFile.exists()) {
            System.out.println("donotupdate file exists in " + directory + ". Skipping update.");
            return true;
        }
        return false;
    }

    private static void downloadFile(URL sourceUrl, File destination) throws IOException {
        String fileSeparator = System.getProperty("file.separator");

        // Splits on both slash kinds and URL-encodes each segment, with spaces as %20, so
        // "/minecraft/my mod.jar" becomes "/minecraft/my%20mod.jar". Empty segments are dropped,
        // which collapses doubled slashes.
        String[] pathComponents = sourceUrl.getFile().split("[/\\\\]");
        StringBuilder encodedPath = new StringBuilder();
        for (String component : pathComponents) {
            if (!component.isEmpty()) {
                encodedPath.append(fileSeparator);
                encodedPath.append(URLEncoder.encode(component, "UTF-8").replace("+", "%20"));
            }
        }

        // Encoded segments cannot contain a separator, so this only turns the joining separators
        // into URL slashes.
        String filePath = encodedPath.toString().replace(fileSeparator, "/");
        URL url = new URL(sourceUrl.getProtocol(), sourceUrl.getHost(), sourceUrl.getPort(), filePath, null);
        System.out.println("UPDATER: " + sourceUrl + " " + destination + " " + pathComponents.toString() + " " + encodedPath + " " + url);

        System.out.println("V2 Downloading file FROM: " + url + " TO: " + destination);

        // Creates nested folders such as mods/sub before the file is opened for writing.
        destination.getParentFile().mkdirs();

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // The input stream opens first, so an HTTP error throws before the destination is
        // truncated and leaves any existing file untouched.
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(destination)) {
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }
}
