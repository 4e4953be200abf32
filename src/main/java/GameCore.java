/*
 * Runs the game as a singleton Runnable. Its run method shows a splash screen, loads resources and
 * saved settings, asks whether to play music, then keeps building and executing the Scene for
 * stageId until stopGame clears the running flag. Nearly all state is static and shared with the
 * scene, menu and battle code: the party, heroes, progress flags and an image cache. beginFrame is
 * paired with endFrame or endTransition so that each loop pass lasts at least 80 ms. Saves use the
 * record store "p50_record": records 1 to 3 hold game saves, 4 to 6 their menu summaries, and 7
 * the settings and purchases.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏主循环、全局状态以及记录存储（RecordStore）的读写。
 */
public class GameCore implements Runnable {
	/**
	 * Single lazily created instance. getInstance builds it on the first call, and after
	 * releaseInstance drops it the next call builds a new one.
	 */
	private static GameCore instance;
	public static boolean hasInstance() {
		if (instance == null)
			return false;
	    return true;
	}
	public static GameCore getInstance(){
		if (instance == null)
		{
			instance = new GameCore();
		}
		return instance;
	}
	public static void releaseInstance() {
		instance = null;
	}
	private GameCore() {
	}

	/**
	 * Current mode number. setMode also restarts frameCount at zero.
	 */
	private static int mode = 0;
	/**
	 * Cleared only by stopGame. While it stays true, run starts one stage after another.
	 */
	private static boolean running = true;
	/**
	 * Counts frames since the last setMode call. advanceFrame adds one per frame.
	 */
	private static int frameCount;
	/**
	 * Taken by markFrameStart at the start of a frame. limitFrameRate measures the frame's elapsed
	 * time against it.
	 */
	private static long frameStartTime = 0;

	/**
	 * Setting ids shown in the settings screen, in display order. Each id indexes settingNames,
	 * settingValues and settingHelp, and the array stays null until initMenuItems runs.
	 */
	public static int[] menuItems;

	/**
	 * Parallel with settingValues and settingHelp. Index 0 is the setting applySetting treats as
	 * music and index 1 the one it maps to effectsOn.
	 */
	public static final String[] settingNames = { "Music：", "Hiệu ứng：" };

	/**
	 * Option labels per setting. A setting's stored value is the index into its row, so
	 * runSettingsMenu clamps music to 0 to 3 and effects to 0 to 1.
	 */
	public static final String[][] settingValues = { { "Đóng", "Nhỏ", "Trong",
			"Lớn" }, { "Đóng", "Mở" } };

	/**
	 * buildSettingHelp splits each entry into lines at every '|' and wraps it to the canvas width
	 * minus 35.
	 */
	public static final String[] settingHelp = {
			"Lời khuyên：|Tùy chọn này điều khiển kích thước của chuyển đổi âm nhạc và。|Nếu game chạy trên điện thoại của bạn hiệu quả thấp, việc đóng cửa đề xuất của âm nhạc。",
			"Mẹo：|Lựa chọn này điều khiển các hiệu ứng chuyển đổi。Nếu hiệu quả của quá trình này trong các trò chơi quá chậm hoặc lỗi, bạn có thể thử lần lượt tắt tùy chọn này。" };

	/**
	 * Starting scroll position of the help panel, restored whenever a new help text is shown.
	 */
	private static int defaultScrollOffset = 10 * 2;
	private static int scrollOffset = defaultScrollOffset;
	/**
	 * Tip drawn by showTip. It is picked at random on the tip's first frame and kept for the
	 * frames after it.
	 */
	private static int tipIndex = 0;
	public static Image bigMenuBigWord;
	public static Image bigMenuSmallWord;

	public static int stageId = 0;

	/**
	 * Player position for the next stage that is built. -1 means keep the stage's own position,
	 * and runStage puts each back to -1 after using it.
	 */
	private static int pendingPosX = -1;
	private static int pendingPosY = -1;
	/**
	 * Action id from startStage or a loaded save. readGameState also applies it to a live player
	 * sprite, and restartStage passes it on again.
	 */
	public static int pendingActionId = -1;

	public static Scene currentStage;

	/**
	 * Maps a key string to a loaded Image. The getCachedImage overloads fill it, and the
	 * removeCachedImage overloads and clearImageCache empty it.
	 */
	public static Hashtable imageCache = new Hashtable();

	public static Party ownTeam;
	public static Hero[] mates;
	public static int[] spareTableA = null;
	public static int[] spareTableB = null;
	public static int[] spareTableC = null;
	public static int[] monsterIndex = null;
	/**
	 * Labels shown for empty save slots, indexed by slot number. Index 2 is the slot autoSave
	 * uses.
	 */
	public static final String[] saveSlotNames = { "Save 1", "Save 2",
			"AutoArchive", "**Save" };
	public static int savedCounter = 0;
	public static boolean purchasedSkill = false;
	public static boolean musicDisabled = false;
	public static boolean bonusHealFlag = false;
	public static boolean rewardFlagD = false;
	public static boolean rewardFlagE = false;
	public static boolean bonusUnlocked = false;
	public static int difficulty = 0;
	public static String currentMission = "không có nhiệm vụ";
	public static byte[] mateFlags = new byte[100];
	public static int[] statTable = new int[120];
	public static int goldAmount = 0;
	public static byte[] itemCounts = new byte[50];
	public static boolean extraUnlockG = false;
	public static boolean musicOn = false;
	public static boolean effectsOn = true;
	public static boolean tutorialSeen = false;
	public static int speedLevel = 1;
	public static boolean gameComplete = false;
	/**
	 * Save slot 0 to 2 that the current game was loaded from or auto-saved to. -1 means none yet,
	 * and autoSave then claims slot 2.
	 */
	public static short activeSaveSlot = -1;
	/**
	 * Per-slot copy of statTable[0] from the last auto-save. autoSave writes again only when
	 * statTable[0] differs from the active slot's entry.
	 */
	public static int[] slotFlags = { -1, -1, -1 };
	public static boolean eventOneDone = false;
	public static boolean eventTwoDone = false;
	public static boolean eventThreeDone = false;
	public static boolean eventFourDone = false;
	public static int playTime = 0;
	public static int stepCount = 0;
	public static final int[] enemyGroupOffsets = { 2, 16, 22, 30, 40, 50, 60, 68, 76,
			86, 94, 104, 118, 126, 136, 144, 154, 162, 170, 180, 188, 202, 212,
			226, 234, 244, 258, 268, 278, 286, 300, 310, 324, 332, 342, 350,
			358, 372, 380, 394, 404, 412, 426, 436, 450, 460, 470, 484, 492,
			502, 510, 524, 532, 542, 550, 564, 572, 582, 596, 604, 614, 628,
			638, 646, 656, 670, 678, 684, 698, 708, 718, 726, 732, 740, 746,
			752, 762, 776, 786, 794, 802, 812, 826, 834, 840, 850, 864, 872,
			886, 892, 898, 904, 914, 924, 938, 952, 960, 970, 984, 990, 1004,
			1010 };
	public static final short[] emptyShortArrayA = {};
	public static final short[] emptyShortArrayB = {};
	public static final short[] emptyShortArrayC = {};
	public static final short[] emptyShortArrayD = {};
	public static final short[] emptyShortArrayE = {};
	/**
	 * Ascending levels. Reward 7 raises bestLevel to the first entry above it: 51 becomes 110, 110
	 * becomes 120, and 120 stays unchanged.
	 */
	public static final short[] bonusLevels = { 51, 110, 120 };
	/**
	 * Starts at the first bonus level and is stored with the settings in record 7.
	 */
	public static short bestLevel = bonusLevels[0];
	public static final String[] tipTexts = {
			"Feipeng đó sẽ ảnh hưởng đến kết quả",
			"Super bắn không tiêu thụ thuốc",
			"Khói để thoát khỏi trận chiến",
			"Còn lại menu ngay lập tức lưu trữ",
			"Lin Feng-xỏ lỗ ngay lập tức giết chết",
			"Có thể mua thuốc trận chiến",
			"Tắt âm nhạc để nâng cao hiệu quả",
			"Chuyến bay không Yudi",
			"Thiết bị cấp của câu chuyện",
			"Người học việc tại các đá thần thợ rèn" };

