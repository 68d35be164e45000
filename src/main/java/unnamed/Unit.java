package unnamed;

import tdf.TDFMidlet;

public final class Unit {
	public boolean upgraded = false;
    public boolean surging;
    public int phaseTicks;
    public int rank;
    public int points;
    public int mountainPoints;
    public int frame;
    public int state;
    public int band;
    public int segment;
    public int lane;
    public int nextLaneChange;
    public long distance;
    public int gap;
    public long energyCheckedAt;
    public boolean finished;
    public int energy;
    public int bonus;
    public int index;
    public String title;
    public boolean easing;
    public boolean drafting;
    public long stageTime;
    public boolean blocked;
    public int baseSpeed;
    public int[] stats;
    public int laneX;
    public int row;
    public int kind;
    public int tier;
    public GameState course;

    public Unit(int unitIndex) {
        this.phaseTicks = 0;
        this.drafting = false;
        this.blocked = false;
        this.stats = new int[7];
        this.laneX = 0;
        this.state = -1;
        this.band = 0;
        this.segment = 0;
        this.lane = 3;
        this.energyCheckedAt = 0;
        this.gap = 0;
        this.index = unitIndex;
        this.finished = false;
        // Kind and title are taken from the per-team GameData tables by unitIndex, so the index
        // must be within those tables.
        this.kind = GameData.teamSpecialities[unitIndex];
        this.title = GameData.teamNames[unitIndex];
        this.frame = unitIndex % 5;
        // The focused player's unit takes the name from prefs. TDFMidlet.instance and its canvas
        // must already exist.
        if (unitIndex == TDFMidlet.instance.pref.playerUnits[TDFMidlet.instance.MainCanvas.playerIndex]) {
            this.title = TDFMidlet.instance.pref.playerNames[TDFMidlet.instance.MainCanvas.playerIndex];
        }
        this.energy = 100;
    }

    public final void advance() {
        // Unit 19 is sent back to state -1 whenever its speed is zero or less.
        if (this.computeSpeed() <= 0 && this.index == 19) {
            this.reset();
        } else {
            switch(this.state) {
                case -1:
                    this.state = 0;
                    break;
                case 0:
                    // State 0 moves frame every second tick and cycles it through 0 to 4.
                    if (this.phaseTicks == 1) {
                        this.frame = this.frame == 4 ? 0 : this.frame + 1;
                        this.phaseTicks = 0;
                    } else {
                        ++this.phaseTicks;
                    }
                    break;
                case 1:
                    if (this.phaseTicks == 3) {
                        // State 1 moves frame every fourth tick and cycles it through 5 to 10,
                        // which matches climb() setting frames 5 and up.
                        this.frame = this.frame == 10 ? 5 : this.frame + 1;
                        this.phaseTicks = 0;
                    } else {
                        ++this.phaseTicks;
                    }
                    break;
                case 2:
                    this.phaseTicks = 0;
                    break;
                case 3:
                    // State 3 cycles frame through 0 to 5.
                    if (this.phaseTicks == 1) {
                        this.frame = this.frame == 5 ? 0 : this.frame + 1;
                        this.phaseTicks = 0;
                    } else {
                        ++this.phaseTicks;
                    }
            }
        }

        if (this.state != -1) {
            // While not in state -1, speed is added each tick, so distance grows by roughly
            // computeSpeed per call.
            this.distance += this.computeSpeed();
        }
    }

    public final void coast() {
        this.frame = this.index % 5;
        this.phaseTicks = 0;
        this.state = 2;
    }

    public final void reset() {
        this.frame = 0;
        this.phaseTicks = 0;
        this.state = -1;
    }

    public final void prepare() {
        this.frame = this.index % 5;
        this.phaseTicks = 0;
        this.state = 0;
    }

    public final void climb() {
        this.frame = 5 + this.index % 6;
        this.phaseTicks = 0;
        this.state = 1;
    }

    public final boolean isClimbing() {
        return this.state == 1;
    }

    public final boolean isCoasting() {
        return this.state == 2;
    }

    public final int computeSpeed() {
        // Integer division: for example, baseSpeed 10 with bonus 60 gives 10 + 2 = 12.
        return this.baseSpeed + this.bonus / 25;
    }

    public final void loseEnergy(int stageType) {
    	 // A drafting unit loses no energy once, and the flag is then cleared.
    	 if (this.drafting) {
             this.drafting = false;
         } else {
             // If energy is below one step it drops straight to 0. Favourable terrain for the kind
             // halves the loss, and a zero treeHeights entry doubles it.
             if (this.energy < GameConfig.speedSteps[this.tier]) {
                 this.energy = 0;
             } else if (this.kind == 0 && (this.course.terrainAt(this.segment) == 3 || this.course.terrainAt(this.segment) == 2)) {
                 this.energy -= GameConfig.speedSteps[this.tier] / 2;
             } else if (this.kind == 1 && this.course.terrainAt(this.segment) == 0) {
                 this.energy -= GameConfig.speedSteps[this.tier] / 2;
             } else if (this.kind == 2 && this.course.terrainAt(this.segment) != 2 && this.course.terrainAt(this.segment) != 3 && this.course.terrainAt(this.segment) != 1 && this.tier == 2) {
                 this.energy -= GameConfig.speedSteps[this.tier] / 2;
             } else if (GameConfig.treeHeights[stageType] == 0) {
                 this.energy -= GameConfig.speedSteps[this.tier] * 2;
             } else {
                 this.energy -= GameConfig.speedSteps[this.tier];
             }
         }

         if (this.energy < 0) {
             this.energy = 0;
         }
    }

    public final void recoverEnergy() {
        if (this.drafting) {
            // A drafting unit recovers twice the base step. Energy is capped at 100.
            if (this.energy + GameConfig.speedSteps[0] * 2 > 100) {
                this.energy = 100;
            } else {
                this.energy += GameConfig.speedSteps[0] * 2;
            }
        } else if (this.energy + GameConfig.speedSteps[0] > 100) {
            this.energy = 100;
        } else {
            this.energy += GameConfig.speedSteps[0];
        }
    }
}
