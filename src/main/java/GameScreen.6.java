import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * GameScreen：游戏主画布。
 * 本部分包含物品详情弹窗、属性补充、输入处理、怪物追击与返回菜单等逻辑。
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
	public Random randomGen;
	String inputText = new String();
	boolean enabled = true;
	Command okCommand = new Command("确定", 4, 0);
	static final String[] titleTexts;
	static final String[] menuTexts;
	static final String[] helpTexts;
	static final String[] tipTexts;
	static final String[] nameTexts;
	static final String[] mapNames2;
	static final String[] shopMenuLabel;
	static final String[] buyCancelOptions;
	static final String[] magicMenuLabel;
	static final String[] frameWidths;
	static final String[] extraTexts;
	static final int[] frameCounts;
	static final int[] valueTable;
	static byte gameState;
	byte savedState;
	public static boolean dialogOpen;
	public static boolean battleOpen;
	public static boolean leftHeld;
	public static boolean bagOpen;
	public static boolean fireHeld;
	static Unit player;
	int tileWidth;
	int tileHeight;
	int blockedSteps;
	boolean blocked;
	boolean alertFlag;
	int lastTick;
	String[] armNames;
	String[] armValues;
	boolean charDialogOpen;
	int buyPrice;
	static byte[] bagCounts;
	static byte[] itemState;
	GridMenu activeMenu;
	GridMenu actionMenu;
	GridMenu bagMenu;
	GridMenu shopMenu;
	int elapsed;
	public static int gameMode;
	String lastInput = "";

	/**
	 * 打开物品详情弹窗：名称、品质、（购买时）价格及各项属性。
	 */
	private void buyItem(int tabIndex) {
		String[] hintList;
		byte itemKind = 0;
		int priceDiv = 1;
		if (bagMenu.isActive()) {
			if (!charDialogOpen) {
				hintList = mapNames2;
			} else {
				hintList = magicMenuLabel;
				priceDiv = 2;
			}
			itemKind = bagCounts[bagMenu.getSelected()];
		} else if (!charDialogOpen) {
			hintList = shopMenuLabel;
			itemKind = itemState[shopMenu.getSelected()];
		} else {
			hintList = buyCancelOptions;
		}

		String priceList = "";
		int idx = 0;
		while (true) {
			if (idx >= frameCounts.length) break;
			int value;
			if (idx == 0) {
				value = calcValue(tabIndex, frameCounts[idx], (byte) 0);
			} else {
				value = calcValue(tabIndex, frameCounts[idx], itemKind);
			}
			if (value > 0) {
				// "属性名:数值\n"
				priceList = priceList + (frameWidths[frameCounts[idx] - 3] + ":" + value + "\n");
			}
			idx++;
		}

		String detail;
		if (priceList.length() > 1) {
			detail = priceList.substring(0, priceList.length() - 1);
		} else {
			detail = armValues[tabIndex];
		}

		String[] qualNames = {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
		String body;
		if (!charDialogOpen) {
			// 品级为 0 时不加品质标
			if (itemKind == 0) {
				body = armNames[tabIndex] + '\n';
			} else {
				body = armNames[tabIndex] + '\n' + qualNames[itemKind - 1] + '\n';
			}
		} else {
			// 购买：品级 + 价格（金币，除以 priceDiv）
			if (itemKind == 0) {
				body = armNames[tabIndex] + "\n";
			} else {
				body = armNames[tabIndex] + "\n" + qualNames[itemKind - 1] + '\n';
			}
			body = body + ("价格:" + (calcValue(tabIndex, 2, itemKind) / priceDiv) + "金币" + '\n');
		}
		body = body + detail;

		actionMenu = new GridMenu(body, hintList, 0, 3, 2, 1, 100, true, true);
		actionMenu.centerVertically();
		actionMenu.reset();
		actionMenu.textAlign = 1;
		actionMenu.textColor = GridMenu.getColor(itemKind);
		actionMenu.activate();
	}

	/**
	 * 补充气血值，不超过上限
	 */
	private static void addHp(int extra) {
		player.hp += extra;
		if (player.hp > player.maxHp) {
			player.hp = player.maxHp;
		}
	}

	/**
	 * 非暂停时补充数值，不超过上限
	 */
	private static void addMana(int extra) {
		if (!player.paused) {
			player.agility += extra;
			if (player.agility > player.luck) {
				player.agility = player.luck;
			}
		}
	}

	/**
	 * 增加能量，不超过上限
	 */
	private static void addEnergy(int extra) {
		player.power += extra;
		if (player.power > player.defense) {
			player.power = player.defense;
		}
	}

	private void refreshScreen() {

		this.repaint();
		this.serviceRepaints();
	}

	private void handleInput() {
		if (gameMode != 5) {
			return;
		}

		if (battleOpen) {
			handleMove(3);
		} else if (dialogOpen) {
			handleMove(1);
		} else if (bagOpen) {
			handleMove(2);
		} else if (leftHeld) {
			handleMove(4);
		} else if (fireHeld) {
			lastTick++;
			buyPrice++;
		}
		player.tick();
	}

	/**
	 * 怪物朝角色转向并移动；返回 true 表示本次撞上角色并停留
	 */
	private boolean canEquip(Unit target) {
		target.tick();
		if (!target.active) {
			return false;
		}

		int deltaX = Math.abs(target.posX - player.posX) / tileWidth;
		int deltaY = Math.abs(target.posY - player.posY) / tileHeight;
		byte oldDir = target.direction;

		// 水平或垂直 1~4 格内转向角色，并按概率触发动作
		if (deltaX <= 4 && deltaX > 0) {
			if (target.posX > player.posX) {
				target.setDirection(2);
			} else if (target.posX < player.posX) {
				target.setDirection(4);
			}
			if (BaseCanvas.random.nextInt() % 3 == 1 && target.baseWidth > 0 && target.hp >= 1000) {
				target.startAction((byte) 2, 2000 - target.baseWidth * 2);
			}
		} else if (deltaY <= 4 && deltaY > 0) {
			if (target.posY > player.posY) {
				target.setDirection(3);
			} else if (target.posY < player.posY) {
				target.setDirection(1);
			}
			if (BaseCanvas.random.nextInt() % 2 == 1 && target.baseWidth > 0 && target.hp >= 5000) {
				target.startAction((byte) 2, 2000 - target.baseWidth * 2);
			}
		}

		if (!canPlaceAt(target)) {
			if (blocked || !alertFlag) {
				applyItem(target, 1);
				if (canPlaceAt(target)) {
					animateSprite(target);
				}
			} else if (blockedSteps > 0) {
				// 撞上角色时按概率触发普攻动作
				if (BaseCanvas.random.nextInt() % 3 == 1 && target.baseWidth > 0) {
					target.startAction((byte) 1, 200);
				}
				return true;
			} else {
				target.direction = oldDir;
				applyItem(target, 1);
				return false;
			}
		} else {
			animateSprite(target);
		}

		if (target.active) {
			applyItem(target, 30);
		}
		return false;
	}

	private void resetToMenu() {
		elapsed = 0;
		lastInput = "";
		activeMenu = null;
		gameMode = 3;
		if (gameState == savedState) {
			gameState = 11;
		} else {
			gameState = savedState;
		}
		refreshScreen();
	}
}
