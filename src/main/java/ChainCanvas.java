/*
 * Runs a falling-pair chain puzzle on a MIDP Canvas for one or two players. run() is the game
 * thread: each tick it advances play through updatePlayer, composes a whole frame into an
 * off-screen image with render, then sleeps speed milliseconds, and paint just copies that image
 * to the screen. The key and soft-key callbacks change the same static fields from the UI thread,
 * and they synchronize on the canvas as render and paint do. An integer state picks the screen: 1
 * title, 2 play, 3 pause, 4 reset, 5 game settings, 8 mode select, 9 game over, 10 color settings,
 * 11 key settings. Landed pairs go through detectChains and floodFill; cleared groups blink, then
 * applyGravity drops what is left and checks again, which is how chains are counted.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all game state is held in static fields, so every method reads and writes one shared set
 * of boards and settings. Per-player values sit in two-element arrays indexed by player, 0 or 1.
 */
final class ChainCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * A single alert is reused for errors caught in render and keyPressed; the constructor sets
	 * its timeout to FOREVER.
	 */
	private static Alert errorAlert = new Alert("Alert", "ｴﾗｰです。", null, null);
	private static Random random = new Random();
	private static MIDlet midlet;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Holds the two current soft-key commands. setSoftKey replaces them, and commandAction tells
	 * the two apart by comparing references against this array.
	 */
	private static Command[] commands = new Command[2];
	// 0:バックバッファ 1:グラデーション背景 2～6:背景画像
	private static Image[] images = new Image[7];
	// 玉画像
	private static Image[] ballImages = new Image[7];
	/**
	 * Draws the gradient into images[1]; the constructor uses it, and so does the background-color
	 * editor when the color changes.
	 */
	private static Graphics gradientGraphics;
	/**
	 * Draws into the back buffer images[0]. It is translated so that a 240x240 logical area is
	 * centred on the screen.
	 */
	private static Graphics backGraphics;
	// 落下中の玉の色と次の玉の色
	private int[] pivotColor = new int[2];
	private int[] subColor = new int[2];
	private int[] nextPivotColor = new int[2];
	private int[] nextSubColor = new int[2];
	// 盤面用配列
	private static int[][][] board = new int[2][8][15];
	// 連鎖チェック用配列
	private static int[][][] checked = new int[2][8][15];
	// スタック用配列
	private static int[][] chainStack = new int[2][72];
	// 色一覧
	private static int[] ballColors = { 0xff, 0xc000, 0xff0000, 0xff00ff, 0xffffff };
	// おじゃま
	private static int[][] garbageY = new int[2][18];
	// キーコンフィグ
	private static int[] keyConfig = { 1, 0, 4, 3, 5, 10, 13, 12 };
	/**
	 * Parallel to keyNames. The negative codes are the ones the play and menu code tests for up,
	 * down, left, right and select, and the final 0 pairs with the clear name.
	 */
	private static int[] keyCodes = { -1, -2, -3, -4, -5, KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4,
			KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND, 0 };
	// キー名の表示
	private static String[] keyNames = { "↑", "↓", "←", "→", "ｹｯﾃｲ", "０", "１", "２", "３", "４", "５",
			"６", "７", "８", "９", "＊", "＃", "ｸﾘｱ" };
	// 背景ごとの文字色
	private static int[] textColors = new int[7];
	// 画面状態
	public static int state = -1;
	// メニューのカーソル位置
	private static int cursor;
	/**
	 * Holds the pivot ball's pixel position. The column is pieceX >> 4; movePlayer keeps pieceX
	 * between 16 and 96 (columns 1..6) and pieceY at most 208 (row 13).
	 */
	private static int[] pieceX = new int[2];
	private static int[] pieceY = new int[2];
	/**
	 * Offset of the second ball from the pivot, set from rotation: 0 puts it above (y -16), 1 to
	 * the left (x -16), 2 below (y +16), 3 to the right (x +16).
	 */
	private static int[] subOffsetX = new int[2];
	private static int[] subOffsetY = new int[2];
	/**
	 * Pixel y at which each ball would come to rest. updatePlayer computes it every tick for the
	 * guide circles and for hard drop.
	 */
	private static int[] guideSubY = new int[2];
	private static int[] guidePivotY = new int[2];
	/**
	 * Flags, 0 or 1. A sum of 2 means the pair is fully placed, and a sum of 1 means it has split
	 * with one ball still falling.
	 */
	private static int[] pivotLanded = new int[2];
	private static int[] subLanded = new int[2];
	private static int[] rotation = new int[2];
	/**
	 * Garbage balls waiting to fall on a player. Opponents' chains raise it, and the player's own
	 * chains lower it.
	 */
	private static int[] garbageCount = new int[2];
	/**
	 * Counts the ticks a ball has spent touching something; placement is committed once this count
	 * reaches landDelay.
	 */
	private static int[] landWait = new int[2];
	/**
	 * Counts the ticks of a clear's blink. Cells marked 6 are drawn only while it is odd, which
	 * makes them flash.
	 */
	private static int[] blinkCounter = new int[2];
	/**
	 * 0 means no garbage, 1 means garbage is falling (the pair is hidden), and 2 means it has
	 * settled and the next pair may spawn.
	 */
	private static int[] garbageState = new int[2];
	private static boolean[] chaining = new boolean[2];
	private static boolean[] fastDrop = new boolean[2];
	/**
	 * Base color added to the gradient; the initial value 240 sits entirely in the blue channel.
	 */
	private static int bgColor = 240;
	/**
	 * Pulsing highlight color for the selected menu line and the game-over text; run() steps it
	 * every tick.
	 */
	private static int flashColor;
	/**
	 * While floodFill runs, this is the index of the last entry pushed to chainStack. A group of n
	 * balls therefore leaves it at n - 1, and the test >= 3 means four or more balls.
	 */
	private static int groupSize;
	private static int score;
	// ハイスコア
	private static int highScore;
	/**
	 * maxChain is the best chain in the current game, and bestChain is the stored record it is
	 * compared against at game over.
	 */
	private static int maxChain;
	private static int bestChain;
	// 連鎖情報
	private static int chain;
	/**
	 * Score collected across the links of a running chain. It is added to score each time a blink
	 * ends.
	 */
	private static int chainScore;
	/**
	 * Milliseconds run() sleeps per tick, 0..100 in steps of 10.
	 */
	private static int speed;
	/**
	 * Chain number shown in the on-screen message, and the threshold a chain must pass to show it
	 * again.
	 */
	private static int chainDisplay = 1;
	/**
	 * Fall speed in pixels per tick outside endless mode, 1..15.
	 */
	private static int level = 1;
	private static int chainMessageTimer;
	/**
	 * Number of ball colors in play, 3..5.
	 */
	private static int colorCount = 5;
	/**
	 * Either 0 or 2, so rotateDirection - 1 gives a rotation step of -1 or +1.
	 */
	private static int rotateDirection;
	/**
	 * Ticks of grace, 0..16, before a touching ball is fixed in place.
	 */
	private static int landDelay;
	/**
	 * A value of 1 turns off the random garbage in single-player games.
	 */
	private static int garbageOff;
	private static int autoBackgroundOff;
	/**
	 * Single-player garbage arrives on a 1-in-garbageFrequency chance each time a new pair spawns;
	 * the range is 1..20.
	 */
	private static int garbageFrequency;
	/**
	 * 0 draws a plain white fill, 1 the gradient in images[1], and 2..6 the loaded picture images.
	 * It also indexes textColors.
	 */
	private static int background;
	/**
	 * Vertical offset of the winner text on the two-player game-over screen; render bounces it
	 * between about -11 and 11.
	 */
	private static int winTextOffset;
	private static int winTextDirection;
	/**
	 * Spawn column in pixels, 16..96 in steps of 16.
	 */
	private static int spawnX;
	private static int showGuide;
	/**
	 * Set when player 0 tops out, so it names the winner of a two-player game.
	 */
	private static boolean player2Won;
	private static boolean twoPlayer;
	/**
	 * Set by the up key and cleared at the end of the next play tick, so each press drops the pair
	 * at most once.
	 */
	private static boolean hardDrop;
	/**
	 * Endless mode ignores level and falls one pixel per tick.
	 */
	private static boolean endless;
	/**
	 * Tells the reset in state 4 to go straight back into play instead of to the title.
	 */
	private static boolean retry;
	private static String leftLabel = "逆回";
	// ランク表示用
	private static String[] rankNames = { "ありえない", "ド素人", "初心者", "初級", "コツつかんだかも",
			"脱初心者？", "中級", "ラッキーセブン", "よくやった、感動した！", "上級", "ここまでやるとは！",
			"天才かも・・・", "ってゆうかプロ", "これ以上無理？", "あと一歩 ガンバ！" };

	/**
	 * The constructor sets up the soft keys, builds the back buffer and loads the background
	 * pictures. It also paints the first gradient. The loading and game start themselves happen
	 * later, in run().
	 */
	ChainCanvas(MIDlet midlet) {
		errorAlert.setTimeout(Alert.FOREVER);
		ChainCanvas.midlet = midlet;
		// 基本設定
		setSoftKey(1, "設定");
		setSoftKey(0, "終了");
		setCommandListener(this);
		// バックバッファ
		images[0] = Image.createImage(getWidth(), getHeight());
		backGraphics = images[0].getGraphics();
		// Centres the 240x240 logical area on the screen. A 240x268 screen, for example, gives
		// translate(0, 14), so the fills below start at 120 - getWidth()/2 to cover the whole
		// screen in logical coordinates.
		backGraphics.translate(getWidth() / 2 - 120, getHeight() / 2 - 120);
		backGraphics.setFont(font);
		// グラデーション背景
		images[1] = Image.createImage(240, 240);
		gradientGraphics = images[1].getGraphics();
		// 背景画像
		for (int n = 4; n >= 0; n--) {
			// Loads /0.png through /4.png into images[2..6]. A picture that fails to load is
			// skipped, which leaves its slot null.
			try {
				images[n + 2] = Image.createImage("/" + n + ".png");
				System.gc();
			} catch (Exception e) {
			}
		}
		// 初期背景
		for (int n = 64; n >= 0; n--) {
			// Paints 65 horizontal bands from the bottom up, with green rising as n rises. For a
			// 240-pixel-high screen each band is (240 + 64) >> 6 = 4 pixels tall, and band n is
			// drawn at y = 240 - 4n. At n = 64 the green term is 255 << 8.
			gradientGraphics.setColor((4 * n - 1 << 8) + bgColor);
			gradientGraphics.fillRect(0, getHeight() - (getHeight() + 64 >> 6) * n,
					getWidth(), getHeight() + 64 >> 6);
		}
	}

	// メインループ
	public void run() {
		loadImages();
		// Must come before loadRecord, because loadRecord reads record 1 and this call creates it
		// when the store is empty.
		ensureSaveRecord();
		loadRecord();
		// Applies the loaded spawn column to both players' first pairs.
		pieceX[0] = pieceX[1] = spawnX;
		// 左右の壁
		for (int row = 14; row >= 0; row--) {
			// Marks the wall cells in both board and checked. In board, -1 never equals a color;
			// in checked it is nonzero, so floodFill and the landing scans stop at the walls.
			board[1][0][row] = -1;
			checked[1][0][row] = -1;
			board[1][7][row] = -1;
			checked[1][7][row] = -1;
			board[0][0][row] = -1;
			checked[0][0][row] = -1;
			board[0][7][row] = -1;
			checked[0][7][row] = -1;
		}
		// 底
		for (int col = 7; col >= 0; col--) {
			// Sets the floor, row 14, the same way. The landing scans and applyGravity stop on it.
			board[1][col][14] = -1;
			checked[1][col][14] = -1;
			board[0][col][14] = -1;
			checked[0][col][14] = -1;
		}
		for (int n = 17; n >= 0; n--) {
			// Marks all garbage slots unused before the first frame.
			garbageY[0][n] = -1;
			garbageY[1][n] = -1;
		}
		// Leaving state -1 lets render start drawing, now that the images are loaded.
		state = 1;
		while (true) {
			// 色変化
			flashColor += 0x0f0f0f * (flashColor % 5 == 0 ? 1 : -1);
			if (flashColor > 0xffffff || flashColor < 0) {
				flashColor = flashColor < 0 ? 0 : 0xfffffe;
			}
			// 自動処理
			updatePlayer(0);
			// 再描画
			render();
			try {
				// A speed of 0 makes the loop run with no pause between ticks.
				Thread.sleep(speed);
			} catch (Exception e) {
			}
		}
	}

	// 自動処理
	public void updatePlayer(int player) {
		try {
			switch (state) {
			// 通常プレイ
			case 2:
				// 連鎖中の場合
				if (chaining[player]) {
					// After eight ticks of blinking, the marked balls are removed and the chain
					// advances by one.
					blinkCounter[player]++;
					if (blinkCounter[player] >= 8) {
						for (int col = 6; col >= 1; col--) {
							for (int row = 13; row >= 1; row--) {
								if (board[player][col][row] == 6) {
									board[player][col][row] = 0;
								}
							}
						}
						blinkCounter[player] = 0;
						chaining[player] = false;
						score += chainScore;
						chain++;
						if (twoPlayer) {
							if (garbageCount[player] > 0) {
								// Chains first cancel the player's own pending garbage, and any
								// excess goes to the opponent. With 2 pending and chain 5, for
								// example, the count reaches -3, so the opponent gets 3 and this
								// player keeps 0.
								garbageCount[player] -= chain;
								if (garbageCount[player] < 0) {
									garbageCount[player == 0 ? 1 : 0] -= garbageCount[player];
									garbageCount[player] = 0;
								}
							} else {
								garbageCount[player == 0 ? 1 : 0] += chain;
							}
						}
						if (maxChain < chain) {
							maxChain = chain;
						}
						state = 2;
						// The chain message appears only when this chain is longer than the one
						// already on display.
						if (chain > chainDisplay) {
							chainMessageTimer = 20;
							chainDisplay = chain;
						}
						// Dropping the remaining balls runs detectChains again. If a new group
						// forms, chaining turns back on and the next blink counts one more link.
						applyGravity(player);
					}
				} else {
					// Row 0 is cleared every tick, so nothing stays in the hidden top row.
					for (int col = 6; col >= 1; col--) {
						board[player][col][0] = 0;
						checked[player][col][0] = 0;
					}
					// 着地済みなら次の玉へ
					if (pivotLanded[player] + subLanded[player] == 2 || garbageState[player] == 2) {
						if (garbageState[player] == 2) {
							garbageState[player] = 0;
							for (int n = 17; n >= 0; n--) {
								garbageY[player][n] = -1;
							}
							garbageCount[player] = 0;
						}
						pivotLanded[player] = 0;
						subLanded[player] = 0;
						rotation[player] = 0;
						// The second ball starts 32 pixels above the pivot; movePlayer sets the
						// real offset on the next move.
						subOffsetY[player] = -32;
						subOffsetX[player] = 0;
						pieceY[player] = 0;
						pieceX[player] = spawnX;
						// The pair shown as next becomes the current pair.
						pivotColor[player] = nextPivotColor[player];
						subColor[player] = nextSubColor[player];
						// おじゃま
						if (garbageCount[player] > 0) {
							// Lays out pending garbage as rows of six starting at y 0, -16 and
							// -32. With a count of 8, for example, slots 0..5 get y 0, then the
							// remainder step below places two balls at y -16.
							if (garbageCount[player] == 18) {
								for (int n = 17; n >= 12; n--) {
									garbageY[player][n] = -32;
								}
							}
							if (garbageCount[player] >= 12) {
								for (int n = 11; n >= 6; n--) {
									garbageY[player][n] = -16;
								}
							}
							if (garbageCount[player] >= 6) {
								for (int n = 5; n >= 0; n--) {
									garbageY[player][n] = 0;
								}
							}
							// Places count % 6 balls in random, distinct columns of the next
							// partial row. The loop redraws a column until it finds a slot that
							// does not already hold that row's y.
							for (int n = garbageCount[player] % 6; n > 0; n--) {
								int column;
								do {
									column = (random.nextInt() >>> 1) % 6;
								} while (garbageY[player][column + garbageCount[player] / 6 * 6] == -16 * (garbageCount[player] / 6));
								garbageY[player][column + garbageCount[player] / 6 * 6] = -16 * (garbageCount[player] / 6);
							}
							// Hides the new pair so render can animate the garbage falling.
							garbageState[player] = 1;
						} else {
							// 次に落ちる玉の種類決定
							nextPivotColor[player] = (random.nextInt() >>> 1) % colorCount + 1;
							nextSubColor[player] = (random.nextInt() >>> 1) % colorCount + 1;
						}
						// In single play a new garbage batch of 1..6 balls may be queued here. >>>
						// 1 makes the random number nonnegative before the modulo.
						if (!twoPlayer && garbageCount[player] == 0 && garbageOff == 0
								&& (random.nextInt() >>> 1) % garbageFrequency == 0) {
							garbageCount[player] = (random.nextInt() >>> 1) % 6 + 1;
						}
					}
					// 着地予定位置
					guidePivotY[player] = 0;
					guideSubY[player] = 0;
					// Scans down the pivot column for the last empty row; the floor at row 14 ends
					// the scan. For rotation 0 the second ball rests one row higher, and for
					// rotation 2 it takes the landing cell and the pivot sits above it.
					while (board[player][pieceX[player] >> 4][guidePivotY[player] + 16 >> 4] == 0) {
						guidePivotY[player] += 16;
					}
					if (rotation[player] == 0) {
						guideSubY[player] = guidePivotY[player] - 16;
					}
					if (rotation[player] == 2) {
						guideSubY[player] = guidePivotY[player];
						guidePivotY[player] -= 16;
					}
					if (rotation[player] == 1 || rotation[player] == 3) {
						// For rotations 1 and 3 the second ball lands on its own, in column
						// (pieceX >> 4) + rotation - 2, which is one to the left for 1 and one to
						// the right for 3.
						while (board[player][rotation[player] - 2 + (pieceX[player] >> 4)][guideSubY[player] + 16 >> 4] == 0) {
							guideSubY[player] += 16;
						}
					}
					// 一気に落とす
					if (garbageState[player] != 1 && hardDrop && guidePivotY[player] >= 16 && guideSubY[player] >= 16) {
						board[player][pieceX[player] >> 4][guidePivotY[player] >> 4] = pivotColor[player];
						if (rotation[player] == 0 || rotation[player] == 2) {
							board[player][pieceX[player] >> 4][guideSubY[player] >> 4] = subColor[player];
						}
						if (rotation[player] == 1 || rotation[player] == 3) {
							board[player][rotation[player] - 2 + (pieceX[player] >> 4)][guideSubY[player] >> 4] = subColor[player];
						}
						pivotLanded[player] = 1;
						subLanded[player] = 1;
						score += 30;
						detectChains(player);
					}
					hardDrop = false;
					// レベルアップ
					if (score / 1000 + 1 > level * level) {
						if (autoBackgroundOff == 0) {
							int next;
							// Picks a random background 1..6 different from the current one. It is
							// applied only when the current background is not the plain one.
							for (next = (random.nextInt() >>> 1) % 6 + 1; background == next; next = (random.nextInt() >>> 1) % 6 + 1) {
							}
							if (background != 0) {
								background = next;
							}
						}
						level++;
						if (level > 15) {
							level = 15;
						}
					}
					// 高速落下処理
					if (garbageState[player] != 1 && fastDrop[player] && pivotLanded[player] + subLanded[player] == 0) {
						pieceY[player] += 15;
						score++;
						movePlayer(-1, player);
					}
					// 通常落下
					if (pivotLanded[player] + subLanded[player] == 1) {
						pieceY[player] += 16;
					} else if (endless) {
						pieceY[player]++;
					} else {
						pieceY[player] += level;
					}
					// 落下後処理
					movePlayer(-1, player);
				}
				// 2P用
				if (player == 0 && twoPlayer) {
					// In two-player games, the call for player 0 also runs player 1's tick.
					updatePlayer(1);
				}
				break;
			// スコア&盤面初期化
			case 4:
				// Resets every per-player field for both players, starting from the player passed
				// in, which is 0 when run() calls it. It also clears the inner board cells and the
				// chain stack; the walls are not touched.
				for (; player < 2; player++) {
					pivotColor[player] = (random.nextInt() >>> 1) % colorCount + 1;
					subColor[player] = (random.nextInt() >>> 1) % colorCount + 1;
					nextPivotColor[player] = (random.nextInt() >>> 1) % colorCount + 1;
					nextSubColor[player] = (random.nextInt() >>> 1) % colorCount + 1;
					maxChain = 0;
					chain = 0;
					chainScore = 0;
					score = 0;
					subLanded[player] = 0;
					pivotLanded[player] = 0;
					groupSize = 0;
					rotation[player] = 0;
					subOffsetY[player] = 0;
					subOffsetX[player] = 0;
					state = 0;
					chainDisplay = 1;
					level = 1;
					pieceX[player] = spawnX;
					pieceY[player] = 0;
					garbageCount[player] = 0;
					garbageState[player] = 0;
					for (int n = 17; n >= 0; n--) {
						garbageY[player][n] = -1;
					}
					// 盤面初期化
					for (int col = 6; col >= 1; col--) {
						for (int row = 13; row >= 0; row--) {
							board[player][col][row] = 0;
							checked[player][col][row] = 0;
						}
					}
					for (int n = 71; n >= 0; n--) {
						chainStack[player][n] = 0;
					}
				}
				// A retry goes straight back to play with the play soft keys; otherwise the game
				// returns to the title.
				if (retry) {
					state = 2;
					leftLabel = "逆回";
					setSoftKey(1, leftLabel);
					setSoftKey(0, "休憩");
					retry = false;
					break;
				}
				state = 1;
				setSoftKey(1, "設定");
				setSoftKey(0, "終了");
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Alert alert = new Alert("エラー");
			alert.setTimeout(Alert.FOREVER);
			alert.setString("main():" + e.toString());
			Display.getDisplay(midlet).setCurrent(alert);
		}
	}

	// 描画
	public synchronized void render() {
		try {
			if (state < 0) {
				return;
			}
			// 背景
			if (background != 0) {
				// A picture background is drawn over a fill in the text color; background 0 is a
				// plain white fill.
				backGraphics.setColor(textColors[background]);
				backGraphics.fillRect(120 - getWidth() / 2, 120 - getHeight() / 2,
						getWidth(), getHeight());
				backGraphics.drawImage(images[background], 0, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				backGraphics.setColor(0xffffff);
				backGraphics.fillRect(120 - getWidth() / 2, 120 - getHeight() / 2,
						getWidth(), getHeight());
			}
			backGraphics.setColor(textColors[background]);
			if (state == 2 || state == 3) {
				if (!twoPlayer) {
					// In single play the board is upright. Board row r is drawn at y = r*16 - 32,
					// so hidden rows 0 and 1 fall off the top, and column c is drawn at x = c*16 +
					// 10.
					backGraphics.drawRect(24, -4, 98, 198);
					backGraphics.drawRect(176, 36, 22, 38);
					backGraphics.drawRect(140, 172, 90, 26);
					// 着地予定位置のカーソル
					if (state == 2 && showGuide == 1 && garbageState[0] != 1 && !chaining[0]) {
						backGraphics.setColor(ballColors[pivotColor[0] - 1]);
						backGraphics.drawArc(pieceX[0] + 10, guidePivotY[0] - 32, 15, 15, 0, 360);
						backGraphics.drawArc(pieceX[0] + 11, guidePivotY[0] - 32 + 1, 13, 13, 0, 360);
						backGraphics.setColor(ballColors[subColor[0] - 1]);
						// For odd rotations the second ball's circle shifts by (rotation - 2) *
						// 16: -16 for rotation 1 and +16 for rotation 3.
						backGraphics.drawArc(pieceX[0] + 10 +
								(rotation[0] % 2 == 0 ? 0 : (rotation[0] - 2) * 16),
								guideSubY[0] - 32, 15, 15, 0, 360);
						backGraphics.drawArc(pieceX[0] + 11 +
								(rotation[0] % 2 == 0 ? 0 : (rotation[0] - 2) * 16),
								guideSubY[0] - 32 + 1, 13, 13, 0, 360);
					}
					backGraphics.setColor(textColors[background]);
					if (endless) {
						backGraphics.drawString("とことん", 228, 30, Graphics.RIGHT | Graphics.BOTTOM);
					}
					// スコア表示
					backGraphics.drawString("" + score, 228, 200, Graphics.RIGHT | Graphics.BOTTOM);
					// ステータス
					backGraphics.drawString("next", 188, 100, Graphics.HCENTER | Graphics.BOTTOM);
					backGraphics.drawString("Lv  " + level, 188, 150, Graphics.HCENTER | Graphics.BOTTOM);
					backGraphics.drawString("score", 186, 170, Graphics.HCENTER | Graphics.BOTTOM);
					if (state == 3) {
						backGraphics.drawString("休憩中", 120, 236, Graphics.HCENTER | Graphics.BOTTOM);
					} else if (chainMessageTimer > 0) {
						chainMessageTimer--;
						backGraphics.drawString(chainDisplay + "連鎖！", 230, 128, Graphics.RIGHT | Graphics.BOTTOM);
					} else {
						chainDisplay = 1;
					}
					// プレイ画面
					for (int col = 6; col >= 1; col--) {
						for (int row = 13; row >= 2; row--) {
							// 消える玉は点滅させる
							if (board[0][col][row] != 0 && (blinkCounter[0] % 2 != 0 || board[0][col][row] != 6)) {
								backGraphics.drawImage(ballImages[board[0][col][row] - 1],
										col * 16 + 10, row * 16 - 32,
										Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					// 次の玉
					backGraphics.drawImage(ballImages[nextPivotColor[0] - 1], 180, 56, Graphics.LEFT | Graphics.TOP);
					backGraphics.drawImage(ballImages[nextSubColor[0] - 1], 180, 40, Graphics.LEFT | Graphics.TOP);
					// おじゃまの予告
					if (garbageCount[0] > 0) {
						// Shows one garbage image for each full six pending balls and a small
						// circle for each remaining ball. A count of 14, for example, gives two
						// images and two circles.
						int offset = 0;
						for (int n = 6; n <= garbageCount[0]; n += 6) {
							backGraphics.drawImage(ballImages[6], 176 + offset, 18, Graphics.LEFT | Graphics.TOP);
							offset += 16;
						}
						for (int n = garbageCount[0] % 6; n > 0; n--) {
							backGraphics.setColor(0);
							backGraphics.drawArc(176 + offset, 26, 7, 7, 0, 360);
							offset += 16;
						}
					}
					if (garbageState[0] != 1) {
						// 落下中の玉
						if (pivotLanded[0] == 0) {
							backGraphics.drawImage(ballImages[pivotColor[0] - 1], pieceX[0] + 10,
									pieceY[0] - 32, Graphics.LEFT | Graphics.TOP);
						}
						if (subLanded[0] == 0) {
							backGraphics.drawImage(ballImages[subColor[0] - 1],
									pieceX[0] + 10 + subOffsetX[0],
									pieceY[0] - 32 + subOffsetY[0], Graphics.LEFT | Graphics.TOP);
						}
					} else {
						// おじゃま落下処理
						boolean settled = true;
						for (int n = 0; n <= 17; n++) {
							if (garbageY[0][n] != -1) {
								int column = n % 6;
								backGraphics.drawImage(ballImages[6], 16 + (column << 4) + 10,
										garbageY[0][n] - 32, Graphics.LEFT | Graphics.TOP);
								if (board[0][column + 1][(garbageY[0][n] >> 4) + 2] == 0) {
									garbageY[0][n] += 16;
									settled = false;
								} else {
									board[0][column + 1][(garbageY[0][n] >> 4) + 1] = 7;
									garbageY[0][n] = -1;
								}
							}
						}
						// When no slot moved this frame, the garbage has settled and updatePlayer
						// may spawn the next pair.
						if (settled) {
							garbageState[0] = 2;
						}
					}
				} else {
					// 1P(枠)
					backGraphics.drawRect(40, 0, 200, 98);
					backGraphics.drawRect(0, 103, 32, 16);
					if (state == 2 && showGuide == 1 && garbageState[0] != 1 && !chaining[0]) {
						backGraphics.setColor(ballColors[pivotColor[0] - 1]);
						backGraphics.drawArc(guidePivotY[0] + 16 + 1, pieceX[0] - 16 + 1, 15, 15, 0, 360);
						backGraphics.drawArc(guidePivotY[0] + 16 + 2, pieceX[0] - 16 + 2, 13, 13, 0, 360);
						backGraphics.setColor(ballColors[subColor[0] - 1]);
						backGraphics.drawArc(guideSubY[0] + 16 + 1, pieceX[0] - 16 +
								(rotation[0] % 2 == 0 ? 0 : (rotation[0] - 2) * 16) + 1, 15, 15, 0, 360);
						backGraphics.drawArc(guideSubY[0] + 16 + 2, pieceX[0] - 16 +
								(rotation[0] % 2 == 0 ? 0 : (rotation[0] - 2) * 16) + 2, 13, 13, 0, 360);
					}
					// プレイ画面
					for (int col = 6; col >= 1; col--) {
						for (int row = 13; row >= 2; row--) {
							if (board[0][col][row] != 0 && (blinkCounter[0] % 2 != 0 || board[0][col][row] != 6)) {
								backGraphics.drawImage(ballImages[board[0][col][row] - 1],
										row * 16 + 1 + 16, col * 16 + 1 - 16,
										Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					// 次の玉
					backGraphics.drawImage(ballImages[nextSubColor[0] - 1], 0, 106, Graphics.LEFT | Graphics.TOP);
					backGraphics.drawImage(ballImages[nextPivotColor[0] - 1], 16, 106, Graphics.LEFT | Graphics.TOP);
					// おじゃまの予告
					if (garbageCount[0] > 0) {
						int offset = 0;
						for (int n = 6; n <= garbageCount[0]; n += 6) {
							backGraphics.drawImage(ballImages[6], 24, 84 - offset, Graphics.LEFT | Graphics.TOP);
							offset += 16;
						}
						for (int n = garbageCount[0] % 6; n > 0; n--) {
							backGraphics.setColor(0);
							backGraphics.drawArc(32, 84 - offset, 7, 7, 0, 360);
							offset += 16;
						}
					}
					if (garbageState[0] != 1) {
						if (pivotLanded[0] == 0) {
							backGraphics.drawImage(ballImages[pivotColor[0] - 1], pieceY[0] + 16 + 1,
									pieceX[0] - 16 + 1, Graphics.LEFT | Graphics.TOP);
						}
						if (subLanded[0] == 0) {
							backGraphics.drawImage(ballImages[subColor[0] - 1],
									pieceY[0] + subOffsetY[0] + 16 + 1, pieceX[0] + subOffsetX[0] - 16 + 1,
									Graphics.LEFT | Graphics.TOP);
						}
					} else {
						// おじゃま落下処理
						boolean settled = true;
						for (int n = 0; n <= 17; n++) {
							if (garbageY[0][n] != -1) {
								int column = n % 6;
								backGraphics.drawImage(ballImages[6], garbageY[0][n] + 16, column << 4,
										Graphics.LEFT | Graphics.TOP);
								if (board[0][column + 1][(garbageY[0][n] >> 4) + 2] == 0) {
									garbageY[0][n] += 16;
									settled = false;
								} else {
									board[0][column + 1][(garbageY[0][n] >> 4) + 1] = 7;
									garbageY[0][n] = -1;
								}
							}
						}
						if (settled) {
							garbageState[0] = 2;
						}
					}
					backGraphics.setColor(textColors[background]);
					// 2P(枠)
					backGraphics.drawRect(0, 140, 200, 98);
					backGraphics.drawRect(207, 119, 32, 16);
					if (state == 2 && showGuide == 1 && garbageState[1] != 1 && !chaining[1]) {
						backGraphics.setColor(ballColors[pivotColor[1] - 1]);
						// Mirrors player 2's coordinates as 224 - v on each axis.
						backGraphics.drawArc(224 - (guidePivotY[1] + 16) + 1, 224 - (pieceX[1] - 16) + 1, 15, 15, 0, 360);
						backGraphics.drawArc(224 - (guidePivotY[1] + 16) + 2, 224 - (pieceX[1] - 16) + 2, 13, 13, 0, 360);
						backGraphics.setColor(ballColors[subColor[1] - 1]);
						backGraphics.drawArc(224 - (guideSubY[1] + 16) + 1, 240 - (pieceX[1] - 16 +
								(rotation[1] % 2 == 0 ? 0 : (rotation[1] - 2) * 16)) - 16 + 1, 15, 15, 0, 360);
						backGraphics.drawArc(224 - (guideSubY[1] + 16) + 2, 240 - (pieceX[1] - 16 +
								(rotation[1] % 2 == 0 ? 0 : (rotation[1] - 2) * 16)) - 16 + 2, 13, 13, 0, 360);
					}
					// プレイ画面
					for (int col = 6; col >= 1; col--) {
						for (int row = 13; row >= 2; row--) {
							if (board[1][col][row] != 0 && (blinkCounter[1] % 2 != 0 || board[1][col][row] != 6)) {
								backGraphics.drawImage(ballImages[board[1][col][row] - 1],
										224 - (row * 16 + 16) + 1,
										224 - (col * 16 - 16) + 1,
										Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					// 次の玉
					backGraphics.drawImage(ballImages[nextSubColor[1] - 1], 224, 118, Graphics.LEFT | Graphics.TOP);
					backGraphics.drawImage(ballImages[nextPivotColor[1] - 1], 208, 118, Graphics.LEFT | Graphics.TOP);
					// おじゃまの予告
					if (garbageCount[1] > 0) {
						int offset = 0;
						for (int n = 6; n <= garbageCount[1]; n += 6) {
							backGraphics.drawImage(ballImages[6], 200, 140 + offset, Graphics.LEFT | Graphics.TOP);
							offset += 16;
						}
						for (int n = garbageCount[1] % 6; n > 0; n--) {
							backGraphics.setColor(0);
							backGraphics.drawArc(200, 148 + offset, 7, 7, 0, 360);
							offset += 16;
						}
					}
					if (garbageState[1] != 1) {
						if (pivotLanded[1] == 0) {
							backGraphics.drawImage(ballImages[pivotColor[1] - 1],
									224 - (pieceY[1] + 16) + 1, 224 - (pieceX[1] - 16) + 1,
									Graphics.LEFT | Graphics.TOP);
						}
						if (subLanded[1] == 0) {
							backGraphics.drawImage(ballImages[subColor[1] - 1],
									224 - (pieceY[1] + subOffsetY[1] + 16) + 1, 224 - (pieceX[1] + subOffsetX[1] - 16) + 1,
									Graphics.LEFT | Graphics.TOP);
						}
					} else {
						// おじゃま落下処理
						boolean settled = true;
						for (int n = 0; n <= 17; n++) {
							if (garbageY[1][n] != -1) {
								int column = n % 6;
								backGraphics.drawImage(ballImages[6], 224 - (garbageY[1][n] + 16), 224 - (column << 4),
										Graphics.LEFT | Graphics.TOP);
								if (board[1][column + 1][(garbageY[1][n] >> 4) + 2] == 0) {
									garbageY[1][n] += 16;
									settled = false;
								} else {
									board[1][column + 1][(garbageY[1][n] >> 4) + 1] = 7;
									garbageY[1][n] = -1;
								}
							}
						}
						if (settled) {
							garbageState[1] = 2;
						}
					}
				}
			}
			// タイトル画面
			if (state == 1) {
				backGraphics.drawString("連鎖", 120, 30, Graphics.HCENTER | Graphics.BOTTOM);
				backGraphics.drawString("連鎖ランク", 120, 60, Graphics.HCENTER | Graphics.BOTTOM);
				// Ranks are read from rankNames by bestChain; anything above 14 gets the top
				// title.
				String rank = bestChain > 14 ? "「連鎖神」" : ("｢" + rankNames[bestChain] + "」");
				backGraphics.drawString(rank, 120, 120, Graphics.HCENTER | Graphics.BOTTOM);
				backGraphics.drawString("ハイスコア", 120, 150, Graphics.HCENTER | Graphics.BOTTOM);
				backGraphics.drawString(highScore + " 点", 120, 180, Graphics.HCENTER | Graphics.BOTTOM);
				backGraphics.drawString("最高連鎖数  " + bestChain + " 連鎖", 120, 210,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			// モード選択
			if (state == 8) {
				// Every option is drawn in the text color, then the line at cursor is drawn again
				// in the pulsing color as the highlight.
				String selected = "";
				backGraphics.setColor(textColors[background]);
				if (cursor == 90) {
					selected = "☆ひとりで連鎖☆";
				}
				if (cursor == 120) {
					selected = "☆ふたりで連鎖☆";
				}
				if (cursor == 150) {
					selected = "☆とことん連鎖☆";
				}
				backGraphics.drawString("☆ひとりで連鎖☆", 120, 90, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("☆ふたりで連鎖☆", 120, 120, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("☆とことん連鎖☆", 120, 150, Graphics.HCENTER | Graphics.TOP);
				backGraphics.setColor(flashColor);
				backGraphics.drawString(selected, 120, cursor, Graphics.HCENTER | Graphics.TOP);
			}
			// ゲーム設定
			if (state == 5) {
				String selected = "";
				if (cursor == 0) {
					selected = "ｹﾞｰﾑｽﾋﾟｰﾄﾞ < " + speed + " >";
				}
				if (cursor == 30) {
					selected = "色数選択 < " + colorCount + " 色 >";
				}
				if (cursor == 60) {
					selected = "回転方向 " + (rotateDirection == 0 ? "右回転" : "左回転");
				}
				if (cursor == 90) {
					selected = "着地時のｳｪｲﾄ < " + landDelay + " >";
				}
				if (cursor == 120) {
					selected = "球出現 " + (spawnX / 16) + " 番目";
				}
				if (cursor == 150) {
					selected = "ｹﾞｰﾑ中ｶｰｿﾙ " + (showGuide == 0 ? "OFF" : "ON ");
				}
				if (cursor == 180) {
					selected = "お邪魔球 " + (garbageOff == 0 ? "いる" : "いらない");
				}
				if (cursor == 210) {
					selected = "↑の出現頻度 < " + garbageFrequency + " >";
				}
				backGraphics.setColor(textColors[background]);
				backGraphics.drawString("ｹﾞｰﾑｽﾋﾟｰﾄﾞ < " + speed + " >", 120, 0, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("色数選択 < " + colorCount + " 色 >", 120, 30, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("回転方向 " + (rotateDirection == 0 ? "右回転" : "左回転"), 120, 60,
						Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("着地時のｳｪｲﾄ < " + landDelay + " >", 120, 90, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("球出現 " + (spawnX / 16) + " 番目", 120, 120, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("ｹﾞｰﾑ中ｶｰｿﾙ " + (showGuide == 0 ? "OFF" : "ON "), 120, 150,
						Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("お邪魔球 " + (garbageOff == 0 ? "いる" : "いらない"), 120, 180,
						Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("↑の出現頻度 < " + garbageFrequency + " >", 120, 210,
						Graphics.HCENTER | Graphics.TOP);
				backGraphics.setColor(flashColor);
				backGraphics.drawString(selected, 120, cursor, Graphics.HCENTER | Graphics.TOP);
			}
			// 色設定
			if (state == 10) {
				String selected = "";
				if (cursor == 0) {
					selected = "文字色変更↓";
				}
				if (cursor == 30) {
					// Shows each channel of the color as a decimal number, red:green:blue.
					selected = "ﾃﾝｷｰで編集 " + (textColors[background] >>> 16) +
							":" + ((textColors[background] & 0xff00) >>> 8) +
							":" + (textColors[background] & 0xff);
				}
				if (cursor == 60) {
					selected = "背景色変更↓";
				}
				if (cursor == 90) {
					selected = "ﾃﾝｷｰで編集 " + (bgColor >>> 16) +
							":" + ((bgColor & 0xff00) >>> 8) +
							":" + (bgColor & 0xff);
				}
				if (cursor == 120) {
					selected = "背景選択 NO." + background;
				}
				if (cursor == 150) {
					selected = "背景自動切換え " + (autoBackgroundOff == 0 ? "ON " : "OFF");
				}
				backGraphics.setColor(textColors[background]);
				backGraphics.drawString("文字色変更↓", 120, 0, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("ﾃﾝｷｰで編集 " + (textColors[background] >>> 16) +
						":" + ((textColors[background] & 0xff00) >>> 8) +
						":" + (textColors[background] & 0xff), 120, 30, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("背景色変更↓", 120, 60, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("ﾃﾝｷｰで編集 " + (bgColor >>> 16) +
						":" + ((bgColor & 0xff00) >>> 8) +
						":" + (bgColor & 0xff), 120, 90, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("背景選択 NO." + background, 120, 120, Graphics.HCENTER | Graphics.TOP);
				backGraphics.drawString("背景自動切換え " + (autoBackgroundOff == 0 ? "ON " : "OFF"), 120, 150,
						Graphics.HCENTER | Graphics.TOP);
				backGraphics.setColor(flashColor);
				backGraphics.drawString(selected, 120, cursor, Graphics.HCENTER | Graphics.TOP);
			}
			// キー設定
			if (state == 11) {
				String selected = "";
				if (cursor == 0) {
					selected = "１Ｐ 左移動     " + keyNames[keyConfig[0]];
				}
				if (cursor == 30) {
					selected = "     右移動     " + keyNames[keyConfig[1]];
				}
				if (cursor == 60) {
					selected = "     回転       " + keyNames[keyConfig[2]];
				}
				if (cursor == 90) {
					selected = "     速く落とす " + keyNames[keyConfig[3]];
				}
				if (cursor == 120) {
					selected = "２Ｐ 左移動     " + keyNames[keyConfig[4]];
				}
				if (cursor == 150) {
					selected = "     右移動     " + keyNames[keyConfig[5]];
				}
				if (cursor == 180) {
					selected = "     回転       " + keyNames[keyConfig[6]];
				}
				if (cursor == 210) {
					selected = "     速く落とす " + keyNames[keyConfig[7]];
				}
				backGraphics.setColor(textColors[background]);
				backGraphics.drawString("１Ｐ 左移動     " + keyNames[keyConfig[0]], 0, 0, Graphics.LEFT | Graphics.TOP);
				backGraphics.drawString("     右移動     " + keyNames[keyConfig[1]], 0, 30, Graphics.LEFT | Graphics.TOP);
				backGraphics.drawString("     回転       " + keyNames[keyConfig[2]], 0, 60, Graphics.LEFT | Graphics.TOP);
				backGraphics.drawString("     速く落とす " + keyNames[keyConfig[3]], 0, 90, Graphics.LEFT | Graphics.TOP);
				backGraphics.drawString("２Ｐ 左移動     " + keyNames[keyConfig[4]], 0, 120, Graphics.LEFT | Graphics.TOP);
				backGraphics.drawString("     右移動     " + keyNames[keyConfig[5]], 0, 150, Graphics.LEFT | Graphics.TOP);
				backGraphics.drawString("     回転       " + keyNames[keyConfig[6]], 0, 180, Graphics.LEFT | Graphics.TOP);
				backGraphics.drawString("     速く落とす " + keyNames[keyConfig[7]], 0, 210, Graphics.LEFT | Graphics.TOP);
				backGraphics.setColor(flashColor);
				backGraphics.drawString(selected, 0, cursor, Graphics.LEFT | Graphics.TOP);
			}
			backGraphics.setColor(textColors[background]);
			// ゲームオーバー
			if (state == 9) {
				if (!twoPlayer) {
					backGraphics.setColor(flashColor);
					backGraphics.drawString("ＧＡＭＥ ＯＶＥＲ", 120, 0, Graphics.HCENTER | Graphics.TOP);
					backGraphics.drawString("ハイスコア:" + highScore + " 点", 20, 60, Graphics.LEFT | Graphics.TOP);
					backGraphics.drawString("最高連鎖数:" + bestChain + " 連鎖", 20, 120, Graphics.LEFT | Graphics.TOP);
					// movePlayer raised score and maxChain by one after saving the record. So this
					// test holds when this game set the high score, and the lines below subtract
					// the one back for display.
					if (score > highScore) {
						backGraphics.setColor(0xff0000 | flashColor);
						backGraphics.drawString("♪ハイスコア更新だよ♪", 120, 30, Graphics.HCENTER | Graphics.TOP);
						backGraphics.setColor(flashColor);
					} else {
						backGraphics.drawString("スコア    :" + (score - 1) + " 点", 20, 30,
								Graphics.LEFT | Graphics.TOP);
					}
					if (maxChain > bestChain) {
						backGraphics.setColor(0xff | flashColor);
						backGraphics.drawString("★連鎖ランクＵＰ★", 120, 90, Graphics.HCENTER | Graphics.TOP);
					} else {
						backGraphics.drawString("連鎖数    :" + (maxChain - 1) + " 連鎖", 20, 90,
								Graphics.LEFT | Graphics.TOP);
					}
				} else {
					backGraphics.drawString("ＧＡＭＥ ＯＶＥＲ", 120, 60, Graphics.HCENTER | Graphics.BOTTOM);
					backGraphics.drawString("最高連鎖数 " + (maxChain - 1) + " 連鎖", 120, 180,
							Graphics.HCENTER | Graphics.BOTTOM);
					// 色変化処理
					backGraphics.setColor((random.nextInt() >>> 1) % 0xffffff);
					if (winTextDirection == 1) {
						winTextOffset++;
					} else {
						winTextOffset--;
					}
					if (player2Won) {
						backGraphics.drawString("★ ２Ｐ\u3000Ｗ Ｉ Ｎ ★", 120, 120 + winTextOffset * 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					} else {
						backGraphics.drawString("★ １Ｐ\u3000Ｗ Ｉ Ｎ ★", 120, 120 + winTextOffset * 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					// 上下に揺らす
					if (winTextOffset > 10) {
						winTextDirection = 0;
					}
					if (winTextOffset < -10) {
						winTextDirection = 1;
					}
				}
			}
			// 再描画リクエスト
			repaint();
		} catch (Exception e) {
			// A failure while drawing is reported in the shared error alert.
			errorAlert.setString("Myp() " + e.toString());
			Display.getDisplay(midlet).setCurrent(errorAlert);
		}
	}

	/**
	 * Validates and applies one step of a pair's movement. It clamps the position, wraps the
	 * rotation, pushes back rotations blocked by a wall, detects top-out, sets the second ball's
	 * offset, undoes sideways moves into occupied cells, and lands each ball after the landing
	 * wait. keyCode is the key that caused the move, or -1 for a timer tick.
	 */
	public void movePlayer(int keyCode, int player) {
		// 壁処理(右)
		if (pieceX[player] > 96) {
			pieceX[player] = 96;
		}
		// 壁処理(左)
		if (pieceX[player] < 16) {
			pieceX[player] = 16;
		}
		// 底処理(下)
		if (pieceY[player] > 208) {
			pieceY[player] = 208;
		}
		if (rotation[player] > 3) {
			rotation[player] = 0;
		}
		if (rotation[player] < 0) {
			rotation[player] = 3;
		}
		// 完全着地済処理
		if (pivotLanded[player] + subLanded[player] == 2) {
			return;
		}
		// 画面外にいる間
		if (pieceY[player] >> 4 <= -1) {
			if (rotation[player] == 1 && pieceX[player] == 16) {
				pieceX[player] += 16;
			}
			if (rotation[player] == 3 && pieceX[player] == 96) {
				pieceX[player] -= 16;
			}
			return;
		}
		if (pivotLanded[player] + subLanded[player] == 0) {
			// 壁に当たる回転は押し戻す
			if (rotation[player] == 1 && board[player][(pieceX[player] >> 4) - 1][pieceY[player] >> 4] != 0) {
				if (board[player][(pieceX[player] >> 4) + 1][pieceY[player] >> 4] != 0) {
					rotation[player] += rotateDirection - 1;
				} else {
					pieceX[player] += 16;
				}
			}
			if (rotation[player] == 3 && board[player][(pieceX[player] >> 4) + 1][pieceY[player] >> 4] != 0) {
				if (board[player][(pieceX[player] >> 4) - 1][pieceY[player] >> 4] != 0) {
					rotation[player] += rotateDirection - 1;
				} else {
					pieceX[player] -= 16;
				}
			}
			// 出現位置が埋まっていればゲームオーバー
			if (pieceY[player] >> 4 == 0 && board[player][pieceX[player] >> 4][1] != 0) {
				rotation[player] = 0;
				do {
					if (pieceX[player] == spawnX) {
						// スコア判定
						if (score > highScore || maxChain > bestChain) {
							if (score > highScore) {
								highScore = score;
							}
							if (maxChain > bestChain) {
								bestChain = maxChain;
							}
							saveRecord();
						}
						// Player 0 topping out means player 2 won.
						player2Won = player == 0;
						// These increments are undone by the game-over display, which prints score
						// - 1 and maxChain - 1.
						score++;
						maxChain++;
						board[player][3][0] = 0;
						state = 9;
						setSoftKey(0, "ﾘﾄﾗｲ");
						leftLabel = "ﾀｲﾄﾙ";
						setSoftKey(1, leftLabel);
						return;
					}
					pieceX[player] -= 16;
					if (pieceX[player] < 16) {
						pieceX[player] = 96;
					}
				} while (board[player][pieceX[player] >> 4][1] != 0);
			}
			if (rotation[player] > 3) {
				rotation[player] = 0;
			}
			if (rotation[player] < 0) {
				rotation[player] = 3;
			}
			subOffsetX[player] = 0;
			subOffsetY[player] = 0;
			// Sets the second ball's offset from the (possibly corrected) rotation. With rotation
			// 2 the pivot is held at 192 or above, so the ball beneath it stays in row 13 or
			// higher.
			if (rotation[player] == 0) {
				subOffsetY[player] = -16;
			}
			if (rotation[player] == 1) {
				subOffsetX[player] = -16;
			}
			if (rotation[player] == 3) {
				subOffsetX[player] = 16;
			}
			if (rotation[player] == 2) {
				subOffsetY[player] = 16;
				if (pieceY[player] > 192) {
					pieceY[player] = 192;
				}
			}
		}
		// 玉にめり込む横移動は戻す
		if (pieceY[player] + subOffsetY[player] >= 0
				&& (board[player][pieceX[player] >> 4][pieceY[player] >> 4] != 0
						|| board[player][pieceX[player] >> 4][pieceY[player] + subOffsetY[player] >> 4] != 0)
				&& pivotLanded[player] + subLanded[player] == 0) {
			if (keyCode == -3 || keyCode == KEY_NUM4) {
				pieceX[player] += 16;
			}
			if (keyCode == -4 || keyCode == KEY_NUM6) {
				pieceX[player] -= 16;
			}
		}
		// 軸の玉の着地
		if (pivotLanded[player] == 0 && board[player][pieceX[player] >> 4][pieceY[player] + 16 >> 4] != 0) {
			if (rotation[player] == 2 && (keyCode == -5 || keyCode == KEY_NUM5)) {
				pieceY[player] -= 16;
			}
			// The ball is written to the board only after the landing wait has run out; the flag
			// is set either way.
			if (landWait[player] >= landDelay) {
				board[player][pieceX[player] >> 4][pieceY[player] >> 4] = pivotColor[player];
			}
			pivotLanded[player] = 1;
		}
		// もう一つの玉の着地
		if (subLanded[player] == 0) {
			if (board[player][pieceX[player] + subOffsetX[player] >> 4][pieceY[player] + subOffsetY[player] + 16 >> 4] != 0) {
				if (landWait[player] >= landDelay) {
					board[player][pieceX[player] + subOffsetX[player] >> 4][pieceY[player] + subOffsetY[player] >> 4] = subColor[player];
				}
				subLanded[player] = 1;
			}
			if (pivotLanded[player] == 1 && rotation[player] == 0) {
				if (landWait[player] >= landDelay) {
					board[player][pieceX[player] + subOffsetX[player] >> 4][pieceY[player] - 16 >> 4] = subColor[player];
				}
				subLanded[player] = 1;
			}
		}
		// With rotation 2 the second ball below lands first, and the pivot comes to rest on it.
		if (pivotLanded[player] == 0 && subLanded[player] == 1 && rotation[player] == 2) {
			if (landWait[player] >= landDelay) {
				board[player][pieceX[player] + subOffsetX[player] >> 4][pieceY[player] >> 4] = pivotColor[player];
			}
			pivotLanded[player] = 1;
		}
		// 着地時のウェイト
		if (pivotLanded[player] + subLanded[player] != 0 && landWait[player] < landDelay) {
			pieceY[player] = pieceY[player] / 16 * 16;
			subLanded[player] = 0;
			pivotLanded[player] = 0;
			landWait[player]++;
		}
		// Once both balls are committed, the wait resets and the board is checked for groups.
		if (pivotLanded[player] + subLanded[player] == 2 && landWait[player] >= landDelay) {
			landWait[player] = 0;
			detectChains(player);
		}
	}

	/**
	 * Only copies the finished back buffer. Synchronizing with render keeps a half-drawn frame
	 * from being shown.
	 */
	public synchronized void paint(Graphics g) {
		g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	// ソフトキー
	public synchronized void commandAction(Command command, Displayable displayable) {
		// Commands are matched by reference against the array, which setSoftKey keeps current.
		if (command == commands[0]) {
			switch (state) {
			case 1:
				saveRecord();
				midlet.notifyDestroyed();
				break;
			// プレイ中 → 休憩
			case 2:
				state = 3;
				leftLabel = "ﾀｲﾄﾙ";
				setSoftKey(1, leftLabel);
				setSoftKey(0, "再開");
				break;
			// 休憩中 → プレイ
			case 3:
				state = 2;
				leftLabel = "逆回";
				setSoftKey(1, leftLabel);
				setSoftKey(0, "休憩");
				break;
			// 設定の保存 → タイトル
			case 5:
			case 10:
			case 11:
				cursor = 0;
				setSoftKey(1, "設定");
				setSoftKey(0, "終了");
				state = 1;
				saveRecord();
				break;
			// モード選択 → プレイ
			case 8:
				leftLabel = "逆回";
				setSoftKey(1, leftLabel);
				setSoftKey(0, "休憩");
				if (cursor == 90) {
					endless = false;
					twoPlayer = false;
					state = 2;
					break;
				}
				if (cursor == 120) {
					endless = true;
					twoPlayer = true;
					state = 2;
					break;
				}
				if (cursor == 150) {
					endless = true;
					twoPlayer = false;
					state = 2;
				}
				break;
			// リトライ
			case 9:
				// A retry goes through the reset state with retry set, so updatePlayer starts play
				// again without going through the title.
				retry = true;
				state = 4;
				break;
			default:
				break;
			}
		}
		if (command == commands[1]) {
			switch (state) {
			case 1:
			case 8:
				cursor = 0;
				state = 5;
				setSoftKey(1, "次へ");
				setSoftKey(0, "ﾀｲﾄﾙ");
				return;
			case 2:
				// In single play this soft key rotates, in the direction opposite to the rotate
				// key. In two-player games it falls through and returns to the title.
				if (!twoPlayer) {
					rotation[0] += rotateDirection == 0 ? 1 : -1;
					return;
				}
				break;
			case 3:
			case 9:
				break;
			// ゲーム設定 → 色設定
			case 5:
				cursor = 30;
				state = 10;
				return;
			// 色設定 → キー設定
			case 10:
				cursor = 0;
				state = 11;
				setSoftKey(0, "ﾀｲﾄﾙ");
				setSoftKey(1, "↑へ");
				return;
			case 11:
				// Moves the key-settings cursor up a row while the cursor is below the second row.
				if (cursor > 30) {
					cursor -= 30;
				}
				return;
			default:
				return;
			}
			// タイトルへ戻る
			setSoftKey(1, "設定");
			setSoftKey(0, "終了");
			state = 4;
			saveRecord();
		}
	}

	// 各キーが押された時
	public synchronized void keyPressed(int keyCode) {
		try {
			// プレイ中
			if (state == 2) {
				// Keys are ignored while one ball of the pair is still falling on its own.
				if (pivotLanded[0] + subLanded[0] == 1) {
					return;
				}
				if (!twoPlayer) {
					// 下
					if (keyCode == -2 || keyCode == KEY_NUM8) {
						fastDrop[0] = true;
					}
					// 回転
					if (keyCode == -5 || keyCode == KEY_NUM5) {
						rotation[0] += rotateDirection - 1;
					}
					// 左
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						pieceX[0] -= 16;
					}
					// 右
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						pieceX[0] += 16;
					}
					// 一気に落とす
					if (keyCode == -1 || keyCode == KEY_NUM2) {
						hardDrop = true;
					}
					// The key code is passed along so movePlayer can undo a sideways move into an
					// occupied cell.
					movePlayer(keyCode, 0);
				} else {
					if (pivotLanded[1] + subLanded[1] == 1) {
						return;
					}
					// Player1
					if (keyCode == keyCodes[keyConfig[0]]) {
						pieceX[0] += 16;
						keyCode = -4;
					} else if (keyCode == keyCodes[keyConfig[1]]) {
						pieceX[0] -= 16;
						keyCode = -3;
					} else if (keyCode == keyCodes[keyConfig[2]]) {
						rotation[0] += rotateDirection - 1;
					} else if (keyCode == keyCodes[keyConfig[3]]) {
						fastDrop[0] = true;
					}
					// Player2
					if (keyCode == keyCodes[keyConfig[4]]) {
						// Player 2's board is mirrored, so left lowers pieceX and is passed on as
						// the left-arrow code.
						pieceX[1] -= 16;
						keyCode = -3;
					} else if (keyCode == keyCodes[keyConfig[5]]) {
						pieceX[1] += 16;
						keyCode = -4;
					} else if (keyCode == keyCodes[keyConfig[6]]) {
						rotation[1] += rotateDirection - 1;
					} else if (keyCode == keyCodes[keyConfig[7]]) {
						fastDrop[1] = true;
					}
					// Both players are updated with the same key code; each one's clamps and
					// overlap checks apply to its own board.
					movePlayer(keyCode, 0);
					movePlayer(keyCode, 1);
				}
			}
			// モード選択中
			if (state == 8) {
				if (keyCode == -2 || keyCode == KEY_NUM8) {
					cursor += 30;
				}
				if (keyCode == -1 || keyCode == KEY_NUM2) {
					cursor -= 30;
				}
				// The mode cursor wraps between rows 90 and 150.
				if (cursor > 150) {
					cursor = 90;
				}
				if (cursor < 90) {
					cursor = 150;
				}
				// 決定
				if (keyCode == -5 || keyCode == KEY_NUM5) {
					if (cursor == 90) {
						leftLabel = "逆回";
						endless = false;
						twoPlayer = false;
						state = 2;
					} else if (cursor == 120) {
						leftLabel = "ﾀｲﾄﾙ";
						endless = true;
						twoPlayer = true;
						state = 2;
					} else if (cursor == 150) {
						leftLabel = "逆回";
						endless = true;
						twoPlayer = false;
						state = 2;
					}
					setSoftKey(1, leftLabel);
					setSoftKey(0, "休憩");
				}
			}
			// タイトル → モード選択
			if (state == 1 && (keyCode == -5 || keyCode == KEY_NUM5)) {
				state = 8;
				cursor = 90;
			}
			// ゲーム設定
			if (state == 5) {
				if (keyCode == -2 || keyCode == KEY_NUM8) {
					cursor += 30;
				}
				if (keyCode == -1 || keyCode == KEY_NUM2) {
					cursor -= 30;
				}
				// The settings cursor wraps over rows 0..210, and each row's value wraps at its
				// ends.
				if (cursor > 210) {
					cursor = 0;
				}
				if (cursor < 0) {
					cursor = 210;
				}
				// スピード
				if (cursor == 0) {
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						speed -= 10;
					}
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						speed += 10;
					}
					// Speed wraps between 0 and 100 in steps of 10.
					if (speed < 0) {
						speed = 100;
					}
					if (speed > 100) {
						speed = 0;
					}
				}
				// 色数
				if (cursor == 30) {
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						colorCount--;
					}
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						colorCount++;
					}
					if (colorCount < 3) {
						colorCount = 5;
					}
					if (colorCount > 5) {
						colorCount = 3;
					}
					// The current and next pairs are redrawn after the color count changes, so no
					// queued ball keeps a color outside the new range.
					pivotColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
					subColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
					nextPivotColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
					nextSubColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
					pivotColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
					subColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
					nextPivotColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
					nextSubColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
				}
				// 回転方向
				if (cursor == 60) {
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						rotateDirection -= 2;
					}
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						rotateDirection += 2;
					}
					// rotateDirection toggles between 0 and 2.
					if (rotateDirection < 0) {
						rotateDirection = 2;
					}
					if (rotateDirection > 2) {
						rotateDirection = 0;
					}
				}
				// 着地時のウェイト
				if (cursor == 90) {
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						landDelay--;
					}
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						landDelay++;
					}
					if (landDelay < 0) {
						landDelay = 16;
					}
					if (landDelay > 16) {
						landDelay = 0;
					}
				}
				// 出現位置
				if (cursor == 120) {
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						spawnX -= 16;
					}
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						spawnX += 16;
					}
					if (spawnX < 16) {
						spawnX = 96;
					}
					if (spawnX > 96) {
						spawnX = 16;
					}
					// Moves both current pairs to the new spawn column at once.
					pieceX[0] = pieceX[1] = spawnX;
				}
				if (cursor == 150 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == -4 || keyCode == KEY_NUM6)) {
					showGuide = showGuide == 0 ? 1 : 0;
				}
				if (cursor == 180 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == -4 || keyCode == KEY_NUM6)) {
					garbageOff = garbageOff == 0 ? 1 : 0;
				}
				if (cursor == 210) {
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						garbageFrequency--;
					}
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						garbageFrequency++;
					}
					if (garbageFrequency < 1) {
						garbageFrequency = 20;
					}
					if (garbageFrequency > 20) {
						garbageFrequency = 1;
					}
				}
			}
			// 色設定
			if (state == 10) {
				if (keyCode == -2 || keyCode == KEY_NUM8) {
					cursor += 30;
				}
				if (keyCode == -1 || keyCode == KEY_NUM2) {
					cursor -= 30;
				}
				// 見出し行は飛ばす
				if (cursor == 60) {
					// Row 60 is a heading, so the cursor skips past it in the direction it was
					// moving: down from 30 lands on 90, and up from 90 lands on 30.
					cursor += 30 * (keyCode != -1 && keyCode != KEY_NUM2 ? 1 : -1);
				}
				if (cursor > 150) {
					cursor = 30;
				}
				if (cursor < 30) {
					cursor = 150;
				}
				// 文字色
				if (cursor == 30) {
					// Each channel is edited in steps of 16 and wraps over 0..240: keys 1/3 change
					// red, 4/6 green and 7/9 blue, and 0 sets black. Red at 240 plus 16, for
					// example, wraps to 0.
					int red = textColors[background] >>> 16;
					int green = (textColors[background] & 0xff00) >>> 8;
					int blue = textColors[background] & 0xff;
					if (keyCode == KEY_NUM1) {
						red += 16;
					}
					if (keyCode == KEY_NUM3) {
						red -= 16;
					}
					if (red < 0) {
						red = 240;
					}
					if (red > 240) {
						red = 0;
					}
					if (keyCode == KEY_NUM4) {
						green += 16;
					}
					if (keyCode == KEY_NUM6) {
						green -= 16;
					}
					if (green < 0) {
						green = 240;
					}
					if (green > 240) {
						green = 0;
					}
					if (keyCode == KEY_NUM7) {
						blue += 16;
					}
					if (keyCode == KEY_NUM9) {
						blue -= 16;
					}
					if (blue < 0) {
						blue = 240;
					}
					if (blue > 240) {
						blue = 0;
					}
					if (keyCode == KEY_NUM0) {
						blue = 0;
						green = 0;
						red = 0;
					}
					textColors[background] = (red << 16) + (green << 8) + blue;
					// A key code of 0 resets the text color to 0.
					if (keyCode == 0) {
						textColors[background] = 0;
					}
				}
				// 背景色
				if (cursor == 90) {
					int red = bgColor >>> 16;
					int green = (bgColor & 0xff00) >>> 8;
					int blue = bgColor & 0xff;
					if (keyCode == KEY_NUM1) {
						red += 16;
					}
					if (keyCode == KEY_NUM3) {
						red -= 16;
					}
					if (red < 0) {
						red = 240;
					}
					if (red > 240) {
						red = 0;
					}
					if (keyCode == KEY_NUM4) {
						green += 16;
					}
					if (keyCode == KEY_NUM6) {
						green -= 16;
					}
					if (green < 0) {
						green = 240;
					}
					if (green > 240) {
						green = 0;
					}
					if (keyCode == KEY_NUM7) {
						blue += 16;
					}
					if (keyCode == KEY_NUM9) {
						blue -= 16;
					}
					if (blue < 0) {
						blue = 240;
					}
					if (blue > 240) {
						blue = 0;
					}
					if (keyCode == KEY_NUM0) {
						blue = 0;
						green = 0;
						red = 0;
					}
					bgColor = (red << 16) + (green << 8) + blue;
					if (keyCode == 0) {
						// A key code of 0 resets the base color to 0xff.
						bgColor = 0xff;
					}
					// 背景色変更
					for (int n = 64; n >= 0; n--) {
						gradientGraphics.setColor((4 * n - 1 << 8) + bgColor);
						gradientGraphics.fillRect(0, getHeight() - (getHeight() + 64 >> 6) * n,
								getWidth(), getHeight() + 64 >> 6);
					}
				}
				if (cursor == 120) {
					if (keyCode == -3 || keyCode == KEY_NUM4) {
						background--;
					}
					if (keyCode == -4 || keyCode == KEY_NUM6) {
						background++;
					}
					if (background < 0) {
						background = 6;
					}
					if (background > 6) {
						background = 0;
					}
				}
				if (cursor == 150 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == -4 || keyCode == KEY_NUM6)) {
					autoBackgroundOff = autoBackgroundOff == 0 ? 1 : 0;
				}
			}
			// キー設定
			if (state == 11) {
				// Turns the pressed key into its index in keyCodes/keyNames; any key not listed
				// becomes index 0. The index is stored for the row at cursor / 30 (row 90 sets
				// keyConfig[3], for example), and the cursor moves to the next row, wrapping after
				// the eighth.
				int keyIndex = 0;
				switch (keyCode) {
				case -5:
					keyIndex = 4;
					break;
				case -4:
					keyIndex = 3;
					break;
				case -3:
					keyIndex = 2;
					break;
				case -2:
					keyIndex = 1;
					break;
				case -1:
					keyIndex = 0;
					break;
				case 0:
					keyIndex = 17;
					break;
				case KEY_POUND:
					keyIndex = 16;
					break;
				case KEY_STAR:
					keyIndex = 15;
					break;
				case KEY_NUM0:
					keyIndex = 5;
					break;
				case KEY_NUM1:
					keyIndex = 6;
					break;
				case KEY_NUM2:
					keyIndex = 7;
					break;
				case KEY_NUM3:
					keyIndex = 8;
					break;
				case KEY_NUM4:
					keyIndex = 9;
					break;
				case KEY_NUM5:
					keyIndex = 10;
					break;
				case KEY_NUM6:
					keyIndex = 11;
					break;
				case KEY_NUM7:
					keyIndex = 12;
					break;
				case KEY_NUM8:
					keyIndex = 13;
					break;
				case KEY_NUM9:
					keyIndex = 14;
					break;
				default:
					break;
				}
				keyConfig[cursor / 30] = keyIndex;
				cursor += 30;
				if (cursor > 210) {
					cursor = 0;
				}
			}
		} catch (Exception e) {
			errorAlert.setString("key() " + e.toString());
			Display.getDisplay(midlet).setCurrent(errorAlert);
		}
	}

	// 高速落下キーを離した時
	protected synchronized void keyReleased(int keyCode) {
		if (!twoPlayer) {
			if (keyCode == -2 || keyCode == KEY_NUM8) {
				fastDrop[0] = false;
			}
		} else {
			if (keyCode == keyCodes[keyConfig[3]]) {
				fastDrop[0] = false;
			}
			if (keyCode == keyCodes[keyConfig[7]]) {
				fastDrop[1] = false;
			}
		}
	}

	// ソフトキーの差し替え
	public void setSoftKey(int index, String label) {
		removeCommand(commands[index]);
		commands[index] = new Command(label, Command.SCREEN, index);
		addCommand(commands[index]);
	}

	// 記録がなければ初期値を書き込む
	private void ensureSaveRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("ren", true);
			if (store.getNumRecords() == 0) {
				byte[] defaults = {0, 0, 0, 0, 0, 5, 50, 2, 8, 0, 0, 48, 1, 0, 10, 1,
					0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0};
				store.addRecord(defaults, 0, defaults.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// 記録読み
	private void loadRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("ren", true);
			byte[] record = store.getRecord(1);
			// Every group is under 128, so the signed bytes are never negative and need no mask. A
			// score of 1000, for example, is stored as 104 and 7, and 104 + (7 << 7) gives 1000.
			highScore += record[0] + (record[1] << 7) + (record[2] << 14) + (record[3] << 21);
			bestChain = record[4];
			colorCount = record[5];
			// The pairs are redrawn right after colorCount is loaded, because their range depends
			// on it.
			pivotColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
			subColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
			nextPivotColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
			nextSubColor[0] = (random.nextInt() >>> 1) % colorCount + 1;
			pivotColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
			subColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
			nextPivotColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
			nextSubColor[1] = (random.nextInt() >>> 1) % colorCount + 1;
			speed = record[6];
			rotateDirection = record[7];
			landDelay = record[8];
			autoBackgroundOff = record[9];
			spawnX = record[11];
			showGuide = record[12];
			garbageOff = record[13];
			garbageFrequency = record[14];
			background = record[15];
			for (int n = 6; n >= 0; n--) {
				// The color bytes use the full 0..255 range, so & 0xff undoes Java's sign
				// extension: a stored byte of -1 reads back as 255.
				textColors[n] = ((record[16 + n * 3] & 0xff) << 16) +
					((record[17 + n * 3] & 0xff) << 8) +
					(record[18 + n * 3] & 0xff);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// 記録書き
	private void saveRecord() {
		byte[] record = new byte[43];
		try {
			RecordStore store = RecordStore.openRecordStore("ren", true);
			record[0] = (byte) (highScore & 0x7f);
			record[1] = (byte) ((highScore & 0x3f80) >> 7);
			record[2] = (byte) ((highScore & 0x1fc000) >> 14);
			record[3] = (byte) ((highScore & 0xFE00000) >> 21);
			record[4] = (byte) bestChain;
			record[5] = (byte) colorCount;
			record[6] = (byte) speed;
			record[7] = (byte) rotateDirection;
			record[8] = (byte) landDelay;
			record[9] = (byte) autoBackgroundOff;
			record[11] = (byte) spawnX;
			record[12] = (byte) showGuide;
			record[13] = (byte) garbageOff;
			record[14] = (byte) garbageFrequency;
			record[15] = (byte) background;
			for (int n = 6; n >= 0; n--) {
				record[16 + n * 3] = (byte) (textColors[n] >>> 16);
				record[17 + n * 3] = (byte) ((textColors[n] & 0xff00) >>> 8);
				record[18 + n * 3] = (byte) (textColors[n] & 0xff);
			}
			store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// ブロックを詰める(重力処理)
	public void applyGravity(int player) {
		for (int col = 6; col >= 1; col--) {
			for (int row = 13; row >= 0; row--) {
				// 下が空なら一段落とし、落とした先から調べ直す
				if (board[player][col][row] != 0 && board[player][col][row + 1] == 0) {
					board[player][col][row + 1] = board[player][col][row];
					board[player][col][row] = 0;
					if (row < 12) {
						row += 2;
					}
				}
			}
		}
		// Checking again after the drop is what lets a clear set off the next link of a chain.
		detectChains(player);
	}

	// 連鎖チェック
	public void detectChains(int player) {
		int garbageHits = 0;
		for (int col = 7; col >= 0; col--) {
			for (int row = 13; row >= 0; row--) {
				// Clears checked for every column 0..7 in rows 0..13. The walls' board value of -1
				// still never matches a color, and row 14 keeps its -1 in checked.
				checked[player][col][row] = 0;
			}
		}
		for (int row = 13; row >= 0; row--) {
			for (int col = 6; col >= 1; col--) {
				if (checked[player][col][row] == 0 && board[player][col][row] != 0) {
					// A garbage cell never spreads in floodFill, so it forms a group of one and is
					// cleared only as a neighbour of a real group.
					floodFill(col, row, player);
					// 4個以上つながったら隣のおじゃまも消す
					if (groupSize >= 3) {
						for (int n = groupSize; n >= 0; n--) {
							// The first test keeps the row above within the array. Rows below and
							// columns to either side need no guard, because the floor and walls
							// border the playfield.
							if ((chainStack[player][n] & 0xf) > 0
									&& board[player][chainStack[player][n] >> 4][(chainStack[player][n] & 0xf) - 1] == 7) {
								garbageHits++;
								chainStack[player][groupSize + garbageHits] =
										(chainStack[player][n] >> 4 << 4) + ((chainStack[player][n] & 0xf) - 1);
							}
							if (board[player][chainStack[player][n] >> 4][(chainStack[player][n] & 0xf) + 1] == 7) {
								garbageHits++;
								chainStack[player][groupSize + garbageHits] =
										(chainStack[player][n] >> 4 << 4) + ((chainStack[player][n] & 0xf) + 1);
							}
							if (board[player][(chainStack[player][n] >> 4) - 1][chainStack[player][n] & 0xf] == 7) {
								garbageHits++;
								chainStack[player][groupSize + garbageHits] =
										((chainStack[player][n] >> 4) - 1 << 4) + (chainStack[player][n] & 0xf);
							}
							if (board[player][(chainStack[player][n] >> 4) + 1][chainStack[player][n] & 0xf] == 7) {
								garbageHits++;
								chainStack[player][groupSize + garbageHits] =
										((chainStack[player][n] >> 4) + 1 << 4) + (chainStack[player][n] & 0xf);
							}
						}
					}
					if (groupSize >= 3) {
						// Each group scores (balls + garbage) * 10 * (chain + 1)². Four balls with
						// no garbage score 40 at chain 0, for example, and 360 at chain 2.
						chainScore += (groupSize + 1 + garbageHits) * 10 * (chain + 1) * (chain + 1);
						for (int n = groupSize + garbageHits; n >= 0; n--) {
							board[player][chainStack[player][n] >> 4][chainStack[player][n] & 0xf] = 6;
						}
						chaining[player] = true;
					}
					// Empties the stack entries used by this group so the next group starts from a
					// clean stack.
					while (groupSize >= 0) {
						chainStack[player][groupSize] = 0;
						groupSize--;
					}
					groupSize = 0;
					garbageHits = 0;
				}
			}
		}
		if (!chaining[player]) {
			// 連鎖リセット
			chain = 0;
			chainScore = 0;
		}
	}

	// 同じ色でつながった玉をスタックに積む
	public void floodFill(int col, int row, int player) {
		chainStack[player][groupSize] = (col << 4) + row;
		checked[player][col][row] = 1;
		// Of the nine (dx, dy) pairs, dx != dy and dx + dy != 0 leave only (1,0), (0,1), (-1,0)
		// and (0,-1), the four orthogonal neighbours. The row + dy >= 0 test keeps the search in
		// the array above row 0.
		for (int dy = 1; dy >= -1; dy--) {
			for (int dx = 1; dx >= -1; dx--) {
				if (dx != dy && row + dy >= 0 && dx + dy != 0 && checked[player][col + dx][row + dy] == 0
						&& board[player][col][row] == board[player][col + dx][row + dy]
						&& board[player][col][row] != 7) {
					groupSize++;
					floodFill(col + dx, row + dy, player);
				}
			}
		}
	}

	// リソースから玉の画像を組み立てる
	private void loadImages() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] header = new byte[33];
		byte[] block = new byte[60];
		byte[] chunkHead = new byte[13];
		byte[] trailer = new byte[12];
		try {
			InputStream in = getClass().getResourceAsStream("/0.dat");
			in.read(header, 0, 33);
			in.read(chunkHead, 0, 13);
			in.read(trailer, 0, 12);
			int read;
			while ((read = in.read()) != -1) {
				out.write(read);
			}
			in.close();
			byte[] data = out.toByteArray();
			out.reset();
			int offset = 0;
			// Each image is the header, a 60-byte block of its own, the shared 13-byte part, a run
			// whose length is readInt at that point plus 12, and the trailer, decoded by
			// Image.createImage. The images fill ballImages from index 6 down, and index 6 is the
			// one drawn for garbage.
			for (int n = 6; n >= 0; n--) {
				out.write(header, 0, header.length);
				out.write(data, offset, 60);
				offset += 60;
				int length = readInt(data, offset) + 12;
				out.write(chunkHead, 0, chunkHead.length);
				out.write(data, offset, length);
				out.write(trailer, 0, trailer.length);
				offset += length;
				ballImages[n] = Image.createImage(out.toByteArray(), 0,
						out.toByteArray().length);
				out.reset();
			}
		} catch (Exception e) {
		}
	}

	// ビッグエンディアンの4バイト整数
	int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 |
			(data[offset + 1] & 0xff) << 16 |
			(data[offset + 2] & 0xff) << 8 |
			data[offset + 3] & 0xff;
	}
}
