import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	public Random random2;
	String pendingText = new String();
	String currentScript = new String();
	boolean running = true;
	TextField inputField;
	Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
	Command okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
	static final String[] labels;
	static final String[] categoryNames;
	static final String[] attributeNames;
	static final String[] helpItems;
	static final String[] mainMenuItems;
	static final String[] helpItems2;
	static final int[] damageTable;
	static final int[] levelTable;
	static final int[] costTable;
	static final int[] fontHeights;
	static final int[] barWidths;
	static final int[] barHeights;
	static final byte[] dataH;
	static final byte[] dataI;
	byte[] commonDrops = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
	static byte[] saveBuffer;
	static byte[] mapBytes;
	static final String[] mapNames;
	int currentMap;
	static byte gameState;
	static ResourceArchive oePak;
	static ResourceArchive imageLoader;
	Image[] dotImages;
	Image bottomImage;
	Image menuBackground;
	static Image mapBuffer;
	static Image iconImage;
	byte[] dataBuffer;
	public static int checksumSeed;
	Image[] tileImages;
	static Unit player;
	int cameraX;
	int cameraY;
	String currentMapName;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	int baseY;
	String errorMessage = null;
	String lastScript;
	String playerName;
	public static boolean dialogPending;
	String leftLabel = " ";
	String promptText = " ";
	int lastX;
	int lastY;
	int lastSkill = -1;
	GridMenu chapterMenu;
	private static int lineIndex;
	public int labelLine;
	private static Vector pendingRecords;
	public static Vector messageQueue;
	public static int gameMode;
	String messageText;
	public boolean autoSave = true;
	boolean isDirty;
	public int gold;
	public int experience;
	int frameCount2;
	boolean isPaused = false;
	GridMenu confirmMenu;
	GridMenu confirmMenu2;
	String[] yesNoLabels = { "\u662f", "\u5426" };

	/** 加载并运行变量脚本 */
	private void runScript() {
		isDirty = true;
		messageQueue = new Vector();
		pendingRecords = new Vector();

		loadScript(oePak, "/var.s");
		gameMode = 3;

		// Runs lines until mode 5, which is set at the end of the lines or by a ';' line.
		while (gameMode != 5) {
			stepScript();
		}
		isDirty = false;
	}

	/** 添加脚本行 */
	private static void addLine(String str) {
		pendingRecords.addElement(str);
	}

	/** 加载脚本 */
	private boolean loadScript(ResourceArchive file, String script) {
		labelLine = 0;
		if (script == null) {
			return false;
		}
		// A script that the given archive does not contain is read from imageLoader instead.
		if (file.indexOf(script) < 0) {
			file = imageLoader;
		}
		gameMode = 4;
		this.messageText = script;
		// The appended '\r' makes the loop below also flush the last line when the file does not
		// end with a line break.
		script = file.getString(script) + '\r';
		int line = 0;
		lineIndex = 0;
		pendingRecords.removeAllElements();
		int length = script.length();
		String str = null;
		System.out.println("com=" + length);
		for (int j = 0; j < length; j++) {
			if (script.charAt(j) == '\r') {
				str = new String(script.substring(line, j).trim());
				// This loop runs at most once and works as an if. Only lines that are non-empty
				// after trimming are stored. Setting line to j makes the next substring start at
				// this '\r', which the next trim removes.
				for (str = str.trim(), line = j; str.length() > 0;) {
					// labelLine keeps the index of the first stored line that starts with '4' or
					// 'I'. If that line is at index 0, labelLine stays 0 and is then set to the
					// line count below.
					if ((str.charAt(0) == '4' || str.charAt(0) == 'I') && labelLine == 0) {
						labelLine = pendingRecords.size();
					}
					pendingRecords.addElement(str);
					break;
				}
			}
			System.out.print(script.charAt(j) + " ");
		}
		if (labelLine == 0) {
			labelLine = pendingRecords.size();
		}
		System.gc();
		gameMode = 3;
		return true;
	}

	private void loadSaveSlot(String input) {
		currentScript = input;
		input.equals("/13.s");
		lastScript = errorMessage;
		// Mode 5 holds while loading; loadScript sets mode 3 when it finishes, so the new script
		// runs.
		gameMode = 5;
		loadScript(oePak, input);
		// stepScript increments lineIndex after running a line, so -1 makes the newly loaded
		// script start at index 0.
		lineIndex = -1;
	}

	/** 运行脚本 */
	private boolean executeLine(String str) {
		// Lines ending in ':' are jump labels and do nothing when run.
		if (str.charAt(str.length() - 1) == ':') // 如跳转标志
		{
			return true;
		}
		String name = null;
		Option ti;
		ti = new Option();
		System.out.println("case=" + (int) str.charAt(0));
		System.out.println("case=" + str.charAt(0));

		switch (str.charAt(0)) {
			case '0':
				moveTo(findSceneIndex(str, 1), findSceneIndex(str, 2));
				break;
			case '4': {
				name = getField(str, 1);
				int u = findSceneIndex(str, 2);
				if (u <= 0) {
					u = 1000;
				}
				showMessage(name, u, checkSaveVersion(str, 3));
			}
				break;
			case '1': {
				int arg1 = findSceneIndex(str, 1);
				int arg2 = findSceneIndex(str, 2);
				String arg3 = getField(str, 3);
				String arg4 = getField(str, 4);
				setTrigger(arg1, arg2, arg3, arg4);
			}
				break;
			case '3': {
				int h = findSceneIndex(str, 3);
				String r = getField(str, 1);
				String s = getField(str, 2);
				changeScene(r, s, h);
			}
				break;
			case 'C': {
				int index = findSceneIndex(str, 1); // 第几个
				Unit sprite = findSpriteById(index);
				boolean unitLive = checkSaveVersion(str, 2);
				sprite.active = unitLive;
			}
				break;
			case '2': {
				finishSave();
				closeMenus();
			}
				break;
			case 'K': {
				confirmMenu2 = new GridMenu("\u662f\u5426\u540c\u610f", yesNoLabels, 5, 10, 1, 2, 40, true, true);
				confirmMenu2.centerVertically();
				confirmMenu2.activate();
				confirmMenu2.setVisible(true);
				confirmMenu2.animate();
				gameState = 56;
			}
				break;
			case 'L': {
				confirmMenu = new GridMenu("\u8fdb\u5165\u5c0f\u6e38\u620f", yesNoLabels, 5, 10, 1, 2, 40, true, true);
				confirmMenu.centerVertically();
				confirmMenu.activate();
				confirmMenu.setVisible(true);
				confirmMenu.animate();
				gameState = 53;
			}
				break;
			case 'i':
				openChapterMenu();
				break;
			case 'f': //关闭对话框
				dialogPending = false;
				break;
			case 'M':
				loadLevel(getField(str, 1));
				break;
			case ';': //结束脚本
				gameMode = 5;
				lineIndex = pendingRecords.size();
				break;
			case '6':
				loadSaveSlot(getField(str, 1));
				break;
			case 'O': {
				byte index = (byte) findSceneIndex(str, 1);
				boolean flag = checkSaveVersion(str, 2);
				setItem(index, flag);
			}
				break;
			case '<':
				spawnSprite(findSceneIndex(str, 1), directionCode(getField(str, 2).toLowerCase()),
						findSceneIndex(str, 3), findSceneIndex(str, 4));

				break;
			case 'd':
				spawnRandomSprites(findSceneIndex(str, 1), findSceneIndex(str, 2));
				break;
			case ']':
				levelUp();
				break;
			case '>':
				player.setDirection(directionCode(getField(str, 1).toLowerCase()));
				break;
			case 'V':
				addHp(player.maxHp);
				addEnergy(player.defense);
				addMana(player.luck);
				break;

			case '7': { //设置变量
				// 变量表不足20项时先补足前20项
				if (messageQueue.size() < 20) {
					ti.label = "";
					ti.value = 0;
					for (int xm = 0; xm < 20; xm++) {
						messageQueue.addElement(ti);
					}
				}
				name = getField(str, 1);
				int value = findSceneIndex(str, 2);
				ti.label = name;
				ti.value = value;

				// The variable "s" always goes into slot 1; other variables are appended.
				if (ti.label.equals("s")) {
					messageQueue.setElementAt(ti, 1);
				} else {
					messageQueue.addElement(ti);
				}

				System.out.println("size=" + messageQueue.size());
			}
				break;
			case '8': {
				name = getField(str, 1);
				int xt;
				// An unknown variable name falls back to entry 0.
				if (findVariableIndex(name) < 0) {
					xt = 0;
				} else {
					xt = findVariableIndex(name);
				}

				ti = (Option) messageQueue.elementAt(xt);
				ti.value = findSceneIndex(str, 2);
				name = getField(str, 1);
				xt = findVariableIndex(name);
				System.out.println("num=" + xt);
				currentMap = ti.value;
				if (currentMap > 0) {
					try {
						RecordStore db = RecordStore.openRecordStore("SCENE" + playerName, true);
						System.out.println("eeeeeeedb=" + db.getNumRecords());

						if (db.getNumRecords() <= 0) {
							//创建初始存档
							if (ti.label.equals("s")) {
								for (int d = 0; d < 20; d++) {
									saveBuffer[d] = 0;
								}
								// Map numbers start at 1, so map 3 sets byte 2 of the 20-byte
								// record.
								saveBuffer[currentMap - 1] = 1;
								db.addRecord(saveBuffer, 0, saveBuffer.length);
								System.out.println("next=" + db.getNextRecordID());
							} else {
								for (int d = 20; d < messageQueue.size(); d++) {
									mapBytes[d - 20] = 0;
								}
								// Variables from entry 20 on map to mapBytes starting at 0, so
								// entry 23 writes mapBytes[3].
								mapBytes[xt - 20] = (byte) ti.value;
								System.out.println("varvar[num-20]=" + mapBytes[xt - 20]);
								db.addRecord(mapBytes, 1, mapBytes.length);
							}
						} else {
							//存储进度
							if (ti.label.equals("s"))
							{
								byte[] b = db.getRecord(1);
								System.out.println("b.length = " + b.length);
								b[currentMap - 1] = 1;
								// Counts the unlocked maps after marking this one. The record is
								// written only when currentMap is at least that count. For
								// example, bytes 1,1,1 with map 3 give ui = 3, and 3 >= 3 writes
								// the record.
								int ui = 0;
								for (int k = 0; k < b.length; k++) {
									if (b[k] == 1) {
										ui++;
									}
								}
								if (currentMap >= ui) {
									db.setRecord(1, b, 0, b.length);
								}
							} else //设置其他剧情变量
							{
								db.getRecord(1);
								for (int d = 20; d < messageQueue.size(); d++) {
								}
								mapBytes[xt - 20] = (byte) ti.value;
								db.setRecord(1, mapBytes, 1, mapBytes.length);
							}
						}
						db.closeRecordStore();
					} catch (Exception e) {
					}
				}
			}
				break;
			case '9':
				// 判断if语句是否成立，不成立则跳到 "a" 行
				name = getField(str, 1);
				boolean j = evalCondition(name);
				if (!j) {
					// When the condition is false, lineIndex moves forward until it points at the
					// line "a". stepScript then steps past it, so running resumes after "a". With
					// no "a", lineIndex reaches the line count and the script ends.
					int lineNum = pendingRecords.size();
					for (int n = lineIndex; n < lineNum; n++) {
						if ((((String) pendingRecords.elementAt(n)).compareTo("a")) == 0) {
							break;
						}
						lineIndex++;
					}
				}
				break;
			case 'G':
			{
				initGame();
			}
				break;
			case 'N': {
				frameCount2 = 0;
				isPaused = true;
			}
				break;
			case 'g': {
				// lastSkill 0 is set by showMapMenu. The first 'g' after it loads "/start.s";
				// later 'g' lines reload the level and script saved there.
				if (lastSkill == 0) {
					loadSaveSlot("/start.s");
					lastSkill = 1;
					break;
				}
				loadLevel(leftLabel);
				loadSaveSlot(promptText);
				lastSkill = 3;
			}
				break;
			case 'H':
				showDialog(getField(str, 1));
				break;
			case 'I':
				resumeGame();
				System.gc();
		}

		return true;
	}

	private void openChapterMenu() {
		try {
			RecordStore db = RecordStore.openRecordStore("SCENE" + playerName, true);
			// With no record yet, no menu is opened and gameState is unchanged.
			if (db.getNumRecords() > 0) {
				dataBuffer = db.getRecord(1);
				db.closeRecordStore();
				String[] unlockedLabels = new String[14];
				// Only the first 14 bytes of record 1 are read. A byte of 1 shows that map's name;
				// any other value shows the fixed text.
				for (int t = 0; t < 14; t++) {
					unlockedLabels[t] = dataBuffer[t] == 1 ? mapNames[t] : "\u672a\u5230\u8fbe";
				}
				chapterMenu = new GridMenu("\u9009\u62e9\u573a\u666f", unlockedLabels, 22, 12, 6, 2, 60,
						true, true);
				chapterMenu.centerVertically();
				chapterMenu.activate();
				chapterMenu.setVisible(true);
				chapterMenu.animate();
				gameState = 43;
			} else {
				db.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private void showMapMenu() {
		leftLabel = lastScript;
		promptText = currentMapName;
		// -1 means no stored position, so the player's current tile is used.
		if (lastX == -1) {
			lastX = player.posX / tileWidth;
		}
		if (lastY == -1) {
			lastY = player.posY / tileHeight;
		}
		lastSkill = 0;
		Unit icon = spawnSprite(4, 1, lastX, lastY);
		icon.active = false;
	}

	/** 方向 */
	private static int directionCode(String str) {
		// Only the first character counts: 'l' gives 2, 'r' gives 4, 'u' gives 3, and anything
		// else gives 1.
		switch (str.charAt(0)) {
			case 'l':
				return 2;
			case 'r':
				return 4;
			case 'u':
				return 3;
			default:
				return 1;
		}
	}

	/** 判断if语句是否成立 */
	private boolean evalCondition(String line) {
		int variable;
		int value;
		int pos = 0;
		String[] mark = {"<", "=", ">", "!"};
		int mr = 0;
		String n = line;
		// The operators are tried in the order <, =, >, !, and the first one found wins.
		// Everything before it is the variable name and everything after it is the value.
		for (int h = 0, r = mark.length; h < r; h++) {
			pos = n.indexOf(mark[h]);
			if (pos >= 0) {
				mr = h;
				break;
			}
		}
		if (pos < 0) {
			return false;
		}
		// An unknown variable reads as 0, and a value that cannot be parsed also reads as 0.
		variable = getVariableValue(n.substring(0, pos)); // 取第一个变量值
		value = parseIntOrZero(n.substring(pos + 1, n.length())); // 取第二个值
		switch (mr) {
			case 0:
				if (variable < value) { // 比较
					return true;
				}
				return false;
			case 1:
				if (variable == value) {
					return true;
				}
				return false;
			case 2:
				if (variable > value) {
					return true;
				}
				return false;
			case 3:
				if (variable != value) {
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	/** 取变量位置 */
	private static int findVariableIndex(String str) {
		int length = messageQueue.size();
		for (int i = 0; i < length; i++) {
			Option t = (Option) messageQueue.elementAt(i);
			// Variable names match case-insensitively.
			int u = t.label.toLowerCase().compareTo(str.toLowerCase());
			if (u == 0) {
				return i;
			}
		}
		return -1;
	}

	/** 取变量值 */
	private static int getVariableValue(String str) {
		int length = messageQueue.size();
		String name = null;
		for (int i = 0; i < length; i++) {
			Option t = (Option) messageQueue.elementAt(i);
			name = t.label.toLowerCase();
			int u = name.compareTo(str.toLowerCase());
			if (u == 0) {
				return t.value;
			}
		}
		return 0;
	}

	/** 按分离符号取字段文本 */
	private String getField(String str, int num) {
		try {
			str = new String(str.substring(1, str.length()).trim()); // 去掉首字母
			str = str + ","; // 加逗号
			return getSplitPart(str, num, ",");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only when the field reads "true" in any case. A missing field or any other text gives
	 * false.
	 */
	private boolean checkSaveVersion(String str, int num) {
		try {
			int g = getField(str, num).toLowerCase().compareTo("true");
			if (g == 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/** 按分离符号取值 */
	private int findSceneIndex(String str, int num) {
		try {
			String ti = getField(str, num);
			return parseIntOrZero(ti);
		} catch (Exception e) {
			return 0;
		}
	}

	private void stepScript() {
		switch (gameMode) {
			case 3:
				if (lineIndex < pendingRecords.size()) {
					String xt = (String) pendingRecords.elementAt(lineIndex);
					executeLine(xt);
					lineIndex++;
				}
				else {
					gameMode = 5;
					pendingRecords.removeAllElements();
					labelLine = 0;
				}
				break;
		}
	}

	/** 绘画框架 */
	public final void drawPanel(Graphics g, int x, int y, int w, int h, boolean p) {
		if (!p) {
			g.setColor(7929856);
			g.fillRect(x + 3, y + 3, w - 6, h - 6);
		}
		// The minimum size is applied only for the RGB-filled style.
		if (p) {
			if (w < 8) {
				w = 8;
			}
			if (h < 16) {
				h = 16;
			}
			checksumSeed = -2063597568;
			fillRgbRect(g, checksumSeed, x + 3, y + 3, w - 6, h - 6);
		}
		g.setClip(x - 3, y, w - 4, h);
		for (int i = 0; i < w / dotImages[1].getWidth() + 1; i++) {
			drawImage2(g, dotImages[1], x + dotImages[1].getWidth() * i + 4, y);
			drawImage2(g, dotImages[7], x + dotImages[1].getWidth() * i + 4, (y + h)
					- dotImages[7].getHeight());
		}
		g.setClip(x, y + 3, w, h - 6);
		for (int i = 0; i < h / dotImages[3].getHeight() + 1; i++) {
			drawImage2(g, dotImages[3], x, y + dotImages[3].getHeight() * i);
			drawImage2(g, dotImages[5], (x + w) - dotImages[5].getWidth(), y
					+ dotImages[5].getHeight() * i);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawImage2(g, dotImages[0], x, y);
		drawImage2(g, dotImages[2], (x + w) - dotImages[2].getWidth(), y);
		drawImage2(g, dotImages[6], x, (y + h) - dotImages[6].getHeight());
		drawImage2(g, dotImages[8], (x + w) - dotImages[8].getWidth(), (y + h)
				- dotImages[8].getHeight());
	}

	private static void fillRgbRect(Graphics g, int color, int x, int y, int width, int height) {
		int size = width * height;
		int[] pix = new int[size];
		for (int i = 0; i < size; i++) {
			pix[i] = color;
		}
		// processAlpha is true, so the alpha byte of color takes effect.
		g.drawRGB(pix, 0, width, x, y, width, height, true);
	}

	private String getSplitPart(String input, int b, String s) {
		String xt;
		int p0 = indexOfPart(input, b, s);
		if (p0 == -1) {
			return null;
		}
		xt = new String(input.substring(p0, endOfPart(input, b, s)));
		return xt;
	}

	/**
	 * Returns the position just after the (b-1)th separator, or -1 when there are fewer
	 * separators.
	 */
	private static int indexOfPart(String s, int b, String seg) {
		if (b == 1) {
			return 0;
		}
		int count = 1;
		int numToGetPos = b;
		int ij = 0;
		while (true) {
			int xm = s.indexOf(seg, ij);
			count++;
			if (xm == -1) {
				break;
			}
			ij = xm + seg.length();
			if (count == numToGetPos) {
				return ij;
			}
		}
		return -1;
	}

	/**
	 * Returns the position of the b-th separator, or the end of the string when there is none.
	 */
	private static int endOfPart(String s, int b, String seg) {
		int count = 0;
		int ij = 0;
		while (true) {
			int xm = s.indexOf(seg, ij);
			count++;
			if (xm == -1) {
				return s.length();
			}
			if (count == b) {
				return xm;
			}
			ij = xm + seg.length();
		}
	}

	/** 将数字文本转为整数 */
	private static int parseIntOrZero(String xm) {
		int num;
		try {
			num = Integer.valueOf(xm);
		} catch (NumberFormatException e) {
			num = 0;
		}
		return num;
	}

	/** 更新画面 */
	private void updateView() {
		// The first update after autoSave is set repaints the whole buffer.
		if (autoSave) {
			redrawAll();
			autoSave = false;
			return;
		}
		int colNum = countBagItems(); // 首列
		int rowNum = countSkills(); // 首行
		int preShowNum = countEquipped(); // 显示列数
		int backShowsNum = countShopItems(); // 显示行数

		// gold and experience hold the first column and row that are already drawn; if both are
		// unchanged, nothing is redrawn.
		if (gold == colNum && experience == rowNum) {
			return;
		}

		Graphics g = mapBuffer.getGraphics();
		Graphics copy = iconImage.getGraphics();
		int w = iconImage.getWidth();
		int h = iconImage.getHeight();
		copy.setColor(0);

		int backRow = rowNum + backShowsNum;
		int backCol = colNum + preShowNum;
		int frontRow = backRow - 1; // 最后一行
		int frontCol = backCol - 1; // 最后一列

		// 优先操作右侧
		if (gold < colNum) { // 若原来的首列小于现在的首列时
			// Shifts the buffer one tile left, then repaints only the newly exposed right column.
			drawImage2(g, mapBuffer, -tileWidth, 0); // 将地图向左平移一格
			for (int i = backRow - 1; i >= rowNum; i--) {
				drawTile(g, frontCol, i, colNum, rowNum);
			}
			gold = colNum;
		}
		// 逆向修正左边
		else if (gold > colNum) { // 若原来的首列大于现在的首列时
			// Moves each tile row from baseY upward through iconImage into the position one tile
			// to the right, then repaints the left column.
			for (int y2 = baseY; y2 >= 0; y2--) {
				copy.fillRect(0, 0, w, h); // 清空copy
				drawImage2(copy, mapBuffer, 0, -y2 * tileHeight); // 将地图向上平移
				drawImage2(g, iconImage, tileWidth, y2 * tileHeight); // 将copy向右平移一格绘回
			}
			for (int i = backRow - 1; i >= rowNum; i--) {
				drawTile(g, colNum, i, colNum, rowNum); // 重修左边
			}
			gold = colNum;
		}
		// 先操作底边
		else if (experience < rowNum) { // 若原来的首行小于现在的首行
			drawImage2(g, mapBuffer, 0, -tileHeight); // 将地图向上平移一格
			for (int i = backCol - 1; i >= colNum; i--) {
				drawTile(g, i, frontRow, colNum, rowNum); // 重修底边
			}
			experience = rowNum;
		}
		// 逆向修正顶边
		else if (experience > rowNum) { // 若原来的首行大于现在的首行
			// Moves each tile row, from the bottom up, one tile down through iconImage, then
			// repaints the top row.
			for (int y2 = baseY; y2 >= 0; y2--) {
				copy.fillRect(0, 0, w, h); // 清空copy
				drawImage2(copy, mapBuffer, 0, -y2 * tileHeight); // 将地图向上平移
				drawImage2(g, iconImage, 0, (y2 + 1) * tileHeight); //将copy向下平移一格绘回
			}
			for (int i = backCol - 1; i >= colNum; i--) {
				drawTile(g, i, rowNum, colNum, rowNum); // 重修顶边
			}
			experience = rowNum;
		}
	}

	/** 描绘基块 */
	private void drawTile(Graphics g, int col, int row, int logicalCol, int logicalRow) {
		// Cells outside the map are skipped and keep whatever pixels were there.
		if (col >= mapCols || row >= mapRows || col < 0 || row < 0) {
			return;
		}
		int drawCol = (col - logicalCol) * tileWidth;
		int drawRow = (row - logicalRow) * tileHeight;
		g.setColor(0);
		g.fillRect(drawCol, drawRow, tileWidth, tileHeight);
		// Tile value 0 is empty, and other values index tileImages from 1, so 5 uses
		// tileImages[4]. Layer 1 draws over layer 0.
		if (tileAt(col, row, 0) != 0) {
			drawImage2(g, tileImages[tileAt(col, row, 0) - 1], drawCol, drawRow);
		}
		if (tileAt(col, row, 1) > 0) {
			drawImage2(g, tileImages[tileAt(col, row, 1) - 1], drawCol, drawRow);
		}
	}

	/** 初描画面 */
	private void redrawAll() {
		Graphics gc = mapBuffer.getGraphics();
		gc.setColor(0);
		gc.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		int colNum = countBagItems(); // 首列
		int rowNum = countSkills(); // 首行
		int preShowNum = countEquipped(); // 显示列数
		int backShowsNum = countShopItems(); // 显示行数
		int backRow = rowNum + backShowsNum;
		int backCol = colNum + preShowNum;
		// Paints every visible cell and records the first column and row as the baseline for
		// updateView.
		for (int i = backRow - 1; i >= rowNum; i--) { //从底边开始
			for (int j = backCol - 1; j >= colNum; j--) { // 从右侧开始
				drawTile(gc, j, i, colNum, rowNum);
			}
		}
		gold = colNum;
		experience = rowNum;
	}

	/** 按偏量描画场景 */
	private void drawScrolled(Graphics g) {
		// Keeps only the offset within one tile, for negative camera values. For cameraX -37 and
		// tileWidth 16, 37 / 16 * 16 = 32, so x is -5.
		int x = cameraX + Math.abs(cameraX) / tileWidth * tileWidth;
		int y = cameraY + Math.abs(cameraY) / tileHeight * tileHeight;
		drawImage2(g, mapBuffer, x, y);
	}

	private void drawDigits(Graphics g, Image img, String s, int x, int y, int xd, int xc) {
		String str = null;
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		int t;
		int s1;
		int digit;
		for (int i = 0; i < s.length(); i++) {
			str = s.substring(i, i + 1);
			t = i * (xd + xc) + x;
			s1 = y;
			// '*' 使用数字之后的第 10 格
			switch (str.hashCode()) {
				case 42:
					digit = 58;
					break;
				default:
					digit = str.hashCode();
					break;
			}
			digit -= 48;
			// Clips to one cell and shifts the strip left by digit * xd, so "7" draws the image at
			// t - 7 * xd.
			g.setClip(t, s1, xd, img.getHeight());
			drawImage2(g, img, t - digit * xd, s1);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		g.setClip(0, 0, 176, 208);
	}

	private void drawHud2(Graphics g) {
		g.drawImage(menuBackground, 0, 0, 20);
	}

	private void drawBottomImage(Graphics g)
	{
		g.drawImage(bottomImage, 0, 25, 20);
	}
}
