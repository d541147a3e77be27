import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle, shop and menu screen driven by the state byte. Throughout, 53 (Canvas.KEY_NUM5) or -6
 * confirms, -7 backs out, and other keys move the cursor.
 */
public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {
	byte state = 1;
	byte menuPage = 0;
	public static boolean inputHandled;
	public static int keyCode;
	short animTick;
	byte pageOffset;
	int baseX;
	int cursorX;
	int baseY;
	int frameHeight;
	int dialogW;
	int dialogH;
	MapScene gameData2;
	byte actionMode = 0;
	byte category;
	byte cursor2;
	byte quantity;
	byte scroll;
	byte canFlee;
	int elapsedMs;
	int gold;
	public ItemMenu[] units;
	public ItemMenu[] allies;
	public ItemMenu[] bagItems;
	ItemMenu currentCell;
	Image bgImage;
	Image[] uiImages;
	Image[] digitImages;
	String[] menuItems;
	short[][] shopItems;
	short[][] enemyStats;
	byte[][] inventory;
	byte[] effectIds;
	byte confirmChoice = -1;
	Cursor battleMenu = new Cursor(3, 2, true, true);
	Cursor cursorMenu = new Cursor(1, 8, true, true);
	Cursor charMenu = new Cursor(1, 4, true, true);
	Cursor iconBox = new Cursor(1, 1, true, true);
	Cursor cursorSide = new Cursor(1, 3, true, true);
	byte cursor = 0;
	String[][] cardData;
	String[] attrNames = {"攻", "防", "速", "命", "心"};
	byte itemCount;
	byte pageIndex;
	int mapWidth;
	int mapHeight;
	byte hasSpecial = 0;
	boolean battleOver = false;
	boolean[][] enabledOptions;
	Image[][] bigHeadImages = new Image[3][3];

	/**
	 * Draws a 116x43 card with HP and MP values, their bars, and the portrait; selected cards get
	 * the marker image and a second portrait layer.
	 */
	void drawMemberCard(int x, int y, ItemMenu unit, boolean selected) {
		int width = 116;
		int height = 43;
		super.graphics.setColor(12426099);
		super.graphics.fillRect(x, y, width, height);
		super.graphics.setColor(0);
		super.graphics.drawRect(x, y, width, height);
		super.graphics.setColor(7164476);
		super.graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		if (selected) {
			super.graphics.drawImage(uiImages[7], x + 7, y + 5, 20);
		}
		super.graphics.drawImage(bigHeadImages[unit.kind][1], x + 15, y + 2, 20);
		if (selected) {
			super.graphics.drawImage(bigHeadImages[unit.kind][2], x + 9 + 5, y + 1, 20);
		}
		int col1 = x + 75;
		int col2 = col1 + 24;
		int labelX = x + 56;
		int row1Y = y + 10;
		int row2Y = y + 25;
		drawNumber(unit.hp, col1, row1Y);
		drawNumber(unit.maxHp, col2, row1Y);
		drawNumber(unit.mp, col1, row2Y);
		drawNumber(unit.maxMp, col2, row2Y);
		super.graphics.drawImage(digitImages[17], col1 - 1, row1Y, 20);
		super.graphics.drawImage(digitImages[17], col1 - 1, row2Y, 20);
		drawBar(labelX, row1Y + 10, unit.hp, unit.maxHp, 0, 40);
		drawBar(labelX, row2Y + 10, unit.mp, unit.maxMp, 1, 40);
	}

	void drawPartyList() {
		dialogH = 20;
		dialogW = 35;
		baseX = 46;
		for (int i = 0; i < allies.length; i++) {
			// The highlight is chosen by matching index, not by array position.
			drawMemberCard(30, 35 + i * 43, allies[i], currentCell.index == allies[i].index);
		}
		// pending losses drain in steps over the first frames, the rest is applied at once
		if (currentCell.pendingHpLoss != 0) {
			// Each pass while animTick <= 3 takes a quarter of what is left. For example, a loss
			// of 100 drains 25, 18, 14 and 10, and the last 33 lands at tick 4. Losses under 4
			// round to zero here, so they only apply at tick 4.
			if (animTick <= 3) {
				mapWidth = currentCell.pendingHpLoss / 4;
				currentCell.pendingHpLoss -= mapWidth;
				currentCell.hp -= mapWidth;
			} else if (animTick == 4) {
				currentCell.hp -= currentCell.pendingHpLoss;
				currentCell.pendingHpLoss = 0;
			}
			// Only the upper bound is clamped, so a negative pending loss cannot push HP above
			// max.
			currentCell.hp = (short) BattleScreen.min(currentCell.hp, currentCell.maxHp);
		}
		if (currentCell.pendingMpLoss != 0) {
			if (animTick <= 3) {
				mapHeight = currentCell.pendingMpLoss / 4;
				currentCell.pendingMpLoss -= mapHeight;
				currentCell.mp -= mapHeight;
			} else if (animTick == 4) {
				currentCell.mp -= currentCell.pendingMpLoss;
				currentCell.pendingMpLoss = 0;
			}
			currentCell.mp = (short) BattleScreen.min(currentCell.mp, currentCell.maxMp);
		}
	}

	void handleMenuInput2() {
		if (confirmChoice == -1) {
			if (keyCode == -6 || keyCode == 53) {
				// Slots below 42 are consumables and 43 is the special item. Anything else counts
				// as a quest item and only shows a message.
				if (toItemIndex(1, cursor2) < 42) {
					if (inventory[1][cursor2] > 0) {
						// In battle, using an item spends it at once and picks a target. Outside
						// battle, it opens the party picker instead.
						if (actionMode == 1) {
							currentCell.selectedItem = (byte) toItemIndex(1, cursor2);
							addItemCount(toItemIndex(1, cursor2), -1);
							resolveTargetChoice();
						} else {
							confirmChoice = 1;
						}
					}
				} else if (toItemIndex(1, cursor2) == 43) {
					useSpecialItem(actionMode);
				} else {
					showMessage("任务物品", 0);
				}
			} else if (keyCode == -7) {
				if (actionMode == 1) {
					state = -70;
					updateOptions();
				} else {
					showEquipMenu();
				}
			} else {
				moveItemCursor();
			}
		} else if (keyCode == -6 || keyCode == 53) {
			// The picker stays open after use. An item is only consumed when the effect applies,
			// and an emptied stack reselects the category so the cursor lands on an owned slot.
			if (applyItemEffect(toItemIndex(1, cursor2), currentCell)) {
				addItemCount(toItemIndex(1, cursor2), -1);
				if (inventory[1][cursor2] <= 0) {
					selectCategory(1);
				}
			}
		} else if (keyCode == -7) {
			confirmChoice = -1;
		} else {
			moveParty(keyCode, 1);
		}
	}

	private void drawStatCompare(int indexA, int indexB, int y) {
		int statGap = 22;
		baseX = 40;
		cursorX = 56;
		frameHeight = y + 6;
		super.graphics.setColor(14540253);
		for (int s = 0; s < 5; s++) {
			// An arrow is drawn only where the two items differ; equal stats show the label alone.
			// With a 22 px gap, stat 2 has its label at x 84 and its arrow at x 100.
			if (getStatValue(indexB, s) > getStatValue(indexA, s)) {
				super.graphics.drawImage(uiImages[10], cursorX + s * statGap, frameHeight, 20);
			} else if (getStatValue(indexB, s) < getStatValue(indexA, s)) {
				super.graphics.drawImage(uiImages[9], cursorX + s * statGap, frameHeight, 20);
			}
			super.graphics.drawString(attrNames[s], baseX + s * statGap, y, 20);
		}
	}

	void handleSellInput() {
		if (menuPage == 0) {
			if (keyCode == -6 || keyCode == 53) {
				// A sell price of zero marks an item that cannot be sold.
				if (enemyStats[toItemIndex(category, cursor2)][1] == 0) {
					showMessage("任务物品，无法卖出", 0);
				} else if (getItemCount(toItemIndex(category, cursor2)) > 0) {
					menuPage = 11;
					quantity = 1;
					confirmChoice = 3;
					showSellInfo();
				}
			} else if (keyCode == -7) {
				enterGameWorld();
			} else {
				moveItemCursor();
			}
		} else if (keyCode == -4) {
			// Quantity stays within 1 and the owned count.
			if (quantity < inventory[category][cursor2]) {
				quantity++;
				showSellInfo();
			}
		} else if (keyCode == -3) {
			if (quantity > 1) {
				quantity--;
				showSellInfo();
			}
		} else if (keyCode == -6 || keyCode == 53) {
			// Price 15 with quantity 3 adds 45 gold.
			gold += quantity * enemyStats[toItemIndex(category, cursor2)][1];
			inventory[category][cursor2] -= quantity;
			showMessage(new StringBuffer().append("卖出").append(getItemName(toItemIndex(category, cursor2))).append(quantity)
					.append("个").toString(), 0);
			selectCategory(category);
			quantity = 0;
			menuPage = 0;
			confirmChoice = -1;
		} else if (keyCode == -7) {
			quantity = 0;
			menuPage = 0;
			confirmChoice = -1;
		}
	}

	private void showBuyInfo() {
		menuItems = new String[3];
		int owned = getItemCount(shopItems[cursor2][0]);
		if (category == 0) {
			// equipped pieces count as owned too
			int group = getLevelGroup(shopItems[cursor2][0]);
			for (int j = 0; j < allies.length; j++) {
				if (allies[j].equipment[group] == shopItems[cursor2][0]) {
					owned++;
				}
			}
		}
		menuItems[0] = new StringBuffer().append("花费 ").append(shopItems[cursor2][1] * quantity).toString();
		menuItems[1] = new StringBuffer().append("现有 ").append(owned).toString();
		menuItems[2] = "买入 ";
	}

	private void showSellInfo() {
		menuItems = new String[3];
		menuItems[0] = new StringBuffer().append("金钱 ").append(enemyStats[toItemIndex(category, cursor2)][1] * quantity).toString();
		menuItems[1] = new StringBuffer().append("现有 ").append(inventory[category][cursor2]).toString();
		menuItems[2] = "卖出 ";
	}

	private void resetPanelY() {
		elapsedMs = 104;
	}

	private void moveItemCursor() {
		resetPanelY();
		int count;
		int slot;
		int scan;
		if (keyCode == -2) {
			// Finds the next owned slot; if none is left, the cursor stays put.
			for (slot = cursor2 + 1; slot < inventory[category].length; slot++) {
				if (inventory[category][slot] > 0) {
					cursor2 = (byte) slot;
					break;
				}
			}
			count = 0;
			for (scan = scroll; scan < cursor2; scan++) {
				if (inventory[category][scan] > 0) {
					count++;
				}
			}
			// keep at most four visible items above the cursor
			if (count >= 4) {
				for (slot = scroll + 1; slot < cursor2; slot++) {
					if (inventory[category][slot] > 0) {
						scroll = (byte) slot;
						break;
					}
				}
			}
		} else if (keyCode == -1) {
			for (slot = cursor2 - 1; slot >= 0; slot--) {
				if (inventory[category][slot] > 0) {
					cursor2 = (byte) slot;
					break;
				}
			}
			if (cursor2 < scroll) {
				scroll = cursor2;
			}
		}
		recountVisibleItems();
	}

	/**
	 * pageIndex becomes the cursor's rank among owned slots, and itemCount ends as the last rank.
	 * An empty category leaves itemCount at -1.
	 */
	private void recountVisibleItems() {
		itemCount = 0;
		for (byte slot = 0; slot < inventory[category].length; slot++) {
			if (inventory[category][slot] > 0) {
				if (cursor2 == slot) {
					pageIndex = itemCount;
				}
				itemCount++;
			}
		}
		itemCount--;
	}

	void equipItem(ItemMenu unit, int itemId) {
		// Item 19 fits only a unit of kind 1.
		if (unit.kind != 1 && itemId == 19) {
			showMessage("无法装备", 0);
			return;
		}
		int group = getLevelGroup(itemId);
		byte old = unit.equipment[group];
		// A negative slot value means nothing is equipped. The old piece's stats come off and it
		// returns to the bag before the new one is applied.
		if (old >= 0) {
			unit.attack -= getStatValue(old, 0);
			unit.defense -= getStatValue(old, 1);
			unit.speed -= getStatValue(old, 2);
			unit.maxHp -= getStatValue(old, 3);
			unit.maxMp -= getStatValue(old, 4);
			inventory[0][old]++;
		}
		unit.equipment[group] = (byte) itemId;
		unit.attack += getStatValue(itemId, 0);
		unit.defense += getStatValue(itemId, 1);
		unit.speed += getStatValue(itemId, 2);
		unit.maxHp += getStatValue(itemId, 3);
		unit.maxMp += getStatValue(itemId, 4);
		// Max HP and MP may have dropped, so current values are clamped afterwards.
		unit.mp = (short) BattleScreen.min(unit.mp, unit.maxMp);
		unit.hp = (short) BattleScreen.min(unit.hp, unit.maxHp);
		inventory[0][itemId]--;
	}

	void startBattle() {
		// The first ally whose status is not 3 acts first.
		for (byte i = 0; i < allies.length; i++) {
			if (allies[i].status != 3) {
				cursor = i;
				currentCell = allies[cursor];
				break;
			}
		}
		state = -70;
		menuItems = new String[] {"攻", "防", "心", "物", "招", "逃"};
		updateOptions();
		performTurn(3);
	}

	private void updateOptions() {
		// Laid out as [row][col] of the command menu.
		enabledOptions = new boolean[][] { { true, true, true }, { true, true, true }};
		// status conditions lock some commands
		if (currentCell.conditions[0] == 2) {
			enabledOptions[0][0] = false;
			enabledOptions[0][2] = false;
			enabledOptions[1][1] = false;
			enabledOptions[1][2] = false;
		} else if (currentCell.conditions[0] == 1) {
			enabledOptions[0][1] = false;
			enabledOptions[0][2] = false;
			enabledOptions[1][0] = false;
			enabledOptions[1][1] = false;
			enabledOptions[1][2] = false;
		} else if (currentCell.conditions[0] == 3) {
			enabledOptions[0][2] = false;
		}
		// These last two checks overwrite [1][2] and [1][1] whatever the condition locks set.
		if (canFlee == 1) {
			enabledOptions[1][2] = true;
		} else {
			enabledOptions[1][2] = false;
		}
		// The special command needs this unit, hasSpecial 1, an ongoing battle and full MP.
		if (currentCell.name.equals("宁彩臣") && hasSpecial == 1 && !battleOver && currentCell.mp == currentCell.maxMp) {
			enabledOptions[1][1] = true;
		} else {
			enabledOptions[1][1] = false;
		}
	}

	private void selectCategory(int category) {
		this.category = (byte) category;
		cursor2 = 0;
		scroll = 0;
		for (int i = 0; i < inventory[this.category].length; i++) {
			if (inventory[this.category][i] > 0) {
				// Cursor and scroll start at the first owned slot, or stay 0 if the category is
				// empty.
				scroll = cursor2 = (byte) i;
				break;
			}
		}
		recountVisibleItems();
	}

	void moveMenuCursor(int direction) {
		if (direction == -2 && confirmChoice < menuItems.length - 1) {
			confirmChoice++;
		} else if (direction == -1 && confirmChoice > 0) {
			confirmChoice--;
		}
	}

	void handleNavigation() {
		if (keyCode == 53 || keyCode == -6) {
			showEquipMenu();
		} else if (keyCode == -7) {
			showEquipMenu();
		} else {
			moveParty(keyCode, 0);
		}
	}

	void resetItemIndex(int mode) {
		if (mode == 0) {
			cursor2 = 0;
		}
	}

	// flags: 0x10 enables left/right paging, 1 enables up/down moves
	byte moveGridCursor(int groups, int items, int flags, int wrap, int mode) {
		if (keyCode == -4 && (flags & 0x10) > 0) {
			if (category < groups - 1) {
				category++;
				resetItemIndex(mode);
			} else if (wrap == 1) {
				category = 0;
				resetItemIndex(mode);
			}
		} else if (keyCode == -3 && (flags & 0x10) > 0) {
			if (category > 0) {
				category--;
				resetItemIndex(mode);
			} else if (wrap == 1) {
				category = (byte) (groups - 1);
				resetItemIndex(mode);
			}
		} else if (keyCode == -1 && (flags & 1) > 0) {
			if (cursor2 > 0) {
				cursor2--;
			}
		} else if (keyCode == -2 && (flags & 1) > 0) {
			if (cursor2 < items - 1) {
				cursor2++;
			}
		} else {
			return -1;
		}
		return 0;
	}

	void clearRefreshFlag() {
		inputHandled = false;
	}

	public void handleState() {
		int dir;
		switch (state) {
			case -83:
				if (keyCode == 53 || keyCode == -6) {
					moveSelection(1);
				} else if (keyCode == -7) {
					moveSelection(0);
				} else {
					dir = 0;
					if (keyCode == -2) {
						dir = 1;
					} else if (keyCode == -1) {
						dir = -1;
					}
					switch (getUnitType(currentCell.action)) {
						case -2: {
							currentCell.target = -2;
							break;
						}
						case -1: {
							currentCell.target = -1;
							break;
						}
						case 0: {
							int idx = units[currentCell.target].index + dir;
							// Walks in the key's direction past entries with status 3. At either
							// end the target is kept; there is no wrap.
							while (true) {
								if (idx >= bagItems.length || idx < 0) {
									break;
								}
								if (bagItems[idx].status != 3) {
									currentCell.target = bagItems[idx].id;
									break;
								}
								idx += dir;
							}
							break;
						}
						case 1: {
							if (dir != 0) {
								for (int idx = units[currentCell.target].index + dir; idx < allies.length && idx >= 0; idx += dir) {
									if (allies[idx].status != 3) {
										currentCell.target = allies[idx].id;
										break;
									}
								}
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			case -80:
				if (keyCode == 53 || keyCode == -6) {
					if (actionMode == 1) {
						if (currentCell.mp >= getUnitDamage(currentCell.currentItem(), currentCell.skillLevel)) {
							currentCell.action = currentCell.currentItem();
							resolveTargetChoice();
						} else {
							showMessage("心法不够", 0);
						}
					}
				} else if (keyCode == -7) {
					if (actionMode == 1) {
						moveSelection(0);
					} else {
						showEquipMenu();
					}
				} else {
					// Navigation repeats until the current skill page is non-empty, so at least
					// one page must hold skills.
					do {
						currentCell.navigate(keyCode);
					} while (currentCell.skillLists[currentCell.skillPage].length <= 0);
				}
				break;
			case -70:
				// Input is ignored until animTick passes 18.
				if (animTick > 18) {
					if ((keyCode == 53 || keyCode == -6) && enabledOptions[battleMenu.row][battleMenu.col]) {
						if (battleMenu.isAt(0, 0)) {
							currentCell.action = 26;
							resolveTargetChoice();
						} else if (battleMenu.isAt(1, 0)) {
							currentCell.action = 27;
							// Defend targets self with half defense and a value of 2; defense 30
							// gives 15.
							currentCell.actionArgs[0] = (short) (currentCell.defense / 2);
							currentCell.actionArgs[1] = 2;
							currentCell.target = currentCell.id;
							moveSelection(1);
						} else if (battleMenu.isAt(2, 0)) {
							selectAction(1);
						} else if (battleMenu.isAt(0, 1)) {
							currentCell.action = 29;
							switchScene(1, 1);
						} else if (battleMenu.isAt(1, 1)) {
							currentCell.action = 28;
							moveSelection(1);
						} else if (battleMenu.isAt(2, 1)) {
							if (canFlee == 1) {
								onBattleEnd();
							} else {
								showMessage("无法逃跑", 0);
							}
						}
					} else if (keyCode == -7) {
						moveSelection(-1);
					} else {
						battleMenu.move(keyCode);
					}
				}
				break;
			case -25:
				handleMenuInput2();
				break;
			case -16:
				if (keyCode == -7) {
					if (actionMode == 1) {
						state = -70;
						updateOptions();
						menuItems = new String[] {"攻", "防", "心", "物", "招", "逃"};
					} else {
						showEquipMenu();
					}
				} else {
					bgImage = null;
					if (keyCode == -3) {
						category--;
						if (category < 0) {
							// Cards cycle through 0 to 12 in both directions.
							category = 12;
						}
					} else if (keyCode == -4) {
						category++;
						if (category > 12) {
							category = 0;
						}
					}
					splitText(cardData[category][1], 9);
				}
				break;
			case -15:
				if (animTick > 3) {
					// Advances five entries per step once animTick passes 3, and ends the screen
					// once quantity is reached.
					cursor2 += 5;
					pageOffset = 0;
					if (cursor2 >= quantity) {
						onBattleEnd();
					}
				}
				break;
			case -10:
				gameData2.onKey(keyCode);
				break;
			case 17:
				handleSellInput();
				break;
			case 18:
				shopInput();
				break;
			case 19:
				handleInput2();
				break;
			case 20:
				handleItemSelect();
				break;
			case 50:
				if (keyCode == -6) {
					showMainMenu();
				}
				break;
			case 51:
				showMainMenu();
				break;
			case 98:
				handleShopInput();
				break;
			case 99:
				handleCommandInput();
				break;
			default:
				break;
		}
	}

	private void handleShopInput() {
		if (confirmChoice == -1) {
			if (keyCode == -7) {
				enterGameWorld();
			} else if (keyCode == -6 || keyCode == 53) {
				switch (cursorSide.row) {
					case 0:
						enterItemMode();
						break;
					case 1:
						switchScene(1, 0);
						break;
					case 2:
						selectAction(0);
						break;
					default:
						break;
				}
			} else {
				moveParty(keyCode, 0);
				cursorSide.move(keyCode);
			}
		} else if (keyCode == -6 || keyCode == 53) {
			if (confirmChoice == 0) {
				confirmChoice = -1;
				resetCounters();
			} else if (confirmChoice == 1) {
				confirmChoice = -1;
			}
		} else if (keyCode == -7) {
			confirmChoice = -1;
		} else if (keyCode == -3 || keyCode == -4) {
			// Toggles between choice 0, which calls resetCounters, and choice 1, which only
			// closes.
			confirmChoice ^= 1;
		}
	}

	private void enterItemMode() {
		state = 19;
	}

	private void loadFilteredItems(int itemType) {
		state = 20;
		// Item counts are bytes, so at most 127 matches fit.
		byte[] items = new byte[inventory[0].length];
		byte count = 0;
		for (byte i = 0; i < inventory[0].length; i++) {
			if (inventory[0][i] > 0) {
				if (getLevelGroup(i) == itemType) {
					items[count] = i;
					count++;
				}
			}
		}
		effectIds = new byte[count];
		System.arraycopy(items, 0, effectIds, 0, effectIds.length);
		iconBox.row = 0;
		iconBox.rows = (byte) effectIds.length;
		iconBox.windowStart = 0;
		// Only four rows are visible at once; updateWindow moves windowStart as the row changes.
		iconBox.windowSize = 4;
	}

	private void drawItemList() {
		baseX = 40;
		baseY = 48;
		frameHeight = 48;
		drawDoublePanel(0x68, 12, 150, 150);
		super.graphics.drawImage(uiImages[6], 104, 42, 16 | 1);
		super.graphics.drawImage(uiImages[6], 104, 133, 16 | 1);
		drawProgressBar(156, 50, 3, 80, iconBox.row, iconBox.rows - 1);
		super.graphics.setColor(3745824);
		// Draws up to four rows starting at windowStart, 22 px apart.
		byte end = (byte) (iconBox.windowStart + 4);
		int index = iconBox.windowStart;
		for (int slot = 0; index < iconBox.rows && index < end; slot++) {
			drawItem(effectIds[index], baseX, frameHeight + slot * 22, 4, iconBox.row == index);
			super.graphics.drawString(String.valueOf(getItemCount(effectIds[index])), baseX + 90, frameHeight + slot * 22, 20);
			index++;
		}
		if (effectIds.length > 0) {
			// Compares against the piece currently worn in the slot selected by charMenu.
			drawStatCompare(currentCell.equipment[charMenu.row], effectIds[iconBox.row], 20);
			super.graphics.setColor(3745824);
			drawItemDetail(effectIds[iconBox.row], 156, 47);
		}
	}

	private void handleItemSelect() {
		if (keyCode == 53 || keyCode == -6) {
			if (effectIds.length > 0) {
				equipItem(currentCell, effectIds[iconBox.row]);
				enterItemMode();
			}
		} else if (keyCode == -7) {
			enterItemMode();
		} else {
			resetPanelY();
			iconBox.move(keyCode);
			iconBox.updateWindow();
		}
	}

	private void moveParty(int key, int axis) {
		int step = 0;
		if (axis == 0) {
			if (key == -3) {
				step = -1;
			} else if (key == -4) {
				step = 1;
			}
		} else if (axis == 1) {
			if (key == -1) {
				step = -1;
			} else if (key == -2) {
				step = 1;
			}
		}
		if (step != 0) {
			// Adding the length before the modulo keeps the result non-negative. With 3 allies,
			// index 0 and step -1 give (−1+0+3)%3 = 2. This assumes each ally's index equals its
			// position in allies.
			int next = (step + currentCell.index + allies.length) % allies.length;
			currentCell = allies[next];
		}
	}

	private void handleCommandInput() {
		if (confirmChoice == -1) {
			if (keyCode == -6 || keyCode == 53) {
				switch (cursorMenu.row) {
					case 0:
						openMoreGames();
						break;
					case 1:
						openPage(-1);
						break;
					case 2:
						enterGameWorld();
						break;
					case 3:
						showSlotMenu(1);
						break;
					case 4:
						showSoundMenu(1);
						break;
					case 5:
						showMainMenu();
						break;
					case 6:
						resetStageState();
						break;
					case 7:
						confirmChoice = 1;
						break;
					default:
						break;
				}
			} else if (keyCode == -7) {
				enterGameWorld();
			} else {
				cursorMenu.move(keyCode);
			}
		} else if (keyCode == -6 || keyCode == 53) {
			if (confirmChoice == 0) {
				confirmChoice = -1;
				resetCounters();
			} else if (confirmChoice == 1) {
				confirmChoice = -1;
			}
		} else if (keyCode == -7) {
			confirmChoice = -1;
		} else if (keyCode == -3 || keyCode == -4) {
			confirmChoice ^= 1;
		}
	}

	public void resetStageState() {
		state = 100;
		animTick = 0;
	}

}
