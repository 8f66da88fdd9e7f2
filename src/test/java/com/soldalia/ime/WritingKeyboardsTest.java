/*
 * Tests the stroke and handwriting keyboards through KeyboardHost. Handwriting is fed by reading
 * character templates from the bundled assets, scaling them to the pad and replaying them as touch
 * events. A fixed settle period after each step lets background loading and recognition finish
 * before candidates are read.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WritingKeyboardsTest {
    private final Context app = RuntimeEnvironment.getApplication();


    /** Waits for the background loads and recognitions the keys started. */
    private static void settle(KeyboardHost host) throws InterruptedException {
        // Always sleeps the full 2 s, 40 rounds of 50 ms, and flushes the host each round instead
        // of waiting on a signal.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            host.flush();
        }
    }

    @Test public void strokesBuildACodeAndCommitItsCharacter() throws Exception {
        KeyboardHost host = KeyboardHost.on("stroke");
        settle(host);
        host.tap("h", "s");
        assertEquals("一丨", host.composing());
        assertTrue(host.candidates().toString(), host.candidates().contains("十"));
        // Tapping p then back leaves the composing strokes as they were.
        host.tap("p", "back");
        assertEquals("一丨", host.composing());
        // Space commits the first candidate for code hs as StrokeEngine ranks it, and clears the
        // composing text.
        host.tap("space");
        assertEquals(new StrokeEngine().firstCandidate("hs"), host.text());
        assertEquals("", host.composing());
        host.tap("h", "back");
        assertEquals(new StrokeEngine().firstCandidate("hs"), host.text());
    }

    /** The strokes of a template in the bundled data, as pixels on a pad of the given size. */
    private List<float[]> template(String asset, char value, float width, float height) throws IOException {
        try (DataInputStream in = new DataInputStream(app.getAssets().open(asset))) {
            // Skips the first five bytes unread. Next comes a record count, and each record is a
            // char, a stroke count, and for each stroke a point count followed by x and y bytes.
            in.skipBytes(5);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                char c = in.readChar();
                int strokeCount = in.readUnsignedByte();
                List<float[]> strokes = new ArrayList<>();
                for (int j = 0; j < strokeCount; j++) {
                    int points = in.readUnsignedByte();
                    float[] stroke = new float[points * 2];
                    for (int k = 0; k < points; k++) {
                        // Both axes scale by 0.6 of the height, so a glyph keeps its shape. On a
                        // 400×300 pad, an x byte of 255 gives 120 + 180 = 300.
                        stroke[k * 2] = width * 0.3f + in.readUnsignedByte() / 255f * height * 0.6f;
                        stroke[k * 2 + 1] = height * 0.2f + in.readUnsignedByte() / 255f * height * 0.6f;
                    }
                    strokes.add(stroke);
                }
                // Each record is read in full before the comparison, so the stream already sits at
                // the next one; if nothing matches, the method throws after the last record.
                if (c == value) return strokes;
            }
        }
        throw new AssertionError("no template " + value);
    }

    private static void write(View pad, List<float[]> strokes) {
        long time = android.os.SystemClock.uptimeMillis();
        for (float[] stroke : strokes) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, stroke[0], stroke[1], 0));
            for (int i = 2; i < stroke.length; i += 2) {
                // Each move and the final up come 16 ms after the event before, and the clock runs
                // on into the next stroke; a three-point stroke is one down, two moves and one up
                // over 48 ms.
                pad.dispatchTouchEvent(MotionEvent.obtain(time, time += 16, MotionEvent.ACTION_MOVE, stroke[i], stroke[i + 1], 0));
            }
            int last = stroke.length - 2;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time += 16, MotionEvent.ACTION_UP, stroke[last], stroke[last + 1], 0));
        }
    }

    @Test public void handwritingRecognisesHanLatinDigitsAndPunctuation() throws Exception {
        KeyboardHost host = KeyboardHost.on("handwriting");
        // Laying the host out first gives the pad a size for the templates to be scaled to.
        host.layout(1080, 2000);
        View pad = host.find("handwriting.pad");
        float w = pad.getWidth(), h = pad.getHeight();
        write(pad, template(HandwritingRecognizer.ASSET, '好', w, h));
        settle(host);
        assertEquals("好", host.candidates().get(0));
        host.pick("好");
        assertEquals("好", host.text());
        write(pad, template(HandwritingRecognizer.LATIN_ASSET, '7', w, h));
        settle(host);
        assertEquals("7", host.candidates().get(0));
        host.tap("space");
        write(pad, template(HandwritingRecognizer.LATIN_ASSET, 'b', w, h));
        settle(host);
        assertEquals("b", host.candidates().get(0));
        host.tap("back");
        // A stroke of two points 2 px apart, at 80% of the pad's height.
        write(pad, List.of(new float[]{w / 2, h * 0.8f, w / 2 + 2, h * 0.8f + 2}));
        settle(host);
        // Tiny ink after Latin text is a full stop of its kind.
        assertEquals(".", host.candidates().get(0));
    }

    @Test public void pickedInkIsLearnedAndFedBack() throws Exception {
        KeyboardHost host = KeyboardHost.on("handwriting");
        host.layout(1080, 2000);
        View pad = host.find("handwriting.pad");
        long before = HandwritingMemory.version(app);
        write(pad, template(HandwritingRecognizer.ASSET, '人', pad.getWidth(), pad.getHeight()));
        settle(host);
        host.pick("人");
        settle(host);
        // Picking changes the stored memory's version, and the first stored entry is the picked
        // character.
        assertNotEquals(before, HandwritingMemory.version(app));
        assertEquals('人', HandwritingMemory.read(app).get(0).value);
    }
}
