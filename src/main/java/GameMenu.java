import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 消息框、对话框和游戏里的各个菜单，以及 UiPainter 绘制时读取的菜单状态。
 */
public class GameMenu
{
	// heroes is the whole party (Scene fills it for each level); roles are the members the menus
	// list, which leave out mate 3 while memberVisible is false (Party.addMember).
	public static Hero[] heroes = new Hero[0];
	public static Hero[] roles = new Hero[0];
	public static int currentRole = 0;
	public static boolean memberVisible = true;

	//战斗文字
	public static String topMessage = "";
	public static String[] bottomMessageLines = new String[0];
	/**
	 * The unit whose portrait and bars the bottom panel shows; showUnitInfo sets it.
	 */
	private static BattleUnit infoTarget = null;

	//角色菜单
	public static int skillListTop = 0;
	public static final String[] statLabelsLeft = { "HP", "ATK", "DEF" };
	public static final String[] statLabelsRight = { "MP", "HIT", "EVA" };
	public static final String[] bagTabNames = { "Vật phẩm", "Trang bị" };
	/**
	 * Bag rows per page in openBag.
	 */
	public static final int itemsPerPage = 5;
	public static Item[] pageItems = new Item[0];
	public static String[] pageItemCounts = new String[0];
	public static Item[] bagEntries = new Item[0];
	public static final String[] missionTabNames = { "Hiện tại", "Nhiệm vụ" };
	/**
	 * Equipment kinds listed on the bag's second tab and when selling at the equipment shop.
	 */
	private static final int[] equipKinds = { 0, 1, 2, 3 };

	/**
	 * Story flags, saved with the game (GameCore.writeGameState). Entry i below
	 * rewardThresholds.length is tutorialTexts[i], unlocked by the leader's level; the others are
	 * helpTexts[i - 9], unlocked by op 0x6A. 0 locked, 1 new (counted by the key 3 badge), 2 read.
	 */
	public static byte[] flags = new byte[GameCore.tutorialCount];
	/**
	 * The same array as flags, not a copy. Assigning a new array to one field leaves the other on
	 * the old one.
	 */
	public static byte[] unlockedFlags = flags;

	// mission log lines from op 93; not saved
	private static Vector logs = new Vector();

	//按键徽标
	public static boolean key1Enabled = true;
	public static boolean key3Enabled = true;
	public static int key1Count = 0;
	public static int key3Count = 0;
	public static Actor key1Icon = null;
	public static Actor key3Icon = null;

	// the whole party while only the fighters stand in ownTeam (swapPartyForSelect)
	private static BattleUnit[] savedMembers = null;
	private static int savedCount = 0;
	private static int savedActive = 0;

	/* ---------------- the player's battle commands and target picker ---------------- */

	private static final String[] battleCommands = { "Tấn công", "Kỹ năng", "Vật phẩm", "Phòng thủ" };

	/**
	 * The command menu of a hero free to act (Hero.canAct). Sets battle.actionType 0 attack,
	 * 1 skill (pendingAction), 2 item (nextAction) or 3 defend, with its targets. Returns false
	 * when the player backs out, so selectUnit lets them pick another hero.
	 */
	public static boolean chooseCommand(Hero hero, BattleController battle)
	{
		// The choosers below target through battle.activeUnit, which selectNextActor sets only
		// after this returns.
		battle.activeUnit = hero;
		while (true)
		{
			// Every row shows the hero's rage, with unit 3.
			int command = pickFromPopup(battle, battleCommands, new int[] { hero.rage, hero.rage, hero.rage, hero.rage }, 3);
			if (command == -1)
				return false;
			if (command == 0)
			{
				battle.actionType = 0;
				// With no target chosen, the command menu comes back.
				if (battle.chooseTargets(hero))
					return true;
			}
			else if (command == 1)
			{
				Vector skills = hero.getOtherItems(battle);
				String[] names = new String[skills.size()];
				int[] costs = new int[names.length];
				for (int i = 0; i < names.length; i++)
				{
					// Integer division truncates toward zero. Example: targetCount -20, maxRage
					// 150 and maxAtk -5 give a gain of -35 and a cost of 35.
					Item skill = (Item) skills.elementAt(i);
					names[i] = skill.name;
					// Hero.applySkill(Item) adds these to rage; a cost is a negative gain.
					costs[i] = -(skill.targetCount * hero.maxRage / 100 + skill.maxAtk);
				}
				int skillIndex = pickFromPopup(battle, names, costs, 3);
				if (skillIndex >= 0)
				{
					Item skill = (Item) skills.elementAt(skillIndex);
					// Also refused when the skill's hp2 change would take hp2 below 0: hp2 10,
					// maxHp2 100, hitCount -15 and maxMp 0 give -5.
					if (hero.rage < costs[skillIndex] || hero.hp2 + skill.hitCount * hero.maxHp2 / 100 + skill.maxMp < 0)
					{
						showMessage("Không đủ để sử dụng" + skill.name);
					}
					else
					{
						BattleController.pendingAction = skill;
						battle.actionType = 1;
						if (battle.selectTargetsForAction())
							return true;
					}
				}
			}
			else if (command == 2)
			{
				// Bag items usable in battle (DataTables stores usableInBattle in stackable).
				Item[] bag = GameCore.ownTeam.findItemsBy(null, null);
				Vector usable = new Vector();
				for (int i = 0; i < bag.length; i++)
					if (bag[i].stackable)
						usable.addElement(bag[i]);
				String[] names = new String[usable.size()];
				int[] counts = new int[names.length];
				for (int i = 0; i < names.length; i++)
				{
					names[i] = ((Item) usable.elementAt(i)).name;
					// The held count, shown with unit 2.
					counts[i] = ((Item) usable.elementAt(i)).baseValue;
				}
				int itemIndex = pickFromPopup(battle, names, counts, 2);
				if (itemIndex >= 0)
				{
					BattleController.nextAction = (Item) usable.elementAt(itemIndex);
					battle.actionType = 2;
					if (battle.selectItemTargets())
						return true;
				}
			}
			else
			{
				battle.actionType = 3;
				// Defending has no target; endTurn moves toward battle.targets afterwards.
				battle.targets = new BattleUnit[0];
				return true;
			}
		}
	}

	/**
	 * Shows options in UiPainter.drawPopupMenu over the battle, three rows at a time, with
	 * counts[selected] and its unit on the bottom line. Up/down move, select or the left soft key
	 * confirm, the right soft key goes back. Returns the chosen index, or -1 on back or when there
	 * is nothing to choose.
	 */
	private static int pickFromPopup(BattleController battle, String[] options, int[] counts, int unit)
	{
		if (options.length == 0)
		{
			showMessage("Không có");
			return -1;
		}
		int index = 0;
		while (true)
		{
			GameCore.beginFrame();
			battle.renderFrame();
			// The cursor row is the last of three once index reaches 2: index 5 of 8 shows options
			// 3 to 5 with row 2 marked.
			int top = Math.max(0, index - 2);
			String[] rows = new String[Math.min(3, options.length - top)];
			for (int k = 0; k < rows.length; k++)
				rows[k] = options[top + k];
			UiPainter.drawPopupMenu(rows, index - top, counts[index], unit, true, true);
			Graphics.drawSoftKeys();
			// -2 means no decision this frame.
			int result = -2;
			// Up and down wrap around the list.
			if (Graphics.isKeyPressed(1))
				index = (index + options.length - 1) % options.length;
			else if (Graphics.isKeyPressed(16))
				index = (index + 1) % options.length;
			else if (Graphics.isLeftSoftKeyOrSelect())
				result = index;
			else if (Graphics.isBackPressed())
				result = -1;
			// The frame is closed before returning.
			GameCore.endFrame();
			if (result != -2)
				return result;
		}
	}