	public static final short[][] skillGroups = { {},

	{ 1, 8, 14 }, { 1, 3, 4, 5, 6, 12, 14, 15, 16 },
			{ 14, 15, 16, 7, 8, 1 },

			{ 48, 49, 50, 51, 52, 100, 101, 102, 103, 107, 108, 109 },
			{ 53, 54, 55, 104, 105, 106, 110, 111 }, { 18, 19, 20, 21, 22, 23,
					87, 88, 89, 90, 91, 112, 113, 114, 122, 123, 124 },
			{ 30, 31, 32, 33, 37, 38, 39, 40, 127, 96, 97, 117, 119, 118 },
			{ 24, 25, 26, 27, 28, 29, 92, 93, 94, 95, 115, 116, 125, 126 },

			{ 56, 57, 58, 59, 60, 63 },
			{ 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 },
			{ 34, 35, 36, 41, 42, 43, 44, 45, 46, 47, 98, 99, 120, 121 },
			{ 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46 },
			{ 58, 62, 72, 73, 74, 95, 42, 46, 47, 34 },

			{ 17, 18, 19 }, { 20, 21, 22 }, { 23, 24, 25 },
			{ 65, 68, 71, 74 }, { 65, 68, 71, 74, 63, 66, 69, 72 },
			{ 56, 57, 58, 59, 60 } };
	public static short[] defaultSkills = { 7, 8, 9, 10, 11, 12, 13, 14 };
	public static final int[] levelUpExp = { 2, 3, 4, 6, 8, 10, 12, 15, 20, 25,
			30, 60, 70, 80, 90, 95, 105, 110, 115, 120, 125, 250, 275, 300,
			325, 350, 400, 450, 500, 550, 600, 1200, 1600, 1800, 2000, 2200,
			2500, 2700, 3000, 3300, 3600, 4000, 4300, 4600, 4900, 5200, 5600,
			6000, 6400, 6800, 7200, 11000, 12000, 13000, 14000, 15000, 16000,
			17000, 18000, 19000, 20000, 40000, 43000, 46000, 49000, 52000,
			55000, 58000, 61000, 65000, 70000, 105000, 110000, 115000, 120000,
			125000, 130000, 135000, 140000, 145000, 150000, 230000, 250000,
			270000, 290000, 310000, 350000, 390000, 430000, 470000, 520000,
			800000, 900000, 999999, 999999, 999999, 999999, 999999, 999999,
			999999 };
	public static final short[][][] levelSkills = {
			{ { 0, 0 }, { 3, 8 }, { 9, 14 }, { 7, 20 }, { 11, 26 }, { 5, 104 } },
			{ { 0, 56 }, { 1, 80 }, { 4, 86 }, { 8, 98 }, { 9, 92 } },
			{ { 22, 44 }, { 0, 32 }, { 0, 38 }, { 20, 50 }, { 18, 107 } },
			{ { 0, 62 }, { 0, 63 }, { 0, 64 }, { 0, 74 } } };

	public static final byte[] stageBattleBackground = { 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 1,
			1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 1, 1, 0, 1, 1 };
	public static final String[] batImagePaths = { "/b_bat2.png", "/b_bat3.png" };
	public static final int[] battleMapIds = { 0, 0 };

	public static final int[][] teamRoster = { { 2, 20, 21 }, { 1, 30, 13 },
			{ 0, 30, 17 }, { 4, 30, 16 }, { 0, 30, 0 }, { 1, 30, 3 } };
	public static final int[][][] formationTable = {
			{ { 24, 25, 26 }, { 30 } }, { { 24, 25 }, { 27 } },
			{ { 24, 26 }, { 28 } }, { { 25, 26 }, { 29 } } };
	public static String[] setNames = { "Yuen Long Set", "Đặt phá vỡ video",
			"Red Phoenix Set", "Blood Fury Set" };

	public static final short[][] skillIdRowsA = { { 0, 1, 2, 3, 4, 5 },
			{ 6, 7, 8, 9, 10, 11 }, { 12, 13, 14, 15, 16, 17 }, { 58 } };
	public static final short[][] skillIdRowsB = { { 59, 63, 64, 65 },
			{ 60, 66, 67, 68 }, { 61, 69, 70, 71 }, { 62, 72, 73, 74 } };
	public static final short[][] skillIdRowsC = { { 75, 76, 77 },
			{ 78, 79, 80 }, { 81, 82, 83 }, { 84, 85, 86 } };

	public static final String[][] mateStatusTexts = {
			{ "Chim con", "La trường mình", "Được làm nhỏ", "Nhận được tốt hơn",
					"Gio\u0309i", "Trong tầm nhìn", "Chưa từng có" },
			{ "Chim con", "La trường mình", "Được làm nhỏ", "Nhận được tốt hơn",
					"Gio\u0309i", "Trong tầm nhìn", "Chưa từng có" },
			{ "Chim con", "La trường mình", "Được làm nhỏ", "Nhận được tốt hơn",
					"Gio\u0309i", "Trong tầm nhìn", "Chưa từng có" },
			{ "\u5944\u5944 hơi thở", "Ngoài chữa bệnh", "Kéo dài", "Bất lực", "",
					"Thiêng liêng hơn bao giờ hết", "Chưa từng có" } };

	public static final short[][] itemRecipes = { { 0, 63, 56, 1 },
			{ 1, 63, 57, 2 }, { 2, 63, 58, 3 }, { 3, 63, 59, 4 },
			{ 4, 63, 60, 5 }, { 6, 63, 56, 7 }, { 7, 63, 57, 8 },
			{ 8, 63, 58, 9 }, { 9, 63, 59, 10 }, { 10, 63, 60, 11 },
			{ 12, 63, 56, 13 }, { 13, 63, 57, 14 }, { 14, 63, 58, 15 },
			{ 15, 63, 59, 16 }, { 16, 63, 60, 17 } };

	public static final short[] missionVarSlots = { 13, 14, 15, 16, 17, 19, 20, 21,
			22, 23, 24, 26, 27 };
	public static String[] missionTitles = {
			"Trẻ em có tiền tư nhân, nước",
			"Phụ nữ sinh ra không may mắn",
			"Cơm chiên thơm",
			"Sweet Plum",
			"Tổng thống Bush yêu thầm",
			"Park Bo nên",
			"Bác Lee tìm kiếm các loại thuốc",
			"Đầu tư cho các con bạc",
			"Phát hiện rượu",
			"Hoa Kỳ Junior High họ",
			"Hãy thử vận may của mình",
			"Đáy hố cắt địch",
			"Feipeng lệnh bí mật" };
	public static String[] missionDescriptions = {
			"Happy rừng núi để tìm tiếp xúc với cô gái nhỏ。",
			"Acacia House để tìm nước, trẻ em, càng sớm càng tốt",
			"Tìm Lvxiang Chuan nói chuyện, bạn biết ông sẽ tái",
			"Bên ngoài dưới gốc cây một để chọn một số mận vào vốn của thương nhân",
			"Jia Ding Bush tìm một người giúp việc mới Tây Temple",
			"Star-Soul từ lá của những cây lớn phía sau nhà đào Bo Garden Hình",
			"Bác Lâm, hạnh phúc vì có rất cần thiết vàng thuốc đau",
			"Nhìn con bạc thời gian tới là giành lại tiền Zhang",
			"Dưới gốc cây với rượu nho để chia sẻ Kocho",
			"Thanh Accord như Acacia House, đi vào và thấy",
			"Để thách thức một casino đánh bạc lớn của weirdo chỉ",
			"Nếu bị giết chết trong các Lu nhỏ, Yu-Bo để giành được sự tin tưởng",
			"Đặt hàng để thu thập một bộ đầy đủ của mười Feipeng có phần thưởng hào phóng" };
	public static int[] rewardThresholds = { 3, 10, 20, 30, 40, 50, 60, 70, 80 };
	public static final String[] tutorialTexts = {
			"Xin chúc mừng, bạn sẽ có được quyền hạn mới, các tầng đầu tiên của mỗi môn võ thuật được tự do để nắm bắt, và một khi họ đạt trình độ, bạn sẽ tự động hiểu。",
			"Xin chúc mừng, bạn có level 10, bạn có thể nâng cấp giao diện để nâng cấp võ thuật“Lái xe vào khoảng cách”võ thuật, bạn có thể đến đó để thấy kinh doanh của quán rượu, có rất nhiều thiết bị có thể được thay thế。",
			"Xin chúc mừng, bạn có cấp độ 20, nâng cấp giao diện và kịp thời xem võ thuật để nâng cao trình độ võ thuật và thay thế kịp thời của các thiết bị có thể làm cho các trận chiến dễ dàng hơn。",
			"Bây giờ bạn thực sự có thể sử dụng phép thuật“Meteor hàng tháng” và trong hành lý để tìm nó cho các cụ。",
			"Magic có thể nâng cao các tài sản bằng cách giả mạo。Bây giờ, bạn có thể đến thợ rèn, có, giả mạo“Phổ biến hàng tháng”！",
			"Tăng cường vai trò của mỗi của một số cấp, bạn có thể đến đó để thấy kinh doanh, việc thay thế các thiết bị và trình độ của mình phù hợp này là rất quan trọng。",
			"Đừng quên để rèn tay của các ảo thuật, nâng cấp phép thuật, cho phép bạn dễ dàng đáp ứng cho tất cả các kẻ thù！",
			"Feipeng để thu thập, xử lý sẽ là một tác động đáng kể đến các trò chơi, thường là bên trái của lối vào của các quán rượu, nơi Bái Xiaosheng hỏi nó。",
			"Bây giờ, bạn đã có sức mạnh đáng kể, và có thể đi sau khi phù hợp với, các cao những con người kỳ diệu dám nghĩ đến những điều này！" };

