/*
 * A full-screen video poker canvas for a MIDlet. A game thread polls key presses queued by
 * keyPressed and steps through load phases: a splash, fetching season names over HTTP, then
 * loading a season's settings and card pictures from a record store, the server or a bundled
 * resource, and then play. handleKey runs on that same thread and drives betting, marking cards,
 * drawing and payout, while paint dispatches on screenState to one drawing routine per screen.
 * Season data read by readState and cached in the "Obr" record store share one layout: a name, the
 * header fields, then one record per picture.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PokerCanvas extends FullCanvas implements Runnable {

	/**
	 * Replaced by the "pltf" application property in the constructor and sent in every server
	 * request.
	 */
	public static String platform = "N40";

	/**
	 * Resource holding the bundled list of season names, read by loadNames.
	 */
	private final String resourcePath = "/sez";

	/* Rozmery */
	private final int width = getWidth();
	private final int height = getHeight();
	/* Prostredne suradnice pre vypis */
	private final int titleY = height / 2 - 15;
	/**
	 * titleX and titleY place the wait sprite in drawWaitScreen; bottomY places the arrow that
	 * paint draws on every screen except the splash.
	 */
	private final int titleX = width / 2 - 9;
	private final int bottomY = height - 8;

	/**
	 * Stavy
	 */
	private final int stateTable = 0;
	private final int stateBet = 1;
	private final int stateCurtain = 2;
	private final int statePopup = 3;
	private final int stateResult = 4;
	private final int stateNone = 0;
	/**
	 * loadState values that the run loop switches on. The value 4, the pause while the hint is
	 * shown, is used as a literal.
	 */
	private final int phaseServerList = 1;
	private final int phaseLoad = 2;
	private final int phasePlay = 3;
	private final int phaseSave = 5;
	private final int phaseError = 6;
	private final int phaseSplash = 7;
	private final int stateWait = 9;

	/**
	 * Position of the season picture, overwritten from cardPositions each time drawTable runs.
	 */
	private int cardX = 8;
	private int cardY = 2;
	/** Index vybranej karty */
	private int selectedSlot = 0;

	/** priznaky oznacenych kariet */
	private boolean[] markedFlags = {false, false, false, false, false};
	/**
	 * One-slot handoff from keyPressed on the UI thread to the game loop. A second press before
	 * the loop polls overwrites the first.
	 */
	private int pendingKey = 0;
	/**
	 * While true, keyPressed drops keys; isLocked reports it.
	 */
	private boolean locked = false;
	private boolean keyPending = false;
	private boolean threadAlive = true;
	/**
	 * Set while the splash or the options menu is running. keyPressed drops keys and the run loop
	 * skips its load phases.
	 */
	private boolean busy = false;

	/**
	 * <code>true</code>, ak boli kredity nastavene cez setCredits,
	 * inak <code>false</code>.
	 */
	private boolean creditsOverride = false;

	/**
	 * Pole mien sezon na vyber v menu
	 */
	public String[] names;
	/**
	 * True when the names came from the server or setName, so the selected season is fetched over
	 * HTTP and then cached. When false, the season is read from a bundled resource.
	 */
	private boolean namesLoaded;

	/* Tieto premenne su z konkretnej sezony a vyberu zavisle */
	private short startCredits;

	private short minBet;
	/**
	 * Checked in order by drawTable: the first entry not above credits + bet picks the picture
	 * index. dealNextRound also compares credits with entry 0.
	 */
	private short[] payoutThresholds;
	/**
	 * Pairs of x,y bytes, one pair per picture index.
	 */
	private byte[] cardPositions;
	/**
	 * Encoded image bytes, one entry per picture index, decoded only when needed by loadCardImage.
	 */
	private byte[][] cardImages;
	private Image cardImage;

	/* Globalne zaznamy */
	private int scrollY;
	private short selectedIndex;
	/**
	 * Raising the bet moves 5 out of credits, so credits + bet is the player's total at any time.
	 */
	private int credits, bet;
	/**
	 * Bet taken again at the start of the next round when credits allow it.
	 */
	private int startBet;
	private int centerX, messageY;
	private int halfWidth, tenthHeight;
	/**
	 * Sum of the step values passed to pause. It is reset by the helper thread and by restartGame.
	 */
	private int tickCount;
	/**
	 * Row 0..6 of the wait sprite, advanced by the helper thread every 50 ms.
	 */
	private int waitFrame;
	private int screenState;
	/**
	 * Frame of the card flip drawn by drawHoldScreen: 0 back, 1 and 2 the two rub images, 3 the
	 * lic image, 4 the face.
	 */
	private int holdFrame;

	/* Karty v ruke */
	private PokerDeck hand;
	/* Objekty grafiky */
	private Image deskImage, backImage;
	private Image rubOneImage, rubTwoImage;
	private Image emptyCardImage, licImage;
	private Image redDigitImage, blackDigitImage;
	private Image numberImage, symbolImage, waitImage;
	private Image splashImage;
	private Image arrowImage;
	/* Retazce s vypisom pre status aktualnej a hint k poslenej hre */
	private String statusText, popupText, hintText;

	/**
	 * Set once a draw has started, so hold toggles are ignored and the flip is drawn at rest
	 * height instead of raised.
	 */
	private boolean drawPending;
	/**
	 * False while betting and true after the bet is confirmed and the face-up hand is shown.
	 */
	private boolean inDraw;

	private boolean dealing;
	/**
	 * Tells drawCurtain to repaint the whole desk once at the start of a sweep.
	 */
	private boolean curtainDrawn;
	private boolean running;
	/**
	 * While true, handleKey ignores every key but -6 and drawTable overlays the hint popup.
	 */
	private boolean showHint;
	/**
	 * Becomes true after the 3 s hint pause; a deal key on the table screen then starts the next
	 * round.
	 */
	private boolean canRestart;
	private boolean paused;

	/** referencia na midlet */
	private GMIDlet midlet;
	/**
	 * Picture index last decoded, so drawTable only decodes again when the index changes.
	 */
	private int lastIndex;
	private int loadState;
	/**
	 * The game thread. Clearing it, as stopThread does, ends the loop after its current pass.
	 */
	private Thread thread;

	public PokerCanvas(GMIDlet midlet) {
		this.midlet = midlet;
		halfWidth = width / 2;
		tenthHeight = height / 10;
		centerX = width / 4;
		messageY = height / 2 + tenthHeight;
		paused = false;
		loadState = phaseSplash;
		// Starts on the splash screen; the splash images are loaded later in the run loop.
		screenState = 7;
		// All images load in one try block, so the first failure leaves that image and every later
		// one null.
		try {
			deskImage = Image.createImage("/desk");
			backImage = Image.createImage("/back");
			rubOneImage = Image.createImage("/rub2");
			rubTwoImage = Image.createImage("/rub3");
			emptyCardImage = Image.createImage("/empty_card");
			licImage = Image.createImage("/lic2");
			blackDigitImage = Image.createImage("/black_numbers");
			redDigitImage = Image.createImage("/red_numbers");
			symbolImage = Image.createImage("/symbols");
			numberImage = Image.createImage("/numbers");
			waitImage = Image.createImage("/wait");
			arrowImage = Image.createImage("/ar");
		} catch (Exception e) {
		}

		String s = midlet.getAppProperty("pltf");
		if (s != null) platform = s;

	}

	/**
	 * Prekresli platno podla aktualneho stavu obrazovky.
	 *
	 * @param g grafika kde ma dojst k prekresleniu
	 */
	public void paint(Graphics g) {
		switch (screenState) {
			case stateCurtain:
				drawCurtain(g);
				break;
			case statePopup:
				drawResultScreen(g);
				break;
			case 5:
				drawHoldScreen(g);
				break;
			case 7:
				drawSplash(g);
				break;
			case 8:
				drawHand(g);
				break;
			case stateTable:
				drawTable(g);
				break;
			case stateBet:
				drawStatus(g);
				break;
			case stateWait:
				drawWaitScreen(g);
				break;
			default:
		}

		if (screenState != 7) {
			if (arrowImage != null) {
				g.setClip(5, bottomY, 13, 10);
				g.drawImage(arrowImage, 5, bottomY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Hlavne vlakno hry. Pomocne vlakno spustene z neho len animuje
	 * cakanie, kym sa nacitavaju data.
	 */
	public void run() {
		// The same Runnable runs on two threads. The main thread clears threadAlive just before
		// starting a helper on this object, so the helper takes the else branch, sets the flag
		// back, and only animates the wait sprite while running is true. The main thread sets
		// running and the wait screen before the start and stops the helper by clearing running.
		if (threadAlive) {
			// A second start of the main role returns at once while a game thread is registered.
			if (thread != null) return;
			screenState = stateWait;
			inDraw = false;
			drawPending = false;
			dealing = true;
			showHint = true;
			canRestart = false;
			bet = 0;
			lastIndex = 0;
			statusText = midlet.strings[9];
			popupText = "";
			hintText = midlet.strings[27];
			hand = new PokerDeck();
			hand.shuffle();
			hand.drawCards();

			thread = Thread.currentThread();

			/** slucka bezi, kym sa vlakno nezastavi */
			while (thread == Thread.currentThread()) {
				if (keyPending) {
					// handleKey runs on this thread, so its animations and 2 s message waits hold
					// up the loop.
					handleKey(pendingKey);
					keyPending = false;
				}
				if (busy) {
					//ak je menu alebo ina obrazovka
				} else {
					// loadState drives the loop: 7 shows the splash, 1 fetches the season list, 2
					// loads the chosen season, and 4 keeps the hint up before play. phasePlay and
					// phaseError match no case, so the loop only polls keys.
					switch (loadState) {
						case phaseSplash:
							// busy stops key handling during the two 3 s splash images. If an
							// image cannot be created, its pause is skipped as well.
							busy = true;
							screenState = 7;
							splashImage = null;
							try {
								splashImage = Image.createImage("/br");
								repaint();
								serviceRepaints();
								try {
									Thread.sleep(3000L);
								} catch (InterruptedException ex) {
								}
							} catch (Exception ex) {
							}

							splashImage = null;
							try {
								splashImage = Image.createImage("/sp");
								repaint();
								serviceRepaints();
								try {
								Thread.sleep(3000L);
								} catch (InterruptedException ex) {
								}
							} catch (Exception ex) {

							}

							splashImage = null;
							midlet.showMainList();
							busy = false;
							// Clearing thread ends the loop, so resetGame runs and the main list
							// takes over.
							thread = null;
							break;

						case phaseServerList:
							threadAlive = false;
							running = true;
							screenState = stateWait;
							new Thread(this).start();
							repaint();
							serviceRepaints();
							DataInputStream dis = null;
							HttpConnection cc = null;
							try {
								Thread.yield();
								// connectServer returns null on any failure, so the next call
								// throws and lands in the generic alert.
								cc = connectServer("/");
								dis = cc.openDataInputStream();
								// Response layout: a status byte, where 0 is followed by the name
								// list and anything else by a UTF error message.
								if (dis.readByte() != 0) {
									running = false;
									thread = null;
									midlet.showAlert(dis.readUTF(), null);
									return;
								}
								names = readStrings(dis);
								namesLoaded = true;
							} catch (Exception ex) {
								running = false;
								thread = null;
								midlet.showAlert(midlet.strings[31], null);
								return;
							} finally {
								if (cc != null) {
									try {
										cc.close();
									} catch (IOException ex) {
									}
								}
								if (dis != null) {
									try {
										dis.close();
									} catch (IOException ex) {
									}
								}
							}
							running = false;
							midlet.showMainList();
							// The loop now idles until setSelectedIndex switches loadState to
							// phaseLoad.
							loadState = phasePlay;
							thread = null;
							break;

						case phaseLoad:
							showHint = true;
							threadAlive = false;
							running = true;
							screenState = stateWait;
							new Thread(this).start();
							dealing = false;
							repaint();
							serviceRepaints();

							// The cached copy is used only when its stored name equals the
							// selected season name.
							boolean exFromRecs = loadRecordState();
							if (!exFromRecs) {
								//nacitanie dat sezony
								DataInputStream dis2 = null;
								HttpConnection cc2 = null;
								try {
									String tmp1 = names[selectedIndex];
									if (namesLoaded) {
										cc2 = connectServer(tmp1);
										DataInputStream dis1 = cc2.openDataInputStream();
										// The whole body is buffered using the reported
										// Content-Length before parsing. A length of -1 makes the
										// allocation throw, and the null buffer then ends in the
										// generic alert.
										int len = (int) cc2.getLength();
										byte[] b = null;
										try {
											b = new byte[len];
											dis1.readFully(b);
										} catch (Exception e) {
										} finally {
											if (dis1 != null) {
												try {
													dis1.close();
												} catch (Exception ignored) {
												}
											}
										}
										ByteArrayInputStream bais = null;
										try {
											bais = new ByteArrayInputStream(b);
											dis2 = new DataInputStream(bais);
											b = null;
										} catch (Exception e) {
										} finally {
											if (bais != null) {
												try {
													// Closing a ByteArrayInputStream has no effect, so
													// dis2 stays readable.
													bais.close();
												} catch (Exception ignored) {
												}
											}
										}
										if (dis2.readByte() != 0) {
											running = false;
											thread = null;
											midlet.showAlert(dis2.readUTF(), null);
											return;
										}
									} else {
										// Bundled season: the resource is named "/" plus the
										// season name and has no leading status byte.
										dis2 = new DataInputStream(getClass().
												getResourceAsStream(
														new StringBuffer().append("/").append(tmp1).toString()));
									}
									// loadServerData closes dis2 itself.
									if (!loadServerData(dis2, namesLoaded)) {
										running = false;
										thread = null;
										midlet.showAlert(midlet.strings[31], null);
										return;
									}
								} catch (Exception ex) {
									running = false;
									thread = null;
									midlet.showAlert(midlet.strings[31], null);
									return;
								} finally {
									if (cc2 != null) {
										try {
											cc2.close();
										} catch (IOException ex) {
										}
									}
								}
							}
							running = false;
							// The curtain sweep leads into the table screen with the hint shown;
							// state 4 then holds the hint for 3 s.
							closeCurtain();
							Thread.yield();
							screenState = stateTable;
							showHint = true;
							repaint();
							serviceRepaints();
							loadState = 4;
							break;

						case 4:
							try {
								Thread.sleep(3000L);
							} catch (InterruptedException ex) {
							}
							// From here the deal key on the table screen can start a new round.
							canRestart = true;
							showHint = false;
							repaint();
							serviceRepaints();
							loadState = phasePlay;
							break;
					}
				}
				try {
					// The loop polls keys and load state every 200 ms.
					Thread.sleep(200L);
				} catch (InterruptedException ex) {
				}
			}
			//ak program skonci
			resetGame();
		} else {
			threadAlive = true;
			tickCount = 0;
			repaint();
			serviceRepaints();

			while (running) {
				// Cycles waitFrame 0..6, about 50 ms apart, until the main thread clears running.
				waitFrame = 0;
				while (waitFrame < 7 && running) {
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ex) {
					}
					waitFrame += 1;
				}
			}
		}
	}

	/**
	 * Rozklad klavesnice
	 * vpravo vlavo - pohyb medzi kartami
	 * hore dole, 2, 8 - oznacenie karty alebo zmena stavky
	 * 5 - deal
	 * @param key Cislo klavesy
	 */
	public void keyPressed(int key) {
		// Runs on the UI thread and only records the key; the game loop handles it.
		if (busy || locked) {
		} else {
			pendingKey = key;
			keyPending = true;
		}

	}

	private void handleKey(int key) {
		// While the hint or the result popup shows, only -6 gets through.
		if ((showHint || screenState == statePopup) && key != -6) {
		} else {
			// On the table screen only -6, -7, -5, 5 and 0 pass; arrow and bet keys apply on the
			// other screens.
			if ((screenState != stateTable) || (key == -6) || (key == -7) || (key == -5) || (key == KEY_NUM5) || (key == KEY_NUM0)) {
				switch (key) {
					case -6:/** lsk */
						// The options menu is not offered on the wait screen. busy blocks other
						// keys while the menu call runs.
						if (screenState != stateWait) {
							busy = true;
							midlet.showOptionsMenu();
							busy = false;
						}
						break;
					case -7:/** rsk */
					case -5:
					case KEY_NUM5:
						if (screenState == stateTable) {
							if (canRestart) {
								canRestart = false;
								dealNextRound();
							}
						} else if (inDraw) {
							drawPending = true;
							for (int i = 0; i < 5; i++) {
								if (markedFlags[i]) {
									hand.discard(i);
									screenState = 5;
									selectedSlot = i;
									holdFrame = 1;
									while (holdFrame < 5) {
										repaint();
										serviceRepaints();
										waitMillis(80);
										holdFrame += 1;
									}
									markedFlags[i] = false;
								}
							}
							// evaluateHand returns 0 for no win and 1..9 for a hand rank. payoutFor
							// turns the rank into a multiplier.
							int rank = hand.evaluateHand();
							if (rank > 0) {
								// The stake already left credits, so a rank 1 win with bet 10
								// returns just 10. A rank 6 win with bet 10 adds 10 × 8 = 80.
								int tmpCredit = bet * payoutFor(rank);
								statusText = new StringBuffer().append(midlet.strings[12]).
										append(" ").append(tmpCredit).toString();
								hintText = new StringBuffer().append(midlet.strings[12]).
										append(" ").append(tmpCredit).toString();
								credits += tmpCredit;
								bet = 0;
							} else {
								statusText = new StringBuffer().append(midlet.strings[13]).
										append(" ").append(bet).toString();
								hintText = new StringBuffer().append(midlet.strings[13]).
										append(" ").append(bet).toString();
								bet = 0;
							}
							popupText = getStatusText();
							// Slot 5 matches no card, so no card is drawn raised after the round.
							selectedSlot = 5;
							flashMessage();
							closeCurtain();
							showHint = true;
							screenState = stateTable;
							repaint();
							serviceRepaints();
							// State 4 makes the run loop hold the hint for 3 s and then set
							// canRestart.
							loadState = 4;
						} else {
							// First confirm press: the bet is accepted only when it is at least
							// minBet, and it is remembered in startBet for the next round.
							if (bet >= minBet) {
								startBet = bet;
								statusText = midlet.strings[14];
								popupText = getStatusText();
								inDraw = true;
								flashMessage();
							}
						}
						break;
					case -4: /** vpravo */
					case KEY_NUM6:
						if (inDraw) {
							// Moving right wraps from slot 4 to 0. Screen 8 redraws only the hand.
							selectedSlot += 1;
							if (selectedSlot >= 5) {
								selectedSlot = 0;
							}
							screenState = 8;
							repaint();
							serviceRepaints();
						}
						break;
					case -3: /** vlavo */
					case KEY_NUM4:
						if (inDraw) {
							selectedSlot -= 1;
							if (selectedSlot < 0) {
								selectedSlot = 4;
							}
							screenState = 8;
							repaint();
							serviceRepaints();
						}
						break;
					case -2: /** dole */
					case KEY_NUM8:
						if (inDraw) {
							if (!drawPending) {
								markedFlags[selectedSlot] = !markedFlags[selectedSlot];
								statusText = midlet.strings[11];
								blinkSelection();
							}
						} else {
							// Lowering refunds 5 but never goes below minBet. With minBet 10 and
							// bet 10 the step is undone and credits stay unchanged.
							bet -= 5;
							if (bet < minBet) {
								bet += 5;
							} else {
								credits += 5;
							}
							// Region covering the credit and bet digits drawn by drawStatus.
							repaint(20, 8, 40, 30);
						}
						break;
					case -1: /** hore */
					case KEY_NUM2:
						if (inDraw) {
							if (!drawPending) {
								markedFlags[selectedSlot] = !markedFlags[selectedSlot];
								statusText = midlet.strings[11];
								blinkSelection();
							}
						} else {
							// Raising needs credits to stay above 0, so with 5 credits the bet
							// cannot grow.
							if ((credits - 5) > 0) {
								bet += 5;
								credits -= 5;
								repaint(20, 8, 40, 30);
							}
						}
						break;
					// Key 0 toggles between the table and the bet screen, running the curtain when
					// going back. It is ignored once a restart is allowed.
					case KEY_NUM0:
						if (!canRestart) {
							if (screenState == stateTable) {
								screenState = stateBet;
							} else {
								closeCurtain();
								screenState = stateTable;
							}
							repaint();
						}
						break;
				}
			}
		}
	}

	private void loadCardImage(byte[] b) {
		// On failure cardImage stays null and drawTable skips the picture.
		cardImage = null;
		try {
			cardImage = Image.createImage(b, 0, b.length);
		} catch (Exception e) {
		}
	}

	private void drawSplash(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		if (splashImage != null) {
			g.drawImage(splashImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);

		}
	}

	private void drawTable(Graphics g) {
		g.drawImage(deskImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.setColor(0, 0, 0);
		// Black 2 px bands every 5 px in both halves, the same pattern closeCurtain draws step by
		// step.
		for (int y = 0; y < height / 2; y += 5) {
			g.fillRect(0, y, width, 2);
			g.fillRect(0, y + height / 2, width, 2);
		}
		int offset = 0;
		int length = payoutThresholds.length;
		// Example: thresholds {1000, 500, 100} and credits + bet 600 give offset 1. If no
		// threshold is reached, offset equals the length and is clamped below.
		for (offset = 0; offset < length; offset++) {
			if (credits + bet < payoutThresholds[offset]) {
			} else {
				break;
			}
		}
		if (offset == 0) {
			hintText = midlet.strings[32];
		}
		// Checked after the offset-0 hint, so this hint wins when both apply.
		if (credits < minBet) {
			hintText = midlet.strings[33];
		}
		if (offset >= cardImages.length) {
			offset = cardImages.length - 1;
		}
		if (lastIndex != offset || cardImage == null) {
			loadCardImage(cardImages[offset]);
			lastIndex = offset;
		}

		// A missing position pair leaves the previous cardX and cardY in place.
		try {
			cardX = cardPositions[offset * 2];
			cardY = cardPositions[(offset * 2) + 1];
		} catch (Exception e) {
		}
		if (cardImage != null) {
			g.drawImage(cardImage, cardX, cardY, Graphics.LEFT | Graphics.TOP);
		}
		if (showHint) {
			try {
				drawPopup(g, hintText, new StringBuffer().append(midlet.strings[10]).append(credits).toString());
			} catch (IndexOutOfBoundsException ex) {
			}
		}
	}

	private void drawCurtain(Graphics g) {
		// Only the first paint after closeCurtain clears to the desk; later paints add just the
		// two strips at scrollY.
		if (curtainDrawn) {
			g.drawImage(deskImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			curtainDrawn = false;
		}
		g.setColor(0, 0, 0);
		g.fillRect(0, scrollY, width, 2);
		g.fillRect(0, scrollY + height / 2, width, 2);
	}

	private void drawStatus(Graphics g) {

		if (deskImage != null) {
			g.drawImage(deskImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		// Four right-aligned digits ending near x 55: credits at y 9, bet at y 27.
		drawDigits(g, numberImage, credits, 4, 55, 9, 1, false);
		drawDigits(g, numberImage, bet, 4, 55, 27, 1, false);
		drawHand(g);
	}

	private void drawHand(Graphics g) {
		if (!inDraw) {
			/** vykresli rub kariet */
			int length = 46;
			// Five backs 23 px apart. The clip spans x 8..123 and y 43..122.
			g.setClip(8, 89 - length, 115, 33 + length);
			for (int i = 0; i < 115; i += 23) {
				g.drawImage(backImage, 8 + i, 89, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			/** vykresli karty v ruke */
			int length = 46;
			g.setClip(8, 89 - length, 115, 33 + length);
			if (deskImage != null) {
				g.drawImage(deskImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			int[] card = hand.getHand();
			for (int i = 0; i < 5; i++) {
				int length2 = 0;
				// The selected card is drawn 6 px higher. Marked cards are drawn face down at y
				// 49, above the row.
				if (selectedSlot == i) {
					length2 = 6;
				}
				if (markedFlags[i]) {
					g.drawImage(backImage, 8 + i * 23, 49 - length2, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(emptyCardImage, 8 + i * 23, 89 - length2, Graphics.LEFT | Graphics.TOP);
					// The high byte minus 1 picks one of 4 symbol columns and chooses the digit
					// colour, black for 1 and 4. The low byte minus 2 picks one of 13 digit
					// columns.
					if (((card[i] & 0xff00) >> 8 == 1) || (((card[i] & 0xff00) >> 8) == 4)) {
						drawSprite(g, blackDigitImage, 8 + i * 23 + 3, 91 - length2, 13, 1, ((card[i] & 0xff) - 2), 0);
					} else {
						drawSprite(g, redDigitImage, 8 + i * 23 + 3, 91 - length2, 13, 1, ((card[i] & 0xff) - 2), 0);
					}
					drawSprite(g, symbolImage, 8 + i * 23 + 7, 109 - length2, 4, 1, ((card[i] & 0xff00) >> 8) - 1, 0);
				}
			}
		}
	}

	private void drawResultScreen(Graphics g) {
		/** vykresli popup so stavom hry */
		drawStatus(g);
		g.setClip(0, 0, width, height);
		drawPopup(g, statusText, popupText);
		// Cleared after drawing so the second popup line shows only once.
		popupText = "";
	}

	private void drawPopup(Graphics g, String line1Text, String line2Text) {
		Font f = Font.getFont(0, 1, 0);
		g.setFont(f);
		// First line wrapped at 80 px. Box width is the widest line plus 6, and each line takes
		// font height + 3.
		String[] strs = wrapText(line1Text, 80, f);
		int x;
		int y;
		int width2 = 0;
		g.setColor(255, 255, 255);
		for (int i = 0; i < strs.length; i++) {
			if (f.stringWidth(strs[i]) > width2) {
				width2 = f.stringWidth(strs[i]);
			}
		}
		if (f.stringWidth(line2Text) > width2) {
			width2 = f.stringWidth(line2Text);
		}
		int length = 0;
		if (!line2Text.equals("")) {
			// Example: font height 12, two wrapped lines plus a second line give 3 × 15 + 3 = 48
			// px.
			length = ((strs.length + 1) * (f.getHeight() + 3)) + 3;
		} else {
			length = (strs.length * (f.getHeight() + 3)) + 3;
		}
		x = (width >> 1) - ((width2 + 6) >> 1);
		// Drawn at the bottom on the table screen and centred on every other screen.
		if (screenState == stateTable) {
			y = height - ((length) + 6);
		} else {
			y = (height >> 1) - (((length) + 6) >> 1);
		}
		g.setColor(0x000000);
		g.fillRoundRect(x, y, width2 + 6, length, 8, 8);
		g.setColor(0xfa, 0xce, 0x00);
		g.drawRoundRect(x, y, width2 + 6, length, 8, 8);
		g.setColor(0xfa, 0xce, 0x00);
		int height2 = 0;
		int i = 0;
		for (i = 0; i < strs.length; i++) {
			height2 = i * (f.getHeight() + 3);
			g.drawString(strs[i], x + 3, y + 3 + height2, Graphics.TOP | Graphics.LEFT);
		}
		if (!line2Text.equals("")) {
			height2 = i * (f.getHeight() + 3);
			g.drawString(line2Text, x + 3, y + 3 + height2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawHoldScreen(Graphics g) {
		int[] card = hand.getHand();
		// Clip is limited to the selected card's column so only that card repaints.
		g.setClip(8 + (selectedSlot * 23), 43, backImage.getWidth(), backImage.getHeight() * 2 + 40);
		g.drawImage(deskImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		int length2 = 0;
		// Raised 6 px while choosing cards; at rest height once the draw has started.
		if (!drawPending) {
			length2 = 6;
		}
		switch (holdFrame) {
			case 0:
				g.drawImage(backImage, 8 + (selectedSlot * 23), 49 - length2, Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				g.drawImage(rubOneImage, 8 + (selectedSlot * 23), 89 - rubOneImage.getHeight() - length2, Graphics.LEFT | Graphics.TOP);
				break;
			case 2:
				g.drawImage(rubTwoImage, 8 + (selectedSlot * 23), 89 - rubTwoImage.getHeight() - length2, Graphics.LEFT | Graphics.TOP);
				break;
			case 3:
				g.drawImage(licImage, 8 + (selectedSlot * 23), 89 - length2, Graphics.LEFT | Graphics.TOP);
				break;
			case 4:
				g.drawImage(emptyCardImage, 8 + (selectedSlot * 23), 89 - length2, Graphics.LEFT | Graphics.TOP);
				if (((card[selectedSlot] & 0xff00) >> 8 == 1) || (((card[selectedSlot] & 0xff00) >> 8) == 4)) {
					drawSprite(g, blackDigitImage, 8 + selectedSlot * 23 + 3, 91 - length2, 13, 1, ((card[selectedSlot] & 0xff) - 2), 0);
				} else {
					drawSprite(g, redDigitImage, 8 + selectedSlot * 23 + 3, 91 - length2, 13, 1, ((card[selectedSlot] & 0xff) - 2), 0);
				}
				drawSprite(g, symbolImage, 8 + selectedSlot * 23 + 7, 109 - length2, 4, 1, ((card[selectedSlot] & 0xff00) >> 8) - 1, 0);
				break;
		}
		g.setClip(0, 0, width, height);
	}

	private void drawWaitScreen(Graphics g) {
		g.drawImage(deskImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		drawSprite(g, waitImage, titleX, titleY, 1, 7, 0, waitFrame);
	}

	private void drawSprite(Graphics g, Image sheet, int x, int y, int cols, int rows, int col, int row) {
		// Treats the sheet as a grid and shifts it so only one cell falls inside the clip. For
		// example, waitImage with 1 column and 7 rows shows the row given by waitFrame. The
		// full-screen clip is restored afterwards.
		int cellWidth = sheet.getWidth() / cols;
		int cellHeight = sheet.getHeight() / rows;
		g.setClip(x, y, cellWidth, cellHeight);
		g.drawImage(sheet, x - (col * cellWidth), y - (row * cellHeight), Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, width, height);
	}

	private void drawDigits(Graphics g, Image sheet, int n, int maxDigits, int x, int y, int uPos, boolean forceAll) {
		// Eleven cells: digits 0–9 and a blank at 10. Digits are drawn right to left starting one
		// cell left of x.
		int cellWidth = sheet.getWidth() / 11;
		x = x - cellWidth;
		for (int i = 0; i < maxDigits; i++) {
			int spriteCol = 10;
			// Leading zeros show as blanks, except the units digit (or every digit when forceAll).
			// For example, 7 with 4 digits draws 7 and three blanks.
			if (n > 0) {
				spriteCol = n % 10;
			} else if (n == 0) {
				if (forceAll || (i == 0)) {
					spriteCol = 0;
				}
			}
			drawSprite(g, sheet, x, y, 11, 1, spriteCol, 0);
			int length = 0;
			// An extra uPos gap is left after every third digit.
			if ((((i + 1) > 0) && (((i + 1) % 3) == 0))) {
				length = cellWidth + (2 * uPos);
			} else {
				length = cellWidth + (1 * uPos);
			}
			x = x - length;
			n = n / 10;
		}
	}

	public static String[] wrapText(String str, int w, Font fnt) {
		// Lines are broken where the text stops fitting w. The break moves back to just after the
		// last space when that space is fewer than 7 characters back.
		if (fnt.stringWidth(str) > w) {
			Vector tmpVector = new Vector();
			int currentStart = 0;
			int pos = 0;
			int charBefore = 7;
			int spacePos = 0;
			int strLen = str.length();
			while (currentStart < strLen) {
				if (fnt.substringWidth(str, currentStart, strLen - pos) < w) {
					tmpVector.addElement(str.substring(currentStart, strLen));
					break;
				} else {
					while (fnt.substringWidth(str, currentStart, pos - currentStart) <= w) {
						pos++;
						if (pos < strLen && str.substring(pos, pos + 1).equals(" ")) {
							spacePos = pos;
						}
					}
					if (spacePos == pos || pos - spacePos >= charBefore) {
					} else {
						pos = spacePos + 1;
					}
					tmpVector.addElement(str.substring(currentStart, pos));
					currentStart = pos;
					pos++;
				}
			}
			String[] result = new String[tmpVector.size()];
			tmpVector.copyInto(result);
			return result;
		} else {
			return new String[] {str};
		}
	}

	/**
	 * Shows the result popup, holds it for 2 s on the game thread, then returns to the bet screen.
	 */
	private void flashMessage() {
		screenState = statePopup;
		repaint();
		serviceRepaints();

		waitMillis(2000);

		screenState = stateBet;
		repaint();
		serviceRepaints();

	}

	private void pause(int time) {
		// Adds the step to tickCount, but the sleep is always 200 ms whatever the step.
		tickCount += time;
		try {
			Thread.sleep(200L);
		} catch (Exception ex) {
		}
	}

	private boolean loadRecordState() {
		RecordStore rs = null;
		byte[] b = null;
		try {
			// Record 1 holds the header: name, readState fields and picture count. Records 2 and
			// up hold the pictures.
			rs = RecordStore.openRecordStore("Obr", false);
			b = rs.getRecord(1);
		} catch (RecordStoreException ex) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// With no store, b is null and the stream fails, so the method returns false.
			bais = new ByteArrayInputStream(b);
			dis = new DataInputStream(bais);
			String tmpName = dis.readUTF();
			if (names[selectedIndex].equals(tmpName)) {
				readState(dis);
				short length = dis.readShort();
				cardImages = new byte[length][];
			} else {
				throw new Exception();
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException ex) {
				}
			}
		}
		try {
			rs = RecordStore.openRecordStore("Obr", false);
			for (int i = 0; i < cardImages.length; i++) {
				cardImages[i] = rs.getRecord(i + 2);
			}
		} catch (RecordStoreException ex) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		return true;
	}

	private boolean loadServerData(DataInputStream dis, boolean useNames) {
		int recLen = 0;
		int step = 0;
		try {
			readState(dis);
			short length = dis.readShort();
			cardImages = new byte[length][];
			if (useNames) {
				// Server loads leave room for the second pause pass made while caching. With
				// halfWidth 64 and 4 pictures the step is 64 / 10 = 6, against 64 / 6 = 10 for a
				// bundled load.
				step = halfWidth / (2 * length + 2);
			} else {
				step = halfWidth / (length + 2);
			}
			for (int i = 0; i < length; i++) {
				pause(step);
				short tmpReclen = dis.readShort();
				recLen += tmpReclen;
				// A picture length of 0 or less fails the whole load.
				if (tmpReclen > 0) {
					cardImages[i] = new byte[tmpReclen];
					dis.readFully(cardImages[i], 0, tmpReclen);
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
		}
		Thread.yield();
		if (useNames) {
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeUTF(names[selectedIndex]);
				dos.writeShort(startCredits);
				dos.writeShort(minBet);
				dos.writeShort(payoutThresholds.length);
				for (int j = 0; j < payoutThresholds.length; j++) {
					dos.writeShort(payoutThresholds[j]);
				}
				dos.writeShort(cardPositions.length);
				dos.write(cardPositions, 0, cardPositions.length);
				dos.writeShort(cardImages.length);
				byte[] b = baos.toByteArray();
				RecordStore rs = null;
				try {
					try {
						// Any previous cache is dropped, so the store holds only one season.
						RecordStore.deleteRecordStore("Obr");
					} catch (RecordStoreException ex) {
					}
					rs = RecordStore.openRecordStore("Obr", true);
					// Caching needs the header, all pictures and 256 spare bytes. Otherwise an
					// alert is shown, the store is removed, and screen 77 matches no paint case.
					if (rs.getSizeAvailable() > (b.length + recLen + 256)) {
						rs.addRecord(b, 0, b.length);
						for (int i = 0; i < cardImages.length; i++) {
							pause(step);
							rs.addRecord(cardImages[i], 0, cardImages[i].length);
						}
						// After caching, namesLoaded is false, so later loads no longer request
						// the server.
						namesLoaded = false;
					} else {
						running = false;
						loadState = phasePlay;
						screenState = 77;
						midlet.showAlert(midlet.strings[2], this);
						RecordStore.deleteRecordStore("Obr");
					}
				} catch (Exception ex) {
				} finally {
					if (rs != null) {
						try {
							rs.closeRecordStore();
						} catch (RecordStoreException ex) {
						}
					}
				}
			} catch (Exception ex) {
				return false;
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (IOException ex) {
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException ex) {
					}
				}
			}
		}
		return true;
	}

	/**
	 * The field order here must match the header written in loadServerData: startCredits, minBet,
	 * threshold count and shorts, then position count and bytes.
	 */
	private void readState(DataInputStream dis) throws IOException {
		int length = 0;
		// After setCredits, the next load still reads startCredits to keep the stream aligned, but
		// credits keep the set value.
		if (!creditsOverride) {
			credits = startCredits = dis.readShort();
		} else {
			startCredits = dis.readShort();
			creditsOverride = false;
		}
		startBet = minBet = dis.readShort();
		length = dis.readShort();
		payoutThresholds = new short[length];
		for (int i = 0; i < length; i++) {
			payoutThresholds[i] = dis.readShort();
		}
		length = dis.readShort();
		cardPositions = new byte[length];
		dis.readFully(cardPositions, 0, length);
	}

	/**
	 * Otvori spojenie na server a posle poziadavku.
	 * @param server nazov pozadovanych dat
	 * @return spojenie, alebo null pri chybe
	 */
	private HttpConnection connectServer(String server) {
		HttpConnection hc = null;
		DataOutputStream dos = null;
		try {
			// The two pauses add halfWidth / 14 each to tickCount.
			int step = halfWidth / 14;
			pause(step);
			hc = (HttpConnection) Connector.open("http://games.example/wap/d.x",Connector.READ_WRITE);
			hc.setRequestMethod("POST");
			hc.setRequestProperty("Content-Type", "application/x");
			hc.setRequestProperty("Accept", "application/x");
			dos = hc.openDataOutputStream();
			// POST body fields in order: game name, platform, short 0, bytes 0 and 1, the
			// requested name ("/" asks for the list), the jar URL or "NA", a fixed device string,
			// and the IMEI property or "NA".
			dos.writeUTF("VideoPoker");
			dos.writeUTF(platform);
			dos.writeShort(0);
			dos.writeByte(0);
			dos.writeByte(1);
			dos.writeUTF(server);
			try {
				dos.writeUTF(midlet.getAppProperty("MIDlet-Jar-URL"));
			} catch (Exception ex) {
				dos.writeUTF("NA");
			}
			dos.writeUTF("NOKIA40");
			String imei = System.getProperty("IMEI");
			if (imei == null) {
				imei = "NA";
			}
			dos.writeUTF(imei);
			dos.flush();
			pause(step);
			// Any status other than 200 is treated like an I/O failure: the connection is closed
			// and null returned.
			if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IllegalStateException();
			}
			return hc;
		} catch (Exception ex) {
			if (hc != null) {
				try {
					hc.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception ignored) {
			}

		}
	}

	private void closeCurtain() {
		screenState = stateCurtain;
		curtainDrawn = true;
		scrollY = 0;
		repaint();
		scrollY = 0;
		// Repaints 2 px strips 5 px apart in both halves. With height 128 that is 13 steps, from 0
		// to 60.
		while (scrollY < (height / 2)) {
			repaint(0, scrollY, width, 2);
			repaint(0, scrollY + (height / 2), width, 2);
			serviceRepaints();
			Thread.yield();
			scrollY += 5;
		}
	}

	private void dealNextRound() {
		hand.restoreHand();
		hand.shuffle();
		hand.drawCards();
		statusText = midlet.strings[9];
		hintText = midlet.strings[27];
		// A player whose credits exceed the first threshold is sent back to the main list instead
		// of dealing.
		if (credits > payoutThresholds[0]) {
			midlet.showMainList();
		} else {
			// Reuses startBet when affordable, else minBet, else returns to the list. Example:
			// startBet 20, minBet 10, credits 15 gives bet 10 and credits 5.
			bet = startBet;
			if (bet <= credits) {
				credits -= bet;
			} else if (minBet > credits) {
				midlet.showMainList();
				return;
			} else {
				bet = minBet;
				credits -= bet;
			}
			drawPending = false;
			inDraw = false;
			flashMessage();
			selectedSlot = 0;
		}
	}

	private String getStatusText() {
		// Ranks 0..9 map to strings[17..26]; any other value gives an empty line.
		int index = hand.evaluateHand() + 17;
		if (index < 17 || index > 26) {
			return "";
		} else {
			return midlet.strings[index];
		}
	}

	private int payoutFor(int type) {
		int payout = 0;
		// Win multipliers by rank. Any rank outside 1..9, including 0, pays nothing.
		switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				payout = type;
				break;
			case 6:
				payout = 8;
				break;
			case 7:
				payout = 25;
				break;
			case 8:
				payout = 50;
				break;
			case 9:
				payout = 250;
				break;
		}
		return payout;
	}

	private void waitMillis(int millis) {
		// Busy-waits rather than sleeping; the repaints requested before it have already been
		// serviced.
		long start = System.currentTimeMillis();
		long now = start;
		while (now - start < millis) {
			now = System.currentTimeMillis();
		}
	}

	private void blinkSelection() {
		screenState = 5;
		// Marking plays frames 3 down to 0 (face to back); unmarking plays 1 up to 4 (back to
		// face).
		if (markedFlags[selectedSlot]) {
			holdFrame = 3;
			while (holdFrame >= 0) {
				repaint();
				serviceRepaints();
				waitMillis(80);
				holdFrame -= 1;
			}
		} else {
			holdFrame = 1;
			while (holdFrame < 5) {
				repaint();
				serviceRepaints();
				waitMillis(80);
				holdFrame += 1;
			}
		}
		screenState = stateBet;
	}

	private String[] loadLocalNames() {
		// One-element array holding the cached season name, or null when no cache can be read.
		String[] names2 = new String[1];
		byte[] b = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("Obr", false);
			b = rs.getRecord(1);
		} catch (Exception ex) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(b);
			dis = new DataInputStream(bais);
			names2[0] = dis.readUTF();
		} catch (Exception ex) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException ex) {
				}
			}
		}
		return names2;
	}

	private String[] readStrings(DataInputStream dis) {
		// Reads a short count and then that many UTF strings. A failure part way through leaves
		// the remaining entries null.
		String[] names2 = new String[0];
		int length = 0;
		try {
			length = dis.readShort();
			names2 = new String[length];
			for (int i = 0; i < length; i++) {
				names2[i] = dis.readUTF();
			}
		} catch (Exception e) {
		}
		return names2;
	}

	public String[] loadNames() {
		String[] tmpString = null;
		namesLoaded = false;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			tmpString = readStrings(dis);
		} catch (Exception e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
		}
		names = null;
		// The cached season name, if any, is appended after the bundled names.
		String[] name2 = loadLocalNames();
		if (name2[0] != null) {
			names = new String[tmpString.length + name2.length];
			System.arraycopy(tmpString, 0, names, 0, tmpString.length);
			System.arraycopy(name2, 0, names, tmpString.length, name2.length);
		} else {
			names = new String[tmpString.length];
			System.arraycopy(tmpString, 0, names, 0, tmpString.length);
		}

		return names;
	}

	public byte[] saveState() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] b = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(names[selectedIndex]);
			dos.writeBoolean(namesLoaded);
			// Saves credits + bet, so a bet in progress counts toward the saved total.
			dos.writeShort(credits + bet);
			b = baos.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				if (baos != null) baos.close();
			} catch (IOException ex) {
			}
			try {
				if (dos != null) dos.close();
			} catch (IOException ex) {
			}
		}
		return b;
	}

	public void setCredits(short value) {
		// The value survives the next readState once, because readState clears the flag.
		creditsOverride = true;
		this.credits = value;
	}

	/**
	 * Nastavi jedinu sezonu, ktora sa nacita zo servera.
	 *
	 * @param name retazec
	 * @return true, ak sa vyber vydaril, inak false, ak je meno null alebo "".
	 */
	public boolean setName(String name) {
		// Replaces the name list with this one season, which is then loaded from the server.
		if (!(name == null) && !name.equals("")) {
			names = new String[1];
			names[0] = name;
			namesLoaded = true;
			return true;
		} else {
			return false;
		}
	}

	public short findNameIndex(String name) {
		// Reloads names first, which replaces any list set by setName. 77 is returned for an empty
		// name, no match or an error.
		loadNames();
		short index = 77;
		if (name.equals("")) {
			return 77;
		}
		try {
			for (short i = 0; i < names.length; i = (short) (i + 1)) {
				if (names[i].equals(name)) {
					index = i;
					break;
				}
			}
		} catch (Exception e) {
			return 77;
		}
		return index;
	}

	public void resetGame() {
		creditsOverride = false;
		// phaseError matches no case in the run loop, so it idles.
		loadState = phaseError;
		cardImages = null;
		payoutThresholds = null;
		cardPositions = null;
		cardImage = null;
	}

	public boolean isLocked() {
		return locked;
	}

	public void stopThread() {
		// The loop exits after its current pass and then calls resetGame.
		thread = null;
	}

	public void setSelectedIndex(short value) {
		screenState = stateWait;
		selectedIndex = value;
		// The run loop picks up phaseLoad on its next poll.
		loadState = phaseLoad;
	}

	public void restartGame() {
		dealing = false;
		waitFrame = 0;
		tickCount = 0;
		screenState = stateWait;
		// phaseServerList makes the run loop fetch the name list again.
		loadState = phaseServerList;
	}

}
