/*
 * Persists a solitaire game's settings, board, scores and sound flag into a MIDP record store of
 * five fixed records, packing static fields into byte arrays by hand. initSaveStore must run
 * first: it allocates the buffers, opens the store and, on an empty store, creates records 1 to 5
 * in a fixed order so that their ids match the numbers used later. saveGame and loadGame take a
 * bitmask that selects record groups, and they walk the fields in the same order with one running
 * offset. autoSave calls saveGame periodically during play. Ints are stored as four little-endian
 * bytes; every other value takes one byte.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so the storage methods read and write the board and settings without an
 * instance, and every field is shared with the code that drives the game.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	public static boolean sound = true;
	public static int displayMode = 0;
	/**
	 * Saved inverted: a false entry is written as 1, so an all-zero record loads back as all true.
	 */
	public static boolean[] bonusaccessed0 = new boolean[4];
	public static int level;
	public static int bonus;
	public static int rank = 0;
	public static boolean gameOver;
	public static boolean gameover;
	public static boolean redrawNeeded;
	public static boolean keyLocked;
	public static int gameType;
	public static boolean[] autoFlipMe;
	public static boolean[] unlockaccessed;
	public static int[] scores;
	public static int[] scorest;
	public static int[] scores1;
	public static int cycleStep;
	public static int state;
	public static int[][] wingames;
	public static int frames;
	public static int wingamecards;
	public static int[] foundationIndex;
	public static int[] tableauStacksIndex;
	public static int[][] freecell;
	public static int[][] stockStack;
	/**
	 * Indexed by pile, then position, then a two-slot card entry; slot 1 is stored before slot 0,
	 * and loading reads them in that same order.
	 */
	public static int[][][] tableau;
	public static int tableauCount;
	public static int[][][] foundation;
	public static int[] tableauSpecialCardData;
	public static int[] spiderHHHData;
	public static int frames2;
	public static int outerLoop1;
	public static int[] tableauSpecialCardTempHHHData;
	public static int stockIndex;
	public static int stockStackLimit;
	public static int winWhenThisReaches;
	public static int menuSelection;
	public static int timerCycle;
	public static int hintFrameNumbers;
	public static int innerLoop1;
	public static int tableauIndex;
	public static int frameNumbers;
	public static int cardHeight;
	public static int foundationIndex1;
	public static int stackIndex;
	public static int bonustime;
	public static int gamecounter;
	public static int comboLevel;
	public static int options;
	public static boolean bonusaccessed;
	public static boolean automovesaccessed;
	public static int gamestartflashinstate;

		//RMS store for the game and app data
		public static RecordStore rs;
		private static final String FILENAME = "PlatinumSolitaire.sav";

		/**
		 * Each buffer mirrors one record: appData is record 1 (21 of its 22 bytes used), gameData
		 * is record 2, gameDataTemp is record 3 with the same layout, appDataTemp is record 4 for
		 * scores, and systemData is record 5 for sound.
		 */
		public static byte[] appData;
		public static byte[] appDataTemp;
		public static byte[] gameData;
		public static byte[] gameDataTemp;
		public static byte[] systemData;

	//Counter value at the last auto save
	public static int lastSaveStatus;

	//Initialize RMS file
	public static final void initSaveStore(){


		appData = new byte[22];
		appDataTemp = new byte[52];
		gameData = new byte[603];
		gameDataTemp = new byte[gameData.length];
		systemData = new byte[1];

		try{ 
			// Passing true creates the store when it is absent. A failure here is swallowed and
			// leaves rs null, so the later record calls throw inside their own try blocks and are
			// ignored.
			rs = RecordStore.openRecordStore(FILENAME , true);
			//On the first run create all records
			if (rs.getNumRecords()==0){				
				// Records are added in the order options, game, auto-save, scores, sound; in a new
				// store they get ids 1 to 5, which every later setRecord and getRecord depends on.
				rs.addRecord(appData, 0, appData.length);
				for (int i = 0; i < appData.length; i++)
					appData[i] = 0;
				// First-run defaults follow the saveGame layout: byte 0 is options, bytes 1 to 4
				// are bonustime (so it starts at 100), and byte 8 is the first unlockaccessed
				// flag.
				appData[0] = 121;
				appData[1] = 100;
				appData[8] = 1;
					rs.setRecord(1, appData, 0, appData.length);
				rs.addRecord(gameData, 0, gameData.length);
				rs.setRecord(2, gameData, 0, gameData.length);
				rs.addRecord(gameDataTemp, 0, gameDataTemp.length);
				rs.setRecord(3, gameDataTemp, 0, gameDataTemp.length);
				rs.addRecord(appDataTemp, 0, appDataTemp.length);
				for (int i = 0; i < appDataTemp.length; i++)
					appDataTemp[i] = 0;
				rs.setRecord(4, appDataTemp, 0, appDataTemp.length);
				// Only the in-memory flags change; the record keeps zeros, which loadGame turns
				// into true because this array is stored inverted.
				for(int i=0;i<4;i++)
					bonusaccessed0[i]=true;
				rs.addRecord(systemData, 0, systemData.length);
				systemData[0]=1;
				rs.setRecord(5, systemData, 0, systemData.length);
			}
			
			
		}catch(Exception e){

		}
	}

	//Save the parts selected by the status bits
	public static final void saveGame(int status){
		// This checks gameOver, a separate field from gameover, which is itself written into the
		// game record.
		if(gameOver==true)
			return;
		// counter is shared by the option, game and auto-save blocks and is not reset between
		// them. With bit 1 set, the game data starts at offset 21 of its record, and with bits 4
		// and 8 both set, record 3 starts where record 2 ended. loadGame must get the same bit
		// combination to find the fields at the same offsets.
		int counter=0;
		//Option Data
		if((status &1)!=0){
			// A bonustime under 10 while bonusaccessed is false is saved as 100; for example, 5 is
			// written as bytes 100, 0, 0, 0, and the in-memory value stays 5.
			long t=bonustime;
			if(bonustime<10 && bonusaccessed==false)
				t=100;
		
			appData[counter++]=(byte)options;

			// Low byte first: each pass stores the lowest byte of t and then shifts t right by
			// eight.
			for(int i=0;i<4;i++){
				appData[counter++]=(byte)(t&0XFF);
				t>>=8;
			}
			appData[counter++]=(byte)bonus;
			appData[counter++]=(bonusaccessed==true)?(byte)1:(byte)0;
			appData[counter++]=(automovesaccessed==true)?(byte)1:(byte)0;
			for(int i=0;i<4;i++)
				appData[counter++]=(unlockaccessed[i]==true)?(byte)1:(byte)0;

			appData[counter++]=(byte)rank;

			for(int i=0;i<4;i++)
				appData[counter++]=(autoFlipMe[i]==true)?(byte)1:(byte)0;
			for(int i=0;i<4;i++)
				appData[counter++]=(bonusaccessed0[i]==false)?(byte)1:(byte)0;
			
			try{
				// A failed write is ignored, and the in-memory fields stay as they are.
				rs.setRecord(1, appData, 0, appData.length);
			}catch(Exception e){

			}
		}
		
		//Game Data
		if((status & 4)!=0){
			
			// Each value below is cast to one byte, and loadGame sign-extends it with a (byte)
			// cast, so a value round-trips only if it lies within -128 to 127.
			gameData[counter++] = (byte)gameType;
			gameData[counter++] = (byte)level;
			gameData[counter++] = (byte)comboLevel;

			// Each pile is written as its length followed by two bytes per card, so pile sizes
			// vary with the deal and only the count of piles must match on loading.
			for(int i=0;i<tableauCount;i++){
				gameData[counter++] = (byte)tableauStacksIndex[i];
				for(int j=0;j<tableauStacksIndex[i];j++){
					gameData[counter++] = (byte)tableau[i][j][1];
					gameData[counter++] = (byte)tableau[i][j][0];
				}
			}
			for(int i=0;i<4;i++){
				gameData[counter++] = (byte)foundationIndex[i];
				for(int j=0;j<foundationIndex[i];j++){
					gameData[counter++] = (byte)foundation[i][j][1];
					gameData[counter++] = (byte)foundation[i][j][0];
				}
			}

			gameData[counter++] = (byte)stockIndex;
			gameData[counter++] = (byte)stockStackLimit;
			gameData[counter++] = (byte)stackIndex;

			for(int i=0;i<stockStackLimit;i++){
				gameData[counter++] = (byte)stockStack[i][1];
				gameData[counter++] = (byte)stockStack[i][0];
			}

			for(int i=0;i<4;i++){
				gameData[counter++] = (byte)freecell[i][1];
				gameData[counter++] = (byte)freecell[i][0];
			}

			// winWhenThisReaches also gives the number of tableauSpecialCardData bytes that
			// follow, just as hintFrameNumbers does for spiderHHHData at the end.
			gameData[counter++] = (byte)winWhenThisReaches;

			for(int i=0;i<winWhenThisReaches;i++)
				gameData[counter++] = (byte)tableauSpecialCardData[i];

			// Only row 0 of wingames is stored, three values.
			for(int i=0;i<1;i++)
				for(int j=0;j<3;j++)
					gameData[counter++] = (byte)wingames[i][j];

			gameData[counter++] = (byte)wingamecards;
			gameData[counter++] = (byte)frames;
			gameData[counter++] = (byte)cycleStep;
			// gamecounter is written as four little-endian bytes; for example, 300 becomes 44, 1,
			// 0, 0.
			long t = gamecounter;
			for(int i=0;i<4;i++){
				gameData[counter++] = (byte)(t & 0xFF);
				t >>= 8;
			}
			gameData[counter++] = (gameover==true)?(byte)1:(byte)0;

			int frameTemp = frameNumbers;
			for(int i=0;i<4;i++){
				gameData[counter++] = (byte)(frameTemp & 0xFF);
				frameTemp >>= 8;
			}

			int heightTemp = cardHeight;
			for(int i=0;i<4;i++){
				gameData[counter++] = (byte)(heightTemp & 0xFF);
				heightTemp >>= 8;
			}

			gameData[counter++] = (byte)gamestartflashinstate;
			gameData[counter++] = (byte)frames2;
			gameData[counter++] = (byte)outerLoop1;	
			for(int i=0;i<2;i++)
				gameData[counter++] = (byte)tableauSpecialCardTempHHHData[i];
			gameData[counter++] = (byte)innerLoop1;
			gameData[counter++] = (byte)tableauIndex;	
			gameData[counter++] = (byte)foundationIndex1;	
			gameData[counter++] = (byte)hintFrameNumbers;
			for(int i=0;i<hintFrameNumbers;i++)
				gameData[counter++] = (byte)spiderHHHData[i];
			
			// The whole buffer is written, not just the first counter bytes, so bytes past the
			// data keep whatever an earlier save or load left there.
			try{
				rs.setRecord(2, gameData, 0, gameData.length);
			}catch(Exception e){

			}


		}

		//Auto-save copy of the game data
		if((status & 8)!=0){

			// Same layout as the game block, written to record 3. If the fields overrun the
			// buffer, the ArrayIndexOutOfBoundsException escapes, because only setRecord is inside
			// a try.
			gameDataTemp[counter++] = (byte)gameType;
			gameDataTemp[counter++] = (byte)level;
			gameDataTemp[counter++] = (byte)comboLevel;

			for(int i=0;i<tableauCount;i++){
				gameDataTemp[counter++] = (byte)tableauStacksIndex[i];
				for(int j=0;j<tableauStacksIndex[i];j++){
					gameDataTemp[counter++] = (byte)tableau[i][j][1];
					gameDataTemp[counter++] = (byte)tableau[i][j][0];
				}
			}
			for(int i=0;i<4;i++){
				gameDataTemp[counter++] = (byte)foundationIndex[i];
				for(int j=0;j<foundationIndex[i];j++){
					gameDataTemp[counter++] = (byte)foundation[i][j][1];
					gameDataTemp[counter++] = (byte)foundation[i][j][0];
				}
			}

			gameDataTemp[counter++] = (byte)stockIndex;
			gameDataTemp[counter++] = (byte)stockStackLimit;
			gameDataTemp[counter++] = (byte)stackIndex;

			for(int i=0;i<stockStackLimit;i++){
				gameDataTemp[counter++] = (byte)stockStack[i][1];
				gameDataTemp[counter++] = (byte)stockStack[i][0];
			}

			for(int i=0;i<4;i++){
				gameDataTemp[counter++] = (byte)freecell[i][1];
				gameDataTemp[counter++] = (byte)freecell[i][0];
			}

			gameDataTemp[counter++] = (byte)winWhenThisReaches;

			for(int i=0;i<winWhenThisReaches;i++)
				gameDataTemp[counter++] = (byte)tableauSpecialCardData[i];

			for(int i=0;i<1;i++)
				for(int j=0;j<3;j++)
					gameDataTemp[counter++] = (byte)wingames[i][j];

			gameDataTemp[counter++] = (byte)wingamecards;
			gameDataTemp[counter++] = (byte)frames;
			gameDataTemp[counter++] = (byte)cycleStep;
			long t = gamecounter;
			for(int i=0;i<4;i++){
				gameDataTemp[counter++] = (byte)(t & 0xFF);
				t >>= 8;
			}
			gameDataTemp[counter++] = (gameover==true)?(byte)1:(byte)0;

			int frameTemp = frameNumbers;
			for(int i=0;i<4;i++){
				gameDataTemp[counter++] = (byte)(frameTemp & 0xFF);
				frameTemp >>= 8;
			}

			int heightTemp = cardHeight;
			for(int i=0;i<4;i++){
				gameDataTemp[counter++] = (byte)(heightTemp & 0xFF);
				heightTemp >>= 8;
			}

			gameDataTemp[counter++] = (byte)gamestartflashinstate;
			gameDataTemp[counter++] = (byte)frames2;
			gameDataTemp[counter++] = (byte)outerLoop1;	
			for(int i=0;i<2;i++)
				gameDataTemp[counter++] = (byte)tableauSpecialCardTempHHHData[i];
			gameDataTemp[counter++] = (byte)innerLoop1;
			gameDataTemp[counter++] = (byte)tableauIndex;	
			gameDataTemp[counter++] = (byte)foundationIndex1;	
			gameDataTemp[counter++] = (byte)hintFrameNumbers;
			for(int i=0;i<hintFrameNumbers;i++)
				gameDataTemp[counter++] = (byte)spiderHHHData[i];

			try{
				rs.setRecord(3, gameDataTemp, 0, gameDataTemp.length);
			}catch(Exception e){

			}


		}

		//Scores
		if((status & 2)!=0){
			// Scores restart at offset 0 in their own record. Each entry of scores, scores1 and
			// scorest takes four little-endian bytes, and the three arrays together must fit in 52
			// bytes, which is 13 entries.
			counter = 0;
			for(int i=0;i<scores.length;i++){
				int temp=scores[i];
				for(int j=0;j<4;j++){
					appDataTemp[counter++]=(byte)(temp&0XFF);
					temp>>=8;
				}
			}
			for(int i=0;i<scores1.length;i++){
				int temp=scores1[i];
				for(int j=0;j<4;j++){
					appDataTemp[counter++]=(byte)(temp&0XFF);
					temp>>=8;
				}
			}
			for(int i=0;i<scorest.length;i++){
				int temp=scorest[i];
				for(int j=0;j<4;j++){
					appDataTemp[counter++]=(byte)(temp&0XFF);
					temp>>=8;
				}
			}
			try{
				rs.setRecord(4, appDataTemp, 0, appDataTemp.length);
			}catch(Exception e){

			}
		}
		
		//Sound
		if((status & 0X10)!=0){
			systemData[0] = sound?(byte)1:(byte)0;
			try{
				rs.setRecord(5, systemData, 0, systemData.length);
			}catch(Exception e){

			}
			
		}
		
		// After every save, rs is left as a fresh handle on the same store; if either step fails,
		// rs keeps its old handle.
		try{
			rs.closeRecordStore();
			rs = RecordStore.openRecordStore(FILENAME , true);
		}catch(Exception e){

		}
	}

	/**
	 * Reads back the groups selected by the same bits as saveGame, in the same field order and
	 * with the same carried-over counter. A failed getRecord is ignored and leaves the previous
	 * buffer, so the fields are parsed from whatever that buffer held.
	 */
	public static final void loadGame(int status){

		int counter = 0;
		//Option Data
		if((status & 1)!=0){
			try{
				appData = rs.getRecord(1);
			}catch(Exception e){

			}
			//The current 0x10 option bit is kept instead of the stored one
			boolean hint1=false;
			// hint1 keeps the current 0x10 bit, and the two checks below force the loaded options
			// to carry it; for example, a stored 0x19 loads as 0x09 while the bit is currently
			// clear.
			if((options & 0x10)!=0)
				hint1=true;
			options = (byte)appData[counter++];

			if((options & 0x10) !=0)
				if(hint1==false)
					options = (byte)(options & (~(byte)0X10));
			
			if((options & 0x10) ==0)
				if(hint1!=false)
					options = (byte)(options | (byte)0X10);

			bonustime=0;
			// Rebuilt little-endian: each byte is masked with 0xFF to undo sign extension and then
			// shifted left by 8*i, so 100, 0, 0, 0 gives 100.
			for(int i=0;i<4;i++)
					bonustime |= (appData[counter++]&0XFF)<<(8*i);

			bonus= (byte)appData[counter++];
			bonusaccessed=appData[counter++]==1?true:false;
			automovesaccessed=appData[counter++]==1?true:false;
			for(int i=0;i<4;i++){
				unlockaccessed[i]=appData[counter++]==1?true:false;
			}
			rank = (byte)appData[counter++];

			for(int i=0;i<4;i++)
				autoFlipMe[i]=appData[counter++]==1?true:false;


			for(int i=0;i<4;i++)
				bonusaccessed0[i]=appData[counter++]==0?true:false;
		}

		//GameData
		if((status & 4)!=0){
			try{
				gameData = rs.getRecord(2);
			}catch(Exception e){

			}
			gameType = (byte)gameData[counter++];
			level = (byte)gameData[counter++];
			comboLevel = (byte)gameData[counter++];
			// tableauCount is derived from gameType rather than read from the record: 8 piles for
			// type 9, 7 otherwise. It must equal the count used when saving, or every later offset
			// shifts.
			tableauCount = (byte)(gameType == 9?8:7);
			int z=0;
			for(int i=0;i<tableauCount;i++){
				tableauStacksIndex[i] = (byte)gameData[counter++];
				for(z=0;z<tableauStacksIndex[i];z++){
					tableau[i][z][1] = (byte)gameData[counter++];
					tableau[i][z][0] = (byte)gameData[counter++];
				}
				// For an empty pile z is still 0, so slot 0 of the first card entry is cleared.
				if(tableauStacksIndex[i]==0)
					tableau[i][z][0]=0;
			}
			z=0;
			for(int i=0;i<4;i++){
				foundationIndex[i] = (byte)gameData[counter++];
				for(z=0;z<foundationIndex[i];z++){
					foundation[i][z][1] = (byte)gameData[counter++];
					foundation[i][z][0] = (byte)gameData[counter++];
				}
				if(foundationIndex[i]==0)
					foundation[i][z][0]=0;
			}

			stockIndex = (byte)gameData[counter++];
			stockStackLimit = (byte)gameData[counter++];
			stackIndex = (byte)gameData[counter++];

			for(int i=0;i<stockStackLimit;i++){
				stockStack[i][1] = (byte)gameData[counter++];
				stockStack[i][0] = (byte)gameData[counter++];
			}

			for(int i=0;i<4;i++){
				freecell[i][1] = (byte)gameData[counter++];
				freecell[i][0] = (byte)gameData[counter++];
			}

			winWhenThisReaches = (byte)gameData[counter++];

			for(int i=0;i<winWhenThisReaches;i++)
				tableauSpecialCardData[i] = (byte)gameData[counter++];

			for(int i=0;i<1;i++)
				for(int j=0;j<3;j++)
					wingames[i][j] = (byte)gameData[counter++];

			wingamecards = (byte)gameData[counter++];
			frames = (byte)gameData[counter++];
			cycleStep = (byte)gameData[counter++];
			gamecounter = 0;
			for(int i=0;i<4;i++)
				gamecounter |= (gameData[counter++]&0XFF)<<(8*i);
			gameover = (byte)gameData[counter++]==1?true:false;

			frameNumbers = 0;
			for(int i=0;i<4;i++)
				frameNumbers |= (gameData[counter++]&0XFF)<<(8*i);

			cardHeight = 0;
			for(int i=0;i<4;i++)
				cardHeight |= (gameData[counter++]&0XFF)<<(8*i);
			
			gamestartflashinstate = (byte)gameData[counter++];
			frames2 = (byte)gameData[counter++];
			outerLoop1 = (byte)gameData[counter++];	
			for(int i=0;i<2;i++)
				tableauSpecialCardTempHHHData[i] = (byte)gameData[counter++];
			innerLoop1 = (byte)gameData[counter++];
			tableauIndex = (byte)gameData[counter++];	
			foundationIndex1 = (byte)gameData[counter++];	
			hintFrameNumbers = (byte)gameData[counter++];
			for(int i=0;i<hintFrameNumbers;i++)
				spiderHHHData[i] = (byte)gameData[counter++];
		}

		//Auto-saved GameData
		if((status & 8)!=0){
			try{
				gameDataTemp = rs.getRecord(3);
			}catch(Exception e){

			}
			gameType = (byte)gameDataTemp[counter++];
			level = (byte)gameDataTemp[counter++];
			comboLevel = (byte)gameDataTemp[counter++];
			// Reads record 3 with the game layout; when bits 4 and 8 are given together, counter
			// continues past the game data, as it did when saving.
			tableauCount = (byte)(gameType == 9?8:7);
			int z=0;
			for(int i=0;i<tableauCount;i++){
				tableauStacksIndex[i] = (byte)gameDataTemp[counter++];
				for(z=0;z<tableauStacksIndex[i];z++){
					tableau[i][z][1] = (byte)gameDataTemp[counter++];
					tableau[i][z][0] = (byte)gameDataTemp[counter++];
				}
				if(tableauStacksIndex[i]==0)
					tableau[i][z][0]=0;
			}
			z=0;
			for(int i=0;i<4;i++){
				foundationIndex[i] = (byte)gameDataTemp[counter++];
				for(z=0;z<foundationIndex[i];z++){
					foundation[i][z][1] = (byte)gameDataTemp[counter++];
					foundation[i][z][0] = (byte)gameDataTemp[counter++];
				}
				if(foundationIndex[i]==0)
					foundation[i][z][0]=0;
			}

			stockIndex = (byte)gameDataTemp[counter++];
			stockStackLimit = (byte)gameDataTemp[counter++];
			stackIndex = (byte)gameDataTemp[counter++];

			for(int i=0;i<stockStackLimit;i++){
				stockStack[i][1] = (byte)gameDataTemp[counter++];
				stockStack[i][0] = (byte)gameDataTemp[counter++];
			}

			for(int i=0;i<4;i++){
				freecell[i][1] = (byte)gameDataTemp[counter++];
				freecell[i][0] = (byte)gameDataTemp[counter++];
			}

			winWhenThisReaches = (byte)gameDataTemp[counter++];

			for(int i=0;i<winWhenThisReaches;i++)
				tableauSpecialCardData[i] = (byte)gameDataTemp[counter++];

			for(int i=0;i<1;i++)
				for(int j=0;j<3;j++)
					wingames[i][j] = (byte)gameDataTemp[counter++];

			wingamecards = (byte)gameDataTemp[counter++];
			frames = (byte)gameDataTemp[counter++];
			cycleStep = (byte)gameDataTemp[counter++];
			gamecounter = 0;
			for(int i=0;i<4;i++)
				gamecounter |= (gameDataTemp[counter++]&0XFF)<<(8*i);
			gameover = (byte)gameDataTemp[counter++]==1?true:false;

			frameNumbers = 0;
			for(int i=0;i<4;i++)
				frameNumbers |= (gameDataTemp[counter++]&0XFF)<<(8*i);

			cardHeight = 0;
			for(int i=0;i<4;i++)
				cardHeight |= (gameDataTemp[counter++]&0XFF)<<(8*i);
			
			gamestartflashinstate = (byte)gameDataTemp[counter++];
			frames2 = (byte)gameDataTemp[counter++];
			outerLoop1 = (byte)gameDataTemp[counter++];	
			for(int i=0;i<2;i++)
				tableauSpecialCardTempHHHData[i] = (byte)gameDataTemp[counter++];
			innerLoop1 = (byte)gameDataTemp[counter++];
			tableauIndex = (byte)gameDataTemp[counter++];	
			foundationIndex1 = (byte)gameDataTemp[counter++];	
			hintFrameNumbers = (byte)gameDataTemp[counter++];
			for(int i=0;i<hintFrameNumbers;i++)
				spiderHHHData[i] = (byte)gameDataTemp[counter++];
		}
		
		//Scores
		if((status & 2)!=0){
			// Entries are ORed into the current values without being cleared first, so they end up
			// equal to the stored numbers only if the arrays are zero beforehand.
			counter = 0;
			try{
				appDataTemp = rs.getRecord(4);
			}catch(Exception e){

			}
			for(int i=0;i<scores.length;i++){
				for(int j=0;j<4;j++)
					scores[i] |= (appDataTemp[counter++]&0XFF)<<(8*j);
			}
			for(int i=0;i<scores1.length;i++){
				for(int j=0;j<4;j++)
					scores1[i] |= (appDataTemp[counter++]&0XFF)<<(8*j);
			}
			for(int i=0;i<scorest.length;i++){
				for(int j=0;j<4;j++)
					scorest[i] |= (appDataTemp[counter++]&0XFF)<<(8*j);
			}
		}
		
		//Sound
		if((status & 0X10)!=0){
			try{
				systemData = rs.getRecord(5);
			}catch(Exception e){

			}
			// Any byte other than 1 loads as sound off.
			sound = systemData[0]==1?true:false;
		}
		
		// Runs for every status: frames is reset even after game data has just loaded it, and
		// gameover is set to true, replacing the loaded flag.
		frames = 0;
		gameover=true;
	}
	
	//Saves the running game every 30 cycles when its counter has changed
	public static final void autoSave(){
		// All four conditions must hold: state is 2, hintFrameNumbers is 0, gamecounter differs
		// from the last auto-saved value, and timerCycle is a multiple of 30.
		if(state==2)
			if(hintFrameNumbers==0)
				if(gamecounter!=lastSaveStatus)
					if( (timerCycle%30) ==0 ){
						// Recorded before saving, so a failed write is not retried until
						// gamecounter changes again.
						lastSaveStatus = gamecounter;
						// Options bit 8 chooses the record: when set, status 5 writes the options
						// and game record 2; when clear, status 9 writes the options and auto-save
						// record 3. Either way the board starts at offset 21, after the option
						// bytes.
						if((options & 8) !=0)
							saveGame(5);
						else
							saveGame(9);
					}
	}

}
