package JGP;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/** Global data and function */
public class Gl extends MIDlet
{
    public static final int TPS = 15;               //Tick per second
    public static final int MSPT = (1000 / TPS);    //Millisecond per tick
    public static final int MAX_TPS = 100;          //Maximum tick per second
    public static final int UI_TPS = 15;            //Tick per second for UI refresh
    public static final int UI_MSPT = (1000 / UI_TPS);  //Millisecond per tick for UI refresh
    public static final boolean debugMode = false;  //False for release
    public static final boolean debugInfo = false;
    
    public static Gl gl = null;
    public static boolean hasStarted = false;
    public static boolean isActive = false;
    private static Display disp = null;
    private static GThread gThread = null;
    public static int startCount = 0;
    public static long tickMs;
    public static boolean enablePainting = false;
    
    public static final int MAX_INT = 0x7FFFFFFF;
    
    //Common direction and rotate
    public static final int LF = 1;
    /**
     * Direction values equal the matching ACT_ codes, so a key action can be used as a direction.
     */
    public static final int UP = 2;
    public static final int RT = 3;
    public static final int DN = 4;
    
    //for getRand()
    public static int holdRand;

    //Volume
    public static final int MIN_VOL = 0;
    public static final int MAX_VOL = 4;
    public static final int DEFAULT_VOL = 2;
    static final int vol2gain[] = { 0, 45, 80, 140, 255 };
    public static int vol = DEFAULT_VOL;

    //Sound
    public static final int SND_NUM = 10;
    private static final String[] sndFileName = 
    { "" , "/res/bounce.wav", "/res/bub_emit.wav",
           "/res/bub_exp.wav", "/res/tick.wav", 
           "/res/vict.wav", "/res/lose.wav",
           "/res/alert.wav", "/res/cry.wav", "/res/jump.wav" };
    private static final int[] sndFileSize = 
    { 0 , 1738, 1124, 1528, 1630, 7192, 3998, 2990, 1126 , 4318 };
    private static byte[][] sndBuf;
    public static Sound[] snd;
    public static boolean sndFail = false;
    
    /** Log */
    public static final int LC = 400;   //Log Capacity
    public static char[] log = new char[LC];
    public static int logCnt = 0;
    public static boolean fatalErr = false;
    
    /** Target platform: Vendor_OS_GUIFlags */
    private static final String targetPlatform = "Nokia-S60";

    /** Const for platform */
    public static final boolean isColorScr = true;
    public static final int sw = 176;
    public static final int sh = 208;
    public static final int colorNum = 0x1000;  //0x1000 for 12 bits color, 0x10000 for 16 bits color

    /** midlet font height */
    public static final int mfh = 16;
    public static final int sfh = 12;

    /** common font */
    public static Font mf, sf;

    /** Common act */
    public static final int ACT_NULL = 0;
    public static final int ACT_LF = 1;
    public static final int ACT_UP = 2;
    public static final int ACT_RT = 3;
    public static final int ACT_DN = 4;
    public static final int ACT_LSOFT = 5;
    public static final int ACT_RSOFT = 6;
    public static final int ACT_OK = 7;
    public static final int ACT_1 = 8;
    public static final int ACT_NUM = 9;
    public static int[] keyCode = { -1, -2, -3, -4, -6, -7, 49, -5 };
    public static int[] actCode = { UP, DN, LF, RT, ACT_LSOFT, ACT_RSOFT, ACT_1, ACT_OK };

    /**--------------------------------------------------------------------------------
     * Constructor
     * -------------------------------------------------------------------------------- */
    public Gl() 
    {
    }

    /**--------------------------------------------------------------------------------
     * Start our MIDlet
     * -------------------------------------------------------------------------------- */
    public void startApp() 
    {
        isActive = true;
        // Forces a redraw on the next three ticks after start or resume.
        startCount = 3;
    }

    /**--------------------------------------------------------------------------------
     * Pause our MIDlet
     * -------------------------------------------------------------------------------- */
    public void pauseApp() 
    { 
        isActive = false; 
    }

    /**--------------------------------------------------------------------------------
     * Stop our MIDlet
     * -------------------------------------------------------------------------------- */
    public void destroyApp(boolean unconditional) 
    {
        isActive = false; 
        hasStarted = false;
        // Tells the platform the MIDlet has ended without waiting for it to do so.
        notifyDestroyed();
    }