	public static final String[] helpTexts = {
			"Hoạt động cơ bản của trò chơi，“2、4、6、8”để di chuyển nhân vật, nhấn phím“5（xác nhận）”chìa khóa để mở cuộc đối thoại và ngực。Xem hệ thống menu, phím mềm trái, phím mềm bên phải để xem trình đơn vai trò。",
			"Feipeng làm tổng cộng mười, muốn biết chi tiết Feipeng tự, bạn có thể vào bên trái của lối vào đấu trường của các quán rượu Xiaosheng Bái。",
			"Yu Ying nhà nước, ngoài việc đẩy nhanh tốc độ, vai trò này là không bị trở ngại nào, và sẽ không kích hoạt cảnh của các trận đánh quái vật。",
			"Vai trò độc quyền của ma thuật, ngoài việc phù hợp với thành phần, mang một tính chất mạnh mẽ, mà còn rèn công cụ nâng cấp để tạo ra một thế giới duy nhất 。Chủ quán rượu thợ rèn kỹ thuật này, ông là sự lựa chọn tốt nhất để tìm。",
			"Bài Xiaosheng trường toàn trí, toàn trí, và nếu như vậy để khám phá những bí mật của Sky Bird, sau đó đã đi với anh ta, và anh lại ở lối vào của quán rượu。",
			"Từ bây giờ, mọi truy cập vào một người học việc để Xiaosheng Feipeng Bái có thể là một chút thô để được đền bù thích hợp ở đâu, ngoài tiền bạc, thiết bị, kinh nghiệm, tài liệu bên ngoài, mà còn gây ngạc nhiên thú vị！",
			"Xin chúc mừng, bạn sẽ có được mảnh đầu tiên của“đá lửa Tiên”，nó không chỉ là vật chất giả mạo ma thuật, mà còn là một điều cần thiết để sửa chữa thiết bị nhất định, bạn có thể hoàn thành nhiệm vụ, đánh bại kẻ thù, mở ngực để có được。",
			"Giả mạo chính thức khai trương hệ thống các trò chơi để nâng cấp vũ khí có thể được giả mạo để trở thành ma thuật mạnh nhất, đi đến thợ rèn, quán rượu nói chuyện về nó, anh ấy hạnh phúc trong rừng ở góc phía đông nam（phía dưới bên phải）。",
			"Trong trò chơi, nếu có một số điều về nhiệm vụ, trực tiếp giáp với các mặt hàng gần phía sau, bâ\u0301m phi\u0301m“5（xác nhận）”chìa khóa để có được ra ngoài。",
			"Từ nay, các trận chiến có thể được một số thách thức, kịp thời thay thế các thiết bị có thể làm cho các trận chiến dễ dàng hơn.",
			"Nhiều lần trong tương lai, bạn có thể kiểm soát các công việc hoàn thành Ye-Xiang, Ye-Xiang cấp cao, công suất mạnh mẽ, có thể cung cấp cho bạn một trải nghiệm khác nhau。",
			"Quang cảnh sẽ xuất hiện ở phía trước của cuộc chiến vơ\u0301i Boss, bây giờ bạn tự động lưu trữ。Boss sau khi chiến tranh trước đây, hệ thống sẽ tự động lưu trữ hoạt động hoàn thành。",
			"Bây giờ, nữ diễn viên đã tham gia hàng ngũ。Trong trình đơn cột“trận chiến”xác định xem người tham gia vào việc chiến đấu。",
			"Yuen Long cổ đã trở thành mặc áo giáp Kai Dragon Yuen, Yuen Long，“Yuen Long”là bộ ma thuật chuyển giao độc quyền Mengxing Hun, Xin chúc mừng để có được một số áo giáp！Thu thập một bộ đầy đủ của lắc để chơi thần！",
			"。。。。14 thủ thuật", "。。。。15 thủ thuật",
			"Để đi ra ngoài dưới gốc cây một để chọn một số cây bayberry bên ngoài thủ đô để chọn một số thương nhân để cây bayberry doanh vốn bên ngoài để chọn một số cây bayberry ngay bên ngoài thủ đô để chọn một số thương nhân cho các thương gia vốn Bayberry",
			"。。。。17 thủ thuật", "。。。3 mẹo", "。。。4 mẹo",
			"。。。。5 mẹo", "。。。6 mẹo", "。。。7 mẹo", "。。。8 mẹo",
			"。。。。9 mẹo" };

	/**
	 * Combined count of help and tutorial texts: 25 plus 9 gives 34.
	 */
	public static final int tutorialCount = helpTexts.length
			+ tutorialTexts.length;
	public static final int[][] attackHitFrames = { { 0, 4 }, { 0, 4 }, { 2, 6 },
			{ 1, 5 } };
	public static int pageIndex = 0;
	public static final int[] indexSeqA = { 0, 1, 2, 3, 4, 5, 6, 7 };
	public static final int[] indexSeqB = { 3, 4, 5, 6, 7, 8, 9, 10 };
	/**
	 * comboStartFrames, comboWindowFrames, comboDamagePercents and comboHitFrames each hold ten
	 * entries that belong together at the same index.
	 */
	public static final int[] comboStartFrames = { 14, 15, 16, 17, 14, 15, 16, 17,
			14, 15 };
	public static final int[] comboWindowFrames = { 12, 12, 12, 12, 11, 11, 11, 11,
			10, 10 };
	public static final int[] comboDamagePercents = { 10, 15, 20, 25, 30, 35, 40, 50,
			60, 100 };
	public static final int[][] comboHitFrames = { { 1 }, { 1 }, { 1 }, { 1 },
			{ 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } };
	public static final int[] nightWindowStageIds = { 21, 27, 28, 29, 30 };
	/**
	 * Rows are parallel to nightWindowStageIds, one row for each of its five ids. Each row holds
	 * an even number of values.
	 */
	public static final int[][] nightWindowPositions = { { 78, 227, 124, 227 },
			{ 224, 36, 256, 36, 271, 36, 304, 36 },
			{ 289, 69, 305, 69, 351, 69, 367, 69, 256, 133, 272, 133, 384, 133,
					400, 133, 96, 197, 128, 197, 528, 197, 560, 197 },
			{ 448, 325, 464, 325, 336, 100, 417, 100, 48, 180, 64, 180 },
			{ 32, 276, 272, 292, 288, 292, 336, 292, 368, 292, 383, 292 } };
	public static boolean lockedMenu = false;
	public static final String[] editMenuLabels = { "Sửa đổi các biến",
			"Thêm mục", "Thêm thiết bị", "Thêm kỹ năng", "Sửa đổi các kinh nghiệm",
			"Sửa đổi mức", "Sửa đổi tiền", "Bỏ qua những cái tên rất lạ",
			"Chuyển điểm", "Trace đầu ra" };

	public static ScreenEffect introEffect;


