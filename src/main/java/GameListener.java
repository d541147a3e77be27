/**
 * Gathers shared constants for screen and panel sizes, colours, image, font and menu ids, command
 * codes, layer numbers and small value tables. Interface fields are implicitly public static
 * final, so any implementing class uses them without qualification. As compile-time constants,
 * their values are copied into the code that reads them, so changing one needs every user rebuilt.
 */
public interface GameListener {
    int STATUSBAR_HEIGHT = 80;
    int SCREEN_WIDTH = 208;
    int SCREEN_HEIGHT = 208;
    /**
     * VIEWPORT_TOP plus VIEWPORT_HEIGHT is 104 + 104 = 208, the full SCREEN_HEIGHT, so the
     * viewport spans the lower half of the screen.
     */
    int VIEWPORT_TOP = 104;
    int VIEWPORT_HEIGHT = 104;
    /**
     * Declared short because 167 is above the byte limit of 127.
     */
    short TAG_MAX = 167;
    byte BOOT_MENU_COUNT = 30;
    byte WIDTH_SIDE_PANEL = 16;
    byte W_SIDE_EXTENDED = 16;
    byte W_SIDE_EXTENDED_BOTTOM = 22;
    byte W_SIDE_EXTENDED_TOP = 4;
    byte W_SIDE_EXTENDED_TOP_SIDE = 9;
    byte W_SIDE_EXTENDED_BOTTOM_SIDE = 10;
    byte W_SIDE_STANDARD = 8;
    /**
     * W_SIDE_STANDARD_NO_COMMAND repeats the 8 of W_SIDE_STANDARD, and W_SIDE_EXTENDED repeats the
     * 16 of WIDTH_SIDE_PANEL.
     */
    byte W_SIDE_STANDARD_NO_COMMAND = 8;
    byte W_SIDE_STANDARD_WITH_COMMAND = 18;
    byte HEIGHT_SIDE_COMMAND = 2;
    byte HEIGHT_SIDE_COMMAND_DUAL = 80;
    /**
     * Kept as int because 156 does not fit a byte, while the neighbouring heights do.
     */
    int HEIGHT_SIDE_COMMAND_EXTENDED = 156;
    int WIDTH_MAX_NUMBER_INPUT = 5;
    /**
     * The colour constants are int because these values exceed the byte and short ranges.
     */
    int COLOR_SIDE_PANEL = 3745824;
    int COLOR_MAP_BACKGROUND = 16777215;
    int COLOR_TIP = 0;
    byte MENU_STYLE_SINGLE_COL = 4;
    byte MENU_STYLE_SINGLE_ROW = 16;
    /**
     * MENU_STYLE_SINGLE_ROW and MENU_STYLE_DOUBLE_COL both hold 16, so a style value alone cannot
     * tell them apart.
     */
    byte MENU_STYLE_DOUBLE_COL = 16;
    byte IMAGE_MOON = 1;
    byte IMAGE_DRAGON = 2;
    byte IMAGE_SUN = 3;
    byte IMAGE_BUTTON_CONFIRM = 4;
    byte IMAGE_BUTTON_EXIT = 5;
    byte IMAGE_BUTTON_BACKSPACE = 6;
    byte IMAGE_PRINCESS_FACE = 7;
    byte IMAGE_GOLD_DAI = 8;
    /**
     * IMAGE_VIP jumps to 23 after the run from 1 to 8.
     */
    byte IMAGE_VIP = 23;
    byte FONT_NORMAL = 0;
    byte FONT_BOLD = 1;
    /**
     * Menu ids run without gaps from 0 to 47, one per name.
     */
    byte MENU_HP_AND_MP = 0;
    byte MENU_RACE = 1;
    byte MENU_BASIC_SKILL = 2;
    byte MENU_EXTEND_SKILL = 3;
    byte MENU_STRENGTH = 4;
    byte MENU_SKILL = 5;
    byte MENU_AGILITY = 6;
    byte MENU_SKILL_DETAIL = 7;
    byte MENU_MAGIC = 8;
    byte MENU_LIFE_LEVEL = 9;
    byte MENU_SPIRIT_LEVEL = 10;
    byte MENU_MAGIC_LEVEL = 11;
    byte MENU_TALENT = 12;
    byte MENU_ENCHANCE = 13;
    byte MENU_ENCHANCE_1 = 14;
    byte MENU_ENCHANCE_2 = 15;
    byte MENU_ENCHANCE_DETAIL = 16;
    byte MENU_ENCHANCE_OPERATION_CONFIRM = 17;
    byte MENU_SHORTCUT = 18;
    byte MENU_EXIT = 19;
    byte MENU_POS_DETAIL = 20;
    byte MENU_FREELY_POINT = 21;
    byte MENU_SAVEGAME = 22;
    byte MENU_SAVEGAME_CONFIRM = 23;
    byte MENU_SAVEGAME_DETAIL = 24;
    byte MENU_SAVEGAME_OVERIDE_CONFIRM = 25;
    byte MENU_LOADALLGAME = 26;
    byte MENU_LOADGAME = 27;
    byte MENU_LOADGAME_CONFIRM = 28;
    byte MENU_LOADGAME_DETAIL = 29;
    byte MENU_SYSTEM = 30;
    byte MENU_BASIC_SETTING = 31;
    byte MENU_SYSTEM_SETTING = 32;
    byte MENU_SOUND = 33;
    byte MENU_NETWORK_FUNCTION = 34;
    byte MENU_SHUTDOWN_SYSTEM = 35;
    byte MENU_MOBILE_FETCH_SCORE = 36;
    byte MENU_QUESTION = 37;
    byte MENU_FIGHT_ANSWER = 38;
    byte MENU_COMBAT_MODE = 39;
    byte MENU_COMBAT_ATTACK = 40;
    byte MENU_COMBAT_DEFENSE = 41;
    byte MENU_COMBAT_MAGIC = 42;
    byte MENU_COMBAT_ITEM = 43;
    byte MENU_COMBAT_CATCH = 44;
    byte MENU_COMBAT_RUN = 45;
    byte MENU_COMBAT_GIVEUP = 46;
    byte MENU_COMBAT_AUTO = 47;
    byte MENU_ID_0 = 0;
    byte MENU_ID_1 = 1;
    byte MENU_ID_2 = 2;
    byte MENU_ID_3 = 3;
    /**
     * Each RADIO_MASK_n equals n * 2, for example RADIO_MASK_5 = 10 and RADIO_MASK_12 = 24.
     */
    byte RADIO_MASK_0 = 0;
    byte RADIO_MASK_1 = 2;
    byte RADIO_MASK_2 = 4;
    byte RADIO_MASK_3 = 6;
    byte RADIO_MASK_4 = 8;
    byte RADIO_MASK_5 = 10;
    byte RADIO_MASK_6 = 12;
    byte RADIO_MASK_7 = 14;
    byte RADIO_MASK_8 = 16;
    byte RADIO_MASK_9 = 18;
    byte RADIO_MASK_10 = 20;
    byte RADIO_MASK_11 = 22;
    byte RADIO_MASK_12 = 24;
    byte STEP_BACKWARD = -1;
    byte STEP_FORWARD = 1;
    byte PAGE_0 = 0;
    byte PAGE_1 = 1;
    byte PAGE_2 = 2;
    byte PAGE_3 = 3;
    byte PAGE_4 = 4;
    byte PAGE_5 = 5;
    byte PAGE_6 = 6;
    byte PAGE_7 = 7;
    byte PAGE_8 = 8;
    byte ENTRY_0 = 0;
    byte ENTRY_1 = 1;
    byte ENTRY_2 = 2;
    byte ENTRY_3 = 3;
    byte ENTRY_4 = 4;
    byte ENTRY_5 = 5;
    byte ENTRY_6 = 6;
    byte ENTRY_7 = 7;
    byte ENTRY_8 = 8;
    byte ENTRY_9 = 9;
    byte ENTRY_10 = 10;
    byte ENTRY_11 = 11;
    byte ENTRY_12 = 12;
    byte ENTRY_13 = 13;
    byte ENTRY_14 = 14;
    byte ENTRY_15 = 15;
    byte ENTRY_16 = 16;
    byte ENTRY_17 = 17;
    byte ENTRY_18 = 18;
    byte ENTRY_19 = 19;
    byte ENTRY_20 = 20;
    byte ENTRY_21 = 21;
    byte ENTRY_22 = 22;
    byte ENTRY_23 = 23;
    byte ENTRY_24 = 24;
    byte ENTRY_25 = 25;
    byte ENTRY_26 = 26;
    byte ENTRY_27 = 27;
    byte ENTRY_28 = 28;
    byte ENTRY_29 = 29;
    byte GAME_CORE_MENU_0 = 0;
    byte GAME_CORE_MENU_1 = 1;
    byte GAME_CORE_MENU_2 = 2;
    byte GAME_CORE_MENU_3 = 3;
    byte GAME_CORE_MENU_4 = 4;
    byte GAME_CORE_MENU_5 = 5;
    byte OFFSET_ZERO = 0;
    byte OFFSET_MINUS_1 = -1;
    byte OFFSET_PLUS_1 = 1;
    byte OFFSET_MINUS_2 = -2;
    byte DELTA_PLUS_1 = 1;
    byte DELTA_MINUS_1 = -1;
    byte DELTA_MINUS_2 = -2;
    byte LEVEL_0 = 0;
    byte LEVEL_3 = 3;
    byte LEVEL_4 = 4;
    byte LEVEL_5 = 5;
    byte LEVEL_6 = 6;
    byte RANK_1 = 1;
    byte RANK_2 = 2;
    byte RANK_3 = 3;
    byte RANK_4 = 4;
    byte RANK_5 = 5;
    byte GRADE_1 = 1;
    byte GRADE_2 = 2;
    byte GRADE_3 = 3;
    byte GRADE_4 = 4;
    byte GRADE_5 = 5;
    byte SLOT_0 = 0;
    byte SLOT_1 = 1;
    byte SLOT_2 = 2;
    byte SLOT_3 = 3;
    byte SLOT_4 = 4;
    byte SLOT_5 = 5;
    byte SLOT_6 = 6;
    byte SLOT_7 = 7;
    byte MYSELF_ID_0 = 0;
    byte MYSELF_ID_1 = 1;
    byte MYSELF_ID_2 = 2;
    byte MYSELF_ID_3 = 3;
    byte MYSELF_ID_4 = 4;
    byte MYSELF_ID_5 = 5;
    byte MYSELF_ID_6 = 6;
    byte MYSELF_ID_7 = 7;
    byte MYSELF_ID_8 = 8;
    byte MYSELF_ID_9 = 9;
    byte MYSELF_ID_10 = 10;
    byte MYSELF_ID_11 = 11;
    byte MYSELF_ID_12 = 12;
    byte MYSELF_ID_13 = 13;
    byte MYSELF_ID_14 = 14;
    byte MYSELF_ID_15 = 15;
    byte MYSELF_ID_16 = 16;
    byte MYSELF_ID_17 = 17;
    byte MYSELF_ID_18 = 18;
    byte OPTION_VALUE_0 = 105;
    byte OPTION_VALUE_1 = 32;
    byte OPTION_VALUE_2 = 25;
    byte LANGUAGE_VALUE_0 = 0;
    /**
     * Language values skip from 0 straight to 10.
     */
    byte LANGUAGE_VALUE_1 = 10;
    byte LANGUAGE_VALUE_2 = 11;
    byte LANGUAGE_VALUE_3 = 12;
    byte DYN_VALUE_0 = 20;
    byte DYN_VALUE_1 = 30;
    byte DYN_VALUE_2 = 40;
    byte DYN_VALUE_3 = 60;
    byte DYN_VALUE_4 = 100;
    byte DYN_VALUE_5 = 101;
    byte DYN_VALUE_6 = 102;
    byte COLOR_TYPE_VALUE_0 = 0;
    /**
     * Colour type values skip 1, giving 0, 2, 3, 4.
     */
    byte COLOR_TYPE_VALUE_1 = 2;
    byte COLOR_TYPE_VALUE_2 = 3;
    byte COLOR_TYPE_VALUE_3 = 4;
    /**
     * Animation indices do not follow the order of the names: TOUCH is 1, RUN 2 and SHOOT 3, and
     * ATTACK2, ATTACK1 and ATTACK are 4, 5 and 6. ANI_INDEX_WALK at 9999 lies far outside 0 to 6.
     */
    int ANI_INDEX_STAND = 0;
    int ANI_INDEX_RUN = 2;
    int ANI_INDEX_TOUCH = 1;
    int ANI_INDEX_ATTACK2 = 4;
    int ANI_INDEX_ATTACK1 = 5;
    int ANI_INDEX_ATTACK = 6;
    int ANI_INDEX_SHOOT = 3;
    int ANI_INDEX_WALK = 9999;
    byte CMD_DIALOG_UPDATE = -10;
    byte CMD_LAMIA = 50;
    byte CMD_DOWNLOAD = 51;
    byte CMD_UPDATE = 99;
    byte CMD_LINK = 98;
    byte CMD_ACTION = 100;
    byte CMD_SPRITE_STATIC = -11;
    byte CMD_SPRITE_MOVE_AND_SPEED = -30;
    byte CMD_SPRITE_CONTINUE_MOVE = -16;
    /**
     * Command codes mix negative and positive values. CMD_SPRITE_FOLLOW and CMD_MESSAGE both hold
     * 17, and CMD_SPRITE_LEAD_MOVE and CMD_LOGIN both hold 18, so a comparison on the value cannot
     * tell those pairs apart.
     */
    byte CMD_SPRITE_FOLLOW = 17;
    byte CMD_SPRITE_LEAD_MOVE = 18;
    byte CMD_SPRITE_LEAD_ADJUST = 19;
    byte CMD_SPRITE_RESET = 20;
    byte CMD_SPRITE_CLEAR_QUEUE_MOVE = -25;
    byte CMD_SPRITE_FLIP = -70;
    byte CMD_SPRITE_VALUE = -80;
    byte CMD_SPRITE_IMATE = -83;
    byte CMD_SPRITE_MOVE_FOR_CAPTURE = 7;
    byte CMD_SPRITE_MOVE_AROUND = 8;
    byte CMD_SPRITE_INTERACTIVE = -87;
    byte CMD_TIMER = 4;
    byte CMD_WAIT = 2;
    byte CMD_WAIT_IF_LAYER = 3;
    byte CMD_WAIT_IF_DIALOG = 5;
    byte CMD_SET_HOTKEY_AREA = -15;
    byte CMD_USE_HOTKEY = 1;
    byte CMD_PUBLIC = 11;
    byte CMD_ADVERTISEMENT = 15;
    byte CMD_HELP = 10;
    byte CMD_TUTORIAL = 16;
    byte CMD_MESSAGE = 17;
    byte CMD_LOGIN = 18;
    /**
     * The character layer matches the 208 by 208 screen.
     */
    int CHAR_LAYER_WIDTH = 208;
    int CHAR_LAYER_HEIGHT = 208;
    byte CHAR_LAYER_OF_SPRITES = 0;
    /**
     * CHAR_LAYER_OF_EFFECT and CHAR_LAYER_OF_TEMP_SPRITE share layer 6.
     */
    byte CHAR_LAYER_OF_EFFECT = 6;
    byte CHAR_LAYER_OF_LOADING = 3;
    byte CHAR_LAYER_OF_TEMP_SPRITE = 6;
    byte LAYER_ORDER_0 = 0;
    /**
     * LAYER_ORDER_1 to LAYER_ORDER_5 count down from 4 to 0, so LAYER_ORDER_5 equals
     * LAYER_ORDER_0.
     */
    byte LAYER_ORDER_1 = 4;
    byte LAYER_ORDER_2 = 3;
    byte LAYER_ORDER_3 = 2;
    byte LAYER_ORDER_4 = 1;
    byte LAYER_ORDER_5 = 0;
    byte EVENT_TYPE_0 = 0;
    byte EVENT_TYPE_1 = 1;
    byte EVENT_TYPE_2 = 2;
    /**
     * Event types skip 3, 4, 7 and 9, so suffixes 3 to 10 map to 5, 6, 8, 10, 11, 12, 13 and 14.
     */
    byte EVENT_TYPE_3 = 5;
    byte EVENT_TYPE_4 = 6;
    byte EVENT_TYPE_5 = 8;
    byte EVENT_TYPE_6 = 10;
    byte EVENT_TYPE_7 = 11;
    byte EVENT_TYPE_8 = 12;
    byte EVENT_TYPE_9 = 13;
    byte EVENT_TYPE_10 = 14;
    byte ACTION_0 = 0;
    byte ACTION_1 = 1;
    /**
     * ACTION_2 holds 3 and ACTION_3 holds 2, the reverse of their suffixes.
     */
    byte ACTION_2 = 3;
    byte ACTION_3 = 2;
    byte ACTION_4 = 4;
    byte ACTION_5 = 5;
    /**
     * SIZE values are 3, 2 and 4 for suffixes 0, 1 and 2.
     */
    byte SIZE_0 = 3;
    byte SIZE_1 = 2;
    byte SIZE_2 = 4;
    byte PHASE_0 = 2;
    byte PHASE_1 = 3;
    byte PHASE_2 = 4;
    byte PHASE_3 = 5;
    byte PHASE_4 = 6;
    /**
     * PHASE_5 is 8 and PHASE_6 is 7, while the others run from 2 to 6 in order.
     */
    byte PHASE_5 = 8;
    byte PHASE_6 = 7;
    byte COLOR_TYPE_PK_0 = 0;
    byte COLOR_TYPE_PK_1 = 1;
    byte COLOR_TYPE_PK_2 = 2;
    byte COLOR_TYPE_PK_3 = 3;
    byte DEFAULT_VALUE_0 = 0;
    /**
     * DEFAULT_VALUE_0 and DEFAULT_VALUE_1 are both 0.
     */
    byte DEFAULT_VALUE_1 = 0;
    byte DEFAULT_VALUE_2 = 1;
    byte DEFAULT_VALUE_3 = 5;
    byte DEFAULT_VALUE_4 = 99;
}