    /**--------------------------------------------------------------------------------
     * Init the whole app, must be called before any screen is created
     * Param 1 [com's gl]:
     * Param 2 [com's gs]:
     * Param 3 [first screen id]: 
     * Param 4 [initial data of the first screen]: 
     * Param 5 [screen id to preload]: 
     * -------------------------------------------------------------------------------- */
    public static void initApp(Gl gl, Gs gs, int id, int data, int preLoadId)
    {
        hasStarted = true;

        Gl.gl = gl;
        // The screen must be registered before fonts and screen init, since both read Gs.getScr().
        Gs.setScr(gs);
        disp = Display.getDisplay(gl);
        disp.setCurrent(gs);

        //Init the random generator
        holdRand = (int)(System.currentTimeMillis() & 0xFFFFFFFFL);

        //Init the platform fonts
        initPlatform(disp,Gs.getScr());
        
        Gs.getScr().initApp();

        // The first screen is switched in before the thread starts, because every tick calls
        // Gs.getScr().
        Gs.switchScr(id, TPS, data, preLoadId);

        //Start the game thread
        gThread = new GThread();
        gThread.start();
    }

    /**--------------------------------------------------------------------------------
     * Second part of the app init, loads the sounds
     * -------------------------------------------------------------------------------- */
    public static void initApp2()
    {
        initSnd();
    }
    
    /**--------------------------------------------------------------------------------
     * Testing some expression, used only for debugging!
     * -------------------------------------------------------------------------------- */
    public static void e(boolean e, String s)
    {
    	int a=0;
    	if (!e) a=1;
    }

    /**--------------------------------------------------------------------------------
     * A simple random generator (linear congruential)
     * the result lies between : [0, 32767]
     * -------------------------------------------------------------------------------- */
    public static int getRand()
    {
        // Linear congruential step. Int overflow wraps modulo 2^32 on purpose. Bits 16..30 are
        // returned, so the result is 0..32767; from holdRand 0 the state becomes 2531011 and the
        // result is 38.
        holdRand = holdRand * 214013 + 2531011;
        return ((holdRand >> 16) & 0x7FFF);
    }

    /**--------------------------------------------------------------------------------
     * Set bit -> 1
     * Usage: var = sb(var,bitNo);
     * -------------------------------------------------------------------------------- */
    public static int sb(int var, int bitNo)
    {
        // bitNo should be 0..31. Java masks the shift count to 5 bits, so 32 acts as 0.
        var |= (1<<bitNo);
        return var;
    }
    
    /**--------------------------------------------------------------------------------
     * Clean bit -> 0
     * Usage: var = cb(var,bitNo);
     * -------------------------------------------------------------------------------- */
    public static int cb(int var, int bitNo)
    {
        var &= ~(1<<bitNo);
        return var;
    }
    
    /**--------------------------------------------------------------------------------
     * Negative bit, [0]-[1], [1]-[0]
     * Usage: var = nb(var,bitNo);
     * -------------------------------------------------------------------------------- */
    public static int nb(int var, int bitNo)
    {
        var ^= (1<<bitNo);
        return var;
    }

    /**--------------------------------------------------------------------------------
     * test bit is 1 or not
     * Usage: if (tb(var,bitNo)) {...}
     * -------------------------------------------------------------------------------- */
    public static boolean tb(int var, int bitNo)
    {
        return ((var & (1<<bitNo)) != 0);
    }

    /**--------------------------------------------------------------------------------
     * Test whether or not a point is in a rectangle
     * -------------------------------------------------------------------------------- */
    public static boolean ptInRect(int x, int y, int x0, int y0, int x1, int y1)
    {
        // Both edges are inclusive.
        if (x >= x0 && x <= x1) if (y >= y0 && y <= y1) return true;
        return false;
    }

    /**--------------------------------------------------------------------------------
     * Convert byte[] to char[], two bytes (high byte first) per char
     * count = the number of chars to produce
     * -------------------------------------------------------------------------------- */
    public static void by2ch(byte[] by, int byB, char[] ch, int chB, int count)
    {
        while (count > 0)
        {
            // The low byte is masked so a negative byte does not sign-extend over the high byte.
            // Bytes 0x12, 0xFF give 0x12FF. It reads 2 * count bytes.
            ch[chB ++] = (char)((by[byB ++] << 8) | (by[byB ++] & 0xFF));
            count --;
        }
    }

    /**--------------------------------------------------------------------------------
     * Convert char[] to byte[], two bytes (high byte first) per char
     * count = the number of char to convert
     * -------------------------------------------------------------------------------- */
    public static void ch2by(char[] ch, int chB, byte[] by, int byB, int count)
    {
        // Writes 2 * count bytes, high byte first. A count of 0 writes nothing.
        for (int k1 = chB, k2  = byB, k3 = count - 1; k3 >= 0; k1 ++, k2  += 2, k3 --)
        {
            by[k2] = (byte)(ch[k1] >> 8);
            by[k2 + 1] = (byte)(ch[k1] & 0xFF);
        }
    }

