/*
 * Runs a full-screen canvas that redraws only what changed, keeps up to CTRL_NUM UI controls, and
 * queues key events. The screen is split into G_S-pixel cells whose dirty state is kept as one bit
 * mask per row. Drawing helpers test and mark these masks, and paint draws the live controls and
 * then clears every mask, so marks made before a paint decide what gets redrawn in it. Key presses
 * become action codes that are pushed into a ring buffer, recorded in actDn, and routed to
 * hotkeyed or focused controls. initApp must run before any mask call because it allocates the
 * masks.
 */
package JGP;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gs extends FullCanvas {

    /**
     * Set true at the end of initApp.
     */
    protected static boolean inited = false;
    /**
     * Incremented by hb, reset to 0 by setScr, and stamped into actDnTick on each key press.
     */
    public static int tick;
    /**
     * The Graphics from the latest paint; sShowFr, showFr and paintCt draw through it, so paint
     * must have run at least once before they are used.
     */
    public static Graphics graphics;
    public static final boolean gridAlgo = true;
    public static final int FLIP = DirectGraphics.FLIP_HORIZONTAL;
    /**
     * Cell size in pixels: a pixel coordinate divided by it gives the grid index, e.g. x=20 with
     * G_S 8 is column 2.
     */
    public static int G_S = 8;
    public static int G_COUNT = 32;
    /**
     * Cell counts, rounded up in initApp.
     */
    private static int gridCol;
    private static int gridRow;
    // one bit per grid column, one int per grid row
    private static int[] dirtyBits;
    private static boolean clipped;
    /**
     * True from dirtyScr() until cleanScr(), so that sShowFr and showFr draw without testing bits.
     */
    public static boolean allDirty;
    /**
     * Last drawable pixel row (Gl.sh - 1) and the grid row that contains it; the safe helpers clip
     * rows to these.
     */
    public static int maxClipY;
    public static int maxClipRow;
    /**
     * One-shot request: the next sShowFr or showFr draw is mirrored and resets this to false. It
     * is separate from their isFlip parameter.
     */
    public static boolean flip = false;
    /**
     * The object whose clrScr and setScr switchScr calls.
     */
    private static Gs scr;
    /**
     * -1 means no screen has been set yet, so the first switchScr skips clrScr.
     */
    private static int hotScrID;
    /**
     * Stored by switchScr for the incoming screen to read.
     */
    protected static int viewParam1;
    protected static int viewParam2;
    protected static int clickedBt;
    public static int DEFAULT_COLOR = 0xff00ff;
    public static final int CTRL_NUM = 16;
    public static final int TEXT_UI = 1;
    public static final int GRAPH_UI = 2;
    /**
     * Number of addCt calls since the last clrCt; paintCt stops after visiting that many live
     * slots.
     */
    private static int ctrlNum;
    /**
     * Controls are indexed by their own id; ctHk holds each slot's hotkey action code, or -1 for
     * none.
     */
    private static Ct[] allCt = new Ct[CTRL_NUM];
    private static boolean[] aliveCt = new boolean[CTRL_NUM];
    private static int[] ctHk = new int[CTRL_NUM];
    /**
     * One bit per control id, set by ctAgitated and cleared by clrCtCmd.
     */
    private static int ctCmd;
    /**
     * Slot index of the focused control, or -1 when no control has focus.
     */
    private static int focusSubs;
    public static int uiType = TEXT_UI;
    public static final int KEY_PRESS = 1;
    public static final int KEY_RELEASE = 2;
    private static final int EVENT_BUF_SIZE = 128;
    /**
     * Ring buffer of ints in which each event takes two slots; front == rear means it is empty.
     */
    private static int[] eventBuf = new int[EVENT_BUF_SIZE];
    private static int front, rear;
    /**
     * Per action code: whether the key is held, and the tick of its last press.
     */
    public static boolean[] actDn = new boolean[Gl.ACT_NUM];
    public static int[] actDnTick = new int[Gl.ACT_NUM];
    /**
     * Scratch target for the events that addEvt discards.
     */
    private static int[] temp = new int[3];

    /**
     * Pending events and held flags are dropped when the canvas is hidden or shown, so a key
     * released while hidden does not stay marked as down.
     */
    protected void hideNotify() {
        Gl.gl.pauseApp();
        clrEvt();
    }

    protected void showNotify() {
        Gl.gl.startApp();
        clrEvt();
    }

    public void initApp() {
        maxClipY = Gl.sh - 1;
        maxClipRow = maxClipY / G_S;
        hotScrID = -1;
        front = rear = 0;
        // Rounding up gives a partial edge cell its own bit: width 176 with G_S 8 gives 22
        // columns, width 180 gives 23.
        gridCol = (Gl.sw + G_S - 1) / G_S;
        gridRow = (Gl.sh + G_S - 1) / G_S;
        dirtyBits = new int[gridRow];
        clrCt();
        Bt.setImg("/res/btBg.png", 78, 18);
        inited = true;
    }

    public void paint(Graphics g) {
        graphics = g;
        paintCt(g);
        // Clearing after the controls have painted means marks made during this paint, such as
        // those from Stat.paint widening its area, do not carry over into the next one.
        cleanScr();
    }

    /**
     * Marks every cell that the pixel rectangle touches, with no bounds check, so the rectangle
     * must lie inside the grid; safeDirtyScr clips instead.
     */
    public static final void dirtyScr(int x, int y, int w, int h) {

        int startY = (y / G_S);
        int endY = ((y + h - 1) / G_S);
        int startX = (x / G_S);
        // endX holds the bit of the last column rather than its index, and the inner loop shifts
        // up to it. Example: x=10, w=12 gives start column 1 and end column 21/8 = 2, so each row
        // gets mask 0b110.
        int endX = 1 << (((x + w - 1) / G_S));

        for (int i = startY; i <= endY; i++) {
            int tmp = 0;
            for (int j = 1 << startX; j <= endX; j <<= 1) {
                tmp |= j;
            }
            dirtyBits[i] |= tmp;
        }
    }

    /**
     * Takes grid column and row, not pixels.
     */
    public static final void dirtyScr(int x, int y) {
        dirtyBits[y] |= 1 << x;
    }

    /**
     * Marks like dirtyScr, but clips the cell range to rows 0..maxClipRow and columns 0..gridCol-1
     * first, and returns without marking when the rectangle lies wholly outside. Java division
     * truncates toward zero: x=-5, w=10 gives startX 0 and endX 4/8 = 0.
     */
    public static void safeDirtyScr(int x, int y, int w, int h) {
        int startY = (y / G_S);
        int endY = ((y + h - 1) / G_S);
        int startX = (x / G_S);
        int endX = ((x + w - 1) / G_S);

        if (startY > maxClipRow) {
            return;
        } else if (startY < 0) {
            startY = 0;
        }

        if (endY < 0) {
            return;
        } else if (endY > maxClipRow) {
            endY = maxClipRow;
        }
        if (startX >= gridCol) {
            return;
        } else if (startX < 0) {
            startX = 0;
        }

        if (endX < 0) {
            return;
        } else if (endX >= gridCol) {
            endX = gridCol - 1;
        }
        // The end column is converted to its bit only after clamping.
        endX = 1 << endX;
        for (int i = startY; i <= endY; i++) {
            int tmp = 0;
            for (int j = 1 << startX; j <= endX; j <<= 1) {
                tmp |= j;
            }
            dirtyBits[i] |= tmp;
        }
    }

    /**
     * Sets all 32 bits of each row, including bits beyond gridCol, and raises allDirty.
     */
    public static void dirtyScr() {
        for (int i = gridRow - 1; i >= 0; i--) {
            dirtyBits[i] = 0xffffffff;
        }
        allDirty = true;
    }

    /**
     * Clears the bits that the rectangle's cells cover, without bounds checks.
     */
    public static void cleanScr(int x, int y, int w, int h) {
        int startY = (y / G_S);
        int endY = ((y + h - 1) / G_S);
        int startX = (x / G_S);
        int endX = 1 << (( x + w - 1) / G_S);
        for (int i = startY; i <= endY; i++) {
            int tmp = 0;
            for (int j = 1 << startX; j <= endX; j <<= 1) {
                tmp |= j;
            }
            dirtyBits[i] &= ~tmp;
        }
    }

    public static void cleanScr() {
        for (int i = gridRow - 1; i >= 0; i--) {
            dirtyBits[i] = 0;
        }
        allDirty = false;
    }

    public static boolean isRowDirty(int row) {
        return dirtyBits[row] != 0;
    }

    public static boolean isRowClean(int row) {
        return dirtyBits[row] == 0;
    }

    /**
     * Takes grid column and row, not pixels.
     */
    public static final boolean isDirty(int x, int y) {
        return (dirtyBits[y] & (1 << x)) != 0;
    }

    /**
     * Returns at the first dirty cell found. There is no clipping, so the pixel rectangle must map
     * inside the grid.
     */
    public static final boolean isDirty(int x, int y, int w, int h) {
        int startY = (y / G_S);
        int endY = ((y + h - 1) / G_S);
        int startX = (x / G_S);
        int endX = ((x + w - 1) / G_S);
        int tmp;
        for (int i = startY; i <= endY; i++) {
            tmp = dirtyBits[i];
            for (int j = startX; j <= endX; j++) {
                if ((tmp & (1 << j)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clips the cell range the same way as safeDirtyScr; a rectangle wholly off the grid reports
     * false.
     */
    public static boolean isSafeDirty(int x, int y, int w, int h) {
        int startY = (y / G_S);
        int endY = ((y + h - 1) / G_S);
        int startX = (x / G_S);
        int endX = ((x + w - 1) / G_S);
        if (startY > maxClipRow) {
            return false;
        } else if (startY < 0) {
            startY = 0;
        }

        if (endY < 0) {
            return false;
        } else if (endY > maxClipRow) {
            endY = maxClipRow;
        }
        if (startX >= gridCol) {
            return false;
        } else if (startX < 0) {
            startX = 0;
        }

        if (endX < 0) {
            return false;
        } else if (endX >= gridCol) {
            endX = gridCol - 1;
        }
        int tmp;
        for (int i = startY; i <= endY; i++) {
            tmp = dirtyBits[i];
            for (int j = startX; j <= endX; j++) {
                if ((tmp & (1 << j)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws a w-by-h frame of img centred on (x, y), where (oX, oY) is the frame's top-left inside
     * img. Parts beyond the screen are cut by shrinking w or h and shifting the offset by the same
     * amount. Example: x=2, w=10 gives sx=-3, so w becomes 7, oX grows by 3 and sx becomes 0,
     * which keeps the same image pixels on screen. Returns whether it drew.
     */
    public static final boolean sShowFr(Image img, int x, int y, int oX, int oY, int w, int h, boolean isFlip) {
        int sx = x - w / 2;
        int sy = y - h / 2;
        int ex = sx + w - 1;
        int ey = sy + h - 1;
        if (sy > maxClipY || ey < 0 || sx >= Gl.sw || ex < 0) {
            return false;
        }
        if (sy < 0) {
            h += sy;
            oY -= sy;
            sy = 0;
        }
        if (sx < 0) {
            w += sx;
            oX -= sx;
            sx = 0;
        }
        if (ey > maxClipY) {
            h = maxClipY - sy + 1;
        }
        if (ex >= Gl.sw) {
            w = Gl.sw - sx;
        }
        // Draws only when forced by isFlip, by a full redraw, or by overlap with a dirty cell.
        // Unless isFlip is set, it marks its own cells so that later drawing over them sees them
        // as dirty.
        if (isFlip || allDirty || isDirty(sx, sy, w, h)) {
            if (!isFlip) {
                dirtyScr(sx, sy, w, h);
            }
        } else {
            return false;
        }


        // The clip keeps drawImage inside the frame, so the rest of the larger image is not drawn.
        graphics.setClip(sx, sy, w, h);

        if (flip) {
            DirectUtils.getDirectGraphics(graphics).drawImage(img, sx - oX, sy - oY, Graphics.TOP | Graphics.LEFT, FLIP);
            flip = false;
        } else {
            graphics.drawImage(img, sx - oX, sy - oY, Graphics.TOP | Graphics.LEFT);
        }

        return true;
    }

    /**
     * Same as sShowFr but with no clipping to the screen, so the rectangle passed to isDirty and
     * dirtyScr must already lie inside the grid.
     */
    public static final boolean showFr(Image img, int x, int y, int oX, int oY, int w, int h, boolean isFlip) {
        int sx = x - w / 2;
        int sy = y - h / 2;

        if (isFlip || allDirty || isDirty(sx, sy, w, h)) {
            if (!isFlip) {
                dirtyScr(sx, sy, w, h);
            }
        } else {
            return false;
        }

        graphics.setClip(sx, sy, w, h);

        if (flip) {
            DirectUtils.getDirectGraphics(graphics).drawImage(img, sx - oX, sy - oY, Graphics.TOP | Graphics.LEFT, FLIP);
            flip = false;
        } else {
            graphics.drawImage(img, sx - oX, sy - oY, Graphics.TOP | Graphics.LEFT);
        }

        return true;
    }

    /**
     * Resets tick, forces a full redraw, and sets the default button and label colours; switchScr
     * calls it after the new ID is stored.
     */
    protected void setScr() {
        tick = 0;
        dirtyScr();
        Bt.setColor(0, 0x5984b3, 0xffff00, 0x182233, 0x496c99);
        Stat.setColor(0, 0xb4b2bf);
    }

    /**
     * Drops all controls and pending command bits.
     */
    protected void clrScr() {
        clrCt();
        clrCtCmd();
    }

    /**
     * Advances tick, then runs the control heartbeat; hbCt has an empty body.
     */
    public void hb() {
        tick++;
        hbCt();
    }

    public static void setScr(Gs newScr) {
        scr = newScr;
    }

    public static Gs getScr() {
        return scr;
    }

    public static void setScrID(int newScrID) {
        hotScrID = newScrID;
    }

    public static int getScrID() {
        return hotScrID;
    }

    /**
     * switchScr changes only the ID, so scr must already be the target object, set through
     * setScr(Gs). The order matters: old controls are cleared before setScr, so setScr can add new
     * controls under the same ids, and events queued for the old screen are discarded.
     */
    public static void switchScr(int newID, int tps, int param1, int param2) {
        viewParam1 = param1;
        viewParam2 = param2;
        if (getScrID() != -1) {
            scr.clrScr();
        }
        clrEvt();
        System.gc();

        setScrID(newID);

        scr.setScr();

        Gl.GThread.setTps(tps);
    }

    // -----------Control---------------
    public static void addCt(Ct newCt) {
        // Stores the control in the slot named by its id, replacing whatever was there.
        int id = newCt.id;
        allCt[id] = newCt;
        aliveCt[id] = true;
        ++ctrlNum;
        // In text mode, the first focusable control added while nothing has focus takes the focus.
        if (focusSubs == -1 && newCt.focusable() && uiType == TEXT_UI) {
            requestFocus(id);
        }
    }

    public static Ct getCt(int id) {
        return allCt[id];
    }

    public static boolean ctAlive(int id) {
        return aliveCt[id];
    }

    /**
     * Clearing FOCUS on the old control calls its lostFocus and sets its DIRTY flag; setting FOCUS
     * on the new one also sets DIRTY, so both controls redraw.
     */
    public static void requestFocus(int newFocus) {
        if (focusSubs >= 0)//in case of first request
        {
            allCt[focusSubs].cf(Ct.FOCUS);
        }
        focusSubs = newFocus;
        allCt[focusSubs].sf(Ct.FOCUS);
    }

    public static void clrCtCmd() {
        ctCmd = 0;
    }

    public static boolean ctHasCmd(int ctID) {
        return ((ctCmd & (1 << ctID)) != 0);
    }

    /**
     * Records the command bit and plays sound 0 unless the control is MUTE; an empty slot also
     * plays it.
     */
    public static void ctAgitated(int ctID) {
        ctCmd |= (1 << ctID);
        if (allCt[ctID] == null || !allCt[ctID].tf(Ct.MUTE)) {
            Gl.playSnd(0);
        }
    }

    /**
     * Binds an action code to a control slot; clrCt resets every slot to -1.
     */
    public static void regHk(int id, int act) {
        ctHk[id] = act;
    }

    private static void hbCt() {
    }

    /**
     * Slots paint in id order, so higher ids draw over lower ones. HIDE controls are skipped but
     * still counted, and the loop ends once ctrlNum live slots have been visited.
     */
    private static void paintCt(Graphics g) {

        //paint
        int parsed = 0;
        graphics.setFont(Gl.sf);
        for (int i = 0; i < CTRL_NUM; i++) {
            if (!aliveCt[i]) {
                continue;
            }
            if (!allCt[i].tf(Ct.HIDE)) {
                allCt[i].paint(g);
            }
            parsed++;
            if (parsed == ctrlNum) {
                return;
            }
        }
    }

    /**
     * A hotkey match wins: the first slot whose hotkey equals the action toggles PRESS if it is a
     * CHECK control, or sets PRESS otherwise, and the key goes no further. A matching slot with no
     * live control also swallows the key.
     */
    private static void ctrlKeyPressed(int actCode) {
        //hotkey
        for (int i = 0; i < CTRL_NUM; i++) {
            if (ctHk[i] != actCode) {
                continue;
            }
            if (!aliveCt[i]) {
                return;
            }
            Ct ct = allCt[i];
            if (ct.tf(Ct.CHECK)) {
                if (ct.tf(Ct.PRESS)) {
                    ct.cf(Ct.PRESS);
                } else {
                    ct.sf(Ct.PRESS);
                }
            } else {
                ct.sf(Ct.PRESS);
            }
            return;
        }
        // With no controls, focus navigation and dispatch are skipped.
        if (ctrlNum <= 0) {
            return;
        }

        if (uiType == TEXT_UI) {
            int dir = 0;
            int index = focusSubs;
            switch (actCode) {
                case Gl.ACT_UP:
                    dir = -1;
                    break;
                case Gl.ACT_DN:
                    dir = 1;
                    break;
                default:
                    break;
            }
            // UP and DOWN only move focus and are never passed to the focused control.
            if (dir != 0) {
                int wtime = 0;
                boolean ok = false;
                while (true) {
                    // Adding CTRL_NUM keeps the index non-negative when stepping up. With no focus
                    // (-1), stepping down tries slot 0 first and stepping up tries (-2+16)%16 = 14
                    // first.
                    index = (index + dir + CTRL_NUM) % CTRL_NUM;
                    if (aliveCt[index] && allCt[index].focusable()) {
                        ok = true;
                        break;
                    }
                    wtime++;
                    // The scan is capped at CTRL_NUM tries, so when no control is focusable it
                    // ends with ok false.
                    if (wtime >= CTRL_NUM) {
                        break;
                    }
                }



                // If the only focusable control already has focus, it neither refocuses nor plays
                // a sound.
                if (ok && index != focusSubs) {
                    requestFocus(index);
                    if (allCt[index] == null || !allCt[index].tf(Ct.MUTE)) {
                        Gl.playSnd(0);
                    }
                }
                return;
            }
        }
        // Any other action, and every action in GRAPH_UI mode, goes to the focused control.
        if (focusSubs >= 0) {
            allCt[focusSubs].keyPressed(actCode);
        }
    }

    /**
     * A hotkey release clears PRESS on non-CHECK controls and always calls ctAgitated for that
     * slot, even when the slot holds no live control. Otherwise the focused control receives the
     * release.
     */
    private static void ctrlKeyReleased(int actCode) {
        //hotkey
        for (int i = 0; i < CTRL_NUM; i++) {
            if (ctHk[i] != actCode) {
                continue;
            }
            if (aliveCt[i]) {
                Ct ct = allCt[i];
                if (!ct.tf(Ct.CHECK)) {
                    ct.cf(Ct.PRESS);
                }
            }
            ctAgitated(i);
            return;
        }

        if (focusSubs >= 0) {
            allCt[focusSubs].keyReleased(actCode);
        }
    }

    private static void clrCt() {
        for (int i = 0; i < CTRL_NUM; i++) {
            aliveCt[i] = false;
            allCt[i] = null;
            ctHk[i] = -1;
        }
        ctrlNum = 0;
        focusSubs = -1;
    }

    /**
     * Synchronized like the other buffer methods, so a reset cannot interleave with a read or a
     * write.
     */
    public static synchronized void clrEvt() {
        front = 0;
        rear = 0;
        for (int i = 0; i < Gl.ACT_NUM; i++) {
            actDn[i] = false;
        }
    }

    /**
     * Counts stored ints, not events: front 120 and rear 4 gives (4+128-120)%128 = 12 ints, which
     * is six events.
     */
    public static synchronized int getEvtNum() {
        return (rear + EVENT_BUF_SIZE - front) % EVENT_BUF_SIZE;
    }

    /**
     * Reads one event, its type and then its first value, into data[0] and data[1]. It needs
     * getEvtNum() of at least 2 and does not itself check for an empty buffer.
     */
    public static synchronized void getEvt(int[] data) {

        data[0] = eventBuf[front];
        front = (front + 1) % EVENT_BUF_SIZE;

        data[1] = eventBuf[front];
        front = (front + 1) % EVENT_BUF_SIZE;

    }

    public static synchronized void addEvt(int type, int valu1, int valu2) {
        // Each event takes 2 ints, and the loop keeps the total at no more than 126 ints (63
        // events), so the ring never fills and front == rear only ever means empty. Only type and
        // valu1 are stored.
        int evtLen = 2;
        // drop the oldest events until the new one fits
        while (getEvtNum() + evtLen > EVENT_BUF_SIZE - 1) {
            getEvt(temp);
        }

        eventBuf[rear] = type;
        rear = (rear + 1) % EVENT_BUF_SIZE;
        eventBuf[rear] = valu1;
        rear = (rear + 1) % EVENT_BUF_SIZE;
    }

    protected void keyPressed(int keyCode) {
        // Keys are ignored while Gl.startCount is positive.
        if (Gl.startCount > 0) {
            return;
        }
        int actCode = Gl.getKeyAct(keyCode);
        addEvt(KEY_PRESS, actCode, 0);
        // actCode indexes actDn and actDnTick, so Gl.getKeyAct must return a value below
        // Gl.ACT_NUM.
        actDn[actCode] = true;
        actDnTick[actCode] = tick;

        ctrlKeyPressed(actCode);
    }

    protected void keyReleased(int keyCode) {
        if (Gl.startCount > 0) {
            return;
        }
        int actCode = Gl.getKeyAct(keyCode);
        addEvt(KEY_RELEASE, actCode, 0);
        actDn[actCode] = false;

        ctrlKeyReleased(actCode);
    }

    /**
     * A non-focusable control that shows either a label or an image. d[4] and d[5] hold the font
     * type and colour for a label, or the image offset for an image; setting one clears the other
     * and marks the area dirty.
     */
    public static class Stat extends Ct {

        private String label;
        private Image img;
        private static int normalC;
        private static int normal2C;

        /**
         * nC colours the text when d[5] equals DEFAULT_COLOR; nC2 colours the shadow.
         */
        public static void setColor(int nC, int nC2) {
            normalC = nC;
            normal2C = nC2;
        }

        public Stat(int ID, Image newImg, int sx, int sy, int w, int h, int alignX, int alignY) {
            super(ID, sx, sy, w, h, 2);
            setImage(newImg, alignX, alignY);

        }

        public Stat(int ID, String newHint, int sx, int sy, int w, int h, int type, int fontColor) {
            super(ID, sx, sy, w, h, 2);
            setLabel(newHint, type, fontColor);
        }

        public void setLabel(String newHint, int type, int fontColor) {
            sf(DIRTY);
            label = newHint;
            d[4] = type;
            d[5] = fontColor;
            img = null;
            Gs.dirtyScr(d[0], d[1], d[2], d[3]);
        }

        public void setImage(Image newImg, int alignX, int alignY) {
            sf(DIRTY);
            img = newImg;
            d[4] = alignX;
            d[5] = alignY;
            label = null;
            Gs.dirtyScr(d[0], d[1], d[2], d[3]);
        }

        public void paint(Graphics g) {
            int sx = d[0];
            int sy = d[1];
            int w = d[2];
            int h = d[3];
            g.setClip(sx, sy, w, h);
            // A Stat redraws when its own DIRTY flag is set or its area overlaps dirty cells. In
            // the second case it marks its whole area, so controls painted after it in the same
            // pass that overlap it also redraw.
            if (tf(DIRTY) || Gs.isDirty(sx, sy, w, h)) {
                if (!tf(DIRTY)) {
                    Gs.dirtyScr(sx, sy, w, h);
                }
            } else {
                return;
            }
            if (label != null) {
                int fontHeight;
                // Type 0 selects Gl.sf with height Gl.sfh; any other type selects Gl.mf with
                // Gl.mfh.
                if (d[4] == 0) {
                    g.setFont(Gl.sf);
                    fontHeight = Gl.sfh;
                } else {
                    g.setFont(Gl.mf);
                    fontHeight = Gl.mfh;
                }
                g.setColor(normal2C);
                // The shadow is drawn one pixel right and down, then the text goes on top.
                // Subtracting half the font height centres the text vertically: h=20 with font
                // height 12 puts its top at sy+4.
                g.drawString(label, sx + w / 2 + 1, sy + h / 2 - fontHeight / 2 + 1, Graphics.TOP | Graphics.HCENTER);

                if (d[5] == DEFAULT_COLOR) {
                    g.setColor(normalC);
                } else {
                    g.setColor(d[5]);
                }

                g.drawString(label, sx + w / 2, sy + h / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
            } else if (img != null) {

                // The image is shifted left and up by d[4], d[5], so that region shows through the
                // clip.
                g.drawImage(img, sx - d[4], sy - d[5], Graphics.TOP | Graphics.LEFT);


            }


            // Clearing DIRTY adds no new mark, because cf only sets DIRTY again for HIDE, FOCUS or
            // PRESS.
            cf(DIRTY);

        }

        public boolean focusable() {
            return false;
        }
    }

    /**
     * A button drawn either as text over the shared bgImg or from a sprite image, using normal or
     * highlight offsets.
     */
    public static class Bt extends Ct {

        public static Image bgImg = null;
        private static int bw, bh;
        private static int normalC;
        private static int normal2C;
        private static int hiliteC;
        private static int hilite2C;
        private static int disableC;
        private String label;
        private Image img;

        /**
         * nC and hC are the normal and highlight text colours, nC2 and hC2 their shadows, and dC
         * the disabled text colour.
         */
        public static void setColor(int nC, int nC2, int hC, int hC2, int dC) {
            normalC = nC;
            normal2C = nC2;
            hiliteC = hC;
            hilite2C = hC2;
            disableC = dC;
        }

        /**
         * The background loads only once; later calls keep it but still update bw and bh. If
         * loading fails, bgImg stays null and bw and bh are left unchanged.
         */
        public static void setImg(String path, int w, int h) {
            try {
                if (path != null && bgImg == null) {
                    bgImg = Image.createImage(path);
                }
                bw = w;
                bh = h;
            } catch (IOException e) {
            }
        }

        /**
         * d[4..5] hold the normal frame's offset in newImg, and d[6..7] the highlighted frame's
         * offset.
         */
        public Bt(int ID, Image newImg, int sx, int sy, int w, int h,
                int prsImgX, int prsImgY, int hlImgX, int hlImgY) {
            super(ID, sx, sy, w, h, 4);
            d[4] = prsImgX;
            d[5] = prsImgY;
            d[6] = hlImgX;
            d[7] = hlImgY;
            label = null;
            img = newImg;
        }

        public Bt(int ID, String newHint, int sx, int sy, int w, int h) {
            super(ID, sx, sy, w, h, 0);
            label = newHint;
            img = null;
        }

        public void paint(Graphics g) {
            int sx = d[0];
            int sy = d[1];
            int w = d[2];
            int h = d[3];
            boolean enable = !tf(DISABLE);
            boolean enFocus = tf(FOCUS);
            g.setClip(sx, sy, w, h);
            if (!tf(DIRTY) && !Gs.isDirty(sx, sy, w, h)) {
                return;
            }
            if (label != null) {
                if (bgImg != null) {
                    g.drawImage(bgImg, sx, sy, Graphics.TOP | Graphics.LEFT);
                }
                if (enable) {
                    // The button is highlighted when pressed, or when focused in TEXT_UI mode. A
                    // disabled button gets no shadow, and the highlight colour still takes
                    // precedence over disableC.
                    if ((enFocus && uiType == TEXT_UI) || tf(PRESS)) {
                        g.setColor(hilite2C);
                    } else {
                        g.setColor(normal2C);
                    }
                    g.drawString(label, sx + w / 2 + 1, sy + h / 2 - 6 + 1, Graphics.TOP | Graphics.HCENTER);
                }

                if ((enFocus && uiType == TEXT_UI) || tf(PRESS)) {
                    g.setColor(hiliteC);
                } else {
                    if (!enable) {
                        g.setColor(disableC);
                    } else {
                        g.setColor(normalC);
                    }
                }

                g.drawString(label, sx + w / 2, sy + h / 2 - 6, Graphics.TOP | Graphics.HCENTER);

            }
            else {
                // Image buttons use the normal offset unless they are pressed or focused in
                // TEXT_UI mode.
                if (!tf(PRESS) && (!enFocus || uiType != TEXT_UI)) {
                    g.drawImage(img, sx - d[4], sy - d[5], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(img, sx - d[6], sy - d[7], Graphics.TOP | Graphics.LEFT);
                }

            }
            cf(DIRTY);
        }

        public void keyReleased(int actCode) {
            // OK fires the focused button.
            if (tf(FOCUS) && actCode == Gl.ACT_OK) {
                ctAgitated(id);
            }
        }
    }

    /**
     * The base control. d holds x, y, w and h at indices 0 to 3, followed by dataNum subclass
     * values; flag is read and changed only through Gl calls, using the index constants below.
     */
    public static class Ct {

        public int id;
        public int[] d;
        private int flag = 0;
        public static final int HIDE = 0;
        public static final int DISABLE = 1;
        public static final int FOCUS = 2;
        public static final int PRESS = 3;
        public static final int DIRTY = 4;
        public static final int CHECK = 5;
        public static final int MUTE = 6;
        public static final int FLAG_NUM = 7;

        public Ct(int ID, int sx, int sy, int w, int h, int dataNum) {
            id = ID;
            d = new int[4 + dataNum];
            d[0] = sx;
            d[1] = sy;
            d[2] = w;
            d[3] = h;
            // New controls start DIRTY, so the first paint draws them.
            sf(DIRTY);
        }

        /**
         * Setting HIDE marks the control's cells so that whatever lies behind it redraws. FOCUS
         * and PRESS also set DIRTY through a nested sf call, and sf(DIRTY) makes no further call.
         */
        public void sf(int flagID) {
            flag = Gl.sb(flag, flagID);
            if (flagID == HIDE) {
                Gs.dirtyScr(d[0], d[1], d[2], d[3]);
            }
            if ((flagID == FOCUS || flagID == PRESS)) {
                sf(DIRTY);
            }

        }

        /**
         * Clearing HIDE, FOCUS or PRESS sets DIRTY; clearing FOCUS then calls lostFocus once the
         * flag is already clear.
         */
        public void cf(int flagID) {
            flag = Gl.cb(flag, flagID);
            if (flagID == HIDE || flagID == FOCUS || flagID == PRESS) {
                sf(DIRTY);
            }

            if (flagID == FOCUS) {
                lostFocus();
            }

        }

        /**
         * Unlike sf and cf, this never sets DIRTY or marks cells.
         */
        public void nf(int flagID) {
            flag = Gl.nb(flag, flagID);
        }

        public boolean tf(int flagID) {
            return Gl.tb(flag, flagID);
        }

        public void paint(Graphics g) {
        }

        /**
         * A control is focusable while it is neither hidden nor disabled.
         */
        public boolean focusable() {
            return (!tf(HIDE) && !tf(DISABLE));
        }

        public void lostFocus() {
        }

        public void keyPressed(int actCode) {
        }

        public void keyReleased(int actCode) {
        }
    }
}
