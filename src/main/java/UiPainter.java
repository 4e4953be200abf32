/*
 * Draws the game's menu screens and battle status overlay, using static image fields that must be
 * loaded before the screens that read them. loadImages fills a stage-specific group of fields and
 * releaseImages clears one; loadAllImages and unloadAllImages do the same for the battle images.
 * Each draw method reads those fields together with shared state in GameMenu, GameCore and
 * BattleController, and passes fixed coordinates to Graphics. Most menu screens first call
 * drawFrameWithTitle for the background and border, then draw panels, text and number strips on
 * top. Apart from drawMoveSigns, draw methods use their images without a null check, so a screen
 * drawn before its stage group is loaded fails.
 */
import javax.microedition.lcdui.Image;

public class UiPainter
{
	/**
	 * Strip of 11x11 icons: callers select an icon with source x = item.slot * 11. Only stages 4
	 * and 10 of loadImages load it.
	 */
	private static Image itemIconImage;
	//UI图片
	private static Image bigNumberImage;
	/**
	 * Digit strip used by drawNumberBar and drawNumberBarPlain with the columnWidths table. It is
	 * loaded by stage 4 and by loadAllImages.
	 */
	private static Image smallNumberImage;
	/**
	 * Drawn as is or mirrored through Graphics.getAnchor(true, false), so one image serves as both
	 * the left and the right arrow. Stages 0, 2, 4, 6 and 10 load it; releaseImages 0, 1 and 2 all
	 * clear it.
	 */
	public static Image horMoveSignImage;
	private static Image verMoveSignImage;
	private static Image moneySignImage;

	//角
	public static Image corner1Image;
	public static Image placeholderImage;
	private static Image corner2Image;
	public static Image bgImage;
	// 属性图片
	private static Image attNameImage;
	private static Image attNameImage2;
	/**
	 * Holds four portraits side by side: drawCharacterPanel takes a quarter of its width per
	 * portrait, and drawSkillDetail assumes 42-pixel columns.
	 */
	private static Image bigHeadImage;
	private static Image scrollBarImage;
	/**
	 * Split into three equal horizontal bands (top, repeated middle, bottom) that drawTiledFrame
	 * stacks to build a frame of any height.
	 */
	public static Image sliderImage;
	public static Image confirmImage;
	//牌子相关图片
	public static Image paperImage;
	public static Image paperShadowImage;
	public static Image blueBallImage;
	//套装
	private static Image taozhuangBackImage;
	/**
	 * Five equal-width set-piece pictures side by side; taozhuangBackImage has the same layout and
	 * is drawn for pieces not owned.
	 */
	private static Image taozhuangImage;
	private static Image plusImage;
	//属性图标
	private static Image attIconImage;
	private static Image attIconSelImage;
	//小角
	public static Image smallCorner1Image;
	public static Image smallCorner2Image;
	//面板
	public static Image panelImage;
	//属性条
	public static final int[] hpGaugeColors = new int[]{0xFFC23E, 0xF16600, 0xAC510A};
	public static final int[] mpGaugeColors = new int[]{0xA0E0FA, 0x00C4FA, 0x0087BC};
	public static final int[] rageGaugeColors = new int[]{0xCFA8ED, 0x9755ED, 0x6B3E9C};
	public static final int[] expGaugeColors = new int[]{0xFFFFFF, 0x9E9E9E, 0x636363};
	private static Image[] smallHeadImages;
	/**
	 * Source strip for drawStatBars: 82x15 frames start at source y 3, 21 and 39, and the 3-pixel
	 * fill rows sit at source y 0, 18 and 36.
	 */
	private static Image barImage;
	private static Image barNumberImage;
	//战斗UI
	private static Image batBigNumImage;
	private static Image batSmallNumImage;
	private static Image attDefBuffIcon;
	//列宽
	public static final int[] columnWidths = {4, 5, 4};
	public static final int[] digitWidths = {6, 7, 5};
	//头像相关图片
	private static Image[] roleHeadImages;
	//滚动偏移
	public static int scrollOffset = 0;
	public static int scrollTimer = 0;
	private static int lastIndex = -1;
	private static int fontSize = 12;
	private static String pendingText = null;
	private static int frameCounter = 0;


	/**
	 * 加载指定阶段的UI图片资源。
	 */
	public static void loadImages(boolean isBattle, int stage) {
		// Each case only assigns fields and may load fonts, so loading a stage again replaces its
		// images. Stages not listed here, such as 1 and 7, load nothing. Stages overlap, and a
		// screen can need more than one group: drawSetPieces needs stage 5 plus attIconImage from
		// stage 4 or 6.
		switch (stage) {
			case 0:
				smallCorner1Image = MathUtil.loadImage("/ui_smallUIJiao1.png");
				smallCorner2Image = MathUtil.loadImage("/ui_smallUIJiao2.png");
				horMoveSignImage = MathUtil.loadImage("/ui_horMoveSign.png");
				break;
			case 2:
				Graphics.loadFont(0);
				corner1Image = MathUtil.loadImage("/ui_jiao1.png");
				corner2Image = MathUtil.loadImage("/ui_jiao2.png");
				verMoveSignImage = MathUtil.loadImage("/ui_verMoveSign.png");
				horMoveSignImage = MathUtil.loadImage("/ui_horMoveSign.png");
				bgImage = MathUtil.loadImage("/ui_bg1.png");
				sliderImage = MathUtil.loadImage("/ui_zhitiao.png");
				scrollBarImage = MathUtil.loadImage("/ui_scrollBar.png");
				confirmImage = MathUtil.loadImage("/ui_confirm.png");
				moneySignImage = MathUtil.loadImage("/ui_moneysign.png");
				bigNumberImage = MathUtil.loadImage("/ui_bignumber.png");
				break;
			case 3:
				Graphics.loadFont(0);
				paperImage = MathUtil.loadImage("/ui_paizi.png");
				paperShadowImage = MathUtil.loadImage("/ui_paiziShadow.png");
				blueBallImage = MathUtil.loadImage("/ui_blueball.png");
				break;
			case 4:
				corner1Image = MathUtil.loadImage("/ui_jiao1.png");
				corner2Image = MathUtil.loadImage("/ui_jiao2.png");
				verMoveSignImage = MathUtil.loadImage("/ui_verMoveSign.png");
				horMoveSignImage = MathUtil.loadImage("/ui_horMoveSign.png");
				attIconImage = MathUtil.loadImage("/ui_atticon.png");
				moneySignImage = MathUtil.loadImage("/ui_moneysign.png");
				bigNumberImage = MathUtil.loadImage("/ui_bignumber.png");
				smallNumberImage = MathUtil.loadImage("/ui_smallnumber.png");
				itemIconImage = MathUtil.loadImage("/ui_itemicon.png");
				bgImage = MathUtil.loadImage("/ui_bg1.png");
				bigHeadImage = MathUtil.loadImage("/ui_bigHead.png");
				scrollBarImage = MathUtil.loadImage("/ui_scrollBar.png");
				attNameImage = MathUtil.loadImage("/ui_attnamestr.png");
				attNameImage2 = MathUtil.loadImage("/ui_attnamestr_2.png");
				Graphics.loadFont(1);
				break;
			case 5:
				attIconSelImage = MathUtil.loadImage("/ui_atticon_sel.png");
				taozhuangBackImage = MathUtil.loadImage("/ui_taozhuangback.png");
				taozhuangImage = MathUtil.loadImage("/ui_taozhuang.png");
				smallCorner1Image = MathUtil.loadImage("/ui_smallUIJiao1.png");
				smallCorner2Image = MathUtil.loadImage("/ui_smallUIJiao2.png");
				break;
			case 6:
				Graphics.loadFont(0);
				bgImage = MathUtil.loadImage("/ui_bg1.png");
				corner1Image = MathUtil.loadImage("/ui_jiao1.png");
				corner2Image = MathUtil.loadImage("/ui_jiao2.png");
				verMoveSignImage = MathUtil.loadImage("/ui_verMoveSign.png");
				horMoveSignImage = MathUtil.loadImage("/ui_horMoveSign.png");
				attIconImage = MathUtil.loadImage("/ui_atticon.png");
				moneySignImage = MathUtil.loadImage("/ui_moneysign.png");
				bigNumberImage = MathUtil.loadImage("/ui_bignumber.png");
				break;
			case 8:
				sliderImage = MathUtil.loadImage("/ui_zhitiao.png");
				confirmImage = MathUtil.loadImage("/ui_confirm.png");
				break;
			case 9:
				Graphics.loadFont(0);
				bgImage = MathUtil.loadImage("/ui_bg1.png");
				corner1Image = MathUtil.loadImage("/ui_jiao1.png");
				corner2Image = MathUtil.loadImage("/ui_jiao2.png");
				verMoveSignImage = MathUtil.loadImage("/ui_verMoveSign.png");
				moneySignImage = MathUtil.loadImage("/ui_moneysign.png");
				bigNumberImage = MathUtil.loadImage("/ui_bignumber.png");
				break;
			case 10:
				corner1Image = MathUtil.loadImage("/ui_jiao1.png");
				corner2Image = MathUtil.loadImage("/ui_jiao2.png");
				horMoveSignImage = MathUtil.loadImage("/ui_horMoveSign.png");
				moneySignImage = MathUtil.loadImage("/ui_moneysign.png");
				bigNumberImage = MathUtil.loadImage("/ui_bignumber.png");
				Graphics.loadFont(0);
				itemIconImage = MathUtil.loadImage("/ui_itemicon.png");
				bgImage = MathUtil.loadImage("/ui_bg1.png");
				scrollBarImage = MathUtil.loadImage("/ui_scrollBar.png");
				plusImage = MathUtil.loadImage("/ui_jiahao.png");
				break;
			default:
				break;
		}
	}