    /** Init audios, Must be called before any screen load */
    public static void initSnd() 
    {
        try 
        {
        	Class appClass=Class.forName("BoboElf");
            sndBuf = new byte[SND_NUM][];
            snd = new Sound[SND_NUM];
            snd[0] = new Sound(1000, 1000);
    
            // Slot 0 has no file; it is left as a tone sound.
            for (int k1 = 1; k1 < SND_NUM; k1++)
            {
                // Each length must not exceed the resource size. A short file makes readFully
                // throw, which sets sndFail and leaves later slots null.
                int len = sndFileSize[k1];
                DataInputStream dis = new DataInputStream(appClass.getResourceAsStream(sndFileName[k1]));
                sndBuf[k1] = new byte[len];     //Load the sound data to buffer.
                dis.readFully(sndBuf[k1], 0, len);
                dis.close();
                // Frees the stream's memory before the next buffer is allocated.
                System.gc();
                snd[k1] = new Sound(1000, 1000);
            }
        } 
        catch (Exception e)
        {
            sndFail = true;
        }
    }

    /**--------------------------------------------------------------------------------
     * Play the sound
     * Note : WILL STOP WHEN THE FILE FINISHED
     * Do NOT call this if the screen or application is not active
     * -------------------------------------------------------------------------------- */
    public static void playSnd(int sndId)
    {
        // Volume 0 mutes every sound.
        if (vol == 0) return;

        if (sndId == 0) 
        { 
            snd[0].init(1000, 30 * 1000);
            snd[sndId].setGain(vol * 70 - 25);
            snd[0].play(1); 
            return;
        }
        
        try 
        {
            snd[sndId].init(sndBuf[sndId], 5);  //WAV format
            // Gain grows 70 per volume step: volumes 1..4 give 45, 115, 185, 255.
            snd[sndId].setGain(vol * 70 - 25);
            snd[sndId].play(1); 
        } 
        catch (Exception me) 
        {
            sndFail = true;
        }
    }

    /**--------------------------------------------------------------------------------
     * Add to log buffer
     * -------------------------------------------------------------------------------- */
    public static void l(char n)
    {
        // Circular buffer of LC chars. logCnt keeps counting, so after 400 chars the oldest slot
        // is overwritten.
        log[logCnt % LC] = n;
        logCnt ++;
    }

    /**--------------------------------------------------------------------------------
     * Map a key code to a common act
     * -------------------------------------------------------------------------------- */
    public static int getKeyAct(int key)
    {
        // keyCode and actCode are parallel arrays and must keep the same length and order. For
        // example, -5 maps to ACT_OK. Unlisted keys give ACT_NULL.
        for (int k1 = 0; k1 < keyCode.length; k1 ++) if (keyCode[k1] == key) return actCode[k1];
        return ACT_NULL;
    }

    /**--------------------------------------------------------------------------------
     * Read text resource file
     * -------------------------------------------------------------------------------- */
    public static class Pgt
    {
        /** Suffix of a text resource file */
        public static final String PGT_SUFFIX = "pgt";
        
        /** Key indicator */
        private static final String KEY_TYPE = "TYPE";
        
        /** char */
        private static final byte CH_EQUAL = 61;   //char '='
        private static final byte CH_LINEFEED = 10;   //char '\n'
        
        /** Stream of the text resource */
        private DataInputStream dis;
        
        /** Content of the text */
        private byte[] text;
        
        /** Start position of each line, plus one entry after the last linefeed */
        private int[] linePos;
        
        /** Total line in the buffer */
        private int lineCnt;
        
        private int curLine;
        
        private int curPos;
        
        /** Constructor */
        public Pgt(String fileName, String keyVlu)
        {
            try
            {
            	Class appClass=Class.forName("BoboElf");
                //Read the Buffer
                dis = new DataInputStream(appClass.getResourceAsStream(fileName));
                
                //Read data to the text buffer
                int len = dis.readInt();
                text = new byte[len];
                dis.readFully(text, 0, len);
                dis.close();
                
                //Count how many lines in the buffer
                int k1 = 0;
                // Only linefeed-terminated lines count. Text after the last linefeed is not a
                // line.
                for (lineCnt = 0; k1 < len; )
                    if (text[k1 ++] == CH_LINEFEED) lineCnt ++;

                //Index line position
                k1 = 0;                         //Index of the next line
                // One extra entry marks the start after the last linefeed, so linePos[curLine + 1]
                // is always valid for the line end.
                linePos = new int[lineCnt + 1];
                linePos[k1 ++] = 0;             //First line is zero
                for (int k2 = 0; k2 < len;)
                    if (text[k2 ++] == CH_LINEFEED) linePos[k1 ++] = k2;
            } 
            catch (Exception e)
            {
                //nothing
            }
        }

