package unnamed;

import java.util.Random;

import tdf.TDFMidlet;

public final class Unit {
	public boolean active = false;
    public boolean selected;
    public int phaseTicks;
    public int slotB;
    public int slotC;
    public int slotD;
    public int lane;
    public int state;
    public int counter;
    public int position;
    public int level;
    public int slotJ;
    public long totalTime;
    public int slotK;
    public long lastTime;
    public boolean dead;
    public int morale;
    public int bonus;
    public int index;
    public String title;
    public boolean ready;
    public boolean skipped;
    public long startTime;
    public boolean hidden;
    public int baseValue;
    public int[] stats;
    public int slotP;
    public int slotQ;
    public int kind;
    public int tier;
    public GameState grid;

    public Unit(int unitIndex) {
        new Random();
        this.phaseTicks = 0;
        this.skipped = false;
        this.hidden = false;
        this.stats = new int[7];
        this.slotP = 0;
        this.state = -1;
        this.counter = 0;
        this.position = 0;
        this.level = 3;
        this.lastTime = 0;
        this.slotK = 0;
        this.index = unitIndex;
        this.dead = false;
        // Kind and title are taken from the per-team GameData tables by unitIndex, so the index
        // must be within those tables.
        this.kind = GameData.teamCountries[unitIndex];
        this.title = GameData.teamNames[unitIndex];
        this.lane = unitIndex % 5;
        // The focused player's unit takes the name from prefs. TDFMidlet.instance and its canvas
        // must already exist.
        if (unitIndex == TDFMidlet.instance.pref.playerUnits[TDFMidlet.instance.MainCanvas.playerIndex]) {
            this.title = TDFMidlet.instance.pref.playerNames[TDFMidlet.instance.MainCanvas.playerIndex];
        }
        this.morale = 100;
    }

    public final void advance() {
        // Unit 19 is sent back to state -1 whenever its power is zero or less.
        if (this.computePower() <= 0 && this.index == 19) {
            this.reset();
        } else {
            switch(this.state) {
                case -1:
                    this.state = 0;
                    break;
                case 0:
                    // State 0 moves lane every second tick and cycles it through 0 to 4.
                    if (this.phaseTicks == 1) {
                        this.lane = this.lane == 4 ? 0 : this.lane + 1;
                        this.phaseTicks = 0;
                    } else {
                        ++this.phaseTicks;
                    }
                    break;
                case 1:
                    if (this.phaseTicks == 3) {
                        // State 1 moves lane every fourth tick and cycles it through 5 to 10,
                        // which matches attack() setting lanes 5 and up.
                        this.lane = this.lane == 10 ? 5 : this.lane + 1;
                        this.phaseTicks = 0;
                    } else {
                        ++this.phaseTicks;
                    }
                    break;
                case 2:
                    this.phaseTicks = 0;
                    break;
                case 3:
                    // State 3 cycles lane through 0 to 5.
                    if (this.phaseTicks == 1) {
                        this.lane = this.lane == 5 ? 0 : this.lane + 1;
                        this.phaseTicks = 0;
                    } else {
                        ++this.phaseTicks;
                    }
            }
        }

        if (this.state != -1) {
            // While not in state -1, power is added each tick, so totalTime grows by roughly
            // computePower per call.
            this.totalTime += (long)this.computePower();
        }
    }

    public final void rest() {
        this.lane = this.index % 5;
        this.phaseTicks = 0;
        this.state = 2;
    }

    public final void reset() {
        this.lane = 0;
        this.phaseTicks = 0;
        this.state = -1;
    }

    public final void prepare() {
        this.lane = this.index % 5;
        this.phaseTicks = 0;
        this.state = 0;
    }

    public final void attack() {
        this.lane = 5 + this.index % 6;
        this.phaseTicks = 0;
        this.state = 1;
    }

    public final boolean isAttacking() {
        return this.state == 1;
    }

    public final boolean isResting() {
        return this.state == 2;
    }

    public final int computePower() {
        // Integer division: for example, baseValue 10 with bonus 60 gives 10 + 2 = 12.
        return this.baseValue + this.bonus / 25;
    }

    public final void applyDamage(int damageType) {
    	 // A skipped unit takes no damage once, and the flag is then cleared.
    	 if (this.skipped) {
             this.skipped = false;
         } else {
             // If morale is below one step it drops straight to 0. Favourable terrain for the kind
             // halves the loss, and a zero powerTable entry doubles it.
             if (this.morale < GameConfig.speedSteps[this.tier]) {
                 this.morale = 0;
             } else if (this.kind == 0 && (this.grid.terrainAt(this.position) == 3 || this.grid.terrainAt(this.position) == 2)) {
                 this.morale -= GameConfig.speedSteps[this.tier] / 2;
             } else if (this.kind == 1 && this.grid.terrainAt(this.position) == 0) {
                 this.morale -= GameConfig.speedSteps[this.tier] / 2;
             } else if (this.kind == 2 && this.grid.terrainAt(this.position) != 2 && this.grid.terrainAt(this.position) != 3 && this.grid.terrainAt(this.position) != 1 && this.tier == 2) {
                 this.morale -= GameConfig.speedSteps[this.tier] / 2;
             } else if (GameConfig.powerTable[damageType] == 0) {
                 this.morale -= GameConfig.speedSteps[this.tier] * 2;
             } else {
                 this.morale -= GameConfig.speedSteps[this.tier];
             }
         }

         if (this.morale < 0) {
             this.morale = 0;
         }
    }

    public final void heal() {
        if (this.skipped) {
            // A skipped unit heals twice the base step. Morale is capped at 100.
            if (this.morale + GameConfig.speedSteps[0] * 2 > 100) {
                this.morale = 100;
            } else {
                this.morale += GameConfig.speedSteps[0] * 2;
            }
        } else if (this.morale + GameConfig.speedSteps[0] > 100) {
            this.morale = 100;
        } else {
            this.morale += GameConfig.speedSteps[0];
        }
    }
}
