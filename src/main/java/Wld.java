/*
 * Runs a bubble-shooter board: a 10-row hexagonal grid of bubble color codes in map, elf sprites
 * parked on some cells through elfSubs, and a pool of Spr objects for elves, bursting bubbles and
 * falling bubbles. Each tick hbGame advances a state machine (standing, flying, exploding,
 * jumping, losing, winning), moves the shot bubble in fixed-point coordinates scaled by 512,
 * lowers the ceiling every few shots, and then steps every live sprite. paintGame redraws only
 * screen regions that Gs has marked dirty. initApp must run once before setGame, and setGame
 * before any tick; userAct aims and fires. All board, shot and sprite state lives in shared static
 * fields, and load, save and canResume persist settings, a game in progress and the top-five table
 * to RecordStore records.
 */
import JGP.Gl;
import JGP.Gs;
import JGP.Geom;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** 主地图和精灵的逻辑
 */
public class Wld {
	/**
	 * Kind codes form ranges that are converted by offset: an elf kind minus ELF_NULL plus
	 * BLUE_BUB gives the bubble under it (GREEN_ELF 10 gives 2), a bubble minus BUB_NULL plus
	 * DES_NULL gives its burst sprite (red 3 gives 14), and kind minus BUB_NULL plus DROP_NULL
	 * gives its falling sprite (BLUE_ELF 9 gives 27, DROP_ELF_NULL).
	 */
	static final int SPR_NULL=0;//精灵类型号
	static final int BUB_NULL=1;
	static final int BLUE_BUB=1;
	static final int GREEN_BUB=2;
	static final int RED_BUB=3;
	static final int YELLOW_BUB=4;
	static final int PURPLE_BUB=5;
	static final int WHITE_BUB=6;
	static final int BLACK_BUB=7;
	static final int GRAY_BUB=8;
	static final int BUB_END=8;
	static final int ELF_NULL=9;
	static final int BLUE_ELF=9;
	static final int GREEN_ELF=10;
	static final int RED_ELF=11;
	static final int ELF_END=11;
	static final int DES_NULL=12;
	static final int DES_END=18;
	static final int DROP_NULL=19;
	static final int DROP_ELF_NULL=27;
	static final int DROP_END=29;
	static final int SPR_END=30;
	static final int SS_NORMAL=1;//精灵状态号
	static final int SS_JUMP=2;	//移动状态类型号
	static final int SS_HIT=3;	//受击状态类型号
	static final int SS_DEAD=4;		//死亡类型号
	/**
	 * Row h = elf kind - ELF_NULL; when that elf jumps away, the cell it leaves gets one of the
	 * listed bubble colors at random.
	 */
	static final int[][] elfGen={{1,6,7},{2,4},{3,5}};		//精灵和泡泡对应表
	/**
	 * Indexed by kind code 0..11; getChKind maps level-file characters back to these indexes.
	 */
	static final char[] sprChar={'.','b','g','r','y','p','w','k','h','B','G','R'};//各种类精灵和泡泡解析符
	static final int BUB_ROW=10;
	static final int BUB_COL=8;
	/**
	 * Read from the level file; selectBub uses bDiff*10 as the percent chance of offering any
	 * color on the board instead of only colors reachable by a simulated shot.
	 */
	public static int bDiff;
	/**
	 * Read from the level file; shortens the elves' shots-until-jump count and enters the
	 * ceiling-drop formula in hbGame.
	 */
	public static int eDiff;
	/**
	 * Each cell holds a kind 0..8; a cell with an elf holds the elf's bubble color, so matching
	 * and dropping treat it as a bubble.
	 */
	private static int[][] map=new int[BUB_ROW][BUB_COL];	//主地图
	/**
	 * Non-zero entries are allSpr slot indexes of the elf on that cell; 0 means no elf.
	 */
	private static int[][] elfSubs=new int[BUB_ROW][BUB_COL];	//记录精灵所的地图表格的下标
	/**
	 * Cosine and sine scaled by 512 in 3-degree steps (COS[20] is 256, cos 60 degrees), indexed by
	 * the absolute aim angle up to 25.
	 */
	public static int[] COS={512,511,509,506,501,495,487,478,468,456,443,429,414,398,380,362,343,322,301,279,256,232,208,183,158,133,106,80,54,27};
	public static int[] SIN={0,27,54,80,106,133,158,183,208,232,256,279,301,322,343,362,380,398,414,429,443,456,468,478,487,495,501,506,509,511};
	public static final int NEW_GAME=0;		
	public static final int RESUME_GAME=1;
	public static int curMiss=0;	//现在的关面相当于预设置的id, 0 预设置关+1
	public static int realMiss=0;	//折算后的真正关面id ，0 预设置关
	public static final int MISS_NUM=30;	//总关面数

	public static int BgKind;
	static final String[] missName={		//各关面名字
		"Rainbow",
		"Butterfly",
		"Alien",
		"Crab",
		"River",
		"Bell",
		"Snake",
		"Bicyle",
		"Depend",
		"Transformer",
		"Grape",
		"Run Elf Run",
		"Babel",
		"Encage",
		"Hexagon",
		"Dog",
		"Three worm",
		"Blue heart",
		"Fish",
		"Monster",
		"Phoenix",
		"Nightsky",
		"Nameless",
		"Windmill",
		"Fairyland",
		"Network",
		"Claw",
		"Forest",
		"Flower",
		"Dead dance"
	};
	/**
	 * loadMiss opens /res/<name>.pgt with the entry at index realMiss.
	 */
	static final String[] pgtName={			//各关面地图数据文件名字
		"rainbow","butterfly","child","crab","river",
		"bell","snake","bicycle","depend","robot",
		"grape","run","tower","encage","hexagon",
		"dog","3worm","blue","fish","monster",
		"fonix","nightsky","nameless","fan","xian",
		"network","claw","forest","flower","dance"		
	};

	/**
	 * Fixed-point scale: positions are pixels shifted left by 9, and >>9 or br2p converts back.
	 */
	private static final int R=512;					//精度
	private static final int UPW=8;
	private static final int SW=18;
	private static final int BH=18;						//泡泡高度
	private static final int BW=20;						//泡泡宽度
	private static final int BR=10;						//泡泡半径
	private static final int PW=54;						//炮头宽度
	private static final int MINBY=BH*R;
	/**
	 * 158 pixels times R, the center of column 7 (SW + 7*BW), so shots bounce off the right wall
	 * there.
	 */
	private static final int MAXBX=80896;				//最右
	private static final int MINBX=SW*R;				//最左	
	private static final int EH=52;
	private static final int ELF_NUM=24;
	private static final int SPR_NUM=80;
	private static final int NO_VOICE_T=195;			//放泡泡前的出场时间
	private static final int MAX_WAIT_T=270;			//泡泡静止不动的最长时间，超过立即发射
	/**
	 * Gravity for falling sprites: 1280 units, 2.5 pixels per tick added to the fall speed.
	 */
	private static final int G=R*5/2;
	public static final int GS_STAND=1;
	private static final int BUB_FLY=2;
	private static final int BUB_EXPLODE=3;
	private static final int GS_JUMP=4;
	private static final int BUB_LOSE=5;
	private static final int BUB_WIN=6;
	
	/**
	 * judge moves the shot up to 5 sub-steps per tick, each FLY_STEP pixels along the aim vector,
	 * about 20 pixels per tick.
	 */
	private static final int STEP_PER_TICK=5;
	private static final int FLY_STEP=4;
	
	public static int gmState;
	/**
	 * Ticks since the current state began; GS_STAND uses it to time bubble reload, shaking and
	 * auto-fire.
	 */
	public static int gmDate;				//游戏状态天数

	private static boolean hitElf;
	private static boolean slow;
	private static boolean dummy;
	private static boolean changeUP;
	public static boolean elfJump;
	public static boolean endJump;
	public static boolean failed;
	public static boolean win;
	