        /** Get current value */
        public String getValue()
        {
            int pos = curPos;
            //Find the equal  '='
            int equalPos = curPos;
            while (text[pos] != CH_EQUAL && text[pos] != CH_LINEFEED) pos ++;
            if (text[pos] == CH_EQUAL) equalPos = pos + 1;
            // The extra -2 drops a two-byte line ending before the next line start. For "A=5\r\n"
            // at offset 0, next line is 5, equalPos is 2, length is 1, giving "5". Without '=' the
            // whole line is returned.
            int len = (linePos[curLine + 1] - equalPos - 2);
            return new String(text, equalPos, len);
        }

        public int getIntValue()
        {
            return Integer.parseInt(getValue());
        }
        
        /** Get the whole text of the current line */
        public String getLine()
        {
            int pos = curPos;
            // Same two-byte line ending rule as getValue.
            int len = (linePos[curLine + 1] - pos - 2);
            return new String(text, pos, len);
        }
        
        /** Go to the target key, Return true if the value is found, false otherwise */
        public boolean gotoKey(String key)
        {
            String curKey;
            int k1, k2;
            boolean gotValue = false;
            key = key.toUpperCase();
            
            for (k1 = 0; k1 < lineCnt && !gotValue; k1 ++)
            {
                k2 = linePos[k1];
                //Find the equal  '='
                while (text[k2] != CH_EQUAL && text[k2] != CH_LINEFEED) k2 ++;
                if (text[k2] == CH_EQUAL)
                {
                    // The key is the text before the first '=' and matches case-insensitively.
                    // Lines without '=' are skipped, and the first match wins.
                    curKey = new String(text, linePos[k1], k2 - linePos[k1]);
                    curKey = curKey.toUpperCase();
                    gotValue = (key.compareTo(curKey) == 0);
                }
            }
            
            if (gotValue)
            {
                // k1 was incremented once more before the loop test ended the search, so the match
                // is k1 - 1. On a miss, curLine and curPos are unchanged.
                curLine = k1 - 1;
                curPos = linePos[curLine];
            }
            return gotValue;
        }
        
        public boolean gotoNext()
        {
            // Stays on the last line and returns false there.
            if (curLine == lineCnt - 1) return false;
            else
            {
                ++ curLine;
                curPos = linePos[curLine];
                return true;
            }
        }
    }

    /**--------------------------------------------------------------------------------
     * Platform dependency functions
     * -------------------------------------------------------------------------------- */
    public static void initPlatform(Display disp, Gs scr)
    {
        mf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        sf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    /**--------------------------------------------------------------------------------
     * Game thread, provide global pulse and schedule the
     * drawing task of the screen
     * -------------------------------------------------------------------------------- */
    static class GThread extends Thread
    {
        private static long mspt = MSPT;    // milliseconds per tick
        private static long lastBeatMs = 0;     // system time stamp of last time beat
        
        private static boolean term = false; //Terminate flag

        public GThread()
        {
            lastBeatMs = System.currentTimeMillis();
        }

        /** Set the ticks per second */
        public static void setTps(int tps) 
        {
            // Rounds to the nearest millisecond: tps 15 gives 1007 / 15 = 67, while MSPT truncates
            // to 66. tps must be positive; zero throws ArithmeticException.
            mspt = (1000 + (tps / 2)) / tps;
        }

        public void run()
        {   
            while(true)
            {  
                long curMs = 0, elapseMs = 0, remainMs = 0;

                try 
                {
                    //Stop the game if not active
                    while (!isActive) Thread.sleep(100);

                    //Force the screen to be redrawn for the first ticks
                    if (startCount > 0) { -- startCount; Gs.dirtyScr(); }

                    //Wait until the tick time is reached
                    while (true)
                    {
                        curMs = System.currentTimeMillis();
                        elapseMs = curMs - lastBeatMs;
                        remainMs = mspt - elapseMs;

                        // Sleeps in 5 ms steps and stops once 5 ms or less remain, so a tick may
                        // fire up to 5 ms early.
                        if (remainMs > 5) Thread.sleep(5);
                        if (remainMs <= 5) break;
                    }
                } 
                catch (Exception e) 
                {
                }

                // tickMs holds the real gap since the previous beat, which can be longer than mspt
                // when a tick overruns.
                tickMs = elapseMs;
                lastBeatMs = curMs;

                //--------------------------------------------------------------------------------
                //It is time for heart beat!
                //--------------------------------------------------------------------------------
                Gs.getScr().hb();
                
                //Do repaint
                enablePainting = true;
                Gs.getScr().repaint(0, 0, sw, sh);
                Gs.getScr().serviceRepaints();
                enablePainting = false;
            }
        }
    }
}
