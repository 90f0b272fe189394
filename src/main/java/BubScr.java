/*
 * Drives every screen of the game by the ID that Gs.getScrID() returns. setScr loads the shared
 * images and runs a screen's setup, hb runs its per-tick handler, and paint runs its painter.
 * Screens hand control to each other by calling Gs.switchScr with the next screen's ID and two
 * parameters, which setGV and hbNam read back as Gs.viewParam1 and viewParam2. hbGV and paintGV
 * share gmOver, gmComplete and gvFrozenTick to run a 30-tick result sequence before leaving the
 * game. hbMM, hbLod and hbGV pass save slots 1 and 2 between them through Wld.save, Wld.canResume
 * and Wld.load.
 */
import JGP.Gl;
import JGP.Gs;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BubScr extends Gs {
    // When defining the static variable here, there is no "="
    public static Image viewImage, BubBgImage, BubFrImage, ElfImg, BubPitImage, BubExpImage, GameEndImg, logoImage;

    // Temporary variable. Don't leave them too long
    private static int[] event = new int[3];
    private static int counter;

    // Debug
    private static int hbCount = 0, paintCount = 0, totalTick = 0,
                       totalMs = 0, totalFps = 0;

    // Game
    final static int RESULT_TICK = 30;
    /**
     * hbGV sets one of these when Wld reports a failure or a win. While either is set, input is
     * not read and paintGV draws the result banners. Both are cleared when hbGV leaves the screen.
     */
    public static boolean gmOver = false,
                          gmComplete = false;
    /**
     * The Gs.tick value at which hbGV leaves the game screen, set RESULT_TICK ticks after the
     * result; a result at tick 100 gives 130.
     */
    public static int gvFrozenTick;
    
    // Main menu
    static int elfState = 0,
               elfY = 0;
    /**
     * Subtracted from the elf's y when hbMM marks the elf's 22x20 area for repainting.
     */
    final static int E_JUMP_STEP = 10;
    /**
     * jumpY and jumpFr are indexed by elfState: jumpY gives the height above rest (0 up to 21 and
     * back) and jumpFr the frame. eL and eW give each frame's source x and width in ElfImg. Frame
     * 3 never appears in jumpFr and is only chosen at random in paintMM.
     */
    final static int jumpY[] = {0, 0, 9, 15, 18, 21, 21, 18, 15, 9, 0},
                     jumpFr[] = {0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1},
                     eL[] = {0, 20, 42, 100},
                     eW[] = {20, 22, 18, 20};

    // Help scr
    final static int HELP_PAGE = 4;
    /**
     * Ranges over 0..HELP_PAGE-1 and selects the row of paintHlp's text table; setHlp resets it to
     * 0.
     */
    private static int helpPage;

    // Name entry scr
    private static final int NAME_COUNT = 20;
    /**
     * hbNam picks from this pool with getRand() % NAME_COUNT, so NAME_COUNT must match the array
     * length. Each name must fit hbNam's 12-character buffer.
     */
    private static String names[] = {"Michael", "Christopher", "Matthew",
        "Joshua", "Andrew", "Daniel", "Justin", "David", "Ryan",
        "John", "Steven", "Robert", "James", "Nicholas", "Joseph",
        "Brian", "Jonathan", "Kyle", "Sean", "William"};

    /**
     * super.setScr runs first. If any image fails to load, the IOException makes the method return
     * before the per-screen setup below. Because of the null checks, each image is loaded at most
     * once and then kept for all later screens.
     */
    protected void setScr() {
        super.setScr();

        // Load image
        try {
            // Screen 5's painter, paintLod, draws only logoImage, so that screen loads just the
            // logo and every other screen loads the game images.
            if( Gs.getScrID() != 5 ) {
                if( viewImage == null )
                    viewImage = Image.createImage("/res/app_ui.png");
                if( BubBgImage == null )
                    BubBgImage = Image.createImage("/res/gm-bg.png");
                if( BubFrImage == null )
                    BubFrImage = Image.createImage("/res/gm-bub.png");
                if( ElfImg == null )
                    ElfImg = Image.createImage("/res/gm-elf.png");
                if( BubPitImage == null )
                    BubPitImage = Image.createImage("/res/gm-pit.png");
                if( BubExpImage == null )
                    BubExpImage = Image.createImage("/res/gm-exp.png");
                if( GameEndImg == null )
                    GameEndImg = Image.createImage("/res/gm-ui.png");
            } else {
                if( logoImage == null )
                    logoImage = Image.createImage("/res/logo.png");
            }
        } catch(IOException e) {
            return;
        }

        // Screens 3, 5, 7 and 8 have no setup step.
        switch( Gs.getScrID() ) {
            case 1:
                setMM();
                break;
            case 2:
                setGV();
                break;
            case 4:
                setHlp();
                break;
            case 6:
                setSet();
                break;
        }
    }

    /**
     * Gs.clrCtCmd runs last, after both the screen handler and super.hb have had the chance to
     * read commands through Gs.ctHasCmd.
     */
    public synchronized void hb() {
        hbCount++;

        switch( Gs.getScrID() ) {
            case 1:
                hbMM();
                break;
            case 2:
                hbGV();
                break;
            case 3:
                hbSco();
                break;
            case 4:
                hbHlp();
                break;
            case 5:
                hbLod();
                break;
            case 6:
                hbSet();
                break;
            case 7:
                hbBr();
                break;
            case 8:
                hbNam();
                break;
        }

        super.hb();
        Gs.clrCtCmd();
    }

    /**
     * Nothing is drawn while Gl.enablePainting is false. Gs.graphics holds g only for the length
     * of this call, so a screen painter must not keep it.
     */
    public synchronized void paint( Graphics g ) {
        if( !Gl.enablePainting )
            return;

        paintCount++;
        Gs.graphics = g;
        g.setClip(0, 0, Gl.sw, Gl.sh);
        // Translation in MIDP Graphics is cumulative, so translating by the negated current offset
        // returns to the origin; an offset of (5,3) becomes (0,0).
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        switch( Gs.getScrID() ) {
            case 1:
                paintMM();
                break;
            case 2:
                paintGV();
                break;
            case 3:
                paintSco();
                break;
            case 4:
                paintHlp();
                break;
            case 5:
                paintLod();
                break;
            case 6:
                paintSet();
                break;
            case 7:
                paintBr();
                break;
            case 8:
                paintNam();
                break;
        }

        super.paint(g);
        // Cleared so that no code draws with this Graphics outside paint.
        Gs.graphics = null;
    }

    /**
     * Drains and ignores all input. On the tick where Gs.tick equals 2, it runs the one-time
     * initialisation, reloads slot 1 (which hbMM writes on quit) if Wld.canResume(1) allows it,
     * and moves on to screen 1.
     */
    private static void hbLod() {
        while( Gs.getEvtNum() > 0 )
            Gs.getEvt(event);

        if( Gs.tick == 2 ) {
            Gl.initApp2();
            Wld.initApp();
            if( Wld.canResume(1) )
                Wld.load(1);
            Gs.switchScr(1, Gl.TPS, 0, 0);
        }
    }

    /**
     * Each text line is drawn first in dark blue one pixel down and right, and then in white on
     * top, which gives a drop shadow.
     */
    private static void paintLod() {
        Graphics g = Gs.graphics;

        g.setClip(0, 0, Gl.sw, Gl.sh);
        g.setColor(0x1751e5);
        g.fillRect(0, 0, Gl.sw, Gl.sh);
        Gs.showFr(logoImage, 88, 90, 0, 0, 148, 26, true);
        Gs.showFr(logoImage, 16, 170, 148, 0, 11, 12, true);

        g.setClip(0, 0, Gl.sw, Gl.sh);
        g.setFont(Gl.sf);

        g.setColor(0x0a2465);
        g.drawString("   2003  Brightfield Games", 89, 166, Graphics.TOP | Graphics.HCENTER);
        g.drawString("www.brightfield.example", 89, 181, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xffffff);
        g.drawString("   2003  Brightfield Games", 88, 165, Graphics.TOP | Graphics.HCENTER);
        g.drawString("www.brightfield.example", 88, 180, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * For the first RESULT_TICK (30) ticks all input is thrown away, so a key held from the game
     * does not skip this screen. After that, any queued event leaves the screen.
     */
    private static void hbBr() {
        if( Gs.tick < RESULT_TICK ) {
            Gs.clrEvt();
            return;
        }

        if( Gs.getEvtNum() > 0 ) {
            // A rank below TOP_SCO_SIZE leads to screen 8, whose handler hbNam enters the score
            // with Wld.insertSco; any other rank returns to screen 1.
            if( Wld.getScoNo(Wld.score) < Wld.TOP_SCO_SIZE )
                Gs.switchScr(8, Gl.TPS, 0, 0);
            else
                Gs.switchScr(1, Gl.TPS, 0, 0);
        }
    }

    private static void paintBr() {
        Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);
        Gs.dirtyScr();
        Wld.paintBg(viewImage, 0);

        Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);
        String str[] = {"Congratulation!", "", "You've complete all 30",
                        "mission of Bobo-Elf", "", "", "", "2003 Brightfield Games"};

        Gs.graphics.setFont(Gl.mf);
        Gs.graphics.setColor(0);
        Gs.graphics.drawString(str[0], 89, 33, Graphics.TOP | Graphics.HCENTER);
        Gs.graphics.setColor(0xff00);
        Gs.graphics.drawString(str[0], 88, 32, Graphics.TOP | Graphics.HCENTER);

        Gs.graphics.setFont(Gl.sf);

        for( int i = 1; i < str.length; i++ ) {
            Gs.graphics.setColor(0);
            Gs.graphics.drawString(str[i], 88, 65 + 14 * (i-1), Graphics.TOP | Graphics.HCENTER);
            Gs.graphics.drawString(str[i], 89, 64 + 14 * (i-1), Graphics.TOP | Graphics.HCENTER);
            Gs.graphics.setColor(0xffff00);
            Gs.graphics.drawString(str[i], 88, 64 + 14 * (i-1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Pairs command ID 1, which hbSet polls, with Gl.ACT_LSOFT.
     */
    private static void setSet() {
        Gs.regHk(1, Gl.ACT_LSOFT);
    }

    private static void hbSet() {
        while( Gs.getEvtNum() > 0 ) {
            Gs.getEvt(event);

            // Only released arrow keys change the volume; everything else is dropped.
            if( (event[0] != Gs.KEY_RELEASE) || (event[1] < Gl.ACT_LF) || (event[1] > Gl.ACT_DN) )
                continue;

            // Up and right raise the volume; down and left lower it.
            if( (event[1] == Gl.ACT_UP) || (event[1] == Gl.ACT_RT) ) {
                // Volume stays within MIN_VOL..MAX_VOL.
                if( Gl.vol < Gl.MAX_VOL )
                    Gl.vol++;
            }
            if( (event[1] == Gl.ACT_DN) || (event[1] == Gl.ACT_LF) ) {
                if( Gl.vol > Gl.MIN_VOL )
                    Gl.vol--;
            }

            // Runs for every accepted release, including one at a bound where vol did not change.
            Gl.playSnd(0);
        }

        if( Gs.ctHasCmd(1) ) {
            Gs.switchScr(1, Gl.TPS, 0, 0);
            return;
        }
    }

    /**
     * Draws Gl.MAX_VOL cells of 16x16, 22 pixels apart from x 55. The first Gl.vol cells use
     * source x 144 and the rest use 160. With vol 3, filled cells sit at x 55, 77 and 99, and the
     * empty ones start at 121.
     */
    private static void paintSet() {
        Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);
        Gs.dirtyScr();
        Wld.paintBg(viewImage, 0);

        Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);
        Gs.graphics.setFont(Gl.mf);

        Gs.graphics.setColor(0);
        Gs.graphics.drawString("VOLUME", 89, 32, Graphics.TOP | Graphics.HCENTER);
        Gs.graphics.setColor(0xff00);
        Gs.graphics.drawString("VOLUME", 88, 31, Graphics.TOP | Graphics.HCENTER);

        Gs.graphics.setFont(Gl.sf);
        Gs.graphics.setColor(0x447788);
        Gs.graphics.drawString("RETURN", 9, 191, Graphics.TOP | Graphics.LEFT);
        Gs.graphics.setColor(0);
        Gs.graphics.drawString("RETURN", 8, 190, Graphics.TOP | Graphics.LEFT);

        for( int i = 0; i < Gl.vol; i++ )
            Gs.showFr(viewImage, 55 + i * 22, 101, 144, 208, 16, 16, true);

        for( int i = Gl.vol; i < Gl.MAX_VOL; i++ )
            Gs.showFr(viewImage, 55 + i * 22, 101, 160, 208, 16, 16, true);
    }

    /**
     * Passes on the two switchScr parameters that opened screen 2. hbMM sends (curMiss,
     * RESUME_GAME) or (0, NEW_GAME), and hbGV sends (curMiss+1, NEW_GAME).
     */
    private static void setGV() {
        Gs.regHk(1, Gl.ACT_LSOFT);
        Wld.setGame(Gs.viewParam1, Gs.viewParam2);
    }

    /**
     * While a result is pending and Gs.tick has reached gvFrozenTick, picks the next screen and
     * returns. Otherwise it advances Wld.hbGame, reads input only when no result is pending, marks
     * areas to repaint, latches Wld's failed and win signals, and handles command 1.
     */
    private static void hbGV() {
 	    if( (gmOver || gmComplete) && (Gs.tick >= gvFrozenTick) ) {
            // If both flags are set, the win branch is taken. After the last mission (curMiss
            // equal to MISS_NUM-1) screen 7 follows instead of the next mission.
            if( gmComplete ) {
                if( Wld.curMiss < Wld.MISS_NUM - 1 )
                    Gs.switchScr(2, Gl.TPS, Wld.curMiss + 1, Wld.NEW_GAME);
                else
                    Gs.switchScr(7, Gl.TPS, 0, 0);
            } else {
                if( Wld.getScoNo(Wld.score) < Wld.TOP_SCO_SIZE )
                    Gs.switchScr(8, Gl.TPS, 0, 0);
                else
                    Gs.switchScr(1, Gl.TPS, 0, 0);
            }

            // These flags are static and outlive the screen. Left set, the next game's hbGV would
            // skip input and paintGV would draw banners at once.
            gmOver = false;
            gmComplete = false;
            return;
        }

        Wld.hbGame();

        if( !gmOver && !gmComplete )
            handleInputGV();

        // paintGV draws the stage caption only while Wld.tick is below 45, so at 45 its area is
        // marked once to erase it.
        if( Wld.tick == 45 )
            Gs.dirtyScr(40, 78, 97, 37);
        // gvFrozenTick - Gs.tick >= 22 holds for paintGV's tickLeft 0 to 8. That repaints the
        // banner strip (y 88 to 106) through the slide, which settles at tickLeft 7.
        if( (gmOver || gmComplete) && (gvFrozenTick - Gs.tick) >= 22 )
            Gs.dirtyScr(0, 88, Gl.sw, 19);

        // Each signal is reset once latched, so a result starts a single 30-tick countdown; the
        // !gmOver check keeps a later signal from restarting it.
        if( Wld.failed && !gmOver ) {
            gvFrozenTick = Gs.tick + RESULT_TICK;
            gmOver = true;
            Wld.failed = false;
        }
        if( Wld.win && !gmComplete ) {
            gvFrozenTick = Gs.tick + RESULT_TICK;
            gmComplete = true;
            Wld.win = false;
        }

        // Command 1 saves to slot 2, the slot that CONTINUE in hbMM checks, and exits only when
        // the game is in GS_STAND with gmDate above 1. Otherwise the command is dropped.
        if( Gs.ctHasCmd(1) ) {
            if( Wld.gmState == Wld.GS_STAND && Wld.gmDate > 1 ) {  // Save game
                Wld.save(2);
                Gs.switchScr(1, Gl.TPS, 0, 0);
            } else {
                Gs.clrCtCmd();
            }

            return;
        }
    }

    /**
     * Wld.tick below 45 overlays the stage number (curMiss+1) and Wld.missName[realMiss]. Black
     * copies at (89,y+1) and (87,y-1) sit under white text at (88,y).
     */
    private static void paintGV() {
        Graphics g = Gs.graphics;

        Wld.paintGame();

        if( Wld.tick < 45 ) {
            String str = "Stage " + (Wld.curMiss + 1);
            String str2 = Wld.missName[Wld.realMiss];

            g.setFont(Gl.mf);
            g.setColor(0);
            g.drawString(str, 89, 79, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawString(str, 87, 77, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(str, 88, 78, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawString(str2, 89, 99, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawString(str2, 87, 97, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(str2, 88, 98, Graphics.TOP | Graphics.HCENTER);
        }

 	    if( gmOver || gmComplete ) {
            final int w = Gl.sw;
            final int h = 16, h1 = 19;
            final int stepX = 17;
            // tickLeft counts ticks since the result: 0 when it is set and 30 when the screen
            // leaves. x1 moves 17 pixels per tick, reaching 87 at tick 5, then 84 at tick 6 and 85
            // from tick 7, so the banners overshoot and settle.
            int tickLeft = RESULT_TICK - (gvFrozenTick - Gs.tick);
            int x1 = tickLeft * stepX + 2;
            int x;

            if( tickLeft == 6 )
                x1 = 5 * stepX - 1;
            if( tickLeft >= 7 )
                x1 = 5 * stepX;

            int srcX, srcX2,
                sw, sw2;

            // The two banner pieces come from GameEndImg at source y 16 with height 19. A win uses
            // x 0 and 46; a loss uses x 96 and 142.
            if( gmComplete ) {
                srcX = 0;
                sw = 45;
                srcX2 = 46;
                sw2 = 49;
            } else {
                srcX = 96;
                sw = 45;
                srcX2 = 142;
                sw2 = 54;
            }

            Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);

            // The left piece moves right from the left edge. Once settled, it is placed at 85 -
            // 45/2 = 63.
            x = 0 + x1 - sw / 2;
            Gs.sShowFr(GameEndImg, x, 88 + h1 / 2, srcX, h, sw, h1, true);

            // The right piece mirrors the left and moves in from the right edge by the same x1.
            x = w - x1 + sw2 / 2;
            Gs.sShowFr(GameEndImg, x, 88 + h1 / 2, srcX2, h, sw2, h1, true);
        }
    }

    private static void handleInputGV() {
        while( Gs.getEvtNum() > 0 ) {
            Gs.getEvt(event);

            // Only KEY_PRESS events act. Releases and other events are taken from the queue and
            // ignored.
            switch( event[0] ) {
            case Gs.KEY_PRESS:
                int key = event[1];
                if( key < Gl.ACT_LF || key > Gl.ACT_DN ) {
                    // OK and key 1 act once per press; keys other than these and the arrows are
                    // ignored.
                    if( key != Gl.ACT_OK && key != Gl.ACT_1 )
                        continue;
                    Wld.userAct(key);
                    continue;
                }

                // A held arrow key repeats. Pressed at tick 10, it first repeats at 12, then every
                // tick while Gs.actDn stays set.
                Gs.actDnTick[key] = Gs.tick + 2;
                Wld.userAct(key);
                break;
            }
        }

        // Runs after the queue is drained, so a press never repeats in its own tick: at tick 10,
        // 10 - 12 is below 1.
        for( int i = Gl.ACT_LF; i <= Gl.ACT_DN; i++ ) {
            if( !Gs.actDn[i] )
                continue;
            if( Gs.tick - Gs.actDnTick[i] < 1 )
                continue;
            Wld.userAct(i);
            Gs.actDnTick[i] = Gs.tick;
        }
    }

    /**
     * Adds four 78x18 buttons at x 49, stacked 25 pixels apart at y 72, 97, 122 and 147. Button
     * IDs 1 to 4 and soft-key IDs 5 and 6 are the command IDs that hbMM polls.
     */
    private static void setMM() {
        Gs.uiType = Gs.TEXT_UI;
        Wld.score = 0;

        final int w = 78, h = 18;
        int itemSpaceY = 25;
        final int x0 = 49, y0 = 72;

        boolean canResume = Wld.canResume(2);
        Gs.Bt[] bt = new Gs.Bt[4];

        Gs.addCt(bt[0] = new Gs.Bt(1, "CONTINUE", x0, y0, w, h));
        // Without a resumable slot 2, CONTINUE is disabled and focus starts on NEW GAME.
        if( !canResume )
            bt[0].sf(Gs.Ct.DISABLE);
        Gs.addCt(bt[1] = new Gs.Bt(2, "NEW GAME", x0, y0 + itemSpaceY, w, h));
        if( !canResume )
            Gs.requestFocus(2);
        Gs.addCt(bt[2] = new Gs.Bt(3, "VOLUME", x0, y0 + itemSpaceY * 2, w, h));
        Gs.addCt(bt[3] = new Gs.Bt(4, "HELP", x0, y0 + itemSpaceY * 3, w, h));

        Gs.regHk(5, Gl.ACT_LSOFT);
        Gs.regHk(6, Gl.ACT_RSOFT);
        // Starts the elf at rest.
        elfState = 0;
    }

    /**
     * For the first 6 ticks it returns at once, without reading commands or moving the elf.
     */
    private static void hbMM() {
        if( Gs.tick < 6 )
            return;
        Gs.clrEvt();

        if( Gs.ctHasCmd(1) ) {     // Continue
            Wld.load(2);
            Gs.switchScr(2, Gl.TPS, Wld.curMiss, Wld.RESUME_GAME);
        } else if( Gs.ctHasCmd(2) ) {  // New game
            Gs.switchScr(2, Gl.TPS, 0, Wld.NEW_GAME);
        } else if( Gs.ctHasCmd(3) ) {  //Volume
            Gs.switchScr(6, Gl.TPS, 0, 0);
        } else if( Gs.ctHasCmd(4) ) {  // Help
            Gs.switchScr(4, Gl.TPS, 0, 0);
        } else if( Gs.ctHasCmd(5) ) {  // Quit
            // Quit writes slots 1 and 3 before destroyApp; hbLod reloads slot 1 at the next start.
            Wld.save(1);
            Wld.save(3);
            Gl.gl.destroyApp(true);
        } else if( Gs.ctHasCmd(6) ) {  // Top 5
            Gs.switchScr(3, Gl.TPS, -1, 0);
        }

        // The area is marked using this tick's elfY, before the update below moves the elf.
        Gs.dirtyScr(131, 176 + elfY - E_JUMP_STEP, 22, 20);
        // At rest, each tick has a 1-in-30 chance to start a jump. elfState becomes 11 and is
        // decremented before the lookup, so jumpY is read from index 10 down to 0 over 11 ticks.
        // Moving the decrement after the lookup would read jumpY[11].
        if( elfState == 0 && Gl.getRand() % 30 == 0 )
            elfState = jumpY.length;

        if( elfState > 0 )
            elfState--;
        elfY = -jumpY[elfState];
    }

    private static void paintMM() {
        Wld.paintBg(viewImage, 0);
        Gs.showFr(viewImage, 88, 27, 0, 208, 143, 54, false);

        Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);
        Gs.graphics.setFont(Gl.sf);
        String str;
        str = "QUIT";
        Gs.graphics.setColor(0x447788);
        Gs.graphics.drawString(str, 9, 191, Graphics.TOP | Graphics.LEFT);
        Gs.graphics.setColor(0);
        Gs.graphics.drawString(str, 8, 190, Graphics.TOP | Graphics.LEFT);

        str = "TOP 5";
        Gs.graphics.setColor(0x447788);
        Gs.graphics.drawString(str, 168, 191, Graphics.TOP | Graphics.RIGHT);
        Gs.graphics.setColor(0);
        Gs.graphics.drawString(str, 167, 190, Graphics.TOP | Graphics.RIGHT);

        // On even ticks, a 1-in-12 draw swaps in frame 3 (eL 100, width 20) from source row y 40.
        int fr = jumpFr[elfState];
        if( Gs.tick % 2 == 0 && Gl.getRand() % 12 == 0 )
            fr = 3;
        Gs.showFr(ElfImg, 142, 176 + elfY, eL[fr], 40, eW[fr], 20, true);
    }

    /**
     * Two images are added as IDs 0 and 1, and hbHlp reaches them as Gs.getCt(0) and Gs.getCt(1).
     * ID 0 starts hidden because page 0 has no page before it. Up, down and the left soft key map
     * to commands 0, 1 and 2.
     */
    private static void setHlp() {
        Gs.uiType = Gs.GRAPH_UI;
        helpPage = 0;
        Gs.Stat st = new Gs.Stat(0, viewImage, 73, 186, 14, 12, 143, 237);
        Gs.addCt(st);
        st.sf(Gs.Ct.HIDE);
        Gs.addCt(new Gs.Stat(1, viewImage, 89, 186, 14, 12, 143, 224));

        Gs.regHk(0, Gl.ACT_UP);
        Gs.regHk(1, Gl.ACT_DN);
        Gs.regHk(2, Gl.ACT_LSOFT);
    }

    private static void hbHlp() {
        Gs.clrEvt();

        // Page changes are clamped to 0..HELP_PAGE-1, which is 0 to 3.
        if( Gs.ctHasCmd(0) && (helpPage > 0) )
            helpPage--;
        if( Gs.ctHasCmd(1) && (helpPage < HELP_PAGE - 1) )
            helpPage++;
        if( Gs.ctHasCmd(2) ) {
            Gs.switchScr(1, Gl.TPS, 0, 0);
            return;
        }

        // Control 0 is hidden on the first page and control 1 on the last, so each one shows only
        // when paging that way is possible.
        if( helpPage == 0 )
            Gs.getCt(0).sf(Gs.Ct.HIDE);
        else
            Gs.getCt(0).cf(Gs.Ct.HIDE);

        if( helpPage == HELP_PAGE - 1 )
            Gs.getCt(1).sf(Gs.Ct.HIDE);
        else
            Gs.getCt(1).cf(Gs.Ct.HIDE);
    }

    /**
     * Each row of the table is one page: its first string is the title and the rest are body
     * lines. Each line gets a black copy at (x,y) and another at (x+1,y-1), with white text at
     * (x,y-1).
     */
    private static void paintHlp() {
        Gs.dirtyScr();
        Wld.paintBg(viewImage, 0);

        Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);
        String str;
        String[][] str2 = {
        {
        "== Control ==",
        "      There are some colored",
        "bobo and elves on the screen.",
        "The bobo that lay on the index",
        "is to be shot. Left soft key to",
        "quit game. Push joystick left,",
        "right or up to turn the index.",
        "Press joystick to shoot bobo.",
        "If you have no action after a",
        "certain time, bobo will shoot",
        "out automatically."
        }, {
        "== Intro ==",
        "      Bobo will rebound if collide",
        "with side border and will stick",
        "when hit top border, bobo or",
        "elf. If more than three bobo or",
        "elevs is joined, they will explode",
        "and disappear. You should clear",
        "all objects on the screen to win",
        "the stage.",
        "      After certain number of",
        "bobo has emitted, up border"
        }, {
        "== Intro(2) & Elf ==",
        "will fall down a row. If any bobo",
        "or elf go out of down border,",
        "you will lose the game.",
        "     Elf is very naughty. They",
        "like to jump anywhere and lay",
        "down bobo. You can send bobo",
        "to the adjacency of elf to block",
        "or explode it. If an elf is hit by",
        "bobo, it will unable to jump for",
        "a while."
        }, {
        "= Brightfield Games =",
        "      Thanks for choosing our",
        "product. We are a aiming-high",
        "wireless app developer. We are",
        "focusing on creating software",
        "that are both interesting and",
        "useful. If you want to know",
        "more about us, please visit:",
        "         www.brightfield.example",
        }
        };

        int i = 0;
        int x;
        int y;

        str = str2[helpPage][i++];
        Gs.graphics.setFont(Gl.mf);
        Gs.graphics.setColor(0);
        Gs.graphics.drawString(str, 89, 9, Graphics.TOP | Graphics.HCENTER);
        Gs.graphics.setColor(0xff00);
        Gs.graphics.drawString(str, 88, 8, Graphics.TOP | Graphics.HCENTER);

        Gs.graphics.setFont(Gl.sf);

        // i has already been incremented when y is computed, so body index 1 lands at y 34 and
        // index 10 at 160.
        while( i < str2[helpPage].length ) {
            str = str2[helpPage][i++];
            x = 10;
            y = 34 + 14 * (i-2);
            Gs.graphics.setColor(0);
            Gs.graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
            Gs.graphics.drawString(str, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            Gs.graphics.setColor(0xffffff);
            Gs.graphics.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        Gs.graphics.setColor(0x447788);
        Gs.graphics.drawString("RETURN", 9, 191, Graphics.TOP | Graphics.LEFT);
        Gs.graphics.setColor(0);
        Gs.graphics.drawString("RETURN", 8, 190, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Events in the first 4 ticks are discarded, so a release left over from the previous screen
     * does not close this one. After that, the first KEY_RELEASE returns to screen 1.
     */
    private static void hbSco() {
        if( Gs.tick < 4 ) {
            while( Gs.getEvtNum() > 0 )
                Gs.getEvt(event);
            return;
        }

        while( Gs.getEvtNum() > 0 ) {
            Gs.getEvt(event);
            if( event[0] == Gs.KEY_RELEASE ) {
                Gs.switchScr(1, Gl.TPS, 0, 0);
                return;
            }
        }
    }

    /**
     * Row i sits at y 48 + 22i, with a black copy one pixel down and right. The mission is stored
     * from 0, so it is shown plus one. The row at index getScoNo(Wld.score) turns red on even
     * ticks and so flashes.
     */
    private static void paintSco() {
        Gs.graphics.setClip(0, 0, Gl.sw, Gl.sh);
        Wld.paintBg(viewImage, 0);
        Gs.graphics.setColor(0xff00);
        Gs.graphics.drawString("TOP 5", 88, 20, Graphics.TOP | Graphics.HCENTER);
        Gs.graphics.setColor(0x447788);
        Gs.graphics.drawString("RETURN", 9, 191, Graphics.TOP | Graphics.LEFT);
        Gs.graphics.setColor(0);
        Gs.graphics.drawString("RETURN", 8, 190, Graphics.TOP | Graphics.LEFT);

        int color;
        for( int i = 0; i < Wld.TOP_SCO_SIZE; i++ ) {
            color = 0xffffff;
            if( i == (Wld.getScoNo(Wld.score)) ) {
                if( Gs.tick % 2 == 0 )
                    color = 0xff0000;
            }

            Gs.graphics.setColor(0);
            Gs.graphics.drawString(new String(Wld.scoName[i]), 13, 49 + i * 22, Graphics.TOP | Graphics.LEFT);
            Gs.graphics.drawString(String.valueOf(Wld.topMiss[i] + 1), 109, 49 + i * 22, Graphics.TOP | Graphics.LEFT);
            Gs.graphics.drawString(String.valueOf(Wld.topSco[i]), 141, 49 + i * 22, Graphics.TOP | Graphics.LEFT);

            Gs.graphics.setColor(color);
            Gs.graphics.drawString(new String(Wld.scoName[i]), 12, 48 + i * 22, Graphics.TOP | Graphics.LEFT);
            Gs.graphics.drawString(String.valueOf(Wld.topMiss[i] + 1), 108, 48 + i * 22, Graphics.TOP | Graphics.LEFT);
            Gs.graphics.drawString(String.valueOf(Wld.topSco[i]), 140, 48 + i * 22, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Does all its work on its first tick. It picks a random name from the pool, inserts it with
     * the score and curMiss, and moves to screen 3 passing viewParam1.
     */
    private static void hbNam() {
        int t = Gl.getRand() % NAME_COUNT;
        String s = names[t];
        // Spaces fill whatever the name leaves; a 4-letter name is followed by 8 spaces.
        char name[] = new char[12];
        for( int i = 0; i < 12; i++ ) {
            name[i] = ' ';
        }
        s.getChars(0, s.length(), name, 0);
        Wld.insertSco(name, Wld.score, Wld.curMiss);

        Gs.switchScr(3, Gl.TPS, Gs.viewParam1, 0);
    }

    private static void paintNam() {
        ;
    }
}
