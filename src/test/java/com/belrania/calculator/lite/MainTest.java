/*
 * Robolectric tests that drive the Main activity by clicking the static Main.buttons, each matched
 * by the text of the KeypadButton in its tag. They read private state by reflection: the
 * expression's parts, the result odometer's cell rectangles and static animation and timer fields.
 * start() builds a fresh activity before every test. keys() clicks and idles the main looper,
 * while assertResult() and settle() let the app's timers run in real time, so a check on the
 * result must go through assertResult rather than read the cells once. drag() and margins()
 * position keys through their RelativeLayout margins.
 */
package com.belrania.calculator.lite;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static com.belrania.calculator.lite.Launcher.settle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Kept so the persistence test can pause, stop and destroy the activity before start() builds
     * a new one.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    // Job 1
    @Test
    public void startsWithDefaultKeysDisplayOpenResultAndLight() throws Exception {
        // Expected key text for each of the 34 slots, checked against the tag of Main.buttons[i].
        String[] order = {"sin", "(", "<-", "1", "4", "7", "0", "cos", ")", "C", "2", "5", "8", ".", "tan",
                "^", "3", "6", "9", "+/-", "log", "q", "+", "-", "*", "/", "=", "1/", "%", "MS", "M+", "M-",
                "MR", "MC"};
        for (int i = 0; i < 34; i++)
            assertEquals(order[i], ((KeypadButton) Main.buttons[i].getTag()).text);
        // The count covers every child of the field; index 0 is read below as the light and index
        // 1, in later tests, as the gear.
        assertEquals(40, main.buttonFieldLayout.getChildCount());
        assertEquals("", display());
        assertTrue(main.result.opened);
        assertResult("0");
        assertFalse(drawer().isOpened());
        ImageView light = (ImageView) main.buttonFieldLayout.getChildAt(0);
        // Polls for up to 10.5 s, each settle taking about 0.6 s of real time; if the deadline
        // passes first, the cast below throws ClassCastException.
        for (long end = System.currentTimeMillis() + 10500; System.currentTimeMillis() < end
                && !(light.getBackground() instanceof AnimationDrawable); ) settle();
        assertTrue(((AnimationDrawable) light.getBackground()).isRunning());
    }

    // Job 2
    @Test
    public void typesTheExpressionWithRootAndRaisedExponent() throws Exception {
        keys("q 9 + 2 ^ 1 0");
        assertEquals("\u221a9+210", display());
        List<Part> parts = parts();
        // Part 3 is the base 2 with no vertical offset; part 4 starts the exponent, which is drawn
        // raised.
        assertEquals(0, parts.get(3).dy, 0);
        assertTrue(parts.get(4).dy > 0);
        // One <- takes the 0 off the exponent, leaving 21; sin enters "sin(" as a whole.
        keys("<- + sin");
        assertEquals("\u221a9+21+sin(", display());
        // A single <- removes the whole "sin(".
        keys("<-");
        assertEquals("\u221a9+21+", display());
        keys("C");
        assertEquals("", display());
    }

    @Test
    public void inputRulesRefuseOrReplaceMisplacedKeys() throws Exception {
        // A leading + is refused on an empty display.
        keys("+");
        assertEquals("", display());
        // The second point in the same number is ignored, so 1.5.2 becomes 1.52.
        keys("1 . 5 . 2");
        assertEquals("1.52", display());
        // A digit straight after ")" is refused.
        keys("C ( 1 ) 2");
        assertEquals("(1)", display());
        keys("C 2 * * 3");
        assertEquals("2*3", display());
        // A second operator replaces the previous one instead of being appended.
        keys("C 2 * +");
        assertEquals("2+", display());
    }

    // Job 3
    @Test
    public void calculatesWithGearsNeedleAndVibration() throws Exception {
        // One click moves the switch to state 1 (see optionsSwitchesAndResultStrip), under which =
        // below gives a 50 ms vibration.
        main.vibrationSwitch.performClick();
        // Static field, so the needle animations are read once from the class; needle[0] runs
        // while typing and needle[1] only on =.
        AnimationSet[] needle = (AnimationSet[]) read(Main.class, "arrAnim");
        keys("7 * 6");
        assertTrue(needle[0].hasEnded());
        assertFalse(needle[1].hasStarted());
        keys("=");
        assertTrue(needle[1].hasEnded());
        AnimationDrawable gear = (AnimationDrawable) main.buttonFieldLayout.getChildAt(1).getBackground();
        assertTrue(gear.isRunning());
        assertEquals(12, gear.getNumberOfFrames());
        assertResult("42");
        assertEquals(50, shadowOf((Vibrator) main.getSystemService(Main.VIBRATOR_SERVICE)).getMilliseconds());
        keys("C");
        // The gear shows 12 frames after a calculation and drops to 4 after C.
        assertEquals(4, ((AnimationDrawable) main.buttonFieldLayout.getChildAt(1).getBackground()).getNumberOfFrames());
        assertResult("0");
        // 8 = shows 8, <- deletes the 8, and 5 = then shows 5.
        keys("8 = <- 5 =");
        assertResult("5");
    }

    @Test
    public void calculationRules() throws Exception {
        // Sin uses degrees by default. 1/3 is cut to 12 decimals. 2^50 needs exponent form to fit
        // the 14 cells.
        String[][] cases = {{"2 + 3 * ( 4 - 1 ) =", "11"}, {"2 ^ 1 0 =", "1024"}, {"2 ^ ( - 1 ) =", "0.5"},
                {"q 9 + 2 =", "5"}, {"1 / 3 =", "0.333333333333"}, {"log 1 0 0 0 ) =", "3"},
                {"2 ^ 5 0 =", "1.125899906E15"}, {"sin 3 0 ) =", "0.5"}, {"sin - 3 0 ) =", "-0.5"}};
        for (String[] c : cases) {
            keys("C " + c[0]);
            assertResult(c[1]);
        }
    }

    @Test
    public void errorsMarkTheDisplayAndLeaveTheResult() throws Exception {
        // The three <- empty "7*6" while the odometer keeps 42.
        keys("7 * 6 = <- <- <-");
        // Dangling operator, division by zero, unclosed bracket and tan 90°; four <- afterwards
        // empty even "tan(90)", the longest of them.
        for (String error : new String[] {"5 + =", "1 / 0 =", "( 7 =", "tan 9 0 ) ="}) {
            keys(error);
            assertTrue(error, main.expression.error);
            assertResult("42");
            keys("<- <- <- <-");
        }
    }

    // Job 4
    @Test
    public void percentOfASumAgainstAProduct() throws Exception {
        // After a sum, 10 % means 10 % of 200 added on (220); after a product it is a plain 0.1
        // factor (50 * 0.1 = 5).
        keys("2 0 0 + 1 0 %");
        assertResult("220");
        keys("C 5 0 * 1 0 %");
        assertResult("5");
    }

    // Job 5
    @Test
    public void signAndReciprocalWrapTheExpression() throws Exception {
        keys("5 +/- =");
        assertEquals("-(5)", display());
        assertResult("-5");
        keys("+/-");
        assertEquals("5", display());
        keys("C 4 1/ =");
        assertEquals("1/(4)", display());
        assertResult("0.25");
        // +/- on an empty display leaves nothing behind, so 3 is typed plainly.
        keys("C +/- <- <- +/- 3");
        assertEquals("3", display());
    }

    @Test
    public void unwrappedSignLeavesNoStaleCategories() throws Exception {
        // 5 is wrapped then unwrapped to 5, <- empties it and % is refused; a leading - is then
        // accepted and 2 = gives -2 without error.
        keys("5 +/- +/- <- %");
        assertEquals("", display());
        keys("- 2 =");
        assertFalse(main.expression.error);
        assertResult("-2");
    }

    // Job 6
    @Test
    public void memoryStoresAddsSubtractsRecallsAndClears() throws Exception {
        // MS stores -7; MR after an operator inserts it bracketed, giving 3*(-7).
        keys("7 +/- MS C 3 * MR");
        assertEquals("3*(-7)", display());
        keys("=");
        assertResult("-21");
        // Memory -7 plus 10 recalls 3; then minus 1 recalls 2; MC resets it to 0.
        keys("C 1 0 M+ C MR");
        assertEquals("3", display());
        keys("C 1 M- C MR");
        assertEquals("2", display());
        keys("MC C MR");
        assertEquals("0", display());
    }

    @Test
    public void memoryIgnoresAnExpressionInError() throws Exception {
        // MS on "5+" and M+ on "1/0" change nothing, so MR still recalls 4.
        keys("4 MS C 5 + MS C 1 / 0 M+ C MR");
        assertEquals("4", display());
    }

    // Job 7
    @Test
    public void optionsSwitchesAndResultStrip() throws Exception {
        ImageView handle = (ImageView) main.findViewById(R.id.handle);
        keys("7 * 6 =");
        assertResult("42");
        tapHandle();
        assertResult("42");
        assertTrue(drawer().isOpened());
        assertEquals(R.drawable.side_button2, shadowOf(handle.getDrawable()).getCreatedFromResId());
        // These clicks shrink the result strip and move the vibration switch on to state 1.
        main.resSwitch.performClick();
        main.vibrationSwitch.performClick();
        assertEquals(1, main.vibrationSwitch.state);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key closes the drawer; idleFor runs its animation in looper time and settle
        // runs the app's timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertFalse(drawer().isOpened());
        assertEquals(R.drawable.side_button, shadowOf(handle.getDrawable()).getCreatedFromResId());
        // Reduced strip: 2.5 % of Main.lh high and the screen pushed down 2.1 %; restored below to
        // 7.2 % with no margin.
        assertEquals((int) (0.025f * Main.lh), main.resultLayout.getLayoutParams().height);
        assertEquals((int) (0.021f * Main.lh), ((RelativeLayout.LayoutParams) main.screenLayout.getLayoutParams()).topMargin);
        keys("C 9 * 9 =");
        // With the strip reduced, = leaves the result 81 as the typed expression.
        assertEquals("81", display());
        tapHandle();
        main.resSwitch.performClick();
        tapHandle();
        settle();
        assertEquals((int) (0.072f * Main.lh), main.resultLayout.getLayoutParams().height);
        assertEquals(0, ((RelativeLayout.LayoutParams) main.screenLayout.getLayoutParams()).topMargin);
    }

    @Test
    public void angleModesStepDegreesRadiansGrads() throws Exception {
        // Each click steps the mode: radians (sin 1 = 0.8414…), then grads (sin 100 = 1), then
        // back to state 0.
        main.angleSwitch.performClick();
        keys("sin 1 ) =");
        assertResult("0.841470984808");
        main.angleSwitch.performClick();
        keys("C sin 1 0 0 ) =");
        assertResult("1");
        main.angleSwitch.performClick();
        assertEquals(0, main.angleSwitch.state);
    }

    // Job 8
    @Test
    public void rearrangedKeysSwapAndTypeAtTheirNewPlaces() throws Exception {
        // Target cell of slot 10, read before the drag moves anything.
        int[] two = margins(10);
        tapHandle();
        editMode();
        assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.cancelButtonId).getParent()).getVisibility());
        assertFalse(drawer().isOpened());
        // Dropping slot 3's key on slot 10 swaps the two entries of inds and gives slot 3 slot
        // 10's margins.
        drag(3, two[0], two[1]);
        assertEquals(10, main.inds[3]);
        assertEquals(3, main.inds[10]);
        assertEquals(two[0], margins(3)[0]);
        assertEquals(two[1], margins(3)[1]);
        // In edit mode, clicks do not type; after apply they do again.
        keys("1");
        assertEquals("", display());
        button("apply").performClick();
        settle();
        keys("1");
        assertEquals("1", display());
    }

    @Test
    public void cancelAndHardwareKeysRestoreTheOrder() throws Exception {
        int[] one = margins(3);
        int[] two = margins(10);
        editMode();
        drag(3, two[0], two[1]);
        // Volume up in edit mode undoes the drag like cancel, restoring inds and margins and
        // hiding the cancel row.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        assertEquals(3, main.inds[3]);
        assertEquals(one[0], margins(3)[0]);
        assertEquals(two[1], margins(10)[1]);
        assertEquals(View.GONE, ((View) main.findViewById(R.id.cancelButtonId).getParent()).getVisibility());
        editMode();
        // A drag made from raw events, lifting the finger two[0] - one[0] to the right of the
        // press.
        Main.buttons[3].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Main.buttons[3].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, two[0] - one[0], 0, 0));
        button("cancel").performClick();
        settle();
        assertEquals(one[0], margins(3)[0]);
    }

    @Test
    public void dropsOnCellsThatTakeNoKeyReturnTheKey() throws Exception {
        int[] one = margins(3);
        int[] plus = margins(22);
        editMode();
        // The corner of the number block and the corner of the function block take no key, so both
        // keys go back and inds stays the identity.
        drag(3, main.numberButtonCoords.right, main.numberButtonCoords.bottom);
        drag(22, main.buttonCoords.left, main.buttonCoords.top);
        assertEquals(one[1], margins(3)[1]);
        assertEquals(plus[0], margins(22)[0]);
        for (int i = 0; i < 34; i++)
            assertEquals(i, main.inds[i]);
    }

    @Test
    public void dropOnTheLowerPartOfATopFunctionKeyStaysInItsRow() throws Exception {
        editMode();
        // A drop 30 % down the top-left key still lands in the top row, swapping with slot 0 only.
        drag(7, margins(0)[0], margins(0)[1] + (int) (0.3f * Main.buttons[0].getHeight()));
        assertEquals(7, main.inds[0]);
        assertEquals(0, main.inds[7]);
        assertEquals(1, main.inds[1]);
    }

    // Job 9
    @Test
    public void settingsAndKeyOrderLastToTheNextStart() throws Exception {
        main.resSwitch.performClick();
        main.angleSwitch.performClick();
        editMode();
        drag(3, margins(10)[0], margins(10)[1]);
        button("apply").performClick();
        // Captured before destroy; once the timer is cancelled, Timer.schedule throws
        // IllegalStateException.
        Timer light = (Timer) read(Main.class, "lightTimer");
        controller.pause().stop().destroy();
        start();
        assertThrows(IllegalStateException.class, () -> light.schedule(new TimerTask() {
            public void run() {}
        }, 0));
        // Key order, angle mode and the reduced, closed result strip all survive the restart.
        assertEquals(KeypadButton.TWO, Main.buttons[3].getTag());
        assertEquals(KeypadButton.ONE, Main.buttons[10].getTag());
        assertEquals(1, main.angleSwitch.state);
        assertFalse(main.result.opened);
        assertEquals((int) (0.025f * Main.lh), main.resultLayout.getLayoutParams().height);
    }

    /** Clicks the keys; after C it waits for the odometer to read 0. */
    private void keys(String keys) throws Exception {
        // Each key clicks the first button with that text; text that matches no button clicks
        // nothing.
        for (String key : keys.split(" "))
            for (Button b : Main.buttons)
                if (((KeypadButton) b.getTag()).text.equals(key)) {
                    b.performClick();
                    // The odometer rolls back to 0 over time, so C waits for it before the next
                    // key.
                    if (key.equals("C")) assertResult("0");
                    break;
                }
        // Runs what the clicks posted to the looper, but not the app's timer threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object read(Object owner, String name) throws Exception {
        // A Class owner reads a static field; otherwise the field must be declared on the object's
        // own class.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @SuppressWarnings("unchecked")
    private List<Part> parts() throws Exception {
        return (List<Part>) read(main.expression, "parts");
    }

    private String display() throws Exception {
        StringBuilder s = new StringBuilder();
        for (Part p : parts()) s.append(p.text);
        return s.toString();
    }

    /** Waits up to 3 s for the odometer's cells, read off the rows they show, to read expected; blank cells show 0. */
    private void assertResult(String expected) throws Exception {
        Rect[][] rects = (Rect[][]) read(main.result, "rects");
        float row = (float) read(main.result, "rowHeight");
        // The odometer has 14 cells, so "42" becomes twelve zeros then 42.
        String want = String.format("%14s", expected).replace(' ', '0');
        StringBuilder shown = new StringBuilder();
        // Retries until the cells match or 3 s pass, and the final assert reports the last
        // reading.
        for (long end = System.currentTimeMillis() + 3000; !want.contentEquals(shown) && System.currentTimeMillis() < end; ) {
            settle();
            shown.setLength(0);
            // The row shown by each cell indexes this strip; a top of 4 × rowHeight reads index 4,
            // '0'.
            for (Rect[] cell : rects) shown.append(" +E.0987654321-".charAt(Math.round(cell[1].top / row)));
        }
        assertEquals(want, shown.toString());
    }

    private SlidingDrawer drawer() {
        return (SlidingDrawer) main.findViewById(R.id.slidingDrawer1);
    }

    private void tapHandle() {
        View h = drawer().getHandle();
        // Centre of the handle in the drawer's coordinates.
        float x = h.getLeft() + h.getWidth() / 2f, y = h.getTop() + h.getHeight() / 2f;
        drawer().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Two seconds of looper time let the drawer finish opening or closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Button button(String tag) {
        return (Button) main.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void editMode() {
        button("setbuttons").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A key's place in its RelativeLayout is given by these two margins.
     */
    private static int[] margins(int slot) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) Main.buttons[slot].getLayoutParams();
        return new int[] {p.leftMargin, p.topMargin};
    }

    /** Presses the key in slot at its centre and lifts the finger over the point (x, y) plus that offset. */
    private static void drag(int slot, int x, int y) throws InterruptedException {
        Button b = Main.buttons[slot];
        // Event points are relative to the key. Lifting at centre + target - margin moves it by
        // (target - margin): a key at left 100 dragged to 300 with width 80 is pressed at 40 and
        // lifted at 240.
        float cx = b.getWidth() / 2f, cy = b.getHeight() / 2f;
        int[] at = margins(slot);
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx + x - at[0], cy + y - at[1], 0));
        settle();
    }
}
