/*
 * Runs a falling-sphere puzzle applet on a 9-column, 14-row grid whose cells hold colour codes,
 * with 0 meaning empty. A trio of spheres is steered with the arrow keys and dropped into row 1.
 * compactGroup then lets spheres sink one row per animated pass, flood-fills from each landed
 * sphere and clears any same-colour group of three or more, repeating until nothing more clears.
 * After each drop the game ends if row 1 is still occupied, advances a level if the bottom row is
 * empty, or deals a new trio. Painting goes through an off-screen buffer created in init.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * Registers itself as key and mouse listener in init, so play is driven from keyPressed.
 */
public class Cascade extends Applet implements KeyListener, MouseListener {
	private URL							codeBase;
	private MediaTracker				mediaTracker;
	private Rectangle					linkInterjeux;
	ResourceBundle						bundle;
	String								text;
	private Image						bufImg;
	private Graphics					bufG;
	private static Random				rnd = new Random();
	private Image						imgBackground;
	private Image						imgTitle;
	private Image						imgSpheres[];
	/**
	 * Index of the last level; lvlColors and lvlHeight hold 14 entries, one per level 0 to 13.
	 */
	private int				maxLevel=13;
	/**
	 * Number of colours used at each level; colours are drawn from 1 to this value, so level 0
	 * uses colours 1-3.
	 */
	private int				lvlColors[] = {3,3,4,4,5,5,6,6,7,7,7,8,8,8};
	/**
	 * Number of bottom rows pre-filled in every column when a level starts.
	 */
	private int				lvlHeight[] = {8,9,8,9,7,8,6,7,5,6,7,5,6,7};
	/**
	 * Indexed by colour code; nextFall marks the colours still on the board so new spheres use
	 * only those.
	 */
	private boolean			lvlColAllow[] = new boolean[10];
	private int				bW,bH;
	/**
	 * board[x][y] with y=0 at the top; values are colour codes that also index imgSpheres.
	 */
	private byte[][]		board;
	/**
	 * Colours of the three spheres about to be dropped, placed left to right from column fallX.
	 */
	private byte[]			fall = new byte[3];
	private int				fallX;
	private boolean			fallHeld;
	/**
	 * Flood-fill marks per cell: 0 unvisited, 1 visited with another colour, 2 part of the current
	 * group.
	 */
	private byte[][]		check;	
	/**
	 * Cells (Elem) from which groups are searched after spheres land; emptied after each round of
	 * compactGroup.
	 */
	private ArrayList		toCheck;
	private int				offX,offY;
	private int				sphW,sphH;
	private int				xMenu,yMenu;
	private Rectangle		recBoard;
	private int				bestScore=0,score=0,level=-1;
	private boolean			isPlaying=false;
	private boolean			isSoundOn=false;
	private boolean			isHelpShowing=false;

	/**
	 * Pauses the calling thread to pace the animation; an interruption just ends the pause early.
	 */
	private void delay(long ms) {
		  try {
		    Thread.sleep(ms);
		  } 
		  catch( Exception e ) { }
		}  

	/**
	 * Opens the site page in a new browser window; any failure is ignored.
	 */
	private void goInterjeux() {
	    try {
	    	getAppletContext().showDocument(new URL("http://www.games.example/php/refout.php3?name=3Fall&url=" + getDocumentBase() ),"_blank");
	    } catch (Exception e) {
	    }
	}
	/**
	 * Draws s_ underlined at baseline y_ and returns its bounds shifted so the top edge sits one
	 * text height above the baseline; update stores the result for click testing in mouseClicked.
	 */
	private Rectangle drawLink(Graphics g_, String s_, int x_, int y_) {
	    FontMetrics fm = g_.getFontMetrics();
	    Rectangle rc = fm.getStringBounds(s_, g_).getBounds();
	    rc.setLocation(x_, y_ - (int) rc.getHeight());
	    g_.setColor(new Color(0xf0f0f0));
	    g_.drawString(s_, x_, y_);
	    int xEnd = x_ + fm.stringWidth(s_);
	    // The underline runs one pixel above the bottom of the descent.
	    y_ += fm.getDescent() - 1;
	    g_.drawLine(x_, y_, xEnd, y_);
	    return rc;
	}

