// Build step run by maven-antrun-plugin: unpacks the AAR dependencies onto the class path, rewrites the
// android.support based ones to androidx (Jetifier), and compiles and links the resources with aapt2.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidBuild {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = base.resolve("target");
        String frameworkRes = args[1];
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path unpacked = target.resolve("aar"), compiled = target.resolve("res-compiled");
        Files.createDirectories(compiled);

        // Jetify the libraries built on android.support
        Path jetified = target.resolve("jetified");
        Files.createDirectories(jetified);
        List<Path> aars = new ArrayList<>(list(target.resolve("aars"), ".aar"));
        for (Path in : list(target.resolve("jetify-in"), "")) {
            Path out = jetified.resolve(in.getFileName());
            if (!Files.exists(out)) {
                Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                        false, false, null).transform2(Set.of(new FileMapping(in.toFile(), out.toFile())), true, false);
            }
            if (out.toString().endsWith(".jar")) unzip(out, classes, null);
            else aars.add(out);
        }

        // Unpack the AARs: classes onto the class path, resources compiled one zip per library
        Set<String> names = new HashSet<>();
        List<String> links = new ArrayList<>(), packages = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            names.add(aar.getFileName().toString());
            Path dir = unpacked.resolve(name);
            if (!Files.exists(dir)) unzip(aar, dir, null);
            unpackJars(dir, classes);
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && !pkg.equals("androidx.cardview")) packages.add(pkg);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && list(res, "").size() > 0) {
                Path zip = compiled.resolve(name + ".zip");
                if (!Files.exists(zip)) run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
                links.add(zip.toString());
            }
        }
        for (Path aar : list(target.resolve("test-aars"), ".aar")) {
            if (names.contains(aar.getFileName().toString())) continue;
            Path dir = unpacked.resolve("test-" + aar.getFileName().toString().replace(".aar", ""));
            if (!Files.exists(dir)) unzip(aar, dir, null);
            unpackJars(dir, testClasses);
        }

        // The app's resources, linked last so that they win; the ids of the checked-in androidx.cardview.R are kept
        Path app = compiled.resolve("app.zip");
        Files.deleteIfExists(app);
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", app.toString());
        links.add(app.toString());
        Path ids = target.resolve("stable-ids.txt");
        Files.write(ids, stableIds(base.resolve("src/main/java/androidx/cardview/R.java")));
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", frameworkRes,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(), "--java", gen.toString(),
                "--auto-add-overlay", "--stable-ids", ids.toString(), "-o", target.resolve("resources.ap_").toString(),
                "-A", base.resolve("src/main/assets").toString(), "--extra-packages", String.join(":", packages)));
        for (String zip : links) { link.add("-R"); link.add(zip); }
        run(link.toArray(new String[0]));
    }

    static List<String> stableIds(Path rJava) throws IOException {
        List<String> lines = new ArrayList<>();
        String type = null;
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) = (\\d+);").matcher(Files.readString(rJava));
        while (m.find()) {
            if (m.group(1) != null) type = m.group(1);
            else if (!type.equals("styleable")) {
                String name = type.equals("style") ? m.group(2).replace('_', '.') : m.group(2);
                lines.add("com.pelvilor.lyricslibrary:" + type + "/" + name + " = 0x"
                        + Long.toHexString(Long.parseLong(m.group(3))));
            }
        }
        return lines;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void unpackJars(Path dir, Path into) throws IOException {
        List<Path> jars = new ArrayList<>(list(dir.resolve("libs"), ".jar"));
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        for (Path jar : jars) unzip(jar, into, ".class");
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    static void unzip(Path zip, Path into, String suffix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) continue;
                Path out = into.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
