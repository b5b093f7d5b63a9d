/*
 * Orders JSON entries for sorting: kind 0 compares them as rows then columns through the vision
 * helper, any other kind through the capture service, both given size.
 */
package app.dordalor.luck;

import java.util.Comparator;

import org.json.JSONObject;

/** Compares JSON entries with the comparison selected by kind. */
public final class JsonPositionComparator implements Comparator<JSONObject> {
  public final int size; public final int kind;
  public JsonPositionComparator(int size, int kind) { this.kind = kind; this.size = size; }
  @Override public int compare(JSONObject a, JSONObject b) { return kind==0 ? SquadVision.compareRows(size,a,b) : SquadCaptureService.compareSlots(size,a,b); }
}