	/**
	 * 释放指定阶段的UI图片资源。
	 */
	public static void releaseImages(int stage) {
		// Only stages 0, 1 and 2 release anything. Stage 0 clears exactly what loadImages(0) set.
		// Stage 2 clears what loadImages(2) set, which includes confirmImage, and also releases
		// font 0.
		switch (stage) {
			case 0:
				horMoveSignImage = smallCorner1Image = smallCorner2Image = null;
				break;
			case 1:
				Graphics.getInstance().releaseFont(0);
				// Stage 1 is the full release: it clears every image loaded by stages 2 to 6, 9
				// and 10, and both bitmap fonts. confirmImage and plusImage are not cleared here,
				// so they stay loaded until releaseImages(2) or reassignment.
				corner1Image = corner2Image = verMoveSignImage = horMoveSignImage = moneySignImage = itemIconImage = bgImage = bigHeadImage = scrollBarImage = sliderImage = attNameImage2 = paperImage = paperShadowImage = blueBallImage = taozhuangBackImage = taozhuangImage = attNameImage = null;
				Graphics.getInstance().releaseFont(1);
				// bigNumberImage and smallNumberImage are shared with loadAllImages. Releasing
				// them here, while a battle screen is showing, leaves battle number drawing with
				// null images.
				attIconImage = attIconSelImage = smallCorner1Image = smallCorner2Image = bigNumberImage = smallNumberImage = null;
				break;
			case 2:
				Graphics.getInstance().releaseFont(0);
				corner1Image = corner2Image = verMoveSignImage = horMoveSignImage = bgImage = scrollBarImage = sliderImage = confirmImage = moneySignImage = bigNumberImage = null;
				break;
			default:
				break;
		}
	}

