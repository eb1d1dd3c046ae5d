/*
 * Runs one player's falling-pair board: each timeTick advances a small state machine held in
 * moveMode and then repaints that player's next, field, score and garbage-preview images held by
 * Appli.instance. Control passes from start_wait through next_pull, where the pair slides out of
 * the next box, to "", where input() moves and drops the pair. land_wait then settles wobbles and
 * falling pieces, and rensa_delete clears groups of four or more before the board settles again.
 * All board state lives in puyoGrid, a flat array 8 cells wide indexed row * 8 + column, and the
 * moving pair stays in movePuyo until land() writes it in. init() must run before any tick, since
 * it builds the arrays, score tables and walls.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class GameProcess {

	/**
	 * Player slot: indexes the per-player images and garbage arrays in Appli.instance, prints as
	 * type + 1 in the score line, and 0 selects one next-box layout while any other value mirrors
	 * it.
	 */
	public int type;

	/**
	 * Four display slots for the next box: 0 and 1 are the coming pair, 2 and 3 the pair after it;
	 * game() rebuilds them every frame.
	 */
	public DisplaiedPuyo[] nextPuyo;
	/**
	 * Display copy of the field, 13 rows by 6 columns indexed row * 6 + column, mapped from grid
	 * rows 6 to 18.
	 */
	public DisplaiedPuyo[] fieldPuyo;

	/**
	 * Columns 0 and 7 of rows 0 to 18 and all of row 19 hold walls of type -1, so neighbour
	 * lookups never leave the array; rows 7 to 18 are the visible field, row 6 sits just above it,
	 * and rows 0 to 5 only stage falling garbage.
	 */
	PuyoObj[] puyoGrid; // 20 rows of 8 columns (6 + 2 walls) = 160 grid
	int[] haipai; // pairs of puyo colors
	/**
	 * Index of the next pair in haipai, counted in pairs; it wraps to 0 at haipai.length / 2 and
	 * advances only when a pair spawns.
	 */
	int haipaiIndex = 0;

	/**
	 * Score tables filled in init(): a bonus by chain step, a bonus by number of colours cleared,
	 * and a bonus by group size from 4 upward.
	 */
	int[] scoreRate;
	int[] colorsRate;
	int[] jointRate;

	/**
	 * Offset from the pivot to the second puyo for each puyoDir: 0 above, 1 right, 2 below, 3
	 * left.
	 */
	int[] plusX;
	int[] plusY;

	InputManager im;

	// move
	int puyoX = 0;
	/**
	 * puyoX and puyoY place the pivot movePuyo[0]: column puyoX is grid column puyoX + 1 and row
	 * puyoY is grid row 7 + puyoY, so a fresh pair at (2, 0) sits in grid cell 59.
	 */
	int puyoY = 0;
	int puyoDir = 0;

	/**
	 * Frames left before gravity moves the pair down one row; reset to 20 after each drop.
	 */
	int hoverCount = 0;
	/**
	 * State of the per-frame machine: "start_wait", "next_pull", "" while the player controls the
	 * pair, "land_wait", "rensa_delete" and "end".
	 */
	String moveMode = "start_wait";
	int moveModeCounter = 0;
	/**
	 * Counts from 4 down to 0 while the following pair hops from the next-next slots into the next
	 * slots.
	 */
	int yokokuHaneCounter = 0;
	PuyoObj[] movePuyo;
	/**
	 * Frames a split-off half waits, after all wobbling ends, before it starts falling.
	 */
	int chigiriCount = 0;
	/**
	 * Frames of blinking before a chain step's groups are removed; its parity also toggles their
	 * visibility.
	 */
	int rensaDeleteCount = 0;
	/**
	 * Chain step within the current turn; prepareNewPuyo resets it, and while it is above zero the
	 * score line shows the step's base and multiplier.
	 */
	int rensaCount = 0;
	/**
	 * Frames left in the slide of the preview icons toward destX.
	 */
	int yokokuTickCount = 0;
	/**
	 * Set once garbage has dropped this turn, so the next prepareNewPuyo spawns a pair instead of
	 * dropping again.
	 */
	boolean ojyamaFalled = false;
	boolean[] rotateFlag;
	/**
	 * Sideways auto-repeat state: 0 when neither key is held, -t while left has been held since
	 * time t in milliseconds, +t for right.
	 */
	long moveFlag = 0;
	/**
	 * Time of a blocked rotation, used for the quick double-press flip: positive for the
	 * right-turn key, negative for the left, 0 when none.
	 */
	long rotateFailFlag = 0;
	/**
	 * Puyos currently falling, each standing for itself plus the upperCount puyos stacked directly
	 * above it.
	 */
	ArrayList fallList;
	/**
	 * Landed puyos still wobbling while their land counter runs down to 0.
	 */
	ArrayList furueList;
	/**
	 * Lists of puyos to delete in the current chain step, plus at most one list of adjacent
	 * garbage.
	 */
	ArrayList rensaList;
	ArrayList yokokuList;

	ArrayList reportList;

	/**
	 * Local copy of this player's pending and confirmed garbage, compared each frame with
	 * Appli.instance to detect changes.
	 */
	OjyamaData ojyamaData;

	int frameCount;
	long score;
	/**
	 * Points not yet converted into garbage; each 70 points sends one.
	 */
	int pendScore;

	/**
	 * rensaScore is 10 per puyo cleared and rensaBonus the multiplier of the last chain step, kept
	 * for the score line.
	 */
	int rensaScore = 0;
	int rensaBonus = 0;

	public GameProcess(int t) {
		type = t;
	}

	void timeTick() {
		frameCount++;
		game();
	}

	/**
	 * Runs one frame: syncs the garbage counters, advances the icon slide, steps either input or
	 * the state machine, then refills the display slots and repaints the off-screen images.
	 */
	void game() {
		// ojyama count
		checkOjyamaCount();
		if (ojyamaData.changed) {
			changeYokoku();
		}

		// Each frame closes 1/yokokuTickCount of the remaining gap; at count 1 the division closes
		// it exactly, so every icon stops on destX.
		if (yokokuTickCount > 0) {
			for (int i = 0; i < yokokuList.size(); i++) {
				YokokuObj obj = (YokokuObj) yokokuList.get(i);
				obj.curX += (obj.destX - obj.curX) / yokokuTickCount;
			}
			yokokuTickCount--;
		}

		if (moveMode.equals("")) {
			input();
		} else {
			syori();
		}
		// next
		for (int i = 0; i < 4; i++) {
			nextPuyo[i].clear();
		}
		// The pair after haipaiIndex, wrapping at the end of haipai.
		int nextIndex = haipaiIndex + 1;
		if (nextIndex == haipai.length / 2)
			nextIndex = 0;

		// During next_pull, slots 0 and 1 hold the pair about to spawn and rise 16 pixels per
		// frame; during the hop, slots 0 and 1 are not refilled.
		if (moveMode.equals("next_pull")) {
			nextPuyo[0].type = haipai[haipaiIndex * 2]; // Next
			nextPuyo[0].offsetY = -moveModeCounter * 16;
			nextPuyo[0].visible = true;

			nextPuyo[1].type = haipai[haipaiIndex * 2 + 1];
			nextPuyo[1].visible = true;
			nextPuyo[1].offsetY = -moveModeCounter * 16;

		} else {
			if (yokokuHaneCounter == 0) {
				nextPuyo[0].type = haipai[haipaiIndex * 2]; // Next
				nextPuyo[0].visible = true;
				nextPuyo[1].type = haipai[haipaiIndex * 2 + 1];
				nextPuyo[1].visible = true;
			}
		}
		nextPuyo[2].visible = true;
		nextPuyo[3].visible = true;

		if (yokokuHaneCounter != 0) {
			// haipaiIndex has already advanced at spawn, so the new next pair is drawn from the
			// next-next slots as it hops.
			nextPuyo[2].type = haipai[haipaiIndex * 2]; // Next Next
			nextPuyo[3].type = haipai[haipaiIndex * 2 + 1];

			int[] hane = new int[4];
			hane[0] = 16;
			hane[1] = 32;
			hane[2] = 32;
			hane[3] = 16;

			// For type 0, counter 4 gives offsetX -10 and offsetY -16; counter 1 gives -40 and
			// -16, taking slot 2 from (48, 64) to (8, 48), exactly slot 0's place.
			nextPuyo[2].offsetX = (type == 1 ? 1 : -1) * 10 * (5 - yokokuHaneCounter);
			nextPuyo[2].offsetY = -hane[4 - yokokuHaneCounter];
			nextPuyo[3].offsetX = (type == 1 ? 1 : -1) * 10 * (5 - yokokuHaneCounter);
			nextPuyo[3].offsetY = -hane[4 - yokokuHaneCounter];

			yokokuHaneCounter--;
		} else {
			nextPuyo[2].type = haipai[nextIndex * 2]; // Next Next
			nextPuyo[3].type = haipai[nextIndex * 2 + 1];
		}

		// field
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 13; j++) {
				fieldPuyo[j * 6 + i].clear();
				if (puyoGrid[(6 + j) * 8 + i + 1] != null) {
					setDisplaiedPuyo(puyoGrid[(6 + j) * 8 + i + 1], fieldPuyo[j * 6 + i]);
				}
			}
		}

		// The moving pair is overlaid at display row puyoY + 1; each case follows plusX and plusY,
		// and cells above display row 0 are skipped.
		if (movePuyo[0] != null) {
			if (puyoY + 1 >= 0)
				setDisplaiedPuyo(movePuyo[0], fieldPuyo[(puyoY + 1) * 6 + puyoX]);

			switch (puyoDir) {
			case 0:
				if (puyoY + 1 - 1 >= 0)
					setDisplaiedPuyo(movePuyo[1], fieldPuyo[(puyoY + 1 - 1) * 6 + puyoX]);
				break;
			case 1:
				if (puyoY + 1 >= 0)
					setDisplaiedPuyo(movePuyo[1], fieldPuyo[(puyoY + 1) * 6 + puyoX + 1]);
				break;
			case 2:
				if (puyoY + 1 + 1 >= 0)
					setDisplaiedPuyo(movePuyo[1], fieldPuyo[(puyoY + 1 + 1) * 6 + puyoX]);
				break;
			case 3:
				if (puyoY + 1 >= 0)
					setDisplaiedPuyo(movePuyo[1], fieldPuyo[(puyoY + 1) * 6 + puyoX - 1]);
				break;
			}

		}

		// Next-box positions; type 1 mirrors the layout and puts next-next to the left.
		int[] nextX = new int[4];
		int[] nextY = new int[4];
		if (type == 0) {
			// Next
			nextX[0] = 8;
			nextX[1] = 8;
			// Next Next
			nextX[2] = 48;
			nextX[3] = 48;
		} else {
			// Next
			nextX[0] = 24;
			nextX[1] = 24;
			// Next Next
			nextX[2] = -16;
			nextX[3] = -16;
		}
		nextY[0] = 48;
		nextY[1] = 16;
		nextY[2] = 64;
		nextY[3] = 32;

		// Next
		Graphics offGNext = Appli.instance.nextImage[type].getGraphics();
		for (int k = 0; k < 3; k++) {
			for (int j = 0; j < 2; j++) {
				offGNext.drawImage(Appli.instance.backImage, j * 32, k * 32, null);
			}
		}

		for (int i = 0; i < 4; i++) {
			if (nextPuyo[i].type != 0 && nextPuyo[i].visible) {
				drawDisplaiedPuyo(offGNext, nextX[i], nextY[i], nextPuyo[i]);
			}
		}
		// Field
		Graphics offGGame = Appli.instance.gameImage[type].getGraphics();
		offGGame.drawImage(Appli.instance.backImageBig, 0, 0, null);

		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 13; j++) {
				if (fieldPuyo[j * 6 + i].visible) {
					drawDisplaiedPuyo(offGGame, i * 32, (j - 1) * 32, fieldPuyo[j * 6 + i]);
				}
			}
		}
		// Score
		Appli.instance.clearScoreImage(type);
		Graphics offG = Appli.instance.scoreImage[type].getGraphics();
		Font bigFont = new Font("TimesRoman", Font.PLAIN, 20);
		Font smallFont = new Font("TimesRoman", Font.PLAIN, 14);
		offG.setColor(Color.white);

		offG.setFont(bigFont);
		if (rensaCount > 0) {
			offG.drawString((Integer.toString(type + 1) + "P:" + Integer.toString(rensaScore) + " \u00d7 " + Integer.toString(rensaBonus)), 0, 20);
		} else {
			offG.drawString((Integer.toString(type + 1) + "P:" + Long.toString(score)), 0, 20);
		}
		offG.setFont(smallFont);
		offG.drawString(Integer.toString(frameCount), 0, 34);

		// yokoku
		Appli.instance.clearYokokuImage(type);
		offG = Appli.instance.yokokuImage[type].getGraphics();

		Object[] objArray = null;
		if (!yokokuList.isEmpty()) {
			objArray = yokokuList.toArray();
		}
		if (objArray != null) {
			for (int i = 0; i < objArray.length; i++) {
				YokokuObj yokoku = (YokokuObj) objArray[i];
				// Icons are bottom-aligned in a 32-pixel strip and drawn from a snapshot array of
				// yokokuList.
				offG.drawImage(Appli.instance.yokokuImages[yokoku.type], yokoku.curX, 32 - Appli.instance.yokokuImages[yokoku.type].getHeight(null), null);
			}
		}
	}

	/**
	 * Type 0 uses image 0; colour types use 17 images each, with patterns 0 to 15 for joints and
	 * 16 for deletion. A nonzero height draws the sprite shrunk by width and height pixels on each
	 * side for the wobble, ignoring the offsets.
	 */
	void drawDisplaiedPuyo(Graphics g, int x, int y, DisplaiedPuyo obj) {

		if (obj.type == 0) {
			g.drawImage(Appli.instance.puyoImages[0], x + obj.offsetX, y + obj.offsetY, null);
		} else if (obj.height == 0) {
			g.drawImage(Appli.instance.puyoImages[1 + (obj.type - 1) * 17 + obj.pattern], x + obj.offsetX, y + obj.offsetY, null);
		} else {
			g.drawImage(Appli.instance.puyoImages[1 + (obj.type - 1) * 17 + obj.pattern], x + obj.width, y + obj.height, 32 - obj.width * 2, 32 - obj.height * 2, null);
		}
	}

	/**
	 * Marks each pair half that rests on something with land = 4, which input() counts down and
	 * setDisplaiedPuyo turns into the wobble. Horizontal pairs check the cell below each half;
	 * vertical pairs flag both halves if either is supported.
	 */
	void move() {
		// move
		if (puyoDir == 1 || puyoDir == 3) {
			if (puyoGrid[(7 + puyoY + 1) * 8 + puyoX + 1] != null) {
				movePuyo[0].land = 4;
			}
			if (puyoGrid[(7 + puyoY + 1 + plusY[puyoDir]) * 8 + puyoX + 1 + plusX[puyoDir]] != null) {
				movePuyo[1].land = 4;
			}
		} else {
			if (puyoGrid[(7 + puyoY + 1) * 8 + puyoX + 1] != null || puyoGrid[(7 + puyoY + 1 + plusY[puyoDir]) * 8 + puyoX + 1 + plusX[puyoDir]] != null) {
				movePuyo[0].land = 4;
				movePuyo[1].land = 4;
			}
		}
	}

	/**
	 * Writes the pair into puyoGrid and hands control to land_wait. For a horizontal pair, a half
	 * with an empty cell below joins fallList and drops separately after a 3-frame pause.
	 */
	void land() {
		// set movePuyo to grid
		puyoGrid[(7 + puyoY) * 8 + puyoX + 1] = movePuyo[0];
		puyoGrid[(7 + puyoY) * 8 + puyoX + 1].gridIndex = (7 + puyoY) * 8 + puyoX + 1;
		puyoGrid[(7 + puyoY + plusY[puyoDir]) * 8 + puyoX + 1 + plusX[puyoDir]] = movePuyo[1];
		puyoGrid[(7 + puyoY + plusY[puyoDir]) * 8 + puyoX + 1 + plusX[puyoDir]].gridIndex = (7 + puyoY + plusY[puyoDir]) * 8 + puyoX + 1 + plusX[puyoDir];

		if (movePuyo[0].land > 0)
			furueList.add(movePuyo[0]);
		if (movePuyo[1].land > 0)
			furueList.add(movePuyo[1]);

		movePuyo[0] = null;
		movePuyo[1] = null;
		moveMode = "land_wait";

		// chigiri
		if (puyoDir == 1 || puyoDir == 3) {
			if (puyoGrid[(7 + puyoY + 1) * 8 + puyoX + 1] == null) {
				fallList.add(puyoGrid[(7 + puyoY) * 8 + puyoX + 1]);
				chigiriCount = 3;
			}
			if (puyoGrid[(7 + puyoY + plusY[puyoDir] + 1) * 8 + puyoX + 1 + plusX[puyoDir]] == null) {
				fallList.add(puyoGrid[(7 + puyoY + plusY[puyoDir]) * 8 + puyoX + 1 + plusX[puyoDir]]);
				chigiriCount = 3;
			}
		}

	}

	void input() {
		InputStatus inputStatus = new InputStatus();
		InputStatus inputStatus2 = new InputStatus();

		boolean scoreFlag = false;
		boolean flag = false;

		// Counts down the wobble flags that move() sets.
		if (movePuyo[0].land != 0)
			movePuyo[0].land--;
		if (movePuyo[1].land != 0)
			movePuyo[1].land--;

		Calendar cal = Calendar.getInstance();
		long lTime = cal.getTimeInMillis();

		// left
		im.getInputStatus(InputManager.LEFT, inputStatus);
		if (inputStatus.status == 1) {
			boolean f = false;
			// The first press moves at once; a held key repeats every frame only after 200 ms,
			// since lTime + moveFlag is the time held.
			if (moveFlag >= 0) {
				f = true;
				moveFlag = -lTime;
			} else if ((lTime + moveFlag) > 200) {
				f = true;
			}
			if (f) {
				// The pivot's and the partner's cells one column over must both be empty; the
				// walls in columns 0 and 7 stop the pair.
				if (puyoGrid[(7 + puyoY) * 8 + puyoX - 1 + 1] == null && puyoGrid[(7 + puyoY + plusY[puyoDir]) * 8 + puyoX - 1 + 1 + plusX[puyoDir]] == null) {
					puyoX--;
					flag = true;
				}
			}
		}

		// right
		im.getInputStatus(InputManager.RIGHT, inputStatus2);
		if (inputStatus2.status == 1) {
			boolean f = false;
			if (moveFlag <= 0) {
				f = true;
				moveFlag = lTime;
			} else if ((lTime - moveFlag) > 200) {
				f = true;
			}
			if (f) {
				if (puyoGrid[(7 + puyoY) * 8 + puyoX + 1 + 1] == null && puyoGrid[(7 + puyoY + plusY[puyoDir]) * 8 + puyoX + 1 + 1 + plusX[puyoDir]] == null) {
					flag = true;
					puyoX++;
				}
			}
		}

		// Releasing both keys resets the state so the next press moves immediately.
		if (inputStatus.status == 0 && inputStatus2.status == 0) {
			moveFlag = 0;
		}

		// right turn
		im.getInputStatus(InputManager.RROTATE, inputStatus);
		// rotateFlag allows one rotation per press and clears when the key is released.
		if (inputStatus.status == 1 && !rotateFlag[0]) {
			int dir = puyoDir + 1;
			if (dir == 4)
				dir = 0;

			if (puyoGrid[(7 + puyoY + plusY[dir]) * 8 + puyoX + 1 + plusX[dir]] == null) {
				flag = true;
				puyoDir = dir;
				rotateFlag[0] = true;
			} else {
				// Kick: the pivot moves one cell away from the blocked target, so the partner
				// takes the pivot's old cell, which is free.
				if (puyoGrid[(7 + puyoY - plusY[dir]) * 8 + puyoX + 1 - plusX[dir]] == null) {
					flag = true;
					puyoDir = dir;
					puyoX -= plusX[dir];
					puyoY -= plusY[dir];
					rotateFlag[0] = true;
				} else {
					// Both sides blocked while vertical: a second right press within 200 ms of the
					// first failure flips the pair; from dir 0 the pivot moves up one row, from
					// dir 2 it moves down into the partner's cell.
					if (puyoDir == 0 || puyoDir == 2) {
						if (rotateFailFlag > 0) {
							if ((lTime - rotateFailFlag) < 200) {
								// The flip needs releaseFlag to be 1; recording the first failure
								// calls unsetReleaseFlag.
								if (inputStatus.releaseFlag == 1) {
									flag = true;
									if (puyoDir == 0) {
										puyoDir = 2;
										puyoY--;
									} else {
										puyoDir = 0;
										puyoY++;
									}
									rotateFlag[0] = true;
									rotateFailFlag = 0;
								}
							} else {
								// A failure older than 200 ms restarts the window from now.
								if (inputStatus.releaseFlag == 1) {
									rotateFailFlag = lTime;
									im.unsetReleaseFlag(InputManager.RROTATE);
								}
							}
						} else {
							rotateFailFlag = lTime;
							im.unsetReleaseFlag(InputManager.RROTATE);
						}
					}
				}
			}
		} else if (rotateFlag[0] && inputStatus.status == 0) {
			rotateFlag[0] = false;
		}

		// left turn
		im.getInputStatus(InputManager.LROTATE, inputStatus);
		if (inputStatus.status == 1 && !rotateFlag[1]) {
			// Mirror of the right turn, with rotateFailFlag holding the negated time.
			int dir = puyoDir - 1;
			if (dir == -1)
				dir = 3;

			if (puyoGrid[(7 + puyoY + plusY[dir]) * 8 + puyoX + 1 + plusX[dir]] == null) {
				flag = true;
				puyoDir = dir;
				rotateFlag[1] = true;
			} else {
				if (puyoGrid[(7 + puyoY - plusY[dir]) * 8 + puyoX + 1 - plusX[dir]] == null) {
					flag = true;
					puyoDir = dir;
					puyoX -= plusX[dir];
					puyoY -= plusY[dir];
					rotateFlag[1] = true;
				} else {
					if (puyoDir == 0 || puyoDir == 2) {
						if (rotateFailFlag < 0) {
							if ((lTime + rotateFailFlag) < 200) {
								if (inputStatus.releaseFlag == 1) {
									flag = true;
									if (puyoDir == 0) {
										puyoDir = 2;
										puyoY--;
									} else {
										puyoDir = 0;
										puyoY++;
									}
									rotateFlag[1] = true;
									rotateFailFlag = 0;
								}
							} else {
								if (inputStatus.releaseFlag == 1) {
									rotateFailFlag = -lTime;
									im.unsetReleaseFlag(InputManager.LROTATE);
								}
							}
						} else {
							rotateFailFlag = -lTime;
							im.unsetReleaseFlag(InputManager.LROTATE);

						}
					}
				}
			}
		} else if (rotateFlag[1] && inputStatus.status == 0) {
			rotateFlag[1] = false;
		}

		// down
		im.getInputStatus(InputManager.DOWN, inputStatus);
		// Holding down drops the pair every frame and adds 1 to score and pendScore for each frame
		// held.
		hoverCount--;
		if (inputStatus.status == 1) {
			scoreFlag = true;
			score += 1;
			pendScore++;
		}
		if (inputStatus.status == 1 || hoverCount <= 0) {
			if (puyoGrid[(7 + puyoY + 1) * 8 + puyoX + 1] == null && puyoGrid[(7 + puyoY + 1 + plusY[puyoDir]) * 8 + puyoX + 1 + plusX[puyoDir]] == null) {
				puyoY++;
				flag = true;
				hoverCount = 20;
			} else {
				// land message

				String message = "land";
				message += "," + Integer.toString(puyoX);
				message += "," + Integer.toString(puyoY);
				message += "," + Integer.toString(puyoDir);
				message += "," + (scoreFlag ? "1" : "0");

				land();
			}
		}

		// After land() movePuyo is null, so move() is skipped.
		if (flag && movePuyo[0] != null) {
			// move message

			String message = "move";
			message += "," + Integer.toString(puyoX);
			message += "," + Integer.toString(puyoY);
			message += "," + Integer.toString(puyoDir);
			message += "," + (scoreFlag ? "1" : "0");

			move();
		}
	}

	/**
	 * Advances the non-input states by one frame; each state either counts frames or settles the
	 * board and then picks the next state.
	 */
	void syori() {
		InputStatus inputStatus = new InputStatus();
		InputStatus inputStatus2 = new InputStatus();

		if (moveMode.equals("next_pull")) {
			moveModeCounter++;
			// On the fifth frame the current haipai pair spawns at column 2 pointing up, and
			// haipaiIndex advances.
			if (moveModeCounter > 4) {
				moveMode = "";
				yokokuHaneCounter = 4;
				movePuyo[0] = new PuyoObj(haipai[haipaiIndex * 2]);
				movePuyo[1] = new PuyoObj(haipai[haipaiIndex * 2 + 1]);
				puyoX = 2;
				puyoY = 0;
				puyoDir = 0;
				hoverCount = 20;
				rotateFlag[0] = false;
				rotateFlag[1] = false;
				rotateFailFlag = 0;

				// nextindex
				haipaiIndex++;
				if (haipaiIndex == haipai.length / 2)
					haipaiIndex = 0;

			}

			// Left or right held during the pull primes moveFlag, so on the first controlled frame
			// the key counts as already held rather than as a new press.
			Calendar cal = Calendar.getInstance();
			long lTime = cal.getTimeInMillis();

			im.getInputStatus(InputManager.LEFT, inputStatus);
			if (inputStatus.status == 1 && moveFlag >= 0) {
				moveFlag = -lTime;
			}
			im.getInputStatus(InputManager.RIGHT, inputStatus2);
			if (inputStatus2.status == 1 && moveFlag <= 0) {
				moveFlag = lTime;
			}

			if (inputStatus.status == 0 && inputStatus2.status == 0) {
				moveFlag = 0;
			}
		} else if (moveMode.equals("land_wait")) {
			boolean flag = false;
			// Iterates backward so that removing index size - i - 1 does not shift entries not yet
			// visited.
			if (!furueList.isEmpty()) {
				int size = furueList.size();
				for (int i = 0; i < size; i++) {
					PuyoObj tmpObj = (PuyoObj) furueList.get(size - i - 1);
					tmpObj.land--;
					if (tmpObj.land == 0)
						furueList.remove(size - i - 1);
				}
				flag = true;
			} else if (chigiriCount > 0) {
				chigiriCount--;
				flag = true;
			}

			// Each falling stack moves down one row, bottom first, and its top cell empties. If
			// the cell below the new bottom is occupied, the stack lands, starts wobbling and
			// leaves the list; i and size step back for the removal.
			if (chigiriCount == 0 && !fallList.isEmpty()) {
				int size = fallList.size();
				for (int i = 0; i < size; i++) {
					PuyoObj tmpObj = (PuyoObj) fallList.get(i);

					int bottomIndex = tmpObj.gridIndex;
					for (int j = 0; j <= tmpObj.upperCount; j++) {
						puyoGrid[bottomIndex - j * 8 + 8] = puyoGrid[bottomIndex - j * 8];
						puyoGrid[bottomIndex - j * 8 + 8].gridIndex = bottomIndex - j * 8 + 8;
					}
					puyoGrid[bottomIndex - tmpObj.upperCount * 8] = null;

					if (puyoGrid[tmpObj.gridIndex + 8] != null) {
						for (int j = 0; j <= tmpObj.upperCount; j++) {
							puyoGrid[tmpObj.gridIndex - j * 8].land = 4;
							furueList.add(puyoGrid[tmpObj.gridIndex - j * 8]);
						}
						tmpObj.upperCount = 0;
						fallList.remove(i);
						size--;
						i--;
					}
				}
				flag = true;
			}
			// Settled: rows 0 to 5 are emptied, joints are recomputed and groups are checked.
			if (!flag) {
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 6; j++) {
						puyoGrid[i * 8 + j + 1] = null;
					}
				}

				jointCheck();
				if (rensaCheck()) {
					addDeleteFlagToOjyama();
					moveMode = "rensa_delete";

					rensaDeleteCount = 10;
				} else {
					Appli.instance.kakuteiOjyama(type);

					// Cell 59 is row 7, column 3, the pivot's spawn cell; if it is filled the game
					// ends.
					if (puyoGrid[59] != null) {
						moveMode = "end";
					} else {
						prepareNewPuyo();
					}
				}
			}
		} else if (moveMode.equals("rensa_delete")) {
			rensaDeleteCount--;

			if (rensaDeleteCount == 0) {

				for (int i = 0; i < rensaList.size(); i++) {
					ArrayList tmpList = (ArrayList) rensaList.get(i);

					for (int j = 0; j < tmpList.size(); j++) {
						PuyoObj tmpObj = (PuyoObj) tmpList.get(j);
						puyoGrid[tmpObj.gridIndex] = null;
					}
					tmpList.clear();
				}
				rensaList.clear();

				// find floating puyos
				boolean flag = false;
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 19; j++) {
						if (puyoGrid[(19 - j - 1) * 8 + i + 1] != null && puyoGrid[(19 - j - 1 + 1) * 8 + i + 1] == null) {
							flag = true;
							fallList.add(puyoGrid[(19 - j - 1) * 8 + i + 1]);
							for (int k = j + 1; k < 19 && puyoGrid[(19 - k - 1) * 8 + i + 1] != null; k++) {
								puyoGrid[(19 - j - 1) * 8 + i + 1].upperCount++;// count
								// blocks
								// upper
							}
							j += puyoGrid[(19 - j - 1) * 8 + i + 1].upperCount + 1;
						}
					}
				}

				// land_wait re-runs rensaCheck once settled, so a chain continues step by step.
				if (flag) {
					moveMode = "land_wait";
				} else {
					// The chain has ended: confirm what it sent, as land_wait does.
					Appli.instance.kakuteiOjyama(type);
					prepareNewPuyo();
				}
			}
		} else if (moveMode.equals("start_wait")) {
			prepareNewPuyo();
		} else if (moveMode.equals("end")) {

		}

	}

	/**
	 * land alternates height and width between 1 and 0, so the sprite shrinks every other frame;
	 * deleting puyos show pattern 16 and are hidden while rensaDeleteCount is even.
	 */
	public void setDisplaiedPuyo(PuyoObj src, DisplaiedPuyo dst) {

		dst.type = src.type;
		dst.visible = true;
		dst.pattern = src.pattern;
		if (src.land != 0) {
			dst.height = src.land % 2;
			dst.width = src.land % 2;
		}
		if (src.deleteFlag) {
			dst.pattern = 16;
			if (rensaDeleteCount % 2 == 0)
				dst.visible = false;
		}
	}

	void setNextPull() {
		moveModeCounter = 0;
		moveMode = "next_pull";
		ojyamaFalled = false;
	}

	/**
	 * Starts the next turn. If garbage has not dropped yet this turn, takes up to 30 of the
	 * confirmed count through removeOjyama and drops it; otherwise starts next_pull. After garbage
	 * settles, land_wait calls this again and ojyamaFalled sends it to next_pull.
	 */
	public void prepareNewPuyo() {

		int count = 0;

		rensaCount = 0;

		if (ojyamaFalled == false) {
			synchronized (ojyamaData) {
				if (ojyamaData.kakutei > 0) {
					if (ojyamaData.kakutei > 30)
						count = 30;
					else
						count = ojyamaData.kakutei;

					Appli.instance.removeOjyama(type, count);
				}
			}
		}

		if (count == 0) {
			setNextPull();
			int nextIndex = haipaiIndex + 1;
			int nextIndex2 = nextIndex + 1;
			if (nextIndex == haipai.length / 2) {
				nextIndex = 0;
				nextIndex2 = 1;
			}
			if (nextIndex2 == haipai.length / 2) {
				nextIndex2 = 0;
			}

			String message = "next_pull,";
			message += Integer.toString(haipai[haipaiIndex * 2]);
			message += Integer.toString(haipai[haipaiIndex * 2 + 1]);
			message += Integer.toString(haipai[nextIndex * 2]);
			message += Integer.toString(haipai[nextIndex * 2 + 1]);
			message += Integer.toString(haipai[nextIndex2 * 2]);
			message += Integer.toString(haipai[nextIndex2 * 2 + 1]);
		} else {
			// Garbage fills rows from row 4 upward, six per row: count 8 fills row 4 and puts 2 in
			// row 3, and count 30 fills rows 4 to 0.
			for (int i = 0; i < (count - 1) / 6 + 1; i++) {
				if (count - i * 6 >= 6) {
					for (int j = 0; j < 6; j++) {
						puyoGrid[(5 - i - 1) * 8 + j + 1] = new PuyoObj(0);
						puyoGrid[(5 - i - 1) * 8 + j + 1].gridIndex = (5 - i - 1) * 8 + j + 1;
					}
				} else {
					// Partial row: the leading cells are set, then 30 random swaps scatter them
					// across the six columns.
					int[] tmp = new int[6];
					for (int j = 0; j < 6; j++) {
						if (count - i * 6 - j > 0)
							tmp[j] = 1;
						else
							tmp[j] = 0;
					}

					Random rnd = new Random();
					for (int j = 0; j < 30; j++) {
						int posA = rnd.nextInt(6);
						int posB = rnd.nextInt(6);
						int swap = tmp[posB];
						tmp[posB] = tmp[posA];
						tmp[posA] = swap;
					}

					for (int j = 0; j < 6; j++) {
						if (tmp[j] == 1) {
							puyoGrid[(5 - i - 1) * 8 + j + 1] = new PuyoObj(0);
							puyoGrid[(5 - i - 1) * 8 + j + 1].gridIndex = (5 - i - 1) * 8 + j + 1;
						}
					}
				}
			}

			// Each column's garbage rests on row 4 at index 32 + column; that puyo joins fallList
			// with upperCount counting the contiguous garbage above it in rows 3 to 0.
			for (int i = 0; i < 6; i++) {
				if (puyoGrid[32 + i + 1] != null) {
					fallList.add(puyoGrid[32 + i + 1]);
					for (int j = 1; j < 5 && puyoGrid[(4 - j) * 8 + i + 1] != null; j++) {
						puyoGrid[32 + i + 1].upperCount++;
					}
				}
			}
			ojyamaFalled = true;
			moveMode = "land_wait";
		}
	}

	/**
	 * Sets each visible puyo's pattern to a 4-bit mask of same-type neighbours: 1 up, 2 right, 4
	 * down, 8 left, so a match below and to the left gives 12. The top visible row ignores row 6,
	 * and walls have type -1, so they never match.
	 */
	public void jointCheck() {
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 6; j++) {
				if (puyoGrid[(7 + i) * 8 + j + 1] != null) {
					PuyoObj obj = puyoGrid[(7 + i) * 8 + j + 1];
					obj.pattern = 0;
					int type = obj.type;

					if (i != 0)
						if (puyoGrid[(7 + i - 1) * 8 + j + 1] != null)
							if (puyoGrid[(7 + i - 1) * 8 + j + 1].type == type)
								obj.pattern++;

					if (puyoGrid[(7 + i) * 8 + j + 1 + 1] != null)
						if (puyoGrid[(7 + i) * 8 + j + 1 + 1].type == type)
							obj.pattern += 2;

					if (puyoGrid[(7 + i + 1) * 8 + j + 1] != null)
						if (puyoGrid[(7 + i + 1) * 8 + j + 1].type == type)
							obj.pattern += 4;

					if (puyoGrid[(7 + i) * 8 + j - 1 + 1] != null)
						if (puyoGrid[(7 + i) * 8 + j - 1 + 1].type == type)
							obj.pattern += 8;
				}
			}
		}
	}

	/**
	 * Finds same-colour groups of four or more, flags them for deletion and scores the chain step.
	 * Garbage of type 0 never starts a group.
	 */
	public boolean rensaCheck() {

		// check rensa
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 6; j++) {
				if (puyoGrid[(7 + i) * 8 + j + 1] != null) {
					puyoGrid[(7 + i) * 8 + j + 1].rensaCheckFlag = false;
				}
			}
		}

		rensaList.clear();

		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 6; j++) {
				if (puyoGrid[(7 + i) * 8 + j + 1] != null) {
					if (!puyoGrid[(7 + i) * 8 + j + 1].rensaCheckFlag && puyoGrid[(7 + i) * 8 + j + 1].type > 0) {
						// Groups under 4 are discarded but keep rensaCheckFlag, so their cells are
						// not searched again.
						ArrayList tmpList = new ArrayList();
						rensaCheck2(i, j, puyoGrid[(7 + i) * 8 + j + 1].type, tmpList);
						if (tmpList.size() < 4) {
							tmpList.clear();
						} else {
							rensaList.add(tmpList);
							for (int k = 0; k < tmpList.size(); k++) {
								PuyoObj tmpObj = (PuyoObj) tmpList.get(k);
								tmpObj.deleteFlag = true;
							}
						}
					}
				}
			}
		}

		if (rensaList.size() > 0) {

			rensaCount++;
			// The chain bonus is capped at step 24 and the group-size bonus at 11 puyos.
			int tmpCount = rensaCount > 24 ? 24 : rensaCount;
			int bonus = scoreRate[tmpCount - 1];

			int[] colors = new int[5];
			int count = 0;
			int delCount = 0;
			for (int i = 0; i < colors.length; i++) {
				colors[i] = 0;
			}

			for (int i = 0; i < rensaList.size(); i++) {
				ArrayList tmpList = (ArrayList) rensaList.get(i);
				PuyoObj obj = (PuyoObj) tmpList.get(0);
				// colors has 5 slots, covering colour types 1 to 5.
				colors[obj.type - 1] = 1;
			}

			for (int i = 0; i < colors.length; i++) {
				if (colors[i] == 1)
					count++;
			}

			bonus += colorsRate[count - 1];

			for (int i = 0; i < rensaList.size(); i++) {
				ArrayList tmpList = (ArrayList) rensaList.get(i);
				count = tmpList.size();
				delCount += count;
				count = count > 11 ? 11 : count;
				bonus += jointRate[count - 4];
			}

			// A first step clearing 4 of one colour gives 0 + 0 + 0, raised to 1, scoring 40; a
			// second step clearing 5 gives 8 + 0 + 2 = 10, scoring 10 * 10 * 5 = 500.
			if (bonus == 0)
				bonus = 1;

			rensaBonus = bonus;
			rensaScore = 10 * delCount;
			score += bonus * 10 * delCount;

			pendScore += bonus * 10 * delCount;
			// A pendScore of 500 sends 7 garbage and keeps 10.
			count = (pendScore / 70);
			Appli.instance.addOjyama(type, count);

			pendScore -= count * 70;

			return true;
		}

		return false;
	}

	/**
	 * Depth-first flood fill from (i, j) that stops on empty cells, other types or visited cells.
	 * Row 19 and the wall columns have type -1, and i below 0 returns, so the fill stays in rows 7
	 * to 18.
	 */
	public void rensaCheck2(int i, int j, int type, ArrayList tmpList) {
		if (i < 0)
			return;

		if (puyoGrid[(7 + i) * 8 + j + 1] == null)
			return;

		if (puyoGrid[(7 + i) * 8 + j + 1].type != type)
			return;

		if (puyoGrid[(7 + i) * 8 + j + 1].rensaCheckFlag)
			return;

		tmpList.add(puyoGrid[(7 + i) * 8 + j + 1]);
		puyoGrid[(7 + i) * 8 + j + 1].rensaCheckFlag = true;

		rensaCheck2(i + 1, j, type, tmpList);
		rensaCheck2(i - 1, j, type, tmpList);
		rensaCheck2(i, j + 1, type, tmpList);
		rensaCheck2(i, j - 1, type, tmpList);
	}

	/**
	 * Flags garbage orthogonally next to any deleting puyo and adds it as one extra list in
	 * rensaList, so it is removed with the groups. It runs after rensaCheck has scored, so this
	 * garbage adds no points.
	 */
	public void addDeleteFlagToOjyama() {

		int size = rensaList.size();
		ArrayList ojyamaList = new ArrayList();
		// Neighbour offsets in the 8-wide grid: up, left, down, right.
		int[] plus = new int[4];
		plus[0] = -8;
		plus[1] = -1;
		plus[2] = 8;
		plus[3] = 1;

		for (int i = 0; i < size; i++) {
			ArrayList tmpList = (ArrayList) rensaList.get(i);
			for (int j = 0; j < tmpList.size(); j++) {
				PuyoObj obj = (PuyoObj) tmpList.get(j);
				for (int k = 0; k < 4; k++) {
					if (puyoGrid[obj.gridIndex + plus[k]] != null)
						if (puyoGrid[obj.gridIndex + plus[k]].type == 0)
							if (!puyoGrid[obj.gridIndex + plus[k]].deleteFlag) {
								puyoGrid[obj.gridIndex + plus[k]].deleteFlag = true;
								ojyamaList.add(puyoGrid[obj.gridIndex + plus[k]]);
							}
				}
			}
		}

		if (ojyamaList.size() > 0)
			rensaList.add(ojyamaList);
	}

	/**
	 * Allocates state, fills the score and direction tables, builds the walls, then resets through
	 * initGame; it must run once before timeTick.
	 */
	public void init() {

		puyoGrid = new PuyoObj[160];
		movePuyo = new PuyoObj[2];
		rotateFlag = new boolean[2];

		furueList = new ArrayList();
		fallList = new ArrayList();
		rensaList = new ArrayList();
		yokokuList = new ArrayList();
		reportList = new ArrayList();

		ojyamaData = new OjyamaData();

		scoreRate = new int[24];
		colorsRate = new int[5];
		jointRate = new int[8];

		// rensa
		scoreRate[0] = 0; // 1
		scoreRate[1] = 8;
		scoreRate[2] = 16;
		scoreRate[3] = 32;
		scoreRate[4] = 64;
		scoreRate[5] = 96;
		scoreRate[6] = 128;
		scoreRate[7] = 160; // 8
		scoreRate[8] = 192;
		scoreRate[9] = 224;
		scoreRate[10] = 256;
		scoreRate[11] = 288;
		scoreRate[12] = 320;
		scoreRate[13] = 352;
		scoreRate[14] = 384;
		scoreRate[15] = 416;
		scoreRate[16] = 448;
		scoreRate[17] = 480;
		scoreRate[18] = 512;
		scoreRate[19] = 544;
		scoreRate[20] = 576;
		scoreRate[21] = 608;
		scoreRate[22] = 640;
		scoreRate[23] = 672;

		// colors
		colorsRate[0] = 0;// 1
		colorsRate[1] = 3;
		colorsRate[2] = 6;
		colorsRate[3] = 12;
		colorsRate[4] = 24;

		// joint
		jointRate[0] = 0;// 4
		jointRate[1] = 2;
		jointRate[2] = 3;
		jointRate[3] = 4; // 7
		jointRate[4] = 5;
		jointRate[5] = 6;
		jointRate[6] = 7;
		jointRate[7] = 10;

		plusX = new int[4];
		plusY = new int[4];
		plusX[0] = 0;
		plusX[1] = 1;
		plusX[2] = 0;
		plusX[3] = -1;
		plusY[0] = -1;
		plusY[1] = 0;
		plusY[2] = 1;
		plusY[3] = 0;

		// walls
		for (int i = 0; i < 19; i++) {
			puyoGrid[i * 8] = new PuyoObj(-1);
			puyoGrid[i * 8 + 7] = new PuyoObj(-1);
		}
		for (int i = 0; i < 8; i++) {
			puyoGrid[152 + i] = new PuyoObj(-1);
		}

		initGame();
	}

	/**
	 * Resets a round: clears the six inner columns of every row, keeping the walls, and returns to
	 * start_wait with haipai pointing at Appli.instance.sharedHaipai.
	 */
	public void initGame() {
		// basic
		haipai = Appli.instance.sharedHaipai;
		haipaiIndex = 0;
		for (int i = 0; i < 19; i++) {
			for (int j = 1; j < 7; j++) {
				puyoGrid[i * 8 + j] = null;
			}
		}
		movePuyo[0] = null;
		movePuyo[1] = null;

		chigiriCount = 0;
		hoverCount = 0;
		rensaDeleteCount = 0;
		rensaCount = 0;
		yokokuTickCount = 0;
		ojyamaFalled = false;

		fallList.clear();
		furueList.clear();
		rensaList.clear();
		yokokuList.clear();
		reportList.clear();
		ojyamaData.clear();

		// GO!
		moveMode = "start_wait";
		rotateFlag[0] = false;
		rotateFlag[1] = false;
		moveFlag = 0;
		rotateFailFlag = 0;
		frameCount = 0;
		score = 0;
		pendScore = 0;
	}

	/**
	 * Reads this player's pending and confirmed garbage under the pendOjyama lock and flags a
	 * change only when the total differs; moving garbage from pending to confirmed alone does not
	 * rebuild the preview.
	 */
	public void checkOjyamaCount() {

		synchronized (Appli.instance.pendOjyama) {

			int pend = Appli.instance.pendOjyama[type];
			int kakutei = Appli.instance.kakuteiOjyama[type];

			if ((pend + kakutei) != (ojyamaData.pend + ojyamaData.kakutei))
				ojyamaData.changed = true;

			ojyamaData.pend = pend;
			ojyamaData.kakutei = kakutei;

		}
	}

	/**
	 * Rebuilds the preview from the total garbage count, splitting it greedily by 400, 300, 200,
	 * 30, 6 and 1 into icon types 5 down to 0, and starts a 10-frame slide; 75 gives two type-2,
	 * two type-1 and three type-0 icons.
	 */
	public void changeYokoku() {
		int count;
		synchronized (ojyamaData) {
			ojyamaData.changed = false;
			count = ojyamaData.pend + ojyamaData.kakutei;
		}

		int[] div = new int[6];
		div[0] = 400;
		div[1] = 300;
		div[2] = 200;
		div[3] = 30;
		div[4] = 6;
		div[5] = 1;
		int tmp;
		int total = 0;

		synchronized (yokokuList) {
			yokokuList.clear();
			int tmpCount = count;
			for (int i = 0; i < 6; i++) {
				tmp = tmpCount / div[i];

				for (int j = 0; j < tmp; j++) {
					yokokuList.add(new YokokuObj(5 - i, total));
					total += Appli.instance.yokokuImages[5 - i].getWidth(null);
					// Stops adding icons once their total width exceeds 192 pixels.
					if (total > 8 * 24) {
						break;
					}
				}
				if (total > 8 * 24)
					break;

				tmpCount -= div[i] * tmp;
			}
			yokokuTickCount = 10;
		}

	}

}