	/**
	 * Fills statTable from resource "/e": a short count, then that many shorts widened to int. The
	 * count must not exceed the 120 entries of statTable. Entries past the count keep their old
	 * values, and IO errors are only printed.
	 */
	private static void loadStatTable() {
		DataInputStream in = MathUtil.openStream("/e");
		try {
			short count = in.readShort();
			for (int i = 0; i < count; i++) {
				GameCore.statTable[i] = in.readShort();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts frameCount, so getFrameCount counts frames since this switch.
	 */
	public static void setMode(int newMode) {
		mode = newMode;
		frameCount = 0;

	}

	/**
	 * The record store comes first, so record 7's settings are in place before the intro, the stat
	 * table and the data files load. MathUtil.init and finishLoading surround all loading, and
	 * initMenuItems runs last.
	 */
	public static void initGameData() {
		MathUtil.init();

		initRecordStore();
		initIntro();
		
		loadStatTable();
		loadGameData();

		MathUtil.finishLoading();

		initMenuItems();
	}

	public void run() {
		// 1.启动界面
		showSplashScreen();
		// 2.数据初始化
		initGameData();
		// 3.是否开音效选择
		showSoundPrompt();

		// 4.开始
		while (running) {
			// Each call blocks until the current scene stops. startStage changes stageId and stops
			// the scene, so the next pass builds the new stage. stopGame also clears running,
			// which ends the loop.
			runStage();
		}
		// Reached only after stopGame.
		GameMIDlet.quit();
	}

	/**
	 * Stops the scene and the outer loop together. currentStage must be non-null here.
	 */
	public static void stopGame() {
		currentStage.codeStopped = true;
		currentStage.running = false;
		running = false;
	}

	/**
	 * Spins, yielding the thread, until ms milliseconds have passed. Zero or a negative value
	 * returns at once.
	 */
	public static void busyWaitMillis(long ms) {
		long endTime = ms + System.currentTimeMillis();
		while (endTime > System.currentTimeMillis()) {
			Thread.yield();
		}
	}

	// 等到有按键或超时为止
	public static void waitUntilReady(long ms) {
		// Clearing keys first keeps a press made before the call from ending the wait at once. The
		// loop then repaints about every 80 ms until the action key is pressed or ms milliseconds
		// have passed.
		Graphics.resetKeys();

		long endTime = ms + System.currentTimeMillis();
		while (!Graphics.isActionPressed()
				&& System.currentTimeMillis() < endTime) {
			Graphics.beginPaint();
			Thread.yield();
			Graphics.repaintNow();
			busyWaitMillis(80);
		}
	}

	public static void markFrameStart() {
		frameStartTime = System.currentTimeMillis();
	}

	// 每帧至少 80 毫秒
	public static void limitFrameRate() {
		// Pads each frame to at least 80 ms. A frame that took 30 ms waits the remaining 50; one
		// that took 100 ms waits nothing.
		long elapsed = System.currentTimeMillis() - frameStartTime;
		final int oneFrameMillis = 80;
		if (elapsed < oneFrameMillis)
			busyWaitMillis(oneFrameMillis - elapsed);
	}

	/**
	 * Pair with endFrame or endTransition around each frame's drawing and input checks, so
	 * markFrameStart and limitFrameRate measure the same frame.
	 */
	public static void beginFrame() {
		markFrameStart();
		flushScreen();
	}

	public static void endFrame() {
		advanceFrame(false);
		limitFrameRate();
	}

	/**
	 * Same as endFrame except it passes true, so resetFrameState is skipped.
	 */
	public static void endTransition() {
		advanceFrame(true);
		limitFrameRate();
	}

	public static void flushScreen() {
		Graphics.beginPaint();
	}

	/**
	 * Repaints, calls Graphics.endKeys, then counts the frame. keepFrameState true skips
	 * resetFrameState.
	 */
	public static void advanceFrame(boolean keepFrameState) {
		if (!keepFrameState)
			resetFrameState();
		Graphics.repaintNow();
		Graphics.endKeys();
		frameCount++;
	}

	private static void resetFrameState() {
	}

	public static int getFrameCount() {
		return frameCount;
	}

	public static void showSplashScreen() {
		Object[] blankAreaPaths = null;
		int[] blankAreaIds = null;
		int ENTER_LEAVE_Delays = 20;
		if (blankAreaPaths != null)
		{
			for (int i = 0; i < blankAreaPaths.length; i++) {
				int delay = ENTER_LEAVE_Delays;
				Image blankArea = MathUtil.loadImage((String) blankAreaPaths[i], true);
				while (delay-- > 0)
				{
					beginFrame();
					Graphics.clearScreen(blankAreaIds[i]);
					Graphics.drawFullImage(blankArea);
					endFrame();
				}
			}
		}

		String[] logoAnimPaths = { "/x6_logo.png", "/x6_2009.png" };
		Image logo = MathUtil.loadImage(logoAnimPaths[0], true);
		Image logo2009 = MathUtil.loadImage(logoAnimPaths[1], true);
		// The logo frame repeats 20 times, so with the 80 ms frame floor the splash lasts at least
		// 1.6 s.
		int delay = ENTER_LEAVE_Delays;
		while (delay-- > 0) {
			beginFrame();
			Graphics.clearScreen(0);
			Graphics.drawFullImage(logo);
			Graphics.drawImage(logo2009, Graphics.getCanvasWidth() >> 1,
					Graphics.getCanvasHeight() - 5, 33);
			endFrame();
		}
	}

	public static void showSoundPrompt() {
		// Loops until the player answers: the left soft key or select sets musicOn, back clears
		// it. Only the flag is set here.
		int scene = 1; // 当前场景
		while (scene != 0) {
			beginFrame();

			Graphics.clearScreen(0);
			Graphics.drawCenteredMessage("mở âm nhạc？", 0xFFFFFF);

			Graphics.drawSoftKeyLabels("Co\u0301", "Không");

			if (Graphics.isLeftSoftKeyOrSelect()) {
				musicOn = true;
				scene = 0;
			} else if (Graphics.isBackPressed()) {
				musicOn = false;
				scene = 0;
			}

			endFrame();
		}
	}

	public static void initMenuItems() {
		// Builds the list [0, 1], the music setting followed by the effects setting.
		Vector v_menuItems = new Vector();
		v_menuItems.addElement(new Integer(0));
		v_menuItems.addElement(new Integer(1));

		menuItems = new int[v_menuItems.size()];
		for (int i = 0; i < menuItems.length; i++) {
			Integer item = (Integer) v_menuItems.elementAt(i);
			menuItems[i] = item.intValue();
		}
	}

	// 设置界面

	public static void runSettingsMenu() {
		// Runs until back is pressed, which saves settings record 7 and returns. Changes take
		// effect immediately through applySetting. While key 17 is down, selIndex decreases if key
		// 1 is also down and increases otherwise. Key 68 changes the value the same way, with key
		// 64 choosing the decrease.
		int selIndex = 0;
		int[] values = readSettingValues();
		String[][] helpLines = buildSettingHelp();
		String[] curHelp = helpLines[selIndex];
		scrollOffset = defaultScrollOffset;

		int frameDelay = 10;
		int[] fadeColors = MathUtil.buildColorRamp(10, 0xFFF600, 0xFFFFFF);
		int helpFade = 0;
		int helpFadingOut = 0;
		while (true) {
			beginFrame();
			drawSettingsMenu(selIndex, values, curHelp, 0xFFFFFF);

			if (Graphics.isBackPressed()) {
				writeRecord(7);
				return;
			}

			if (Graphics.isKeyPressed(17)) {
				if (Graphics.isKeyPressed(1)) {
					selIndex--;
				} else {
					selIndex++;
				}
				// Clamped rather than wrapped, so with two entries the selection stops at 0 and 1.
				selIndex = MathUtil.clamp(selIndex, 0, menuItems.length - 1);
				// Starts the countdown that hides the current help text. The new text appears only
				// when the countdown runs out below.
				helpFadingOut = 1;
			} else if (Graphics.isKeyPressed(68)) {
				if (Graphics.isKeyPressed(64)) {
					values[selIndex]--;
				} else {
					values[selIndex]++;
				}
				// Clamped to the option row, for example music stops at 3 and effects at 1.
				values[selIndex] = MathUtil.clamp(values[selIndex], 0,
						settingValues[menuItems[selIndex]].length - 1);

				System.out.println("effectOn=" + GameCore.effectsOn
						+ ",values[selIndex]=" + values[selIndex]
						+ ",selIndex=" + selIndex
						+ ",GAME_CONFIG_MENU_LIST[selIndex]="
						+ menuItems[selIndex]);
				applySetting(values[selIndex], menuItems[selIndex]);
				System.out.println("effectOn=" + GameCore.effectsOn);

			}

			// 切换选项后先倒数，归零时才换上新选项的帮助文字
			if (helpFadingOut == 0) {
				helpFade++;
			} else if (--helpFade < 0) {
				helpFadingOut = 0;
				// The new help and a reset scroll position take effect only when the countdown
				// drops below zero. helpFade then climbs back up from 0.
				curHelp = helpLines[selIndex];
				scrollOffset = defaultScrollOffset;
			}
			// With the ten-colour ramp, helpFade passes index 9 only after fully fading in. From
			// then on the text scrolls up one step per frame, because the clamp below brings it
			// back to 9 each time.
			if (helpFade >= fadeColors.length) {
				scrollOffset--;
			}
			helpFade = MathUtil.limit(helpFade, 0, fadeColors.length - 1);

			endFrame();
		}
	}

	private static void drawSettingsMenu(int selIndex, int[] values,
			String[] curHelp, int textColor) {
		Graphics.drawSelectedPanel(0, 0, Graphics.getCanvasWidth(), Graphics.getCanvasHeight(), true, false);

		final int itemGapY = 20;
		final int centerX = Graphics.getCanvasWidth() >> 1;
		final int centerY = Graphics.getCanvasHeight() >> 1;
		final int itemSpacingY = itemGapY + 1;
		// Places the list a quarter of the canvas height down, raised by half the entries. On a
		// 320-pixel-high canvas with two entries, 160 - 80 - 1 * 21 gives 59, so the rows sit at
		// 59 and 80.
		final int firstItemY = centerY - (centerY >> 1) - menuItems.length / 2
				* itemSpacingY;
		Graphics.drawCenteredStringColors("Settings", 0, 4, Graphics.getCanvasWidth(), itemGapY,
				Graphics.selectedTextColors);
		for (int i = 0; i < menuItems.length; i++) {
			int title = menuItems[i];
			int value = values[i];
			String titleStr = settingNames[title];
			String valueStr = settingValues[title][value];
			if (selIndex == i) {
				Graphics.drawString("> " + titleStr,
						centerX, firstItemY
								+ i * itemSpacingY, 24, Graphics.highlightColor);
				Graphics.drawString(valueStr, centerX,
						firstItemY + i * itemSpacingY, 20, Graphics.highlightColor);
			} else {
				Graphics.drawStringColors(titleStr, centerX,
						firstItemY + i * itemSpacingY, 24, Graphics.unselectedTextColors);
				Graphics.drawStringColors(valueStr, centerX,
						firstItemY + i * itemSpacingY, 20, Graphics.unselectedTextColors);
			}
		}

		int panelX = 10;
		int bottomMargin = 15;
		int top = centerY;
		int width = Graphics.getCanvasWidth() - 20;

		final int lineHeight = Graphics.getLineHeight() + 3;
		final int totalHeight = curHelp.length * lineHeight;
		// When the whole text has scrolled above the panel, it restarts at the panel height and
		// enters again from below. A 320-high canvas with top 160 and margin 15 gives 145.
		if (scrollOffset + totalHeight < 0)
			scrollOffset = Graphics.getCanvasHeight() - top - bottomMargin;

		Graphics.drawBlackPanelStyled(panelX, top, width, Graphics.getCanvasHeight()
				- top - bottomMargin, false, false);
		Graphics.drawScrollList(curHelp, panelX, top, width, Graphics.getCanvasHeight() - top
				- bottomMargin, scrollOffset, 7, 5, Graphics.selectedTextColors);
	}

	/**
	 * Reads the live value of each listed setting, so the menu opens on the current state: the
	 * music level from MathUtil, and effectsOn through MathUtil.toInt.
	 */
	private static int[] readSettingValues() {
		int[] values = new int[menuItems.length];
		for (int i = 0; i < values.length; i++) {
			switch (menuItems[i]) {
			case 0:
				values[i] = MathUtil.getMusicLevel();
				break;
			case 1:
				values[i] = MathUtil.toInt(effectsOn);
				break;
			}
		}
		return values;
	}

	/**
	 * One wrapped line array per listed setting, in menu order, so helpLines[selIndex] matches the
	 * selection.
	 */
	private static String[][] buildSettingHelp() {
		String[][] result = new String[menuItems.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = MathUtil.splitLines(settingHelp[menuItems[i]],
					'|', Graphics.getCanvasWidth() - 35, false, 0);
		}
		return result;
	}

	/**
	 * A music value of 0 or below stops music and clears musicOn. Any higher value starts music at
	 * that level. The effects value goes through MathUtil.toBoolean.
	 */
	private static void applySetting(int newValue, int settingId) {
		  switch(settingId) { 
		  case 0:
			if (newValue <= 0) { 
				MathUtil.stopMusic(); 
				musicOn = false; 
			} else	{ 
				MathUtil.playMusic(newValue); 
				musicOn = true; 
			} 
		  break; 
		  case 1:
			effectsOn = MathUtil.toBoolean(newValue); 
			
		 break;
		 } 
	}

	// 提示界面

	public static void showTip(int frames) {
		// Draws one frame of a tip screen and does nothing once the game has stopped. A new random
		// tip is chosen only when frames is 0. It calls advanceFrame(true) without limitFrameRate,
		// so the caller controls the pace.
		if (!running)
			return;

		if (frames == 0)
			tipIndex = MathUtil.random(0, tipTexts.length - 1);

		flushScreen();
		Graphics.drawTip(frames, tipTexts[tipIndex]);
		advanceFrame(true);
	}

	public static void loadBigMenuImages() {
		// Both images are loaded and released together, so checking one of them is enough.
		if (bigMenuBigWord == null) {
			bigMenuBigWord = MathUtil.loadImage("/bigMenuBigWord.png");
			bigMenuSmallWord = MathUtil.loadImage("/bigMenuSmallWord.png");
		}
	}

	public static void releaseBigMenuImages() {
		if (bigMenuBigWord != null) {
			bigMenuBigWord = null;
			bigMenuSmallWord = null;
		}
	}

	// 游戏流程

	public static void startStage(int id, int posX, int posY, int point) {
		// Requires a non-null currentStage. Stopping it makes its execute call return, and the run
		// loop then builds stage id. A posX or posY of -1 keeps the scene's own start position.
		currentStage.codeStopped = true;
		currentStage.running = false;

		stageId = id;
		pendingPosX = posX;
		pendingPosY = posY;
		pendingActionId = point;
		setMode(0);
	}

	// 重新开始上次玩的地图
	public static void restartStage() {
		// Uses the current pending values: those set by readGameState after a load, or -1 once
		// runStage has applied the previous ones.
		startStage(stageId, pendingPosX, pendingPosY, pendingActionId);
	}

	public static void runStage() {
		currentStage = Scene.create(stageId, Graphics.getCanvasWidth(), Graphics.getCanvasHeight());
		if (currentStage.byteData != null) {
			// flyingLayer becomes the last entry index, with a minimum of 0 when there are no
			// entries.
			Actor.flyingLayer =(currentStage.byteData.length - 1 < 0?0:currentStage.byteData.length - 1);

		}

		if (currentStage.playerSprite != null) {
			// Pending positions apply once and are then cleared, so a later stage does not inherit
			// them.
			if (pendingPosX != -1) {
				currentStage.playerSprite.posX = pendingPosX;
				pendingPosX = -1;
			}
			if (pendingPosY != -1) {
				currentStage.playerSprite.posY = pendingPosY;
				pendingPosY = -1;
			}
		}
		// Blocks until the scene stops. currentStage is then null until the next runStage.
		currentStage.execute();
		currentStage = null;
		
	}

	/**
	 * Loads on the first request for a name and returns the same Image afterwards.
	 */
	public static Image getCachedImage(String name) {
		Image image = null;
		if (imageCache.containsKey(name)) {
			image = (Image) imageCache.get(name);
		} else {
			image = null;
			image = MathUtil.loadImage(name);
			imageCache.put(name, image);
		}
		return image;
	}

	public static Image getCachedImage(String path, int fileIndex) {
		// The key is path followed by the index, so "/a" and 3 give "/a3". removeCachedImage(path,
		// fileIndex) builds the same key.
		String name = path + fileIndex;
		Image image = null;
		if (imageCache.containsKey(name)) {
			image = (Image) imageCache.get(name);
		} else {
			image = null;
			image = MathUtil.loadNumberedImage(path, fileIndex);
			imageCache.put(name, image);
		}
		return image;
	}

	public static Image getCachedImage(String path, int totalRow, int rowHeight,
			int[] framesLeft, int[] framesTop) {
		// The key joins totalRow, rowHeight and the hash codes of both arrays, and
		// removeCachedImage with the same five arguments rebuilds it. A non-negative totalRow
		// loads a row strip; a negative one cuts frames at framesLeft and framesTop.
		String name = "" + totalRow + rowHeight + framesLeft.hashCode()
				+ framesTop.hashCode();
		Image image = null;
		
		if (imageCache.containsKey(name)) {
			image = (Image) imageCache.get(name);
		} else {
			image = null;
			if (totalRow >= 0)
			{
				image = MathUtil.loadRowImage(path, totalRow, rowHeight, 10, rowHeight);
			}
			else
			{
				image = MathUtil.loadFrameImage(path, framesLeft, framesTop);
			}
			imageCache.put(name, image);
		}
		return image;
	}

	public static void removeCachedImage(String name) {
		if (name == null)
			return;
		imageCache.remove(name);
		// Asks the VM to reclaim the dropped image at once.
		System.gc();
	}

	public static void removeCachedImage(String path, int fileIndex) {
		removeCachedImage(path + fileIndex);
	}

	public static void removeCachedImage(String path, int totalRow, int rowHeight,
			int[] framesLeft, int[] framesTop) {
		String name = "" + totalRow + rowHeight + framesLeft.hashCode()
				+ framesTop.hashCode();
		removeCachedImage(name);
	}

	public static void clearImageCache() {
		imageCache.clear();
		System.gc();
	}

	/**
	 * Loads the three data tables, the monster offset index, the heroes and the starting party,
	 * then sets mates[0] as the menu leader. Any failure is swallowed, so later steps are skipped
	 * and their fields keep their old values.
	 */
	private static void loadGameData() {
		try {
			DataTables.loadTable("/ArmData.dat", 0);
			DataTables.loadTable("/ItemData.dat", 1);
			DataTables.loadTable("/SkillData.dat", 2);
			monsterIndex = readIntTable("/MonsterIndex.dat");
			mates = loadMates();
			ownTeam = loadOwnTeam();
			GameMenu.setLeader(mates[0]);
		} catch (Throwable t) {
		}
	}

	/**
	 * Reads a short count, then one Hero record per entry. Heroes whose typeId is below 100 are
	 * marked active. On an IO error it returns null, or an array whose later entries are null.
	 */
	private static Hero[] loadMates() {
		Hero[] mates = null;
		try {
			DataInputStream in = MathUtil.openStream("/MateData.dat");
			mates = new Hero[in.readShort()];
			for (int i = 0; i < mates.length; i++) {
				mates[i] = new Hero();
				mates[i].readFrom(in);
				if (mates[i].typeId < 100)
					mates[i].active = true;
			}
			in.close();
		} catch (java.io.IOException e) {
		}
		return mates;
	}

	/**
	 * Created before loadFrom runs, so a failing read still returns the party with whatever was
	 * read up to that point.
	 */
	private static Party loadOwnTeam() {
		Party ownTeam = null;
		try {
			DataInputStream in = MathUtil.openStream("/OwnTeam.dat");
			ownTeam = new Party();
			ownTeam.loadFrom(in);
			in.close();
		} catch (java.io.IOException e) {
		}
		return ownTeam;
	}

	/**
	 * Format: an int count, then that many unsigned shorts, so each value lies between 0 and
	 * 65535. Returns null if the count cannot be read.
	 */
	public static int[] readIntTable(String resName) {
		int[] intTable = null;
		try {
			DataInputStream in = MathUtil.openStream(resName);
			intTable = new int[in.readInt()];
			for (int i = 0; i < intTable.length; i++) {
				intTable[i] = in.readUnsignedShort();
			}
			in.close();
		} catch (java.io.IOException e) {
		}
		return intTable;
	}

	/**
	 * Returns an array sized by the file's count, with only ids listed in areaMonsterSet filled
	 * and the rest null. Records are read in file order, so each unwanted record is skipped by the
	 * byte gap between its offset and the next in monsterIndex. loadGameData must have loaded
	 * monsterIndex first.
	 */
	public static WeaponUnit[] loadMonsters(short[] areaMonsterSet) {
		WeaponUnit[] monsters = null;
		try {
			DataInputStream in = MathUtil.openStream("/MonsterData.dat");
			short count = in.readShort();
			monsters = new WeaponUnit[count];
			for (int i = 0; i < count; i++) {
				// 如果在指定的集合里
				if (MathUtil.indexOf((short) i, areaMonsterSet) >= 0) {
					if (monsters[i] == null)
					{
						monsters[i] = new WeaponUnit();
						monsters[i].readFrom(in);
					}
				} else {
					// 不需要的怪物按索引表跳过
					monsters[i] = null;
					// The last record has no next offset. Nothing is read after it, so it needs no
					// skip.
					if (i < monsterIndex.length - 1)
						in.skip(monsterIndex[i + 1] - monsterIndex[i]);
				}
			}
			in.close();
			in = null;
		} catch (java.io.IOException e) {
		}
		return monsters;
	}

	//游戏恢复原始状态
	private static void resetGame() {
		// Restores the starting state for a new game: stats reloaded, stage 1, mate flags cleared,
		// heroes and party reread from their resource files with resetHp applied, and event flags,
		// play time and step count zeroed. Settings from record 7 are left as they are.
		loadStatTable();

		Actor.state = 0;

		stageId = 1;
		for (int i = 0; i < mateFlags.length; i++)
			mateFlags[i] = 0;

		mates = null;
		mates = loadMates();
		for (int i = 0; i < mates.length; i++) {
			Hero mate = mates[i];
			mate.recalculate(mate.rawExtra - mate.level);
			mate.resetHp();

			mate.alive = true;
		}
		ownTeam = null;
		ownTeam = loadOwnTeam();
		ownTeam.restoreInitial();

		eventOneDone = false;
		eventTwoDone = false;
		eventThreeDone = false;
		eventFourDone = false;

		playTime = 0;
		stepCount = 0;
	}

	public static void newGame() {
		// readRecord(7) reloads settings after the reset. startStage then stops the running scene,
		// so currentStage must be non-null. It places the player at 0, 0 of stage 1, because 0 is
		// not the -1 keep marker.
		resetGame();
		//读取设置记录7
		readRecord(7);
		Actor.state = 0;
		startStage(1, 0, 0, 0);
	}


	// 返回 true：选择存档且读取完毕
	public static boolean loadSavedGame() {
		// showSaveMenu(false) has already read record 7 and the chosen slot, filling stageId and
		// the pending position, so restartStage enters the saved stage at the saved spot.
		boolean success = showSaveMenu(false);
		if (success)
			restartStage();
		return success;
	}


	// 存储记录；写不成时返回 false
	public static boolean writeRecord(int i) {
		// The store is opened without creating it, so initRecordStore must have run first.
		// setRecord replaces record i as a whole. Any RMS failure returns false, and the store is
		// closed in every case.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("p50_record", false);
			byte[] data = serializeRecord(i);
			store.setRecord(i, data, 0, data.length);
			return true;
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return false;
	}

	// 读取记录
	// 1-3 存档，7：设置游戏
	public static void readRecord(int i) {
		// Ids 1 to 7 are read. Errors are swallowed and leave state as far as it was read. A
		// never-written one-byte game slot fails on its first int read and changes nothing.
		try {
			RecordStore rs = RecordStore.openRecordStore("p50_record", false);

			byte[] data = null;
			if (i >= 1 && i <= 7) {
				data = rs.getRecord(i);
				if (data != null && data.length == 1)// 未写过的记录只有一个字节
				{
				}
			}
			deserializeRecord(data, i);
			rs.closeRecordStore();
			rs = null;
		} catch (RecordStoreException e) {
		} // catch
	}

	/**
	 * 把记录 i 序列化。记录 4 不写入内容，范围外的编号得到空数组。
	 */
	private static byte[] serializeRecord(int i) {
		// Records 1 to 3, 5 and 6 get game state followed by the party, in exactly the layout
		// deserializeRecord expects. Returns null if an IOException stops the writing before
		// toByteArray.
		byte[] data = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);

			if (i >= 1 && i <= 7) {
				if (i == 7) {
					writeSettings(dout);
				}
				else if (i == 4) {
				}
				else {
					writeGameState(dout);
					ownTeam.saveTo(dout);
				}
			}
			data = out.toByteArray();

			dout.close();
			out.close();

		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * Mirrors serializeRecord: settings for 7, nothing for 4, otherwise game state then party
	 * state. A short record stops at the failing read, with the fields before it already updated.
	 */
	private static void deserializeRecord(byte[] data, int i) {

		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(in);

			if (i == 7) {
				readSettings(din);
			}
			else if (i == 4) {
			}
			else {
				readGameState(din);
				ownTeam.loadState(din);
			}
			din.close();
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Field order here is the save format and must match readGameState: 120 stat ints, player x, y
	 * and action as shorts, then state, stage and difficulty bytes, the mission string, 100 mate
	 * flags, four event booleans, play time, step count and the menu flags. currentStage must be
	 * non-null.
	 */
	private static void writeGameState(DataOutputStream out) throws IOException {
		for (int i = 0; i < statTable.length; i++)
			out.writeInt(statTable[i]);

		if (currentStage.playerSprite != null)
		{
			out.writeShort(currentStage.playerSprite.posX);
			out.writeShort(currentStage.playerSprite.posY);
			out.writeShort(currentStage.playerSprite.actionId);
		} else {
			// -1 is the same marker runStage treats as keeping the stage's own position.
			out.writeShort(-1);
			out.writeShort(-1);
			out.writeShort(-1);
		}
		out.writeByte(Actor.state);
		out.writeByte(stageId);
		out.writeByte(difficulty);
		out.writeUTF(currentMission);

		for (int i = 0; i < mateFlags.length; i++)
			out.writeByte(mateFlags[i]);

		out.writeBoolean(eventOneDone);
		out.writeBoolean(eventTwoDone);
		out.writeBoolean(eventThreeDone);
		out.writeBoolean(eventFourDone);

		out.writeInt(playTime);
		out.writeInt(stepCount);
		for (int i = 0; i < GameMenu.flags.length; i++)
			out.writeByte(GameMenu.flags[i]);
	}

	/**
	 * Position values go to the pending fields instead of the player, so the next runStage places
	 * the player after the stage is rebuilt. Only the action id is also applied to a live player
	 * sprite.
	 */
	private static void readGameState(DataInputStream in) throws IOException {
		for (int i = 0; i < statTable.length; i++)
			statTable[i] = in.readInt();

		pendingPosX = in.readShort();
		pendingPosY = in.readShort();
		pendingActionId = in.readShort();
		if (currentStage != null && currentStage.playerSprite != null)
			currentStage.playerSprite.actionId = pendingActionId;
		Actor.state = in.readByte();
		stageId = in.readByte();
		difficulty = in.readByte();
		currentMission = in.readUTF();

		for (int i = 0; i < mateFlags.length; i++)
			mateFlags[i] = in.readByte();

		eventOneDone = in.readBoolean();
		eventTwoDone = in.readBoolean();
		eventThreeDone = in.readBoolean();
		eventFourDone = in.readBoolean();
		playTime = in.readInt();
		stepCount = in.readInt();
		for (int i = 0; i < GameMenu.flags.length; i++)
			GameMenu.flags[i] = in.readByte();
	}

	/**
	 * Layout of record 7, read back field by field by readSettings. The constant false, zero and
	 * string fields are written so readSettings can skip them at the same offsets.
	 */
	private static void writeSettings(DataOutputStream out) throws IOException {
		out.writeBoolean(musicDisabled);
		out.writeBoolean(purchasedSkill);
		System.out.println("Lưu hồ sơ thanh toán。。。");
		out.writeBoolean(gameComplete);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeShort(bestLevel);
		out.writeByte(speedLevel);
		out.writeBoolean(extraUnlockG);
		out.writeBoolean(bonusHealFlag);
		out.writeBoolean(rewardFlagD);
		for (int i = 0; i < itemCounts.length; i++)
			out.writeByte(itemCounts[i]);
		out.writeInt(goldAmount);
		out.writeBoolean(effectsOn);
		out.writeBoolean(bonusUnlocked);
		for (int i = 0; i < slotFlags.length; i++)
			out.writeInt(slotFlags[i]);
		out.writeBoolean(rewardFlagE);
		
		// 以下为占位数据
		out.writeBoolean(false);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeInt(savedCounter);
		out.writeInt(0);
		out.writeUTF("Co\u0301");
		out.writeUTF("Co\u0301");
		out.writeUTF("Co\u0301");
	}

	/**
	 * The constant fields from writeSettings are read and discarded here. A new field must go at
	 * the same position in both methods.
	 */
	private static void readSettings(DataInputStream in) throws IOException {
		musicDisabled = in.readBoolean();
		purchasedSkill = in.readBoolean();
		gameComplete = in.readBoolean();
		in.readBoolean();
		in.readBoolean();
		bestLevel = in.readShort();
		speedLevel = in.readByte();
		extraUnlockG = in.readBoolean();
		bonusHealFlag = in.readBoolean();
		rewardFlagD = in.readBoolean();
		for (int i = 0; i < itemCounts.length; i++)
			itemCounts[i] = in.readByte();
		goldAmount = in.readInt();
		effectsOn = in.readBoolean();
		bonusUnlocked = in.readBoolean();
		for (int i = 0; i < slotFlags.length; i++)
			slotFlags[i] = in.readInt();
		rewardFlagE = in.readBoolean();
		// 以下为占位数据，读出后丢弃
		in.readBoolean();
		
		in.readByte();
		in.readByte();
		in.readByte();
		savedCounter = in.readInt();
		in.readInt();
		in.readUTF();
		in.readUTF();
		in.readUTF();
	}

	/**
	 * On a first run the store is empty, so seven one-byte records are added as ids 1 to 7, and
	 * the current settings are written into record 7. A one-byte record marks a slot as never
	 * written. Otherwise settings are loaded from record 7.
	 */
	private static void initRecordStore() {
		try {
			RecordStore rs = RecordStore.openRecordStore("p50_record", true);
			if (rs.getNumRecords() < 1) {
				for (int i = 0; i < 7; i++) {
					rs.addRecord(new byte[] { (byte) 0 }, 0, 1);
				}
				byte[] a = serializeRecord(7);
				rs.setRecord(7, a, 0, a.length);

			} else
				deserializeRecord(rs.getRecord(7), 7);
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
		}

	}

	/**
	 * Entry i is true when record i + 1 still holds its one-byte placeholder, meaning the slot is
	 * empty.
	 */
	private static boolean[] checkSaveSlots() {
		boolean[] saveSlots = new boolean[3];
		try {
			RecordStore rs = RecordStore.openRecordStore("p50_record", false);
			for (int i = 0; i < 3; i++) {
				if (rs.getRecordSize(i + 1) == 1)
					saveSlots[i] = true;
				else
					saveSlots[i] = false;
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
		}
		return saveSlots;
	}

	/**
	 * Records 4 to 6 hold two strings per slot, a title and a detail line. Placeholder records get
	 * the slot name and a fixed "not saved" text instead. Entries for later slots stay null if an
	 * error stops the loop.
	 */
	private static String[][] readSaveSummaries() {
		String[][] saveSummaries = new String[3][2];
		try {
			RecordStore rs = RecordStore.openRecordStore("p50_record", false);

			ByteArrayInputStream in = null;
			DataInputStream din = null;
			for (int i = 4; i < 7; i++) {
				if (rs.getRecordSize(i) == 1) {
					saveSummaries[i - 4][0] = saveSlotNames[i - 4];
					saveSummaries[i - 4][1] = "Không lưu trữ";
				} else {
					byte[] a = rs.getRecord(i);
					in = new ByteArrayInputStream(a);
					din = new DataInputStream(in);

					saveSummaries[i - 4][0] = din.readUTF();
					saveSummaries[i - 4][1] = din.readUTF();

					if (din != null) {
						din.close();
						in.close();
					}
				}
			}
			rs.closeRecordStore();
		} catch (IOException ioe) {
		} catch (RecordStoreException rse) {
		}
		return saveSummaries;
	}

	/**
	 * Writes summaries[slot] to record 4 + slot, so slot 2 goes to record 6. Only that row of the
	 * array is read.
	 */
	private static void writeSaveSummary(String[][] summaries, int slot) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("p50_record", false);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);
			dout.writeUTF(summaries[slot][0]);
			dout.writeUTF(summaries[slot][1]);
			dout.flush();

			byte[] a = out.toByteArray();
			rs.setRecord(4 + slot, a, 0, a.length);

			dout.close();
			out.close();
		} catch (IOException ioe) {
		} catch (RecordStoreException rse) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException rse) {
			}
		}
	}

