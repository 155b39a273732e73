/*
 * Builds a calculator panel whose size follows the display, and runs the screen, keypad and
 * settings animations around it. onCreate works out the panel size lw by lh. It then stacks the
 * screen, result strip, button field and rearrange panel, and wires the settings drawer whose
 * switches are read from and saved to the activity's preferences. Timer threads drive the work:
 * OCTask slides the result strip and Light picks random light flashes. They never touch views;
 * they post Messages to static Handler subclasses, which apply the change on the thread that
 * created them. The static fields are shared with those nested classes and are replaced on each
 * onCreate.
 */
package com.belrania.calculator.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {

    /**
     * Static so the static nested tasks and handlers can reach them without a Main reference;
     * OCTask reads lh and ocHandler, and MoveHandler indexes buttons.
     */
    public static OCHandler ocHandler;
    public static MoveHandler moveHandler;
    /**
     * Panel width and height in pixels; nearly every size and margin below is a fraction of one of
     * them.
     */
    public static float lw, lh;
    public MoverHandler mHandler;
    public static Button[] buttons;

    /**
     * Its order defines the index space stored in inds and in the "inds" preferences, so
     * reordering entries changes which key a saved layout shows; the 34 entries match the 34 slots
     * built in createButtons.
     */
    private KeypadButton[] keypadButtons = { KeypadButton.SIN, KeypadButton.LB, KeypadButton.DEL,
            KeypadButton.ONE, KeypadButton.FOUR, KeypadButton.SEVEN, KeypadButton.ZERO,
            KeypadButton.COS, KeypadButton.RB, KeypadButton.C,
            KeypadButton.TWO, KeypadButton.FIVE, KeypadButton.EIGHT, KeypadButton.DECSEP,
            KeypadButton.TAN, KeypadButton.POWER, KeypadButton.THREE, KeypadButton.SIX,
            KeypadButton.NINE, KeypadButton.SIGN, KeypadButton.LOG, KeypadButton.SQRT,
            KeypadButton.PLUS, KeypadButton.MINUS, KeypadButton.MPLY, KeypadButton.DIV, KeypadButton.CALC,
            KeypadButton.RPROC, KeypadButton.PRCNT, KeypadButton.MS, KeypadButton.M_PLS, KeypadButton.M_MIN,
            KeypadButton.MR, KeypadButton.MC};

    /**
     * inds[i] is the keypadButtons index of the key placed in slot i; it defaults to i and is
     * saved in onStop.
     */
    public int[] inds;
    public Switch resSwitch;
    public Switch angleSwitch;
    public Switch vibrationSwitch;
    public MathView expression;
    public GearsHandler gHandler;
    public RelativeLayout resultLayout;
    public ResView result;
    /**
     * Bounds taken from the top-left margins of chosen slots in createButtons, one rectangle per
     * group of buttons.
     */
    public Rect buttonCoords, extraButtonCoords, numberButtonCoords;
    /**
     * Per-group grids of slot positions; cells holding ButtonPosition(-1, -1, -1) mark places with
     * no button.
     */
    public ButtonPosition[][] buttonPositions;
    public ButtonPosition[][] extraButtonPositions;
    public ButtonPosition[][] numberButtonPositions;
    public RelativeLayout screenLayout;
    public RelativeLayout buttonFieldLayout;

    private RelativeLayout moverPanel;
    private ImageView arrow, light;
    private Mover mover;
    private SlidingDrawer slidingdrawer;

    /**
     * The light timer, random source, handler and arrow animations are static because the static
     * Light task and startGearsAnim share them.
     */
    private final static int[] LIGHT_IDS = {R.drawable.light1, R.drawable.light2, R.drawable.light3};
    private static Timer lightTimer;
    private static Random rnd;
    private static LightHandler lHandler;
    private static AnimationSet[] arrAnim;

    private Timer ocTimer;
    private ImageView[] gears;
    private OnClick onclick;
    private static Vibrator vibrator;
    private float handleHeight, deltaButtonWidth;
    private float buttonDeltaX, buttonDeltaY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        float screenWidth = display.getWidth();
        // Only 83% of the display height is offered to the panel, leaving the rest free.
        float screenHeight = 0.83f*display.getHeight();
        lw = screenWidth;
        // The panel keeps a height of about 1.635 times its width; on a 480x800 display lh would
        // be 784.8, above 664, so lh becomes 664 and lw becomes 405.7.
        lh = 1.635f*lw;
        if (lh > screenHeight) {
            lh = screenHeight;
            lw = 0.611f*lh;
        }
        handleHeight = 0.62f*lh;
        deltaButtonWidth= 0.0056f*lw;
        buttonDeltaX = 0.016f;
        buttonDeltaY = 0.026f;
        // The size checks run in order and later ones override earlier ones; with lh = 664 only
        // the lh < 670 case applies, giving handleHeight 418.3 and deltaButtonWidth 2.03.
        if (lh < 490) {
            buttonDeltaX = 0.02f;
            buttonDeltaY = 0.03f;
        }
        if (lh < 670) {
            handleHeight = 0.63f*lh;
            deltaButtonWidth = 0.005f*lw;
        }
        if (lh > 1000) {
            handleHeight = 0.62f*lh;
            deltaButtonWidth = 0.006f*lw;
        }

        // rnd must exist before createButtonField reaches createLight, which draws the first
        // random delay from it.
        rnd = new Random();
        mover = new Mover(this);
        mHandler = new MoverHandler(this);
        moveHandler = new MoveHandler();
        // The handlers are constructed here on the main thread, so the messages the timer threads
        // send them are handled on that thread.
        ocHandler = new OCHandler(this);
        // ocTimer must exist before createOptions, because initSwitches may schedule an OCTask on
        // it at once.
        ocTimer = new Timer();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)lw, (int)lh);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout calcPanel = new RelativeLayout(this);
        calcPanel.setLayoutParams(params);

        // setresult 1 means the result strip starts collapsed; createScreen and createResult size
        // their layouts for that state.
        SharedPreferences prefs = getPreferences(0);
        int setresult = prefs.getInt("setresult", 0);
        createScreen(setresult);
        createResult(setresult);
        // The result strip and button field position themselves BELOW the screen and result ids.
        // screenLayout is added last, so it draws above the others.
        calcPanel.addView(resultLayout);
        createButtonField();
        calcPanel.addView(buttonFieldLayout);
        calcPanel.addView(screenLayout);
        createMoverPanel();
        calcPanel.addView(moverPanel);

        // The XML layout must be set before createOptions, which looks up the drawer, handle and
        // content views by id.
        setContentView(R.layout.main);
        RelativeLayout mainLayout = findViewById(R.id.mainLayout);
        mainLayout.addView(calcPanel);

        createOptions(screenWidth);

        // The vibrator is fetched last and is read only by startGearsAnim when the vibration
        // switch is on.
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    }

    private void createScreen(int setresult) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)lw, (int)(0.1189f*lh));
        if (setresult == 1) {
            // Collapsed state: the screen is pushed down by 0.021*lh, the margin that a closing
            // OCTask ends at.
            layoutParams.topMargin = (int)(0.021f*lh);
        }
        screenLayout = new RelativeLayout(this);
        screenLayout.setBackgroundResource(R.drawable.screen);
        screenLayout.setLayoutParams(layoutParams);
        screenLayout.setId(R.id.screenId);

        expression = new MathView(this);
        RelativeLayout.LayoutParams expressionParams = new RelativeLayout.LayoutParams((int)(0.827f*lw), (int)(0.062f*lh));
        expressionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        expressionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        expressionParams.topMargin = (int)(0.028f*lh);
        expression.setLayoutParams(expressionParams);
        screenLayout.addView(expression);
    }

    private void createResult(int setresult) {
        RelativeLayout.LayoutParams layoutParams;
        resultLayout = new RelativeLayout(this);
        // Collapsed strip height 0.025*lh with the panel background; open height 0.072*lh. OCTask
        // animates between these same two fractions.
        if (setresult == 1) {
            layoutParams = new RelativeLayout.LayoutParams((int)lw, (int)(0.025f*lh));
            resultLayout.setBackgroundResource(R.drawable.panel);
        }
        else {
            layoutParams = new RelativeLayout.LayoutParams((int)lw, (int)(0.072f*lh));
            resultLayout.setBackgroundResource(R.drawable.result);
        }
        layoutParams.addRule(RelativeLayout.BELOW, R.id.screenId);
        resultLayout.setLayoutParams(layoutParams);
        resultLayout.setId(R.id.resultId);
        result = new ResView(this);
        RelativeLayout.LayoutParams resParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        resParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        resParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        result.setLayoutParams(resParams);
        resultLayout.addView(result);
    }

    private void createButtonField() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)lw, (int)(0.8088f*lh));
        params.addRule(RelativeLayout.BELOW, R.id.resultId);
        buttonFieldLayout = new RelativeLayout(this);
        buttonFieldLayout.setLayoutParams(params);
        // Children draw in the order added: the light and the two side gears lie beneath the back
        // image, while the centre gear, needle and buttons lie above it.
        createLight();
        buttonFieldLayout.addView(light);
        createGears();
        buttonFieldLayout.addView(gears[0]);
        buttonFieldLayout.addView(gears[1]);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ImageView emptyImage = new ImageView(this);
        emptyImage.setImageResource(R.drawable.back);
        emptyImage.setLayoutParams(lParams);
        buttonFieldLayout.addView(emptyImage);
        buttonFieldLayout.addView(gears[2]);
        createArrow();
        buttonFieldLayout.addView(arrow);
        createButtons();
        for (Button b : buttons)
            buttonFieldLayout.addView(b);
    }

    private void createArrow() {
        arrow = new ImageView(this);
        arrow.setBackgroundResource(R.drawable.steam_calc_needle);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(0.0088f*lw), (int)(0.0089f*lh));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.topMargin = (int)(0.23f*lh);
        layoutParams.leftMargin = (int)(0.44f*lw);
        arrow.setLayoutParams(layoutParams);
        // arrAnim is indexed by the moderes passed to startGearsAnim: index 0 swings 0.036*lw,
        // index 1 swings 0.1225*lw. No start offsets are set, so both translations in a set start
        // together.
        arrAnim = new AnimationSet[2];
        arrAnim[0] = new AnimationSet(false);
        TranslateAnimation trAnim = new TranslateAnimation(0, 0.036f*lw, 0, 0);
        trAnim.setDuration(100);
        trAnim.setFillAfter(true);
        arrAnim[0].addAnimation(trAnim);
        trAnim = new TranslateAnimation(0, -0.036f*lw, 0, 0);
        trAnim.setDuration(800);
        trAnim.setFillAfter(true);
        arrAnim[0].addAnimation(trAnim);
        arrAnim[1] = new AnimationSet(false);
        trAnim = new TranslateAnimation(0, 0.1225f*lw, 0, 0);
        trAnim.setDuration(200);
        trAnim.setFillAfter(true);
        arrAnim[1].addAnimation(trAnim);
        trAnim = new TranslateAnimation(0, -0.1225f*lw, 0, 0);
        trAnim.setDuration(1600);
        trAnim.setFillAfter(true);
        arrAnim[1].addAnimation(trAnim);
    }

    private void createLight() {
        light = new ImageView(this);
        light.setBackgroundResource(R.drawable.light_ani_1);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(0.1f*lw), (int)(0.0616f*lh));
        layoutParams.topMargin = (int)(0.275f*lh);
        layoutParams.leftMargin = (int)(0.475f*lw);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        light.setLayoutParams(layoutParams);
        lHandler = new LightHandler(this);
        // Cancelling the old static timer before replacing it stops a second chain of Light tasks
        // from running when the activity is recreated.
        if (lightTimer != null) lightTimer.cancel();
        lightTimer = new Timer(true);
        // The first flash uses light 0 to 2 after 5000 to 9999 ms; each Light run then schedules
        // the next one the same way.
        lightTimer.schedule(new Light(rnd.nextInt(3)), rnd.nextInt(5000)+5000);
    }

    private void createGears() {
        gears = new ImageView[3];
        gears[0] = new ImageView(this);
        gears[0].setBackgroundResource(R.drawable.left_ani);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(0.1f*lw), (int)(0.093f*lh));
        layoutParams.topMargin = (int)(0.158f*lh);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        gears[0].setLayoutParams(layoutParams);

        gears[1] = new ImageView(this);
        gears[1].setBackgroundResource(R.drawable.right_ani);
        layoutParams = new RelativeLayout.LayoutParams((int)(0.1f*lw), (int)(0.093f*lh));
        layoutParams.topMargin = (int)(0.158f*lh);
        layoutParams.rightMargin = (int)(0.005f*lw);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        gears[1].setLayoutParams(layoutParams);

        gears[2] = new ImageView(this);
        gears[2].setBackgroundResource(R.drawable.cnt_ani);
        layoutParams = new RelativeLayout.LayoutParams((int)(0.133f*lw), (int)(0.0476f*lh));
        layoutParams.topMargin = (int)(0.54f*lh);
        layoutParams.leftMargin = (int)(0.498f*lw);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        gears[2].setLayoutParams(layoutParams);
        gHandler = new GearsHandler(this);
    }

    /**
     * True only for the nine single-character operator strings listed; an empty string gives
     * false, and null throws NullPointerException on length().
     */
    public static boolean is_operator(String s)
    {
        if (s.length() > 0 && (s.equals("^") || s.equals("r") || s.equals("q") ||
                               s.equals("+") || s.equals("-") || s.equals("*") || s.equals("/") ||
                               s.equals("!") || s.equals("%")))
            return true;
        else
            return false;
    }

    private void createButtons() {
        onclick = new OnClick(this);
        SharedPreferences prefs = getPreferences(0);
        // A missing preference keeps key i in slot i, so a fresh install shows keypadButtons in
        // table order.
        inds = new int[34];
        for (int i = 0; i < 34; i++)
            inds[i] = prefs.getInt("inds" + i, i);
        // 5x2 extra slots, 3x5 operation slots and 3x4 number slots; the sentinels below pad the
        // cells the loop never fills.
        extraButtonPositions = new ButtonPosition[5][2];
        buttonPositions = new ButtonPosition[3][5];
        // Operation positions start at [0][4]; cells [0][0] to [0][3] stay sentinels.
        for (int i = 0; i < 4; i++)
            buttonPositions[0][i] = new ButtonPosition(-1, -1, -1);
        numberButtonPositions = new ButtonPosition[3][4];
        // The loop fills 11 number slots, so the last cell is a sentinel.
        numberButtonPositions[2][3] = new ButtonPosition(-1, -1, -1);
        // counter is the value of i % 7 that starts a new column. It is 0 until slot 16 and 6
        // afterwards, so the row of slot i is (i % 7 - counter) mod 7.
        int counter=0, extraRow=0, extraCol=0, buttonRow=0, buttonCol=4, numberRow=0, numberCol=0;
        buttons = new Button[34];
        float lastXpos = buttonDeltaX*lw;
        float lastYpos = 0.01025f*lh;
        float yDelta = 0.005f*lh;
        // deltaVert is the height fraction for the next button; it changes inside the loop after
        // buttonHeight has been read.
        float deltaVert = 0.095f;

        // All three rectangles start as a zero-size point at the first slot's position and are
        // widened by the slot checks in the loop.
        extraButtonCoords = new Rect((int)lastXpos, (int)lastYpos, (int)lastXpos, (int)lastYpos);
        buttonCoords = new Rect((int)lastXpos, (int)lastYpos, (int)lastXpos, (int)lastYpos);
        numberButtonCoords = new Rect((int)lastXpos, (int)lastYpos, (int)lastXpos, (int)lastYpos);

        // Buttons are placed column by column; each position is also recorded in its group
        // (extra, number or operation buttons) so the layout can be rearranged later.
        for (int i = 0; i < 34; i++)
        {
            buttons[i] = new Button(this);
            // Height is taken from deltaVert before this iteration's row checks, so a change made
            // at one row affects the next button onward.
            float buttonWidth  = (int) (lw*0.19f);
            float buttonHeight = (int) (lh*deltaVert);
            KeypadButton keyBtn  = keypadButtons[inds[i]];
            // Number and decimal-point keys are narrower (0.17435*lw) and DEL is wider
            // (0.23487*lw) than the default 0.19*lw; the width follows the key, not the slot.
            if (keyBtn.category == KeypadButtonCategory.NUMBER || keyBtn.category == KeypadButtonCategory.POINT)
                buttonWidth = (int)(lw*0.17435f);
            if (keyBtn == KeypadButton.DEL)
                buttonWidth = (int)(lw*0.23487f);
            buttons[i].setBackgroundResource(keyBtn.id);
            buttons[i].setOnClickListener(onclick);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)buttonWidth, (int)buttonHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // Slot 16 skips a full button height plus a gap, leaving that column's third row
            // empty, and switches counter to 6. Columns therefore hold slots 0-6, 7-13, 14-19,
            // 20-26 and 27-33.
            if (i == 16)
            {
                lastYpos += buttonHeight + yDelta + buttonDeltaY*lh;
                counter = 6;
            }
            // A new column starts at i = 7, 14, 20 and 27. It moves right by the width of the key
            // starting the new column plus deltaButtonWidth, and resets to the top.
            if (i>0 && i % 7 == counter)
            {
                lastXpos += buttonWidth + deltaButtonWidth;
                lastYpos = 0.01025f*lh;
            }
            // Row 6 sets height fraction 0.095 for the next column's first two rows. Row 1 sets
            // 0.108 for rows 2 to 6, and yDelta keeps 0.0046*lh from then on.
            if (i % 7 == (counter + 6) % 7)
                deltaVert = 0.095f;
            if (i % 7 == (counter + 1) % 7)
            {
                deltaVert = 0.108f;
                yDelta = 0.0046f*lh;
            }
            // Row 2 gets an extra vertical gap of buttonDeltaY*lh.
            if (i % 7 == (counter + 2) % 7)
                lastYpos += buttonDeltaY*lh;

            params.topMargin = (int)lastYpos;
            // Slot 9 is shifted right by 0.046*lw.
            if (i != 9)
                params.leftMargin = (int)lastXpos;
            else
                params.leftMargin = (int)(lastXpos + 0.046f*lw);

            // Slot checks form one else-if chain, so each slot sets at most one group of bounds.
            if (i == 1)
                extraButtonCoords.bottom = (int)lastYpos;
            else if (i == 28)
                extraButtonCoords.right = (int)lastXpos;
            else if (i == 19)
            {
                buttonCoords.left = (int)lastXpos;
                buttonCoords.bottom = (int)lastYpos;
            }
            else if (i == 29)
            {
                buttonCoords.right = (int)lastXpos;
                buttonCoords.top = (int)lastYpos;
            }
            else if (i == 3)
            {
                numberButtonCoords.left = (int)lastXpos;
                numberButtonCoords.top = (int)lastYpos;
            }
            else if (i == 6)
                numberButtonCoords.bottom = (int)lastYpos;
            else if (i == 16)
                numberButtonCoords.right = (int)lastXpos;

            // Rows 0 and 1 of each column (slots 0, 1, 7, 8, 14, 15, 20, 21, 27, 28) fall through
            // to the extra grid, filling its 5x2 cells exactly.
            if (i % 7 >= (counter + 2) % 7 && (i <= 16 || i % 7 != 6))
            {
                // Number slots are 3-6, 10-13 and 16-18, filled row by row. Slots 2 and 9 meet
                // neither inner test and are recorded in no grid.
                if (i < 19 && i % 7 > (counter + 2) % 7)
                {
                    numberButtonPositions[numberRow][numberCol] = new ButtonPosition(params.leftMargin, params.topMargin, i);
                    if (numberCol + 1 > 3)
                    {
                        numberRow++;
                        numberCol = 0;
                    }
                    else
                        numberCol++;
                }
                else if (i > 18 && (i + 1) % 7 > 1)
                {
                    // Operation slots are 19, 22-26 and 29-33, stored from [0][4] onward, so the
                    // 15 cells end full.
                    buttonPositions[buttonRow][buttonCol] = new ButtonPosition(params.leftMargin, params.topMargin, i);
                    if (buttonCol + 1 > 4)
                    {
                        buttonRow++;
                        buttonCol = 0;
                    }
                    else
                        buttonCol++;
                }
            }
            else
            {
                extraButtonPositions[extraRow][extraCol] = new ButtonPosition(params.leftMargin, params.topMargin, i);
                if (extraCol + 1 > 1)
                {
                    extraRow++;
                    extraCol = 0;
                }
                else
                    extraCol++;
            }
            // Moves down past this button; the next iteration may reset this if it starts a new
            // column.
            lastYpos += buttonHeight + yDelta;
            buttons[i].setLayoutParams(params);
            // The KeypadButton is stored on the view as its tag.
            buttons[i].setTag(keyBtn);
        }
    }

    private void createMoverPanel() {
        moverPanel = new RelativeLayout(this);
        moverPanel.setBackgroundResource(R.drawable.set_buttons);
        // Hidden until MoverHandler receives arg1 0.
        moverPanel.setVisibility(View.GONE);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams((int)(0.75f*lw), (int)(0.18f*lh));
        mainLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        moverPanel.setLayoutParams(mainLayoutParams);
        Button cancel;
        Button apply = new Button(this);
        // Tags "apply" and "cancel" tell the shared mover listener which button was pressed.
        apply.setTag("apply");
        apply.setBackgroundResource(R.drawable.b_green);
        apply.setOnClickListener(mover);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(0.13f*lw), (int)(0.13f*lw));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.topMargin = (int)(0.074f*lh);
        layoutParams.leftMargin = (int)(0.13f*lw);
        apply.setLayoutParams(layoutParams);
        moverPanel.addView(apply);
        cancel = new Button(this);
        cancel.setTag("cancel");
        cancel.setBackgroundResource(R.drawable.b_red);
        cancel.setOnClickListener(mover);
        // The id lets dispatchKeyEvent find this button and click it programmatically.
        cancel.setId(R.id.cancelButtonId);
        layoutParams = new RelativeLayout.LayoutParams((int)(0.13f*lw), (int)(0.13f*lw));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.topMargin = (int)(0.074f*lh);
        layoutParams.leftMargin = (int)(0.49f*lw);
        cancel.setLayoutParams(layoutParams);
        moverPanel.addView(cancel);
    }

    private void createOptions(float screenWidth) {
        slidingdrawer = findViewById(R.id.slidingDrawer1);
        slidingdrawer.bringToFront();

        // Closing the drawer applies the result switch: state 0 opens the strip and any other
        // state collapses it. openResult and closeResult do nothing if the strip is already in
        // that state.
        slidingdrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                ((ImageView)findViewById(R.id.handle)).setImageResource(R.drawable.side_button);
                if (resSwitch.state == 0)
                    openResult();
                else
                    closeResult();
            }
        });

        slidingdrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                ((ImageView)findViewById(R.id.handle)).setImageResource(R.drawable.side_button2);
            }
        });

        // Must run before the addView calls below, which read the three switch fields it creates.
        initSwitches();

        RelativeLayout content = findViewById(R.id.content);
        ImageView optBack = new ImageView(this);
        optBack.setImageResource(R.drawable.cover_frame);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(0.82f*lw), (int)(0.82f*lh));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Places the options frame 0.435*lw left of the screen centre.
        layoutParams.leftMargin = (int)(0.5f*screenWidth - 0.435f*lw);
        optBack.setLayoutParams(layoutParams);
        optBack.setId(R.id.optBackId);
        ImageView slidebutton = findViewById(R.id.handle);
        // The drawer handle spans handleHeight, the value chosen by the size checks in onCreate.
        slidebutton.setLayoutParams(new RelativeLayout.LayoutParams((int)(0.035f*lw), (int)handleHeight));

        Button setbutt = new Button(this);
        // Tagged "setbuttons" and handled by the same mover listener as the apply and cancel
        // buttons.
        setbutt.setTag("setbuttons");
        setbutt.setBackgroundResource(R.drawable.b_red);
        setbutt.setOnClickListener(mover);
        int wid = (int)(0.13f*lw);
        layoutParams = new RelativeLayout.LayoutParams(wid, wid);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.optBackId);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.optBackId);
        layoutParams.topMargin = (int)(0.696f*lh);
        layoutParams.leftMargin = (int)(0.4f*lw - 0.5f*wid);
        setbutt.setLayoutParams(layoutParams);
        content.addView(optBack);
        content.addView(vibrationSwitch);
        content.addView(angleSwitch);
        content.addView(resSwitch);
        content.addView(setbutt);
    }

    private void initSwitches(){
        int height = (int)(0.135f*lh);
        int width = (int)(1.1f*height);
        // Centres each switch horizontally at 0.405*lw from the frame's left edge.
        int margin = (int)(0.405f*lw - 0.5f*width);

        SharedPreferences prefs = getPreferences(0);

        vibrationSwitch = new Switch(this);
        // Vibration and result switches have 2 states and the angle switch has 3; each starts from
        // the value saved in onStop.
        vibrationSwitch.setStates(prefs.getInt("vibr", 0), 2);
        RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(width, height);
        layParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.optBackId);
        layParam.addRule(RelativeLayout.ALIGN_TOP, R.id.optBackId);
        layParam.topMargin = (int)(0.082f*lh);
        layParam.leftMargin = margin;
        vibrationSwitch.setLayoutParams(layParam);
        angleSwitch = new Switch(this);
        angleSwitch.setStates(prefs.getInt("angmode", 0), 3);
        layParam = new RelativeLayout.LayoutParams(width, height);
        layParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.optBackId);
        layParam.addRule(RelativeLayout.ALIGN_TOP, R.id.optBackId);
        layParam.topMargin = (int)(0.314f*lh);
        layParam.leftMargin = margin;
        angleSwitch.setLayoutParams(layParam);
        resSwitch = new Switch(this);
        resSwitch.setStates(prefs.getInt("setresult", 0), 2);
        layParam = new RelativeLayout.LayoutParams(width, height);
        layParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.optBackId);
        layParam.addRule(RelativeLayout.ALIGN_TOP, R.id.optBackId);
        layParam.topMargin = (int)(0.508f*lh);
        layParam.leftMargin = margin;
        resSwitch.setLayoutParams(layParam);

        // Matches the strip to the saved result setting at startup.
        if (resSwitch.state == 0)
            openResult();
        else
            closeResult();
    }

    private void startLightAnim(int lightID) {
        light.setBackgroundResource(LIGHT_IDS[lightID]);
        // setVisible(true, true) restarts the frame animation from its first frame before start is
        // called.
        light.getBackground().setVisible(true, true);
        ((AnimationDrawable) light.getBackground()).start();
    }

    private void startGearsAnim(int moderes) {
        // A 50 ms vibration when the vibration switch is in state 1.
        if (vibrationSwitch.state == 1)
            vibrator.vibrate(50);
        // moderes 1 selects the alternate gear drawables and arrAnim[1]; other values select the
        // default drawables. Because arrAnim has two entries, only 0 and 1 are valid.
        if (moderes == 1) {
            gears[0].setBackground(getResources().getDrawable(R.drawable.left_ani3));
            gears[1].setBackground(getResources().getDrawable(R.drawable.right_ani3));
            gears[2].setBackground(getResources().getDrawable(R.drawable.cnt_ani3));
        }
        else {
            gears[0].setBackground(getResources().getDrawable(R.drawable.left_ani));
            gears[1].setBackground(getResources().getDrawable(R.drawable.right_ani));
            gears[2].setBackground(getResources().getDrawable(R.drawable.cnt_ani));
        }
        arrow.startAnimation(arrAnim[moderes]);
        gears[0].getBackground().setVisible(true, true);
        gears[1].getBackground().setVisible(true, true);
        gears[2].getBackground().setVisible(true, true);
        ((AnimationDrawable) gears[0].getBackground()).start();
        ((AnimationDrawable) gears[1].getBackground()).start();
        ((AnimationDrawable) gears[2].getBackground()).start();
    }

    @Override
    protected void onStop(){
        super.onStop();
        SharedPreferences prefs = getPreferences(0);
        SharedPreferences.Editor e = prefs.edit();
        // The null checks let onStop save whatever onCreate got to build.
        if (vibrationSwitch!=null)
            e.putInt("vibr", vibrationSwitch.state);
        if (angleSwitch!=null)
            e.putInt("angmode", angleSwitch.state);
        if (resSwitch!=null)
            e.putInt("setresult", resSwitch.state);
        // Saves the slot-to-key mapping so a rearranged keypad survives a restart.
        if (inds!=null) {
            for (int i = 0; i < inds.length; i++)
                e.putInt("inds" + i, inds[i]);
        }
        // apply writes asynchronously and does not block onStop.
        e.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the result animations and the mover's timer. The static lightTimer is cancelled
        // only by the next createLight.
        ocTimer.cancel();
        mover.moving.cancel();
    }

    public boolean dispatchKeyEvent (KeyEvent event) {
        SlidingDrawer drawer = findViewById(R.id.slidingDrawer1);
        // Back closes an open drawer and is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && drawer.isOpened()) {
            drawer.animateClose();
            return true;
        }
        // While the rearrange panel is visible, any key event clicks cancel and is consumed, so no
        // key reaches the keypad.
        if (moverPanel.isShown()) {
            Button cancelButton = findViewById(R.id.cancelButtonId);
            cancelButton.performClick();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void openResult() {
        // The background switches to the open look at once; the collapsed background is set only
        // when a closing animation finishes.
        if (!result.opened) {
            // Runs every 10 ms until the task cancels itself on reaching the target sizes.
            ocTimer.schedule(new OCTask(this, true), 0, 10);
            resultLayout.setBackgroundResource(R.drawable.result);
            result.opened = true;
            result.postInvalidate();
        }
    }

    private void closeResult() {
        if (result.opened) {
            // The shown value is cleared before the strip collapses.
            result.setText("0");
            ocTimer.schedule(new OCTask(this, false), 0, 10);
            result.opened = false;
        }
    }

    /**
     * A self-rescheduling light flash: each run queues the next flash on the static lightTimer and
     * passes its light index to lHandler in arg1.
     */
    private static class Light extends TimerTask {

        private int lightIndex;

        Light(int lightInd) {
            lightIndex = lightInd;
        }

        @Override
        public void run() {
            Message message = new Message();
            message.arg1 = lightIndex;
            // The next flash is scheduled before the message is sent, so the chain continues
            // whether or not a Main is still alive.
            lightTimer.schedule(new Light(rnd.nextInt(3)), rnd.nextInt(5000)+5000);
            lHandler.sendMessage(message);
        }
    }

    /**
     * Runs startLightAnim on the thread that created it; messages arriving after the Main has been
     * collected are dropped.
     */
    private static class LightHandler extends Handler {

        private final WeakReference<Main> mainRef;

        LightHandler(Main cmain) {
            mainRef = new WeakReference<>(cmain);
        }

        @Override
        public void handleMessage(Message msg) {
            Main main = mainRef.get();
            if (main!=null)
                main.startLightAnim(msg.arg1);
        }
    }

    // Slides the screen and result panel open or closed in 5 px steps.
    private static class OCTask extends TimerTask {

        /**
         * true opens the strip and false collapses it.
         */
        private boolean flag = false;
        private RelativeLayout.LayoutParams params[];

        /**
         * Holds the layout parameter objects the views currently use, so each run changes them
         * directly and OCHandler reapplies them.
         */
        OCTask(Main cc, boolean openClose) {
            flag = openClose;
            params = new RelativeLayout.LayoutParams[2];
            params[0] = (RelativeLayout.LayoutParams) cc.screenLayout.getLayoutParams();
            params[1] = (RelativeLayout.LayoutParams) cc.resultLayout.getLayoutParams();
        }

        @Override
        public void run() {
            Message message = new Message();
            boolean stop = true;
            if (flag) {
                // Opening moves the screen up and grows the strip by 5 px per tick, clamping at 0
                // and int(0.072*lh). With lh = 664 from the collapsed state, the margin goes 13,
                // 8, 3, 0 and the height goes 16, 21, ..., 46, 47, reaching the end on the seventh
                // tick (about 70 ms).
                if (params[0].topMargin > 5) {
                    params[0].topMargin -= 5;
                    stop = false;
                } else
                    params[0].topMargin = 0;
                if (params[1].height < lh * 0.072f - 5) {
                    params[1].height += 5;
                    stop = false;
                } else
                    params[1].height = (int) (lh * 0.072f);
                message.arg2 = 1;
            } else {
                // Closing is the mirror case: the margin rises to int(0.021*lh) and the height
                // falls to int(0.025*lh).
                if (params[0].topMargin < lh * 0.021f - 5) {
                    params[0].topMargin += 5;
                    stop = false;
                } else
                    params[0].topMargin = (int) (lh * 0.021f);
                if (params[1].height > lh * 0.025f + 5) {
                    params[1].height -= 5;
                    stop = false;
                } else
                    params[1].height = (int) (lh * 0.025f);
                message.arg2 = 0;
            }
            // stop stays true only when both values are already at their clamped targets. arg1 = 1
            // then marks the final frame and the task cancels itself.
            if (stop) {
                message.arg1 = 1;
                this.cancel();
            }
            else
                message.arg1 = 0;
            // arg2 carries the direction, and obj the same params array that this task keeps
            // mutating.
            message.obj = params;
            ocHandler.sendMessage(message);
        }
    }

    /**
     * Forwards msg.arg1 as the moderes of startGearsAnim (0 or 1), on the handler's thread.
     */
    public static class GearsHandler extends Handler {

        private final WeakReference<Main> mainRef;

        GearsHandler(Main cmain) {
            mainRef = new WeakReference<>(cmain);
        }

        @Override
        public void handleMessage(Message msg) {
            Main main = mainRef.get();
            if (main!=null)
                main.startGearsAnim(msg.arg1);
        }
    }

    /**
     * Sets the layout parameters carried in obj on the button at index arg1 of the static buttons
     * array; it holds no Main reference.
     */
    public static class MoveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            (Main.buttons[msg.arg1]).setLayoutParams((RelativeLayout.LayoutParams)(msg.obj));
        }
    }

    public static class MoverHandler extends Handler {

        private final WeakReference<Main> mainRef;

        MoverHandler(Main cmain) {
            mainRef = new WeakReference<>(cmain);
        }

        @Override
        public void handleMessage(Message msg) {
            Main main = mainRef.get();
            if (main!=null) {
                // arg1 0 enters rearrange mode: it closes the drawer, shows the apply/cancel panel
                // and gives every button the mover touch listener instead of clicks. arg1 1
                // reverses this, and any other value is ignored.
                if (msg.arg1 == 0) {
                    main.slidingdrawer.close();
                    main.moverPanel.setVisibility(View.VISIBLE);
                    for (Button b : buttons) {
                        b.setOnClickListener(null);
                        b.setOnTouchListener(main.mover);
                    }
                } else if (msg.arg1 == 1) {
                    main.moverPanel.setVisibility(View.GONE);
                    for (Button b : buttons) {
                        b.setOnTouchListener(null);
                        b.setOnClickListener(main.onclick);
                    }
                }
            }
        }
    }

    public static class OCHandler extends Handler {

        private final WeakReference<Main> mainRef;

        OCHandler(Main cmain) {
            mainRef = new WeakReference<>(cmain);
        }

        @Override
        public void handleMessage(Message msg) {
            Main main = mainRef.get();
            if (main!=null) {
                // Reapplying the mutated params makes the layouts pick up the new margin and
                // height.
                main.screenLayout.setLayoutParams(((RelativeLayout.LayoutParams[]) msg.obj)[0]);
                main.resultLayout.setLayoutParams(((RelativeLayout.LayoutParams[]) msg.obj)[1]);
                // Only the last frame of a closing run (arg1 1, arg2 0) switches the strip to the
                // collapsed background.
                if (msg.arg1 == 1 && msg.arg2 == 0)
                    main.resultLayout.setBackgroundResource(R.drawable.panel);
            }
        }
    }
}
