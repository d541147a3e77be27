/*
 * Keeps hp, mp, stat values and two-slot effect arrays, together with a selection cursor over
 * learned skill ids. buildGroups must run first: it turns skillLevels into six groups holding only
 * learned ids, and selectFirst, navigate and currentItem all index into those groups. selectFirst
 * sets the first selection, navigate cycles through groups and steps through items with a four-row
 * scroll, and currentItem reads the chosen id. restoreFully and clearEffects reset hp, mp, status
 * and the effect arrays.
 */
import javax.microedition.lcdui.Image;

/**
 * Six fixed groups over the 26 skill ids; groupIndex, itemIndex and scrollTop are -1 while nothing is
 * selected.
 */
public class ItemMenu {
    byte[] elementBuff = new byte[2];
    short[] attackBuff = new short[2];
    short[] defenseBuff = new short[2];
    byte[] ailment = new byte[2];
    /**
     * Skill levels by skill id 0 to 25; a value above -1 marks the skill as learned for buildGroups.
     */
    short[] skillLevels = new short[26];
    byte[][] groups;
    short lastIndex;
    short posY;
    byte pageCount;
    byte levelIndex;
    byte status;
    short lastAttack;
    short pendingSteps;
    byte groupIndex = -1;
    byte itemIndex = -1;
    byte scrollTop = -1;
    byte spin;
    byte baseElement = 0;
    byte counter;
    byte halfHeight = 15;
    byte[] itemCounts = new byte[2];
    short maxMp;
    short mp;
    short maxHp;
    short hp;
    short scrollStep;
    int totalExp = 0;
    short[] enemySkills;
    byte step = 1;
    short startLevel;
    short sideIndex;
    short rewindSpot;
    short hintValue;
    String label;
    byte[] equipment;
    boolean enabled = true;
    byte mode = -1;
    byte threshold = -100;
    byte fillValue = -1;
    Image[] frameImages = new Image[6];
    byte[] actionFrames = {0, 1};
    String name;
    boolean active;
    byte level;
    byte side;
    byte spriteId;
    byte unitIndex;
    byte action;
    byte target;
    byte heldItem = -1;
    short attack;
    short defense;
    short speed;
    short exp;
    short posX;
    short hpDelta;
    short mpDelta;
    short initiative;

    /**
     * New zero-filled arrays replace the old ones, so any other reference to the old arrays keeps
     * the old values.
     */
    public void clearEffects() {
        this.elementBuff = new byte[2];
        this.attackBuff = new short[2];
        this.defenseBuff = new short[2];
        this.ailment = new byte[2];
    }

    public void restoreFully() {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.status = 0;
    }

    /**
     * fill(-1) marks every skill unlearned, so buildGroups then yields six empty groups.
     */
    void fill(int val) {
        for(int i = 0; i < this.skillLevels.length; ++i) {
            this.skillLevels[i] = (short)val;
        }
    }

    void clearSelection() {
        this.groupIndex = -1;
        this.itemIndex = -1;
        this.scrollTop = -1;
    }

    /**
     * Throws while groupIndex or itemIndex is -1, so call it only after selectFirst has found a
     * non-empty group.
     */
    byte currentItem() {
        return this.groups[this.groupIndex][this.itemIndex];
    }

    void selectFirst() {
        // Acts only while nothing is selected, and if every group is empty the indices stay -1.
        if (this.scrollTop == -1) {
            byte i = 0;

            while(true) {
                if (i >= this.groups.length) {
                    return;
                }

                if (this.groups[i].length > 0) {
                    this.groupIndex = i;
                    this.itemIndex = 0;
                    this.scrollTop = 0;
                    return;
                }

                ++i;
            }
        }
    }

    void navigate(int dir) {
        // Group moves wrap at both ends, empty groups included, and restart at the first item of
        // the group.
        if (dir == -4) {
            if (this.groupIndex < this.groups.length - 1) {
                ++this.groupIndex;
            } else {
                this.groupIndex = 0;
            }

            this.scrollTop = 0;
            this.itemIndex = 0;
        } else if (dir == -3) {
            if (this.groupIndex > 0) {
                --this.groupIndex;
            } else {
                this.groupIndex = (byte)(this.groups.length - 1);
            }

            this.scrollTop = 0;
            this.itemIndex = 0;
        } else if (dir == -2) {
            if (this.itemIndex < this.groups[this.groupIndex].length - 1) {
                ++this.itemIndex;
            }

            // Keeps four items visible: with scrollTop 0, stepping to item 4 makes the gap 4, so
            // scrollTop becomes 1.
            if (this.itemIndex - this.scrollTop >= 4) {
                ++this.scrollTop;
            }
        } else if (dir == -1) {
            if (this.itemIndex > 0) {
                --this.itemIndex;
            }

            if (this.itemIndex < this.scrollTop) {
                --this.scrollTop;
            }
        }

    }

    int getElement() {
        // Uses elementBuff[0] only when elementBuff[1] is positive.
        return this.elementBuff[1] > 0 ? this.elementBuff[0] : this.baseElement;
    }

    int getMarkerY() {
        // With posY 100 and halfHeight 15, this gives 100 - 15 + 5 = 90.
        return this.posY - this.halfHeight + 5;
    }

    /**
     * Clamps high indices to the last frame: with {0, 1}, getActionFrame(5) returns 1. A negative i
     * throws.
     */
    byte getActionFrame(int i) {
        return this.actionFrames[Math.min(i, this.actionFrames.length - 1)];
    }

    int getLastActionFrame() {
        return this.actionFrames[this.actionFrames.length - 1];
    }

    public void buildGroups() {
        // Group 5 holds six ids, 20 to 25, and each other group holds four consecutive ids.
        byte[][] groupDefs = new byte[][]{{0,1,2,3},{4,5,6,7},{8,9,10,11},{12,13,14,15},{16,17,18,19},{20,21,22,23,24,25}};

        this.groups = new byte[groupDefs.length][];
        byte g = 0;

        while(true) {
            if (g >= groupDefs.length) {
                return;
            }

            // A first pass counts the learned ids so the group array is sized exactly, and a
            // second pass copies them in their listed order.
            byte count = 0;

            byte i;
            for(i = 0; i < groupDefs[g].length; ++i) {
                if (this.skillLevels[groupDefs[g][i]] > -1) {
                    ++count;
                }
            }

            this.groups[g] = new byte[count];
            byte pos = 0;

            for(i = 0; i < groupDefs[g].length; ++i) {
                if (this.skillLevels[groupDefs[g][i]] > -1) {
                    this.groups[g][pos] = groupDefs[g][i];
                    ++pos;
                }
            }

            ++g;
        }
    }

    void initDefaults() {
        this.equipment = new byte[]{-1, -1, -1, -1};
    }

    public byte pickRandom() {
        // Each short skill is narrowed to byte, so a value above 127 wraps to a negative.
        return (byte)this.enemySkills[BattleScreen.randomInt(this.enemySkills.length)];
    }

    public void initWithAllSkills() {
        this.startLevel = 1;
        this.sideIndex = 0;
        this.hp = 1;
        // fill(1) marks all 26 skills learned, so a later buildGroups keeps every id.
        this.fill(1);
    }
}