	/**
	 * Recursive four-way flood fill counting cells of colour col reachable from (_x,_y); any
	 * non-zero mark stops the recursion, so each cell counts at most once. Example: an L of three
	 * reds returns 3 and leaves those three cells marked 2.
	 */
	private int groupSize(int _x, int _y, int col) {
		if (_x<0 || _x>=bW || _y<0 || _y>=bH) return 0;
		if (check[_x][_y]==0) {
			if (board[_x][_y]==col) {
				check[_x][_y]=2;
				return 1+groupSize(_x-1,_y,col)+groupSize(_x+1,_y,col)+groupSize(_x,_y-1,col)+groupSize(_x,_y+1,col);
			} else {
				check[_x][_y]=1;
				return 0;
			}
		}
		return 0;
	}
	/**
	 * Clears every mark first, because groupSize treats any non-zero mark as already visited; the
	 * marks left behind are what clearGroup removes.
	 */
	private int checkGroup(int _x, int _y) {
		for(int i=0;i<check.length;i++) {
			for(int j=0;j<check[i].length;j++) {
				check[i][j]=0;
			}
		}
		return groupSize(_x,_y,board[_x][_y]);
	}
	private int checkGroup(Elem e_) {
		// Empty cells are never counted, so queued entries that were already cleared yield 0.
		if (board[e_.x][e_.y]==0) {
			return 0;				
		}
		return checkGroup(e_.x,e_.y);
	}
	
	/**
	 * Relies on the marks of the latest checkGroup call; each removed cell is painted straight to
	 * the screen with the last sphere image before the next buffered repaint.
	 */
	private void clearGroup() {
		for(int i=0;i<check.length;i++) {
			for(int j=0;j<check[i].length;j++) {
				if (check[i][j]==2) {
					board[i][j]=0;
					Graphics g=getGraphics();
					g.drawImage(imgSpheres[imgSpheres.length-1],i*sphW+offX,j*sphH+offY,this);
					g.dispose();
				}
			}
		}
	}

	// true if an empty cell lies below (_x,_y), the bottom row excluded
	private boolean isFalling(int _x, int _y) {
		boolean canFall=false;
		for(int i=_y+1;i<bH-1;i++) {
			if (board[_x][i]==0) canFall=true;
		}
		return canFall;
	}

	/**
	 * One animation step: scanning rows bottom-up, every sphere with an empty cell right below
	 * moves down one row, so a column above a gap shifts by one cell per call. A moved sphere that
	 * reached the bottom row or has no gap left below it is queued in toCheck. Returns whether
	 * anything moved.
	 */
	private boolean compactVerticalGroup() {
		boolean needCompact=false;
		for(int i=bH-1;i>0;i--) {
			for(int j=0;j<bW;j++) {
				if (board[j][i]==0 && board[j][i-1]!=0) {
					board[j][i]=board[j][i-1];
					board[j][i-1]=0;
					needCompact=true;					
					if (i==bH-1)
						toCheck.add(new Elem(j,i));
					else if (!isFalling(j,i)) toCheck.add(new Elem(j,i));
				}
			}
		}
		return needCompact;
	}
	
	private boolean compactHorizontalGroup() {
		boolean needCompact=false;
		for(int i=1;i<bW;i++) {
			if (board[i][bH-1]==0 && board[i-1][bH-1]!=0) {
				needCompact=true;
				for(int j=0;j<bH;j++) {
					board[i][j]=board[i-1][j];
					board[i-1][j]=0;
				}
			}
		}
		return needCompact;		
	}
	
	/**
	 * Alternates settling and clearing: each vertical step is repainted with a 40 ms pause, then
	 * every queued cell is tested. A group of three or more scores size*10 plus level+1, e.g. four
	 * spheres on level index 2 give 43, and a clear sets again so the spheres above fall and are
	 * tested in the next round.
	 */
	private void compactGroup() {
		boolean again=true;
		while(again) {
			while(compactVerticalGroup()) {
				Graphics g=getGraphics();
				update(g);
				g.dispose();
				delay(40);
			}
			again=false;
			for(int i=0;i<toCheck.size();i++) {
				int size=checkGroup((Elem)toCheck.get(i));
				// si group '>2' 
				if (size>2) {
					again=true;
					clearGroup();
					score+=size*10+(level+1);
					Graphics g=getGraphics();
					update(g);
					g.dispose();
					delay(150);
				}
			}
			// Emptied so the next round checks only spheres that land after this clear.
			toCheck.clear();
		}
	}