	/**
	 * Runs until back is pressed or, when loading, a non-empty slot is chosen. Writing saves the
	 * game into record 1 + slot and settings into record 7, asking before overwriting a used slot.
	 * Loading stops the current scene, marking it reloaded, then reads settings and the slot.
	 * Returns whether the last write or load succeeded.
	 */
	public static boolean showSaveMenu(boolean writing) {
		boolean[] emptySlots = checkSaveSlots();
		String[][] saveSummaries = readSaveSummaries();

		int menuIndex = 0;
		int subMode = 1;
		boolean succeeded = false;
		while (subMode != 0) {
			beginFrame();

			if (Graphics.isLeftSoftKeyOrSelect()) {
				if (writing) {
					if (!emptySlots[menuIndex]) {
						if (GameMenu.confirm("Ghi đè lên file gốc？")) {
							GameMenu.showMessage(
									"Tiết kiệm..", 3,
									10, true, false);
							// Settings are saved alongside the slot whatever the slot write
							// returns.
							succeeded = writeRecord(1 + menuIndex);
							writeRecord(7);
							if (!succeeded)
								GameMenu.showMessage("Không lưu..", 3, 10, true, false);
						} else {
							GameMenu.showMessage("Không lưu..",
									3, 10, true, false);
							succeeded = false;
						}
					} else {
						GameMenu.showMessage("Tiết kiệm..", 3, 10,
								true, false);
						succeeded = writeRecord(1 + menuIndex);
						writeRecord(7);
						if (!succeeded)
							GameMenu.showMessage("Không lưu..", 3, 10, true, false);
					}
				} else {
					if (!emptySlots[menuIndex]) {
						// Choosing an empty slot while loading does nothing, and the loop keeps
						// running.
						activeSaveSlot = (short) menuIndex;

						if (currentStage != null) {
							currentStage.reloaded = true;
							currentStage.codeStopped = true;
							currentStage.running = false;
						}
						readRecord(7);
						readRecord(1 + menuIndex);
						succeeded = true;
						subMode = 0;
					}
				}
				// The summary title is the current timestamp. The detail line is the map name
				// followed by the name and level of the first party member whose typeId is 0, plus
				// the level suffix.
				if (succeeded && writing) {
					emptySlots[menuIndex] = false;
					saveSummaries[menuIndex][0] = formatTimestamp(false);

					StringBuffer buffer = new StringBuffer();
					buffer.append(currentStage.mapName);
					for (int i = 0; i < ownTeam.memberCount; i++) {
						BattleUnit actor = (Hero) ((Faction) ownTeam).members[i];
						if (actor.typeId == 0) {
							buffer.append(" ").append(actor.name);
							buffer.append(actor.level);
							buffer.append("Cấp");
							break;
						}
					}
					saveSummaries[menuIndex][1] = buffer.toString();

					writeSaveSummary(saveSummaries, menuIndex);

					drawSaveMenu(menuIndex, saveSummaries);
					GameMenu.showMessage("Hoàn thành hồ sơ lưu giữ", 3,
							30, true, false);
					
				}
			} else if (Graphics.isBackPressed())
				subMode = 0;
			else if (Graphics.isKeyPressed(17)) {
				// Writing moves through 2 slots and reading through 3, so slot 2, the one autoSave
				// uses, can be loaded but not written from this menu.
				if (writing)
					menuIndex = GameMenu.moveSelection(menuIndex, 1 + 1,
							true);
				else
					menuIndex = GameMenu.moveSelection(menuIndex, 1 + 2,
							true);
			}

			drawSaveMenu(menuIndex, saveSummaries);
			endFrame();
		}
		return succeeded;
	}

