// Copies the classes of every AAR in args[0] (classes.jar and libs/*.jar) into the class folder args[1]:
// Maven puts no AAR on a class path.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Every copied entry, not only .class files, counts toward the total printed at the end.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aarDir = Paths.get(args[0]), out = Paths.get(args[1]);
        List<Path> aars = new ArrayList<>();
        // Only *.aar files directly inside args[0] are taken. Sorting them makes the run
        // repeatable: when two AARs hold the same entry, the one whose path sorts first always
        // wins.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
        Collections.sort(aars);
        Map<String, Path> owner = new HashMap<>();
        int classes = 0;
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Only a root classes.jar and jars anywhere under libs/ are read; every other
                    // AAR entry is ignored.
                    if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Directories are skipped because createDirectories makes the parents.
                            // META-INF and module-info entries are skipped because each jar has
                            // its own and they would clash.
                            if (c.isDirectory() || cn.startsWith("META-INF/") || cn.equals("module-info.class")) continue;
                            Path prev = owner.putIfAbsent(cn, aar);
                            // A duplicate is reported even when both copies come from the same
                            // AAR, for example classes.jar and a libs jar.
                            if (prev != null) { System.out.println("duplicate " + cn + " in " + aar.getFileName() + " (kept " + prev.getFileName() + ")"); continue; }
                            Path p = out.resolve(cn);
                            Files.createDirectories(p.getParent());
                            // REPLACE_EXISTING overwrites files left in the output folder by an
                            // earlier run, since owner only tracks this run.
                            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                            classes++;
                        }
                    }
                }
            }
        }
        System.out.println("UnpackAars: " + classes + " entries from " + aars.size() + " AARs into " + out);
    }
}