	/**
	 * Because compaction leaves no gap under any sphere, an empty bottom row means the whole board
	 * is empty.
	 */
	private boolean isAllCleared() {
		boolean result=true;
		for(int i=0;i<bW;i++) {
			if (board[i][bH-1]!=0) result=false;
		}
		return result;
	}
	/**
	 * Allocates the grid and scratch arrays at the size fixed in init.
	 */
	private void initGame() {
		board = new byte[bW][bH];
		check = new byte[bW][bH];
		toCheck = new ArrayList(bW);
		for(int i=0;i<board.length;i++)
			for(int j=0;j<board[i].length-1;j++)
				board[i][j]=0;

		bestScore=0;
	}

	/**
	 * Builds lvlColAllow from every board cell, colour 0 included, centres the trio at columns 3-5
	 * of 9 and draws each colour in 1..lvlColors[level], redrawing until it is one still present
	 * on the board.
	 */
	private void nextFall() {
		// init colors allowed
		for(int i=0;i<lvlColAllow.length;i++) lvlColAllow[i]=false;
		for(int i=0;i<bW;i++) {
			for(int j=0;j<bH;j++) {
				lvlColAllow[board[i][j]]=true;
			}
		}
		
		fallX=3;
		fallHeld=true;
		for(int i=0;i<fall.length;i++) {
			do {
				fall[i] = (byte)(rnd.nextInt(lvlColors[level])+1);
			} while (!lvlColAllow[fall[i]]);
		}
	}

	/**
	 * Advances the level index; past maxLevel it steps back and ends the game instead. Otherwise
	 * each column is emptied and its bottom lvlHeight[level] cells are filled, e.g. level 0 fills
	 * 8 rows with colours 1-3.
	 */
	private void nextLevel() {
		level++;
		if (level<=maxLevel) {
			for(int i=0;i<board.length;i++) {
				for(int j=0;j<board[i].length;j++) board[i][j]=0;
				for(int j=0;j<lvlHeight[level];j++) {
					board[i][bH-1-j] = (byte)(rnd.nextInt(lvlColors[level])+1);
				}
			}
			nextFall();
		} else {
			level--;
			endGame();
		}
	}

	private void newGame() {
		score=0;
		// Starts at -1 so nextLevel moves it to index 0.
		level=-1;
		nextLevel();
		isPlaying=true;
		repaint();		
	}
	
	private void endGame() {
		isPlaying=false;
		if (score>bestScore) bestScore=score;
	}
	
	/**
	 * Drops the trio into row 1 and resolves it. Each drop costs 20 points, charged only while the
	 * score is positive. Afterwards any sphere left in row 1 ends the game; otherwise an empty
	 * board gives a 500*(level+1) bonus, e.g. 1500 on the third level, and loads the next level,
	 * else a new trio is dealt.
	 */
	private void playFall() {
		if (score>0) score -= 20;
		fallHeld=false;
		for(int i=0;i<fall.length;i++) {
			board[fallX+i][1] = fall[i];
			toCheck.add(new Elem(fallX+i,1));
		}
		compactGroup();
		repaint();
		// check GAME ENDED OR CLEARED
		if (isMovePossible()) {
			if (isAllCleared()) {
				score += 500*(level+1);
				nextLevel();
			} else {
				nextFall();									
			}
		} else {
			endGame();
		}
	}

	private void playMove(int dx) {
		if (isMoveValid(dx)) {
			doMove(dx);
			
		} else {
			doInvalidMove(dx);
		}
	}

	private void doMove(int dx) {
		fallX+=dx;
		repaint();
	}
	
	private void doInvalidMove(int dx) {
	}
	