	/** 画出存档列表以及所选存档的说明 */
	private static void drawSaveMenu(int menuIndex, String[][] saveSummaries) {
		// Boxes start at y 15 and step by 45, giving 15, 60 and 105. The selected slot's detail
		// line is centred between y 105 and the bottom: 105 + (320 - 105) / 2 = 212 on a
		// 320-pixel-high canvas.
		final int boxWidth = Graphics.getCanvasWidth() - 30;
		final int boxHeight = 35;
		final int boxX = (Graphics.getCanvasWidth() - boxWidth) >> 1;
		final int top = 15;
		final int recordBoxGapY = 45;
		Graphics.clearScreen(0x000000);
		Graphics.drawSelectedPanel(0, 0, Graphics.getCanvasWidth(), Graphics.getCanvasHeight(), true, false);
		for (int i = 0; i < saveSummaries.length; i++) {
			if (i != menuIndex) {
				Graphics.drawBlackPanelStyled(boxX, top + recordBoxGapY * i,
						boxWidth, boxHeight, false, false);
				Graphics.drawCenteredStringColors(saveSummaries[i][0],
						boxX, top + recordBoxGapY * i, boxWidth,
						boxHeight, Graphics.unselectedTextColors);
			} else {
				Graphics.drawSelectedPanel(boxX, top + recordBoxGapY * i,
						boxWidth, boxHeight, false, false);
				Graphics.drawCenteredStringColors(saveSummaries[i][0],
						boxX, top + recordBoxGapY * i, boxWidth,
						boxHeight, Graphics.unselectedTextColors);
			}
		}

		int middleY = 30 + 3 * 25;
		int centerX = Graphics.getCanvasWidth() >> 1;
		Graphics.drawStringColors(saveSummaries[menuIndex][1],
				centerX, middleY + ((Graphics.getCanvasHeight() - middleY) >> 1),
				3, Graphics.unselectedTextColors);

		Graphics.drawSoftKeyLabels("OK", "Quay trở lại");

	}