	/**
	 * Manual targeting for the player's side (BattleUnit.selectTargets with random false): picks
	 * count different units from members with up/down and select; when count covers them all,
	 * all are marked and one select confirms. The right soft key gives up: the result is then
	 * empty, which the battle's choosers report as no target.
	 */
	public static BattleUnit[] selectFromList(BattleController battle, BattleUnit self, Vector members, int count, Faction faction)
	{
		BattleUnit[] chosen = new BattleUnit[count];
		int picked = 0;
		// In this mode, picking one unit marks them all at once.
		boolean all = count >= members.size();
		// The cursor starts on the caller's own unit, or on the first when it isn't listed.
		int index = Math.max(0, members.indexOf(self));
		battle.needRedraw = true;
		// members must not be empty, or elementAt throws.
		while (picked < count)
		{
			GameCore.beginFrame();
			BattleUnit current = (BattleUnit) members.elementAt(index);
			for (int k = 0; k < members.size(); k++)
			{
				BattleUnit unit = (BattleUnit) members.elementAt(k);
				// Bars show the cursor, every unit in all mode, and the units already picked.
				unit.showNameBar = all || k == index;
				for (int j = 0; j < picked; j++)
					if (chosen[j] == unit)
						unit.showNameBar = true;
			}
			battle.setSelectedUnit(current);
			battle.renderFrame();
			Graphics.drawSoftKeys();
			boolean back = false;
			if (Graphics.isKeyPressed(1))
			{
				index = (index + members.size() - 1) % members.size();
			}
			else if (Graphics.isKeyPressed(16))
			{
				index = (index + 1) % members.size();
			}
			else if (Graphics.isLeftSoftKeyOrSelect())
			{
				if (all)
				{
					for (; picked < count; picked++)
						chosen[picked] = (BattleUnit) members.elementAt(picked);
				}
				else
				{
					boolean taken = false;
					for (int j = 0; j < picked; j++)
						if (chosen[j] == current)
							taken = true;
					// A second pick of the same unit is ignored, so count distinct units are
					// needed.
					if (!taken)
						chosen[picked++] = current;
				}
			}
			else if (Graphics.isBackPressed())
			{
				back = true;
			}
			GameCore.endFrame();
			if (back)
			{
				// Empty rather than partly filled, so callers see no target.
				chosen = new BattleUnit[0];
				break;
			}
		}
		// Runs on both ends, confirm or back.
		for (int k = 0; k < members.size(); k++)
			((BattleUnit) members.elementAt(k)).showNameBar = false;
		return chosen;
	}

	/* ---------------- battle text (non-blocking, painted by UiPainter) ---------------- */

	public static void showMessage(String text)
	{
		// null clears the line, so the bottom panel falls back to the team status.
		if (text == null)
			bottomMessageLines = new String[0];
		else
			bottomMessageLines = MathUtil.wrapText(text, '|', Graphics.getCanvasWidth() - 10, false, 0);
	}

	public static void showBattleLog(String text)
	{
		showMessage(text);
	}

	public static void showHint(String text)
	{
		topMessage = text;
	}

	public static void showAnnouncement(String text)
	{
		topMessage = text;
	}

	public static void setInfoTarget(BattleUnit unit)
	{
		infoTarget = unit;
	}

	public static void showUnitInfo(BattleUnit unit)
	{
		// The panel behind the unit's portrait and bars, which drawStatus paints next.
		infoTarget = unit;
		UiPainter.drawBottomFrame();
	}

	/* ---------------- timed boxes, notices, dialogs ---------------- */

	/**
	 * A box shown for the given number of frames. mode is not used by the box. redraw repaints the
	 * battle or the stage under it (UiPainter.drawTitleBox); '|' breaks lines.
	 */
	public static void showMessage(String text, int mode, int frames, boolean forceDefaultFill, boolean redraw)
	{
		String[] lines = MathUtil.wrapText(text, '|', areaWidth() - 24, false, 0);
		// Blocks the caller for `frames` frames. Keys are not read, and 0 shows nothing.
		for (int i = 0; i < frames; i++)
		{
			GameCore.beginFrame();
			drawBox(lines, forceDefaultFill, redraw);
			GameCore.endFrame();
		}
	}

	public static void showMessage(String text, int mode, int frames, boolean forceDefaultFill)
	{
		showMessage(text, mode, frames, forceDefaultFill, false);
	}

	public static void showMessageBox(String text, int mode, int frames, boolean forceDefaultFill, boolean redraw)
	{
		showMessage(text, mode, frames, forceDefaultFill, redraw);
	}

	public static void showPopup(String text, int mode, int frames, boolean forceDefaultFill, boolean redraw)
	{
		showMessage(text, mode, frames, forceDefaultFill, redraw);
	}

	public static void showNotice(String text, int mode)
	{
		showNotice(text, mode, true, true);
	}