	/**
	 * Current shot center in fixed point; reset to the launcher at pixel (88,192) before each shot
	 * and after selectBub's simulation.
	 */
	private static int Bx=88*R;						//炮头的位置（球心）
	private static int By=192*R;
	private static int stepx=0;
	private static int stepy=0;
	/**
	 * Aim in 3-degree steps, -25..25; negative aims left.
	 */
	private static int AngleNum=0;		//0代表竖直方向
	public static int score=0;		//积分
	/**
	 * Shots since the last ceiling drop; reaching PRESS_COUNT lowers the ceiling, 8 and 9 trigger
	 * warnings.
	 */
	private static int BubCount=0;
	private static int ColorCount=0;//现存泡泡的颜色数
	/**
	 * Fixed-point ceiling line, BH*(1+pressLine) pixels; a shot at or above it sticks.
	 */
	private static int minUP=MINBY;					
	private static int pressLine=0;
	static int elfNum;
	/**
	 * Its bits decide, per pair of missions 2..25, whether the pair is played swapped.
	 */
	static int missRand;
	public static int tick=0;

	
	/**
	 * Scratch marks for flood fills: 0 unseen, 1 in the set being collected, 2 visited but not
	 * matching; initSign clears it before each use.
	 */
	private static int[][] Sign=new int[BUB_ROW][BUB_COL];
	/**
	 * Four ints per burst frame: source x, source y, width, height, for frames 0..3.
	 */
	private static int[] BE={3,12,28,28,35,11,29,27,66,0,40,40,112,0,42,47};	
	/**
	 * Indexed by bubble color code; selectBub sets an entry for each color it may offer.
	 */
	private static boolean[] BC=new boolean[BUB_COL];	//各颜色是否可选

	
	static final int eH=20;
	/**
	 * Elf sheet frames 0..6: x offsets and widths within a row of height eH; each elf color has
	 * its own row.
	 */
	static final int[] eL={0,20,42,60,80,100,120};
	static final int[] eW={20,22,18,20,20,20,20};
	/**
	 * Burst and falling sprites still alive; Explode first sets Etotal to the match size, and each
	 * delSpr decrements, so BUB_EXPLODE ends when both reach 0.
	 */
	private static int Etotal=1;
	private static int Ftotal=0;
	/**
	 * Row being grayed out during the lose animation, moving upward; -1 ends it.
	 */
	private static int EndRow=BUB_ROW-1;
	/**
	 * Slot 0 is never created or used; loops start at index 1, and saveSpr keeps only slots
	 * 1..ELF_NUM.
	 */
	private static Spr[] allSpr=new Spr[SPR_NUM];
	private static boolean[] sprAlive=new boolean[SPR_NUM];//某精灵数组下标所对应的精灵是否存活(为后面精灵编号浪费空间)
	/**
	 * newBub is the color shown at the root, moveBub the color loaded in the launcher or in
	 * flight; ChangeBub moves one into the other.
	 */
	private static int newBub;
	private static int moveBub;
	/**
	 * Neighbor offsets as (dx, dy) pairs, 14 ints for even rows then 14 for odd rows, chosen by
	 * 14*(row&1); pair 0 is the cell itself and pairs 1..6 are the six hex neighbors, whose
	 * diagonals lean left on even rows and right on odd rows.
	 */
	private static int[] NB={			//邻居表格
		0,0,-1,0,1,0,0,-1,0,1,-1,-1,-1,1,
		0,0,-1,0,1,0,0,-1,0,1,1,-1,1,1
	};
	static final int EXP_LIFE=4;
	public static final int PRESS_COUNT=10;
	/**
	 * Bonus indexed by pieces removed minus 3; each piece beyond 10 adds 15 more.
	 */
	static final int[] scoAdj={2, 4, 6, 10, 16, 22, 30, 40};
	/**
	 * Grid cell (x column, y row) where the flying bubble settles.
	 */
	private static Geom.Pt park=new Geom.Pt();
	/**
	 * Per-row bitmask, built by scan, of empty cells touching a bubble; one extra row covers r2g
	 * results just below the grid.
	 */
	private static int[] nearBub=new int[BUB_ROW+1];

	public static final int TOP_SCO_SIZE=5;
	public static final int NAME_SIZE=12;
	public static char[][] scoName=new char[TOP_SCO_SIZE][NAME_SIZE];
	public static int[] topSco=new int[TOP_SCO_SIZE];
	public static int[] topMiss=new int[TOP_SCO_SIZE];

	/**
	 * Creates the sprite pool once and records each Spr's own slot in subs so delSpr can free it.
	 */
	public static void initApp(){
		initRec();
		for(int i=1;i<SPR_NUM;i++){
			allSpr[i]=new Spr();
			allSpr[i].subs=i;
		}				
	}		
    /**
     * Scans the Gs dirty grid row by row, finds each run of consecutive dirty units, clips to that
     * run and redraws the background; the image holds variants side by side, so kind selects one
     * by shifting it left kind screen widths.
     */
    public static void paintBg(Image img,int kind){
		    int UNIT = Gs.G_S;
        int rows=(Gl.sh+UNIT-1)/UNIT;
        int cols=(Gl.sw+UNIT-1)/UNIT;
        for(int row=0; row<rows; row++){
            if (Gs.isRowClean(row)) continue;     //若该行整行不脏就继续
            int y=row*UNIT;
            int col=0;
            while(col<cols){		//若该单位dirt标记为true, 则重画该单位，反之不画    								
                // Skip clean units, then extend over the dirty run so one drawImage covers it.
                for(; col<cols && !Gs.isDirty(col,row); col++);
                if (col>=cols) break;
                int x=col*UNIT;
                for(; col<cols && Gs.isDirty(col,row); col++);
                Gs.graphics.setClip(x,y,col*UNIT-x,UNIT);  
                Gs.graphics.drawImage(img,-Gl.sw*kind,0,Graphics.LEFT|Graphics.TOP); 
            }
        }		
    }
		/**
		 * Unknown characters become an empty cell.
		 */
		private static int getChKind(char ch){
			for(int i=0;i<=ELF_END;i++) if(ch==sprChar[i]) return i;
			return SPR_NULL;
		}		
		/**
		 * Clears the board and reads 9 rows from the level's DATA section; the bottom row always
		 * starts empty, and elves on creation raise elfNum.
		 */
		private static void loadMiss(){
			int h,k,kind;
			for(h=0;h<BUB_ROW;h++) for(k=0;k<BUB_COL;k++) {
				map[h][k]=SPR_NULL;
				elfSubs[h][k]=0;
			}
			Gl.Pgt mpgt=new Gl.Pgt("/res/"+pgtName[realMiss]+".pgt","Bub");
			if(mpgt.gotoKey("BubDiff")) bDiff=mpgt.getIntValue();
			else bDiff=0;
			if(mpgt.gotoKey("ElfDiff")) eDiff=mpgt.getIntValue();
			else eDiff=0;
			mpgt.gotoKey("DATA");
			
//Load Missions
			for(h=0;h<BUB_ROW-1;h++){
				// Each line alternates cell characters with spacers; odd rows start one character
				// in and have 7 cells.
				mpgt.gotoNext();
				char[] cLine=mpgt.getLine().toCharArray();
				for(k=0;k<BUB_COL-(h%2);k++){
					map[h][k]=kind=getChKind(cLine[k*2+h%2]);
					// An elf character becomes its bubble color plus an elf sprite recorded in
					// elfSubs.
					if(kind>=ELF_NULL){
						map[h][k]=kind-ELF_NULL+BLUE_BUB;
						elfSubs[h][k]= Spr.newSpr(kind,h,k).subs;
				   	}
				}
		    }
		}
		/**
		 * Only a new game at mission 0 resets score and draws missRand; RESUME_GAME keeps the
		 * fields restored by load(2) and only recomputes the ceiling.
		 */
		public static void setGame(int miss,int status){
			curMiss=miss;
			if(status==NEW_GAME){
				if(curMiss==0){
					score=0;				
					missRand=Gl.getRand();
				}	
			}
			int mission=curMiss;
			if(mission>=2&&mission<=25){
				//按missRand的对应位决定两关的先后
				int flip=missRand>>(mission-2)/2&1;
				// The flip bit swaps the mission with its pair partner; with bit 1 of missRand
				// set, mission 5 ((5-2)/2 = 1) becomes 4.
				mission=mission/2*2+mission%2^flip;
			}						
			realMiss=mission;
			BgKind=0;
			
			failed=false;
			win=false;
			slow=false;
			dummy=false;			
			Bx=88*R;
			By=192*R;
			changeUP=false;
			hitElf=false;
			
			switch(status){
				case NEW_GAME:
					clearSpr();
					elfNum=0;
					AngleNum=0;
				    BubCount=0;			
					pressLine=0;
					minUP=BH*R+BH*pressLine*R;					
					loadMiss();
					gmState=GS_STAND;
					gmDate=0;					
					tick=0;
					moveBub=SPR_NULL;
					// Picks the first color before save(2) stores the fresh game state.
					newBub=selectBub();
					save(2);
					break;
				case RESUME_GAME:
					minUP=BH*R+BH*pressLine*R;			
				 	break;
			}
		}
		
