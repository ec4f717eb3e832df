/*
 * Test support for both test classes: a listener that logs each AdListener call as method name and
 * message, plus static helpers. The helpers make a shown activity, build a parsed attribute set,
 * send a tap, search views, filter requests and poll. The polling wait and the tap are what the
 * tests use in place of real time and real fingers. The request filter works on the path-and-query
 * strings that the AdServer records.
 */
package com.nordelin.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/** What the tests do as the host app: listen to an AdView and wait for its background tasks. */
final class Host implements AdListener {

    /**
     * Synchronized, so appends and reads from different threads do not race; each entry is the
     * method name, a colon and the message, such as "adLoadSucceeded:Ad load".
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public void adLoadSucceeded(AdResult adResult) { calls.add("adLoadSucceeded:" + adResult.getMessage()); }
    public void failedToReceiveAd(AdResult adResult) { calls.add("failedToReceiveAd:" + adResult.getMessage()); }
    public void adDidTap(AdResult adResult) { calls.add("adDidTap:" + adResult.getMessage()); }
    public void detachedFromWindow(AdResult adResult) { calls.add("detachedFromWindow:" + adResult.getMessage()); }

    /**
     * A resumed activity whose window shows. Robolectric on SDK 35 leaves the app's window hidden,
     * so the test makes it visible as the system would.
     */
    static Activity shownActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        // 100 ms of looper time lets the visibility change, and the work it posts, run before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * The attributes of one element as a compiled layout holds them, as LayoutInflater hands them
     * to a view. Values "true" and "false" are booleans, the rest strings, none in a namespace.
     */
    static AttributeSet attributes(String tag, String... namesAndValues) throws Exception {
        // The string pool holds the tag at index 0 and then each name and value in turn, so pair i
        // has its name at 2i+1 and its value at 2i+2.
        String[] strings = new String[namesAndValues.length + 1];
        strings[0] = tag;
        System.arraycopy(namesAndValues, 0, strings, 1, namesAndValues.length);
        // A trailing name with no value is left out of the count and gets no attribute.
        int count = namesAndValues.length / 2;
        // The buffer is a fixed 4096 bytes; longer input makes a put throw
        // BufferOverflowException.
        ByteBuffer xml = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // The header's length field is written as 0 here and patched at offset 4 once the end is
        // known.
        xml.putShort((short) 0x0003).putShort((short) 8).putInt(0);
        // pool remembers where the string chunk starts, so its size can be patched after the
        // strings and padding are written.
        int pool = xml.position();
        // String data starts 28 + 4 * strings.length bytes into the chunk: past the 28-byte header
        // and one 4-byte offset per string.
        xml.putShort((short) 0x0001).putShort((short) 28).putInt(0).putInt(strings.length).putInt(0).putInt(0)
                .putInt(28 + 4 * strings.length).putInt(0);
        // Each entry takes a 2-byte length, two bytes per char and a 2-byte terminator, hence 4 +
        // 2 * length; "demo" takes 12 bytes.
        int offset = 0;
        for (String string : strings) {
            xml.putInt(offset);
            offset += 4 + 2 * string.length();
        }
        for (String string : strings) {
            xml.putShort((short) string.length());
            for (char c : string.toCharArray()) {
                xml.putChar(c);
            }
            xml.putShort((short) 0);
        }
        // Pads to a multiple of four, so the next chunk starts aligned.
        while (xml.position() % 4 != 0) {
            xml.put((byte) 0);
        }
        xml.putInt(pool + 4, xml.position() - pool);
        // This chunk is 36 bytes of header plus 20 per attribute; with two attributes that is 76.
        xml.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 20 * count).putInt(1).putInt(-1)
                .putInt(-1).putInt(0).putShort((short) 20).putShort((short) 20).putShort((short) count)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int i = 0; i < count; i++) {
            String value = namesAndValues[2 * i + 1];
            boolean bool = value.equals("true") || value.equals("false");
            // Each entry is 20 bytes; true is stored as -1 and false as 0, and any other value by
            // its pool index 2i+2.
            xml.putInt(-1).putInt(2 * i + 1).putInt(2 * i + 2).putShort((short) 8).put((byte) 0)
                    .put((byte) (bool ? 0x12 : 0x03)).putInt(bool ? (value.equals("true") ? -1 : 0) : 2 * i + 2);
        }
        // One more chunk of 24 bytes follows the attributes.
        xml.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(0);
        // Patches the total length now that every chunk is written.
        xml.putInt(4, xml.position());
        // Only the written bytes are passed on, not the whole 4096-byte backing array.
        byte[] bytes = java.util.Arrays.copyOf(xml.array(), xml.position());

        // XmlBlock is not public API, so it is built by reflection from the bytes.
        Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
                ClassParameter.from(byte[].class, bytes));
        XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
        // Skips the document start, so the returned parser sits on the element, as a view
        // constructor receives it from an inflater.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        return parser;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 10 ms round, so one that already holds returns at
        // once; 1000 rounds bound the wait.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that came true in the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A finger lifted from the view, as its touch listener sees the end of a tap. */
    static void tap(View view) {
        // An up event with no down before it, at (0, 0) with zero times, is all a listener that
        // acts on the lift needs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The views of the given type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first: the root, then each child's subtree in child order, which gives layout
        // order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The requests in the list on the given path, in the order they came. */
    static List<String> on(List<String> requests, String path) {
        // Matching path plus "?" leaves out a request to the path with no query and any longer
        // path that shares the prefix.
        return requests.stream().filter(r -> r.startsWith(path + "?")).collect(Collectors.toList());
    }
}