	/**
	 * 绘制角色面板，包括基础属性、装备列表及头像。
	 */
	public static void drawCharacterPanel(Hero hero, Item[] items, boolean selected) {
		// headWidth is a quarter of the portrait strip. For example, a 168-pixel strip gives
		// 42-pixel heads, and the upper panel is 8 pixels taller than a head.
		int headWidth = bigHeadImage.getWidth() / 4;
		int headHeight = bigHeadImage.getHeight();
		int panelWidth = Graphics.getDesignWidth() - 10;
		int topHeight = headHeight + 8;
		// The panel style index is one past the first quarter of blackFrames. This expression is
		// repeated for every panel on these screens.
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 25, panelWidth, topHeight);
		//左下角
		int lowerY = 25 + topHeight + 2;
		// The two lower panels share the width with a 2-pixel gap. With a design width of 176,
		// panelWidth is 166 and halfWidth is 82, so the right panel starts at 5 + 82 + 2 = 89.
		int halfWidth = (panelWidth >> 1) - 1;
		int lowerHeight = Graphics.getDesignHeight() - 25 - 7 - 2 - topHeight + 2;
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, lowerY, halfWidth, lowerHeight);
		int labelY = lowerY + 25;
		int labelWidth = attNameImage2.getWidth();
		// The subtraction is done before the shift, so this equals (height - 3) / 4, one row for
		// each of the four labels in attNameImage2. A 63-pixel image gives rows of 15 pixels.
		int rowHeight = attNameImage2.getHeight() - 3 >> 2;
		Graphics.drawImage(attNameImage2, 10, labelY, 0);
		// The title text comes from the current role's row in mateStatusTexts, indexed by level /
		// 15. Levels 0 to 14 use entry 0 and 15 to 29 use entry 1, so each row needs an entry for
		// the highest level divided by 15.
		Graphics.drawLabel(GameCore.mateStatusTexts[GameMenu.currentRole][GameMenu.roles[GameMenu.currentRole].level / 15], 5, lowerY, halfWidth, 25, Graphics.listTextColors, 1, false);
		//最小攻击力,最大攻击力
		String minAtk = Integer.toString(hero.baseMinAtk);
		String maxAtk = Integer.toString(hero.baseMaxAtk);
		int numberX = 10 + labelWidth + 20;
		int numberY = labelY + 3;
		// Minimum attack, slash and maximum attack are drawn as three separate strings. The slash
		// is at numberX and the maximum starts 8 pixels to its right.
		Graphics.drawImageText(bigNumberImage, minAtk, digitWidths, numberX - 3, numberY, 24);
		Graphics.drawImageText(bigNumberImage, "/", digitWidths, numberX, numberY, 0);
		Graphics.drawImageText(bigNumberImage, maxAtk, digitWidths, numberX + 8, numberY, 0);

		String hit = Integer.toString(hero.baseHit);
		Graphics.drawImageText(bigNumberImage, hit, digitWidths, 40, numberY + rowHeight, 0);
		// baseCrit and baseDodge are stored scaled by 100. Integer division shows whole
		// units and drops the remainder.
		String crit = Integer.toString(hero.baseCrit / 100);
		Graphics.drawImageText(bigNumberImage, crit, digitWidths, 40, numberY + (rowHeight << 1) + 2, 0);
		String dodge = Integer.toString(hero.baseDodge / 100);
		Graphics.drawImageText(bigNumberImage, dodge, digitWidths, 40, numberY + rowHeight * 3 + 2, 0);

		//右下角
		int rightX = 5 + halfWidth + 2;
		int rightY = lowerY;
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], rightX, rightY, halfWidth, lowerHeight);
		Graphics.drawImage(attIconImage, rightX + 3, rightY + 2, 0);
		int setNameX = rightX + 23;
		int setNameY = rightY + 2;
		if (selected)
		{
			Graphics.drawOutlinedText(GameCore.setNames[GameCore.ownTeam.setIndices[GameMenu.currentRole]], setNameX, setNameY, 0, Graphics.selectedTextColors);
		} else
		{
			Graphics.drawOutlinedText(GameCore.setNames[GameCore.ownTeam.setIndices[GameMenu.currentRole]], setNameX, setNameY, 0, Graphics.unselectedTextColors);
		}
		// The line height is one sixth of attIconImage, so each item name lines up with one of the
		// six icon rows drawn at the top of this panel.
		drawItemList(items, rightX + 23, rightY + 15 + 2, attIconImage.getHeight() / 6);

		int headX = 9;
		int headY = 29;
		// The source x picks the role's portrait column: with 42-pixel heads, typeId 2 starts at x
		// 84.
		int headSrcX = GameMenu.roles[GameMenu.currentRole].typeId * headWidth;
		Graphics.drawImageRegion(bigHeadImage, headSrcX, 0, headWidth, headHeight, 0, headX, headY, 0);
		//显示等级
		drawRankHeader(true);
		//四个数值
		int barX = headX + headWidth + 4;
		int barWidth = 74;
		int barHeight = 5;
		// The free height under the name header is split into three gaps between four 5-pixel bar
		// frames. A 60-pixel head gives a gap of 5, so the frames sit at y 54, 64, 74 and 84.
		int barGap = (headHeight - 25 - 20) / 3;
		for (int row = 0; row < 4; row++)
		{
			Graphics.drawRect(barX, 54 + row * (barGap + barHeight), barWidth, barHeight, 0);
		}
		Graphics.drawImage(attNameImage, barX + barWidth + 10, 49, 0);

		// Each gauge is inset 1 pixel inside its 74x5 frame (x + 1, y + 1, width 72). The shift in
		// the third call applies to (barGap + 5), which puts it two frames down.
		drawNumberBar(barX + 1, 55, 72, 3, hero.hp, hero.maxHp, hpGaugeColors, true, true);
		drawNumberBar(barX + 1, 55 + barGap + 5, 72, 3, hero.hp2, hero.maxHp2, mpGaugeColors, true, true);
		drawNumberBar(barX + 1, 55 + (barGap + 5 << 1), 72, 3, hero.rage, hero.maxRage, rageGaugeColors, true, true);
		// At level 100 and above, the fourth gauge shows "-/-". GameCore.levelUpExp is indexed by
		// level only below 100, so the table needs entries 0 to 99.
		if (hero.level >= 100)
		{
			drawNumberBarPlain(barX + 1, 55 + (barGap + 5) * 3, 72, 3, -1, -1, expGaugeColors, true, true);
		} else
		{
			// This gauge divides experience by the table entry, so a zero entry throws.
			drawNumberBarPlain(barX + 1, 55 + (barGap + 5) * 3, 72, 3, hero.experience, GameCore.levelUpExp[hero.level], expGaugeColors, true, true);
		}
	}

	/**
	 * 绘制物品列表。
	 */
	public static void drawItemList(Item[] items, int x, int y, int lineHeight) {
		// Draws one row per array slot, null slots included, at y + k * lineHeight. A null slot
		// shows a fixed placeholder text in grey instead of a name.
		int[] nameColors = { 0xffffff, 0 };
		int[] emptyColors = { 0xc0c0c0, 0 };
		for (int k = 0; k < items.length; k++) {
			if (items[k] != null) {
				Graphics.drawOutlinedText(items[k].name, x, y + k * lineHeight, 0, nameColors);
			} else {
				Graphics.drawOutlinedText("Không có", x, y + k * lineHeight, 0, emptyColors);
			}
		}
	}

	public static void drawSkillDetail(Hero[] heroes, int heroIndex, int selected,
			String[] names, String[] descLines, boolean[] flags, String[] labels, int total, int position, Item[] items) {
		// The screen is a stack of three full-width panels at y 25 (46 high), y 73 (72 high) and y
		// 147, and the last panel takes the rest of the design height. A height of 208 leaves it
		// 44 pixels.
		Hero hero = heroes[heroIndex];
		drawFrameWithTitle("Skill", true, 0, false, true);
		int panelWidth = Graphics.getDesignWidth() - 6;
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 3, 25, panelWidth, 46);
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 3, 73, panelWidth, 72);
		int descHeight = Graphics.getDesignHeight() - 25 - 17 - 4 - 72 - 46;
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 3, 147, panelWidth, descHeight);
		drawRankHeader(true);
		// A single description line is centred in the whole bottom panel. Longer descriptions get
		// one 22-pixel band per line and are not clipped to the panel.
		if (descLines.length == 1)
		{
			Graphics.drawCenteredStringColors(descLines[0], 3, 147, panelWidth, descHeight, Graphics.listTextColors);
		} else
		{
			for (int line = 0; line < descLines.length; line++)
			{
				Graphics.drawCenteredStringColors(descLines[line], 3, 147 + 22 * line, panelWidth, 22, Graphics.listTextColors);
			}
		}
		if (total > 0)
		{
			drawScrollBar(total, position, Graphics.getDesignWidth() - 20, 80, 57);
		}
		int headX = 9;
		int headY = 29;
		int headSrcX = GameMenu.roles[GameMenu.currentRole].typeId * 42;
		// Takes a 42x38 crop starting 5 pixels down in the role's column and frames it with a
		// rectangle of the same size.
		Graphics.drawImageRegion(bigHeadImage, headSrcX, 5, 42, 38, 0, headX, headY, 0);
		Graphics.drawRect(headX, headY, 42, 38, 0);

		// The list ends at the first empty name, so entries after a gap are not drawn. items must
		// have a non-null entry for every name drawn, because its slot selects the row icon.
		for (int row = 0; row < names.length && !MathUtil.isEmpty(names[row]); row++)
		{
			if (row == selected) {
				Graphics.drawStringColors(names[row], 34, 77 + 22 * row, 0, Graphics.selectedTextColors);
				Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), 7, 77 + 22 * row + 2, 0);
			} else {
				Graphics.drawStringColors(names[row], 34, 77 + 22 * row, 0, Graphics.unselectedTextColors);
			}
			Graphics.drawImageRegion(itemIconImage, items[row].slot * 11, 0, 11, 11, Graphics.getAnchor(false, false), 17, 77 + 22 * row + 2, 0);
		}
	}

	public static void drawSkillList(Hero heroes[], int heroIndex, int selected,
			String names[], String descLines[], boolean upgradable[], int total, int position, Item[] items)
	{
		drawFrameWithTitle("Skill", true, 0, false, false);
		int panelWidth = Graphics.getDesignWidth() - 6;

		// Same layout as drawSkillDetail but with a 22-pixel header, a 100-pixel list panel at y
		// 49 and the description panel at y 151. Rows are 22 pixels apart from y 55.
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 3, 25, panelWidth, 22);
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 3, 49, panelWidth, 100);//描述
		int descHeight = Graphics.getDesignHeight() - 25 - 17 - 4 - 100 - 22;
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 3, 151, panelWidth, descHeight + 5);//选项栏
		drawRankHeader(true);

		if (descLines.length == 1)
		{
			Graphics.drawCenteredStringColors(descLines[0], 3, 151, panelWidth, descHeight, Graphics.listTextColors);
		} else
		{
			for (int line = 0; line < descLines.length; line++)
			{
				Graphics.drawCenteredStringColors(descLines[line], 3, 151 + 22 * line, panelWidth, 22, Graphics.listTextColors);
			}
		}
		if (total > 0)
		{
			drawScrollBar(total, position, Graphics.getDesignWidth() - 20, 55, 85);
		}

		for (int row = 0; row < names.length && !MathUtil.isEmpty(names[row]); row++)
		{
			if (row == selected)
			{
				Graphics.drawStringColors(names[row], 34, 55 + 22 * row, 0, Graphics.selectedTextColors);
				Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), 7, 55 + 22 * row + 2, 0);
			} else
			{
				Graphics.drawStringColors(names[row], 34, 55 + 22 * row, 0, Graphics.unselectedTextColors);
			}
			Graphics.drawImageRegion(itemIconImage, items[row].slot * 11, 0, 11, 11, Graphics.getAnchor(false, false), 17, 55 + 22 * row + 2, 0);
			//可升级标记
			if (GameMenu.skillListTop + row < total && upgradable[GameMenu.skillListTop + row])
			{
				Graphics.drawImage(plusImage, 132, 55 + 22 * row + 2, 0);
			}
		}
		//金额
		int moneyY = 23;
		// The money sign is drawn at design width minus 45 and the amount 2 pixels to the right of
		// that x, level with the title.
		String moneyText = Integer.toString(GameCore.ownTeam.money);
		int moneyX = Graphics.getDesignWidth() - 45;
		Graphics.drawImage(moneySignImage, moneyX, moneyY, 40);
		Graphics.drawImageText(bigNumberImage, moneyText, digitWidths, moneyX + 2, moneyY, 36);
	}

	public static void drawConfirmPanel(String lines[], String descLines[]){
		drawFrameWithTitle("Skill", true, 0, false, true);
		int x = 5;
		int width = Graphics.getDesignWidth() - 10;
		// Two equal 75-pixel panels: the upper one holds the lines in 25-pixel rows and the lower
		// one the description. A single description line is centred in the full panel; longer ones
		// get 35-pixel bands.
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], x, 25, width, 75);
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], x, 102, width, 75);
		for (int row = 0; row < lines.length; row++)
			Graphics.drawCenteredStringColors(lines[row], x, 25 + 25 * row, width, 25, Graphics.listTextColors);
		if (descLines.length == 1)
			Graphics.drawCenteredStringColors(descLines[0], x, 102, width, 75, Graphics.listTextColors);
		else
			for (int row = 0; row < descLines.length; row++)
				Graphics.drawCenteredStringColors(descLines[row], x, 102 + 35 * row, width, 35, Graphics.listTextColors);
		Graphics.drawSoftKeyLabelsAt("Xác nhận", "Huỷ", 0, 0, Graphics.getDesignWidth(), Graphics.getDesignHeight(), 5);
	}

	//角色对话框
	public static void drawDialogLines(Hero heroes[], int heroIndex, Item items[], int itemIndex,
			String options[], int selected,
			String values[], boolean unusedFlag, boolean unusedFlag2) {
		// values needs at least seven entries. Entries 0 to 3 form a column at x 65 with uneven
		// offsets 0, 10, 19 and 30 below y 145, and entries 4 to 6 form a column at x 150 in
		// 15-pixel steps. An empty entry leaves its place blank.
		drawTabList(options, selected);

		int leftX = 65;
		int topY = 145;
		int offsets[] = { 0, 10, 19, 30 };
		for (int k = 0; k < 4; k++)
			if (!MathUtil.isEmpty(values[k]))
			{
				Graphics.drawImageText(bigNumberImage, values[k], digitWidths, leftX, topY + offsets[k], 20);
			}

		for (int k = 4; k < 7; k++) {
			if (!MathUtil.isEmpty(values[k]))
			{
				Graphics.drawImageText(bigNumberImage, values[k], digitWidths, 150, topY + (k - 4) * 15, 20);
			}
		}
	}

	/**
	 * Options are listed in 21-pixel rows inside a 92x87 panel. A row that is not selected is
	 * skipped when empty, but the selected row always gets the mirrored arrow at the panel's left
	 * edge and its text.
	 */
	private static void drawTabList(String options[], int selected) {
		int frameWidth = 92;
		int frameHeight = 87;
		int frameX = 76;
		int frameY = 47;
		int textX = 87;
		int textY = 49;
		int lineHeight = 21;
		Graphics.drawPanel(frameX, frameY, frameWidth, frameHeight, true);
		int count = 0;
		for (int k = 0; k < options.length; k++) {
			if (!MathUtil.isEmpty(options[k]))
				count++;
			if (selected != k) {
				if (!MathUtil.isEmpty(options[k])) {
					Graphics.drawStringColors(options[k], textX, textY + k * lineHeight, 0, Graphics.unselectedTextColors);
				}
			} else {
				Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), frameX + 2, textY + k * lineHeight + 2, 0);
				Graphics.drawStringColors(options[k], textX, textY + k * lineHeight, 0, Graphics.selectedTextColors);
			}
		}
	}

	public static void drawStatsPage(Hero hero, boolean alignLeft) {
		int panelWidth = Graphics.getDesignWidth() - 10;
		// The panel fills the space from y 137 down to the soft-key area: 154 pixels shorter than
		// the design height.
		int panelHeight = Graphics.getDesignHeight() - 25 - 17 - 2 - 110;
		int rightColumnX = (Graphics.getDesignWidth() >> 1) + 4;
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 137, panelWidth, panelHeight);
		// statLabelsRight is indexed with the same row counter, so it must be at least as long as
		// statLabelsLeft. The labels form two columns 16 pixels apart, and the right column starts
		// 4 pixels past the centre.
		for (int row = 0; row < GameMenu.statLabelsLeft.length; row++) {
			Graphics.drawOutlinedText(GameMenu.statLabelsLeft[row], 9, 139 + row * 16, 0, Graphics.listTextColors);
			Graphics.drawOutlinedText(GameMenu.statLabelsRight[row], rightColumnX, 139 + row * 16, 0, Graphics.listTextColors);
		}

		String hpStr = String.valueOf(hero.hp);
		Graphics.drawImageText(bigNumberImage, hpStr, digitWidths, 39, 143, 0);
		String attack[] = { Integer.toString(hero.baseMinAtk), Integer.toString(hero.baseMaxAtk) };
		// alignLeft picks the x position and alignment value for every number on this page. When
		// it is false, both value columns are placed at x 53.
		if (alignLeft) {
			for (int row = 0; row < attack.length; row++)
				Graphics.drawImageText(bigNumberImage, attack[row], digitWidths, 39, 155 + row * 9, 20);
		} else {
			for (int row = 0; row < attack.length; row++)
				Graphics.drawImageText(bigNumberImage, attack[row], digitWidths, 53, 155 + row * 9, 17);
		}
		String crit = String.valueOf(hero.baseCrit / 100);
		Graphics.drawImageText(bigNumberImage, crit, digitWidths, 39, 177, 0);

		int rightNumberX = rightColumnX + 30;
		String rightValues[] = { Integer.toString(hero.hp2), Integer.toString(hero.baseHit), Integer.toString(hero.baseDodge / 100) };
		for (int row = 0; row < rightValues.length; row++) {
			if (alignLeft)
				Graphics.drawImageText(bigNumberImage, rightValues[row], digitWidths, rightNumberX, 144 + row * 16, 20);
			else
				Graphics.drawImageText(bigNumberImage, rightValues[row], digitWidths, 53, 144 + row * 16, 17);
		}
	}

	//滚动条
	public static void drawScrollBar(int count, int index, int x,
			int y, int height)
	{
		// Returning on zero keeps the divisions below from failing.
		if (count == 0)
			return;
		int width = scrollBarImage.getWidth();
		Graphics.drawRect(x, y, width, height, 0x601500);
		Graphics.drawRect(x + 1, y + 1, width - 2, height - 2, 0xFAB300);
		Graphics.drawRect(x + 2, y + 2, width - 4, height - 4, 0x601500);
		Graphics.drawImage(scrollBarImage, x, y + 1, 36);
		Graphics.drawImageAligned(scrollBarImage, Graphics.getAnchor(false, true), x, y + height - 1, 0);
		// The track inside the 3-pixel border is split into count equal segments, and every thumb
		// gets the leftover pixels too, so the last thumb reaches the bottom. Height 80 and count
		// 7 give segment 10 and remainder 4; index 6 then spans y + 63 to y + 76, one pixel from
		// the border.
		int segment = (height - 6) / count;
		int remainder = (height - 6) % count;
		int thumbX = x + 3;
		int thumbWidth = 3;
		int thumbY = y + 3;
		Graphics.drawLine(thumbX, thumbY + segment * index, thumbX + thumbWidth - 1, thumbY + segment * index, 0x5A3F33);
		Graphics.fillRect(thumbX, thumbY + segment * index + 1, thumbWidth, segment + remainder - 2, 0xFAB300);
		Graphics.drawLine(thumbX, thumbY + segment * index + segment + remainder - 1, thumbX + thumbWidth - 1, thumbY + segment * index + segment + remainder - 1, 0x601500);
	}

	public static void drawRankHeader(boolean showArrows)
	{
		int labelWidth = 43;
		int labelHeight = 13;
		// The 43-pixel name label is centred on the design width: (176 - 43) >> 1 = 66. The level
		// number goes 80 pixels right of it.
		int labelX = (Graphics.getDesignWidth() - labelWidth) >> 1;
		int labelY = 29;
		Graphics.drawLabel(GameMenu.roles[GameMenu.currentRole].name, labelX + 1, labelY, labelWidth, labelHeight, Graphics.listTextColors, 1, false);
		if (showArrows) {
			Graphics.drawImage(horMoveSignImage, labelX - 4, labelY + 1, 24);
			Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), labelX + labelWidth + 4, labelY + 1, 0);
		}
		BattleUnit unit = GameMenu.roles[GameMenu.currentRole];
		String level = Integer.toString(unit.level);
		// Levels below 10 are padded to two digits, so 7 shows as 07. Levels of 100 or more show
		// all three digits.
		if (unit.level < 10)
			level = (new StringBuffer()).append("0").append(level).toString();
		int colors[] = { 0x00ffffff, 0x00000000 };
		Graphics.drawImageText(bigNumberImage, level, digitWidths, labelX + 80, labelY + 3, 24);
		Graphics.drawOutlinedText("Cấp", labelX + 85, labelY - 1, 0, colors);
	}

	public static void drawBattleList(Hero heroes[], int selected)
	{
		int nameX = 6;
		int rowY = 39;
		int nameWidth = 75;
		int rowHeight = 29;
		int stateX = 116;
		int stateWidth = 51;
		int levelX = 81;
		int levelWidth = 35;
		int rowStep = 37;
		// Four name and state panel pairs are always drawn, 37 pixels apart. Hero rows follow
		// heroes.length, so more than four heroes are drawn below the last panel.
		for (int row = 0; row < 4; row++)
		{
			Graphics.drawPanel(nameX, rowY + row * rowStep, nameWidth, rowHeight, false);
			Graphics.drawPanel(stateX, rowY + row * rowStep, stateWidth, rowHeight, false);
		}
		int colors[] = Graphics.unselectedTextColors;
		for (int row = 0; row < heroes.length; row++)
		{
			if (row == selected)
			{
				colors = Graphics.selectedTextColors;
			} else
			{
				colors = Graphics.unselectedTextColors;
			}
			if (row == selected)
			{
				Graphics.drawImageAligned(UiPainter.horMoveSignImage, Graphics.getAnchor(true, false), nameX + 3, rowY + rowStep * row + 7, 0);
				Graphics.drawCenteredStringColors(heroes[row].name, nameX, rowY + rowStep * row, nameWidth, rowHeight, colors);
				Graphics.drawCenteredStringColors(heroes[row].level + "Cấp", levelX, rowY + rowStep * row, levelWidth, rowHeight, colors);
			} else
			{
				Graphics.drawCenteredStringColors(heroes[row].name, nameX, rowY + rowStep * row, nameWidth, rowHeight, colors);
				Graphics.drawCenteredStringColors(heroes[row].level + "Cấp", levelX, rowY + rowStep * row, levelWidth, rowHeight, colors);
			}
			// The right column shows one of two fixed texts depending on the hero's playable flag.
			if (heroes[row].playable)
				Graphics.drawCenteredStringColors("Chiến tranh", stateX, rowY + rowStep * row, stateWidth, rowHeight, colors);
			else
				Graphics.drawCenteredStringColors("Nhóm", stateX, rowY + rowStep * row, stateWidth, rowHeight, colors);
		}

		//金额
		int moneyY = 200;
		int moneyOffset = 2;
		String moneyText = Integer.toString(GameCore.ownTeam.money);
		// The money line is centred from an estimate of 5 pixels per digit, plus the gap and the
		// sign width. Money 1234 with an 8-pixel sign gives width 30, so the sign goes at (176 -
		// 30) / 2 + 8 = 81 and the digits at 83.
		int moneyWidth = moneyText.length() * 5 + moneyOffset + moneySignImage.getWidth();
		int moneyX = ((Graphics.getDesignWidth() - moneyWidth) >> 1) + moneySignImage.getWidth();
		Graphics.drawImage(moneySignImage, moneyX, moneyY, 40);
		Graphics.drawImageText(bigNumberImage, moneyText, digitWidths, moneyX + moneyOffset, moneyY, 36);
	}

	public static void drawItemSlots(int tab, int selectedIndex, int page, String descLines[],
			String extraLines[], String text, int unused, boolean isRolesTab, boolean isPropsTab) {
		drawFrameWithTitle("Kho\u1ea3n", true, tab, true, true);
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 25, 166, 20);
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 47, 166, 96);
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 145, 166, 46);
		// The tabs are 42 pixels wide starting at x 4. With the usual four bag tabs they fill the
		// 166-pixel header panel.
		int tabWidth = 42;
		for (int k = 0; k < GameMenu.bagTabNames.length; k++) {
			if (k == tab) {
				Graphics.drawCenteredStringColors(GameMenu.bagTabNames[k], 4 + tabWidth * k, 25, tabWidth, 20, Graphics.selectedTextColors);
			} else
			{
				Graphics.drawCenteredStringColors(GameMenu.bagTabNames[k], 4 + tabWidth * k, 25, tabWidth, 20, Graphics.unselectedTextColors);
			}
		}
		//左右切换
		Graphics.drawImage(horMoveSignImage, 5, 30, 0);
		Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), 171, 30, 24);

		// The 96-pixel list panel is divided evenly among the items on a page: six per page gives
		// 16-pixel rows.
		int rowHeight = 96 / GameMenu.itemsPerPage;

		for (int k = 0; k < GameMenu.pageItems.length; k++)
		{
			if (GameMenu.pageItems[k] != null) {
				Graphics.drawImageRegion(itemIconImage, GameMenu.pageItems[k].slot * 11, 0, 11, 11, Graphics.getAnchor(false, false), 15, 54 + k * rowHeight, 0);
			}
			// selectedIndex counts over the whole bag, so the page start is subtracted before it
			// is compared with the row on screen. The scroll bar below also uses the whole-bag
			// index against bagEntries.length.
			if (selectedIndex - page * GameMenu.itemsPerPage == k && GameMenu.pageItems[k] != null)
			{
				Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), 7, 55 + k * rowHeight, 0);
				Graphics.drawStringColors(GameMenu.pageItems[k].name, 30, 52 + k * rowHeight, 0, Graphics.selectedTextColors);
				Graphics.drawStringColors(GameMenu.pageItemCounts[k], 123, 52 + k * rowHeight, 0, Graphics.selectedTextColors);
			} else if (GameMenu.pageItems[k] != null)
			{
				Graphics.drawStringColors(GameMenu.pageItems[k].name, 30, 52 + k * rowHeight, 0, Graphics.unselectedTextColors);
				Graphics.drawStringColors(GameMenu.pageItemCounts[k], 123, 52 + k * rowHeight, 0, Graphics.unselectedTextColors);
			}
		}

		drawScrollBar(GameMenu.bagEntries.length, selectedIndex, 162, 55, 80);

		// A null descLines leaves the bottom panel empty. One line is centred in 46 pixels; longer
		// descriptions use 23-pixel bands.
		if (descLines != null) {
			int descX = 3;
			int descY = 145;
			int descWidth = 170;
			int lineHeight = 23;
			if (descLines.length == 1)
				Graphics.drawCenteredStringColors(descLines[0], descX, descY, descWidth, 46, Graphics.listTextColors);
			else
				for (int line = 0; line < descLines.length; line++)
					Graphics.drawCenteredStringColors(descLines[line], descX, descY + line * lineHeight, descWidth, lineHeight, Graphics.listTextColors);
		}
	}

	public static void drawMissionPage(int tab, int selectedIndex, String lines[],
			String missionNames[], String details[], String hint)
	{
		drawFrameWithTitle("Nhiệm vụ", true, 4, false, false);
		int centerX = Graphics.getDesignWidth() >> 1;
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 25, 166, 25);
		int tabWidth = 52;
		int tabHeight = 25;
		// Places two 52-pixel tabs with equal gaps: a design width of 176 gives a gap of 24, so
		// the tabs start at x 24 and 100.
		int gap = (Graphics.getDesignWidth() - 104) / 3;
		for (int k = 0; k < GameMenu.missionTabNames.length; k++)
		{
			if (k == tab)
			{
				Graphics.drawCenteredStringColors(GameMenu.missionTabNames[k], gap + k * (tabWidth + gap), 25, tabWidth, tabHeight, Graphics.selectedTextColors);
			} else
			{
				Graphics.drawCenteredStringColors(GameMenu.missionTabNames[k], gap + k * (tabWidth + gap), 25, tabWidth, tabHeight, Graphics.unselectedTextColors);
			}
			Graphics.drawStringColors(hint, gap + (tabWidth + gap) + 26 + Graphics.charWidth() + 2, 49, 36, k == tab ? Graphics.selectedTextColors : Graphics.unselectedTextColors);
		}
		// Tab 0 shows the lines over one tall tiled frame. Tab 1 shows three mission names per
		// page over a shorter frame, with details in a second panel. Other tab values draw only
		// the header.
		int sliceHeight = sliderImage.getHeight() / 3;
		int sliderWidth = sliderImage.getWidth();
		int frameY = 55;
		Graphics.drawImage(horMoveSignImage, centerX - 70, 32, 24);
		Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), centerX + 70, 32, 0);
		//界面一
		if (tab == 0) {
			Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 52, 166, 142);
			drawTiledFrame(centerX, frameY, 125, sliderWidth, sliceHeight);
			Graphics.drawTextLines(lines, 10, 47, 156, 140, 0x401C0D, true, false);
		}
		else if (tab == 1)
		{
			Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 52, 166, 90);
			Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 144, 166, 50);
			int frameHeight = 75;
			drawTiledFrame(centerX, frameY, frameHeight, sliderWidth, sliceHeight);
			int lineHeight = Graphics.getLineHeight() + 2;
			int lineGap = 2;
			int textX = 23;
			int rowHeight = (frameHeight - 4) / 3;
			// The subtraction happens before the shift: with frameHeight 75 and rowHeight (75 - 4)
			// / 3 = 23, this is 72 + (-17 >> 1) = 72 - 9 = 63.
			int firstRowY = 72 + (frameHeight - rowHeight * 4 >> 1);
			//每页三项
			int page = selectedIndex / 3;
			for (int row = 0; row < 3; row++)
			{
				int index = page * 3 + row;
				if (selectedIndex == index)
				{
					Graphics.drawString(missionNames[index], textX, firstRowY + row * rowHeight, 0, 0);
					Graphics.drawImageAligned(horMoveSignImage, Graphics.getAnchor(true, false), 8, firstRowY + row * (lineGap + lineHeight) + 3, 0);
				} else if (index < 13) {
					Graphics.drawString(missionNames[index], textX, firstRowY + row * rowHeight, 0, 0x616161);
				}
				// A mission gets the confirm mark when the statTable entry it points to through
				// missionVarSlots equals 2.
				if (index < 13 && GameCore.statTable[GameCore.missionVarSlots[index]] == 2) {
					Graphics.drawImage(UiPainter.confirmImage, 138, firstRowY + row * rowHeight, 0);
				}
			}
			drawScrollBar(missionNames.length, selectedIndex, 153, 68, 60);
			Graphics.drawColoredLines(details, 6, 144, 161, 50, Graphics.listTextColors, true, false);
		}
	}

	public static void drawTiledFrame(int x, int y, int height, int width, int sliceHeight)
	{
		// Counts the middle bands needed between the top and bottom bands. Height 125 with
		// 10-pixel bands gives 105 / 10 + 1 = 11, drawn at y + 10 through y + 110.
		int middleCount = (height - (sliceHeight << 1)) / sliceHeight + 1;
		Graphics.drawImageRegion(sliderImage, 0, 0, width, sliceHeight, 0, x, y, 17);
		for (int k = 0; k < middleCount; k++)
		{
			Graphics.drawImageRegion(sliderImage, 0, sliceHeight, width, sliceHeight, 0, x, y + (k + 1) * sliceHeight, 17);
		}

		Graphics.drawImageRegion(sliderImage, 0, sliceHeight << 1, width, sliceHeight, 0, x, y + height + 10, 33);
	}

	public static void drawAdvicePage(String lines[], String hint, int scrollY,
			boolean hasUp, boolean hasDown, int frame)
	{
		drawFrameWithTitle("Lời khuyên", true, 4, false, false);

		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 25, 166, 164);
		int sliceHeight = sliderImage.getHeight() / 3;
		int sliderWidth = sliderImage.getWidth();
		int centerX = Graphics.getDesignWidth() >> 1;
		int frameY = 32;
		int frameHeight = 140;
		drawTiledFrame(centerX, frameY, frameHeight, sliderWidth, sliceHeight);
		int clipX = 10;
		int clipY = 40;
		int clipWidth = 150;
		int lineHeight = 30;
		// The clip limits the text to a 150x120 window. The lines are laid out 30 pixels apart
		// from scrollY - 10, so changing scrollY scrolls them through the window; resetClip then
		// removes the clip before the hint and arrows are drawn.
		Graphics.setClipRect(clipX, clipY, clipWidth, 120);
		for (int line = 0; line < lines.length; line++)
			Graphics.drawStringCenteredColor(lines[line], 12, scrollY + lineHeight * line - 10, clipWidth, lineHeight, 0);
		Graphics.resetClip();
		Graphics.drawStringColors(hint, 162, 180, 40, Graphics.listTextColors);
		drawMoveSigns(hasUp, hasDown, frame);
	}

	public static void loadDefaultImages()
	{
		// Loads the stage 9 group: font 0, background, corners, vertical arrow, money sign and
		// large digits.
		loadImages(false, 9);
	}

	public static void releaseAllImages()
	{
		// Delegates to the full release in releaseImages(1).
		releaseImages(1);
	}

	public static void drawOptionPage(String title, String names[], String prices[],
			int selected, boolean hasPrev, boolean hasNext, String description[])
	{
		// Reorders the arguments for drawStorePage; title is not passed on, so the store always
		// shows its own fixed title.
		drawStorePage(names, prices, description, selected, hasPrev, hasNext);
	}

	public static void drawStorePage(String contents[], String price[],
			String description[], int selectedRow, boolean hasPrev, boolean hasNext) {
		drawFrameWithTitle("Store", false, selectedRow, false, false);

		int moneyY = 23;
		int moneyOffset = 2;
		String moneyText = Integer.toString(GameCore.ownTeam.money);
		int moneyX = Graphics.getDesignWidth() - 45;
		Graphics.drawImage(moneySignImage, moneyX, moneyY, 40);
		Graphics.drawImageText(bigNumberImage, moneyText, digitWidths, moneyX + moneyOffset, moneyY, 36);

		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 27, 166, 120);
		Graphics.drawPanel(Graphics.blackFrames[(Graphics.blackFrames.length >> 2) + 1], 5, 149, 166, 48);
		// Rows are 29 pixels apart from y 30, each with a 101-pixel name box and a 57-pixel price
		// box, so four rows fit in the 120-pixel panel. A null name skips its row, and price needs
		// an entry for every row that is drawn.
		for (int row = 0; row < contents.length; row++)
			if (contents[row] != null)
			{
				boolean isSelected = selectedRow == row;
				Graphics.drawPanel(9, 30 + 29 * row, 101, 26, false);
				Graphics.drawPanel(111, 30 + 29 * row, 57, 26, false);
				if (isSelected)
				{
					Graphics.drawCenteredStringColors(contents[row], 9, 30 + 29 * row, 101, 26, Graphics.selectedTextColors);
					Graphics.drawCenteredStringColors(price[row], 111, 30 + 29 * row, 57, 26, Graphics.selectedTextColors);
				}
				else
				{
					Graphics.drawCenteredStringColors(contents[row], 9, 30 + 29 * row, 101, 26, Graphics.unselectedTextColors);
					Graphics.drawCenteredStringColors(price[row], 111, 30 + 29 * row, 57, 26, Graphics.unselectedTextColors);
				}
			}

		if (description.length == 1) {
			Graphics.drawCenteredStringColors(description[0], 0, 150, 176, 50, Graphics.listTextColors);
		}
		else
		{
			for (int line = 0; line < description.length; line++)
			{
				Graphics.drawCenteredStringColors(description[line], 0, 150 + 25 * line, 176, 25, Graphics.listTextColors);
			}
		}
		// An offset of 3 gives 3 % 3 = 0 in drawMoveSigns, so the store arrows do not bob.
		drawMoveSigns(hasPrev, hasNext, 3);
	}

	public static void loadAllImages() {
		// showTip is called with increasing values between groups of loads. bigNumberImage,
		// smallNumberImage and verMoveSignImage are fields shared with the menu stages, so loading
		// here replaces whatever the menu loaded.
		GameCore.showTip(18);
		bigNumberImage = MathUtil.loadImage("/ui_bignumber.png");
		smallNumberImage = MathUtil.loadImage("/ui_smallnumber.png");
		roleHeadImages = new Image[6];
		roleHeadImages[0] = MathUtil.loadImage("/a_rolehead01.png");
		roleHeadImages[1] = MathUtil.loadImage("/a_rolehead05.png");
		roleHeadImages[2] = MathUtil.loadImage("/a_rolehead02.png");
		roleHeadImages[3] = MathUtil.loadImage("/a_rolehead04.png");
		roleHeadImages[4] = MathUtil.loadImage("/ui_81.png");
		barNumberImage = MathUtil.loadImage("/ui_15.png");
		verMoveSignImage = MathUtil.loadImage("/ui_verMoveSign.png");
		GameCore.showTip(20);
		batBigNumImage = MathUtil.loadImage("/ui_batbignum.png");
		batSmallNumImage = MathUtil.loadImage("/ui_batsmallnum.png");
		attDefBuffIcon = MathUtil.loadImage("/ui_attdefbuficon.png");
		smallHeadImages = new Image[4];
		smallHeadImages[0] = MathUtil.loadImage("/ui_82.png");
		smallHeadImages[1] = MathUtil.loadImage("/ui_83.png");
		smallHeadImages[2] = MathUtil.loadImage("/ui_84.png");
		smallHeadImages[3] = MathUtil.loadImage("/ui_85.png");
		barImage = MathUtil.loadImage("/ui_21.png");
		GameCore.showTip(25);
	}

	public static void unloadAllImages() {
		// The message fields are also reset. An empty bottomMessageLines array is not null, so the
		// next drawInfoPanel call falls through to the team status branch.
		GameMenu.topMessage = "";
		GameMenu.bottomMessageLines = new String[0];
		smallHeadImages = null;
		barImage = null;
		batBigNumImage = null;
		batSmallNumImage = null;
		attDefBuffIcon = null;
		verMoveSignImage = null;
		bigNumberImage = null;
		smallNumberImage = null;
		roleHeadImages = null;
		barNumberImage = null;
	}

	//战斗数字或增益图标
	public static void drawStars(short x, int y, int[] digits, int style) {
		Image image = null;
		int digitWidth = 0;
		int digitHeight = 0;
		int srcOffset = 0;
		// Only styles 0 and 1 choose a digit strip. The source offset equals one digit width, so
		// digit d is read from x = w + d * w and the first cell of the strip is skipped.
		switch (style) {
			case 0:
				image = batSmallNumImage;
				digitWidth = 14;
				digitHeight = 17;
				srcOffset = 14;
				break;
			case 1:
				image = batBigNumImage;
				digitWidth = 19;
				digitHeight = 26;
				srcOffset = 19;
				break;
			default:
				break;
		}
		switch (style) {
			case 2:
				// Styles 2 and 3 draw the right half and the left half of the buff icon, then
				// return before the digit code.
				Graphics.drawImageRegion(attDefBuffIcon, attDefBuffIcon.getWidth() >> 1, 0, attDefBuffIcon.getWidth() >> 1, attDefBuffIcon.getHeight(), Graphics.getAnchor(false, false), x, y, 3);
				return;
			case 3:
				Graphics.drawImageRegion(attDefBuffIcon, 0, 0, attDefBuffIcon.getWidth() >> 1, attDefBuffIcon.getHeight(), Graphics.getAnchor(false, false), x, y, 3);
				return;
			default:
				{
					// Centres the digit row on x: each pair of digits moves the start left by one
					// width, and an odd count adds half a width. Three small digits give x - 14 -
					// 7 = x - 21 for a 42-pixel row. The digits are drawn ending at y.
					int startX = x - digits.length / 2 * digitWidth - digits.length % 2 * digitWidth / 2;
					for (int k = 0; k < digits.length; k++) {
						Graphics.drawImageRegion(image, srcOffset + digits[k] * digitWidth, 0, digitWidth, digitHeight, 0, startX + digitWidth * k, y - digitHeight, 0);
					}
					return;
				}
		}
	}

	public static void drawPopupMenu(String[] options, int selected, int count, int unit, boolean unusedFlag, boolean unusedFlag2) {
		int menuWidth = 125;
		int menuHeight = 97;
		int lineHeight = 23;
		// The subtraction happens before the shift, which centres the 125-pixel menu. menuY is the
		// centre of the space between a 25-pixel top bar and a 50-pixel bottom area, moved up 48:
		// a 208-pixel canvas gives 25 + 66 - 48 = 43.
		int menuX = Graphics.getCanvasWidth() - menuWidth >> 1;
		int menuY = 25 + (Graphics.getCanvasHeight() - 25 - 50 >> 1) - 48;
		int textY = menuY + 3;
		Graphics.drawWhitePanelStyled(menuX, menuY, menuWidth, menuHeight, true, true);
		// Each option is drawn in its own 23-pixel row, centred 62 pixels into the menu, in yellow
		// when selected and white otherwise. Empty options leave their row blank.
		for (int k = 0; k < options.length; k++) {
			if (k != selected) {
				Graphics.setColor(0xFFFFFF);
			} else {
				Graphics.setColor(0xFFF600);
			}
			if (!MathUtil.isEmpty(options[k])) {
				Graphics.drawString(options[k], menuX + 62, textY + k * lineHeight + 11, 3);
			}
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(count);
		buffer.append(" ");
		// The count line below the options gets a unit word chosen by unit. Values outside 0 to 3
		// leave only the number and a space.
		switch (unit) {
			case 0:
				buffer.append("Cốt");
				break;
			case 1:
				buffer.append("Hai");
				break;
			case 2:
				buffer.append("个");
				break;
			case 3:
				buffer.append("Tức giận");
				break;
			default:
				break;
		}
		Graphics.setColor(0xFFFFFF);
		Graphics.drawString(buffer.toString(), menuX + 62, textY + 69 + 11, 3);
	}

	public static void drawInfoPanel(boolean withFrame){
		int panelHeight = 50;
		// The text baseline area ends up 25 pixels above the canvas bottom. When there are several
		// lines, they start 15 pixels higher with 21-pixel spacing: two lines on a 208-pixel
		// canvas go at y 168 and 189.
		int top = Graphics.getCanvasHeight() - panelHeight;
		if (withFrame)
			drawBottomFrame();
		top += 25;
		int lineHeight = 21;
		Graphics.setColor(0xffffff);
		String[] lines = GameMenu.bottomMessageLines;
		if (lines != null)
		{
			int offset = 0;
			if (lines.length > 0)
			{
				if (lines.length > 1)
					offset -= 15;
				for (int line = 0; line < lines.length; line++)
					Graphics.drawString(lines[line], Graphics.getCanvasWidth() >> 1, top + line * lineHeight + offset, 3);

			} else
			if (!BattleController.instance.needRedraw)
				drawTeamStatus();
		} else
		if (!BattleController.instance.needRedraw)
			drawTeamStatus();
	}

	public static void drawTopBar(){
		int width = Graphics.getCanvasWidth();
		Graphics.drawBar(0, 0, width, 30, true);

		if (!MathUtil.isEmpty(GameMenu.topMessage))
			Graphics.drawCenteredStringColors(GameMenu.topMessage, 0, 0, width, 30, Graphics.unselectedTextColors);
	}

	public static void drawEmpty(){
	}

	public static void drawBottomFrame()
	{
		int width = Graphics.getCanvasWidth();
		int height = 60;
		Graphics.drawBottomPanel(0, Graphics.getCanvasHeight() - height, width, height, true);
	}

	public static void drawTeamStatus(){
		// One row of six stats per team member. members must be a Hero[] at run time, or the cast
		// throws ClassCastException.
		int stats[][] = new int[GameCore.ownTeam.memberCount][];
		Image portraits[] = new Image[GameCore.ownTeam.memberCount];
		Hero heroes[] = (Hero[]) GameCore.ownTeam.members;
		for (int k = 0; k < stats.length; k++)
		{
			stats[k] = new int[6];
			stats[k][0] = heroes[k].hp;
			stats[k][1] = heroes[k].maxHp;
			stats[k][2] = heroes[k].hp2;
			stats[k][3] = heroes[k].maxHp2;
			stats[k][4] = heroes[k].rage;
			stats[k][5] = heroes[k].maxRage;
			// smallHeadImages is indexed by hero typeId, so typeId must be 0 to 3. It is loaded only
			// in loadAllImages.
			portraits[k] = smallHeadImages[heroes[k].typeId];
		}

		drawRoleRows(portraits, stats, Graphics.getCanvasHeight() - 50);
	}

	private static void drawRoleRows(Image portraits[], int stats[][], int baseY)
	{
		int margin = 17;
		// The canvas minus two 17-pixel margins is split into three columns. A width of 176 gives
		// 47-pixel columns, and the 53-pixel bars start at 17 + 23 - 26 + k * 47 = 14 + 47k, a
		// little wider than their column.
		int columnWidth = (Graphics.getCanvasWidth() - 2 * margin) / 3;
		int portraitY = baseY - 3;
		// Every row uses the first portrait's height to place its bars, so there must be at least
		// one member.
		int barsY = portraitY + portraits[0].getHeight() + 6;
		for (int k = 0; k < stats.length; k++)
		{
			Graphics.drawImageRegion(portraits[k], 0, 0, portraits[k].getWidth(), portraits[k].getHeight(), Graphics.getAnchor(false, false), margin + k * columnWidth + (columnWidth >> 1), portraitY, 17);
			// Negative stats are clamped to 0 before drawing. drawNumberBar divides by the
			// maximum, so a maximum that is zero or clamped to zero makes that call throw.
			int hp = stats[k][0] > 0 ? stats[k][0] : 0;
			int maxHp = stats[k][1] > 0 ? stats[k][1] : 0;
			int hp2 = stats[k][2] > 0 ? stats[k][2] : 0;
			int maxHp2 = stats[k][3] > 0 ? stats[k][3] : 0;
			int rage = stats[k][4] > 0 ? stats[k][4] : 0;
			int maxRage = stats[k][5] > 0 ? stats[k][5] : 0;
			int barTop = barsY + 1;
			int barWidth = 53;
			int barX = margin + (columnWidth >> 1) - 26 + k * columnWidth;
			Graphics.fillRect(barX, barTop + 2, barWidth, 3, 0x4A4A4A);
			drawNumberBar(barX, barTop + 2, barWidth, 12, hp, maxHp, hpGaugeColors, true, true);
			Graphics.fillRect(barX, barTop + 14, barWidth, 3, 0x4A4A4A);
			drawNumberBar(barX, barTop + 14, barWidth, 12, hp2, maxHp2, mpGaugeColors, true, true);
		}
	}

	public static void drawRoleStatus(BattleUnit unit){
		if (unit instanceof Hero) {
			Image image = roleHeadImages[unit.typeId];
			// Hero heads with typeId 0, 2 and 3 are drawn mirrored at x -6, 70 pixels below the
			// canvas height. typeId 1 and values of 4 or more are drawn plainly at the bottom-left
			// corner.
			if (unit.typeId != 1 && unit.typeId < 4)
				Graphics.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), Graphics.getAnchor(true, false), -6, Graphics.getCanvasHeight() + 70, 36);
			else
				Graphics.drawImage(image, 0, Graphics.getCanvasHeight(), 36);
		} else {
			Graphics.drawImage(roleHeadImages[4], 0, Graphics.getCanvasHeight(), 36);
		}
		int width = Graphics.getCanvasWidth();
		int panelHeight = 66;
		int top = Graphics.getCanvasHeight() - panelHeight;
		int barsX = width >> 1;
		int barsY = top + 10;
		// Heroes get three bars (hp, hp2, rage); other units get only the hp bar, moved down 9
		// pixels.
		if (unit instanceof Hero) {
			Hero hero = (Hero) unit;
			drawStatBars(new int[]{
					hero.hp, hero.maxHp, hero.hp2, hero.maxHp2, hero.rage, hero.maxRage
			}, barsX, barsY);
		} else {
			drawStatBars(new int[]{ unit.hp, unit.maxHp }, barsX, barsY + 9);
		}
	}

	private static void drawStatBars(int[] values, int x, int y)
	{
		int hp = values[0];
		int maxHp = values[1];
		int hp2 = 0;
		int maxHp2 = 0;
		int rage = 0;
		int maxRage = 0;
		// Passing two values selects the single-bar layout, and six values select three bars.
		if (values.length > 2)
		{
			hp2 = values[2];
			maxHp2 = values[3];
			rage = values[4];
			maxRage = values[5];
		}
		int textX = x;
		int barX = textX;
		int barY = y;
		if (values.length > 2)
		{
			for (int row = 0; row < 3; row++)
			{
				Graphics.drawImageRegion(barImage, 0, 3 * (row + 1) + 15 * row, 82, 15, Graphics.getAnchor(false, false), barX, barY + 3 * (row + 1) + 15 * row, 20);
			}
		} else
		{
			Graphics.drawImageRegion(barImage, 0, 3, 82, 15, Graphics.getAnchor(false, false), barX, barY + 3, 20);
		}
		if (hp > 0)
		{
			// The fill is scaled to 64 pixels and capped there, so hp 50 of 200 gives 16 pixels.
			// It is computed only when the value is positive, which is when a zero maximum makes
			// it throw.
			int fill = (64 * hp) / maxHp;
			fill = fill > 64 ? 64 : fill;
			Graphics.drawImageRegion(barImage, 0, 0, fill, 3, Graphics.getAnchor(false, false), barX + 15, barY + 3 + 6, 20);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(hp);
		// markIndex is the position of the value's last digit. drawSmallDigits uses it to place
		// the slash at the same x whatever the value's length.
		int markIndex = buffer.length() - 1;
		buffer.append("/");
		buffer.append(maxHp);
		drawSmallDigits(barNumberImage, buffer.toString(), textX + 43, barY + 3 + 6 - 8, markIndex);
		if (values.length > 2)
		{
			// The three bars are 18 pixels apart (barY + 9, + 27, + 45), matching the source row
			// spacing in barImage. Each number is drawn 8 pixels above its fill.
			int secondY = barY + 6 + 15 + 6;
			if (hp2 > 0)
			{
				int fill = (64 * hp2) / maxHp2;
				fill = fill > 64 ? 64 : fill;
				Graphics.drawImageRegion(barImage, 0, 18, fill, 3, Graphics.getAnchor(false, false), barX + 15, secondY, 20);
			}
			buffer.delete(0, buffer.length());
			buffer.append(hp2);
			markIndex = buffer.length() - 1;
			buffer.append("/");
			buffer.append(maxHp2);
			drawSmallDigits(barNumberImage, buffer.toString(), textX + 43, secondY - 8, markIndex);

			int thirdY = barY + 9 + 30 + 6;
			if (rage > 0) {
				int fill = (64 * rage) / maxRage;
				fill = fill > 64 ? 64 : fill;
				Graphics.drawImageRegion(barImage, 0, 36, fill, 3, Graphics.getAnchor(false, false), barX + 15, thirdY, 20);
			}
			buffer.delete(0, buffer.length());
			buffer.append(rage);
			markIndex = buffer.length() - 1;
			buffer.append("/");
			buffer.append(maxRage);
			drawSmallDigits(barNumberImage, buffer.toString(), textX + 43, thirdY - 8, markIndex);
		}
	}

	//右对齐到标记位的小号数字
	public static void drawSmallDigits(Image image, String text, int x, int y, int markIndex)
	{
		int digitWidth = 6;
		int digitHeight = 7;
		int step = 5;
		int digits[] = MathUtil.toDigits(text);
		// Moves back by one 5-pixel step for each character up to the mark, so the character after
		// the mark lands at x - 2. For "123/456" with mark 2 the start is x - 17, and the slash
		// falls at x - 2. Each glyph is read from source x = digit * 6.
		int startX = x - 2 - (markIndex + 1) * step;
		for (int k = 0; k < digits.length; k++)
		{
			Graphics.drawImageRegion(image, digits[k] * digitWidth, 0, digitWidth, digitHeight, Graphics.getAnchor(false, false), startX + k * step, y, 20);
		}
	}

	public static void drawCenterMessage(int index,
			Image portrait, String speaker, int nameWidth, String lines[], boolean portraitOnRight,
			boolean unusedFlag, int frame, int values[],
			boolean unusedFlag2)
	{
		int width = Graphics.getCanvasWidth();
		int panelHeight = 50;
		int panelTop = Graphics.getCanvasHeight() - panelHeight;
		int nameX = 0;
		int nameHeight = Graphics.getLineHeight() + 6;
		int nameY = Graphics.getCanvasHeight() - panelHeight - nameHeight;
		// The portrait goes at one canvas edge and the speaker box at the other: a right-side
		// portrait puts the name at x 0, and a left-side portrait puts it at canvas width minus
		// nameWidth.
		int portraitX;
		if (portraitOnRight)
			portraitX = Graphics.getCanvasWidth();
		else
			portraitX = 0;
		int portraitY = panelTop;
		if (portrait != null) {
			Graphics.drawImage(portrait, portraitX, portraitY, portraitOnRight ? 40 : 36);
		}
		if (!portraitOnRight) {
			nameX = Graphics.getCanvasWidth() - nameWidth;
		}
		// Without a speaker, no name box is drawn; the 50-pixel text panel along the bottom is
		// drawn either way.
		if (MathUtil.isNotEmpty(speaker)) {
			Graphics.drawCardWithCorners(panelImage, nameX, nameY, nameWidth, nameHeight);
			Graphics.drawCenteredStringColors(speaker, nameX, nameY, nameWidth, nameHeight, Graphics.unselectedTextColors);
		}
		Graphics.drawCardWithCorners(panelImage, 0, panelTop, width, panelHeight);
		Graphics.drawColoredLines(lines, 0, panelTop, width, panelHeight, Graphics.listTextColors, false, false);
	}

	public static String getRoleHeadPath(int index)
	{
		String path = null;
		// Returns the file path for indices 0 to 3 and null for any other index.
		switch (index)
		{
			case 0:
				path = "/a_rolehead01.png";
				break;

			case 1:
				path = "/a_rolehead02.png";
				break;

			case 2:
				path = "/a_rolehead03.png";
				break;

			case 3:
				path = "/a_rolehead04.png";
				break;
		}
		return path;
	}

	public static void drawOkMessage(String lines[])
	{
		int lineHeight = Graphics.getLineHeight() + 5;
		int totalHeight = lineHeight * lines.length;
		// Centres the block of lines in the canvas minus 30 pixels reserved for the soft keys. A
		// 208-pixel canvas with 16-pixel lines (21 with spacing) and three lines gives (178 - 63)
		// >> 1 = 57.
		int top = (Graphics.getCanvasHeight() - 30 - totalHeight) >> 1;
		Graphics.drawWhitePanelStyled(0, 0, Graphics.getCanvasWidth(), Graphics.getCanvasHeight(), true, false);
		Graphics.setColor(0xffffff);
		for (int line = 0; line < lines.length; line++)
			Graphics.drawString(lines[line], Graphics.getCanvasWidth() >> 1, top + lineHeight * line, 17);
		Graphics.drawSoftKeyLabels("OK", "Huỷ");
	}

	public static void drawTextGrid(String rows[][], boolean horizontal, int x, int y, int width, int height, int columnStep, int lineStep, int barHeight,
			boolean clear, boolean unusedFlag){
		// The background is either a black clear or a stage frame with optional black bars of
		// barHeight at the top and bottom. A null rows array returns after the background is
		// drawn.
		if (clear) {
			Graphics.clearScreen(0);
		} else
		if (GameCore.currentStage != null)
		{
			GameCore.currentStage.updateFrame();
			if (barHeight > 0)
			{
				Graphics.fillRect(0, 0, Graphics.getCanvasWidth(), barHeight, 0);
				Graphics.fillRect(0, Graphics.getCanvasHeight() - barHeight, Graphics.getCanvasWidth(), barHeight, 0);
			}
		}
		if (rows == null)
			return;
		// Both sizes are divided by the number of rows, so an empty rows array throws here.
		int rowHeight = height / rows.length;
		int columnWidth = width / rows.length;
		for (int row = 0; row < rows.length; row++)
		{
			// A null row stops the loop, so any rows after it are not drawn.
			if (rows[row] == null)
				break;
			int cellCount = rows[row].length;
			for (int cell = 0; cell < rows[row].length; cell++)
			{
				String text = rows[row][cell];
				// In horizontal mode each row is a line and its cells step by columnStep.
				// Otherwise each row is a column placed from the right (row 0 rightmost), and its
				// cells step down by lineStep.
				if (horizontal)
					Graphics.drawStringColors(text, x + cell * columnStep, y + row * rowHeight + (rowHeight >> 1), 0, Graphics.listTextColors);
				else
					Graphics.drawStringColors(text, x + (rows.length - row - 1) * columnWidth + (columnWidth >> 1), y + cell * lineStep, 0, Graphics.listTextColors);
			}

		}

	}

	public static void drawTitleBox(String text, int areaWidth, int areaHeight, int boxWidth, int boxHeight,
			boolean forceDefaultFill, boolean redraw)
	{
		// The subtractions happen before the shifts, which centres the box, and then it is raised
		// 11 pixels. With redraw set, the battle frame or the stage is painted first so the box
		// sits over a fresh scene.
		int boxX = areaWidth - boxWidth >> 1;
		int boxY = (areaHeight - boxHeight >> 1) - 11;
		if (redraw) {
			if (BattleController.instance != null)
				BattleController.instance.renderFrame();
			else
			if (GameCore.currentStage != null)
			{
				GameCore.currentStage.updateSpritesLight();
				GameCore.currentStage.updateFrame();
			}
		}
		Graphics.drawBlackPanelStyled(boxX, boxY, boxWidth, boxHeight, true, forceDefaultFill);
		if (MathUtil.isNotEmpty(text))
		{
			int padding = 4;
			Graphics.drawWrappedText(text, boxX, boxY, boxWidth, boxHeight, Graphics.unselectedTextColors, true, padding);
		}
	}

	public static void drawAttIcon(int x, int y, int index){
		int width = attIconImage.getWidth();
		// Draws the whole six-row icon column, then covers only row index with the same row from
		// attIconSelImage, at the same vertical offset.
		int rowHeight = attIconImage.getHeight() / 6;
		Graphics.drawImage(attIconImage, x, y, 0);
		int srcY = index * rowHeight;
		Graphics.drawImageRegion(attIconSelImage, 0, srcY, width, rowHeight, 0, x, y + srcY, 0);
	}

	public static void drawSetPieces(boolean owned[], int positions[], int x, int y, int unused,
			int frame)
	{
		Graphics.drawSlotFrame(x, y, 80, attIconImage.getHeight());
		Graphics.drawOutlinedText(GameCore.setNames[GameCore.ownTeam.setIndices[GameMenu.currentRole]], x + 40, y + 4, 17, Graphics.listTextColors);
		int sliceWidth = taozhuangImage.getWidth() / 5;
		int height = taozhuangImage.getHeight();
		// positions holds an x, y pair per piece at indices 2k and 2k + 1, so it needs ten entries
		// and owned needs five. Owned pieces get a highlight rectangle on every fifth frame.
		for (int k = 0; k < 5; k++)
			if (owned[k])
			{
				Graphics.drawImageRegion(taozhuangImage, sliceWidth * k, 0, sliceWidth, height, Graphics.getAnchor(false, false), positions[k << 1], positions[(k << 1) + 1], 17);
				if (frame % 5 == 0)
					Graphics.drawRect(positions[k << 1] - (sliceWidth >> 1), positions[(k << 1) + 1], sliceWidth, height, 0xFAB300);
			} else
			{
				Graphics.drawImageRegion(taozhuangBackImage, sliceWidth * k, 0, sliceWidth, height, Graphics.getAnchor(false, false), positions[k << 1], positions[(k << 1) + 1], 17);
			}
	}

	public static void drawEquipSlot(Item items[], int index, int x, int y, int width)
	{
		String name = null;
		if (items[index] != null)
			name = items[index].name;
		Graphics.drawSlotFrame(x, y, width, attIconImage.getHeight());
		if (name == null)
			Graphics.drawOutlinedText("Không có thiết bị", x + (width >> 1), y + (attIconImage.getHeight() >> 1) - 13, 17, Graphics.listTextColors);
		else
			Graphics.drawOutlinedText(name, x + (width >> 1), y + 4, 17, Graphics.listTextColors);
		if (name != null)
		{
			// The description is split on '|' and wrapped to the slot width minus 6. When the
			// lines are taller than the 50-pixel list and scrollTimer passes 15, each call scrolls
			// up 1 pixel. Five 14-pixel lines go back to 0 once the offset passes -56.
			String[] lines = MathUtil.splitLines(items[index].description, '|', width - 6, true);
			//超出显示区域时自动滚动
			if (lines.length * Graphics.getLineHeight() > 50 && scrollTimer > 15) {
				scrollOffset--;
				if (scrollOffset < -(lines.length - 1) * Graphics.getLineHeight())
					scrollOffset = 0;
			}
			Graphics.drawScrollList(lines, x + 3, y + 25, width - 6, 50, scrollOffset, 0, 0, Graphics.selectedTextColors);
		}
	}

	public static void drawFrameWithTitle(String title, boolean unusedFlag, int tabIndex, boolean unusedFlag2, boolean showMoney)
	{
		if (GameCore.currentStage != null)
		{
			// The stage background is painted under the saved drawing offsets, then the offsets are
			// swapped back. The menu frame is then drawn over it without repainting the scene into the
			// visible buffer.
			Graphics.swapOffsets();
			GameCore.currentStage.paintBackground(false);
			Graphics.resetClip();
			Graphics.swapOffsets();
		}
		// The background image is drawn at the origin over the whole design area. The border is
		// then three lines of different colours on each side, inset 0, 1 and 2 pixels, with the
		// side lines starting below the corner height.
		Graphics.drawImageTopLeft(UiPainter.bgImage, 0, 0, Graphics.getDesignWidth(), Graphics.getDesignHeight());

		Graphics.drawImage(corner1Image, 0, 0, 0);
		Graphics.drawImageAligned(corner1Image, Graphics.getAnchor(true, false), Graphics.getDesignWidth(), 0, 24);
		int cornerHeight = corner1Image.getHeight();
		int cornerWidth = corner1Image.getWidth();

		//三层边框
		Graphics.setRgbColor(96, 21, 0);
		Graphics.drawLineRaw(0, cornerHeight, 0, Graphics.getDesignHeight());
		// The right border is drawn at fixed x values 175, 174 and 173 rather than from
		// getDesignWidth, so this frame matches a 176-pixel-wide UI.
		Graphics.drawLineRaw(175, cornerHeight, 175, Graphics.getDesignHeight());
		Graphics.drawLineRaw(cornerWidth, 0, Graphics.getDesignWidth() - cornerWidth, 0);
		Graphics.drawLineRaw(1, Graphics.getDesignHeight(), Graphics.getDesignWidth() - 2, Graphics.getDesignHeight());
		Graphics.setRgbColor(250, 179, 0);
		Graphics.drawLineRaw(1, cornerHeight, 1, Graphics.getDesignHeight() - 1);
		Graphics.drawLineRaw(174, cornerHeight, 174, Graphics.getDesignHeight() - 1);
		Graphics.drawLineRaw(cornerWidth, 1, Graphics.getDesignWidth() - cornerWidth, 1);
		Graphics.drawLineRaw(2, Graphics.getDesignHeight() - 1, Graphics.getDesignWidth() - 2, Graphics.getDesignHeight() - 1);
		Graphics.setRgbColor(102, 70, 24);
		Graphics.drawLineRaw(2, cornerHeight, 2, Graphics.getDesignHeight() - 2);
		Graphics.drawLineRaw(173, cornerHeight, 173, Graphics.getDesignHeight() - 2);
		Graphics.drawLineRaw(cornerWidth, 2, Graphics.getDesignWidth() - cornerWidth, 2);
		Graphics.drawLineRaw(3, Graphics.getDesignHeight() - 2, Graphics.getDesignWidth() - 3, Graphics.getDesignHeight() - 2);

		int centerX = Graphics.getDesignWidth() >> 1;
		Graphics.drawImage(corner2Image, centerX, 0, 17);
		if (title != null)
		{
			Graphics.drawOutlinedText(title, centerX, 5, 17, new int[]{ 0xffffff, 0 });
		}
		// Same centred money line as drawBattleList: the sign and amount are placed at y 200 from
		// the 5-pixel digit estimate.
		if (showMoney)
		{
			int moneyY = 200;
			int moneyOffset = 2;
			String moneyText = Integer.toString(GameCore.ownTeam.money);
			int moneyWidth = moneyText.length() * 5 + moneyOffset + moneySignImage.getWidth();
			int moneyX = ((Graphics.getDesignWidth() - moneyWidth) >> 1) + moneySignImage.getWidth();
			Graphics.drawImage(moneySignImage, moneyX, moneyY, 40);
			Graphics.drawImageText(bigNumberImage, moneyText, digitWidths, moneyX + moneyOffset, moneyY, 36);
		}
	}

	public static void drawMoveSigns(boolean topEnabled, boolean bottomEnabled, int offset)
	{
		int centerX = Graphics.getDesignWidth() >> 1;
		int y = Graphics.getDesignHeight() - 10;
		// verMoveSignImage is released by releaseImages(2) and unloadAllImages, so this check
		// allows the call on screens that did not load it.
		if (verMoveSignImage != null)
		{
			// Only one arrow is drawn, and the top one wins when both flags are set. offset % 3
			// moves it down 0 to 2 pixels, so an increasing frame counter makes it bob.
			if (topEnabled)
			{
				Graphics.drawImageAligned(verMoveSignImage, Graphics.getAnchor(false, true), centerX, y + offset % 3, 3);
			} else
			if (bottomEnabled)
			{
				Graphics.drawImageAligned(verMoveSignImage, Graphics.getAnchor(false, false), centerX, y + offset % 3, 3);
			}
		}
	}

	public static void drawNumberBar(int x, int y, int width, int height, int value,
			int max, int colors[],
			boolean showText, boolean showBar){
		StringBuffer buffer = new StringBuffer();
		int markIndex;
		// Both values at -1 produce the text "-/-". The bar code then computes (-1 * width) / -1 =
		// width, but value > 0 is false, so no fill is drawn.
		if (value == -1 && max == -1) {
			buffer.append("-");
			markIndex = buffer.length() - 1;
			buffer.append("/");
			buffer.append("-");
		} else {
			buffer.append(value);
			markIndex = buffer.length() - 1;
			buffer.append("/");
			buffer.append(max);
		}
		int barX = x;
		int barY = y;
		int barWidth = width;
		if (showBar) {
			// The fill is clamped to between 1 and the full width: 30 of 200 on a 72-pixel bar
			// gives 10, and 1 of 1000 gives 0, which is raised to 1 so a tiny value still shows.
			// max must be non-zero whenever showBar is set.
			int fill = (value * barWidth) / max;
			fill = fill >= barWidth ? barWidth : fill;
			fill = fill > 0 ? fill : 1;
			if (value > 0) {
				Graphics.drawGradientBar(barX, barY, colors, fill, false);
				Graphics.drawLine(barX, y, barX, y + 2, colors[2]);
				Graphics.drawLine(barX + fill - 1, y, barX + fill - 1, y + 2, colors[0]);
			}
		}
		if (showText)
			Graphics.drawNumberMarked(smallNumberImage, buffer.toString(), columnWidths, x + (width >> 1), y - 2, 33, markIndex);
	}

	public static void drawNumberBarPlain(int x, int y, int width, int height, int value,
			int max, int colors[],
			boolean showText, boolean showBar){
		StringBuffer buffer = new StringBuffer();
		if (value == -1 && max == -1) {
			buffer.append("-");
			buffer.append("/");
			buffer.append("-");
		} else {
			buffer.append(value);
			buffer.append("/");
			buffer.append(max);
		}
		int barX = x;
		int barY = y;
		int barWidth = width;
		if (showBar) {
			// Unlike drawNumberBar, the fill is not raised to 1, so a small positive value can
			// round to an empty bar. The text is drawn with drawImageText, without a mark
			// position.
			int fill = (value * barWidth) / max;
			fill = fill >= barWidth ? barWidth : fill;
			if (value > 0) {
				Graphics.drawGradientBar(barX, barY, colors, fill, false);
				Graphics.drawLine(barX, y, barX, y + 2, colors[2]);
				Graphics.drawLine(barX + fill - 1, y, barX + fill - 1, y + 2, colors[0]);
			}
		}
		if (showText)
			Graphics.drawImageText(smallNumberImage, buffer.toString(), columnWidths, x + (width >> 1), y - 2, 33);
	}

	private static void drawButtonDialog(String title, String value, String line1, String line2,
			boolean hasNext, boolean hasPrev, boolean fullScreen)
	{
		int rowStep = 25;
		int rowHeight = 23;
		int width = 150;
		int height = 130;
		// Centres a 150x130 dialog in the design area, or in the full canvas when fullScreen is
		// set. Rows are 25 pixels apart from 4 pixels below the top.
		int freeWidth = Graphics.getDesignWidth() - width;
		int freeHeight = Graphics.getDesignHeight() - height;
		if (fullScreen)
		{
			freeWidth = Graphics.getCanvasWidth() - width;
			freeHeight = Graphics.getCanvasHeight() - height;
		}
		int x = freeWidth >> 1;
		int y = freeHeight >> 1;
		int textY = y + 4;
		Graphics.drawBlackPanelStyled(x, y, width, height, true, false);
		int row = 0;
		Graphics.drawCenteredStringColors(title, x, textY + row * rowStep, width, rowHeight, Graphics.unselectedTextColors);
		row++;
		Graphics.drawStringCenteredColor(value, x, textY + row * rowStep, width, rowHeight, 0xffffff);
		// The arrows sit on the value row: hasPrev is drawn 18 pixels in from the left edge and
		// hasNext 18 pixels in from the right edge.
		if (hasPrev)
			Graphics.drawImageAligned(verMoveSignImage, Graphics.getAnchor(false, true), x + 18, textY + row * rowStep + 11, 3);
		if (hasNext)
			Graphics.drawImageAligned(verMoveSignImage, Graphics.getAnchor(false, false), x + width - 18, textY + row * rowStep + 11, 3);
		row++;
		Graphics.drawString(line1, x + 15, textY + row * rowStep + 11, 6, 0xffffff);
		row++;
		Graphics.drawString(line2, x + 15, textY + row * rowStep + 11, 6, 0xffffff);
		row++;
		Graphics.setColor(0xffffff);
		Graphics.drawSoftKeyLabelsAt("OK", "Huỷ", x, y, width, height, 4);
		row++;
	}

	public static void drawCountPrice(String title, int price, int count, int max, boolean fullScreen){
		// Builds the three dialog texts in one reused buffer: count over max with a unit word,
		// total price as count * price, and the team's money. Both arrows are always shown.
		StringBuffer buffer = new StringBuffer();
		buffer.append(count);
		buffer.append("/");
		buffer.append(max);
		buffer.append(" ");
		buffer.append("个");
		String countText = buffer.toString();
		buffer.delete(0, buffer.length());
		buffer.append("Tổng giá: ");
		buffer.append(count * price);
		String totalText = buffer.toString();
		buffer.delete(0, buffer.length());
		buffer.append("Tiền: ");
		buffer.append(GameCore.ownTeam.money);
		drawButtonDialog(title, countText, totalText, buffer.toString(), true, true, fullScreen);
	}

	/**
	 * The private constructor keeps the class from being instantiated; all members are static.
	 */
	private UiPainter() {}
}
