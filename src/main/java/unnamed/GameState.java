package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * The course of one stage, built from the GameData tables.
 *
 * Terrain segments carry a terrain code (0 flat, 1 slight rise, 2 climb, 3 steep climb, 4 slight
 * fall, 5 descent, 6 steep descent) and a zone mode (0 open road, 1 town, 2 feed zone, 3 climb).
 * Curve segments carry a curve code (0 straight, 1..6 bends, 7..10 sharp bends). Segment k ends
 * at segmentEnd(k) or curveEnd(k) and starts where k - 1 ends. An index below 0 reads the first
 * segment and one past the end reads the last, which ends far past the finish, so riders may
 * start at -1 before the line and ride on after it.
 */
public final class GameState {
    public int stage;
    public int stageType;
    // lane-change requests (Palette, codes 7..10) by position; each comes 1500 m before the sharp
    // bend with the same code
    public Vector laneChanges;

    private int[] segmentEnds;
    private int[] terrains;
    private int[] zones;
    // curve segments (Palette: end position, curve code)
    private Vector curves;

    public GameState(int stageNumber) {
        // stageNumber counts from 1; stage indexes the GameData tables from 0.
        stage = stageNumber - 1;
        stageType = GameData.stageTypes[stage];
        laneChanges = new Vector();
        curves = new Vector();

        // The terrain is laid out in 100 m cells, up to 2500 m past the finish.
        int length = GameData.stageLengths[stage];
        // A remainder under 100 m is dropped; for example, 180050 m gives the finish at cell 1800
        // and 1825 cells in all.
        int finish = length / 100;
        int cells = finish + 25;
        int[] terrain = new int[cells];
        int[] zone = new int[cells];

        // Open road repeats a 24 km pattern of 4 km pieces: mostly flat on flat stages and time
        // trials, rolling on hilly and mountain stages. Past the finish it is flat.
        int[] pattern = stageType >= 2 ? new int[] {1, 4, 0, 1, 4, 0} : new int[] {0, 0, 1, 0, 4, 0};
        for (int c = 0; c < finish; c++) {
            // c / 40 picks the 4 km piece and % 6 repeats every 24 km; for example, cell 130 is
            // piece 3.
            terrain[c] = pattern[(c / 40) % 6];
        }
        // A climb of category 1..5 rises over 15, 12, 9, 6 or 3 km to its summit, and a descent of
        // 4/5 of that length follows. Descents are laid first, so a following climb cuts them.
        int[] climbs = GameData.climbTable[stage];
        // climbTable row: count, then pairs of (summit cell, category).
        for (int k = 0; k < climbs[0]; k++) {
            int summit = climbs[2 * k + 1];
            int cat = climbs[2 * k + 2];
            // (6 - cat) * 24 cells: category 1 gives 120 cells = 12 km, 4/5 of its 15 km climb.
            // Descents stop at the finish.
            for (int c = summit; c < summit + (6 - cat) * 24 && c < finish; c++) {
                terrain[c] = cat <= 2 ? 6 : 5;
            }
        }
        for (int k = 0; k < climbs[0]; k++) {
            int summit = climbs[2 * k + 1];
            int cat = climbs[2 * k + 2];
            // (6 - cat) * 30 cells: category 1 gives 150 cells = 15 km, clipped at the start line.
            for (int c = Math.max(0, summit - (6 - cat) * 30); c < summit; c++) {
                terrain[c] = cat <= 2 ? 3 : 2;
                zone[c] = 3;
            }
        }
        // Towns: the first and last 3 km and past the finish, flat unless on a climb.
        for (int c = 0; c < cells; c++) {
            // The zone test leaves climbs as they are; cells past the finish become town too.
            if ((c < 30 || c >= finish - 30) && zone[c] == 0) {
                terrain[c] = 0;
                zone[c] = 1;
            }
        }
        // Road stages get a 2 km feed zone on the first open road without a descent after half
        // way.
        if (stageType != 0) {
            int run = 0;
            int c = finish / 2;
            // run counts consecutive open, non-descent cells and the loop stops once it reaches 20
            // (2 km). With no such stretch before the last 3 km there is no feed zone.
            for (; c < finish - 30 && run < 20; c++) {
                run = zone[c] == 0 && terrain[c] < 5 ? run + 1 : 0;
            }
            if (run == 20) {
                // c has already moved past the run's last cell, so the run is c - 20 .. c - 1.
                for (int k = c - 20; k < c; k++) {
                    zone[k] = 2;
                }
            }
        }

        // Runs of equal cells become the segments.
        int count = 1;
        // Counted first so the segment arrays get their exact size.
        for (int c = 1; c < cells; c++) {
            if (terrain[c] != terrain[c - 1] || zone[c] != zone[c - 1]) {
                count++;
            }
        }
        segmentEnds = new int[count];
        terrains = new int[count];
        zones = new int[count];
        int s = 0;
        for (int c = 0; c < cells; c++) {
            terrains[s] = terrain[c];
            zones[s] = zone[c];
            if (c == cells - 1 || terrain[c + 1] != terrain[c] || zone[c + 1] != zone[c]) {
                // The end in metres of the run's last cell.
                segmentEnds[s] = (c + 1) * 100;
                s++;
            }
        }
        // The last segment never ends, so clamped lookups past the course stay inside it.
        segmentEnds[count - 1] = Integer.MAX_VALUE;

        // Curves: straights of 600..2500 m between bends of 300..1200 m, the same for every run of
        // a stage. One bend in five is a sharp one (300 m) with its lane-change request 1500 m
        // before it, unless that falls within 3 km of the start or finish, near the previous sharp
        // bend or near a banner (sprint, climb, last-kilometre flag), which would hold it back.
        Random random = new Random(stage + 1);
        int[] sprints = GameData.sprintTable[stage];
        int d = 1500;
        int lastSharp = 0;
        // The first curve segment is a 1500 m straight.
        curves.addElement(new Palette(d, 0));
        while (d < length + 2500) {
            // nextInt(20) gives 0..19, so straights are 600..2500 m.
            d += 600 + random.nextInt(20) * 100;
            curves.addElement(new Palette(d, 0));
            int code;
            int bend;
            // The request at d - 1500 must be at least 3 km from the start, the bend end d + 300
            // at least 3 km before the finish, and the request at least 500 m past the previous
            // sharp bend.
            boolean sharp = random.nextInt(5) == 0 && d - 1500 >= 3000 && d + 300 <= length - 3000
                    && d - 2000 >= lastSharp;
            sharp = sharp && !nearBanner(d, GameData.flagDistances[stage]);
            for (int k = 0; sharp && k < sprints[0]; k++) {
                // The loop condition stops at the first false, so a later banner cannot turn sharp
                // back on.
                sharp = !nearBanner(d, sprints[k + 1]);
            }
            for (int k = 0; sharp && k < climbs[0]; k++) {
                sharp = !nearBanner(d, climbs[2 * k + 1]);
            }
            if (sharp) {
                code = 7 + random.nextInt(4);
                bend = 300;
                laneChanges.addElement(new Palette(d - 1500, code));
                lastSharp = d + bend;
            } else {
                code = 1 + random.nextInt(6);
                bend = 300 + random.nextInt(10) * 100;
            }
            d += bend;
            curves.addElement(new Palette(d, code));
        }
        // The sentinel ends far past the finish for the clamped lookups.
        curves.addElement(new Palette(Integer.MAX_VALUE, 0));
    }

