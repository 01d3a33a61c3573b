/*
 * Runs the whole MIDlet screen: a worker thread started in showNotify loops in run, pacing frames,
 * advancing the world while state is 16, handling queued work through processPending, then forcing
 * a synchronous repaint. paint and keyPressed dispatch on the integer state that setMode sets:
 * splash screens, first-run sound and language prompts, scrolling text pages, the menu scene, a
 * timed loading screen and gameplay. Static helpers share one bitmap-font renderer with a single
 * wrapped-line cache, a string table read from the LANG resource, record-store persistence of
 * settings and progress, a 13-slot module table gated by settings[0], and PNG palette swapping.
 * The constructor must run initialize before deriving metrics, because lineHeight comes from the
 * font file.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Owning MIDlet, used for application properties and for destroyApp on shutdown.
	 */
	public final MainMIDlet midlet;
	/**
	 * The single canvas; static helpers such as loadImage and loadProgress reach the instance
	 * through it.
	 */
	public static GameCanvas instance;
	Thread thread;
	public GameScreen scene;
	public GameScreen2 world;
	/**
	 * Time a timed state began: the loading screen leaves after 1000 ms and each splash after 2000
	 * ms.
	 */
	private long stateStartTime;
	private long lastFrameTime;
	/**
	 * Milliseconds since the previous loop pass; run caps it at 128 before world.update, and text
	 * pages multiply it by scrollSpeed.
	 */
	public int frameDelta;
	public boolean paused;
	public boolean quitting;
	/**
	 * Handshake between run and paint: run sets it before repaint and paint clears it after
	 * drawing, so while it is set run neither updates nor requests another frame.
	 */
	private boolean repaintPending;
	public static boolean soundEnabled = true;
	private Image splashImage;
	public Image spriteSheet;
	private int holdCount;
	/**
	 * Text page scroll position in 1/256 pixel units; paintState passes textOffset >> 8, and -1
	 * marks a finished page so nothing more is drawn.
	 */
	private int textOffset;
	/**
	 * Set to lineHeight >> 2 in the constructor; with lineHeight 15 it is 3, so one 105 ms frame
	 * adds 315 units, about 1.2 pixels.
	 */
	public static int scrollSpeed;
	/**
	 * Bit 64 marks the menu-style states that paint routes to paintState.
	 */
	public int state;
	/**
	 * lineHeight plus an eighth of it; with lineHeight 15 this is 15 + 1 = 16.
	 */
	public int lineSpacing;
	public int softKeyHeight;
	public int bottomBand;
	/**
	 * Highlighted option in the first-run prompts; keyPressed wraps it with & 1 for the sound
	 * prompt and modulo languageCount for the language list.
	 */
	private int menuIndex;
	/**
	 * Last mapped key from keyPressed, cleared on release and by setMode; paintState reads a
	 * confirm (8) on the next paint and speeds scrolling while 8 or 6 is held.
	 */
	private int lastKey;
	/**
	 * Text shown by pages 65 and 66; setMode picks it.
	 */
	private String message;
	private boolean scrolling;
	private static String aboutText;
	/**
	 * Stays -1 unless the default-lang property parses; a negative value makes a first run ask for
	 * the language.
	 */
	public static int defaultLang;
	public static boolean hasConfig;
	public static boolean hasProgress;
	public static boolean hintShown;
	public static boolean debugMode;
	public static int timeLeft;
	public static int elapsed;
	public static int timeLimit;
	/**
	 * Base names passed to loadImage, which adds a leading slash and the .png suffix.
	 */
	public static String logoImageName;
	public static String turnImageName;
	public static String menuImageName;
	public static int gameMode;
	public static boolean musicOn;
	/**
	 * Screen metrics written by sizeChanged and initialize; width and bottomY mirror screenWidth
	 * and screenHeight.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int panelHeight;
	public static int bottomY;
	public static int midY;
	public static int width;
	public static int midX;
	/**
	 * Set by loadSettings when no settings record can be read; the first-run prompts act only
	 * while it is true.
	 */
	public static boolean firstRun;
	public static int unlockedLevels;
	public static int barOffset;
	public static String version;
	public static int languageCount;
	/**
	 * Strings below stringCount are held in strings; higher indices are read on demand at
	 * stringOffsets[index - stringCount].
	 */
	private static int stringCount;
	private static int offsetCount;
	private static int dataStart;
	private static int[] stringOffsets;
	private static String[] strings;
	/**
	 * One-entry cache for getString's on-demand strings; -1 after each language load empties it.
	 */
	private static int cachedIndex;
	private static String cachedString;
	/**
	 * Shared generator for randomBelow, created in initialize.
	 */
	static Random random;
	/**
	 * fontImages holds frameCount slots per font, but loadFonts fills only framesPerFont[i] of
	 * them; with the defaults just frame 0 of font 0.
	 */
	public static int fontCount;
	public static int frameCount;
	public static int[] framesPerFont;
	public static int unusedU;
	public static int unusedV;
	public static int unusedW;
	/**
	 * Both defaults are replaced by the width and height of glyph 65 when a font file loads.
	 */
	public static int textIndent;
	public static int lineHeight;
	public static int styleNone;
	public static int styleOne;
	public static int styleTwo;
	public static int styleThree;
	public static int firstFrame;
	/**
	 * wrapText's cache key, compared by reference; pendingText and pendingWidth queue a wrap for
	 * processPending on the worker thread.
	 */
	public static String cachedText;
	public static String pendingText;
	public static int pendingWidth;
	public static int lineCount;
	public static int fontIndex;
	public static int frameIndex;
	/**
	 * Output of wrapText; lineCount says how many entries are current.
	 */
	private static String[] wrappedLines;
	private static StringBuffer lineBuffer;
	private static StringBuffer wordBuffer;
	/**
	 * Per-font glyph tables indexed by character code 0 to 254, read from the FONn.fnt resource.
	 */
	private static int[] glyphCounts;
	private static short[][] glyphOffsetX;
	private static short[][] glyphOffsetY;
	public static byte[][] glyphWidths;
	private static byte[][] glyphHeights;
	private static Image[][] fontImages;

	/**
	 * Eight ints stored first in the progress record.
	 */
	public static int[] savedInts;
	/**
	 * Ten values stored as shorts in the settings record; index 0 gates every module call and
	 * index 1 holds the language index.
	 */
	public static int[] settings;
	/**
	 * Module slots filled by startScreen for indices 1 to 12 and emptied by destroyScreen.
	 */
	private static GameModule[] screens;
	/**
	 * Module queued by scheduleScreen and started by processPending; -1 means none.
	 */
	private static int pendingScreen;
	private static boolean pendingForce;
	/**
	 * Four-byte scratch buffer for readIntAt.
	 */
	private static byte[] intBuffer;

	static {
		// Defaults used before any resource or record loads; loadFonts later replaces textIndent
		// and lineHeight.
		firstRun = false;
		defaultLang = -1;
		unlockedLevels = 0;
		hasConfig = false;
		hasProgress = false;
		timeLimit = 100000;
		logoImageName = "LOGO";
		turnImageName = "TURN";
		menuImageName = "MENU";
		gameMode = 0;
		fontCount = 1;
		languageCount = 0;
		debugMode = false;
		frameCount = 7;
		framesPerFont = new int[]{
			1, 0, 0, 0
		};
		unusedU = 0;
		unusedV = 1;
		unusedW = 2;
		textIndent = 9;
		lineHeight = 15;
		styleNone = 0;
		styleOne = 1;
		styleTwo = 2;
		styleThree = 3;
		firstFrame = styleOne;
		cachedText = null;
		pendingText = null;
		wrappedLines = new String[256];
		lineBuffer = new StringBuffer();
		wordBuffer = new StringBuffer();
		Font.getFont(64, 0, 8);
		savedInts = new int[8];
		settings = new int[10];
		screens = new GameModule[13];
		pendingScreen = -1;
		pendingForce = false;
		intBuffer = new byte[4];
	}

	/**
	 * Order matters: properties are read first, then initialize loads fonts, settings and the
	 * language, and only then are line metrics derived from lineHeight and the first state chosen.
	 */
	public GameCanvas(MainMIDlet midlet) {
		paused = false;
		quitting = false;
		repaintPending = false;
		frameDelta = 1;
		menuIndex = 0;
		thread = null;
		setFullScreenMode(true);
		this.midlet = midlet;
		try {
			if (midlet.getAppProperty("MIDlet-Version") != null) {
				version = midlet.getAppProperty("MIDlet-Version");
			}
		} catch (Exception _ex) {
		}
		aboutText = (new StringBuffer()).append("The Brak Show\nv").append(version).append("\n").append("(c) 2007 Acme Media\nGroup, Ltd\n").append("\n").append("A Sample Holdings Company").append("\n").append("All Rights Reserved.").append("\n\n").append("Developed by\nExample Studio\n").append("studio.example\n\n").append("contact@studio.example\n\n").append("PRODUCER \nSam Carter\n\n").append("LEAD PROGRAMMER \nLee Walker\n\n").append("PROGRAMMING \nKim Porter\nDana Fisher\nRobin Hale\n\n").append("LEAD DESIGNER \nCasey Ward\n\n").append("ART \nJordan Reyes\nTaylor Brooks\n\n").append("PORTING \nMorgan Lane\n\n").append("COMPOSER \nJamie Stone\n\n").append("QUALITY ASSURANCE\nAvery Cole\n\n").append("EXECUTIVE\nPRODUCER \nRiley Quinn\n\n").toString();
		try {
			if (midlet.getAppProperty("default-lang") != null) {
				// A value that does not parse throws into the empty catch, leaving defaultLang at
				// -1.
				defaultLang = Integer.parseInt(midlet.getAppProperty("default-lang"));
			}
		} catch (Exception _ex) {
		}
		initialize(this);
		lineSpacing = lineHeight + ((lineHeight >> 3));
		softKeyHeight = 14;
		bottomBand = lineSpacing + softKeyHeight;
		instance = this;
		// First run with several languages and no default starts at the language prompt (0x48 is
		// 72), other first runs at the sound prompt (70), and later runs at the splash (71).
		if (firstRun) {
			menuIndex = 0;
			if (languageCount > 1 && defaultLang < 0) {
				setMode(0x48);
			} else {
				setMode(70);
			}
		} else {
			setMode(71);
		}
		// Fills the metric fields before the first paint.
		sizeChanged(getWidth(), getHeight());
		scrollSpeed = lineHeight >> 2;
	}

	/**
	 * Modules are destroyed and settings rewritten in record 1 before quitting is set, which makes
	 * run return on its next pass.
	 */
	public final void shutdown() {
		destroyAllScreens();
		saveSettings(false);
		quitting = true;
		midlet.destroyApp(false);
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	protected final void sizeChanged(int newWidth, int newHeight) {
		screenWidth = newWidth;
		screenHeight = newHeight;
		bottomY = screenHeight;
		width = screenWidth;
		panelHeight = bottomY / 5;
		midX = centerX = screenWidth >> 1;
		midY = centerY = screenHeight >> 1;
	}

	/**
	 * Starts the worker only once, resets lastFrameTime so the first delta after a resume is
	 * small, and clears repaintPending so run is not left waiting for a paint that was never
	 * delivered.
	 */
	protected final void showNotify() {
		paused = false;
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		lastFrameTime = System.currentTimeMillis();
		if (state == 32) {
			playMusic();
		}
		// Forcing full world and HUD redraws repaints content the system may have covered while
		// hidden.
		repaintPending = false;
		if (world != null) {
			world.needsRedraw = true;
			Hud.hudDirty = true;
		}
	}

	protected final void hideNotify() {
		// pause calls hideNotify again; paused is set by then, so that nested call only clears the
		// keys, and the pause screen is painted synchronously here.
		if (!paused) {
			pause();
			repaint();
			serviceRepaints();
		}
		// Clearing the held-key bits keeps a key released while hidden from staying pressed.
		GameScreen2.keyState = 0;
	}

	/**
	 * Stops modules 1 to 12 and destroys module 1, so playMusic has to recreate it on resume.
	 */
	public final void pause() {
		paused = true;
		if (world != null) {
			if (GameScreen2.screenMode == 17) {
				world.setMode(8);
			}
		}
		stopAllScreens();
		destroyScreen(1);
		hideNotify();
	}

	/**
	 * One pass per frame: measure the delta, sleep, update the world, run queued work, then paint
	 * synchronously; returns only when quitting is set.
	 */
	public final void run() {
		do {
			if (quitting) {
				return;
			}
			long currentTime = System.currentTimeMillis();
			frameDelta = (int) (currentTime - lastFrameTime);
			lastFrameTime = currentTime;
			try {
				// A delta between 1 and 99 ms sleeps 105 minus it, so a 40 ms delta sleeps 65 ms;
				// any other delta, including zero or negative, sleeps 5 ms.
				if (frameDelta < 100 && frameDelta > 0) {
					Thread.sleep(105 - frameDelta);
				} else {
					Thread.sleep(5L);
				}
			} catch (InterruptedException _ex) {
			}
			// Skips the pass while the previous repaint has not been painted yet.
			if (!repaintPending) {
				if (!paused) {
					if (state == 16 && world != null) {
						if (frameDelta > 128) {
							frameDelta = 128;
						}
						world.update(frameDelta);
					}
				}
				// Text wrapping and module starts happen here on the worker thread, outside paint.
				processPending();
				repaintPending = true;
				repaint();
				// Blocks until paint has run, so world updates and drawing never overlap.
				serviceRepaints();
			}
			Thread.yield();
		} while (true);
	}

	/**
	 * Draws only when run asked for a frame; the paused screen is drawn on any call.
	 */
	public final void paint(Graphics g) {
		if (paused) {
			fillScreen(g, 0);
			// Wrapping first makes cachedText equal the string, so drawScrollingText draws it now
			// instead of deferring; this relies on getString returning the same String object both
			// times.
			wrapText(getString(12), width);
			// Anchor 37 sets 0x20, 0x04 and 0x01: lines centred vertically on screen, clip kept,
			// text centred on midX.
			drawScrollingText(g, getString(12), midX, midY, width, midY, midY, 37);
			return;
		}
		try {
			if (repaintPending) {
				if (state == 128) {
					fillScreen(g, 0);
					drawBorder(g);
					drawText(g, getString(48), midX, midY - lineHeight, 1);
					g.setClip(0, 0, width, bottomY);
					g.setColor(0xDD4433);
					g.drawRect(width >> 3, midY, width - (width >> 2), bottomY >> 4);
					// setMode(16) is called from within paint once the loading screen has shown
					// for a second.
					if (System.currentTimeMillis() - stateStartTime > 1000) {
						setMode(16);
					}
				} else if (state == 16) {
					try {
						world.render(g);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else if (state == 32) {
					scene.render(g);
				} else if ((state & 64) != 0) {
					paintState(g);
				}
				repaintPending = false;
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Each mode does its own setup first; the shared tail then stores the state, clears lastKey
	 * and repaintPending.
	 */
	public final void setMode(int mode) {
		// The scene and the previous world are released and garbage collected before
		// GameScreen2.create, so both are not held in memory at once.
		if (mode == 16) {
			stopScreen(1);
			if (scene != null) {
				scene.release();
				scene = null;
			}
			GameScreen2.release();
			System.gc();
			world = GameScreen2.create(this);
			world.setMode(0);
		} else if (mode == 32) {
			if (world != null) {
				GameScreen2.release();
				world = null;
			}
			System.gc();
			try {
				if (spriteSheet == null) {
					spriteSheet = loadImage("CMND", 0);
				}
				if (scene == null) {
					scene = new GameScreen(this, state == 16);
				} else {
					scene.reset();
				}
			} catch (Exception _ex) {
			}
			// Coming from the splash (71) skips playMusic here.
			if (state != 71) {
				playMusic();
			}
		} else if (mode == 33) {
			setMode(32);
			return;
		} else if (mode == 128) {
			stateStartTime = System.currentTimeMillis();
		} else if ((mode & 0x40) != 0 && mode != 71) {
			if (mode == 64) {
				playMusic();
			} else {
				// The prompts only need the soft-key sprite sheet.
				if (mode == 70 || mode == 72) {
					spriteSheet = loadImage("CMND", 0);
				} else {
					// Text pages draw scene.backdrop, so a scene must exist even when the menu has
					// not been shown.
					if (scene == null) {
						scene = new GameScreen(this, false);
					}
					message = null;
					if (mode == 65) {
						message = getString(323);
					} else if (mode == 66) {
						message = aboutText;
					}
					textOffset = 0;
					scrolling = true;
				}
				holdCount = 0;
				textOffset = 0;
			}
		}

		lastFrameTime = (int) System.currentTimeMillis();
		state = mode;
		lastKey = 0;
		repaintPending = false;
	}

	/**
	 * Does nothing when settings are missing, sound is off or module 1 is already ready;
	 * startScreen leaves an existing module 1 in place, and the module itself is started later by
	 * processPending.
	 */
	private static void playMusic() {
		if (settings == null || settings[0] == 0 || isScreenReady(1)) {
			return;
		}
		startScreen(1, 0, 0);
		if (settings[0] != 0) {
			scheduleScreen(1, true);
		}
	}

	/**
	 * Draws the menu-style states and advances their timers; the prompts act on a confirm here,
	 * during paint, not in keyPressed.
	 */
	private void paintState(Graphics g) {
		long currentTime = System.currentTimeMillis();
		// Splash 71 loads its image on the first paint, keeps it centred, and after 2000 ms drops
		// it and moves to the logo (64), which in turn moves to the menu (32).
		if (state == 71) {
			fillScreen(g, 0);
			if (splashImage == null) {
				splashImage = loadImage(turnImageName, 0);
				stateStartTime = currentTime;
			}
			g.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), centerY - (splashImage.getHeight() >> 1), 0);
			if (currentTime - stateStartTime > 2000) {
				splashImage = null;
				setMode(64);
			}
		} else if (state == 64) {
			fillScreen(g, 0);
			if (splashImage == null) {
				splashImage = loadImage(logoImageName, 0);
				stateStartTime = currentTime;
			}
			g.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), centerY - (splashImage.getHeight() >> 1), 0);
			if (currentTime - stateStartTime > 2000) {
				splashImage = null;
				setMode(32);
			}
		} else if (state == 66 || state == 65) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(scene.backdrop, 0, 0, 0);
			if (message != null && textOffset >= 0) {
				if (scrolling) {
					if (lastKey != 8 && lastKey != 6) {
						// Holding key 8 or 6 scrolls four times faster.
						textOffset += frameDelta * scrollSpeed;
					} else {
						textOffset += frameDelta * (scrollSpeed << 2);
					}
				}
				// The page starts a quarter down the screen, is indented a sixteenth of the width
				// on each side and ends above the bottom band.
				if (drawScrollingText(g, message, screenWidth >> 4, screenHeight / 4 + 0, screenWidth - (screenWidth >> 3), screenHeight - (screenHeight / 4 + bottomBand), textOffset >> 8, 1)) {
					// A finished page returns to the menu by assigning state directly, so none of
					// setMode's setup runs apart from this scene.reset.
					scene.reset();
					state = 32;
					textOffset = -1;
				}
			}
			// Left icon 3 while scrolling and 0 when stopped; right icon 4.
			drawSoftKeyLabels(g, scrolling ? 3 : 0, 4);
		} else if (state == 70) {
			// first run: ask whether sound should be enabled
			if (firstRun) {
				// keyPressed turns the confirm soft key into 8. Option 0 turns the setting on and
				// goes through resetToMenu, option 1 turns it off; both reach the splash.
				if (lastKey == 8) {
					firstRun = false;
					if (menuIndex == 0) {
						settings[0] = 1;
						resetToMenu();
					} else {
						settings[0] = 0;
						setMode(71);
					}
				} else {
					fillScreen(g, 0);
					// The highlighted option is wrapped in angle brackets.
					drawText(g, (menuIndex == 0 ? "<" : "") + getString(29) + (menuIndex == 0 ? ">" : ""), midX, midY - 10, 1);
					drawText(g, (menuIndex == 1 ? "<" : "") + getString(28) + (menuIndex == 1 ? ">" : ""), midX, midY + 10, 1);
					drawSoftKeyLabels(g, 5, -1);
				}
			}
		} else if (state == 72) {
			// first run: language selection
			if (firstRun) {
				// Record 1 already exists because loadSettings added it on the first run, so
				// saveSettings(false) can overwrite it.
				if (lastKey == 8) {
					loadLanguage(menuIndex);
					saveSettings(false);
					menuIndex = 0;
					setMode(70);
				} else {
					fillScreen(g, 0);
					for (int langIndex = 0; langIndex < languageCount; langIndex++) {
						// Centres the list vertically: with screenHeight 208, lineHeight 15 and
						// three languages the rows sit at 81, 96 and 111.
						drawText(g, (menuIndex == langIndex ? "<" : "") + getString(33 + langIndex) + (menuIndex == langIndex ? ">" : ""), centerX, (screenHeight - (lineHeight * languageCount) >> 1) + (lineHeight * langIndex), 1);
					}
					drawSoftKeyLabels(g, 5, -1);
				}
			}
		} else {
			drawSoftKeyLabels(g, -1, 2);
		}
	}

	/**
	 * Icons are 13 by 11 cells placed 4 pixels from the left or right edge and 2 pixels above the
	 * bottom; a negative index draws nothing.
	 */
	public final void drawSoftKeyLabels(Graphics g, int leftIcon, int rightIcon) {
		if (leftIcon >= 0) {
			drawSprite(g, leftIcon, 4, bottomY - 11 - 2);
		}
		if (rightIcon >= 0) {
			drawSprite(g, rightIcon, width - 13 - 4, bottomY - 11 - 2);
		}
	}

	public final void fillBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(11347490);
		// The strip starts at screenHeight - bottomBand + lineSpacing, which equals screenHeight -
		// softKeyHeight; for a 208-pixel screen it covers rows 194 to 207.
		g.fillRect(0, screenHeight - bottomBand + lineSpacing - 0, screenWidth, softKeyHeight + 0);
	}

	protected final void keyPressed(int keyCode) {
		if (paused) {
			return;
		}
		int key;
		// number keys and soft keys are mapped to the game's own key codes
		switch (keyCode) {
		// Digit keys 2, 4, 6, 8 and 5 become the Canvas game actions UP, LEFT, RIGHT, DOWN and
		// FIRE (1, 2, 5, 6, 8), other digits keep their character codes, and the listed negative
		// codes collapse to -51 or -50.
		case -51:
		case -11:
		case -7:
			key = -51;
			break;
		case -50:
		case -6:
			key = -50;
			break;
		case '#':
			key = 35;
			break;
		case '*':
			key = 42;
			break;
		case '0':
			key = 48;
			break;
		case '1':
			key = 49;
			break;
		case '2':
			key = 1;
			break;
		case '3':
			key = 51;
			break;
		case '4':
			key = 2;
			break;
		case '5':
			key = 8;
			break;
		case '6':
			key = 5;
			break;
		case '7':
			key = 55;
			break;
		case '8':
			key = 6;
			break;
		case '9':
			key = 57;
			break;
		default:
			key = getGameAction(keyCode);
			break;
		}

		if (state == 16) {
			GameScreen2.pressKey(key, keyCode);
		} else if (state == 70) {
			if (key == 1) {
				menuIndex--;
			} else if (key == 6) {
				menuIndex++;
			} else if (key == -50) {
				key = 8;
			}
			menuIndex &= 1;
		} else if (state == 72) {
			if (key == 1) {
				menuIndex--;
			} else if (key == 6) {
				menuIndex++;
			} else if (key == -50) {
				key = 8;
			}

			// A step up from 0 becomes languageCount - 1, so with three languages -1 becomes 2.
			if (menuIndex < 0) {
				menuIndex += languageCount;
			}
			menuIndex %= languageCount;
		} else if (scene != null && state == 32) {
			scene.pressKey(key);
		} else if (scene != null && (state & 64) != 0) {
			if (key == 1) {
				holdCount = -1;
			} else if (key == 6) {
				holdCount++;
			} else if (key == -51) {
				// Jumps the scroll to 4096 pixels so the page finishes on the next paint unless
				// the text is taller than that.
				textOffset = 0x100000;
			} else if (key == 8) {
				holdCount++;
			} else if (key == -50) {
				scrolling = !scrolling;
				lastKey = 0;
			}
		}
		// Stored after any remapping, so a confirm soft key reaches paintState as 8.
		lastKey = key;
	}

	/**
	 * Uses the same digit mapping as keyPressed but without the soft keys, '*', '#' and '0'.
	 */
	protected final void keyReleased(int keyCode) {
		if (paused) {
			return;
		}
		int key;
		switch (keyCode) {
		case '1':
			key = 49;
			break;
		case '2':
			key = 1;
			break;
		case '3':
			key = 51;
			break;
		case '4':
			key = 2;
			break;
		case '5':
			key = 8;
			break;
		case '6':
			key = 5;
			break;
		case '7':
			key = 55;
			break;
		case '8':
			key = 6;
			break;
		case '9':
			key = 57;
			break;
		default:
			key = getGameAction(keyCode);
			break;
		}

		// Clearing lastKey ends fast scrolling once the key is let go.
		lastKey = 0;
		if (state == 16) {
			GameScreen2.releaseKey(key);
		} else {
			if ((state & 64) != 0) {
				if (key == 1 || key == 6 || key == 8) {
					holdCount = 0;
				}
			}
		}
		return;
	}

	/**
	 * The sheet is two columns of 13 by 11 cells: icon bit 0 picks the column and icon >> 1 the
	 * row, so icon 3 draws the cell at (13, 11); icons 8 and 9 reuse cells 0 and 1.
	 */
	public final void drawSprite(Graphics g, int icon, int x, int y) {
		switch (icon) {
		case 8:
			icon = 0;
			break;
		case 9:
			icon = 1;
			break;
		}

		g.setClip(x, y, 13, 11);
		g.drawImage(spriteSheet, x - 13 * (icon & 0x01), y - 11 * (icon >> 1), 0);
	}

	/**
	 * Takes the absolute value of the remainder: nextInt -7 with bound 5 gives -2 and then 2, so
	 * results run from 0 to bound - 1.
	 */
	public static int randomBelow(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Fonts load first because they set lineHeight, settings next because they may set firstRun
	 * and the language index, then the language itself.
	 */
	private static void initialize(GameCanvas canvas) {
		random = new Random();
		instance = canvas;
		screenHeight = instance.getHeight();
		screenWidth = instance.getWidth();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		loadFonts();
		loadSettings();
		loadLanguage(settings[1]);
		Sprite.init();
	}

	// LANG layout: language count, one data offset per language, header, then the
	// inline strings of the chosen language followed by offsets of the on-demand strings
	public static final void loadLanguage(int lang) {
		// An out-of-range index falls back to 0 and is written back to settings[1], so the next
		// saveSettings stores the language actually loaded.
		try {
			DataInputStream inputstream = new DataInputStream((new StringBuffer()).getClass().getResourceAsStream("/LANG"));
			languageCount = inputstream.readUnsignedByte();
			if (lang < 0) {
				lang = 0;
			}
			if (lang >= languageCount) {
				lang = 0;
			}
			settings[1] = lang;
			for (int i = 0; i < languageCount; i++) {
				int offset = inputstream.readInt();
				if (i == lang) {
					dataStart = offset;
				}
			}
			stringOffsets = null;
			strings = null;
			System.gc();
			stringCount = inputstream.readUnsignedShort();
			int lengthSize = inputstream.readUnsignedByte();
			// The stored count includes one extra, so the array keeps a spare slot beyond the
			// offsets that are read.
			offsetCount = inputstream.readUnsignedShort() - 1;
			stringOffsets = new int[offsetCount + 1];
			strings = new String[stringCount];
			cachedIndex = -1;
			// Header bytes already read: count, one int per language, string count, length size
			// and offset count; with three languages that is 18, so a dataStart of 500 skips 482.
			int headerSize = languageCount * 4 + 6;
			inputstream.skipBytes(dataStart - headerSize);
			for (int i = 0; i < stringCount; i++) {
				int length;
				if (lengthSize == 1) {
					length = inputstream.readUnsignedByte();
				} else {
					length = inputstream.readUnsignedShort();
				}
				byte[] bytes = new byte[length];
				inputstream.readFully(bytes);
				// ISO-8859-1 maps each byte to one char 0 to 255, matching the byte-indexed glyph
				// tables.
				strings[i] = new String(bytes, "ISO-8859-1");
			}
			for (int i = 0; i < offsetCount; i++) {
				stringOffsets[i] = inputstream.readInt();
			}
			inputstream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Indices in [progress[0], progress[0] + songId) come from textLinesB; any other index is
	 * taken from textLines, shifted by progress[loadedMap + 1].
	 */
	public static final synchronized String lookupString(int index) {
		if (index >= GameScreen2.progress[0] && index < GameScreen2.progress[0] + GameScreen2.songId) {
			return GameScreen2.textLinesB[index - GameScreen2.progress[0]];
		}
		return GameScreen2.textLines[index - GameScreen2.progress[GameScreen2.loadedMap + 1]];
	}

	/**
	 * Every requested index must be at least stringCount, since readStrings reads
	 * stringOffsets[index - stringCount].
	 */
	public static final synchronized String[] getStrings(int start, int count) {
		int[] indices = new int[count];
		for (int i = 0; i < count; i++) {
			indices[i] = start + i;
		}
		return readStrings(indices, false);
	}

	/**
	 * Reads several on-demand strings in one forward pass over the LANG resource; results follow
	 * the order of indices after any sort.
	 */
	private static synchronized String[] readStrings(int[] indices, boolean sort) {
		try {
			// Sorting puts the indices in ascending order in place, so the caller's array is
			// changed too.
			if (sort) {
				int k = indices.length;
				while (--k >= 0) {
					int m = indices.length;
					while (--m >= k) {
						if (indices[k] > indices[m]) {
							int temp = indices[k];
							indices[k] = indices[m];
							indices[m] = temp;
						}
					}
				}
			}
			// Absolute offsets become gaps from the previous one; the single stream then needs the
			// offsets to ascend.
			int[] offsets = new int[indices.length];
			for (int i = 0; i < indices.length; i++) {
				offsets[i] = stringOffsets[indices[i] - stringCount];
				if (i > 0) {
					offsets[i] -= stringOffsets[indices[i - 1] - stringCount];
				}
			}
			DataInputStream inputstream = new DataInputStream((new StringBuffer()).getClass().getResourceAsStream("/LANG"));
			String[] result = new String[indices.length];
			int length = 0;
			for (int i = 0; i < indices.length; i++) {
				if (i > 0) {
					// Each later gap loses the bytes already consumed: offsets 100 and 160 with a
					// 20-byte first string give skip 100, read 22, then skip 38 to land on 160.
					offsets[i] -= length + 2;
				}
				inputstream.skipBytes(offsets[i]);
				length = inputstream.readUnsignedShort();
				byte[] bytes = new byte[length];
				inputstream.readFully(bytes);
				result[i] = new String(bytes, "ISO-8859-1");
			}
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Inline strings return directly; higher indices reopen the resource, skip to the stored
	 * offset and read a length-prefixed string, returning null on failure.
	 */
	public static final synchronized String getString(int i) {
		if (i >= stringCount) {
			// Repeated calls for the same on-demand index return the same object, which keeps
			// wrapText's reference-based cache valid.
			if (cachedIndex == i) {
				return cachedString;
			} else {
				try {
					DataInputStream inputstream = new DataInputStream((new StringBuffer()).getClass().getResourceAsStream("/LANG"));
					inputstream.skipBytes(stringOffsets[i - stringCount]);
					int size = inputstream.readUnsignedShort();
					byte[] bytes = new byte[size];
					inputstream.readFully(bytes);
					inputstream.close();
					cachedIndex = i;
					cachedString = new String(bytes, "ISO-8859-1");
					return cachedString;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		} else {
			return strings[i];
		}
	}

	/**
	 * For each font, loads its image frames, then reads a glyph count followed by five bytes per
	 * glyph: code, x and y in the image, width and height.
	 */
	private static final void loadFonts() {
		try {
			glyphCounts = new int[fontCount];
			glyphOffsetX = new short[fontCount][];
			glyphOffsetY = new short[fontCount][];
			glyphWidths = new byte[fontCount][];
			fontImages = new Image[fontCount][frameCount];
			glyphHeights = new byte[fontCount][];
			for (int i = 0; i < fontCount; i++) {
				for (int j = 0; j < framesPerFont[i]; j++) {
					// Frame j loads FONi with palette j; loadImage subtracts one, so frame 0 keeps
					// the file's own palette.
					fontImages[i][j] = loadImage((new StringBuffer()).append("FON").append(i).toString(), j);
				}

				DataInputStream inputstream = new DataInputStream((new StringBuffer()).getClass().getResourceAsStream((new StringBuffer()).append("/FON").append(i).append(".fnt").toString()));
				try {
					glyphCounts[i] = inputstream.readUnsignedByte();
					glyphOffsetX[i] = new short[255];
					glyphOffsetY[i] = new short[255];
					glyphWidths[i] = new byte[255];
					glyphHeights[i] = new byte[255];
					for (int k = 0; k < glyphCounts[i]; k++) {
						int glyph = inputstream.readUnsignedByte();
						glyphOffsetX[i][glyph] = (short) inputstream.readUnsignedByte();
						glyphOffsetY[i][glyph] = (short) inputstream.readUnsignedByte();
						glyphWidths[i][glyph] = (byte) inputstream.readUnsignedByte();
						glyphHeights[i][glyph] = (byte) inputstream.readUnsignedByte();
					}

					// Each font that loads overwrites these, so the last one wins; a failed read
					// skips this step for that font.
					textIndent = glyphWidths[i][65];
					lineHeight = glyphHeights[i][65];
					continue;
				} catch (Exception ex) {
					continue;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Frames above the last one loaded for the current font are clamped to it.
	 */
	public static void setFrame(int frame) {
		if (frame >= framesPerFont[fontIndex]) {
			frame = framesPerFont[fontIndex] - 1;
		}

		frameIndex = frame;
	}

	/**
	 * Sums per-glyph widths of the current font; each character code must be below 255 to index
	 * the table.
	 */
	public static final int measureText(String s) {
		int total = 0;
		byte[] widths = glyphWidths[fontIndex];
		for (int k = s.length(); k-- > 0;) {
			int ch = s.charAt(k);
			total += widths[ch];
		}

		return total;
	}

	/**
	 * Draws glyph by glyph by clipping to one glyph cell and drawing the whole font image shifted
	 * so that glyph lands at (x, y). Returns the x after the last glyph, or the left edge for
	 * right-aligned text, and -1 for an empty string.
	 */
	public static final int drawText(Graphics g, String s, int x, int y, int anchor) {
		if (s.length() == 0) {
			return -1;
		}
		Image image = fontImages[fontIndex][frameIndex];
		short offsetX[] = glyphOffsetX[fontIndex];
		short offsetY[] = glyphOffsetY[fontIndex];
		byte widths[] = glyphWidths[fontIndex];
		byte heights[] = glyphHeights[fontIndex];
		int index = 0;
		int forward = 1;
		int length = s.length();
		boolean replaceClip = true;
		if (anchor > 0) {
			// Bit 0x04 keeps the caller's clip, intersecting each glyph cell with it and restoring
			// it afterwards.
			if ((anchor & 0x04) != 0) {
				replaceClip = false;
			}
			if ((anchor & 0x01) != 0) {
				x -= measureText(s) >> 1;
			} else if ((anchor & 0x02) != 0) {
				forward = 0;
				index = length - 1;
				x -= widths[s.charAt(length - 1)];
			}
			// Bit 0x08 moves the text up by one line.
			if ((anchor & 0x08) != 0) {
				y -= lineHeight;
			}
		}
		while (true) {
			char ch;
			int clipX;
			int clipY;
			int clipWidth;
			int clipHeight;
			ch = s.charAt(index);
			if (replaceClip) {
				g.setClip(x, y, widths[ch], heights[ch]);
				g.drawImage(image, x - offsetX[ch], y - offsetY[ch], 0);
			} else {
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipWidth = g.getClipWidth();
				clipHeight = g.getClipHeight();
				g.clipRect(x, y, widths[ch], heights[ch]);
				g.drawImage(image, x - offsetX[ch], y - offsetY[ch], 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (forward != 0) {
				x += widths[ch];
				if (++index >= length) {
					break;
				}
				continue;
			}

			if (--index >= 0) {
				x -= widths[s.charAt(index)];
			} else {
				break;
			}
		}
		return x;
	}

	/**
	 * Greedy wrap into wrappedLines, returning the line count; a call with the same String object
	 * as last time returns the cached count.
	 */
	public static final int wrapText(String input, int maxWidth) {
		int charCount;
		int lineWidth;
		int charWidth;
		char ch;

		if (cachedText == input) {
			return lineCount;
		}
		lineBuffer.delete(0, lineBuffer.length());
		wordBuffer.delete(0, wordBuffer.length());
		lineCount = 0;

		charCount = input.length() - 1;
		// Every line starts with textIndent of width, and lines after a break start with the
		// carried-over word as well.
		lineWidth = textIndent;
		for (int i = 0; i <= charCount; i++) {
			ch = input.charAt(i);
			if (ch < 0 || ch > 254) {
				continue;
			}

			charWidth = glyphWidths[fontIndex][ch];
			if (ch != '\n') {
				lineWidth += charWidth;
				wordBuffer.append(ch);
			}

			// Words end at a space, newline, comma, colon or the last character; only whole words
			// move into the line buffer.
			if (ch == ' ' || ch == '\n' || ch == ',' || ch == ':' || i == charCount) {
				lineBuffer.append(wordBuffer);
				wordBuffer.delete(0, wordBuffer.length());
			}

			// A line is emitted at a newline, when the width reaches maxWidth, or at the end; a
			// word still being built stays in wordBuffer and opens the next line.
			if (ch == '\n' || lineWidth >= maxWidth || i == charCount) {
				lineWidth = textIndent + measureText(wordBuffer.toString());
				// A space left at the start of a line by the previous break is dropped.
				if (lineBuffer.length() > 0 && lineBuffer.charAt(0) == 32) {
					lineBuffer.deleteCharAt(0);
				}

				wrappedLines[lineCount] = lineBuffer.toString();
				lineCount++;
				lineBuffer.delete(0, lineBuffer.length());
			}
		}

		cachedText = input;
		return lineCount;
	}

	/**
	 * The first call only queues the wrap and draws nothing; once processPending has wrapped the
	 * text, later calls draw it.
	 */
	public static final void drawWrappedText(Graphics g, String s, int x, int y, int maxWidth, int anchor) {
		if (cachedText != s) {
			cachedText = null;
			pendingText = s;
			pendingWidth = maxWidth;
		} else {
			// The area starts one line above y and is one line taller than the text, with scroll
			// equal to the text height, so the first line lands exactly at y.
			drawScrollingText(g, s, x, (y - lineHeight), maxWidth, lineCount * lineHeight + lineHeight, lineCount * lineHeight, anchor | 0x40);
		}
	}

	// Returns true once the text has scrolled completely out of the area
	public static final boolean drawScrollingText(Graphics g, String s, int x, int y, int areaWidth, int areaHeight, int scroll, int anchor) {
		// Text that is not yet wrapped is queued and reported unfinished; a scroll of 0x80000 or
		// more, or zero lines, counts as finished.
		int line = 0;
		if (cachedText != s) {
			cachedText = null;
			pendingText = s;
			pendingWidth = areaWidth;
			return false;
		}
		if (scroll >= 0x80000) {
			return true;
		}
		if (lineCount <= 0) {
			return true;
		}
		// Without 0x04 the area becomes the clip, x moves to its centre for 0x01, and 0x04 is then
		// added so drawText keeps that clip.
		if ((anchor & 0x04) == 0) {
			g.setClip(x, y, areaWidth, areaHeight);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if ((anchor & 0x04) == 0) {
			if ((anchor & 0x01) != 0) {
				x += areaWidth >> 1;
			}
			anchor |= 0x04;
		}
		// Lines start scroll pixels above the bottom of the area; the page is done once the last
		// line has passed the top, so a 100-pixel area with 75 pixels of text finishes when scroll
		// exceeds 175.
		int overflow = scroll - areaHeight;
		int bottomLimit = areaHeight + (y + lineHeight);
		int topLimit = y - lineHeight;
		int textHeight = lineCount * (lineHeight - 0);
		// Only lines between one line above and one line below the area are drawn; line still
		// counts up for lines already scrolled off the top.
		for (int lineY = (y + areaHeight) - scroll; lineY < bottomLimit; lineY += lineHeight - 0) {
			if (lineY > topLimit && line < lineCount) {
				// Bit 0x20 ignores the scroll position and centres the text block vertically on
				// screen.
				if ((anchor & 0x20) != 0) {
					lineY = screenHeight / 2 - textHeight / 2 + lineHeight * line;
				}
				drawText(g, wrappedLines[line], x, lineY, anchor);
			}
			line++;
		}

		if (overflow > textHeight) {
			return true;
		}
		return false;
	}

	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Two nested one-pixel rectangles, one and two pixels in from the screen edge.
	 */
	public static final void drawBorder(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xE2B20C);
		g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
		g.setColor(0x5E4A03);
		g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
	}

	/**
	 * Reads the first record of the progress store in exactly the order saveProgress writes; if
	 * reading fails, the fields read so far stay set and the rest keep their values.
	 * instance.world must exist.
	 */
	public static final void loadProgress() {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			store = RecordStore.openRecordStore("scr_brak", true);
			enumeration = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(enumeration.nextRecord());
			DataInputStream inputstream = new DataInputStream(bytesIn);
			for (int i = 0; i < 8; i++) {
				savedInts[i] = inputstream.readInt();
			}
			for (int i = 0; i < 6; i++) {
				Entity.shortValues[i] = inputstream.readShort();
			}
			for (int i = 0; i < 6; i++) {
				Entity.byteValues[i] = inputstream.readByte();
			}
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 6; j++) {
					Entity.tileBytes[i][j] = inputstream.readByte();
				}
			}
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					Entity.flagGrid[i][j] = inputstream.readBoolean();
				}
			}
			// Entity 0 is not stored; only entities 1 to 29 are read.
			for (int i = 1; i < 30; i++) {
				Entity entity = Entity.entities[i];
				entity.mapX = inputstream.readInt();
				entity.mapY = inputstream.readInt();
				// Positions carry 10 fractional bits, so a map x of 5 becomes 5120.
				entity.posX = entity.mapX << 10;
				entity.posY = entity.mapY << 10;
				int coords[] = GameScreen2.toTile(entity.mapX, entity.mapY);
				entity.tileX = coords[0];
				entity.tileY = coords[1];
				entity.typeId = inputstream.readByte();
				entity.stateA = inputstream.readByte();
				entity.stateB = inputstream.readByte();
				entity.stateC = inputstream.readByte();
				entity.stateD = inputstream.readByte();
				entity.stateE = inputstream.readByte();
				entity.active = inputstream.readBoolean();
				for (int j = 0; j < 4; j++) {
					entity.timers[j] = inputstream.readShort();
				}
			}
			Hud.hudIndex = inputstream.readByte();
			Hud.hudVisible = inputstream.readBoolean();
			Hud.hudEnabled = inputstream.readBoolean();
			for (int i = 0; i < 32; i++) {
				instance.world.varValues[i] = inputstream.readByte();
			}
			// The array must hold at least the stored count of triggers.
			instance.world.triggerCount = inputstream.readByte();
			for (int i = 0; i < instance.world.triggerCount; i++) {
				instance.world.triggerActive[i] = inputstream.readBoolean();
			}
			// Runs only when every field above was read.
			Entity.player.stateA = 6;
		} catch (Exception _ex) {
		}

		// The enumeration and store are closed in a separate try so a failed read still releases
		// them.
		try {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception _ex) {
		}
	}

	public static final void saveProgress() {
		// Settings are saved as well, so one call stores both records.
		saveSettings(false);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("scr_brak", true);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream outputstream = new DataOutputStream(bytesOut);
			for (int id = 0; id < 8; id++) {
				outputstream.writeInt(savedInts[id]);
			}
			for (int i = 0; i < 6; i++) {
				outputstream.writeShort(Entity.shortValues[i]);
			}
			for (int i = 0; i < 6; i++) {
				outputstream.writeByte(Entity.byteValues[i]);
			}
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 6; j++) {
					outputstream.writeByte(Entity.tileBytes[i][j]);
				}
			}
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					outputstream.writeBoolean(Entity.flagGrid[i][j]);
				}
			}
			for (int i = 1; i < 30; i++) {
				Entity entity = Entity.entities[i];
				outputstream.writeInt(entity.mapX);
				outputstream.writeInt(entity.mapY);
				outputstream.writeByte(entity.typeId);
				outputstream.writeByte(entity.stateA);
				outputstream.writeByte(entity.stateB);
				outputstream.writeByte(entity.stateC);
				outputstream.writeByte(entity.stateD);
				outputstream.writeByte(entity.stateE);
				outputstream.writeBoolean(entity.active);
				for (int j = 0; j < 4; j++) {
					outputstream.writeShort(entity.timers[j]);
				}
			}
			outputstream.writeByte(Hud.hudIndex);
			outputstream.writeBoolean(Hud.hudVisible);
			outputstream.writeBoolean(Hud.hudEnabled);
			for (int i = 0; i < 32; i++) {
				outputstream.writeByte(instance.world.varValues[i]);
			}
			outputstream.writeByte(instance.world.triggerCount);
			for (int i = 0; i < instance.world.triggerCount; i++) {
				outputstream.writeBoolean(instance.world.triggerActive[i]);
			}
			byte[] data = bytesOut.toByteArray();
			// The first save adds the record, which a new store numbers 1; later saves overwrite
			// record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * A missing record makes nextRecord throw, so every read failure is handled as a first run.
	 */
	public static final void loadSettings() {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			store = RecordStore.openRecordStore("cfg_brak", true);
			enumeration = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(enumeration.nextRecord());
			DataInputStream inputstream = new DataInputStream(bytesIn);
			for (int i = 0; i < 10; i++) {
				settings[i] = inputstream.readShort();
			}
		} catch (Exception _ex) {
			// Creates the settings record with the default language and marks the first run for
			// the prompts.
			settings[1] = defaultLang;
			saveSettings(true);
			firstRun = true;
		}

		try {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * add is true only when the record is created; otherwise record 1 must already exist. Failures
	 * are ignored.
	 */
	public static final void saveSettings(boolean add) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("cfg_brak", true);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream outputstream = new DataOutputStream(bytesOut);
			for (int i = 0; i < 10; i++) {
				outputstream.writeShort(settings[i]);
			}
			byte[] data = bytesOut.toByteArray();
			// add is true only when the record is created; otherwise record 1 is overwritten.
			if (add) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops every module and queues index i for processPending; does nothing when the setting is
	 * off or for indices 5 and 12.
	 */
	public static void scheduleScreen(int i, boolean force) {
		musicOn = settings[0] != 0;
		if (settings[0] == 0) {
			return;
		}
		// Indices 5 and 12 are never queued here.
		if (i == 5) {
			return;
		}
		if (i == 12) {
			return;
		}
		stopAllScreens();
		pendingScreen = i;
		pendingForce = force;
	}

	/**
	 * Always reports success, so processPending clears the queue after one attempt even when the
	 * slot is empty.
	 */
	private static boolean runScreen(int i, boolean force) {
		musicOn = settings[0] != 0;
		if (i >= 0 && i < screens.length && settings[0] != 0) {
			GameModule gamescreen = screens[i];
			if (gamescreen != null) {
				// Indices 0 and 1 stop all other modules before running.
				if (i <= 1) {
					stopAllScreens();
				}
				gamescreen.run(force);
			}
		}
		return true;
	}

	/**
	 * Reports false for an empty slot or a negative index.
	 */
	public static boolean isScreenReady(int i) {
		musicOn = settings[0] != 0;
		if (i >= 0 && screens[i] != null) {
			return screens[i].isReady();
		}
		return false;
	}

	public static void stopScreen(int i) {
		if (i >= 0 && i < screens.length && screens[i] != null) {
			screens[i].stop();
		}
	}

	/**
	 * Starts at 1, so slot 0 is never stopped here; startScreen never fills it.
	 */
	public static void stopAllScreens() {
		for (int i = 1; i < screens.length; i++) {
			stopScreen(i);
		}
	}

	/**
	 * Runs once per frame on the worker thread: the queued text wrap first, then the queued
	 * module.
	 */
	private static void processPending() {
		try {
			if (pendingText != null) {
				wrapText(pendingText, pendingWidth);
				pendingText = null;
			}
			musicOn = settings[0] != 0;
			// The queue is cleared only after a run that reports success.
			if (pendingScreen < 0 || !runScreen(pendingScreen, pendingForce)) {
			} else {
				pendingScreen = -1;
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Maps indices 1 to 12 to their resource names and creates each module once; returns 0 when a
	 * module was created, 1 when the slot was already filled or the index is unknown.
	 */
	public static int startScreen(int i, int key, int hasSound) {
		musicOn = settings[0] != 0;
		String archiveFile = "";
		switch (i) {
		case 1:
			archiveFile = "MENU";
			break;
		case 2:
			archiveFile = "ENV_HOUSE";
			break;
		case 3:
			archiveFile = "NEW_DAY";
			break;
		case 4:
			archiveFile = "KICK";
			break;
		case 5:
			archiveFile = "RIGHT";
			break;
		case 6:
			archiveFile = "WRONG";
			break;
		case 7:
			archiveFile = "ENV_THUNDER";
			break;
		case 8:
			archiveFile = "ENV_MARLON";
			break;
		case 9:
			archiveFile = "ENV_BEATING";
			break;
		case 10:
			archiveFile = "ENV_JERK";
			break;
		case 11:
			archiveFile = "ENV_SHOP";
			break;
		case 12:
			archiveFile = "MAP";
			break;
		default:
			return 1;
		}
		// An existing module is kept as is; destroyScreen must empty the slot before it can be
		// recreated.
		if (screens[i] == null) {
			screens[i] = new GameModule();
			screens[i].start(key, hasSound, archiveFile);
			return 0;
		}
		return 1;
	}

	/**
	 * Stops and disposes the module, then empties the slot.
	 */
	public static int destroyScreen(int i) {
		if (screens[i] != null) {
			stopScreen(i);
			screens[i].dispose();
			screens[i] = null;
		}
		return 0;
	}

	public static int destroyAllScreens() {
		for (int i = 0; i < 13; i++) {
			destroyScreen(i);
		}
		return 0;
	}

	/**
	 * Reads "/name.png" byte by byte, applies the chosen palette and decodes the result; returns
	 * null when reading fails.
	 */
	public static synchronized Image loadImage(String name, int palette) {
		Image ResultImg = null;

		try {
			String FileName = "/" + name + ".png";
			DataInputStream inputstream = new DataInputStream(instance.getClass().getResourceAsStream(FileName));
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			int value;
			while ((value = inputstream.read()) >= 0) {
				bytearrayoutputstream.write(value);
			}
			inputstream.close();
			byte[] data = bytearrayoutputstream.toByteArray();
			// Palette 0 becomes -1, which keeps the file's own palette.
			data = patchPng(data, palette - 1);
			ResultImg = Image.createImage(data, 0, data.length);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return ResultImg;
	}

	// Rebuilds the PNG keeping only the alternative palette chunk chosen by paletteIndex,
	// renamed to PLTE; the original PLTE chunk is then renamed so it is ignored
	private static byte[] patchPng(byte[] data, int paletteIndex) {
		// Walks the chunk list and copies the chunks it keeps into a new stream.
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		try {
			// The 8-byte signature is copied unchanged.
			out.write(data, 0, 8);
			int pos = 8;
			int chunkType = 0;
			int pngPaletteType = 1782666863;
			int plteType = 1347179589;
			do {
				// Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so a
				// whole chunk is length + 12 bytes starting at pos - 4.
				int chunkLength = readIntAt(data, pos);
				pos += 4;
				chunkType = readIntAt(data, pos);
				// Only the alternative palette chunk numbered paletteIndex is used; its type bytes
				// are rewritten before copying so the copy carries the new type.
				if (chunkType == pngPaletteType + paletteIndex && paletteIndex >= 0) {
					data[pos] = (byte) 80;
					data[pos + 1] = (byte) 76;
					data[pos + 2] = (byte) 84;
					data[pos + 3] = (byte) 69;
					out.write(data, pos - 4, chunkLength + 12);
				} else if (chunkType == plteType) {
					// With a palette chosen, the original palette chunk is renamed in place and
					// left out of the output; with none chosen it is copied unchanged.
					if (paletteIndex >= 0) {
						data[pos] = (byte) 116;
						data[pos + 1] = (byte) 82;
						data[pos + 2] = (byte) 83;
						data[pos + 3] = (byte) 72;
					} else {
						out.write(data, pos - 4, chunkLength + 12);
					}
				} else if (!(chunkType >= pngPaletteType && chunkType <= pngPaletteType + 8)) {
					out.write(data, pos - 4, chunkLength + 12);
				}
				// Skips type, data and CRC; the loop ends after the chunk whose type equals the
				// terminating constant has been handled.
				pos += 4 + chunkLength;
				pos += 4;
			} while (chunkType != 1229278788);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bytesOut.toByteArray();
	}

	/**
	 * Treats each byte as unsigned: the bytes 0, 0, 1, -1 give 256 + 255 = 511.
	 */
	private static int readBigEndianInt(byte[] bytes) {
		int value = 0;
		for (int index = 0; index < 4; ++index) {
			final int shift = (3 - index) * 8;
			// Adding 256 turns a negative byte into its unsigned value 128 to 255 before shifting.
			value |= bytes[index] >= 0 ? bytes[index] << shift : (256 + bytes[index]) << shift;
		}
		return value;
	}

	/**
	 * Shares intBuffer, so calls must not overlap; its only caller runs inside the synchronized
	 * loadImage.
	 */
	private static int readIntAt(byte[] data, int start) {
		System.arraycopy(data, start, intBuffer, 0, 4);
		return readBigEndianInt(intBuffer);
	}

	/**
	 * Sets every element to null, from the last index down.
	 */
	public static void clearArray(Object[] array) {
		int i = array.length;
		while (--i >= 0) {
			array[i] = null;
		}
	}

	// Approximate angle in degrees of the vector (dx, dy)
	private static int approxAngle(int dx, int dy) {
		// Maps the ratio of the two sides, times 1000, through a step table to 0 to 45 degrees;
		// when |dy| exceeds |dx| the ratio is inverted, 45 is added and the table's second column
		// is used, then the result is mirrored into its quadrant.
		int base = 0;
		boolean swapped = false;
		if (dx == 0) {
			if (dy == 0) {
				return 0;
			}
			if (dy > 0) {
				return 90;
			}
			return 270;
		}
		int ratio;
		// dx 10 and dy 20 give a ratio of 2000, so base becomes 45 and the ratio 500, which falls
		// in the 400 step and yields 45 + 24 = 69.
		if ((ratio = Math.abs(dy) * 1000 / Math.abs(dx)) > 1000) {
			base += 45;
			ratio = Math.abs(dx) * 1000 / Math.abs(dy);
			swapped = true;
		}
		int angle;
		if (ratio > 900) {
			angle = base + (swapped ? 2 : 40);
		} else if (ratio > 850) {
			angle = base + (swapped ? 5 : 40);
		} else if (ratio > 700) {
			angle = base + (swapped ? 10 : 35);
		} else if (ratio > 600) {
			angle = base + (swapped ? 14 : 31);
		} else if (ratio > 500) {
			angle = base + (swapped ? 18 : 27);
		} else if (ratio > 400) {
			angle = base + (swapped ? 24 : 21);
		} else if (ratio > 300) {
			angle = base + (swapped ? 28 : 17);
		} else if (ratio > 200) {
			angle = base + (swapped ? 34 : 11);
		} else {
			angle = base + (swapped ? 39 : 6);
		}
		// dx 10 and dy -5 give 21 from the table, mirrored to 339; dx -10 and dy 5 give 180 - 21 =
		// 159.
		if (dy < 0) {
			if (dx > 0) {
				angle = 360 - angle;
			} else {
				angle += 180;
			}
		} else if (dx < 0) {
			if (dy == 0) {
				angle += 180;
			} else {
				angle = 180 - angle;
			}
		}
		return angle;
	}

	// One of eight directions from (x2, y2) towards (x1, y1)
	public static int direction(int x1, int y1, int x2, int y2) {
		// Shifts the angle by 10, wraps it into 67 to 426, then splits that into 45-degree sectors
		// numbered 0 to 7.
		int h = approxAngle(x1 - x2, y1 - y2);
		// A vector of (10, 0) gives angle 6, so h is 16.
		h = (h + 10) % 360;
		if (h < 22 + 45) {
			h = 360 + h;
		}
		// 16 is below 67 and becomes 376, and (376 - 67) / 45 is 6; a vector straight down the
		// positive y axis gives 90, then 100, then 0.
		h = (h - (22 + 45)) / 45;

		return h;
	}

	// Integer square root by Newton's method, at most 16 steps
	final public static int sqrt(final int value) {
		// Below 3 the estimate starts at 0, which equals previous: the loop ends before any
		// division and 0 is returned.
		int previous = 0;
		// value 100 starts at 33 and steps 18, 11, 10, 10, stopping when two estimates match and
		// returning 10.
		int estimate = value / 3;
		int iterations = 16;
		while (iterations-- > 0 && previous != estimate) {
			previous = estimate;
			estimate = (estimate + value / estimate) >> 1;
		}
		return estimate;
	}

	/**
	 * Used when the first-run sound prompt is accepted: creates module 1, queues it with force,
	 * then shows the splash.
	 */
	private static synchronized void resetToMenu() {
		if (settings != null) {
			startScreen(1, 0, 0);
			scheduleScreen(1, true);
		}
		instance.setMode(71);
	}
}
