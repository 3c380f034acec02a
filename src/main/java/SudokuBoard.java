/*
 * Runs one Sudoku puzzle: newGame loads a 9x9 grid from a level file, processInput applies one
 * frame's keys to it, and paint draws the timer, the remaining-cell counter, the hint allowance
 * and the grid. Each board byte keeps the digit in its low four bits and flags clues (128),
 * conflicts (64) and blinking conflicts (32). Every edit goes through setValue, which records undo
 * history and calls markConflicts to re-flag the row, column and block and recount remaining
 * cells. setImages must run before newGame or paint, since it sizes the tiles and allocates the
 * arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuBoard {

    private int SIZE;
    private SpeechGame game;
    private Image      boardImg;
    private Image      font1Img;
    private Image      font2Img;
    private Image      font2HighlightImg;
    private Image      logoImg;
    private Image      counterImg;
    private Image      cellFontImg;
    private Image      attemptsImg;
    private int        anchorFlags;
    /**
     * Puzzle bytes as read from the level file, indexed [column][row]; entries with the 128 bit
     * set are the clues copied into board.
     */
    private byte       solution[][];
    /**
     * Live grid, indexed [column][row]: bits 0-3 hold the digit (0 is empty), 32 marks blinking,
     * 64 marks a conflict, 128 marks a clue that setValue refuses to change.
     */
    private byte       board[][];
    private int        curColumn;
    private int        curRow;
    /**
     * Number of cells that are empty or flagged as conflicting; zero sets done.
     */
    private int        remaining;
    /**
     * Frames left in the conflict blink; when processInput counts it down to zero it clears bit 32
     * on every cell.
     */
    private int        hilightUpdate;
    private int        attempts;
    public boolean     done;
    /**
     * Undo buffer of SAVE entries holding a cell's previous byte with its column and row; actions
     * counts the valid entries.
     */
    private byte       historyNumber[];
    private byte       historyColumn[];
    private byte       historyRow[];
    private int        actions;
    /**
     * Calls to processInput since the last whole second; 20 calls make one second.
     */
    private int        time;
    private int        seconds;
    private int        minutes;
    private int        hours;
    private int        font2h;
    /**
     * Glyph width of font2Img; STILESIZEY is one glyph's height, a tenth of the strip, and
     * STILESIZEX is the cell pitch, three pixels wider than a glyph.
     */
    private int        STILESIZE;
    private int        STILESIZEY;
    private int        STILESIZEX;
    private int        attemptsImgPosX;
    private int        attemptsImgPosY;
    private int        offsetLeftX;
    private int        offsetLeftY;
    public int         level;
    public int         difficulty;
    private int        BLOCKSIZE;
    private int        SAVE;
    private int        FIXED;
    private int        NFIXED;
    private int        HINT;
    private int        NHINT;
    private int        CLEAR_NHINT;
    /**
     * Vertical offset of each character's glyph in font1Img (fontOX) and font2Img (fontOY),
     * indexed by character code and filled by initFontsOffsets.
     */
    private short      fontOX[];
    private short      fontOY[];
    // characters '0'..':' in the order they appear in the font strips
    private static final int FONT_CHARS[] = {
	48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58
    };

    public SudokuBoard ( SpeechGame game) {
	BLOCKSIZE  = 3;
	SIZE       = 9;
	SAVE       = 3;
	// Masks on board bytes: NFIXED (191) clears the 64 bit and CLEAR_NHINT (223) clears the 32
	// bit.
	FIXED      = 64;
	NFIXED     = 191;
	HINT       = 128;
	NHINT      = 32;
	CLEAR_NHINT = 223;
	fontOX = new short[256];
	fontOY = new short[256];

	this.game = game;

	anchorFlags = Graphics.TOP | Graphics.LEFT;
    }
    
    public final void setImages (Image background, Image logoImg, Image counterImg, Image font1Img, Image font2Img, Image font2HighlightImg, Image attemptsImg) {
	this.boardImg   = background;
	this.font1Img   = font1Img;
	this.font2Img   = font2Img;
	this.font2HighlightImg = font2HighlightImg;
	this.logoImg    = logoImg;
	this.counterImg = counterImg;
	this.attemptsImg = attemptsImg;
	
	// Places the attempts badge at the counter image's right edge; this branch needs attemptsImg
	// to be non-null as well.
	if(this.counterImg !=null){
		attemptsImgPosX =game.screenWidth-this.counterImg.getWidth();			
		attemptsImgPosY = this.counterImg.getHeight() - this.attemptsImg.getHeight();
	}
	
	if(font1Img !=null){
		// font1Img is a vertical strip of 11 glyphs, '0' to '9' then ':', so font2h is one glyph's
		// height.
		font2h = font1Img.getHeight()/11;
		
	}
	STILESIZEY = font2Img.getHeight() / 10;
		
	STILESIZE  = font2Img.getWidth();
	STILESIZEX = STILESIZE + 3;

	// Needs font2h and STILESIZEY set above, since it multiplies them into glyph offsets.
	initFontsOffsets();
	
	
	if(logoImg !=null){
		
		int start=5;
		if(font1Img.getWidth()==10)
			start=4;
			
			// Centres eight glyph widths, the length of the HH:MM:SS time string, across the logo,
			// plus a small left margin.
			offsetLeftX = start + (logoImg.getWidth() - 8 * font1Img.getWidth() >> 1);
		
		offsetLeftY = (logoImg.getHeight() - font2h >> 1) - 1;			
		
	}
	
	// Nudges the badge position and the time-string x offset by counter image width; with no
	// counter image the screen width picks the adjustment instead.
	if(this.counterImg !=null){
		
		
		if(this.counterImg.getWidth()==61)
		{
			attemptsImgPosX=attemptsImgPosX-11;
			attemptsImgPosY=attemptsImgPosY-7;	
			
		}
		else
		if(this.counterImg.getWidth()==86)
		{
			
			attemptsImgPosX -=7;
			attemptsImgPosY -=8;
			
		}		
		else
		{
			
			attemptsImgPosX -=4;
			
			attemptsImgPosY -=6;
			
			offsetLeftX -=5;
			
		}
	}
	else
	{
		 if(game.screenWidth >=240){
			 attemptsImgPosX -=7;
			 attemptsImgPosY -=8;
		 }
		 else
		 if(game.screenWidth > 132)
		{
			attemptsImgPosX -=11;
			attemptsImgPosY -=7;			
			
		}
		else
		{
			
			
			attemptsImgPosX =attemptsImgPosX-4;
			
			attemptsImgPosY = attemptsImgPosY-6;
			
			offsetLeftX = offsetLeftX-5;
			
			 
			 
		}
	}
	
	 	

	
	// The arrays are allocated here, not in the constructor, so setImages must precede newGame.
	solution = new byte[SIZE][SIZE];
	board    = new byte[SIZE][SIZE];
	historyNumber       = new byte[SAVE];
	historyColumn       = new byte[SAVE];
	historyRow          = new byte[SAVE];
    }

    

    public final void newGame (int level, int difficulty) {
	// Levels 30 and above wrap to level 0; each level takes 81 bytes of the file, one per cell,
	// read row by row into [column][row].
	this.level = level >= 30 ? 0 : level;
	this.difficulty = difficulty;

	// Difficulty 0 reads EASY, 2 reads HARD, and any other value reads MEDDIUM.
	ResourceReader file = difficulty == 0 ? game.loadResource("EASY") :
	                     difficulty == 2 ?  game.loadResource("HARD") : game.loadResource("MEDDIUM");
	file.skip(this.level * 81);
	for(int y = 0; y < SIZE; y++)
	    for(int x = 0; x < SIZE; x++) {
		solution[x][y] = file.readByte();
		board[x][y] = 0;

		// Only clue bytes (128 bit) are copied into board; every other cell starts empty.
		if((solution[x][y] & HINT) != 0)
		    board[x][y] = solution[x][y];
	    }

	checkEndCondition();

	actions = 0;
        hilightUpdate = 0;
        done = false;
        time = 0;
        seconds = 0;
        minutes = 0;
        hours = 0;
	attempts = 3;
    }

    /**
     * First clears the 64 bit on any row, column or block neighbour of (x,y) that no longer has a
     * duplicate, then flags each duplicate of the cell's digit with 64 and 32, and flags the cell
     * itself if any duplicate was found.
     */
    private void markConflicts (int x, int y) {
	for(int n = 0; n < SIZE; n++)
	    if((board[n][y] & FIXED) != 0 && !hasConflicts(n, y))
		board[n][y] = (byte)(board[n][y] & NFIXED);

	for(int n = 0; n < SIZE; n++)
	    if((board[x][n] & FIXED) != 0 && !hasConflicts(x, n))
		board[x][n] = (byte)(board[x][n] & NFIXED);

	int n = x / BLOCKSIZE * BLOCKSIZE;
	int m = y / BLOCKSIZE * BLOCKSIZE;
	for(int j = 0; j < BLOCKSIZE; j++)
	    for(int i = 0; i < BLOCKSIZE; i++)
		if((board[n + i][m + j] & FIXED) != 0 && !hasConflicts(n + i, m + j))
		    board[n + i][m + j] = (byte)(board[n + i][m + j] & NFIXED);


	// An empty cell (digit 0) flags nothing here, so erasing only clears stale flags through the
	// passes above.
	boolean conflict = false;
	for(int n2 = 0; n2 < SIZE; n2++)
	    if((board[x][y] & 15) != 0 && (board[n2][y] & 15) == (board[x][y] & 15) && n2 != x) {
		board[n2][y] = (byte)(board[n2][y] | FIXED);
		board[n2][y] = (byte)(board[n2][y] | NHINT);
		conflict = true;
	    }

	for(int n2 = 0; n2 < SIZE; n2++)
	    if((board[x][y] & 15) != 0 && (board[x][n2] & 15) == (board[x][y] & 15) && n2 != y) {
		board[x][n2] = (byte)(board[x][n2] | FIXED);
		board[x][n2] = (byte)(board[x][n2] | NHINT);
		conflict = true;
	    }

	int n3 = x / BLOCKSIZE * BLOCKSIZE;
	int m2 = y / BLOCKSIZE * BLOCKSIZE;
	for(int j2 = 0; j2 < BLOCKSIZE; j2++)
	    for(int i2 = 0; i2 < BLOCKSIZE; i2++)
		if((board[x][y] & 15) != 0 && (board[n3 + i2][m2 + j2] & 15) == (board[x][y] & 15) && n3 + i2 != x && m2 + j2 != y) {
		    board[n3 + i2][m2 + j2] = (byte)(board[n3 + i2][m2 + j2] | FIXED);
		    board[n3 + i2][m2 + j2] = (byte)(board[n3 + i2][m2 + j2] | NHINT);
		    conflict = true;
		}


	if(conflict) {
	    board[x][y] = (byte)(board[x][y] | FIXED);
	    board[x][y] = (byte)(board[x][y] | NHINT);
	    // Starts a 16-frame blink of the flagged cells, counted down by processInput.
	    hilightUpdate = 16;
	}

	checkEndCondition();
    }

    /**
     * Returns true if any other cell in the same row, column or block holds the same low four
     * bits; an empty cell therefore matches any other empty cell.
     */
    private boolean hasConflicts (int x, int y) {
	for(int n2 = 0; n2 < SIZE; n2++)
	    if((board[n2][y] & 15) == (board[x][y] & 15) && n2 != x)
		return true;


	for(int n2 = 0; n2 < SIZE; n2++)
	    if((board[x][n2] & 15) == (board[x][y] & 15) && n2 != y)
		return true;


	int n3 = x / BLOCKSIZE * BLOCKSIZE;
	int m2 = y / BLOCKSIZE * BLOCKSIZE;
	for(int j2 = 0; j2 < BLOCKSIZE; j2++)
	    for(int i2 = 0; i2 < BLOCKSIZE; i2++)
		if((board[n3 + i2][m2 + j2] & 15) == (board[x][y] & 15) && n3 + i2 != x && m2 + j2 != y)
		    return true;


	return false;
    }

    /**
     * Records the cursor cell's byte before it changes; when all SAVE slots are full the oldest
     * entry is shifted out, so with SAVE 3 only the last three edits can be undone.
     */
    private void pushHistory () {
	if(actions == SAVE) {
	    for(int n = 0; n < SAVE - 1; n++) {
		historyNumber[n] = historyNumber[n + 1];
		historyColumn[n] = historyColumn[n + 1];
		historyRow[n]    = historyRow[n + 1];
	    }
	    actions = SAVE - 1;
	}

	historyNumber[actions] = board[curColumn][curRow];
	historyColumn[actions] = (byte)curColumn;
	historyRow[actions]    = (byte)curRow;
	actions++;
    }

    private boolean undo () {
	if(actions == 0)
	    return false;

	int n = actions - 1;
	// Restores the full previous byte, flags included, then re-runs conflict marking around that
	// cell.
	board[historyColumn[n]][historyRow[n]] = historyNumber[n];
	markConflicts(historyColumn[n], historyRow[n]);

	actions--;
	return true;
    }

    /**
     * Returns false and changes nothing for clue cells and already empty cells; otherwise
     * setValue(0) records the erase so it can be undone.
     */
    private boolean eraseCell () {
	if((board[curColumn][curRow] & HINT) != 0)
	    return false;

	if((board[curColumn][curRow] & 15) == 0)
	    return false;

	setValue(0);
	return true;
    }

    /**
     * Counts cells that are empty or carry the 64 conflict bit; done means every cell holds a
     * digit with no duplicate, whether or not it matches solution.
     */
    private void checkEndCondition () {
	this.remaining = SIZE * SIZE;
	for(int y = 0; y < SIZE; y++) {
	    for(int x = 0; x < SIZE; x++) {
		if(board[x][y] != 0 && (board[x][y] & FIXED) == 0)
		    this.remaining--;
	    }
	}

	if(this.remaining == 0)
	    this.done = true;
	else
	    this.done = false;
    }

    private void setValue (int value) {
	// Accepts digits 1-9, and 0 for erasing; rejected calls and clue cells record no history.
	if(value<0||value>9)
	    return;

	if((board[curColumn][curRow] & HINT) != 0) {
	    return;
	}

	pushHistory();
	board[curColumn][curRow] = (byte)value;
	markConflicts(curColumn, curRow);
    }

    /**
     * Draws each character by clipping to one glyph cell and drawing the whole strip shifted up by
     * that character's offset, so '3' shifts by 3 * font2h. A ':' advances only endOffset pixels
     * instead of a full glyph width.
     */
    private void drawSmallNumbers (Graphics g, String num, int pos_x, int pos_y, int margin) {
	if(this.font1Img == null) {
	    return;
	}

	int offsetX = 0;
	
	int endOffset=1;
	if(this.font1Img.getWidth()==10)
		endOffset=2;
	
	
	for(int i = 0; i < num.length(); i++)
	{
		int posX=pos_x + offsetX;
		int posY= pos_y;
		g.setClip(posX, posY,this.font1Img.getWidth(), this.font2h);
		g.drawImage(this.font1Img,  posX,(posY - this.fontOX[num.charAt(i)]),anchorFlags);
		offsetX += ((num.charAt(i) != ':')?this.font1Img.getWidth():endOffset) + margin;
	}
    }
   
    /**
     * Same clip-and-shift drawing on a font2 strip, using fontOY offsets of STILESIZEY per glyph,
     * after filling the glyph cell with color.
     */
    private void drawNumbers (Graphics g, String num, int pos_x, int pos_y, int margin, int color, Image img) {
	final int CW=STILESIZE;
	int offsetX = 0;

	g.setColor(color);
	for(int i = 0; i < num.length(); i++) {
		int posX=pos_x + offsetX;
		int posY= pos_y;
		
		int posW=CW;
		int posH=STILESIZEY;
		
	    g.setClip(posX, posY,posW, posH);
	    g.fillRect(posX, posY,posW, posH );
	  
	    g.drawImage(img,  posX,(posY - this.fontOY[num.charAt(i)]),anchorFlags);
	    offsetX += img.getWidth() + margin;
	}
    }

  
    /**
     * Glyph k of FONT_CHARS starts k glyph heights down its strip: '0' at 0, '1' at one height,
     * ':' at ten.
     */
    private void initFontsOffsets () {
	int h=0;
	int offsetY = 0;
				
	for(int i = 0; i < FONT_CHARS.length; i++) {
	    this.fontOX[FONT_CHARS[i]] = (short)h;
	    h += font2h;

	    this.fontOY[FONT_CHARS[i]] = (short)offsetY;
	    offsetY += STILESIZEY;
	}
    }

  
    /**
     * Handles one frame: stores the key flags, advances the clock and blink countdown, then acts
     * only on the first pressed key in the order erase, undo, hint, digits 1-9, up, down, left,
     * right. Returns true only when none of those keys is pressed; select is stored nowhere and
     * not tested.
     */
    public final boolean processInput (		
        boolean left, boolean right, boolean up, boolean down,
        boolean select, boolean hint, boolean d1,
        boolean d2, boolean d3, boolean d4, boolean d5,
        boolean d6, boolean d7, boolean d8, boolean d9,
        boolean erase, boolean undo
    ) {
	this.leftPressed  = left;
	this.rightPressed = right;
	this.upPressed    = up;
	this.downPressed  = down;
	this.hintPressed  = hint;
	this.onePressed          = d1;
	this.twoPressed          = d2;
	this.threePressed        = d3;
	this.fourPressed         = d4;
	this.fivePressed         = d5;
	this.sixPressed          = d6;
	this.sevenPressed        = d7;
	this.eightPressed        = d8;
	this.ninePressed         = d9;
	this.undoPressed         = undo;
	this.erasePressed       = erase;
	
        this.time++;

        // Each second takes 20 calls; after 99:59:59 the hours wrap back to zero.
        if(this.time >= 20) {
            this.time = 0;
            this.seconds++;

            if(this.seconds > 59) {
                this.seconds = 0;
                this.minutes++;

                if(this.minutes > 59) {
                    this.minutes = 0;
                    this.hours++;

                    if(this.hours > 99)
                        this.hours = 0;
                }
            }
        }

        if(hilightUpdate > 0) {
            hilightUpdate--;

            // When the blink ends only bit 32 is cleared; the 64 conflict bit stays until
            // markConflicts removes it.
            if(hilightUpdate <= 0)
                for(int y = 0; y < SIZE; y++)
                    for(int x = 0; x < SIZE; x++)
			board[x][y] = (byte)(board[x][y] & CLEAR_NHINT);
        }

        if(erasePressed) {
            eraseCell();
            return false;
        } else if(this.undoPressed) {
            undo();
            return false;
        } else if(this.hintPressed) {
	   
		// Hints are limited by attempts, which newGame sets to 3; a hint on a cell whose byte
		// already equals solution costs nothing.
		if(attempts<=0)
		{
			return false;
		}
            if((solution[curColumn][curRow]) == (board[curColumn][curRow]))
            	return false;
            
		// The hint goes through setValue, which ignores clue cells and values outside 0-9;
		// attempts drops by one after the call in every case.
		setValue(solution[curColumn][curRow]);
                attempts--;
            return false;
        } else if(this.onePressed) {
            setValue(1);
            return false;
        } else if(this.twoPressed) {
            setValue(2);
            return false;
        } else if(this.threePressed) {
            setValue(3);
            return false;
        } else if(this.fourPressed) {
            setValue(4);
            return false;
        } else if(this.fivePressed) {
            setValue(5);
            return false;
        } else if(this.sixPressed) {
            setValue(6);
            return false;
        } else if(this.sevenPressed) {
            setValue(7);
            return false;
        } else if(this.eightPressed) {
            setValue(8);
            return false;
        } else if(this.ninePressed) {
            setValue(9);
            return false;
        } else if(this.upPressed) {
            // Cursor movement wraps: moving up from row 0 lands on row 8, moving right from column
            // 8 lands on column 0.
            curRow--;
            curRow = curRow < 0 ? SIZE - 1 : curRow;
            return false;
        } else if(this.downPressed) {
            curRow++;
            curRow = curRow >= SIZE ? 0 : curRow;
            return false;
        } else if(this.leftPressed) {
            curColumn--;
            curColumn = curColumn < 0 ? SIZE - 1 : curColumn;
            return false;
        } else if(this.rightPressed) {
            curColumn++;
            curColumn = curColumn >= SIZE ? 0 : curColumn;
            return false;
        }

        return true;
    }

 
    /**
     * For example 1 hour, 2 minutes and 3 seconds give 3600 + 120 + 3 = 3723.
     */
    public final int getElapsedSeconds () {
        return this.hours * 60 * 60 + this.minutes * 60 + this.seconds;
    }

    
    public final void paint (Graphics g) {
        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        if(this.boardImg != null)
            g.drawImage(boardImg, 0, 0, anchorFlags);
        else {
	    g.setColor(0x9D9C9C);
	    g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }
        
        String h = null;
        // Top of the logo and time string: 25 pixels, or 10 on screens shorter than 160.
        int sxy=25;
        
        if(game.screenHeight <160)
        	sxy=10;
        
        if(this.logoImg!=null){
        	g.drawImage(this.logoImg,10,sxy,anchorFlags);
        }
          
        	
        // Builds the time as HH:MM:SS with zero padding, so 1 h 5 min 9 s becomes 01:05:09.
        h = hours < 10 ? "0" + Integer.toString(this.hours) : Integer.toString(this.hours);
        h = h + ":";

        h = h + (this.minutes < 10 ? "0" + Integer.toString(this.minutes) : Integer.toString(this.minutes));
        h = h+":";
        h = h+(this.seconds < 10 ? "0" + Integer.toString(this.seconds) : Integer.toString(this.seconds));
        int y = 0;
        
        
        drawSmallNumbers(g,h ,10+offsetLeftX,sxy+offsetLeftY,1);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        int gridTop ;
	
        if(this.counterImg != null) {
			
	    int counterX = game.screenWidth - this.counterImg.getWidth();
	    // Centres one or two digit widths of the remaining count inside the counter image.
	    int digitsX = remaining > 9 ? STILESIZE + STILESIZE : STILESIZE;
	    digitsX = counterX + (this.counterImg.getWidth() - digitsX >> 1);

	   int digitsY=this.counterImg.getHeight()-font2h;
	   digitsY=digitsY>>1;
	   gridTop = this.counterImg.getHeight();
	   if(this.counterImg.getWidth() != 86)
		digitsY -= 5;
	   else {
		digitsY -= 11;
		digitsX += 2;
	   }
			   		
	   g.drawImage(this.counterImg, counterX, y, anchorFlags);
	   drawNumbers(g, Integer.toString(this.remaining), digitsX, digitsY, 1, 0, this.font2Img);

	   // The badge and the number of hints left are drawn only while attempts remain.
	   if(this.attempts > 0) {
	       	g.setClip(0, 0, game.screenWidth, game.screenHeight);
		g.drawImage(this.attemptsImg, attemptsImgPosX, attemptsImgPosY, anchorFlags);
		game.drawTextPlain(g, Integer.toString(this.attempts), attemptsImgPosX + this.attemptsImg.getWidth(), this.attemptsImgPosY + this.attemptsImg.getHeight() - game.lineHeight, 0xFFFFFFFF, 0,0,0 );
	    } 
			
	   
        }
   
        else
        {  
        	// Without a counter image the grid starts just under the time string, 20 pixels lower
        	// on screens 176 to 239 high.
        	gridTop = sxy + font2h;	
        	
        	if(game.screenHeight>=176&&game.screenHeight < 240)
        		gridTop=gridTop+20;
        }
        
        
        // The grid is centred horizontally; vertically it starts at gridTop, is pulled up to end
        // at the bottom bar if it would overlap it, and moves down to the screen centre when that
        // is lower and still fits.
        int wy =gridTop;
        int sH = SIZE * STILESIZEX;
        
        int wx = (game.screenWidth - sH) >> 1;
	
	if((wy+sH)>(game.screenHeight-game.bottomBarHeight)){
		wy=game.screenHeight-game.bottomBarHeight-sH;
	}

	
	int nY = (game.screenHeight - sH) >> 1;
	if(nY > wy && nY + sH <game.screenHeight){
		wy = nY;		
	}
	
	
	int l_offY = STILESIZEX - STILESIZEY >> 1;
	   
	int bc;	
	int br;
		
        bc = (curColumn / BLOCKSIZE) * BLOCKSIZE;   
	br = (curRow / BLOCKSIZE) * BLOCKSIZE;

	g.setColor(0x000000);
	g.setClip(0, 0, game.screenWidth, game.screenHeight);        
	// Black backing rectangle, 5 pixels larger than the cells, shows through as grid lines and
	// block separators.
	g.fillRect(wx, wy, SIZE * STILESIZEX+5, SIZE * STILESIZEX+5);
	int sx;
	int sy;
	for(int j = 0; j < SIZE; j++) {
	    for(int i = 0; i < SIZE; i++) {
		// Each block boundary adds one pixel: column 4 starts at wx + 1 + 1 + 4 * STILESIZEX.
		sx = ((i > 2) ? (wx + i / BLOCKSIZE) : wx)+1 + i * STILESIZEX;
		sy = ((j > 2) ? (wy + j / BLOCKSIZE) : wy)+1 + j * STILESIZEX;
		final int VX = 1;
		final int VY = 1;

		int color;
		cellFontImg = this.font2Img;
		// Cells in the cursor's row, column or 3x3 block use the highlight colour and highlight
		// font.
		if(i != curColumn && j != curRow && (i < bc || i >= bc + BLOCKSIZE || j < br || j >= br + BLOCKSIZE))
		    color = 0xffffff;
		else {
		    color = game.highlightColor;
		    cellFontImg = this.font2HighlightImg;
		}

	        g.setClip(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(color);
		g.fillRect(sx, sy, STILESIZEX,STILESIZEX );
		g.setColor(0);
		g.drawRect(sx, sy, STILESIZEX,STILESIZEX );

				
		if((board[i][j] & 15) != 0) {
		    sx += VX;
		    sy += VY;

		    int offx = STILESIZEX - STILESIZE >> 1;
		
		    // Conflicting cells use counterColor, clues hintColor and player digits infoColor.
		    if((board[i][j] & FIXED) != 0) {
			// conflicting cells blink while the highlight is active
			if((board[i][j] & NHINT) == 0 || hilightUpdate <= 0 || (game.frameCounter & 7) >= 3) {
			    drawNumbers(g, Integer.toString(board[i][j] & 15),sx + offx, sy + l_offY, 1, game.counterColor, cellFontImg);
			}
		    } else if((board[i][j] & HINT) != 0) {
			drawNumbers(g, Integer.toString(board[i][j] & 15),sx + offx, sy + l_offY, 1, game.hintColor, cellFontImg);
		    } else {
			drawNumbers(g, Integer.toString(board[i][j] & 15),sx + offx, sy + l_offY, 1, game.infoColor, cellFontImg);
		    }
		}
		
	    }
	} 
	
	 g.setClip(0, 0, game.screenWidth, game.screenHeight);
       
        // The cursor frame shows on 4 of every 8 frames, when the low three bits of frameCounter
        // are 4 to 7.
        if((game.frameCounter & 7) > 3) {
            int x1 = wx + 1 + curColumn * STILESIZEX;
            int y1 = wy + 1 + curRow * STILESIZEX;
            x1 = curColumn > 2 ? x1 + curColumn / BLOCKSIZE : x1;
            y1  =curRow > 2 ? (y1 + curRow / BLOCKSIZE) : y1;
            g.setColor(game.selectionColor);
            g.drawRect(x1, y1, STILESIZEX,STILESIZEX);
        }
    }

   
    /**
     * Key states stored by the latest processInput call.
     */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean hintPressed;
    public boolean onePressed;
    public boolean twoPressed;
    public boolean threePressed;
    public boolean fourPressed;
    public boolean fivePressed;
    public boolean sixPressed;
    public boolean sevenPressed;
    public boolean eightPressed;
    public boolean ninePressed;
    public boolean undoPressed;
    public boolean erasePressed;
}
