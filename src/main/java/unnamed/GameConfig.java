/*
 * Gathers numeric lookup tables (sprite widths, heights and y offsets, road band lengths, crank
 * and pedal positions, colours, menu label ids) and image file names, plus one method that loads
 * translated text lines. Most tables come in parallel groups of 4, 7, 8 or 16 entries, so one
 * index reads matching entries across a group. Many *YOffsets tables are running sums of a
 * matching heights table, so the two have to be edited together. Menu label arrays and palettes
 * belong to each instance and are set by field initializers and the constructor. loadStrings fills
 * the shared static loadedStrings array, which the static initializer sizes at 110 slots, from a
 * language file chosen by index.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Static members are shared by every caller; the fields from mode downward belong to each
 * instance, so every GameConfig object has its own palettes and menu arrays.
 */
public final class GameConfig {

    /**
     * Four entries, matching jerseyYOffsets and jerseyHeights, so one index from 0 to 3 reads all
     * three; entries 0 and 1 are both 0.
     */
    public static final int[] jerseyXOffsets = {
        0,
        0,
        32,
        43
    };
    /**
     * Start-line offsets in metres for the four blocks of seven riders; index 3 is the front block.
     */
    public static final int[] startOffsets = {
        0,
        15,
        30,
        45
    };
    /**
     * Four entries, the same count as startOffsets and turnSteps, so one index from 0 to 3 can
     * read all three tables.
     */
    public static final int[] speedSteps = {
        4,
        5,
        3,
        2
    };
    public static final int[] jerseyYOffsets = {
        0,
        10,
        12,
        15
    };
    /**
     * Static but not final, like profileBarHeight, profileIconSize and the colours below, so a
     * write anywhere changes the value for every reader.
     */
    public static int defaultSpeedA = 43;
    /**
     * Three entries, one for each row of bandRows.
     */
    public static final int[] rowInsets = {
        3,
        2,
        1
    };
    /**
     * Three rows of seven; each row falls from left to right and ends in 2, 2.
     */
    public static final int[][] bandRows = {
        {
            7,
            6,
            5,
            4,
            4,
            2,
            2
        },
        {
            13,
            10,
            7,
            6,
            3,
            2,
            2
        },
        {
            26,
            20,
            16,
            7,
            6,
            4,
            2
        }
    };
    /**
     * Seven sizes that shrink as the index grows; riderYOffsets is built from these heights.
     */
    public static final int[] riderHeights = {
        53,
        49,
        39,
        31,
        20,
        16,
        11
    };
    public static int profileBarHeight = 39;
    /**
     * Only indices 1 to 3 are nonzero, matching bannerWidths; bannerYOffsets stacks these heights.
     */
    public static final int[] bannerHeights = {
        0,
        101,
        77,
        51,
        0,
        0,
        0
    };
    /**
     * Caption y below the banner top, per band; only bands 1 to 3 draw a caption.
     */
    public static final int[] markerLabelOffsetY = {
        0,
        8,
        6,
        4,
        0,
        0,
        0
    };
    /**
     * poleYOffsets is the running sum of these heights.
     */
    public static final int[] poleHeights = {
        99,
        84,
        67,
        50,
        33,
        25,
        18
    };
    /**
     * Symmetric, as is postWidths: indices 0 and 3 match, and so do 1 and 2.
     */
    public static final int[] postHeights = {
        26,
        124,
        124,
        26
    };
    public static final int[] baleHeights = {
        26,
        22,
        17,
        13,
        10,
        7,
        4
    };
    public static final int[] tuftHeights = {
        34,
        27,
        23,
        17,
        13,
        10,
        6
    };
    public static final int[] treeHeights = {
        106,
        92,
        77,
        63,
        48,
        37,
        25
    };
    /**
     * Four entries, read with the same index as jerseyXOffsets and jerseyYOffsets.
     */
    public static final int[] jerseyHeights = {
        10,
        10,
        8,
        5
    };
    public static final int[] feedHeights = {
        50,
        42,
        35,
        28,
        23,
        16,
        12
    };
    public static final int[] boardHeights = {
        64,
        48,
        39,
        30,
        23,
        18,
        12
    };
    /**
     * Seven rows of seven heights; rows 0 and 6 hold the same values, and each row is paired with
     * the same row of fanWidths and fanYOffsets.
     */
    public static final int[][] fanHeights = {
        {
            56,
            47,
            37,
            30,
            22,
            16,
            11
        },
        {
            63,
            50,
            37,
            30,
            23,
            17,
            12
        },
        {
            73,
            56,
            45,
            35,
            26,
            20,
            12
        },
        {
            67,
            53,
            43,
            33,
            24,
            18,
            11
        },
        {
            70,
            51,
            42,
            33,
            21,
            15,
            10
        },
        {
            73,
            57,
            43,
            34,
            27,
            17,
            12
        },
        {
            56,
            47,
            37,
            30,
            22,
            16,
            11
        }
    };
    public static final int[] cowHeights = {
        23,
        20,
        16,
        12,
        8,
        5,
        3
    };
    public static final int[] stainHeights = {
        4,
        3,
        3,
        2,
        2,
        2,
        2
    };
    public static final int[] brushHeights = {
        39,
        33,
        27,
        21,
        16,
        11,
        9
    };
    /**
     * Lengths grow toward the last index while the size tables shrink; bandEnds must stay their
     * running sum.
     */
    public static final int[] bandLengths = {
        40,
        40,
        40,
        60,
        70,
        80,
        100
    };
    /**
     * Each entry is the running sum of bandLengths. For example, 40+40+40+60 = 180 for index 3, and
     * the total over all seven is 430. If one table is edited, the other has to be edited too.
     */
    public static final int[] bandEnds = {
        40,
        80,
        120,
        180,
        250,
        330,
        430
    };
    /**
     * Seven widths, paired by index with brushHeights and brushYOffsets.
     */
    public static final int[] brushWidths = {
        50,
        43,
        33,
        25,
        17,
        13,
        10
    };
    /**
     * Zero outside indices 1 to 3, the same pattern as bannerHeights.
     */
    public static final int[] bannerWidths = {
        0,
        161,
        121,
        82,
        0,
        0,
        0
    };
    public static final int[] postWidths = {
        5,
        18,
        18,
        5
    };
    public static final int[] baleWidths = {
        39,
        33,
        26,
        20,
        15,
        11,
        7
    };
    public static final int[] tuftWidths = {
        42,
        36,
        29,
        22,
        17,
        12,
        8
    };
    public static final int[] riderWidths = {
        24,
        16,
        11,
        9,
        6,
        4,
        3
    };
    public static final int[] treeWidths = {
        41,
        36,
        30,
        24,
        19,
        14,
        9
    };
    /**
     * Static and not final, so a new value reaches every reader.
     */
    public static int profileIconSize = 9;
    public static final int[] stainWidths = {
        19,
        15,
        12,
        10,
        7,
        5,
        5
    };
    public static final int[] boardWidths = {
        35,
        28,
        23,
        17,
        14,
        11,
        7
    };
    /**
     * The last row is identical to boardWidths.
     */
    public static final int[][] fanWidths = {
        {
            30,
            25,
            20,
            15,
            11,
            8,
            5
        },
        {
            36,
            29,
            21,
            17,
            14,
            10,
            8
        },
        {
            25,
            19,
            15,
            11,
            8,
            7,
            5
        },
        {
            18,
            14,
            11,
            9,
            7,
            5,
            4
        },
        {
            27,
            19,
            17,
            11,
            7,
            5,
            3
        },
        {
            36,
            29,
            19,
            11,
            8,
            8,
            5
        },
        {
            35,
            28,
            23,
            17,
            14,
            11,
            7
        }
    };
    public static final int[] cowWidths = {
        36,
        31,
        25,
        20,
        13,
        8,
        5
    };
    public static final int[] poleWidths = {
        30,
        23,
        18,
        13,
        9,
        7,
        5
    };
    public static final int[] feedWidths = {
        67,
        57,
        47,
        35,
        26,
        19,
        14
    };
    /**
     * Each entry is the sum of all earlier poleHeights, e.g. index 3 = 99+84+67 = 250. The tuft,
     * bale, feed, tree, board, fan, stain, cow and brush offset tables follow the same rule with
     * their own heights, so a height edit must be mirrored here.
     */
    public static final int[] poleYOffsets = {
        0,
        99,
        183,
        250,
        300,
        333,
        358
    };
    /**
     * Running sum of bannerHeights for indices 0 to 3 (0, 0, 101, 101+77 = 178); entries 4 to 6
     * are 0 instead of continuing the sum, since those banners have no size.
     */
    public static final int[] bannerYOffsets = {
        0,
        0,
        101,
        178,
        0,
        0,
        0
    };
    public static final int[] tuftYOffsets = {
        0,
        34,
        61,
        84,
        101,
        114,
        124
    };
    public static final int[] baleYOffsets = {
        0,
        26,
        48,
        65,
        78,
        88,
        95
    };
    /**
     * Unlike the other offset tables, each entry also counts its own height: index 0 is 53 =
     * riderHeights[0], and index 1 is 53+49 = 102, so this is not the same sum as the rest.
     */
    public static final int[] riderYOffsets = {
        53,
        102,
        141,
        172,
        192,
        208,
        219
    };
    public static final int[] feedYOffsets = {
        0,
        50,
        92,
        127,
        155,
        178,
        194
    };
    public static final int[] treeYOffsets = {
        0,
        106,
        198,
        275,
        338,
        386,
        423
    };
    public static final int[] boardYOffsets = {
        0,
        64,
        112,
        151,
        181,
        204,
        222
    };
    /**
     * Row 0 and row 6 are identical here, just as fanHeights rows 0 and 6 and their first
     * entries line up: 56, 63, 73, 67, 70, 73, 56 match the second column here.
     */
    public static final int[][] fanYOffsets = {
        {
            0,
            56,
            103,
            140,
            170,
            192,
            208
        },
        {
            0,
            63,
            113,
            150,
            180,
            203,
            220
        },
        {
            0,
            73,
            129,
            174,
            209,
            235,
            255
        },
        {
            0,
            67,
            120,
            163,
            196,
            220,
            238
        },
        {
            0,
            70,
            121,
            163,
            196,
            217,
            232
        },
        {
            0,
            73,
            130,
            173,
            207,
            234,
            251
        },
        {
            0,
            56,
            103,
            140,
            170,
            192,
            208
        }
    };
    public static final int[] stainYOffsets = {
        0,
        4,
        7,
        10,
        12,
        14,
        16
    };
    public static final int[] cowYOffsets = {
        0,
        23,
        43,
        59,
        71,
        79,
        84
    };
    /**
     * Four entries, and the last is negative, so a caller adding these steps moves the other way
     * at index 3.
     */
    public static final int[] turnSteps = {
        22,
        8,
        1,
        -3
    };
    public static final int[] brushYOffsets = {
        0,
        39,
        72,
        99,
        120,
        136,
        147
    };
    /**
     * This table and crankArmYs, pedalXOffsets and pedalYOffsets each have 16 entries, so they can be
     * read with one shared index from 0 to 15.
     */
    public static final int[] crankArmXs = {
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        4,
        -1,
        -5,
        -8,
        -5,
        -1,
        4
    };
    public static final int[] crankArmYs = {
        -7,
        -5,
        0,
        5,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        5,
        0,
        -5
    };
    /**
     * From index 8 to 15 x stays at -4 while y falls from 21 back to 0, the y at index 0, so the
     * index can wrap from 15 to 0.
     */
    public static final int[] pedalXOffsets = {
        -3,
        5,
        9,
        13,
        16,
        13,
        9,
        5,
        -4,
        -4,
        -4,
        -4,
        -4,
        -4,
        -4,
        -4
    };
    public static final int[] pedalYOffsets = {
        0,
        0,
        0,
        0,
        1,
        11,
        15,
        18,
        21,
        18,
        15,
        9,
        1,
        0,
        0,
        0
    };
    /**
     * This table and crankArmHeights and crankArmWidths each have 8 entries, so they are indexed together.
     */
    public static final int[] crankArmFrameXs = {
        0,
        5,
        18,
        36,
        58,
        82,
        104,
        122
    };
    /**
     * Symmetric around index 4, as is crankArmWidths: entries 3 and 5 match, so do 2 and 6, and 1
     * and 7. crankArmFrameXs is the running sum of the widths, e.g. index 4 = 5+13+18+22 = 58.
     */
    public static final int[] crankArmHeights = {
        24,
        21,
        18,
        12,
        5,
        12,
        18,
        21
    };
    public static final int[] crankArmWidths = {
        5,
        13,
        18,
        22,
        24,
        22,
        18,
        13
    };
    public static final String[] imageNames = {"signes.png", "", "exl.png", "", ""};
    public static final String[] menuImageNames = {"signes.png", "menu.png", "icones_menu.png", "fond.png", "", "fondmap.png"};
    /**
     * The two rows have different lengths, so an index that is valid for one row is not always
     * valid for the other.
     */
    public static final String[][] sceneImages = {
        {"bandeau.png", "arrows.png", "fondstage.png", "bas.png", "curseur_player.png", "diff.png", "", "fondtitre.png", "jersey.png", "jerseybig.png", "miniflag.png", "panellettre.png", "gameover.png", "leteam.png", "tuto_01.png", "tuto_02.png", "tuto_03.png", "tuto_04.png", "tuto_05.png"},
        {"ciel.png", "", "interface.png", "coureur.png", "icones_map.png", "plots.png", "", "lampadaire.png", "", "", "", "", "vitesse.png", "sign.png", "maillots3.png", "", "pedalier.png", "banniereLite.png", "", "", "arbre.png", "botte.png", "maillots.png", "fleche_colonne.png", "touf.png", "tache_route.png", "sup1.png", "", "sup2.png", "", "sup3.png", "", "sup4.png", "", "sup5.png", "", "sup6.png", "", "", "", "", "vache.png", "ravi_up.png", "ravi.png", "flechepos.png", "maillots2.png", "321.png", "pedal_montagne.png", "", "brosses.png", "player.png", "ronde.png", "electrocardiogramme.png", "poteau.png", "panneau.png", "stri.png", "", "", "", "fleche_ravi.png", "interface_nontouch.png"}
    };
    /**
     * Colours are packed 0xRRGGBB ints, static and not final.
     */
    public static int whiteColor = 0xffffff;
    public static int blackColor = 0;
    public static int yellowColor = 0xffc600;
    public static int titleSplashColor = 0xffffff;
    public static int splashColor = 0xffffff;
    public static int menuHighlightColor = 0x962400;
    public static int shadowColor = 0x000000;
    public static int loadingBarMargin = 20;
    /**
     * Eighteen rows of four ints; rows 8 and 9 are all zero. Read as x, y, width, height, rows 0,
     * 14 and 1 sit edge to edge (0+13 = 13, 13+8 = 21), and rows 15, 17 and 16 repeat that layout
     * at y 31.
     */
    public static int[][] spriteRects = {
        {
            0,
            3,
            13,
            23
        },
        {
            21,
            3,
            56,
            23
        },
        {
            13,
            1,
            8,
            2
        },
        {
            13,
            26,
            8,
            2
        },
        {
            0,
            1,
            13,
            2
        },
        {
            21,
            1,
            56,
            2
        },
        {
            0,
            26,
            13,
            2
        },
        {
            21,
            26,
            56,
            2
        },
        {
            0,
            0,
            0,
            0
        },
        {
            0,
            0,
            0,
            0
        },
        {
            77,
            0,
            9,
            8
        },
        {
            77,
            8,
            9,
            8
        },
        {
            77,
            16,
            8,
            9
        },
        {
            85,
            16,
            8,
            9
        },
        {
            13,
            3,
            8,
            23
        },
        {
            0,
            31,
            13,
            23
        },
        {
            21,
            31,
            56,
            23
        },
        {
            13,
            31,
            8,
            23
        }
    };
    public int mode = 1;
    /**
     * Road rows the roadside objects move nearer per tick.
     */
    public int rowsPerTick = 1;
    /**
     * Three rows of seven packed RGB ints; row 1 here is the same as row 0 of colorPalettesAlt,
     * which has four rows.
     */
    public int[][] colorPalettes = {
        {1923074, 2122498, 2254595, 2519811, 2652419, 2785283, 3183364},
        {3425105, 3885915, 4017759, 4478826, 4742256, 5005687, 5400703},
        {6512481, 7301740, 7630705, 8485758, 9012102, 9472653, 10854050}
    };
    public int[][] colorPalettesAlt = {
        {3425105, 3885915, 4017759, 4478826, 4742256, 5005687, 5400703},
        {6515737, 7305499, 7634461, 8490272, 9016610, 9477412, 10859561},
        {7373619, 8295225, 8624700, 9677635, 10204487, 10797131, 11586896},
        {5398566, 6056746, 6320172, 7044401, 7504948, 7900215, 8492603}
    };
    public int edgeColor = 0xffffff;
    public int roadLeft;
    public int roadBaseY;
    public int hillsX = -5;
    /**
     * Starts at 0 like any int field not given a value.
     */
    public int selectedIndex;
    /**
     * noYesLabels and stageOrderB hold the same two values in reverse order.
     */
    public int[] noYesLabels = {
        4,
        3
    };
    public int[] stageOrderB = {
        3,
        4
    };
    public int soundQuestionLabel = 2;
    /**
     * Five ids, the same count and order as langSuffixes.
     */
    public int[] languageLabels = {
        5,
        6,
        7,
        8,
        9
    };
    public int[] mainMenuLabels = {
        13,
        14,
        15,
        16,
        17,
        18
    };
    /**
     * This is mainMenuLabels with 42 inserted before the last id.
     */
    public int[] mainMenuLabelsWithMoreGames = {
        13,
        14,
        15,
        16,
        17,
        42,
        18
    };
    public int[] continueMenuLabels = {
        38,
        39
    };
    public int quitTitleLabel = 55;
    /**
     * These arrays get their values in the constructor, so each instance gets its own three-entry
     * and two-entry arrays instead of shared ones.
     */
    public int[] raceMenuLabels;
    public int[] playerFlags;
    public int[] raceMenuValues;
    public int optionsMenuOffset;
    public int[] optionsMenuLabels;
    public int optionsTitleLabel = 16;
    public int changeOptionLabel = 29;

