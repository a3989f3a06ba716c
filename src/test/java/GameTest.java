/*
 * Drives the running game through Host. Each test starts from the title screen and picks a mode.
 * It then presses keys, or pauses, edits canvas fields directly and resumes, and waits for the
 * game thread to reach a score, state or field value before asserting. The MIDlet is started once
 * for the whole class, so static fields such as keyConfig carry over from one test to the next.
 * Board cells are indexed board[player][column][row], with row 13 the lowest, and one column is 16
 * pixels of pieceX.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Host.start();
	}

	@Before
	public void toTitle() throws Exception {
		// Tests share one running game, so each test first goes back to state 1 from wherever the
		// previous test left it.
		Host.title();
	}

	// 休憩中に落下中の玉の色と位置を決め、おじゃまの自動出現を止める
	private static void setUp(int pivot, int sub) throws Exception {
		// The fields are written while paused, so the piece stays where they put it until the
		// caller resumes with SOFT2; pieceX is left as it was.
		Host.pause();
		Host.set("garbageOff", new Integer(1));
		Host.ints("pivotColor")[0] = pivot;
		Host.ints("subColor")[0] = sub;
		Host.ints("pieceY")[0] = 0;
		Host.ints("rotation")[0] = 0;
	}

	@Test
	public void onePlayerMovesRotatesAndHardDrops() throws Exception {
		Host.play(0);
		assertFalse(((Boolean) Host.get("twoPlayer")).booleanValue());
		int x = Host.ints("pieceX")[0];
		Host.key(Host.LEFT);
		// One key press moves the piece by one 16-pixel column.
		assertEquals(x - 16, Host.ints("pieceX")[0]);
		Host.key(Host.RIGHT);
		assertEquals(x, Host.ints("pieceX")[0]);
		Host.key(Host.SELECT);
		assertEquals(1, Host.ints("rotation")[0]);
		int pivot = Host.ints("pivotColor")[0];
		int sub = Host.ints("subColor")[0];
		Host.key(Host.UP);
		// UP hard-drops, and the landing adds 30 to the score; waiting for that value makes sure
		// the board is read only after the pair has landed.
		Host.await("score", 30);
		// 回転1では子の玉は左隣の列に着く
		assertEquals(pivot, Host.board()[0][x >> 4][13]);
		assertEquals(sub, Host.board()[0][(x >> 4) - 1][13]);
	}

	@Test
	public void endlessFallsOnePixelAFrame() throws Exception {
		Host.play(2);
		assertTrue(((Boolean) Host.get("endless")).booleanValue());
		assertFalse(((Boolean) Host.get("twoPlayer")).booleanValue());
		Host.set("level", new Integer(8));
		int last = Host.ints("pieceY")[0];
		for (int n = 0; n < 10; n++) {
			// Waits for any change from the last pieceY, which must then be a downward step of 1
			// to 7 pixels.
			Host.await("pieceY", 0, last, false);
			int y = Host.ints("pieceY")[0];
			assertTrue("fell " + (y - last), y - last > 0 && y - last < 8);
			last = y;
		}
	}

	@Test
	public void twoPlayersMoveSendGarbageAndOneWins() throws Exception {
		Host.play(1);
		assertTrue(((Boolean) Host.get("twoPlayer")).booleanValue());
		int x = Host.ints("pieceX")[0];
		// 1P: ↓ 左, ↑ 右, 選択 回転
		Host.key(Host.DOWN);
		// In two-player mode both pieces start at the same x, and DOWN adds 16 to player 1's
		// pieceX only.
		assertEquals(x + 16, Host.ints("pieceX")[0]);
		assertEquals(x, Host.ints("pieceX")[1]);
		Host.key(Host.UP);
		assertEquals(x, Host.ints("pieceX")[0]);
		Host.key(Host.SELECT);
		assertEquals(1, Host.ints("rotation")[0]);
		// 2P: 0 左, 5 右, 8 回転
		Host.key('0');
		assertEquals(x - 16, Host.ints("pieceX")[1]);
		assertEquals(x, Host.ints("pieceX")[0]);
		Host.key('5');
		assertEquals(x, Host.ints("pieceX")[1]);
		Host.key('8');
		assertEquals(1, Host.ints("rotation")[1]);
		// 1P の連鎖で 2P におじゃまが送られる
		setUp(1, 1);
		// These two colour-1 balls beside the drop column and the colour-1 pair make four, and
		// their vanishing is what raises player 2's garbageCount[1] to 1 below.
		Host.board()[0][(x >> 4) - 1][13] = 1;
		Host.board()[0][(x >> 4) - 1][12] = 1;
		Host.soft("SOFT2");
		// → を押している間は速く落ちる
		Host.display().keyPressed(Host.RIGHT);
		Host.await("garbageCount", 1, 1);
		Host.display().keyReleased(Host.RIGHT);
		// sync lets the release event be handled before fastDrop[0] is read.
		Host.sync();
		assertFalse(((boolean[]) Host.get("fastDrop"))[0]);
		// The pivot's landing cell is empty again, so the four have vanished.
		assertEquals(0, Host.board()[0][x >> 4][13]);
		// 積み上がった 2P の負け
		Host.topOut(1);
		// topOut(1) fills player 2's board, so player2Won stays false.
		assertFalse(((Boolean) Host.get("player2Won")).booleanValue());
	}

	@Test
	public void pauseAndResume() throws Exception {
		Host.play(0);
		Host.soft("SOFT2");
		// SOFT2 during play pauses into state 3 and relabels the key; a second press resumes into
		// state 2.
		assertEquals(3, Host.intOf("state"));
		assertEquals("再開", Host.label("SOFT2"));
		Host.soft("SOFT2");
		assertEquals(2, Host.intOf("state"));
		assertEquals("休憩", Host.label("SOFT2"));
		// 電話機の中断
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		// pauseApp from the emulator must lead to the same paused state and label as the soft key.
		assertEquals(3, Host.intOf("state"));
		assertEquals("再開", Host.label("SOFT2"));
		Host.soft("SOFT1");
		Host.state(1);
		assertEquals("設定", Host.label("SOFT1"));
		assertEquals("終了", Host.label("SOFT2"));
	}

	@Test
	public void gameOverRetriesOrReturnsToTitle() throws Exception {
		Host.play(0);
		Host.topOut(0);
		assertEquals("ﾘﾄﾗｲ", Host.label("SOFT2"));
		assertEquals("ﾀｲﾄﾙ", Host.label("SOFT1"));
		// From game over, SOFT2 restarts in state 2 with the score and the board filled by topOut
		// cleared; SOFT1 instead goes to the title.
		Host.soft("SOFT2");
		Host.state(2);
		assertEquals(0, Host.intOf("score"));
		assertEquals(0, Host.board()[0][3][13]);
		Host.topOut(0);
		Host.soft("SOFT1");
		Host.state(1);
	}

	@Test
	public void gameSettingsWrapAndAreSaved() throws Exception {
		// SOFT1 on the title opens the settings, state 5, where UP and DOWN move the cursor and
		// LEFT and RIGHT change the value on its line.
		Host.soft("SOFT1");
		assertEquals(5, Host.intOf("state"));
		// スピード 50 → 0 → 100 → 0 → 50
		for (int n = 0; n < 5; n++) {
			Host.key(Host.LEFT);
		}
		assertEquals(0, Host.intOf("speed"));
		Host.key(Host.LEFT);
		assertEquals(100, Host.intOf("speed"));
		Host.key(Host.RIGHT);
		assertEquals(0, Host.intOf("speed"));
		// The speed steps by 10 and wraps at both ends; five RIGHT presses from 0 restore the 50
		// that record[6] checks at the end.
		for (int n = 0; n < 5; n++) {
			Host.key(Host.RIGHT);
		}
		// 色数 5 → 3 → 5 → 4
		Host.key(Host.DOWN);
		Host.key(Host.RIGHT);
		assertEquals(3, Host.intOf("colorCount"));
		Host.key(Host.LEFT);
		assertEquals(5, Host.intOf("colorCount"));
		// This LEFT leaves colorCount at 4, the value later found in record[5].
		Host.key(Host.LEFT);
		// カーソルは上端から下端へ
		Host.key(Host.UP);
		Host.key(Host.UP);
		// From the colour line, the first UP reaches the top line and the second wraps the cursor
		// to 210, whose RIGHT raises garbageFrequency to 11.
		assertEquals(210, Host.intOf("cursor"));
		Host.key(Host.RIGHT);
		assertEquals(11, Host.intOf("garbageFrequency"));
		// SOFT2 leaves the settings for the title, and the three changed values appear in record
		// bytes 5, 6 and 14.
		Host.soft("SOFT2");
		assertEquals(1, Host.intOf("state"));
		byte[] record = Host.record();
		assertEquals(4, record[5]);
		assertEquals(50, record[6]);
		assertEquals(11, record[14]);
	}

	@Test
	public void colorsAndBackgrounds() throws Exception {
		Host.soft("SOFT1");
		Host.soft("SOFT1");
		// Two SOFT1 presses go from the title through the settings to state 10, where digit keys
		// edit textColors for the current background.
		assertEquals(10, Host.intOf("state"));
		int background = Host.intOf("background");
		Host.key('1');
		Host.key('4');
		assertEquals(0x101000, Host.ints("textColors")[background]);
		Host.key('9');
		assertEquals(0x1010f0, Host.ints("textColors")[background]);
		Host.key('0');
		assertEquals(0, Host.ints("textColors")[background]);
		// 見出しを飛ばして背景選択へ
		Host.key(Host.DOWN);
		assertEquals(90, Host.intOf("cursor"));
		Host.key(Host.DOWN);
		// Seven RIGHT presses step background once around all seven values, and after each frame
		// the canvas is still on screen.
		for (int n = 0; n < 7; n++) {
			Host.key(Host.RIGHT);
			assertEquals((background + n + 1) % 7, Host.intOf("background"));
			Host.frame();
			assertTrue(Host.display().getCurrent() instanceof ChainCanvas);
		}
		Host.soft("SOFT2");
		assertEquals(1, Host.intOf("state"));
	}

	@Test
	public void keySettingsActInTwoPlayerPlay() throws Exception {
		// keyConfig is static and outlives this test, so a copy is written back in finally even
		// when an assertion fails.
		int[] keys = (int[]) Host.ints("keyConfig").clone();
		try {
			Host.soft("SOFT1");
			Host.soft("SOFT1");
			Host.soft("SOFT1");
			// Three SOFT1 presses from the title reach the key settings, state 11, with the cursor
			// on the first entry.
			assertEquals(11, Host.intOf("state"));
			assertEquals(0, Host.intOf("cursor"));
			// 1P 左移動に ← を割り当てる
			Host.key(Host.LEFT);
			// keyConfig[0] becomes 2 and the cursor moves on by 30 to the next entry.
			assertEquals(2, Host.ints("keyConfig")[0]);
			assertEquals(30, Host.intOf("cursor"));
			Host.soft("SOFT2");
			Host.play(1);
			int x = Host.ints("pieceX")[0];
			// In two-player play LEFT now adds 16 to player 1's pieceX, which DOWN did before.
			Host.key(Host.LEFT);
			assertEquals(x + 16, Host.ints("pieceX")[0]);
		} finally {
			Host.set("keyConfig", keys);
		}
	}

	@Test
	public void fourVanishWithGarbageNextToThem() throws Exception {
		Host.play(0);
		setUp(2, 2);
		int[][] board = Host.board()[0];
		board[1][13] = 2;
		board[2][13] = 2;
		// The 7s at board[1][12] and board[4][13] touch the group of 2s and vanish with it, while
		// the one at board[5][13] touches none and stays; these are the two garbage balls in the
		// score below.
		board[1][12] = 7;
		board[4][13] = 7;
		board[5][13] = 7;
		// 同じ判定で消える、おじゃまに触れない別の 4 個
		board[6][13] = 4;
		// The 4 at the bottom of column 6 keeps the four 3s above it off row 13, so none of them
		// touches the 7 at board[5][13].
		for (int row = 12; row >= 9; row--) {
			board[6][row] = 3;
		}
		Host.soft("SOFT2");
		Host.key(Host.UP);
		// 落下 30 点 + (4 個 + おじゃま 2 個) * 10 + 4 個 * 10
		Host.await("score", 130);
		// The board is read only once pivotLanded[0] is back at 0.
		Host.await("pivotLanded", 0, 0);
		assertEquals(0, board[1][13]);
		assertEquals(0, board[1][12]);
		assertEquals(0, board[3][12]);
		assertEquals(0, board[4][13]);
		assertEquals(7, board[5][13]);
		assertEquals(0, board[6][12]);
	}

	@Test
	public void fourReachingTheTopRowVanish() throws Exception {
		Host.play(0);
		setUp(1, 1);
		// pieceX 32 is column 2.
		Host.ints("pieceX")[0] = 32;
		int[][] board = Host.board()[0];
		// Columns 1 and 2 are filled up to row 2 with 3s and 4s that alternate down each column
		// and across the pair, so no two neighbours match.
		for (int row = 13; row >= 2; row--) {
			board[1][row] = 3 + row % 2;
			board[2][row] = 4 - row % 2;
		}
		board[1][1] = 1;
		board[2][2] = 1;
		Host.soft("SOFT2");
		// 子の玉は最上段に着く
		Host.await("score", 40);
		// Score 40 is four balls at 10 points with no drop points, since the pair is not
		// hard-dropped; board[1][1] being cleared shows it was one of the four.
		assertEquals(0, board[1][1]);
	}

	@Test
	public void whatFallsMakesASecondChain() throws Exception {
		Host.play(0);
		setUp(1, 1);
		int[][] board = Host.board()[0];
		board[2][13] = 1;
		board[2][12] = 1;
		board[2][11] = 3;
		board[2][10] = 3;
		board[2][9] = 3;
		// Once the four 1s go, the three 3s in column 2 fall to rows 13 to 11 beside the 3 at
		// board[1][13] and make the second chain.
		board[1][13] = 3;
		Host.soft("SOFT2");
		Host.key(Host.UP);
		// 30 + 40 + (40 + 4 * 10 * 2 * 2)
		Host.await("score", 270);
		assertEquals(2, Host.intOf("maxChain"));
		Host.await("pivotLanded", 0, 0);
		for (int row = 13; row >= 9; row--) {
			assertEquals(0, board[1][row] + board[2][row] + board[3][row]);
		}
	}

	@Test
	public void betterFiguresAreSavedAtGameOver() throws Exception {
		Host.play(0);
		Host.pause();
		// Score 300 and maxChain 3 are written while paused, and game over then saves them as
		// better figures.
		Host.set("score", new Integer(300));
		Host.set("maxChain", new Integer(3));
		Host.soft("SOFT2");
		Host.topOut(0);
		byte[] record = Host.record();
		// The score is kept in 7-bit parts with the low part first: 300 is 44 + (2 << 7).
		assertEquals(300, record[0] + (record[1] << 7));
		assertEquals(3, record[4]);
		assertEquals(300, Host.intOf("highScore"));
	}
}
