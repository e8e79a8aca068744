import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Debian's framework-res.apk is Android 10 (API 29). AARs built for newer SDKs reference framework
 * resources made public later (e.g. android:attr/lStar, API 31), which aapt then cannot find.
 *
 * This writes the res/ of a small "android" package (to be built with `aapt package -x`) that declares,
 * with their real ids taken from android.R in the android-all jar, every public framework resource whose
 * id lies past the last public id of its type in framework-res.apk. Values are placeholders: aapt only
 * needs names and ids to link; at run time Robolectric uses the real framework of android-all.
 *
 * usage: java FrameworkSupplement.java ANDROID_ALL_JAR FRAMEWORK_RES_DUMP(aapt dump resources) OUT_RES_DIR
 */
public class FrameworkSupplement {
  static final List<String> TYPES =
      List.of("attr", "id", "style", "string", "dimen", "color", "drawable", "integer", "bool");

  public static void main(String[] args) throws Exception {
    Path jar = Paths.get(args[0]), dump = Paths.get(args[1]), out = Paths.get(args[2]);
    // public ids already in framework-res.apk: max id and type byte per type name
    Map<String, Integer> maxPublic = new HashMap<>(), typeByte = new HashMap<>();
    // Dump lines look like spec resource 0x01010000 android:attr/name: flags=0x40000000, which
    // give the id, the type and the flags.
    Pattern spec = Pattern.compile("spec resource 0x([0-9a-f]{8}) android:([a-z-]+)/[^:]*: flags=0x([0-9a-f]{8})");
    for (String line : Files.readAllLines(dump)) {
      Matcher m = spec.matcher(line);
      if (!m.find()) continue;
      int id = (int) Long.parseLong(m.group(1), 16), flags = (int) Long.parseLong(m.group(3), 16);
      // Only the first spec seen for a type sets its type byte.
      typeByte.putIfAbsent(m.group(2), (id >> 16) & 0xff);
      // Flag bit 0x40000000 marks a public spec, so only public ids raise the maximum.
      if ((flags & 0x40000000) != 0) maxPublic.merge(m.group(2), id, Math::max);
    }
    StringBuilder decl = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    int count = 0;
    // With a null parent, lookups go only to the bootstrap loader and then to the jar, so
    // android.R classes come from the jar.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null)) {
      for (String type : TYPES) {
        Class<?> c;
        try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
        Integer max = maxPublic.get(type), tb = typeByte.get(type);
        // A type with no public entry in the dump has no threshold and is skipped completely.
        if (max == null || tb == null) continue;
        List<Field> fields = new ArrayList<>(List.of(c.getFields()));
        // Sorting by name keeps the order of the output files the same from run to run.
        fields.sort(Comparator.comparing(Field::getName));
        for (Field f : fields) {
          if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
          int id = f.getInt(null);
          // For example, with a maximum of 0x01010500, a field with id 0x01010600 is emitted, and
          // fields with id 0x01010500 or below are skipped.
          if (((id >> 16) & 0xff) != tb || id <= max) continue;   // already there, or another type byte
          // Style field names use underscores where resource names use dots, so Theme_Material
          // becomes Theme.Material.
          String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
          decl.append("  ").append(placeholder(type, name)).append('\n');
          pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
          count++;
        }
      }
    }
    decl.append("</resources>\n");
    pub.append("</resources>\n");
    // The values directory is created first because writeString does not create parent
    // directories.
    Files.createDirectories(out.resolve("values"));
    Files.writeString(out.resolve("values/supplement.xml"), decl);
    Files.writeString(out.resolve("values/public.xml"), pub);
    System.out.println("framework supplement: " + count + " resources newer than framework-res.apk");
  }

  /**
   * Returns the smallest valid declaration for each type, because only the names and ids matter
   * for linking. Any type that is not listed in TYPES throws.
   */
  static String placeholder(String type, String name) {
    switch (type) {
      case "attr": return "<attr name=\"" + name + "\"/>";
      case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
      case "style": return "<style name=\"" + name + "\" parent=\"\"/>";
      case "string": return "<string name=\"" + name + "\">" + name + "</string>";
      case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
      case "color": return "<color name=\"" + name + "\">#00000000</color>";
      case "drawable": return "<drawable name=\"" + name + "\">#00000000</drawable>";
      case "integer": return "<integer name=\"" + name + "\">0</integer>";
      case "bool": return "<bool name=\"" + name + "\">false</bool>";
      default: throw new IllegalArgumentException(type);
    }
  }
}
