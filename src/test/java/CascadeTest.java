/*
 * Plays Cascade end to end. Each test starts the game through AppletViewer.main, finds the window
 * that holds it, and sends key and mouse events straight to the listeners the game registered, on
 * the event thread. Reflection reads and writes private fields such as board, fall, fallX, score
 * and level, so a test can lay an exact position before a space press drops the piece. The test
 * then checks the board and score that result. After each test close() disposes the window.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Starts Cascade through the host stand-in as its main does, and plays it as a player would:
// events go to the listeners that init() registered, on the event thread.
class CascadeTest {
	private Frame	frame;
	private Cascade	game;

	private void start(String... args_) throws Exception {
		AppletViewer.main(args_);
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && f.getComponent(0) instanceof Cascade) frame = f;
		game = (Cascade) frame.getComponent(0);
	}

	@AfterEach
	void close() {
		// The null check covers a start() that failed before a frame was found.
		if (frame != null) frame.dispose();
	}

	private Field field(String name_) throws Exception {
		// A misspelt name throws NoSuchFieldException. setAccessible is what lets the test reach
		// private fields.
		Field f = Cascade.class.getDeclaredField(name_);
		f.setAccessible(true);
		return f;
	}

	private Object get(String name_) throws Exception {
		return field(name_).get(game);
	}

	private void set(String name_, Object value_) throws Exception {
		field(name_).set(game, value_);
	}

	private void press(int code_) throws Exception {
		// invokeAndWait blocks until the handler has run on the event thread, so the next
		// assertion sees its effect. Calling keyPressed directly means no keyboard focus is
		// needed. keyTyped and keyReleased are never sent.
		EventQueue.invokeAndWait(() -> {
			for (KeyListener l : game.getKeyListeners())
				l.keyPressed(new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, code_, KeyEvent.CHAR_UNDEFINED));
		});
	}

	private int[] paint() throws Exception {
		// Draws off-screen at the component's packed size and returns the pixels row by row, so
		// two calls can be compared with Arrays.equals.
		BufferedImage img = new BufferedImage(game.getWidth(), game.getHeight(), BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> game.paint(img.getGraphics()));
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	// Empties the board and lays cells given as {x, y, colour}; row 13 is the bottom.
	private byte[][] lay(int[]... cells_) throws Exception {
		// The live field is cleared in place and returned, so a test's reference shows what a
		// later drop does to it.
		byte[][] board = (byte[][]) get("board");
		for (byte[] column : board) Arrays.fill(column, (byte) 0);
		for (int[] c : cells_) board[c[0]][c[1]] = (byte) c[2];
		return board;
	}

	private void drop(int x_, int... colours_) throws Exception {
		byte[] fall = (byte[]) get("fall");
		// colours_ must hold at least fall.length values, or this loop throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fall.length; i++) fall[i] = (byte) colours_[i];
		set("fallX", x_);
		press(KeyEvent.VK_SPACE);
	}

	@Test
	void startsInFrenchByDefaultAndInEnglishWithLanguageEn() throws Exception {
		start();
		assertEquals("Niveau : ", game.bundle.getString("Level.str"));
		paint();
		close();
		// The key=value argument becomes the applet parameter language=en.
		start("language=en");
		assertEquals("Level: ", game.bundle.getString("Level.str"));
		paint();
	}

	@Test
	void gStartsTheFirstLevelWithAHeldPiece() throws Exception {
		start();
		press(KeyEvent.VK_G);
		assertEquals(true, get("isPlaying"));
		assertEquals(0, get("level"));
		byte[][] board = (byte[][]) get("board");
		for (byte[] column : board)
			for (int y = 0; y < 14; y++)
				// lvlHeight[0] = 8 rows from the bottom, in lvlColors[0] = 3 colours
				assertTrue(y < 6 ? column[y] == 0 : column[y] >= 1 && column[y] <= 3);
		for (byte c : (byte[]) get("fall")) assertTrue(c >= 1 && c <= 3);
		assertEquals(3, get("fallX"));
		assertEquals(true, get("fallHeld"));
	}

	@Test
	void arrowsMoveThePieceWithinTheBoard() throws Exception {
		start();
		press(KeyEvent.VK_G);
		press(KeyEvent.VK_LEFT);
		assertEquals(2, get("fallX"));
		press(KeyEvent.VK_RIGHT);
		assertEquals(3, get("fallX"));
		// Five presses from 3 stop at 0, and eight presses from 0 stop at 6. The column is clamped
		// at both ends.
		for (int i = 0; i < 5; i++) press(KeyEvent.VK_LEFT);
		assertEquals(0, get("fallX"));
		for (int i = 0; i < 8; i++) press(KeyEvent.VK_RIGHT);
		assertEquals(6, get("fallX"));
	}

	@Test
	void aDropThatCompletesAGroupClearsItAndScores() throws Exception {
		start();
		press(KeyEvent.VK_G);
		set("score", 100);
		byte[][] board = lay(new int[] {3, 13, 1}, new int[] {4, 13, 1}, new int[] {4, 12, 2});
		drop(2, 1, 3, 3);
		assertEquals(0, board[2][13]);
		assertArrayEquals(new byte[] {0, 3}, Arrays.copyOfRange(board[3], 12, 14));
		assertArrayEquals(new byte[] {3, 2}, Arrays.copyOfRange(board[4], 12, 14));
		// As written, the expected score is 100, less 20 for the drop, plus 3*10+1 for the group
		// of three.
		assertEquals(100 - 20 + 3 * 10 + 1, get("score"));
	}

	@Test
	void theFallAfterAClearCompletesAChain() throws Exception {
		start();
		press(KeyEvent.VK_G);
		byte[][] board = lay(new int[] {0, 13, 2}, new int[] {1, 13, 2}, new int[] {2, 13, 1},
				new int[] {2, 12, 2}, new int[] {3, 13, 1});
		drop(4, 1, 3, 3);
		for (int x = 0; x < 5; x++) assertArrayEquals(new byte[14], board[x]);
		assertEquals(3, board[5][13]);
		assertEquals(3, board[6][13]);
		// There are two clears of three, each worth 3*10+1, and nothing is taken for the drop at
		// score 0.
		assertEquals(2 * (3 * 10 + 1), get("score"));
	}

	@Test
	void emptyingTheBoardLeadsToTheNextLevel() throws Exception {
		start();
		press(KeyEvent.VK_G);
		set("level", 1);
		lay();
		drop(0, 1, 1, 1);
		assertEquals(2, get("level"));
		// The expected score is 3*10+2 plus 500*2.
		assertEquals(3 * 10 + 2 + 500 * 2, get("score"));
		// lvlHeight[2] = 8 rows
		for (byte[] column : (byte[][]) get("board")) {
			assertEquals(0, column[5]);
			assertTrue(column[6] != 0 && column[13] != 0);
		}
	}

	@Test
	void aFullColumnEndsTheGameAndKeepsTheBestScore() throws Exception {
		start();
		press(KeyEvent.VK_G);
		set("score", 200);
		set("bestScore", 100);
		int[][] column = new int[12][];
		// Rows 2 to 13 of column 0 alternate colours: y=2 gives 1 and y=3 gives 2. No three alike
		// touch vertically, and only rows 0 and 1 stay free.
		for (int y = 2; y < 14; y++) column[y - 2] = new int[] {0, y, 1 + y % 2};
		lay(column);
		drop(0, 3, 3, 3);
		assertEquals(false, get("isPlaying"));
		// 180 is the score of 200 less 20 for the drop.
		assertEquals(180, get("bestScore"));
		press(KeyEvent.VK_G);
		assertEquals(true, get("isPlaying"));
		assertEquals(0, get("score"));
		assertEquals(180, get("bestScore"));
	}

	@Test
	void numpadPlusSkipsALevelAndEndsTheGamePastTheLast() throws Exception {
		start();
		press(KeyEvent.VK_G);
		press(KeyEvent.VK_ADD);
		assertEquals(1, get("level"));
		assertEquals(true, get("isPlaying"));
		set("level", 13);
		press(KeyEvent.VK_ADD);
		assertEquals(false, get("isPlaying"));
		assertEquals(13, get("level"));
	}

	@Test
	void hShowsAndHidesTheHelpIdleAndPlaying() throws Exception {
		start();
		// This idle image is the baseline that the help screen must change.
		int[] plain = paint();
		press(KeyEvent.VK_H);
		assertEquals(true, get("isHelpShowing"));
		assertFalse(Arrays.equals(plain, paint()));
		press(KeyEvent.VK_H);
		assertEquals(false, get("isHelpShowing"));
		press(KeyEvent.VK_G);
		press(KeyEvent.VK_H);
		assertEquals(true, get("isHelpShowing"));
		paint();
		press(KeyEvent.VK_H);
		assertEquals(false, get("isHelpShowing"));
	}

	@Test
	void aClickOnTheCopyrightOpensTheSite() throws Exception {
		start();
		paint();
		Rectangle link = (Rectangle) get("linkInterjeux");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// AppletViewer.showDocument prints the URL and target to System.out, so the output is
		// captured. The finally block restores the stream even if the click fails.
		System.setOut(new PrintStream(out, true));
		try {
			EventQueue.invokeAndWait(() -> {
				for (MouseListener l : game.getMouseListeners())
					l.mouseClicked(new MouseEvent(game, MouseEvent.MOUSE_CLICKED, 0, 0,
							(int) link.getCenterX(), (int) link.getCenterY(), 1, false));
			});
		} finally {
			System.setOut(stdout);
		}
		// startsWith is used because the printed line goes on with a space and the target.
		assertTrue(out.toString().startsWith(
				"http://www.games.example/php/refout.php3?name=3Fall&url=" + game.getDocumentBase()));
	}

	// a group of two stays, the emptied entry cells are no group, and at score 0 a drop costs nothing
	@Test
	void aDropWithoutAGroupOfThreeScoresNothing() throws Exception {
		start();
		press(KeyEvent.VK_G);
		byte[][] board = lay(new int[] {0, 13, 1});
		drop(1, 1, 2, 3);
		assertEquals(1, board[0][13]);
		assertEquals(1, board[1][13]);
		assertEquals(0, get("score"));
	}
}