		/**
		 * One game tick: handle the current state, then the ceiling press, then every live sprite,
		 * then the jump flags the sprites raised, then advance gmDate and tick.
		 */
		public static void hbGame(){
			switch(gmState){
				case GS_STAND:
					// gmDate 2 is the first standing tick after elves had their turn at gmDate 1,
					// so the next bubble is loaded only then.
					if(gmDate==2) ChangeBub();//出现泡泡速度
					// From tick 195 the launcher shakes, and autoShoot fires at 270 if the player
					// has not.
					if(gmDate>=NO_VOICE_T&&gmDate<=MAX_WAIT_T) {
						shake();
						autoShoot();
					}
					break;
				case BUB_FLY:
					Gs.dirtyScr((Bx+R/2)/R-BR,(By+R/2)/R-BR,BW,BW);
					judge();
					break;
				case BUB_EXPLODE:
					// Waits until every burst and falling sprite has removed itself before
					// checking for a win.
					if(Etotal==0&&Ftotal==0) {
						isWin();
						if(gmState!=BUB_WIN){
							++BubCount;
							gmState=GS_STAND;
							gmDate=0;
						}	
					}
					break;
				case BUB_LOSE:
					if(gmDate==1) Gl.playSnd(6);
					// EndScr grays one row per tick; once past the top row the game is over.
					if(EndRow==-1) {
						gmState=0; 
						failed=true;
					}
					else EndScr();
					break;
				case BUB_WIN:
					if(gmDate==1){
						Gl.playSnd(5);//胜利后的音
					}	
					win=true;
					break;
			}
		  	// Runs at gmDate 0, the tick a shot settles, so the new ceiling applies before elves
		  	// act.
		  	if(BubCount==PRESS_COUNT) {
				changeUP=false;
				if(gmDate==0){
					// Restarting the counter higher leaves fewer shots until the next drop; with
					// ColorCount 4, eDiff 1 and elfNum 8 it becomes 10-(4+3+1) = 2, giving 8 more
					// shots.
					BubCount=PRESS_COUNT-(ColorCount+3+eDiff*elfNum/BUB_COL);//时间加快
					if(BubCount<0) BubCount=0;
					pressLine++;
					minUP=R*(BH+BH*pressLine);
					int i;
					// Bubbles move down through pressLine in g2r, but elves hold pixel positions,
					// so they are shifted one row height here.
					for(i = 1; i <= ELF_NUM; i++) {
						if (!sprAlive[i]) continue;
						else if(allSpr[i].kind<=RED_ELF) allSpr[i].y+=BH*R;
					}
					isLose();
					Gs.dirtyScr();
				}	
			}
			else if(BubCount>=BUB_END) {
				// The warning blink uses a faster period at 9 shots than at 8.
				if(gmDate==0&&gmState==GS_STAND) {//闹时钟
					Gs.dirtyScr(30,187,19,20);
					Gl.playSnd(7);
				}	
				if(BubCount==8) {
					changeUP=tick%4<2;
				}	
				else if(BubCount==9) changeUP = tick%2<1;
				else changeUP = false;
			}
			elfJump=false;
			endJump=false;
			for(int i=1;i<SPR_NUM;i++){
				if(!sprAlive[i]) continue;
				else allSpr[i].hb();
			}
			// Any elf starting a jump pauses play in GS_JUMP; when one lands, gmDate 1 becomes 2
			// below, so the next tick reloads without repeating the elves' gmDate 1 countdown.
			if(elfJump) gmState=GS_JUMP;
			if(endJump) {gmState=GS_STAND;gmDate=1;}
	    	gmDate++;
	    	tick++;
		}
		/**
		 * Layers from back to front; elves are drawn in paintMap, and only burst and falling
		 * sprites in the loop below.
		 */
		public static void paintGame(){
			paintBg(BubScr.BubBgImage,BgKind);
			paintPointer();
			paintRootBub();			
			paintScore();
			paintDown();
			paintMap();
			drawRemain();
			for(int i=1;i<SPR_NUM;i++){
				if(sprAlive[i]&&allSpr[i].kind>RED_ELF) allSpr[i].paint();
			}				
			switch(gmState){
				case GS_STAND:
				case BUB_FLY:
					paintMoveBub();	//运动时的泡泡
					break;
			}
			Gs.graphics.setClip(0,0,Gl.sw,Gl.sh);
		}
		private static void initSign(){
			int h,k;
			for(h=0;h<BUB_ROW;h++) for(k=0;k<BUB_COL;k++) Sign[h][k]=0;
		}
		private static void clearSpr(){
			for(int i=1;i<SPR_NUM;i++) {
				sprAlive[i]=false;
			}
		}

		/**
		 * Returns false on a wall bounce without moving y that step, which ends judge's sub-steps
		 * for the tick; at MAXBX 80896, x 81000 mirrors to 80792 and stepx flips sign.
		 */
		private static boolean calnext(){
			Bx+=stepx;
			if(Bx>MAXBX) {
				Gl.playSnd(1);
				Bx=MAXBX+(MAXBX-Bx);
				stepx=-stepx;
				return false;
			}
			else if(Bx<MINBX) {
				Gl.playSnd(1);
				Bx=MINBX+(MINBX-Bx);
				stepx=-stepx;
				return false;
			}
			else By-=stepy;	
			return true;
		}
		
		/**
		 * With 3 bursts and 2 drops, change 2 adds 6; with 12 pieces, change 9 is capped to 7 and
		 * 2 extra pieces give 40+30 = 70; the total is capped at 9999 for the four-digit display.
		 */
		private static void scoreAdd(){
			int change = Etotal+Ftotal-3;
			int sco_num = 0;
			if(change > scoAdj.length-1){
				sco_num = change-(scoAdj.length-1);
				change=scoAdj.length-1;
			}
			score+=scoAdj[change]+sco_num*15;
			if(score>9999) score=9999;
			dirtyScore();
		}
		
		/**
		 * Row = floor((y/512 - 9)/18) - pressLine, then column after subtracting 8 pixels, plus 10
		 * on odd rows; the cell center g2r(2,3) = (78,54) pixels maps back to row 2, column 3.
		 */
		private static Geom.Pt r2g(int x,int y){	//将泡泡精度坐标转换为表格坐标
			Geom.Pt rel=new Geom.Pt();
			rel.y=(y-(BH/2)*R)/BH>>9;
			rel.y-=pressLine;
			rel.x=(x-(UPW+BR*(rel.y%2)<<9))/BW>>9;
			return rel;
		}
		
			/**
			 * Center of cell (row h, column k) in fixed point; odd rows sit BR pixels to the
			 * right, and pressLine moves every row down.
			 */
			private static Geom.Pt g2r(int h,int k){			//表格坐标 转 精度坐标
			Geom.Pt rc=new Geom.Pt();
			rc.y=(h+pressLine)*BH+BH<<9;
			rc.x=SW+BW*k+BR*(h&1)<<9;
			return rc;
		}
		 
		private static Geom.Pt g2p(int h,int k){			//表格坐标 转 显示坐标
			Geom.Pt rc=new Geom.Pt();
			rc.y=(h+pressLine)*BH+BH;
			rc.x=SW+BW*k+BR*(h&1);
			return rc;
		}
		/**
		 * Rounds to the nearest pixel: 1000 becomes (1000+256)>>9 = 2.
		 */
		private static int br2p(int br){
		 	br+=R/2;
		 	br>>=9;
		 	return br;
		}		
		/**
		 * A landing takes two sub-steps: the first snaps the bubble halfway toward the nearest
		 * free cell and sets slow; the next places it in the map, resolves matches and drops, and
		 * chooses the next state.
		 */
		private static void judge(){
			for(int i=1;i<=STEP_PER_TICK;i++){
				// hitElf suppresses the bump sound because beHit already played one.
				if(slow) {
					slow=false;
					map[park.y][park.x]=moveBub;
					Explode(park);//消泡泡
					moveBub=SPR_NULL;
					Drop();//掉泡泡
					if(gmState==BUB_EXPLODE) {
						scoreAdd();
					}
					else {
						if(isLose()) return; 
						BubCount++;
						gmState=GS_STAND;
						gmDate=0;
						if(!hitElf) Gl.playSnd(1);
					}
					hitElf=false;
					return;
				}
				else{
					// Touching the ceiling line or a bubble within 18 pixels stops the flight.
					if(By>minUP&&!BubCollide()){//是否和边界和泡泡相撞
						if(!calnext()) return;
					}
					else{
						park = getNrPos(Bx,By);	//当泡泡的另一边与泡泡相撞或者是泡泡碰到上方边界
						Geom.Pt ret = g2r(park.y,park.x);//则泡泡命中地图上的哪个格子 
						Bx+=(ret.x-Bx)>>1;//adjust the position
						By+=(ret.y-By)>>1;
						slow=true;	
						return;					
					}	
				}
			}
		}
		