    /**
     * One static array shared by all instances; loadStrings overwrites its slots in place.
     */
    public static String[] loadedStrings;
    /**
     * Static and not final. With langIndex 1 the path is "/images/320x240/lang" + "/FR" + ".txt" =
     * "/images/320x240/lang/FR.txt".
     */
    public static String langResourcePrefix = "/images/320x240/lang";
    /**
     * languageQuestions, languageNames and langSuffixes each hold five entries in the same order,
     * so one index from 0 to 4 picks matching entries across them.
     */
    public static final String[] languageQuestions = {
        "Your language ?",
        "Votre langue ?",
        "Ihre sprache ?",
        "\u00bf Tu idioma ?",
        "Tua lingua ?"
    };
    public static final String[] languageNames = {
        "language",
        "langue",
        "sprache",
        "idioma",
        "lingua"
    };
    public static final String[] langSuffixes = {
        "/EN",
        "/FR",
        "/DE",
        "/ES",
        "/IT"
    };

    public GameConfig() {
        // Field initializers run before the constructor body, so this line and the later writes to
        // optionsTitleLabel and changeOptionLabel set the same values those fields already hold.
        quitTitleLabel = 55;
        raceMenuLabels = (new int[]{
            38,
            20,
            87
        });
        // Three entries each, matching raceMenuLabels, so the race menu reads label, flag and
        // value with one index.
        playerFlags = (new int[]{
            0,
            2,
            0
        });
        raceMenuValues = (new int[]{
            0,
            0,
            0
        });
        // Same as the default for an int field.
        optionsMenuOffset = 0;
        optionsMenuLabels = (new int[]{
            20,
            21
        });
        optionsTitleLabel = 16;
        changeOptionLabel = 29;
    }

