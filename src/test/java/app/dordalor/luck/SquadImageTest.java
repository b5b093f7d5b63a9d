/*
 * Tests how a squad screenshot becomes pitch slots, a bench and a total. Two tests go through
 * `recognizeSquadImage`: one with the bundled `/squad.png`, sent both raw and as a data URL, and
 * one with inputs that cannot be read. `pairingFollowsItsRules` skips recognition. It builds a
 * `Text` of hand-placed words and passes it to `SquadVision.pairFromText` on a 1000×1000 frame.
 * `names` reduces player JSON to "POS rating" lists for compact comparison.
 */
package app.dordalor.luck;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.util.Base64;

import com.google.mlkit.vision.text.Text;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class SquadImageTest {

    /**
     * The slots expected from `/squad.png`, in slot order. `SquadCaptureTest` also compares
     * against it.
     */
    static final String PITCH = "[CF 85,SS 88,CMF 83,CB 81,GK 78]";

    @Test
    public void screenshotIsReadIntoSlotsBenchAndTotal() throws Exception {
        Host host = Host.start();
        String png = Base64.encodeToString(png(), Base64.NO_WRAP);
        // The same PNG must be read alike with or without the `data:image/png;base64,` prefix.
        for (String image : new String[] {png, "data:image/png;base64," + png}) {
            JSONObject squad = new JSONObject(host.call("recognizeSquadImage", new JSONObject().put("image", image)).getString("json"));
            assertEquals(PITCH, names(squad.getJSONArray("slots")));
            assertEquals("[RB 75]", names(squad.getJSONArray("bench")));
            assertEquals(2345, squad.getInt("totalPower"));
        }
    }

    @Test
    public void unreadableImagesAreRefused() throws Exception {
        Host host = Host.start();
        assertEquals("no-image", host.call("recognizeSquadImage", null).getString("error"));
        // Android's `Base64.decode` throws `IllegalArgumentException` on these characters, and the
        // error names that exception's class.
        assertEquals("decode: IllegalArgumentException", error(host, "not base64!"));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android: no Bitmap from other bytes
        // Flag 0 is `Base64.DEFAULT`. The text decodes fine, but `BitmapFactory` gives no bitmap,
        // which is reported as `bad-image`.
        assertEquals("bad-image", error(host, Base64.encodeToString("not an image".getBytes(), 0)));
    }

    @Test
    public void pairingFollowsItsRules() throws Exception {
        // Reach: GK (10 high) 90, CB (20 high) 100, LB (30 high) 150; 39 and 121 are no ratings; SS finds CF's 85 taken.
        JSONObject squad = pair("GK 100 100 10 121 100 105 20 39 100 110 20 40 100 189 20 CB 300 100 20 70 300 202 20"
            + " LB 500 100 30 120 500 240 20 CF 700 100 20 SS 700 140 20 85 700 120 20");
        assertEquals("[GK 40,LB 120,CF 85]", names(squad.getJSONArray("slots")));
        // Bench right of x 760; of the 12 labels on the pitch, the last overflows the 11 slots.
        String words = "CB 760 100 20 50 760 75 20 CB 761 140 20 51 761 165 20";
        // Adds eleven pitch labels at x 100, 150, …, 600, each with a rating 25 px below rated 50
        // + x/10, for example 60 at x 100 and 110 at x 600. With the CB at x 760 these are the
        // twelve. The one at 600, rated 110, is the overflow that appears on the bench.
        for (int x = 100; x <= 600; x += 50) words += " CB " + x + " 300 20 " + (50 + x / 10) + " " + x + " 325 20";
        squad = pair(words);
        assertEquals(11, squad.getInt("count"));
        assertEquals("[CB 51,CB 110]", names(squad.getJSONArray("bench")));
    }

    static byte[] png() throws Exception {
        return SquadImageTest.class.getResourceAsStream("/squad.png").readAllBytes();
    }

    static String names(JSONArray players) {
        // Turns each `{"pos":"X","rating":N,…}` into `X N` and keeps the array's brackets and
        // commas, so `[{"pos":"CF","rating":85,…}]` becomes `[CF 85]`. It relies on `pos` being
        // written before `rating`.
        return players.toString().replaceAll("\\{\"pos\":\"(\\w+)\",\"rating\":(\\d+)[^}]*}", "$1 $2");
    }

    private static String error(Host host, String image) throws Exception {
        return host.call("recognizeSquadImage", new JSONObject().put("image", image)).getString("error");
    }

    /** Words: text, center x, center y, height; on a 1000×1000 image. */
    private static JSONObject pair(String words) throws Exception {
        // `Element`'s constructor is not public, so it is reached by reflection.
        var element = Text.Element.class.getDeclaredConstructor(String.class, Rect.class);
        element.setAccessible(true);
        Text.Line line = new Text.Line();
        String[] w = words.split(" ");
        for (int i = 0; i < w.length; i += 4) {
            // Each word takes four tokens and gets a square box around its center, side equal to
            // its height. For example, `"GK 100 100 10"` becomes `Rect(95, 95, 105, 105)`; an odd
            // height loses its last pixel to integer division.
            int x = Integer.parseInt(w[i + 1]), y = Integer.parseInt(w[i + 2]), half = Integer.parseInt(w[i + 3]) / 2;
            line.getElements().add(element.newInstance(w[i], new Rect(x - half, y - half, x + half, y + half)));
        }
        // All words go into a single line of a single block, so pairing can only rely on their
        // boxes.
        Text text = new Text();
        text.getTextBlocks().add(new Text.TextBlock());
        text.getTextBlocks().get(0).getLines().add(line);
        return SquadVision.pairFromText(text, 1000, 1000);
    }
}