	/**
	 * Keeps all three spheres on the board: fallX may range from 0 to bW-3, that is 0 to 6 on 9
	 * columns.
	 */
	private boolean isMoveValid(int dx) {
		return (dx+fallX>=0) && (dx+fallX<=(bW-3));
	}

	/**
	 * True when row 1, where drops land, is empty in every column.
	 */
	private boolean isMovePossible() {
		boolean possible=true;
		for(int i=0;i<board.length;i++) possible=possible && board[i][1]==0;
		return possible;
	}

	public void mouseClicked(MouseEvent e_){
		// Hit-tests against the link bounds recorded by the last update.
		if (linkInterjeux.contains(e_.getPoint())) {
			goInterjeux();
		} else {
			if (isPlaying) {
				
			}
		}
	}
	public void mouseEntered(MouseEvent e_){}
	public void mouseExited(MouseEvent e_){}
	public void mousePressed(MouseEvent e_){}
	public void mouseReleased(MouseEvent e_){}

	public void keyTyped(KeyEvent e_){}
	/**
	 * While playing, arrows move the trio, Down or Space drops it, keypad plus skips to the next
	 * level, H toggles help and S toggles the sound flag; otherwise Space or G start a new game.
	 */
	public void keyPressed(KeyEvent e_){
		if (isPlaying) {
			switch(e_.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				playMove(-1);
				break;
			case KeyEvent.VK_RIGHT:
				playMove(1);
				break;
			case KeyEvent.VK_DOWN:
				playFall();			
				break;
			case KeyEvent.VK_SPACE:
				playFall();			
				break;
			case KeyEvent.VK_ADD:
				nextLevel();
				repaint();
				break;
			case KeyEvent.VK_H:
				isHelpShowing=!isHelpShowing;
				repaint();
				break;
			case KeyEvent.VK_S: // Sound ON/OFF
				isSoundOn = !isSoundOn;
				break;
			}			
		} else {
			switch(e_.getKeyCode()) {
			case KeyEvent.VK_SPACE:
			case KeyEvent.VK_G:
				newGame();
				break;
			case KeyEvent.VK_H:
				isHelpShowing=!isHelpShowing;
				repaint();
				break;
			case KeyEvent.VK_S: // Sound ON/OFF
				isSoundOn = !isSoundOn;
				break;
			}			
		}

	}
	public void keyReleased(KeyEvent e_){}
	public void showHelp(Graphics g_) {
		int w = Integer.parseInt(bundle.getString("HelpWidth"));
		int h = Integer.parseInt(bundle.getString("HelpHeight"));
		int l = Integer.parseInt(bundle.getString("HelpLines"));
		int x = (getBounds().width-w)/2;
		int y = ((bH*sphH-h)/2)+offY;
		g_.setColor(new Color(0xe052adde,true));
		g_.fillRoundRect(x, y, w, h, 10, 10);
		g_.setColor(new Color(0xf0ffffff,true));
		for(int l_=0;l_<l;l_++) {
			text = bundle.getString("HelpMsg"+l_+".str");
			g_.drawString(text,x+10,y+16+(l_*16));
		}
	}
	
	/**
	 * Delegates to update so both paths draw through the off-screen buffer.
	 */
	public void paint(Graphics g){
	    update(g);
	}
	