		/**
		 * Losing means any bubble in the lowest row still below the ceiling; with pressLine 2 that
		 * is row 7, which EndRow starts the gray-out from.
		 */
		private static boolean isLose(){
			int k;
			for(k=0;k<BUB_COL;k++){
				if(map[BUB_ROW-1-pressLine][k]>0) {
					gmState=BUB_LOSE;
					EndRow = BUB_ROW-pressLine-1;
					gmDate=0;
					Gs.dirtyScr(34,191,11,15);
					BubCount=0;
					return true;					
				}
			}
			return false;
		}
		/**
		 * Win when every row above the lowest live row is empty.
		 */
		private static boolean isWin(){
			int i,k;
			for (i=0;i<BUB_ROW-1-pressLine;i++){
				for (k=0; k<BUB_COL-(i&1);k++){
					if(map[i][k]!=0) return false;
				}	
			}
			gmState=BUB_WIN;
			gmDate=0;
			Gs.dirtyScr(34,191,11,15);
			BubCount=0;
			return true;
		}
		
		/**
		 * Chooses the next shot color from colors reachable by a simulated shot at each of the 51
		 * angles, or with probability bDiff*10 percent from every color on the board; Bx and By
		 * are reused by the simulation and restored at the end.
		 */
		private static int selectBub(){//泡泡静止不动时候生成新泡泡
			int count=0,i,k;
			int sel=1;
			Geom.Pt cpark;
			dummy=true;
			scan();
			initSign();
			for(i=0;i<BUB_COL;i++) BC[i]=false;
			// ColorCount becomes the number of distinct codes found in the live rows, then BC is
			// cleared for the real selection.
			for(i=0;i<BUB_ROW-1-pressLine;i++) {
				for(k=0;k<BUB_COL-(i&1);k++) BC[map[i][k]]=true;
			}
			ColorCount=0;
			for(i = 0; i < BUB_COL; i++){
				if(BC[i]){
					ColorCount++;
					BC[i]=false;
				}	
			}
			if((Gl.getRand())%100<bDiff*10) for(i=0;i<BUB_ROW-1-pressLine;i++){
					for(k=0;k<BUB_COL-(i&1);k++) BC[map[i][k]]=true;
			}
			else 
				for(int angle=-25;angle<=25;angle++){
					// Each angle restarts from the launcher and bounces off walls like calnext
					// until it touches a bubble or the ceiling.
					Bx=88*R;
					By=192*R;
					int dx;
					int dy;
					if (angle < 0){
						dx=SIN[-angle]*FLY_STEP;
						dy=COS[-angle]*FLY_STEP;	
					}	
					else{
						dx=SIN[angle]*FLY_STEP;
						dy=COS[angle]*FLY_STEP;						
					}	
					if(angle<0) dx=-dx;
					while(!DummyCollide()){
						if(By<=minUP) break;
						Bx+=dx;
						if (Bx>MAXBX) {
							Bx=MAXBX+(MAXBX-Bx);
							dx=-dx;
						}	
						else if(Bx<MINBX) {
							Bx=MINBX+(MINBX-Bx);
							dx=-dx;
						}	
						By-=dy;							
					}							
					// Each landing cell is examined once via Sign, and the colors of its occupied
					// neighbors become candidates.
					cpark = getNrPos(Bx,By);
					if(Sign[cpark.y][cpark.x]==1) continue;
					Sign[cpark.y][cpark.x]=1;
					int parity=14*(cpark.y&1);
					for(i=2;i<BUB_COL+6;i+=2){
						k=cpark.y+NB[i+1+parity];
						int m=cpark.x+NB[i+parity];
						if(k<0||k>BUB_ROW-1-pressLine||m<0||m>BUB_COL-1-(k&1)||Sign[k][m]==1||map[k][m]<=0) continue;
						BC[map[k][m]]=true;
						Sign[k][m]=1;
					}
				}
			for(i=1;i<BUB_COL;i++)  if(BC[i]) count++;
			// Uniform choice among candidates: with colors 2 and 5 set, count 2, a random
			// remainder 1 gives pick 2 and selects 5.
			int pick = Gl.getRand()%count+1;
			for(i=1;i<BUB_COL;i++){
				if(BC[i]) pick--;
				if(pick==0) {
					sel=i;
					break;
				}	
			}	

			dummy=false;
			Bx=88*R;
			By=192*R;
			return sel;
		}
		
		/**
		 * Beeps every 15 ticks during the wait and fires the current aim at MAX_WAIT_T.
		 */
		private static void autoShoot(){
			if(gmDate==MAX_WAIT_T) {
				BubWay(AngleNum);
				gmState=BUB_FLY;
				return;
			}
			if(gmDate%15==0) Gl.playSnd(4);
		}
		
		/**
		 * (tick%4-1)%2 cycles -1, 0, 1, 0, so the launcher jitters between x 87, 88, 89, 88.
		 */
		private static void shake(){
			Gs.dirtyScr(Bx/R-BR,By/R-BR,BW,BW);
			Bx=(88+(tick%4-1)%2)*R;
		}
		
