/*
 * Turns recognized text from a lineup screenshot into JSON. Each word is classified as a position,
 * a rating or a four-digit total, and each position is paired with its nearest unused rating. The
 * pairs are then ordered by row then column and split by x position into up to eleven pitch slots
 * and a bench.
 */
package app.dordalor.luck;

import android.graphics.Rect;

import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SquadVision {
  private static final Set<String> POSITIONS = new HashSet<>(Arrays.asList(
    "GK", "CB", "LB", "RB", "DMF", "CMF", "AMF", "LMF", "RMF", "LWF", "RWF", "SS", "CF"
  ));

  private SquadVision() {}

  public static int compareRows(int height, JSONObject a, JSONObject b) {
    return compareByRowThenColumn(height, a, b);
  }

  /**
   * Maps two-letter forms such as CM to their three-letter names and returns null for anything
   * that is not a position, which callers treat as not a position token.
   */
  private static String fixPos(String tok) {
    if (POSITIONS.contains(tok)) return tok;
    switch (tok) {
      case "DM": return "DMF";
      case "CM": return "CMF";
      case "AM": return "AMF";
      case "LM": return "LMF";
      case "RM": return "RMF";
      case "LW": return "LWF";
      case "RW": return "RWF";
      default: return null;
    }
  }

  private static int compareByRowThenColumn(int h, JSONObject a, JSONObject b) {
    int dy = a.optInt("y") - b.optInt("y");
    // Rows within a twentieth of the height count as one row; with height 2000 the tolerance is
    // 100, so entries 60 apart in y are ordered by x.
    int tol = h / 20;
    if (Math.abs(dy) > tol) return dy;
    return a.optInt("x") - b.optInt("x");
  }

  public static JSONObject pairFromText(Text vision, int imgW, int imgH) throws JSONException {
    ArrayList<Tok> posToks = new ArrayList<>();
    ArrayList<Tok> numToks = new ArrayList<>();
    Integer totalPower = null;

    for (Text.TextBlock block : vision.getTextBlocks()) {
      for (Text.Line line : block.getLines()) {
        for (Text.Element el : line.getElements()) {
          Rect box = el.getBoundingBox();
          if (box == null) continue;
          String raw = el.getText().trim().toUpperCase();
          String canon = null;
          if (raw.matches("[A-Z]{2,3}")) canon = fixPos(raw);
          if (canon != null) { posToks.add(new Tok(canon, box)); continue; }
          // Two or three digits are kept as a rating only between 40 and 120; a four-digit number
          // is kept as the total only if no total has been seen yet.
          if (raw.matches("\\d{2,3}")) { int n = Integer.parseInt(raw); if (n >= 40 && n <= 120) numToks.add(new Tok(String.valueOf(n), box)); continue; }
          if (raw.matches("\\d{4}")) { int n = Integer.parseInt(raw); if (n >= 1000 && n <= 9999 && totalPower == null) totalPower = n; continue; }
          Matcher m = Pattern
            .compile("^([A-Z]{2,3})(\\d{2,3})$").matcher(raw);
          // A position joined to its rating, such as CF85, yields both tokens, sharing one box.
          if (m.matches()) {
            String fixed = fixPos(m.group(1)); int n = Integer.parseInt(m.group(2));
            if (fixed != null && n >= 40 && n <= 120) { posToks.add(new Tok(fixed, box)); numToks.add(new Tok(String.valueOf(n), box)); }
          }
        }
      }
    }

    ArrayList<JSONObject> players = new ArrayList<>();
    for (Tok p : posToks) {
      // A box 20 high allows a distance of 100, while a box 10 high still gets the floor of 90.
      double maxDist = Math.max(p.box.height() * 5.0, 90.0);
      Tok best = null; double bestD = Double.MAX_VALUE;
      for (Tok n : numToks) {
        if (n.used) continue;
        // Horizontal offset counts more than vertical offset.
        double dx = n.cx() - p.cx(); double dy = n.cy() - p.cy();
        double d = Math.sqrt(dx * dx * 1.4 + dy * dy);
        if (d < bestD && d <= maxDist) { bestD = d; best = n; }
      }
      if (best == null) continue;
      // Marking the number used pairs each rating with at most one position; positions with no
      // rating in range are dropped.
      best.used = true;
      JSONObject o = new JSONObject();
      o.put("pos", p.text); o.put("rating", Integer.parseInt(best.text));
      o.put("x", p.cx()); o.put("y", p.cy());
      o.put("bx", p.box.left); o.put("by", p.box.top);
      o.put("bw", p.box.width()); o.put("bh", p.box.height());
      players.add(o);
    }

    // Sort top-down, then left-to-right for slot order
    players.sort(new JsonPositionComparator(imgH, 0));

    JSONArray slots = new JSONArray();
    JSONArray bench = new JSONArray();
    // With a width of 1080 the bound is 820.8, so an entry centred at x 821 goes to the bench.
    double pitchRight = imgW * 0.76;
    for (JSONObject o : players) {
      boolean inBench = o.optInt("x") > pitchRight;
      o.remove("x"); o.remove("y");
      if (inBench) bench.put(o);
      else if (slots.length() < 11) slots.put(o);
      else bench.put(o);
    }

    JSONObject result = new JSONObject();
    result.put("slots", slots);
    result.put("bench", bench);
    // Stores JSON null rather than leaving out the key when no total was found.
    result.put("totalPower", totalPower != null ? totalPower : JSONObject.NULL);
    result.put("count", slots.length());
    result.put("posCount", posToks.size());
    result.put("numCount", numToks.size());
    return result;
  }

  public static final class Tok {
    final String text; final Rect box; boolean used = false;
    public Tok(String text, Rect box) { this.text = text; this.box = box; }
    public int cx() { return box.centerX(); } public int cy() { return box.centerY(); }
  }
}
