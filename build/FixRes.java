import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build helper for Debian's aapt (v1, API 29).
 * "res DIR...": patches copies of aapt2-built AAR res/ folders so that aapt v1 reads them.
 * "r GENDIR APP_PACKAGE LIB_PACKAGE...": makes the app's R inner classes non-final and writes each
 * library's R as subclasses of them (library bytecode reads its R fields through the superclass).
 */
public class FixRes {
    public static void main(String[] args) throws IOException {
        if (args[0].equals("res")) {
            for (int i = 1; i < args.length; i++) {
                List<Path> files;
                try (Stream<Path> s = Files.walk(Path.of(args[i]))) {
                    files = s.filter(p -> p.toString().endsWith(".xml")).toList();
                }
                for (Path p : files) patch(p);
            }
        } else {
            writeR(Path.of(args[1]), args[2], List.of(args).subList(3, args.length));
        }
    }

    static void patch(Path p) throws IOException {
        String s = Files.readString(p);
        String t = s;
        String dir = p.getParent().getFileName().toString();
        if (dir.startsWith("values")) {
            // an attr of the framework may not be given a format again
            t = t.replaceAll("<attr format=\"[a-z|]+\" name=\"(android:[A-Za-z]+)\"", "<attr name=\"$1\"");
            t = t.replaceAll("<attr name=\"(android:[A-Za-z]+)\" format=\"[a-z|]+\"", "<attr name=\"$1\"");
            // <id name="x"/> is aapt2's short form
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
            // android:lStar is API 31: the framework here lacks it (its R index is added in writeR)
            t = t.replace("<attr name=\"android:lStar\"/>", "");
        } else {
            // aapt2 lets a file name an id that another file declares
            t = t.replace("\"@id/", "\"@+id/");
        }
        if (!t.equals(s)) Files.writeString(p, t);
    }

    static void writeR(Path gen, String app, List<String> libs) throws IOException {
        Path appR = gen.resolve(app.replace('.', '/')).resolve("R.java");
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Matcher lStar = Pattern.compile("public static final int ColorStateListItem_lStar = (\\d+);").matcher(r);
        if (lStar.find() && !r.contains("ColorStateListItem_android_lStar")) {
            r = r.replace(lStar.group(), lStar.group() + "\n        public static final int ColorStateListItem_android_lStar = " + lStar.group(1) + ";");
        }
        Files.writeString(appR, r);
        List<String> inner = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) inner.add(m.group(1));
        Set<String> done = new LinkedHashSet<>(libs);
        done.remove(app);
        for (String lib : done) {
            StringBuilder b = new StringBuilder("package " + lib + ";\n\npublic final class R {\n");
            for (String c : inner) {
                b.append("    public static final class ").append(c).append(" extends ").append(app).append(".R.").append(c).append(" {}\n");
            }
            b.append("}\n");
            Path out = gen.resolve(lib.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, b.toString());
        }
    }
}
