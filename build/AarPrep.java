// Build step run by maven-antrun (JDK single-file launcher): unpacks the AAR dependencies that Maven
// listed (target/aars-main.txt, target/aars-test.txt), puts their classes on the class paths, merges
// their manifests into the app's, compiles all resources with Debian's aapt into target/resources.ap_
// and R, and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AarPrep {
    /**
     * The app's package: aapt writes the app R under this path, generated library R classes extend
     * its nested types, ${applicationId} in the merged manifest becomes it, and libraryR skips any
     * library whose manifest names it.
     */
    static final String PKG = "com.safetytools.plugin";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Attributes in this namespace steer mergeInto (tools:node="remove"), and stripTools takes
     * them out of the merged manifest.
     */
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /**
     * args[0] is the target directory and args[1] the framework resource package, which is given
     * to aapt with -I. base, the parent of target, is the project root that holds src/main. The
     * steps run in an order that matters: the macros from all AARs are collected before any
     * resources are rewritten, and aapt must write R.java before it is patched.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path base = target.getParent();
        List<Path> mainAars = list(target.resolve("aars-main.txt"));
        List<Path> testAars = list(target.resolve("aars-test.txt"));
        Path unpacked = target.resolve("aar");
        List<Path> resDirs = new ArrayList<>();
        List<Path> manifests = new ArrayList<>();
        List<Path> rTxts = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        // Only main AARs supply classes, resources, manifests and library R classes. Test AARs
        // only add classes, and those go into test-classes.
        for (Path aar : mainAars) {
            Path dir = unpack(aar, unpacked);
            copyClasses(dir, target.resolve("classes"));
            manifests.add(dir.resolve("AndroidManifest.xml"));
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res"));
                // Macros from every main AAR go into one map, so a @macro/ reference in one
                // library can resolve to a definition in another. A later AAR that defines the
                // same name replaces the earlier value.
                collectMacros(dir.resolve("res"), macros);
            }
            // A library whose R.txt is absent or empty gets no generated R class.
            if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) rTxts.add(dir);
        }
        for (Path aar : testAars) copyClasses(unpack(aar, unpacked), target.resolve("test-classes"));

        Path resOut = target.resolve("aar-res");
        List<String> sArgs = new ArrayList<>();
        sArgs.add("-S");
        // The app's own res is always the first -S directory. Each library's rewritten copy
        // follows in the order of aars-main.txt.
        sArgs.add(base.resolve("src/main/res").toString());
        for (Path res : resDirs) {
            // The output is named after the unpacked AAR folder. For example,
            // target/aar/core-1.9.0/res is written to target/aar-res/core-1.9.0.
            Path out = resOut.resolve(res.getParent().getFileName());
            // An existing rewritten copy is reused as it is, so a change to rewriteRes or to the
            // macros only takes effect once aar-res is deleted.
            if (!Files.exists(out)) rewriteRes(res, out, macros);
            sArgs.add("-S");
            sArgs.add(out.toString());
        }

        Path merged = target.resolve("merged/AndroidManifest.xml");
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), manifests, merged);

        // The lstar package is added as a second -I so that resources referring to android:lStar
        // can link.
        Path lstar = lStarApk(target.resolve("lstar"));
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m together with -J writes R.java into gen, -F writes the packaged resources, and -f
        // overwrites earlier output. --auto-add-overlay lets resources that appear only in a later
        // -S directory be added.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", frameworkRes, "-I", lstar.toString(),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        cmd.addAll(sArgs);
        run(cmd, base);

        Path appR = gen.resolve(PKG.replace('.', '/') + "/R.java");
        // The nested classes of the app R stop being final so that the library R classes from
        // libraryR can extend them.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        // This collects the nested type names of the app R, such as attr, id or string. Library R
        // classes only declare types found in this set.
        Set<String> appTypes = new HashSet<>();
        Matcher tm = Pattern.compile("public static class (\\w+)").matcher(r);
        while (tm.find()) appTypes.add(tm.group(1));
        for (Path dir : rTxts) libraryR(dir, gen, appTypes);

        // The file sits under test-classes, so it is on the test class path at
        // com/android/tools/test_config.properties.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged + "\nandroid_resource_apk="
                + target.resolve("resources.ap_") + "\nandroid_custom_package=" + PKG + "\n");
    }

    static List<Path> list(Path file) throws IOException {
        // A missing list file yields an empty list, and blank pieces between path separators are
        // dropped. A run with no AARs therefore still compiles the app's own resources.
        if (!Files.exists(file)) return List.of();
        return Arrays.stream(Files.readString(file).trim().split(File.pathSeparator))
                .filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toList());
    }

    static Path unpack(Path aar, Path into) throws IOException {
        // The folder is the AAR file name without ".aar", so core-1.9.0.aar unpacks to
        // target/aar/core-1.9.0.
        Path dir = into.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        // The .done marker is created only after extraction finishes, so a partly unpacked folder
        // is extracted again on the next run.
        if (Files.exists(dir.resolve(".done"))) return dir;
        extract(aar, dir, n -> true);
        Files.createFile(dir.resolve(".done"));
        return dir;
    }

    static void extract(Path zip, Path dir, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories makes each file's
                // parents.
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // After normalizing, any entry whose path leads outside dir, such as "../x", is
                // not written.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads from the ZipInputStream only up to the end of the current
                // entry, so each file gets just its own bytes.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * classes.jar and every .jar in libs are extracted into one shared class folder. With
     * REPLACE_EXISTING, a class in a later jar overwrites a class of the same name from an earlier
     * one.
     */
    static void copyClasses(Path dir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        // Each jar's META-INF/MANIFEST.MF and any module-info.class are left out of the shared
        // folder.
        for (Path jar : jars)
            extract(jar, classes, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        // Only this exact form is matched: a name attribute first, with text and no child
        // elements. The value is trimmed before it is stored.
        Pattern p = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        try (Stream<Path> s = Files.walk(res)) {
            // Only .xml files whose folder name starts with "values" are searched.
            for (Path f : s.filter(x -> x.toString().endsWith(".xml") && x.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    // aapt v1 cannot read some modern resource forms: rewrite them to forms it reads.
    static void rewriteRes(Path res, Path out, Map<String, String> macros) throws IOException {
        // This matches qualifier folders for API 31 to 99, such as values-v31 or
        // drawable-night-v33. Those folders are left out entirely, while values-v30 is kept.
        Pattern newDir = Pattern.compile(".*-v(3[1-9]|[4-9]\\d)(-.*)?$");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            String dirName = f.getParent().getFileName().toString();
            // A skipped folder is never copied, so its resources are missing from aar-res
            // altogether.
            if (newDir.matcher(dirName).matches()) continue;
            Path to = out.resolve(res.relativize(f));
            Files.createDirectories(to.getParent());
            // Files that are not XML are copied byte for byte.
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String x = Files.readString(f, StandardCharsets.UTF_8);
            if (x.contains("@macro/")) {
                // An unknown macro name keeps its original @macro/ text. quoteReplacement makes a
                // '$' or '\' in a macro value literal.
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(x);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                x = sb.toString();
            }
            if (dirName.startsWith("values")) {
                // Macro definitions are removed because their uses were already inlined above.
                x = x.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                // Both the self-closing and the empty form of <id> become <item type="id">.
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A format is removed from any redeclared android: attribute, whether it comes
                // before or after the name.
                x = x.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1").replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // A dimen whose value ends in '%' becomes a fraction item. For example, <dimen
                // name="a">50%</dimen> turns into <item type="dimen" format="fraction"
                // name="a">50%</item>.
                x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else if (dirName.startsWith("layout")) {
                // Every quoted "@id/ reference in a layout becomes "@+id/, so aapt creates the id
                // even if no values file declares it.
                x = x.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(to, x, StandardCharsets.UTF_8);
        }
    }

    /**
     * Only the children of each library's <application> are merged, and only into the first
     * application element of the app manifest. Elements at manifest level, such as
     * uses-permission, are not carried over.
     */
    static void mergeManifests(Path main, List<Path> libs, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(main.toFile());
        // The app manifest must contain an <application> element, because app is used without a
        // null check.
        Element app = (Element) doc.getElementsByTagName("application").item(0);
        for (Path lib : libs) {
            // A library with no manifest is skipped, and so is a manifest without <application>.
            if (!Files.exists(lib)) continue;
            Document d = f.newDocumentBuilder().parse(lib.toFile());
            NodeList apps = d.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) mergeInto(doc, app, (Element) n);
        }
        // Tools attributes are stripped only after all merging, because mergeInto still reads
        // tools:node while it merges.
        stripTools(doc.getDocumentElement());
        Files.createDirectories(out.getParent());
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        // ${applicationId} is replaced as plain text throughout the serialized manifest.
        Files.writeString(out, w.toString().replace("${applicationId}", PKG));
    }

    static void mergeInto(Document doc, Element parent, Element child) {
        // An element marked tools:node="remove" is dropped. Because mergeInto recurses, this holds
        // at every depth.
        if ("remove".equals(child.getAttributeNS(TOOLS_NS, "node"))) return;
        // A missing android:name reads as "". Two unnamed elements with the same tag therefore
        // count as a match, so the second unnamed one is dropped.
        String name = child.getAttributeNS(ANDROID_NS, "name");
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(child.getNodeName())
                    && name.equals(((Element) n).getAttributeNS(ANDROID_NS, "name"))) {
                // On a match, the attributes of the existing element stay unchanged. Only the
                // library's children that have an android:name are merged into it, so unnamed
                // children such as an intent-filter are dropped.
                for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element && !((Element) c).getAttributeNS(ANDROID_NS, "name").isEmpty())
                        mergeInto(doc, (Element) n, (Element) c);
                return;
            }
        }
        // An element with no match is deep-copied into the app document, together with all its
        // children.
        parent.appendChild(doc.importNode(child, true));
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because removing an attribute shifts the indexes of the later
        // ones in the live map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // This removes both the attributes in the tools namespace and the xmlns:tools
            // declaration, whose value is the namespace itself.
            if (TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue())) e.removeAttributeNode(a);
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) stripTools((Element) n);
    }

    // A tiny "android" package holding android:lStar (API 31) at its real id, which framework-res (API 29) lacks.
    static Path lStarApk(Path dir) throws Exception {
        Path apk = dir.resolve("lstar.apk");
        // A built apk is reused, so changing the resources written below only takes effect after
        // lstar.apk is deleted.
        if (Files.exists(apk)) return apk;
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>");
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>");
        // The relative paths resolve because run uses dir as the working directory.
        run(List.of("aapt", "package", "-x", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-F", "lstar.apk"), dir);
        return apk;
    }

    static void libraryR(Path dir, Path gen, Set<String> appTypes) throws Exception {
        // The package is the first package="..." found in the library manifest. A library without
        // one, or one that names the app's package, is skipped so that the app R is not
        // overwritten.
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        if (!pm.find() || pm.group(1).equals(PKG)) return;
        String pkg = pm.group(1);
        Set<String> types = new TreeSet<>();
        // For an R.txt line such as "int string app_name 0x7f0b0001", parts[1] is "string". The
        // TreeSet keeps each type once, in sorted order.
        for (String line : Files.readAllLines(dir.resolve("R.txt"))) {
            String[] parts = line.split(" ");
            // A type is kept only when the app R has it too, since the class generated for it
            // extends the app's class.
            if (parts.length > 2 && appTypes.contains(parts[1])) types.add(parts[1]);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // Each nested class is empty and extends the app's class of the same type. Library code
        // that reads lib.R.string.x therefore gets the app's inherited static field.
        for (String t : types) sb.append("    public static final class ").append(t).append(" extends ").append(PKG).append(".R.").append(t).append(" {}\n");
        Path file = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.append("}\n").toString());
    }

    static void run(List<String> cmd, Path dir) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
        // aapt's output goes straight to this process's console. A nonzero exit stops the build
        // with the first two words of the command, for example "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