	/**
	 * Composes the whole frame in bufImg, then copies it to g_ in one call.
	 */
	public void update(Graphics g_){
		Rectangle rec = getBounds();
		
		bufG.clearRect(rec.x, rec.y, rec.width, rec.height);
		bufG.drawImage(imgBackground, 0, 0, this);
		// Centres the title; >>1 halves the spare width.
		bufG.drawImage(imgTitle, (rec.width-imgTitle.getWidth(this))>>1, 0, this);
		
		// BOARD
		for(int i=0;i<bW;i++)
			for(int j=0;j<bH;j++)
				bufG.drawImage(imgSpheres[board[i][j]],i*sphW+offX,j*sphH+offY,this);
		// fall
		if (fallHeld)
			for(int i=0;i<fall.length;i++) {
				// The held trio is drawn in row 0, above the row it drops into.
				bufG.drawImage(imgSpheres[fall[i]],(fallX+i)*sphW+offX,offY,this);
			}
		
		bufG.setColor(new Color(0xe0dead52,true));
		// Marks the middle of row 1, the row that must stay empty.
		bufG.drawLine(offX,(int)(offY+sphH*1.5),offX+sphW*bW,(int)(offY+sphH*1.5));

		bufG.setColor(new Color(0));
		text = bundle.getString("Score.str");
		bufG.drawString(text+score,xMenu,yMenu);
		text = bundle.getString("BestScore.str");
		bufG.drawString(text+bestScore,xMenu+130,yMenu);
		text = bundle.getString("Level.str");
		bufG.drawString(text+(level+1),xMenu+260,yMenu);
		
		if (!isPlaying) {
			bufG.setColor(new Color(0x00e0e0e0));
			text = bundle.getString("StartMsg.str");
			bufG.drawString(text,xMenu,rec.height-8);
			// Translucent black over the board while no game runs.
			bufG.setColor(new Color(0xa0000000,true));
			bufG.fillRect(offX,offY,bW*sphW,bH*sphH);
		}
		if (isHelpShowing) showHelp(bufG);

		linkInterjeux = drawLink(bufG, "(c) www.games.example", rec.width - 130, rec.height - 8);
		g_.drawImage(bufImg, 0, 0, this);
	}
	
	public String getAppletInfo() {
		return "Copyright (c) 2002 Jean DUPONT \nhttp://www.games.example";
	}
	/**
	 * Builds the locale from the language, country and variant parameters, defaulting to French,
	 * then loads images and waits for them before reading sizes.
	 */
	public void init() {
		codeBase = getCodeBase();
	    mediaTracker = new MediaTracker(this);

		// Do the internationalization
		String[] localeData = new String[3];
		localeData[0] = getParameter("language");
		localeData[1] = getParameter("country");
		localeData[2] = getParameter("variant");
		if (localeData[0] == null) {
			localeData[0] = "fr"; //default language
		}
		if (localeData[1] == null) {
			localeData[1] = ""; //default country
		}

		Locale locale;
		if (localeData[2] == null) {
			locale = new Locale(localeData[0], localeData[1]);
		} else {
			locale = new Locale(localeData[0], localeData[1], localeData[2]);
		}
		bundle = ResourceBundle.getBundle("Cascade", locale);
		requestFocus();	
		
		// The buffer matches the applet's size at init, so update draws into a fixed-size image.
		bufImg = createImage(getWidth(), getHeight());
	    bufG = bufImg.getGraphics();

		// IMAGES
		imgBackground = getImage(codeBase, this.getParameter("IMG_BACK"));
	    mediaTracker.addImage(imgBackground, 0);
		imgTitle = getImage(codeBase, this.getParameter("IMG_TITLE"));
	    mediaTracker.addImage(imgTitle, 0);
	    bW = 9;
	    bH = 14;
	    offX = Integer.parseInt(this.getParameter("OffX"));
	    offY = 72;
	    
	    // Ten images, one per colour code 0-9; image 0 draws an empty cell.
	    imgSpheres = new Image[10];
	    for(int i=0;i<imgSpheres.length;i++) {
			imgSpheres[i] = getImage(codeBase, "sphere"+i+".png");
			mediaTracker.addImage(imgSpheres[i], 1);	    	
	    }		
	    
	    try {
	    	mediaTracker.waitForAll();
	    } catch(InterruptedException e) {
	    	System.err.println("Error while loading images." + e);
	    } 

	    // Sphere size is read only after waitForAll, as Image.getWidth returns -1 while the size
	    // is still unknown.
	    sphW= imgSpheres[0].getWidth(this);
	    sphH= imgSpheres[0].getHeight(this);
	    recBoard = new Rectangle(offX,offY,sphW*bW,sphH*bH);
	    
	    xMenu=8;
	    // The score line sits just above the board.
	    yMenu=offY-8;
	    
		initGame();
		addKeyListener(this);
		addMouseListener(this);
		
		repaint() ;
	}
	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}

	/**
	 * Board coordinates of a cell queued for a group check.
	 */
	public class Elem {
		int x,y;
		Elem(int x_, int y_) {
			x=x_;
			y=y_;
		}
	}
}