    // whether a sharp bend ending at d would hold back the banner of a point given in 100 m
    private static boolean nearBanner(int d, int point) {
        // With point * 100 = p, the window is d - 2500 < p < d + 3300; for d = 20000 it covers
        // banners from 17500 to 23300 m.
        return point * 100 - 2500 < d + 800 && point * 100 + 500 > d - 2000;
    }

    private int segment(int seg) {
        // Clamped both ways; see the class comment.
        return seg < 0 ? 0 : seg >= segmentEnds.length ? segmentEnds.length - 1 : seg;
    }

    private Palette curve(int seg) {
        int k = seg < 0 ? 0 : seg >= curves.size() ? curves.size() - 1 : seg;
        return (Palette) curves.elementAt(k);
    }

    // terrain code 0..6 of terrain segment seg
    public int terrainAt(int seg) {
        return terrains[segment(seg)];
    }

    // end in metres of terrain segment seg
    public int segmentEnd(int seg) {
        return segmentEnds[segment(seg)];
    }

    // zone mode 0..3 of terrain segment seg
    public int zoneAt(int seg) {
        return zones[segment(seg)];
    }

    // end in metres of curve segment seg
    public int curveEnd(int seg) {
        return curve(seg).position;
    }

    // curve code 0..10 of curve segment seg
    public int curveAt(int seg) {
        return curve(seg).code;
    }

    // index into the GameData limit tables for terrain segment seg: its terrain code
    public int segmentFor(int seg) {
        return terrains[segment(seg)];
    }
}