	/** 存档时间戳 */
	public static String formatTimestamp(boolean isAutoSave) {
		// Builds year/month/day hour:minute with two-digit month, day, hour and minute, so a 3
		// becomes "03". Calendar months start at 0, hence the + 1. Auto-saves get a fixed prefix.
		Date date = new Date();
		StringBuffer timestamp = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (isAutoSave)
			timestamp.append("Hộp số tự động");
		timestamp.append(cal.get(Calendar.YEAR));
		timestamp.append("/");
		if (cal.get(Calendar.MONTH) + 1 <= 9)
			timestamp.append("0");
		timestamp.append(cal.get(Calendar.MONTH) + 1);
		timestamp.append("/");
		if (cal.get(Calendar.DAY_OF_MONTH) <= 9)
			timestamp.append("0");
		timestamp.append(cal.get(Calendar.DAY_OF_MONTH));
		timestamp.append(" ");
		if (cal.get(Calendar.HOUR_OF_DAY) <= 9)
			timestamp.append("0");
		timestamp.append(cal.get(Calendar.HOUR_OF_DAY));
		timestamp.append(":");
		if (cal.get(Calendar.MINUTE) <= 9)
			timestamp.append("0");
		timestamp.append(cal.get(Calendar.MINUTE));
		return timestamp.toString();
	}