	// Like the timed box, but stays until a key is pressed.
	public static void showNotice(String text, int mode, boolean forceDefaultFill, boolean redraw)
	{
		String[] lines = MathUtil.wrapText(text, '|', areaWidth() - 24, false, 0);
		// Cleared before, so a key still down from the last screen doesn't close the notice at
		// once. Cleared after, so the closing press doesn't reach the next screen.
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			drawBox(lines, forceDefaultFill, redraw);
			if (Graphics.isActionPressed())
				break;
			GameCore.endFrame();
		}
		Graphics.resetKeys();
	}

	private static int areaWidth()
	{
		// Menus run centred on the design area (Graphics.centerOffset); elsewhere the canvas is used.
		return Graphics.hasOffset() ? Graphics.getDesignWidth() : Graphics.getCanvasWidth();
	}

	private static void drawBox(String[] lines, boolean forceDefaultFill, boolean redraw)
	{
		int areaWidth = areaWidth();
		int areaHeight = Graphics.hasOffset() ? Graphics.getDesignHeight() : Graphics.getCanvasHeight();
		int boxWidth = 0;
		for (int i = 0; i < lines.length; i++)
			boxWidth = Math.max(boxWidth, Graphics.getStringWidth(lines[i]));
		// Text width plus 16, at most the area less 8: 120 pixel text on 176 gives 136, and 170
		// gives 168.
		boxWidth = Math.min(boxWidth + 16, areaWidth - 8);
		// Each line takes lineHeight + 2 pixels, with 12 more for the frame.
		int boxHeight = lines.length * (Graphics.getLineHeight() + 2) + 12;
		UiPainter.drawTitleBox(null, areaWidth, areaHeight, boxWidth, boxHeight, forceDefaultFill, redraw);
		// Same box position as drawTitleBox.
		Graphics.drawTextLines(lines, areaWidth - boxWidth >> 1, (areaHeight - boxHeight >> 1) - 11, boxWidth, boxHeight, Graphics.unselectedTextColors[0], true, false);
	}

	// Scene's own frame while a script waits: animation only.
	private static void drawScene(Scene scene)
	{
		if (scene != null)
		{
			scene.updateSpritesLight();
			scene.updateFrame();
		}
	}

	/**
	 * Talk box over the scene, two lines a page, a key turns the page. head is a role head
	 * (UiPainter.getRoleHeadPath) or -1, side 1 puts it right. A speaker on screen (x, y) gets the
	 * name tag on its own side; drawCenterMessage puts the tag left when portraitOnRight is set.
	 */
	public static void showDialog(int head, int side, String title, String text, int x, int y)
	{
		// Loaded on first use and kept.
		if (UiPainter.panelImage == null)
			UiPainter.panelImage = MathUtil.loadImage("/ui_dialog.png");
		Image portrait = null;
		if (head >= 0)
			portrait = MathUtil.loadImage(UiPainter.getRoleHeadPath(head));
		boolean onRight = side == 1;
		if (x >= 0)
			onRight = x < (Graphics.getCanvasWidth() >> 1);
		int nameWidth = 0;
		if (MathUtil.isNotEmpty(title))
			nameWidth = Graphics.getStringWidth(title) + 12;
		String[] lines = MathUtil.wrapText(text, '|', Graphics.getCanvasWidth() - 20, false, 0);
		// Two lines a page: five lines give pages 0-1, 2-3 and 4.
		for (int page = 0; page < lines.length; page += 2)
		{
			String[] shown = new String[Math.min(2, lines.length - page)];
			MathUtil.copyArray(lines, page, shown, 0, shown.length);
			// Cleared per page so one press turns one page.
			Graphics.resetKeys();
			while (true)
			{
				GameCore.beginFrame();
				drawScene(GameCore.currentStage);
				UiPainter.drawCenterMessage(0, portrait, title, nameWidth, shown, onRight, false, GameCore.getFrameCount(), null, false);
				if (Graphics.isActionPressed())
					break;
				GameCore.endFrame();
			}
		}
		Graphics.resetKeys();
	}

	/**
	 * Cinematic caption: one row more every `speed` frames, then it waits for a key. Horizontal
	 * rows are the wrapped lines; vertical ones are drawn character by character in columns.
	 */
	public static void showCaption(String text, int speed, boolean horizontal, int top, boolean clear, boolean flag)
	{
		String[] lines = MathUtil.wrapText(text, '|', Graphics.getCanvasWidth() - 20, false, 0);
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++)
		{
			if (horizontal)
			{
				rows[i] = new String[] { lines[i] };
			} else
			{
				// Each character becomes its own cell.
				rows[i] = new String[lines[i].length()];
				for (int k = 0; k < rows[i].length; k++)
					rows[i][k] = lines[i].substring(k, k + 1);
			}
		}
		int lineStep = Graphics.getLineHeight() + 2;
		int width = Graphics.getCanvasWidth() - 20;
		// The top margin is kept at the bottom too. Horizontal text takes only its own lines'
		// height.
		int height = Graphics.getCanvasHeight() - (top << 1);
		if (horizontal)
			height = lines.length * lineStep;
		String[][] shown = new String[rows.length][];
		Graphics.resetKeys();
		for (int frame = 0; ; frame++)
		{
			// speed must be at least 1. Example with speed 10: frames 0 to 9 show one row, frames
			// 10 to 19 two.
			int count = frame / speed + 1;
			// A null row ends the grid, so rows not reached yet stay hidden.
			for (int i = 0; i < rows.length; i++)
				shown[i] = i < count ? rows[i] : null;
			GameCore.beginFrame();
			UiPainter.drawTextGrid(shown, horizontal, 10, top, width, height, 0, lineStep, top, clear, flag);
			// A key counts only one speed period after the last row: three rows at speed 10 accept
			// it from frame 30.
			if (count > rows.length && Graphics.isActionPressed())
				break;
			GameCore.endFrame();
		}
		Graphics.resetKeys();
	}

	// Returns the chosen line; the list has no cancel.
	public static int showChoice(String title, String[] lines, boolean centerOnCanvas)
	{
		int index = 0;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			Graphics.drawDialog(title, lines, index, centerOnCanvas);
			if (Graphics.isLeftSoftKeyOrSelect())
				break;
			// Mask 17 is up or down.
			if (Graphics.isKeyPressed(17))
				index = moveSelection(index, lines.length, true);
			GameCore.endFrame();
		}
		Graphics.resetKeys();
		return index;
	}

	public static boolean confirm(String text)
	{
		String[] lines = MathUtil.wrapText(text, '|', Graphics.getCanvasWidth() - 20, false, 0);
		boolean yes;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			UiPainter.drawOkMessage(lines);
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				yes = true;
				break;
			}
			// isBackPressed tests key 8192, the right soft key ("Huỷ").
			if (Graphics.isBackPressed())
			{
				yes = false;
				break;
			}
			GameCore.endFrame();
		}
		Graphics.resetKeys();
		return yes;
	}

	/**
	 * Marks the hovered actor with a bobbing arrow above it, kept inside the view so a target off
	 * screen is shown at the edge facing it.
	 */
	public static void drawHint(Actor target, Actor player)
	{
		Scene scene = GameCore.currentStage;
		// Kept 6 pixels from each side, enough for the 9 pixel arrow.
		int x = MathUtil.clamp(target.posX - scene.cameraX, 6, scene.viewWidth - 6);
		// The arrow bobs through 0, 1 and 2 pixels, changing every two frames.
		int y = target.posY + target.getBoxTop() - scene.cameraY - 8 - (GameCore.getFrameCount() >> 1) % 3;
		y = MathUtil.clamp(y, 2, scene.viewHeight - 8);
		// Five rows 9, 7, 5, 3 and 1 pixels wide make a triangle pointing down.
		for (int i = 0; i < 5; i++)
			Graphics.fillRect(x - 4 + i, y + i, 9 - (i << 1), 1, 0xFFF600);
	}

	/* ---------------- selection ---------------- */

	// Up (1) or down (16) pressed this frame moves the index, wrapping or clamped.
	public static int moveSelection(int index, int count, boolean wrap)
	{
		if (Graphics.isKeyPressed(1))
			index--;
		else if (Graphics.isKeyPressed(16))
			index++;
		return fitIndex(index, count, wrap);
	}

	// Called every frame while up/down is held: moves on the press and on key repeats.
	public static int scrollIndex(int index, int count, boolean wrap)
	{
		if (Graphics.isKeyTriggered(1))
			index--;
		else if (Graphics.isKeyTriggered(16))
			index++;
		return fitIndex(index, count, wrap);
	}

	private static int fitIndex(int index, int count, boolean wrap)
	{
		// Without wrap, the index stops at 0 and count - 1. With wrap, only one step past either
		// end is turned around.
		if (!wrap)
			return MathUtil.clamp(index, 0, count - 1);
		if (index < 0)
			return count - 1;
		if (index >= count)
			return 0;
		return index;
	}

	/* ---------------- title menu (op 0x2C on stage 0) ---------------- */

	public static void openMenu()
	{
		String[] items = { "Trò chơi mới", "Tiếp tục", "Settings", "Giúp đỡ", "Thoát" };
		int index = 0;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			drawScene(GameCore.currentStage);
			Graphics.drawDialog(null, items, index, true);
			Graphics.drawSoftKeyLabels("OK", null);
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				Graphics.resetKeys();
				switch (index)
				{
					case 0:
						// A new game clears every story flag and the mission log.
						for (int i = 0; i < flags.length; i++)
							flags[i] = 0;
						logs.removeAllElements();
						GameCore.newGame();
						return;
					case 1:
						// A failed load leaves the menu open.
						if (GameCore.loadSavedGame())
						{
							logs.removeAllElements();
							return;
						}
						break;
					case 2:
						GameCore.runSettingsMenu();
						break;
					case 3:
						showHelp();
						break;
					default:
						GameCore.stopGame();
						return;
				}
				// Cleared after the submenu so its last key doesn't act here.
				Graphics.resetKeys();
			} else if (Graphics.isKeyPressed(17))
			{
				index = moveSelection(index, items.length, true);
			}
			GameCore.endFrame();
		}
	}

	private static void showHelp()
	{
		// The advice page uses the centred design area and the stage 2 images; both are undone
		// afterwards.
		Graphics.centerOffset();
		UiPainter.loadImages(false, 2);
		readPages(new String[] { GameCore.helpTexts[0] }, null);
		UiPainter.releaseImages(2);
		Graphics.resetOffset();
	}

	/**
	 * Text reader on the advice page (stage 2 images): up/down scroll, left/right change page, any
	 * soft key or select leaves. ids, when given, are the story flags of the pages, marked read.
	 */
	private static void readPages(String[] pages, int[] ids)
	{
		int page = 0;
		int scrollY = 50;
		// Lines are wrapped to 146 pixels.
		String[] lines = MathUtil.wrapText(pages[0], '|', 146, false, 0);
		Graphics.resetKeys();
		while (true)
		{
			// Showing a new page marks it read (1 becomes 2). Locked entries are left alone.
			if (ids != null && unlockedFlags[ids[page]] == 1)
				unlockedFlags[ids[page]] = 2;
			// The page clips lines to y 40..160, 30 pixels a line; scrollY 50 puts line 0 at the top.
			boolean hasUp = scrollY < 50;
			// Example: 5 lines give 50 + 150 - 10 = 190 > 160, so down is open. One step down
			// gives 160, and scrolling stops there.
			boolean hasDown = scrollY + 30 * lines.length - 10 > 160;
			GameCore.beginFrame();
			UiPainter.drawAdvicePage(lines, (page + 1) + "/" + pages.length, scrollY, hasUp, hasDown, GameCore.getFrameCount());
			if (Graphics.isBackPressed() || Graphics.isLeftSoftKeyOrSelect())
				break;
			if (Graphics.isKeyPressed(1) && hasUp)
			{
				scrollY += 30;
			} else if (Graphics.isKeyPressed(16) && hasDown)
			{
				scrollY -= 30;
			} else if (Graphics.isKeyPressed(68))
			{
				// Mask 68 is left or right. Left steps back and wraps.
				page = (page + (Graphics.isKeyPressed(64) ? pages.length - 1 : 1)) % pages.length;
				lines = MathUtil.wrapText(pages[page], '|', 146, false, 0);
				scrollY = 50;
			}
			GameCore.endFrame();
		}
		Graphics.resetKeys();
	}

	/* ---------------- system menu (left soft key) ---------------- */

	/**
	 * helpTexts[0] puts the system menu on the left soft key (-6, mask 4096) and the role menu on
	 * the right one, and tipTexts[3] has saving in the left menu, so key 4096 opens this one.
	 */
	public static void openPauseMenu(Scene scene)
	{
		String[] items = { "Lưu trữ", "Tải trò chơi", "Settings", "Giúp đỡ", "Menu chính", "Thoát" };
		int index = 0;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			drawScene(scene);
			Graphics.drawIdleFrame();
			Graphics.drawDialog(null, items, index, true);
			Graphics.drawSoftKeyLabels("OK", "Quay trở lại");
			if (Graphics.isBackPressed())
				break;
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				Graphics.resetKeys();
				switch (index)
				{
					case 0:
						GameCore.showSaveMenu(true);
						break;
					case 1:
						if (GameCore.loadSavedGame())
						{
							logs.removeAllElements();
							return;
						}
						break;
					case 2:
						GameCore.runSettingsMenu();
						break;
					case 3:
						showHelp();
						break;
					case 4:
						// Returns to the title stage.
						GameCore.startStage(0, -1, -1, -1);
						return;
					default:
						GameCore.stopGame();
						return;
				}
				Graphics.resetKeys();
			} else if (Graphics.isKeyPressed(17))
			{
				index = moveSelection(index, items.length, true);
			}
			GameCore.endFrame();
		}
	}

	/* ---------------- role menu (right soft key) ---------------- */

	public static void openRoleMenu()
	{
		String[] items = { "Trạng thái", "Trang bị", "Hành lý", "Kỹ năng", "Trận chiến" };
		// Rebuilt from ownTeam on each opening.
		buildRoles();
		// The pages use the stage 4 and 5 images; releaseAllImages drops them on leaving.
		UiPainter.loadImages(false, 4);
		UiPainter.loadImages(false, 5);
		int index = 0;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			drawScene(GameCore.currentStage);
			Graphics.drawIdleFrame();
			Graphics.drawDialog(null, items, index, true);
			Graphics.drawSoftKeyLabels("OK", "Quay trở lại");
			if (Graphics.isBackPressed())
				break;
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				// The pages are laid out for the 176x208 design area.
				Graphics.centerOffset();
				switch (index)
				{
					case 0:
						showRoleStatus();
						break;
					case 1:
						changeEquipment();
						break;
					case 2:
						openBag();
						break;
					case 3:
						showSkills();
						break;
					default:
						chooseFighters();
						break;
				}
				Graphics.resetOffset();
				Graphics.resetKeys();
			} else if (Graphics.isKeyPressed(17))
			{
				index = moveSelection(index, items.length, true);
			}
			GameCore.endFrame();
		}
		UiPainter.releaseAllImages();
	}

	private static void buildRoles()
	{
		Party team = GameCore.ownTeam;
		heroes = new Hero[team.memberCount];
		Vector shown = new Vector();
		for (int i = 0; i < heroes.length; i++)
		{
			heroes[i] = (Hero) team.members[i];
			if (memberVisible || team.memberIds[i] != 3)
				shown.addElement(heroes[i]);
		}
		roles = new Hero[shown.size()];
		shown.copyInto(roles);
		// Back to the first role when the list got shorter.
		if (currentRole >= roles.length)
			currentRole = 0;
	}

	// Left/right steps through the roles, as the arrows of drawRankHeader show.
	private static boolean switchRole()
	{
		if (!Graphics.isKeyPressed(68) || roles.length < 2)
			return false;
		// Example with three roles: right from 2 gives 0, and left from 0 gives 2.
		currentRole = (currentRole + (Graphics.isKeyPressed(64) ? roles.length - 1 : 1)) % roles.length;
		return true;
	}

	private static boolean isLeaving()
	{
		return Graphics.isBackPressed();
	}

	private static void showRoleStatus()
	{
		Graphics.resetKeys();
		while (true)
		{
			Hero hero = roles[currentRole];
			GameCore.beginFrame();
			UiPainter.drawFrameWithTitle("Trạng thái", true, 0, false, false);
			UiPainter.drawCharacterPanel(hero, hero.getEquippedItems(), false);
			// Select leaves, as back does.
			if (isLeaving() || Graphics.isLeftSoftKeyOrSelect())
				return;
			switchRole();
			GameCore.endFrame();
		}
	}

	/**
	 * Equipment: pick one of the five slots (display order, Hero.equipSlotOrder), then a
	 * replacement from Hero.getUsableItems or "Không có" to take the piece off. Storage slot 0 holds
	 * kind 0 (weapon), 1 kind 1 (armour), 2 to 4 kind 2 (accessory) with flagB = slot - 2.
	 */
	private static void changeEquipment()
	{
		int slot = 0;
		int choice = -1;
		Item[] candidates = null;
		// Seven blank values, one per bonus, while "Không có" is marked.
		String[] empty = { "", "", "", "", "", "", "" };
		UiPainter.scrollTimer = 0;
		UiPainter.scrollOffset = 0;
		Graphics.resetKeys();
		while (true)
		{
			Hero hero = roles[currentRole];
			Item[] equipped = hero.getEquippedItems();
			int raw = Hero.equipSlotOrder[slot];
			GameCore.beginFrame();
			UiPainter.drawFrameWithTitle("Trang bị", true, 0, false, false);
			UiPainter.drawRankHeader(choice < 0);
			UiPainter.drawStatsPage(hero, true);
			// The icon column: row 0 is the set, rows 1 to 5 the slots, 15 pixels a row.
			UiPainter.drawAttIcon(9, 47, slot + 1);
			UiPainter.drawItemList(equipped, 29, 62, 15);
			if (choice < 0)
			{
				UiPainter.drawEquipSlot(equipped, slot, 90, 47, 81);
				UiPainter.scrollTimer++;
				if (isLeaving())
					return;
				if (Graphics.isLeftSoftKeyOrSelect())
				{
					// Slot 3 asks for kind 2 with flagB 1; slot 0 asks for kind 0.
					candidates = hero.getUsableItems(raw < 2 ? raw : 2, raw - 2);
					choice = 0;
				} else if (Graphics.isKeyPressed(17))
				{
					slot = moveSelection(slot, 5, true);
					UiPainter.scrollTimer = 0;
					UiPainter.scrollOffset = 0;
				} else if (switchRole())
				{
					UiPainter.scrollTimer = 0;
					UiPainter.scrollOffset = 0;
				}
			} else
			{
				// drawDialogLines shows four options; the values are the choice's seven bonuses
				// (Item.toStatArray), next to the current figures of drawStatsPage.
				int top = choice / 4 * 4;
				String[] options = new String[4];
				// Option 0 is "Không có" and option k is candidates[k - 1], so the list has
				// candidates.length + 1 entries. With five candidates, the second page holds
				// options 4 and 5 only.
				for (int k = 0; k < 4 && top + k <= candidates.length; k++)
					options[k] = top + k == 0 ? "Không có" : candidates[top + k - 1].name;
				String[] values = empty;
				if (choice > 0)
				{
					int[] stats = Item.toStatArray(candidates[choice - 1]);
					values = new String[stats.length];
					for (int k = 0; k < stats.length; k++)
						values[k] = Integer.toString(stats[k]);
				}
				UiPainter.drawDialogLines(roles, currentRole, candidates, choice, options, choice - top, values, false, false);
				if (isLeaving())
				{
					// Back from the list returns to slot choice instead of leaving.
					choice = -1;
				} else if (Graphics.isLeftSoftKeyOrSelect())
				{
					// Uses the raw storage slot, not the display order.
					Item current = getEquipped(hero, raw);
					if (choice > 0)
						hero.replaceEquip(raw, current, candidates[choice - 1]);
					else if (current != null)
						hero.replaceEquip(raw, current, null);
					choice = -1;
				} else if (Graphics.isKeyPressed(17))
				{
					choice = moveSelection(choice, candidates.length + 1, true);
				}
			}
			GameCore.endFrame();
		}
	}

	/**
	 * Bag: items (bank 1) and equipment (bank 0, materials included) on two tabs. Select on an
	 * item asks for a role and uses it there.
	 */
	private static void openBag()
	{
		int tab = 0;
		int index = 0;
		boolean reload = true;
		Graphics.resetKeys();
		while (true)
		{
			if (reload)
			{
				if (tab == 0)
					bagEntries = GameCore.ownTeam.findItemsBy(null, null);
				else
					bagEntries = GameCore.ownTeam.findEquips(equipKinds, -1);
				// An empty list keeps index 0.
				index = Math.max(0, Math.min(index, bagEntries.length - 1));
				reload = false;
			}
			// Example: index 7 is on page 1, rows 5 to 9.
			int page = index / itemsPerPage;
			pageItems = new Item[itemsPerPage];
			pageItemCounts = new String[itemsPerPage];
			for (int k = 0; k < itemsPerPage && page * itemsPerPage + k < bagEntries.length; k++)
			{
				pageItems[k] = bagEntries[page * itemsPerPage + k];
				// The shown count is the item's baseValue.
				pageItemCounts[k] = Integer.toString(pageItems[k].baseValue);
			}
			String[] desc = null;
			if (bagEntries.length > 0)
				desc = MathUtil.wrapText(bagEntries[index].description, '|', 166, false, 0);
			GameCore.beginFrame();
			UiPainter.drawItemSlots(tab, index, page, desc, null, null, 0, false, tab == 0);
			if (isLeaving())
				return;
			if (Graphics.isKeyPressed(68))
			{
				// Changing tab starts at the first entry and reloads.
				tab = 1 - tab;
				index = 0;
				reload = true;
			} else if (Graphics.isKeyPressed(17) && bagEntries.length > 0)
			{
				index = moveSelection(index, bagEntries.length, true);
			} else if (Graphics.isLeftSoftKeyOrSelect() && tab == 0 && bagEntries.length > 0)
			{
				useBagItem(bagEntries[index]);
				// Reloaded, since the used item's count or entry may have gone.
				reload = true;
			}
			GameCore.endFrame();
		}
	}

	/**
	 * Uses a bank-1 item on a role outside battle through the battle's own item code
	 * (chooseActionType / applyItem). Heal (8), hp2 (16) and cure (512) items work here.
	 */
	private static void useBagItem(Item item)
	{
		String[] names = new String[roles.length];
		for (int i = 0; i < names.length; i++)
			names[i] = roles[i].name;
		// showChoice has no cancel, so a role must be picked.
		Hero hero = roles[showChoice(item.name, names, false)];
		if (!hero.canUseItem(item, 1))
		{
			showMessage(hero.lastMessage, 3, 20, true, false);
			return;
		}
		hero.chooseActionType(item);
		// Other item types are refused before anything is spent.
		if (hero.actionType != 8 && hero.actionType != 16 && hero.actionType != 512)
		{
			showMessage("Không thể sử dụng", 3, 20, true, false);
			return;
		}
		BattleController.moveCounter = 0;
		hero.applyItem(hero, item);
		// applyItem leaves these gains in damageDealt: the hp share (added by applyResult in
		// battle) and, for 16, the hp2 share, added as case 8 does.
		if (item.typeCode != 0 || item.durability != 0)
			hero.hp += hero.damageDealt;
		else if (hero.actionType == 16)
			hero.hp2 += hero.damageDealt;
		// One is removed per use, after the effect.
		GameCore.ownTeam.removeItem(item.id, 1);
		showMessage("Sử dụng" + item.name, 3, 20, true, false);
	}

	private static void showSkills()
	{
		int index = 0;
		Item[] skills = null;
		skillListTop = 0;
		Graphics.resetKeys();
		while (true)
		{
			Hero hero = roles[currentRole];
			// Fetched again after a role switch.
			if (skills == null)
				skills = hero.getSkills();
			Item[] page = pageOf(skills, skillListTop, 3);
			String[] desc = { "" };
			if (skills.length > 0)
				desc = MathUtil.wrapText(skills[index].description, '|', 166, false, 0);
			GameCore.beginFrame();
			UiPainter.drawSkillDetail(roles, currentRole, index - skillListTop, namesOf(page), desc, null, null, skills.length, index, page);
			if (isLeaving() || Graphics.isLeftSoftKeyOrSelect())
				return;
			if (switchRole())
			{
				skills = null;
				index = 0;
				skillListTop = 0;
			} else if (Graphics.isKeyPressed(17) && skills.length > 0)
			{
				index = moveSelection(index, skills.length, true);
				skillListTop = listTop(index, skillListTop, 3);
			}
			GameCore.endFrame();
		}
	}

	private static Item[] pageOf(Item[] all, int top, int rows)
	{
		// Empty when top is past the end.
		Item[] page = new Item[Math.max(0, Math.min(rows, all.length - top))];
		MathUtil.copyArray(all, top, page, 0, page.length);
		return page;
	}

	private static String[] namesOf(Item[] items)
	{
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++)
			names[i] = items[i].name;
		return names;
	}

	// keeps index within the visible rows
	private static int listTop(int index, int top, int rows)
	{
		if (index < top)
			return index;
		// Example: index 5 with top 0 and 3 rows gives 3, putting index on the last row.
		if (index >= top + rows)
			return index - rows + 1;
		return top;
	}

	/**
	 * Battle lineup: select switches a role between fighting ("Chiến tranh", Hero.playable) and
	 * staying with the group; a battle takes one to three fighters.
	 */
	private static void chooseFighters()
	{
		int index = 0;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			UiPainter.drawFrameWithTitle("Trận chiến", true, 0, false, false);
			UiPainter.drawBattleList(roles, index);
			if (isLeaving())
				return;
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				int fighters = 0;
				for (int i = 0; i < roles.length; i++)
					if (roles[i].playable)
						fighters++;
				// Keeps one to three fighters: leaving the lineup needs another fighter, and
				// joining needs fewer than three.
				if (roles[index].playable ? fighters > 1 : fighters < 3)
					roles[index].playable = !roles[index].playable;
			} else if (Graphics.isKeyPressed(17))
			{
				index = moveSelection(index, roles.length, true);
			}
			GameCore.endFrame();
		}
	}

	/* ---------------- map keys 7, 3 and 1 ---------------- */

	public static void addLog(String text)
	{
		logs.addElement(text);
	}

	public static void removeLog(String text)
	{
		// Removes the first equal entry only.
		logs.removeElement(text);
	}

	/**
	 * Mission log (key 7; Scene loads the stage 2 images and centres the area): tab 0 is the
	 * current mission and the log, tab 1 the mission list with descriptions.
	 */
	public static void showMissionLog()
	{
		Vector all = new Vector();
		String[] mission = MathUtil.wrapText(GameCore.currentMission, '|', 150, false, 0);
		for (int i = 0; i < mission.length; i++)
			all.addElement(mission[i]);
		for (int i = 0; i < logs.size(); i++)
		{
			String[] lines = MathUtil.wrapText((String) logs.elementAt(i), '|', 150, false, 0);
			for (int k = 0; k < lines.length; k++)
				all.addElement(lines[k]);
		}
		int tab = 0;
		int index = 0;
		int top = 0;
		Graphics.resetKeys();
		while (true)
		{
			// The paper frame holds seven lines.
			String[] shown = new String[Math.min(7, all.size() - top)];
			for (int i = 0; i < shown.length; i++)
				shown[i] = (String) all.elementAt(top + i);
			// The description follows index on both tabs.
			String[] details = MathUtil.wrapText(GameCore.missionDescriptions[index], '|', 155, false, 0);
			GameCore.beginFrame();
			UiPainter.drawMissionPage(tab, index, shown, GameCore.missionTitles, details, "");
			if (isLeaving() || Graphics.isLeftSoftKeyOrSelect())
				return;
			if (Graphics.isKeyPressed(68))
			{
				tab = 1 - tab;
			} else if (Graphics.isKeyPressed(17))
			{
				if (tab == 1)
					index = moveSelection(index, GameCore.missionTitles.length, true);
				else
					top = moveSelection(top, Math.max(1, all.size() - 6), false);
			}
			GameCore.endFrame();
		}
	}

	public static void updateUnlockedStories(Hero leader)
	{
		for (int i = 0; i < GameCore.rewardThresholds.length; i++)
			if (unlockedFlags[i] == 0 && leader.level >= GameCore.rewardThresholds[i])
				unlockedFlags[i] = 1;
		key3Count = countNewStories();
	}

	private static int countNewStories()
	{
		int count = 0;
		for (int i = 0; i < unlockedFlags.length; i++)
			if (unlockedFlags[i] == 1)
				count++;
		return count;
	}

	// Stories and tips (key 3): every unlocked entry, opening at the first new one.
	public static void showStories()
	{
		Vector found = new Vector();
		int start = -1;
		for (int i = 0; i < unlockedFlags.length; i++)
		{
			if (unlockedFlags[i] > 0)
			{
				if (start < 0 && unlockedFlags[i] == 1)
					start = found.size();
				found.addElement(new Integer(i));
			}
		}
		if (found.size() == 0)
		{
			showMessage("Không có", 3, 15, true, false);
			Graphics.resetKeys();
			return;
		}
		// The reader opens on its first page, so the list starts at the first new entry.
		start = Math.max(start, 0);
		String[] pages = new String[found.size()];
		int[] ids = new int[pages.length];
		for (int i = 0; i < pages.length; i++)
		{
			// Rotation: ids 2, 5 and 9 with start 1 give pages 5, 9, 2.
			int id = ((Integer) found.elementAt((start + i) % pages.length)).intValue();
			ids[i] = id;
			pages[i] = id < GameCore.tutorialTexts.length ? GameCore.tutorialTexts[id] : GameCore.helpTexts[id - GameCore.tutorialTexts.length];
		}
		Graphics.centerOffset();
		UiPainter.loadImages(false, 2);
		readPages(pages, ids);
		UiPainter.releaseImages(2);
		Graphics.resetOffset();
		// Recounted because the reader marked pages read.
		key3Count = countNewStories();
	}

	/**
	 * Skill upgrade (key 1). A skill can be raised when Hero.checkRequirements allows it; the
	 * raised form is the skill row whose maxInt names it, which Hero.addRelation swaps in place.
	 */
	public static void runSkillUpgrade()
	{
		buildRoles();
		Graphics.centerOffset();
		// Stage 10 images for the skill list.
		UiPainter.loadImages(false, 10);
		int index = 0;
		Item[] skills = null;
		boolean[] upgradable = null;
		skillListTop = 0;
		Graphics.resetKeys();
		while (true)
		{
			Hero hero = roles[currentRole];
			if (skills == null)
			{
				skills = hero.getInventoryItems();
				// One flag per skill, in the same order.
				upgradable = hero.checkRequirements(skills, hero);
			}
			Item[] page = pageOf(skills, skillListTop, 4);
			String[] desc = { "" };
			if (skills.length > 0)
				desc = MathUtil.wrapText(skills[index].description, '|', 166, false, 0);
			GameCore.beginFrame();
			UiPainter.drawSkillList(roles, currentRole, index - skillListTop, namesOf(page), desc, upgradable, skills.length, index, page);
			if (isLeaving())
				break;
			if (switchRole())
			{
				skills = null;
				index = 0;
				skillListTop = 0;
			} else if (Graphics.isKeyPressed(17) && skills.length > 0)
			{
				index = moveSelection(index, skills.length, true);
				skillListTop = listTop(index, skillListTop, 4);
			} else if (Graphics.isLeftSoftKeyOrSelect() && skills.length > 0)
			{
				// Needs both the requirement and a raised form in bank 2.
				Item next = upgradable[index] ? findUpgrade(skills[index]) : null;
				if (next == null)
				{
					showMessage("Chưa đủ điều kiện", 3, 15, true, false);
				} else if (confirmUpgrade(skills[index], next))
				{
					showMessage(hero.addRelation(next.id), 3, 20, true, false);
					// The badge count may have dropped.
					updateKeyBadges();
					// Fetched again, since addRelation swapped the skill.
					skills = null;
				}
				Graphics.resetKeys();
			}
			GameCore.endFrame();
		}
		UiPainter.releaseAllImages();
		Graphics.resetOffset();
		Graphics.resetKeys();
	}

	private static Item findUpgrade(Item skill)
	{
		for (int i = 0; i < DataTables.bank2Shorts.length; i++)
		{
			// A linear scan loading every bank 2 entry; the first match wins.
			Item entry = DataTables.loadEntry(2, i);
			if (entry.maxInt == skill.id)
				return entry;
		}
		return null;
	}

	private static boolean confirmUpgrade(Item skill, Item next)
	{
		String[] lines = { skill.name, ">> " + next.name };
		String[] desc = MathUtil.wrapText(next.description, '|', 166, false, 0);
		boolean yes;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			UiPainter.drawConfirmPanel(lines, desc);
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				yes = true;
				break;
			}
			if (isLeaving())
			{
				yes = false;
				break;
			}
			GameCore.endFrame();
		}
		Graphics.resetKeys();
		return yes;
	}

	/**
	 * Recounts the key badges drawn by Scene.drawSkillButtons: key 1 counts skills ready to be
	 * raised, key 3 new stories. Op 0x1C hides both for its caption; the next count shows them
	 * again.
	 */
	public static void updateKeyBadges()
	{
		if (key1Icon == null)
		{
			// Created once. The key 3 badge sits 18 pixels from the right edge.
			key1Icon = newBadge("/a_key1", 18);
			key3Icon = newBadge("/a_key3", Graphics.getCanvasWidth() - 18);
		}
		key1Count = 0;
		for (int i = 0; i < GameCore.ownTeam.memberCount; i++)
		{
			Hero hero = (Hero) GameCore.ownTeam.members[i];
			// Counts every member of ownTeam, mate 3 included even while the menus hide it.
			boolean[] ready = hero.checkRequirements(hero.getInventoryItems(), hero);
			for (int k = 0; k < ready.length; k++)
				if (ready[k])
					key1Count++;
		}
		key3Count = countNewStories();
		key1Enabled = true;
		key3Enabled = true;
	}

	// Badge above its "1Key" / "3Key" label; the frame anchor is the bottom centre.
	private static Actor newBadge(String path, int x)
	{
		Actor icon = new Actor(path, 0, true);
		icon.posX = x;
		icon.posY = 58;
		icon.setAction(0, true);
		icon.loop = true;
		return icon;
	}

	/* ---------------- map events ---------------- */

	/**
	 * Op 0x43. kind 0 is the item shop (bank 1), 1 the equipment shop (bank 0), both stocked from
	 * GameCore.skillGroups[stock]; 2 is the forge.
	 */
	public static void playEvent(int kind, int stock)
	{
		switch (kind)
		{
			case 0:
				runShop(1, GameCore.skillGroups[stock]);
				break;
			case 1:
				runShop(0, GameCore.skillGroups[stock]);
				break;
			case 2:
				runForge();
				break;
			default:
				// Other kinds do nothing.
				break;
		}
	}

	private static void runShop(int bank, short[] stock)
	{
		UiPainter.loadDefaultImages();
		while (true)
		{
			// Mode 2 leaves; 0 buys and 1 sells.
			int mode = showChoice("Store", new String[] { "Mua", "Bán", "Quay trở lại" }, true);
			if (mode == 2)
				break;
			Graphics.centerOffset();
			tradeList(bank, stock, mode == 0);
			Graphics.resetOffset();
		}
		UiPainter.releaseAllImages();
	}

	// Buying lists the stock at basePower, selling what the party holds at price.
	private static void tradeList(int bank, short[] stock, boolean buying)
	{
		int index = 0;
		Item[] entries = null;
		Graphics.resetKeys();
		while (true)
		{
			if (entries == null)
			{
				if (buying)
				{
					entries = new Item[stock.length];
					for (int i = 0; i < entries.length; i++)
						entries[i] = DataTables.loadEntry(bank, stock[i]);
				} else if (bank == 0)
				{
					entries = GameCore.ownTeam.findEquips(equipKinds, -1);
				} else
				{
					entries = GameCore.ownTeam.findItemsBy(null, null);
				}
				// An empty list goes back to the store menu.
				if (entries.length == 0)
				{
					showMessage("Không có", 3, 15, true, false);
					return;
				}
				// Keeps the cursor inside a list that got shorter after a sale.
				index = Math.min(index, entries.length - 1);
			}
			int top = index / 4 * 4;
			String[] names = new String[4];
			String[] prices = new String[4];
			for (int k = 0; k < 4 && top + k < entries.length; k++)
			{
				names[k] = entries[top + k].name;
				prices[k] = Integer.toString(buying ? entries[top + k].basePower : entries[top + k].price);
			}
			String[] desc = MathUtil.wrapText(entries[index].description, '|', 170, false, 0);
			GameCore.beginFrame();
			UiPainter.drawStorePage(names, prices, desc, index - top, top > 0, top + 4 < entries.length);
			if (isLeaving())
				return;
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				// A completed trade reloads the list.
				if (trade(entries[index], bank, buying))
					entries = null;
				Graphics.resetKeys();
			} else if (Graphics.isKeyPressed(17))
			{
				index = moveSelection(index, entries.length, true);
			}
			GameCore.endFrame();
		}
	}

	// The count dialog over the store page; Party.useItem / useItemDirect do the trade.
	private static boolean trade(Item item, int bank, boolean buying)
	{
		int price = buying ? item.basePower : item.price;
		// Selling is capped by the held count, buying by the room left, at most 99.
		int max = item.baseValue;
		if (buying)
			max = Math.min(99, GameCore.ownTeam.getRemaining(item.id, bank == 0 ? 0 : 1));
		// Nothing to trade.
		if (max < 1)
			return false;
		int count = 1;
		Graphics.resetKeys();
		while (true)
		{
			GameCore.beginFrame();
			UiPainter.drawCountPrice(item.name, price, count, max, false);
			if (isLeaving())
				return false;
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				Graphics.resetKeys();
				// The last argument is 1 to buy and 0 to sell.
				if (bank == 0)
					return GameCore.ownTeam.useItem(item, count, buying ? 1 : 0);
				return GameCore.ownTeam.useItemDirect(item, count, buying ? 1 : 0);
			}
			// Up raises the count and down lowers it, within 1 to max.
			if (Graphics.isKeyPressed(1))
				count = Math.min(count + 1, max);
			else if (Graphics.isKeyPressed(16))
				count = Math.max(count - 1, 1);
			GameCore.endFrame();
		}
	}

	/**
	 * Forge: a GameCore.itemRecipes row {equipment, fire stone 63, material, result} turns the
	 * equipment into the result, taking one of each (all bank-0 ids). Only rows whose equipment
	 * the party has are listed.
	 */
	private static void runForge()
	{
		UiPainter.loadDefaultImages();
		Graphics.centerOffset();
		int index = 0;
		Graphics.resetKeys();
		while (true)
		{
			Vector rows = new Vector();
			// Rebuilt every frame so the list follows what the party now owns.
			for (int i = 0; i < GameCore.itemRecipes.length; i++)
				if (ownedCount(GameCore.itemRecipes[i][0]) > 0)
					rows.addElement(GameCore.itemRecipes[i]);
			if (rows.size() == 0)
			{
				showMessage("Không có thiết bị", 3, 20, true, false);
				break;
			}
			index = Math.min(index, rows.size() - 1);
			int top = index / 4 * 4;
			String[] names = new String[4];
			String[] prices = { "", "", "", "" };
			for (int k = 0; k < 4 && top + k < rows.size(); k++)
				names[k] = DataTables.bank0Strings[((short[]) rows.elementAt(top + k))[3]][0];
			short[] recipe = (short[]) rows.elementAt(index);
			String[] desc = MathUtil.wrapText("Cần: " + DataTables.bank0Strings[recipe[0]][0] + ", " + DataTables.bank0Strings[recipe[1]][0] + ", " + DataTables.bank0Strings[recipe[2]][0], '|', 170, false, 0);
			GameCore.beginFrame();
			UiPainter.drawStorePage(names, prices, desc, index - top, top > 0, top + 4 < rows.size());
			if (isLeaving())
				break;
			if (Graphics.isLeftSoftKeyOrSelect())
			{
				// The equipment itself is known to be owned, since only owned rows are listed.
				if (ownedCount(recipe[1]) < 1 || ownedCount(recipe[2]) < 1)
				{
					showMessage("Thiếu vật liệu", 3, 20, true, false);
				} else
				{
					GameCore.ownTeam.consumeEquip(recipe[0], 1);
					GameCore.ownTeam.consumeEquip(recipe[1], 1);
					GameCore.ownTeam.consumeEquip(recipe[2], 1);
					// Added as variant 0.
					GameCore.ownTeam.addEquip(recipe[3], (short) 0, 1);
					showMessage("Nhận" + DataTables.bank0Strings[recipe[3]][0], 3, 20, true, false);
				}
				Graphics.resetKeys();
			} else if (Graphics.isKeyPressed(17))
			{
				index = moveSelection(index, rows.size(), true);
			}
			GameCore.endFrame();
		}
		Graphics.resetOffset();
		UiPainter.releaseAllImages();
		Graphics.resetKeys();
	}

	// Held plus worn copies, counted as op 0x33 does.
	private static int ownedCount(int id)
	{
		int count = GameCore.ownTeam.getCount(0, id);
		for (int i = 0; i < GameCore.ownTeam.memberCount; i++)
		{
			Item[] worn = ((Hero) GameCore.ownTeam.members[i]).getEquippedItems();
			for (int k = 0; k < worn.length; k++)
				if (worn[k] != null && worn[k].id == id)
					count++;
		}
		return count;
	}

	// Op 0x69: the party's levels and money; true waits for a key, false shows it for 30 frames.
	public static void showSummary(boolean waitKey)
	{
		Party team = GameCore.ownTeam;
		String[] lines = new String[team.memberCount + 1];
		for (int i = 0; i < team.memberCount; i++)
			lines[i] = team.members[i].name + " " + team.members[i].level + "Cấp";
		lines[team.memberCount] = "Tiền: " + team.money;
		Graphics.resetKeys();
		// With waitKey, the loop runs until a key; otherwise it runs 30 frames.
		for (int frame = 0; waitKey || frame < 30; frame++)
		{
			GameCore.beginFrame();
			drawScene(GameCore.currentStage);
			Graphics.drawDialog(null, lines, -1, true);
			if (waitKey && Graphics.isActionPressed())
				break;
			GameCore.endFrame();
		}
		Graphics.resetKeys();
	}

	/* ---------------- party around battles ---------------- */

	public static void setLeader(Hero leader)
	{
		// heroes and roles are then the same array.
		heroes = new Hero[] { leader };
		roles = heroes;
		currentRole = 0;
	}

	/**
	 * Before a battle: ownTeam keeps only its fighters (playable and active members, at most three,
	 * else the first member), since the battle places one to three units (slotOffsets3).
	 */
	public static void swapPartyForSelect()
	{
		Party team = GameCore.ownTeam;
		// Must pair with restoreParty. A second swap before it would save the fighters as the
		// party.
		savedMembers = team.members;
		savedCount = team.memberCount;
		savedActive = team.activeCount;
		// Sized like the full array, so members.length stays the same.
		Hero[] fighters = new Hero[savedMembers.length];
		int count = 0;
		for (int i = 0; i < savedCount && count < 3; i++)
		{
			Hero hero = (Hero) savedMembers[i];
			if (hero.playable && hero.active)
				fighters[count++] = hero;
		}
		if (count == 0)
			fighters[count++] = (Hero) savedMembers[0];
		team.members = fighters;
		team.memberCount = count;
		team.activeCount = count;
	}

	public static void restoreParty()
	{
		Party team = GameCore.ownTeam;
		team.members = savedMembers;
		team.memberCount = savedCount;
		team.activeCount = savedActive;
	}

	// The piece in storage slot rawSlot (no equipSlotOrder mapping), with its stored variant.
	public static Item getEquipped(Hero hero, int rawSlot)
	{
		if (hero.equipIds[rawSlot] == -1)
			return null;
		Item item = DataTables.loadEntry(0, hero.equipIds[rawSlot]);
		// The stored variant goes into equipKind.
		item.equipKind = (byte) hero.equipCounts[rawSlot];
		return item;
	}

	/* ---------------- SMS purchases ---------------- */

	/**
	 * Shows the offer for a GameCore.applyReward code and asks the SMS billing service; only a paid
	 * answer grants the reward. A "no" or an unpaid answer returns false.
	 */
	public static boolean offerPurchase(int code)
	{
		String offer;
		switch (code)
		{
			case 2:
				offer = "Nhận 7000 tiền";
				break;
			case 3:
				offer = "Mở kỹ năng bay";
				break;
			case 6:
				offer = "Nhận 4000 tiền";
				break;
			case 7:
				offer = "Mở giới hạn cấp độ";
				break;
			case 8:
				offer = "Mở kỹ năng trộm đồ";
				break;
			case 9:
				offer = "Hồi sinh toàn đội";
				break;
			default:
				offer = "";
				break;
		}
		// An unknown code shows an empty offer.
		if (!confirm(offer + "|(Tin nhắn SMS)？"))
			return false;
		if (!SmsBilling.requestPayment(code))
		{
			showMessage("Thanh toán không thành công", 3, 20, true, true);
			return false;
		}
		// The reward is granted only after a paid answer.
		GameCore.applyReward(code, 0);
		return true;
	}

	public static boolean tryUnlock(int code)
	{
		return offerPurchase(code);
	}

	public static boolean confirmAction(int code)
	{
		return offerPurchase(code);
	}

	public static void showNotice(int code)
	{
		offerPurchase(code);
	}

	private GameMenu() {}
}
