/*
 * Runs the title menu as a singleton scene: loadImages builds the entry list from ItemScript
 * codes, loads the background and overlay, and enters state 0, after which update and paint run
 * each frame. The byte state picks the screen: 0 is the main list, 1 the save-slot dialog, 2
 * volume, 3 and 4 scrolling text pages, and 5 exit confirmation, while 6, 7, 8 and 11 are one-shot
 * actions. Inside state 1, subState and selection track the dialog's steps. Every change of screen
 * goes through setState, which resets subState and selection and rebuilds the static optionTable
 * of touch areas.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemMenu implements Scene
{
	private ItemMenu()
	{
	}

	public static ItemMenu getInstance()
	{
		if (instance == null)
		{
			instance = new ItemMenu();
		}
		return instance;
	}

	public final void release()
	{
		// The shared background is cleared here, so the null check in loadImages reloads it when
		// the menu is next shown.
		SplashScreen.background = null;
		overlay = null;
	}

	// Each row describes a touch area: key code, x, y, width, height.
	private short[][] buildOptionTable(int state)
	{
		// States without a case (6, 7, 8, 11) leave optionTable holding its previous rows. Every
		// path still sets GameView.lastTapKey to -100 at the end.
		switch (state)
		{
			case 0:
				optionTable = new short[menuList.length][5];

				optionTable[0][0] = menuList[0];
				optionTable[0][1] = 229;
				optionTable[0][2] = 71;
				optionTable[0][3] = 190;
				optionTable[0][4] = 43;

				// Row areas follow the same spacing as the icons in paint, but 7 pixels higher.
				// With 5 entries, row 2 starts at y = 95 + 360/5 = 167.
				for (int i = 1; i < optionTable.length; i++)
				{
					optionTable[i][0] = menuList[i];
					optionTable[i][1] = 253;
					optionTable[i][2] = (short) (95 + (180 * i) / menuList.length);
					optionTable[i][3] = 134;
					optionTable[i][4] = 15;
				}
				break;
			case 1:
				switch (subState)
				{
					case 0:
						// Codes 8 and 4 are the up and down keys that update reads in the save
						// dialog, and 8192 is the back key used on every screen.
						optionTable = new short[3][6];

						optionTable[2][0] = 8;
						optionTable[2][1] = 244;
						optionTable[2][2] = 129;
						optionTable[2][3] = 152;
						optionTable[2][4] = 60;
						optionTable[2][5] = 0;

						optionTable[1][0] = 4;
						optionTable[1][1] = 244;
						optionTable[1][2] = 194;
						optionTable[1][3] = 150;
						optionTable[1][4] = 60;
						optionTable[1][5] = 1;

						optionTable[0][0] = 8192;
						optionTable[0][1] = 379;
						optionTable[0][2] = 258;
						optionTable[0][3] = 46;
						optionTable[0][4] = 33;
						optionTable[0][5] = 1;

						GameView.lastTapKey = -100;
						break;
					case 1:
						optionTable = new short[3][6];

						optionTable[2][0] = 8;
						optionTable[2][1] = 277;
						optionTable[2][2] = 143;
						optionTable[2][3] = 88;
						optionTable[2][4] = 41;
						optionTable[2][5] = 0;

						optionTable[1][0] = 4;
						optionTable[1][1] = 277;
						optionTable[1][2] = 186;
						optionTable[1][3] = 94;
						optionTable[1][4] = 43;
						optionTable[1][5] = 1;

						optionTable[0][0] = 8192;
						optionTable[0][1] = 379;
						optionTable[0][2] = 258;
						optionTable[0][3] = 46;
						optionTable[0][4] = 33;
						optionTable[1][5] = 1;

						GameView.lastTapKey = -100;
						break;
					default:
						GameView.lastTapKey = -100;
				}
				break;
			case 2:
				optionTable = new short[3][5];

				optionTable[2][0] = 1;
				optionTable[2][1] = 364;
				optionTable[2][2] = 129;
				optionTable[2][3] = 140;
				optionTable[2][4] = 90;

				optionTable[1][0] = 2;
				optionTable[1][1] = 145;
				optionTable[1][2] = 120;
				optionTable[1][3] = 137;
				optionTable[1][4] = 87;

				optionTable[0][0] = 8192;
				optionTable[0][1] = 379;
				optionTable[0][2] = 258;
				optionTable[0][3] = 46;
				optionTable[0][4] = 33;
				break;
			case 3:
			case 4:
				optionTable = new short[3][5];

				optionTable[2][0] = 8;
				optionTable[2][1] = 221;
				optionTable[2][2] = 68;
				optionTable[2][3] = 58;
				optionTable[2][4] = 122;

				optionTable[1][0] = 4;
				optionTable[1][1] = 211;
				optionTable[1][2] = 180;
				optionTable[1][3] = 58;
				optionTable[1][4] = 122;

				optionTable[0][0] = 8192;
				optionTable[0][1] = 379;
				optionTable[0][2] = 258;
				optionTable[0][3] = 46;
				optionTable[0][4] = 33;
				break;
			case 5:
				optionTable = new short[2][5];

				// Code 16 is one of the two confirm keys that update accepts in state 5 before
				// stopping GameView.
				optionTable[1][0] = 16;
				optionTable[1][1] = 223;
				optionTable[1][2] = 223;
				optionTable[1][3] = 92;
				optionTable[1][4] = 93;

				optionTable[0][0] = 8192;
				optionTable[0][1] = 323;
				optionTable[0][2] = 223;
				optionTable[0][3] = 98;
				optionTable[0][4] = 88;
				break;
		}

		GameView.lastTapKey = -100;
		return optionTable;
	}

	public final void loadImages()
	{
		// menuList is static and is built only on the first call. release does not clear it, so
		// later calls keep the same entries.
		if (menuList == null)
		{
			// Entry 6 appears for channel "97" or a non-empty serviceCode. Entry 7 appears for a
			// non-empty partnerId. Every value must be a valid index into spriteTable and
			// entryPalettes.
			if (ItemScript.channelCode.equals("97"))
			{
				menuList = new byte[] {1, 6, 11, 2, 3, 4, 5};
			}
			else if (ItemScript.serviceCode.equals(""))
			{
				if (ItemScript.partnerId.equals(""))
				{
					menuList = new byte[] {1, 2, 3, 4, 5};
				}
				else 
				{
					menuList = new byte[] {1, 7, 2, 3, 4, 5};
				}
			}
			else
			{
				if (ItemScript.partnerId.equals(""))
				{
					menuList = new byte[] {1, 6, 2, 3, 4, 5};
				}
				else
				{
					menuList = new byte[] {1, 6, 7, 2, 3, 4, 5};
				}
			}
			// setState(0) at the end of this method builds the state 0 table again.
			optionTable = buildOptionTable(0);
		}
		if (SplashScreen.background == null)
		{
			SplashScreen.background = RandomUtil.loadImage("/l/cv");
		}
		// semi-transparent dark strip (ARGB 0x99000033) drawn over the background
		overlay = new int[3600];
		for (int i = 0; i < overlay.length; i++)
		{
			overlay[i] = -1728053197;
		}
		GameMenu.needsRepaint = true;
		AppSession.getInstance().prepare();
		// The "sl" record is the one saveRecord rewrites after a slot is cleared in the save
		// dialog.
		AppSession.getInstance().loadRecord("sl");
		setState(0);
	}

	public final void paint(Graphics graphics)
	{
		// Only state 0 draws the background and list. States 1 to 5 draw just their dialog in the
		// second switch.
		switch (state)
		{
			case 0:
				DrawUtil.fillColorRect(graphics, 0, 0, 0, 640, 360);
				if (SplashScreen.background != null)
				{
					DrawUtil.drawImage(graphics, SplashScreen.background, 0, 320, 180, 3);
				}
				for (int x = 0; x < 640; x+=10)
				{
					graphics.drawRGB(overlay, 10, 0, x, 0, 10, 360, true);
				}
				
				GameMenu.getInstance().drawBox(graphics, 16, 232, 76, 176, 208);
				// Each row's y is 102 + (180 * i) / length. With 7 entries, row 3 sits at 102 +
				// 540/7 = 179.
				for (byte i = 0; i < menuList.length; i++)
				{
					// The highlighted row uses icon 7 and white text with palette -1. Other rows
					// use icon 8 and their entryPalettes entry.
					if (cursor == i)
					{
						GameMenu.uiSprites.paint(graphics, 7, 320, 102 + (180 * i) / menuList.length);
					}
					else
					{
						GameMenu.uiSprites.paint(graphics, 8, 320, 102 + (180 * i) / menuList.length);
					}
					if (cursor == i)
					{
						graphics.setColor(0xFFFFFF);
						DrawUtil.drawSprite(graphics, spriteTable[menuList[i]], -1, 320, 103 + (180 * i) / menuList.length, 2);
					}
					else
					{
						DrawUtil.drawSprite(graphics, spriteTable[menuList[i]], entryPalettes[menuList[i]], 320, 103 + (180 * i) / menuList.length, 2);
					}
				}
				break;
		}

		switch (state)
		{
			case 1:
				GameMenu.getInstance().paintSaveDialog(graphics,subState, selection);
				break;
			case 2:
				GameMenu.getInstance().paintVolume(graphics, 1);
				break;
			case 3:
				GameMenu.getInstance().paintHelp(graphics, selection, 1);
				break;
			case 4:
				GameMenu.getInstance().paintKeyHelp(graphics, selection);
				break;
			case 5:
				GameMenu.getInstance().drawBox(graphics, 16, 232, 76, 176, 208);
				GameMenu.getInstance().paintSoftKeys(graphics, 232, 76, 176, 208);
				DrawUtil.drawSprite(graphics, GameMenu.labels[7][12], 0, 320, 170, 2);
				break;
			default:
		}
		// Controls and hotkeys are drawn on top in every state.
		GameMenu.paintControls(graphics, GameView.lastHitKey);
		GameMenu.getInstance().paintHotkeys(graphics, GameView.lastHitKey);
	}

	public final void update()
	{
		if (GameView.keyState != 0)
		{
			GameMenu.needsRepaint = true;
		}
		switch (state)
		{
			case 0:
				if (GameView.consumeKey(8))
				{
					// Up wraps from the first entry to the last. For example, with 6 entries,
					// cursor 0 becomes 5.
					cursor = (--cursor) < 0 ? (byte)(menuList.length - 1) : cursor;
				}
				else
				if (GameView.consumeKey(4))
				{
					cursor = (++cursor) < menuList.length ? cursor : 0;
				}
				else
				if (GameView.consumeKey(16) || GameView.consumeKey(4096))
				{
					// The entry value becomes the state, so in the list {1, 6, 2, 3, 4, 5} the
					// cursor at index 2 opens state 2, the volume screen.
					state = menuList[cursor];
					setState(menuList[cursor]);
				}
				break;
			case 1:
				// subState 0 picks a slot, 1 asks to continue or clear it, and 2 confirms
				// clearing. Back steps one level toward state 0.
				switch (subState)
				{
					case 0:
						if (GameView.consumeKey(8))
						{
							selection = 0;
						}
						else if (GameView.consumeKey(4))
						{
							selection = 1;
						}
						else if (GameView.consumeKey(4112))
						{
							AppSession.currentSlot = (byte)selection;
							// A non-zero first summary field marks a slot as used, which leads to
							// the continue/clear prompt. An empty slot starts a new game right
							// away.
							if (selection == -1 || AppSession.slotSummaries[AppSession.currentSlot][0] != 0)
							{
								selection = 0;
								subState = 1;
							}
							else
							{
								AppSession.getInstance().newGame();
								Inventory.reset();
								GameView.getInstance().queueScene(GameState.getInstance());
								GameState.getInstance().start(0);
							}
						}
						else if (GameView.consumeKey(8192))
						{
							setState(0);
						}
						break;
					case 1:
						if (GameView.consumeKey(8))
						{
							selection = 0;
						}
						else if (GameView.consumeKey(4))
						{
							selection = 1;
						}
						else if (GameView.consumeKey(8192))
						{
							subState = 0;
							selection = 0;
						}
						else if (GameView.consumeKey(4112))
						{
							// Selection 0 loads the save record for the chosen slot ("s21" for
							// slot 0, "s22" for slot 1) and starts play. Selection 1 moves on to
							// confirming the clear.
							switch (selection)
							{
								case 0:
									switch (AppSession.currentSlot)
									{
										case 0:
											AppSession.getInstance().loadRecord("s21");
											break;
										case 1:
											AppSession.getInstance().loadRecord("s22");
											break;
									}
									GameView.getInstance().queueScene(GameState.getInstance());
									GameState.getInstance().start(0);
									break;
								case 1:
									subState = 2;
									selection = 0;
							}
						}
						break;
					case 2:
						if (GameView.consumeKey(8))
						{
							selection = 0;
						}
						else if (GameView.consumeKey(4))
						{
							selection = 1;
						}
						else if (GameView.consumeKey(8192))
						{
							selection = 0;
							subState = 1;
						}
						else if (GameView.consumeKey(4112))
						{
							switch (selection)
							{
								case 0:
									// Zeroing the first field marks the slot empty before the "sl"
									// record is saved. The cursor then returns to that slot in
									// subState 0.
									AppSession.slotSummaries[AppSession.currentSlot][0] = 0;
									AppSession.getInstance().saveRecord("sl");
									selection = AppSession.currentSlot;
									subState = 0;
									break;
								case 1:
									subState = 1;
									selection = 0;
							}
						}
						break;
				}
				break;
			case 2:
				// 12304 is 8192 + 4096 + 16, so back or either confirm code leaves the volume
				// screen.
				if (GameView.consumeKey(12304))
				{
					setState(0);
				}
				GameMenu.adjustVolume();
				break;
			case 3:
				if (GameView.consumeKey(4))
				{
					// Scrolling stops at helpLines.length - 5, and never below 0. With 12 lines,
					// selection stops at 7, and another down press leaves it at 7.
					selection = ++selection > GameMenu.getInstance().helpLines.length - 5 ?
							(GameMenu.getInstance().helpLines.length - 5 > 0 ?
							 (byte)(GameMenu.getInstance().helpLines.length - 5) : 0) : selection;
				}
				else
				if (GameView.consumeKey(8))
				{
					selection = --selection < 0 ? 0 : selection;
				}
				else
				if (GameView.consumeKey(8192))
				{
					setState(0);
				}
				break;
			case 4:
				if (GameView.consumeKey(4))
				{
					// infoLabels has 17 entries, so the scroll position stops at 12.
					selection = ++selection > infoLabels.length - 5 ?
							(infoLabels.length - 5 > 0 ?
							 (byte)(infoLabels.length - 5) : 0) : selection;
				}
				else
				if (GameView.consumeKey(8))
				{
					selection = --selection < 0 ? 0 : selection;
				}
				else
				if (GameView.consumeKey(8192))
				{
					setState(0);
				}
				break;
			case 5:
				if (GameView.consumeKey(4096) || GameView.consumeKey(16))
				{
					GameView.getInstance().stop();
				}
				else if (GameView.consumeKey(8192))
				{
					setState(0);
				}
				break;
			// These states return to the list before calling openUrl, so they act once per
			// selection.
			case 6:
				setState(0);
				if (ItemScript.serviceCode != null && !ItemScript.serviceCode.equals(""))
				{
					GameView.getInstance().openUrl(ItemScript.serviceCode);
				}
				break;
			case 7:
			case 8:
			// Entry 11 appears only in the channel "97" list, and like 7 and 8 it passes
			// partnerId.
			case 11:
				setState(0);
				if (ItemScript.partnerId != null && !ItemScript.partnerId.equals(""))
				{
					GameView.getInstance().openUrl(ItemScript.partnerId);
				}
				break;
		}
	}

	/**
	 * A tap on a menu row: the entry whose value is given becomes the cursor and opens, as the
	 * confirm key does.
	 */
	public final void selectItem(short value)
	{
		// Each list built in loadImages holds distinct values, so at most one row matches. A value
		// not in the list changes nothing.
		for (byte i = 0; i < menuList.length; i++)
		{
			if (menuList[i] == value)
			{
				cursor = i;
				setState(value);
			}
		}
	}

	public final void setState(int targetState)
	{
		GameMenu.needsRepaint = true;
		// The cast to byte keeps any value up to 127, which covers every state used here.
		state = (byte)targetState;
		subState = 0;
		selection = 0;
		optionTable = buildOptionTable(targetState);
	}

	private boolean active = false;
	private static boolean ready = false;
	public byte state;
	public byte subState;
	private int selection;
	private byte cursor;
	/**
	 * Rows are indexed by entry value. Row 0 is empty because no entry uses value 0.
	 */
	public static final short[][] spriteTable = new short[][] {
		{},
		{ 114, 115, 25, 26 },
		{ 64, 65  },
		{ 101, 102 },
		{ 169, 170 },
		{ 103, 67 },
		{ 138, 139, 137, 109 },
		{ 140, 12, 108, 109 },
		{ 134, 134, 25, 26, 27, 141 },
		{ 128, 129, 142, 143 },
		{ 144, 145, 146, 147 },
		{ 148, 149, 25, 26, 27, 141  },
		{ 150, 151, 144, 145 },
		{ 150, 151, 144, 145 },
		{ 132, 133, 27, 141  },
		{ 134, 134, 137, 109  }
	};
	private final static byte[] entryPalettes = new byte[]{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private static byte[] menuList;
	public static String[] infoLabels = new String[] {
		"<游戏", "名称>", "杀破狼", "之", "江山美人", "版本：", "1.00", "", "<客服", "电话>", "000-0000", "0000-000",
		"<客服", "邮箱>", "cs@sample", "studio.example",
		""
	};
	/**
	 * Each row is key code, x, y, width, height. The save dialog's rows carry a sixth value.
	 */
	public static short[][] optionTable;
	private int[] overlay;
	private static ItemMenu instance;
}
