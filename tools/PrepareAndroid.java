/*
 * Builds the app's resources and class path for an Android app compiled by plain Maven. `main`
 * starts an aapt command for the app, then unpacks every listed AAR. For each AAR that is not a
 * test library, it appends the res directory to the command and records the R.txt under the
 * package named in the AAR's manifest. After aapt succeeds, `main` reads the app's text symbols
 * into a "type/name" to value map, and `writeLibraryR` uses that map to emit each library's R. The
 * `unzip` and `deleteTree` helpers do the file work.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (java tools/PrepareAndroid.java BASEDIR AAR_LIST).
 * Maven cannot put AARs on a class path, so this unpacks each AAR's classes into target/classes
 * (androidx.test ones into target/test-classes), runs Debian's aapt over src/main/res and the AARs'
 * res, writes the app's R plus one R per AAR package from the app's symbol values, and writes the
 * test_config.properties through which Robolectric finds the manifest and the resource apk.
 */
public class PrepareAndroid {
    static final String APP_PACKAGE = "com.ralnedex.vms.i_neighbour";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] is the project base directory and args[1] a file holding AAR paths joined by the
     * platform path separator; an empty file means no AARs.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        String list = new String(Files.readAllBytes(Paths.get(args[1]))).trim();
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("aapt-symbols");
        // The output directory is wiped first so an R from a library dropped from the list does
        // not survive into the next compile.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);

        // -m makes aapt write R.java under package directories below -J, and --auto-add-overlay
        // lets the AAR res directories added later define resources the app's res lacks.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("i_neighbour.ap_").toString(),
                "--output-text-symbols", symbols.toString(), "-S", base.resolve("src/main/res").toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) command.addAll(Arrays.asList("-A", assets.toString()));

        Map<String, List<Path>> libraryRTxt = new LinkedHashMap<>();
        // Each AAR gets its own numbered directory, so two AARs with the same file name cannot
        // overwrite each other.
        int n = 0;
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            Path dir = target.resolve("aar/" + (n++));
            deleteTree(dir);
            unzip(Paths.get(aar), dir);
            // Backslashes are turned into slashes first so the test-library check also matches
            // Windows paths.
            boolean testOnly = aar.replace('\\', '/').contains("/androidx/test/");
            Path classesOut = target.resolve(testOnly ? "test-classes" : "classes");
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classesOut);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path jar : jars) unzip(jar, classesOut);
                }
            }
            // Test AARs only supply classes; their res and R.txt never reach aapt or
            // `writeLibraryR`.
            if (testOnly) continue;
            if (Files.isDirectory(dir.resolve("res"))) {
                command.add("-S");
                command.add(dir.resolve("res").toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Several AARs can declare the same package, in which case their R.txt files are
            // merged into one list.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) libraryRTxt.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(rTxt);
            }
        }

        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A nonzero aapt exit aborts the build before any symbols are read.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The project has its own Manifest.java; aapt's must not reach javac.
        Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/') + "/Manifest.java"));

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // Lines look like "int drawable icon 0x7f020001", giving the key "drawable/icon"; the
            // limit of 4 keeps a styleable array value such as "{ 0x1, 0x2 }" whole.
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + "/" + p[2], p[3]);
        }
        for (Map.Entry<String, List<Path>> lib : libraryRTxt.entrySet()) {
            // aapt has already written the app's own R, so a library declaring the app package is
            // skipped.
            if (lib.getKey().equals(APP_PACKAGE)) continue;
            writeLibraryR(gen, lib.getKey(), lib.getValue(), values);
        }

        // This points Robolectric at the source manifest and the resource apk aapt has just
        // produced.
        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + target.resolve("i_neighbour.ap_"),
                "android_custom_package=" + APP_PACKAGE));
    }

    /** An R for a library package: the symbols of its R.txt with the values the app's R gave them. */
    static void writeLibraryR(Path gen, String pkg, List<Path> rTxts, Map<String, String> values) throws IOException {
        // Sorted maps and sets give stable output and fold identical declarations from merged
        // R.txt files into one.
        Map<String, Set<String>> types = new TreeMap<>();
        for (Path rTxt : rTxts) {
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 3) continue;
                String value = values.get(p[1] + "/" + p[2]);
                // Library symbols the app's R does not contain are dropped rather than given a
                // value.
                if (value == null) continue;
                // "int string app_name" with value 0x7f0b0001 becomes "int app_name =
                // 0x7f0b0001;", later prefixed with "public static ".
                String decl = p[0] + " " + p[2] + " = " + value + ";";
                types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(decl);
            }
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Set<String>> type : types.entrySet()) {
            out.append("    public static final class ").append(type.getKey()).append(" {\n");
            for (String decl : type.getValue()) out.append("        public static ").append(decl).append('\n');
            out.append("    }\n");
        }
        out.append("}\n");
        Path file = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, out.toString().getBytes());
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the target directory, such as ones
                // starting with "../", are skipped.
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Files from later archives replace same-named ones already unpacked.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is empty when
            // its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