	public static void applyReward(int bmpIns, int fc) {
		// fc is taken from party money in several cases, and an fc of 0 adds 1000 after any case.
		// Record 7 is always saved afterwards, so the flags persist. Unknown ids change nothing
		// except that bonus.
		switch (bmpIns) {
		case 0x01:
		{
			speedLevel = 0x03;
			if (speedLevel > 0x04)
				speedLevel = 0x04;
			break;
		}
		case 0x02:
		{
			ownTeam.money += 7000;
			break;
		}
		case 0x03:
		{
			musicDisabled = true;
			
			break;
		}
		case 0x06:
		{
			bonusHealFlag = true;
			ownTeam.money += 4000;
			
			break;
		}
		case 0x07:
		{
			// Also grants five each of items 8 and 9, moves bestLevel up one step of bonusLevels,
			// and sets every hero's base, max and current rage to 300.
			ownTeam.money -= fc;
			ownTeam.addItemCount(0x08, 0x05);
			ownTeam.addItemCount(0x09, 0x05);
			
			GameMenu.showNotice("Thu được：trên Nver 5|nhận được：Bana mở 5", 0x05,
					true, true);
			for (int i = 0; i < bonusLevels.length; i++) {
				if (bestLevel < bonusLevels[i]) {
					bestLevel = bonusLevels[i];
					break;
				}
			}
			bonusUnlocked = true;
			for (int i = 0; i < mates.length; i++) {
				Hero hero = mates[i];
				if (hero == null)
					continue;
				hero.baseRage = 300;
				hero.maxRage = 300;
				hero.rage = 300;
			}
			
			break;
		}
		case 0x08:
		{
			purchasedSkill = true;
			ownTeam.money -= fc;
			break;
		}
		case 0x09:
		{
			ownTeam.money -= fc;
			
			break;
		}
		case 0x0a:
		{
			rewardFlagD = true;
			ownTeam.money -= fc;
		
			break;
		}
		case 0x0b:
		{
			rewardFlagE = true;
			break;
		}
		default:
		{
			break;
		}
		}
		if (fc == 0)
			ownTeam.money += 1000;
		writeRecord(7);
	}

	/**
	 * With no active slot, it claims slot 2 and saves there. With an active slot, it saves only
	 * when statTable[0] differs from that slot's recorded value, so two calls with the same value
	 * write once. Both paths write record 3 and the summary in record 6; a failed record 3 write
	 * skips everything after it.
	 */
	public static void autoSave() {
		String[][] saveSummaries = new String[3][2];
		if (activeSaveSlot < 0) {
			activeSaveSlot = 3 - 1; // Auto-save slot
			slotFlags[3 - 1] = statTable[0];
			if (!writeRecord(3))
				return;
			writeRecord(7);
			saveSummaries[3 - 1][0] = formatTimestamp(true);

			StringBuffer buffer = new StringBuffer();
			buffer.append(currentStage.mapName);
			for (int i = 0; i < ownTeam.memberCount; i++) {
				BattleUnit actor = (Hero) ((Faction) ownTeam).members[i];
				if (actor.typeId == 0) {
					buffer.append(" ").append(actor.name);
					buffer.append(actor.level);
					buffer.append("Cấp");
					break;
				}
			}
			saveSummaries[3 - 1][1] = buffer.toString();

			writeSaveSummary(saveSummaries, 3 - 1);

			GameMenu.showMessage("Trò chơi tự động được lưu trong kho lưu trữ", 3,
					30, true, false);
			return;
		}
		if (slotFlags[activeSaveSlot] != statTable[0]) {
			slotFlags[activeSaveSlot] = statTable[0];
			slotFlags[3 - 1] = statTable[0];
			if (!writeRecord(3))
				return;
			writeRecord(7);
			saveSummaries[3 - 1][0] = formatTimestamp(true);

			StringBuffer buffer = new StringBuffer();
			buffer.append(currentStage.mapName);
			for (int i = 0; i < ownTeam.memberCount; i++) {
				BattleUnit actor = (Hero) ((Faction) ownTeam).members[i];
				if (actor.typeId == 0) {
					buffer.append(" ").append(actor.name);
					buffer.append(actor.level);
					buffer.append("Cấp");
					break;
				}
			}
			saveSummaries[3 - 1][1] = buffer.toString();

			writeSaveSummary(saveSummaries, 3 - 1);

			GameMenu.showMessage("Trò chơi tự động được lưu trong kho lưu trữ", 3,
					30, true, false);
		}
	}

	/**
	 * Persists the completion flag in record 7 at once.
	 */
	public static void setGameComplete() {
		gameComplete = true;
		writeRecord(7);
	}

	public static void markEventOne() {
		// No effect once the game is complete.
		if (!gameComplete)
			eventOneDone = true;
	}

	public static void markEventTwo() {
		if (!gameComplete)
			eventThreeDone = true;
	}

	public static void markEventThree() {
		if (!gameComplete)
			eventFourDone = true;
	}

	public static void initIntro() {
		// Creates the intro effect and starts it. initGameData calls this after the record store
		// is set up.
		introEffect = new IntroScene();
		introEffect.play();
	}

}