    /**
     * Charge les chaines de texte localisees depuis le chemin
     * /images/320x240/lang + suffixe langue (EN/FR/DE/ES/IT) + .txt,
     * caractere par caractere, une chaine par ligne.
     * Returns:
     *   Tableau des chaines de traduction. (loadedStrings)
     */
    public final String[] loadStrings(final int langIndex) {
        // The reader is closed at the end, on success or on failure.
        InputStreamReader reader = null;
        // langIndex must be 0 to 4, because langSuffixes has five entries; any other value throws
        // before anything is read.
        try {
            // An InputStreamReader with no charset given decodes with the platform default
            // charset, so the file's non-ASCII characters depend on that default.
            reader =
                    new InputStreamReader(getClass().getResourceAsStream(langResourcePrefix + langSuffixes[langIndex] + ".txt"));
            // Runs exactly loadedStrings.length times (110). A file with fewer lines leaves "" in
            // the remaining slots, and lines past the 110th are never read. If an IOException
            // stops the loop, slots already filled keep their new text and later slots keep
            // whatever an earlier load left there.
            for (int i = 0; i < loadedStrings.length; i++) {
                String line = "";
                // Starting at a space makes sure the loop below runs at least once for each slot.
                char ch = ' ';
                while (ch != '\n') {
                    int read = reader.read();
                    // fin du fichier : on arrete la ligne courante
                    if (read == -1) {
                        // The partly built line is still stored. Every later slot then reads -1 at
                        // once and gets "".
                        break;
                    }
                    ch = (char) read;
                    // Dropping '\r' as well as '\n' means files with CRLF and LF line ends give
                    // the same text: "A\r\nB" becomes "A", "B", then "" for the rest.
                    if (ch != '\r' && ch != '\n') {
                        line = line + ch;
                    }
                }
                loadedStrings[i] = line;
            }

        } catch (IOException ex) {
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
            }
        }
        // Returns the shared static array itself, so a later call with another language overwrites
        // the strings that earlier callers still hold.
        return loadedStrings;
    }

    static {
        // This length fixes how many lines loadStrings reads from every language file.
        loadedStrings = new String[110];
    }
}