		/**
		 * Flood-fills same-color bubbles from the placed cell; groups under 3 stay, otherwise each
		 * cell's elf is removed, scoring 50, and the cell becomes a burst sprite.
		 */
		private static void Explode(Geom.Pt src) {
			initSign();	
			Sign[src.y][src.x]=1;	
			Etotal=1;			
			findSame(moveBub,src.y, src.x);
			if(Etotal<3) return;
			int i, k;
			for(i=0;i<BUB_ROW-pressLine;i++) for(k=0;k<BUB_COL-(i&1);k++) if(Sign[i][k]==1) {
					if(elfSubs[i][k]>0) Spr.delSpr(elfSubs[i][k]);
					elfSubs[i][k]=0;	
					Spr.newSpr(map[i][k]-BUB_NULL+DES_NULL,i,k);
					map[i][k]=SPR_NULL;
			}
			gmState=BUB_EXPLODE;
			gmDate=0;
			Gl.playSnd(3);
		}
		/**
		 * Recursive fill through the six neighbors, marking matches 1 and counting them in Etotal,
		 * and non-matches 2 so they are visited once.
		 */
		private static void findSame(int kind,int i,int k){	
			int wi = 0;		
			int parity = 14*(i&1);
			for(int j=2;j<BUB_COL+BUB_ROW-4;j+=2){
				wi=j+1+parity;
				int m=i+NB[wi];
				int n=k+NB[j+parity];
				if(m<0||m>BUB_ROW-1-pressLine) continue;	
				if(n<0||n>BUB_COL-1-(m&1)) continue;
				if(Sign[m][n]<=0){
					Sign[m][n]=2;
					if(map[m][n]==kind){
						Sign[m][n]=1;
						Etotal++;
						findSame(kind,m,n);
					} 
				}
			}
		}
		/**
		 * Marks every bubble connected to row 0 through findDown, then turns each unmarked bubble
		 * into a falling sprite.
		 */
		private static void Drop(){
			int i,k;
			initSign();
			for(i=0;i<BUB_COL;i++) 
				if(map[0][i]>0&&Sign[0][i]==0){
					Sign[0][i]=1;
					findDown(0,i);
				}
			// Sweeps bottom-up; time = -Ftotal delays the n-th falling sprite n ticks, so lower
			// bubbles start falling first.
			for(i=BUB_ROW-pressLine-2;i>=1;i--) for(k=BUB_COL-(i&1)-1;k>=0;k--){	
				if(Sign[i][k]!=0||map[i][k]<=0) continue;
				int kind=map[i][k];
				map[i][k]=SPR_NULL;
				if(elfSubs[i][k]!=0){
					kind=allSpr[elfSubs[i][k]].kind;
					Spr.delSpr(elfSubs[i][k]);
					elfSubs[i][k]=0;
				}
				// An elf's own kind is used, so it falls as an elf drop sprite.
				Spr.newSpr(kind-BUB_NULL+DROP_NULL,i,k).time=-Ftotal;
				Ftotal++;
			}				
		}
		/**
		 * Like findSame but follows any occupied neighbor, regardless of color.
		 */
		private static void findDown(int i,int k){
			int wi = 0;		
			int parity = 14*(i&1);
			for(int j=2;j<BUB_COL+BUB_ROW-4;j+=2){
				wi=j+1+parity;
				int m=i+NB[wi];
				int n=k+NB[j+parity];
				if(m<0||m>BUB_ROW-1-pressLine) continue;	
				if(n<0||n>BUB_COL-1-(m&1)) continue;
				if(Sign[m][n]==1) continue;
				if(map[m][n]>0){
					Sign[m][n]=1;
					findDown(m,n);
				}
			}			
		}
		/**
		 * Builds nearBub so DummyCollide can skip distance checks in cells with no neighboring
		 * bubble.
		 */
		private static void scan(){			
			int i,k;
			int wi = 0;
			int parity=0;
			for(i=0;i<BUB_ROW+1;i++) nearBub[i]=0;
			for(i=0;i<BUB_ROW-pressLine;i++) for(k=0;k<BUB_COL-(i&1);k++){
				if(map[i][k]!=0) continue;
				parity=(i&1)*14;
				for(int j=2;j<BUB_COL+BUB_ROW-4;j+=2){
					wi=j+1+parity;
					int m=i+NB[wi];
					int n=k+NB[j+parity];
					if(m<0||m>BUB_ROW-1-pressLine) continue;	
					if(n<0||n>BUB_COL-1-(m&1)) continue;
					if(map[m][n]>0){
						nearBub[i]|=1<<(k);
						break;						
					}
				}
			}						
		}
		/**
		 * Collision test for selectBub's simulated shots: same as BubCollide but pre-filtered by
		 * nearBub and without hitting elves.
		 */
		private static boolean DummyCollide(){
			Geom.Pt rel=r2g(Bx,By);
			if((nearBub[rel.y]&(1<<rel.x))==0) return false;
			int i=0;
			int parity = 14*(rel.y&1);

			for(i=2;i<BUB_COL+BUB_ROW-4;i+=2){
				int wi=i+1+parity;
				int m=rel.y+NB[wi];
				int n=rel.x+NB[i+parity];
				if(m<0||m>BUB_ROW-1-pressLine) continue;	
				if(n<0||n>BUB_COL-1-(m&1)) continue;
				if(map[m][n]>0){
					Geom.Pt ab=g2r(m,n);
					// Squared fixed-point distance against 18 pixels squared, so bubbles stick
					// within 18 pixels of a center.
					if((ab.x-Bx)*(ab.x-Bx)+(ab.y-By)*(ab.y-By)<=(BH)*(BH)*R*R) 		
						return true;
				}
			}
			return false;
		}
		private static boolean BubCollide(){
			int wi = 0;
			Geom.Pt rel=r2g(Bx,By);
			int parity=14*(rel.y&1);

			for(int i=2;i<BUB_COL+BUB_ROW-4;i+=2){
				wi=i+1+parity;
				int m=rel.y+NB[wi];
				int n=rel.x+NB[i+parity];
				if(m<0||m>BUB_ROW-1-pressLine) continue;	
				if(n<0||n>BUB_COL-1-(m&1)) continue;
				if(map[m][n]>0){
					Geom.Pt ab=g2r(m,n);
					if((ab.x-Bx)*(ab.x-Bx)+(ab.y-By)*(ab.y-By)<=(BH)*(BH)*R*R) {
						// The flag tells beHit which side was struck: a shot left of the elf's
						// center passes true.
						if(elfSubs[m][n]>0) allSpr[elfSubs[m][n]].beHit(Bx<ab.x);
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Returns the empty cell closest to (x,y) among the cell containing it (i starts at 0) and
		 * its six neighbors, or (-1,-1) if all are filled.
		 */
		private static Geom.Pt getNrPos(int x,int y){
			Geom.Pt rel=new Geom.Pt();
			int nearDis=Integer.MAX_VALUE;
			Geom.Pt rPos=r2g(x,y);
			rel.y=-1;
			rel.x=-1;
			int wi = 0;
			int parity = 14*(rPos.y&1);
			
			for(int i=0;i<BUB_COL+BUB_ROW-4;i+=2){
				wi=i+1+parity;
				int m=rPos.y+NB[wi];
				int n=rPos.x+NB[i+parity];
				if(m>BUB_ROW-1-pressLine||m<0||n>BUB_COL-1-(m&1)||n<0) continue;
				if(map[m][n]!=0) continue;
				Geom.Pt ab=g2r(m,n);
				int dis=(ab.x-x)*(ab.x-x)+(ab.y-y)*(ab.y-y);
				if(dis<nearDis) {
					nearDis=dis;
					rel.y=m;
					rel.x=n;
				}
			}
			return rel;
		}
		/**
		 * Lists empty cells among the elf's cell and its neighbors as jump targets; when none
		 * qualify the result is one (-1,-1) entry.
		 */
		private static Geom.Pt[] getAllNrPos(int x,int y){
			Geom.Pt[] temp=new Geom.Pt[6];
			Geom.Pt rPos=r2g(x,y);
			int len = 0;
			int wi = 0;
			int parity = 14*(rPos.y&1);
			temp[0]=new Geom.Pt();
			temp[0].y=-1;
			temp[0].x=-1;
			
			for(int i=0;i<BUB_COL+BUB_ROW-4;i+=2){
				wi=i+1+parity;
				int m=rPos.y+NB[wi];
				int n=rPos.x+NB[i+parity];
				// Excludes the two lowest live rows, so elves never jump to within two rows of the
				// lose line.
				if(m>=BUB_ROW-2-pressLine||m<0||n>BUB_COL-1-(m&1)||n<0) continue;
				if(map[m][n]!=0) continue;
				temp[len] = new Geom.Pt();
				temp[len].x=n;
				temp[len].y=m;
				len++; 
			}
			if(len==0) len=1;
			Geom.Pt[] rel=new Geom.Pt[len];
			for(int i=0;i<len;i++) rel[i]=temp[i];
			return rel;
		}
		
		/**
		 * At angle 10 (30 degrees) each sub-step moves 256*4 = 1024 right (2 pixels) and 443*4 =
		 * 1772 up.
		 */
		private static void BubWay(int angle){
			Gl.playSnd(2);
			Bx=88*R;
			By=192*R;
			if (angle < 0){
				stepx=SIN[-angle]*FLY_STEP;
				stepy=COS[-angle]*FLY_STEP;	
			}	
			else{
				stepx=SIN[angle]*FLY_STEP;
				stepy=COS[angle]*FLY_STEP;						
			}	
			if(angle<0) stepx=-stepx;
		}
		/**
		 * Grays each bubble of the current row and kills its elf, then moves one row up per tick.
		 */
		private static void EndScr(){
			int i;
			for (i=BUB_COL-1;i>=0;i--){
				if(map[EndRow][i]>0) {
					map[EndRow][i]=GRAY_BUB;
					if(elfSubs[EndRow][i]>0) allSpr[elfSubs[EndRow][i]].state=SS_DEAD;
				}	
			}
			if(EndRow>=0) --EndRow;
		}
		/**
		 * Below 8 shots it restores the plain counter background; at 8 or 9 it shows the shots
		 * remaining before the drop (2 or 1) as a digit.
		 */
		private static void drawRemain(){
			if(BubCount<BUB_END){
				if(Gs.isDirty(30,187,19,20)) Gs.showFr(BubScr.BubBgImage,39,197,161,208,19,20,true);
			}
			else {
				if(Gs.isDirty(34,191,11,15)) Gs.showFr(BubScr.GameEndImg,39,198,11*(PRESS_COUNT-BubCount),0,11,15,true);
			}	
		}
		private static void dirtyDown(){
			Gs.dirtyScr(UPW,UPW+BH*pressLine,BUB_COL*BW,BH);
		}		
		/**
		 * Redrawn every frame at 8 or more shots so changeUP can alternate between two source
		 * strips.
		 */
		private static void paintDown(){
			if((BubCount >= BUB_END)||(Gs.isDirty(UPW, minUP/R-BR-4-4,BUB_COL*BW,UPW))){
				if(!changeUP)
			  		Gs.showFr(BubScr.BubBgImage,88,minUP/R-BR-4,UPW,0,BUB_COL*BW,UPW,true);
			  	else
			  		Gs.showFr(BubScr.BubBgImage,88,minUP/R-BR-4,0,208,BUB_COL*BW,UPW,true);
			}	
		}
		private static void paintScore(){
			if(Gs.isDirty(125,189,44,15))//积分
				showNumber(score, 4, 125, 189);
		}   
		private static void dirtyScore(){
			Gs.dirtyScr(125,189,44,15);
		}
		/**
		 * Prints fixed-width decimal with leading zeros from the 11x15 digit strip; 375 with 4
		 * digits shows 0, 3, 7, 5.
		 */
		private static void showNumber(int num, int digit, int x, int y){
			int digit_num = 1;
			int i,j;
			for( i=0; i<digit-1; i++) digit_num = digit_num *10;
			for( i=0; i<digit; i++)		
			{
				j=num/digit_num;
				Gs.showFr(BubScr.GameEndImg, x+i*(11)+11/2, y+15/2, j*(11), 0, 11, 15, true);
				num = num - (num/digit_num)*digit_num;
				digit_num = digit_num / 10;
			}
		}
		private static void paintRootBub(){
			paintEveryBub(newBub,17,194,false);
		}
		private static void paintMoveBub(){
		  	paintEveryBub(moveBub,br2p(Bx),br2p(By),true); 
		}
		/**
		 * Promotes the root bubble into the launcher and dirties both spots so they repaint.
		 */
		private static void ChangeBub(){
			moveBub=newBub;
			newBub=selectBub();
			Gs.dirtyScr(7,185,BW,BW);
			Gs.dirtyScr(Bx/R-BW/2,By/R-BW/2,BW,BW);
		}
		
		/**
		 * Plain bubbles first, then elves, so elves draw over nearby bubbles; in the lose state
		 * every bubble is forced to draw so the gray shows.
		 */
		private static void paintMap(){
			int i, k;
			Geom.Pt temp;
			boolean endState = gmState==BUB_LOSE;
			for(i=0;i<BUB_ROW-pressLine;i++) {
				for(k=0;k<BUB_COL-(i%2);k++){
					int j;
				    if ((j=map[i][k])== 0||elfSubs[i][k]>0) continue;
				    temp = g2r(i,k);
   					paintEveryBub(j,br2p(temp.x),br2p(temp.y),endState);
				}	
			}	
			for(i=0;i<BUB_ROW-pressLine;i++) {
				for(k=0;k<BUB_COL-(i%2);k++){
				    if (map[i][k]== 0||elfSubs[i][k]<=0) continue;
				    allSpr[elfSubs[i][k]].paint();
				}	
			}
		}
		
		/**
		 * Frame bub-1 from the 20-pixel bubble strip; must skips the dirty check.
		 */
		private static void paintEveryBub(int bub,int bx,int by,boolean must){
			if(!must&&!Gs.isDirty(bx-BW/2,by-BW/2,BW,BW)) return;
			Gs.showFr(BubScr.BubFrImage,bx,by,BW*(bub-BUB_NULL),0,BW,BW,true);
		}
		
		/**
		 * Left aims reuse right-facing frames drawn mirrored with Gs.flip; -5 uses frame 20.
		 */
		private static void paintPointer(){
		  	int k=0;
			boolean leftJump=false;
			if(AngleNum<0){
				leftJump=true;	
				k=AngleNum+25;
			}	
			else k=AngleNum;	
			if(leftJump){
				Gs.flip=true;
				if(Gs.isDirty(51,154,PW,PW)) Gs.showFr(BubScr.BubPitImage,77,181,76*k,0,PW,PW,true);
			  	Gs.flip=false;			  	
			}	
			else {
				if(Gs.isDirty(73,154,PW,PW)) Gs.showFr(BubScr.BubPitImage,99,181,76*k+22,0,PW,PW,true);
			}	
		}

	/**
	 * Aim changes dirty a 76-pixel region covering both halves of the launcher.
	 */
	public static void userAct(int user_act){
		switch(user_act){
		case Gl.ACT_LF:
			if(AngleNum>-25){
				AngleNum--;
				Gs.dirtyScr(51,154,76,PW);
			}	
			break;
		case Gl.ACT_UP:
			// UP steps the aim one notch back toward vertical.
			if(AngleNum==0) break;
			if(AngleNum>0) {
				AngleNum--;
				Gs.dirtyScr(73,154,PW,PW);
			}	
			if(AngleNum<0) {
				AngleNum++;
				Gs.dirtyScr(51,154,PW,PW);
			}	
			break;
		case Gl.ACT_RT:
			if(AngleNum<25){ 
				AngleNum++;
				Gs.dirtyScr(51,154,76,PW);
			}
			break;
		case Gl.ACT_OK:
			// Firing is allowed only from gmDate 3, after ChangeBub has loaded the bubble at
			// gmDate 2.
			if(gmState == GS_STAND&&gmDate>=3) {
				BubWay(AngleNum);
				gmState=BUB_FLY;
			}	
			break;
		case Gl.ACT_1:
			break;		
		default:
			break;
		}
}

	/**
	 * One pooled sprite; kind picks elf, burst or falling behavior in hb and paint, and x, y are
	 * fixed-point centers.
	 */
	public static class Spr{		
		public int kind;
		public int state;
		/**
		 * Elves: animation counter; bursts: frame timer; falling sprites: negative start delay,
		 * then fall speed.
		 */
		public int time;
		public int jumpCount;
		public int fr;
		public int x;
		public int y;
		/**
		 * In SS_JUMP the height above the ground; in SS_HIT the struck side, 0 or 1.
		 */
		public int z;
		public int spX;
		public int spY;		
		public int subs;
		static final int E_JUMP_WAIT=6;
		static final int HIT_DIZZY=3;
		static final int E_JUMP_STEP=8;
		/**
		 * Height per jump step over 8 steps, rising to 27 pixels and back to 0.
		 */
		static final int[] jumpZ={R*4,R*14,R*23,R*27,R*26,R*20,R*9,0};	
		static final int[] jumpFr={1,2,2,2,2,2,2,1};	
		
		/**
		 * Takes the first free slot from 1 and places the sprite at cell (h,l); elves get a random
		 * phase and 7-eDiff shots before their first jump.
		 */
		public static Spr newSpr(int k,int h,int l)
			{
			Spr spr;
			int i=1;
			for(;i<SPR_NUM;i++){
				if(!sprAlive[i]) break;
			}	
			spr=allSpr[i];
			sprAlive[i]=true;
			spr.fr=0;
			if(k<=RED_ELF) {
				spr.time=Gl.getRand()%15;
				elfNum++;
			}	
			else	spr.time=0;
			spr.kind=k;			
			Geom.Pt bPark = g2r(h,l);
			spr.x=bPark.x;
			spr.y=bPark.y;
			spr.z=0;
			spr.state=SS_NORMAL;
			spr.jumpCount=6-eDiff+1;
			return allSpr[i];
		}
		/**
		 * Writes 13 bytes per slot 1..24 plus elfNum; each coordinate is split into base-100
		 * digits so every byte stays positive, e.g. x 80896 becomes 8, 8, 96.
		 */
		public static int saveSpr(byte[] arc,int idx){
			for(int i=1;i<=ELF_NUM;i++) {
				Spr spr=allSpr[i];
				if(sprAlive[i]) arc[idx++]=1;
			 	else arc[idx++]=0;
				arc[idx++]=(byte)(spr.kind);
				arc[idx++]=(byte)(spr.x/10000);
				arc[idx++]=(byte)((spr.x/100)%100);
				arc[idx++]=(byte)(spr.x%100);
				arc[idx++]=(byte)(spr.y/10000);
				arc[idx++]=(byte)((spr.y/100)%100);
				arc[idx++]=(byte)(spr.y%100);
				arc[idx++]=(byte)(spr.z/10000);
				arc[idx++]=(byte)((spr.z/100)%100);
				arc[idx++]=(byte)(spr.z%100);
				arc[idx++]=(byte)(spr.state);
				arc[idx++]=(byte)(spr.jumpCount);
			}
			arc[idx++]=(byte)elfNum; 
			return idx;
		}
		/**
		 * Reverses saveSpr: 8*10000+8*100+96 restores 80896.
		 */
		public static int loadSpr(byte[] buf,int idx){
			clearSpr();
			for(int i=1;i<=ELF_NUM;i++) {
				Spr spr=allSpr[i];
				sprAlive[i]=(buf[idx++]!=0);
				spr.kind=buf[idx++];
				spr.x=buf[idx++]*10000+buf[idx++]*100+buf[idx++];
				spr.y=buf[idx++]*10000+buf[idx++]*100+buf[idx++];
				spr.z=buf[idx++]*10000+buf[idx++]*100+buf[idx++];
				spr.state=buf[idx++];
				spr.jumpCount=buf[idx++];
			}
			elfNum = buf[idx++];
			return idx;
		}
		
		/**
		 * Frees the slot and keeps counters in step: a removed elf lowers elfNum and scores 50, a
		 * finished burst lowers Etotal, a finished drop lowers Ftotal.
		 */
		public static void delSpr(int z){
			sprAlive[z]=false;
			int n = allSpr[z].kind;
			if(n<=RED_ELF) {elfNum--;score+=50;}
			else if(n<=DES_END&&n>=DES_NULL) --Etotal;
			else if(n<=DROP_END&&n>=DROP_NULL) --Ftotal;
		}			
		/**
		 * Stuns the elf; a jump count below 3 is raised to 4, delaying the next jump.
		 */
		public void beHit(boolean right){				
			state=SS_HIT;
			time=0;
			if(right) this.z=1;
			else this.z=0;
			if(jumpCount<HIT_DIZZY) jumpCount=4;
			Gl.playSnd(8);
			hitElf=true;
		}
		/**
		 * Per-tick update by kind; changes are repainted by dirtying the previous screen
		 * rectangle.
		 */
		public void hb(){				
			int oldFr=fr, oldX=x, oldY=y, oldZ=z;
			if(kind<=RED_ELF){
				switch(state){
					case SS_NORMAL:
						// Counts down once per settled shot; at zero the elf jumps to a random
						// free neighbor, or retries after the next shot if none is free.
						if(gmState==GS_STAND&&gmDate==1) {
							jumpCount--;
							if(jumpCount==0) {			
								Geom.Pt[] free=getAllNrPos(x,y);
								if(free[0].x==-1) jumpCount=1;								
								else {
									if(!elfJump){
										Gl.playSnd(9);
										elfJump=true;
									}						
									Geom.Pt to=free[Gl.getRand()%free.length];
									Geom.Pt from=r2g(x,y);
									Geom.Pt destPos=g2r(to.y,to.x);	
									spX=(destPos.x-x)/E_JUMP_STEP;
									spY=(destPos.y-y)/E_JUMP_STEP;
									state=SS_JUMP;
									fr=jumpFr[0];
									time=0;
									int h=kind-ELF_NULL;
									// The map is updated at once, so matching sees the elf's color
									// at its destination while the sprite is still moving.
									map[from.y][from.x]=elfGen[h][Gl.getRand()%elfGen[h].length];
									elfSubs[from.y][from.x]=0;
									map[to.y][to.x]=kind-ELF_NULL+BUB_NULL;										
									elfSubs[to.y][to.x]=subs;																	
									break;	
								}								
							} 
						} 
						// Far from jumping the elf idles with an occasional frame 5; with 1 or 2
						// shots left it fidgets.
						if(jumpCount>2) {
							if(tick%2==0){
								if(fr!=5&&Gl.getRand()%20==0) fr=5;
								else fr=0;
							}
						}
						else if(jumpCount>0){
							// With jumpCount 2, time/3 % 12 gives frames 0, 1, 2 for 3 ticks each,
							// then 27 ticks of frame 0.
							int q1=time/(jumpCount+1)%(jumpCount*5+2);
							if(q1<3) fr=q1;
							else fr=0;
							time++;
						}
						break;
					case SS_JUMP:
						// After 8 steps the elf lands with one shot fewer until its next jump than
						// at creation, and signals endJump.
						if(time>=E_JUMP_STEP) {
							state=SS_NORMAL;
							fr=0;
							time=Gl.getRand()%15;
							jumpCount=6-eDiff;
							endJump=true;
							break;
						}
						else {
							x+=spX;
							y+=spY;
							fr=jumpFr[time];
							z=jumpZ[time];
							time++;
						}
						break;
					case SS_HIT:
						fr=3+z;			//z为受击方向
						time++;
						// Ticks 1..3 show the struck-side frame, 4..6 frame 1, and tick 7 returns
						// to normal.
						if(time>HIT_DIZZY*2) {
							state=SS_NORMAL;
							fr=0;
						}
						else if(time>=HIT_DIZZY+1) fr=1;
						break;
					case SS_DEAD:
						fr=6;
						break;				
				}														
				if(oldFr!=fr||oldX!=x||y!=oldY||z!=oldZ){
					Gs.safeDirtyScr(br2p(oldX)-11,br2p(oldY-oldZ)-11,22,22);
				}
			}else if(kind<=DES_END){
				// Frames run 0, 0, 1, 2, 3, and the sprite deletes itself on the tick fr reaches
				// 4.
				Gs.safeDirtyScr(br2p(x)-BE[fr*4+2]/2,br2p(y)-BE[fr*4+3]/2,BE[fr*4+2],BE[fr*4+3]);
				fr=time-1;
				if(fr<0) fr=0;
				time++;
				if(fr>=4) {
					delSpr(subs);
				}
			} else {
				Gs.safeDirtyScr(br2p(x)-BW/2,br2p(y)-BW/2,BW,BW);
				// A zero time starts the fall at G; each tick adds time to y and then G to time,
				// so it falls 2.5, 5, 7.5 pixels and so on until pixel y 218.
				if(time==0) time=G;
				if(time<0) time++;
				else {
					if(br2p(y)<218) {
						y+=time;
						time+=G;
					}
					else {
						delSpr(subs);
					}
				}
			}
		}
		
		/**
		 * Elves are drawn lifted by z; burst frames come from BE, offset EH pixels per bubble
		 * color.
		 */
		public void paint(){
			if(kind<=RED_ELF){
				Gs.sShowFr(BubScr.ElfImg,br2p(x),br2p(y-z),eL[fr],eH*(kind-ELF_NULL),eW[fr],eH,false);//image
			}
			else if(kind<=DES_END) {
				Gs.sShowFr(BubScr.BubExpImage,br2p(x),br2p(y),BE[fr*4+0],BE[fr*4+1]+(kind-DES_NULL)*EH,BE[fr*4+2],BE[fr*4+3],true);
			}	
			else if (kind<DROP_ELF_NULL) Gs.sShowFr(BubScr.BubFrImage,br2p(x),br2p(y),BW*(kind-DROP_NULL),0,BW,BW,true);
			else {
				int k=kind-DROP_ELF_NULL;
				Gs.sShowFr(BubScr.ElfImg,br2p(x),br2p(y),eL[2],eH*k,eW[2],eH,true);
			}
		}		
	}
	
	/**
	 * Index 1 holds volume, 2 the game in progress, 3 the score table; index 0 is unused.
	 */
	private static String[] recName={
		"",
		"set",
		"game",
		"score"
	};
	/**
	 * Record 2: map and elfSubs pairs (160), 16 header bytes, 3 mission bytes and 313 sprite
	 * bytes; record 3: per entry 12 two-byte chars, 2 score bytes, 1 mission byte.
	 */
	private static int[] recSize={
		0,
		1,								//recName[1]
		BUB_ROW*BUB_COL*2+16+3+(ELF_NUM*13+1),		//recName[2]
		TOP_SCO_SIZE*(NAME_SIZE*2+2+1)	//recName[3]
	};
	
	/**
	 *	Load from the database 
	 * @param nId 
	 */
	public static boolean load(int nId){
		// Reads the first existing record of the named store, failing if its size differs from
		// recSize, and unpacks fields in the order save wrote them.
		RecordStore rs = null;
		byte buf[] = new byte[recSize[nId]];
		try  {
			rs = RecordStore.openRecordStore(recName[nId],false);
			int max=rs.getNextRecordID();
			// RMS record IDs start at 1, so ID 0 throws InvalidRecordIDException and is skipped.
			for(int i=0; i<max; i++){
				try{
					if(rs.getRecordSize(i)!=recSize[nId]) { rs.closeRecordStore(); return false; }
					rs.getRecord( i,buf,0);
					break;
				}catch(InvalidRecordIDException e ){
				}
			}
			switch(nId){
			case 1:								//recName[1]
					Gl.vol=buf[0];
					break;
			case 2:						//recName[2]
			 		int arc=0,h,k;
					BubCount=buf[arc++];
					AngleNum=buf[arc++];
					pressLine=buf[arc++];
					newBub=buf[arc++];
					moveBub=buf[arc++];
					gmState=buf[arc++];
					// Multi-byte values are base-100 digits, most significant first, mirroring
					// save.
					gmDate=buf[arc++]*100+buf[arc++];
					tick=buf[arc++]*100*100+buf[arc++]*100+buf[arc++];
					score=buf[arc++]*100+buf[arc++];
					missRand=buf[arc++]*100*100+buf[arc++]*100+buf[arc++];
					for(h=0;h<BUB_ROW;h++) for(k=0;k<BUB_COL;k++){
						map[h][k]=buf[arc++];
						elfSubs[h][k]=buf[arc++];
					}
					curMiss=buf[arc++];
					bDiff=buf[arc++];
					eDiff=buf[arc++];					
					arc= Spr.loadSpr(buf,arc);
					// Capping gmDate at 195 leaves a resumed game the full 75 ticks before
					// autoShoot fires at 270.
					if(gmDate>NO_VOICE_T) gmDate=NO_VOICE_T;
					break;
			case 3:						//recName[3]
			 		arc=0;
					for(int i=0;i<TOP_SCO_SIZE;i++){
						Gl.by2ch(buf, arc, scoName[i], 0, NAME_SIZE);
						arc+=NAME_SIZE*2;
						// The score is stored low pair first: 7992 is saved as 92, 79.
						topSco[i]=buf[arc]+buf[arc+1]*100;
						arc+=2;
						topMiss[i]=buf[arc];
						arc++;
					}
					break;
			default:
			return false;
			}
		}catch(RecordStoreException e){
			try { if(rs!=null) rs.closeRecordStore(); } catch(RecordStoreException e2) {}
			return false;
		}
		try  {
			if(rs!=null) rs.closeRecordStore();
		}
		catch(RecordStoreException e) {}				
		rs = null;
		buf=null;
		System.gc();
		return true;
	}
	/**
	 * Save to the database
	 * @param nId
	 */
	public static void save(int nId){
		// Creates the record zero-filled when none of the right size exists, packs the fields,
		// then overwrites each record with the right size, stopping at the first with a different
		// size; errors are ignored.
		RecordStore rs = null;
		byte buf[] = new byte[recSize[nId]];
		try{
			if(!canResume(nId)){			
				rs = RecordStore.openRecordStore(recName[nId],true);
				rs.addRecord(buf,0,recSize[nId]);
			} else{
				rs = RecordStore.openRecordStore(recName[nId],false);
			} 
			switch(nId){
			case 1:								//recName[1]
					buf[0]=(byte)Gl.vol;
					break;
			case 2:						//recName[2]
					int arc=0,h,k;
					buf[arc++]=(byte)(BubCount);
					buf[arc++]=(byte)(AngleNum);
					buf[arc++]=(byte)(pressLine);
					buf[arc++]=(byte)(newBub);
					buf[arc++]=(byte)(moveBub);
					buf[arc++]=(byte)(gmState);
					buf[arc++]=(byte)(gmDate/100);
					buf[arc++]=(byte)(gmDate%100);
					buf[arc++]=(byte)(tick/10000);
					buf[arc++]=(byte)((tick/100)%100);
					buf[arc++]=(byte)(tick%100);
					buf[arc++]=(byte)(score/100);
					buf[arc++]=(byte)(score%100);
					buf[arc++]=(byte)(missRand/10000);
					buf[arc++]=(byte)((missRand/100)%100);
					buf[arc++]=(byte)(missRand%100);
					for(h=0;h<BUB_ROW;h++) for(k=0;k<BUB_COL;k++){
						buf[arc++]=(byte)(map[h][k]);
						buf[arc++]=(byte)(elfSubs[h][k]);
					}
					buf[arc++]=(byte)(curMiss);
					buf[arc++]=(byte)(bDiff);
					buf[arc++]=(byte)(eDiff);
					arc= Spr.saveSpr(buf,arc);
					break;
			case 3:						//recName[3]	
					arc=0;
					for(int i=0;i<TOP_SCO_SIZE;i++){
						Gl.ch2by(scoName[i], 0, buf, arc, NAME_SIZE);
						arc+=NAME_SIZE*2;
						buf[arc++]=(byte)(topSco[i]%100);
						buf[arc++]=(byte)(topSco[i]/100);
						buf[arc++]=(byte)topMiss[i];
					}
					break;
			default:
			return;
			}
			int max=rs.getNextRecordID();
			for(int i=0; i<max; i++){
				try{
					if(rs.getRecordSize(i)!=recSize[nId]) break;
					rs.setRecord(i, buf, 0, recSize[nId]);
				}catch(InvalidRecordIDException e){
				} 
			}
		 }catch( RecordStoreException e  ) { }
		try  {
			if(rs!=null)  rs.closeRecordStore();
		}
		catch(RecordStoreException e) {
		}
		rs = null;
		buf=null;
		System.gc();
	} 

	/**
	 * True only if the store exists and has a record of exactly the expected size.
	 */
	public static boolean canResume(int nId){	
		boolean got = false;
		RecordStore rs = null;
		try{
		 	rs	= RecordStore.openRecordStore(recName[nId],false);
		 	int max=rs.getNextRecordID();
		 	for(int i=0;i<max;i++){
		 		try{
		 			got=(rs.getRecordSize(i)==recSize[nId]);
		 			if(got){
		 				break;
	 				}
	 		   }catch(InvalidRecordIDException e){
	 			} catch( RecordStoreException e ) {
	 			}
	 	   }
		}catch( RecordStoreException e ) { }
		try  {
			if(rs!=null) rs.closeRecordStore();
		}
		catch(RecordStoreException e) {
		}		
		rs = null;
		return (got);
	}
	/**
	 * Loads the score table, or seeds five default entries, space-padded to NAME_SIZE, and stores
	 * them.
	 */
	private static void initRec(){
		 if (canResume(3)) load(3);
		 else{
		 	String[] name={
		 		"Leader","Tarn","Oswin","Pell","Dace"
		 	};
		 	int[] sc={7992,6323,4760,3510,1656};
		 	int[] me={25,19,15,10,6};
		 	for(int i=0;i<TOP_SCO_SIZE;i++) {
		 		int k=name[i].length();
		 		for (int j=0;j<k;j++)
		 			scoName[i][j]=name[i].charAt(j);
		 		for (int j=k;j<NAME_SIZE;j++)
		 			scoName[i][j]=' ';
	 			topSco[i]=sc[i];
	 			topMiss[i]=me[i];
	 		}	
		 	save(3);
		 }
	}
	/**
	 * Rank of sco: entries strictly higher stay ahead, so a tie ranks above the old entry; 5000
	 * against 7992, 6323, 4760 gives 2, and 5 means off the table.
	 */
	public static int getScoNo(int sco){
		int i=0;
		while(i < TOP_SCO_SIZE && sco < topSco[i]) i++;
		return i;
	}
	/**
	 * Expects a rank below TOP_SCO_SIZE and a name of at least NAME_SIZE chars; lower entries
	 * shift down one and the last is dropped.
	 */
	public static void insertSco(char[] name, int sco, int miss){
		int i = getScoNo(sco);
		for(int k = TOP_SCO_SIZE-1; k > i; k--) {
			topSco[k] = topSco[k-1];
			topMiss[k] = topMiss[k-1];
			for(int j = 0; j < NAME_SIZE; j++)
				scoName[k][j] = scoName[k-1][j];	
		}
		topSco[i] = sco;
		topMiss[i] = miss;
		System.arraycopy(name, 0, scoName[i], 0, NAME_SIZE);
	}
}
