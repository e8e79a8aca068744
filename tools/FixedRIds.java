/*
 * Reads hand-written R.java files into one type-to-name-to-id table and stops with exit code 2 if
 * they contradict each other or use ids outside package 0x7f. In stable mode the table is written
 * as aapt2 stable-id lines; in verify mode each entry is compared with a generated R.java, and the
 * run exits with 3 on any mismatch. parse serves both the hand-written files and the generated
 * one, so both sides are read the same way.
 */
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Keeps the numeric ids of hand-written R.java files when aapt builds the resource table.
 *
 *   java FixedRIds.java stable OUT_FILE APP_PACKAGE HANDWRITTEN_R.java...
 *     reads every hand-written R (type -> name -> id), fails on a contradiction (one name with two ids,
 *     one id for two names, one type with two type bytes) and writes an aapt2 --stable-ids file.
 *   java FixedRIds.java verify GENERATED_R.java HANDWRITTEN_R.java...
 *     checks that aapt gave every such resource the hand-written id.
 */
public class FixedRIds {
  static final Pattern CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");
  static final Pattern FIELD = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+)\\s*;");

  /** type -> name -> id of one R.java (styleable left out: not resources) */
  static Map<String, Map<String, Integer>> parse(Path r) throws Exception {
    Map<String, Map<String, Integer>> out = new TreeMap<>();
    String type = null;
    for (String line : Files.readAllLines(r)) {
      Matcher c = CLASS.matcher(line);
      // The outer class R is skipped so that only nested classes set the type; the brace must be
      // on the same line as the class name.
      if (c.find() && !c.group(1).equals("R")) type = c.group(1);
      Matcher f = FIELD.matcher(line);
      if (f.find() && type != null && !type.equals("styleable")) {
        String v = f.group(2);
        // Hex literals are parsed as a long and then cast, so that ids above 0x7fffffff wrap to
        // negative ints just as Java literals do.
        int id = v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
        out.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), id);
      }
    }
    return out;
  }

  public static void main(String[] args) throws Exception {
    String mode = args[0];
    Map<String, Map<String, Integer>> fixed = new TreeMap<>();
    Map<Integer, String> byId = new HashMap<>();
    Map<String, Integer> typeByte = new HashMap<>();
    Map<Integer, String> typeOfByte = new HashMap<>();
    List<String> errors = new ArrayList<>();
    // In verify mode args[1] is the generated R, and in stable mode args[1] and args[2] are the
    // output file and the package, so the hand-written files start after them.
    int first = mode.equals("verify") ? 2 : 3;
    for (int i = first; i < args.length; i++) {
      for (var t : parse(Paths.get(args[i])).entrySet()) {
        for (var e : t.getValue().entrySet()) {
          String key = t.getKey() + "/" + e.getKey();
          int id = e.getValue();
          // A name repeated with the same id across files is accepted; only a differing id is an
          // error.
          Integer old = fixed.computeIfAbsent(t.getKey(), k -> new TreeMap<>()).put(e.getKey(), id);
          if (old != null && old != id) errors.add(key + " is " + hex(old) + " and " + hex(id) + " (" + args[i] + ")");
          String other = byId.put(id, key);
          if (other != null && !other.equals(key)) errors.add(hex(id) + " is " + other + " and " + key);
          // The type byte is bits 16 to 23, so 0x7f020005 gives 0x02.
          Integer tb = typeByte.put(t.getKey(), (id >> 16) & 0xff);
          if (tb != null && tb != ((id >> 16) & 0xff)) errors.add("type " + t.getKey() + " has type ids " + tb + " and " + ((id >> 16) & 0xff));
          String otherType = typeOfByte.put((id >> 16) & 0xff, t.getKey());
          if (otherType != null && !otherType.equals(t.getKey()))
            errors.add("type id 0x" + Integer.toHexString((id >> 16) & 0xff) + " is " + otherType + " and " + t.getKey());
          // The unsigned shift keeps negative ids from sign-extending, so only a top byte of
          // exactly 0x7f passes.
          if ((id >>> 24) != 0x7f) errors.add(key + " = " + hex(id) + " is not an app id (0x7f......)");
        }
      }
    }
    // Errors from every file are gathered first so that all clashes are reported together, and
    // nothing is written when any exist.
    if (!errors.isEmpty()) {
      errors.forEach(e -> System.err.println("hand-written R clash: " + e));
      System.exit(2);
    }
    if (mode.equals("stable")) {
      StringBuilder sb = new StringBuilder();
      for (var t : fixed.entrySet())
        for (var e : t.getValue().entrySet())
          sb.append(args[2]).append(':').append(t.getKey()).append('/').append(e.getKey())
              .append(" = ").append(hex(e.getValue())).append('\n');
      Files.writeString(Paths.get(args[1]), sb);
      System.out.println("fixed ids: " + sb.toString().split("\n").length + " stable ids from the hand-written R files");
    } else {
      Map<String, Map<String, Integer>> gen = parse(Paths.get(args[1]));
      int bad = 0;
      for (var t : fixed.entrySet())
        for (var e : t.getValue().entrySet()) {
          // Resources that are missing from the generated R give null and are not counted as
          // mismatches.
          Integer g = gen.getOrDefault(t.getKey(), Map.of()).get(e.getKey());
          if (g != null && !g.equals(e.getValue())) {
            System.err.println("R." + t.getKey() + "." + e.getKey() + ": hand-written " + hex(e.getValue()) + ", aapt " + hex(g));
            bad++;
          }
        }
      if (bad > 0) System.exit(3);
      System.out.println("fixed ids verified");
    }
  }

  static String hex(int id) { return String.format("0x%08x", id); }
}
