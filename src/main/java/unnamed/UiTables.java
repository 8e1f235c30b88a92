/*
 * Declares one constant table of integer code lists, with one inner array per row, which other
 * code reads as UiTables.frameCodes.
 */
package unnamed;

public interface UiTables {
    /**
     * Rows differ in length and three are empty, so a reader must check the inner length before
     * indexing. -1 fills slots that hold no code, and some values appear in several rows.
     */
    int[][] frameCodes = {
            new int[]{4, 5},

            new int[]{6},

            new int[]{9, 10},

            new int[]{175, 174, 176, -1, -1, -1, -1, -1},

            new int[]{31},

            new int[]{1},

            new int[]{15, 16, 17, 21, 22, 20, 21, 22, 2, 25},

            new int[]{},

            new int[]{},

            new int[]{11, -1, -1, 12, -1, -1, 13},

            new int[]{18, 24},

            new int[]{-1, -1},

            new int[]{-1},

            new int[]{176},

            new int[]{38, 42, -1},

            new int[]{40, 41},

            new int[]{71, 72, 73, 21},

            new int[]{21},

            new int[]{62, 63, 64, 65, -1},

            new int[]{89, 88, 86, 87},

            new int[]{11, -1, 20, 16},

            new int[]{-1, -1, -1, -1},

            new int[]{-1},

            new int[]{43, 45, 44, 47, 46, 48, 50},

            new int[]{74, 78, 79, 75, 76},

            new int[]{66},

            new int[]{74, 75, 75},

            new int[]{51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61},

            new int[]{67, 68, 69, 70},

            new int[]{34, 35, 36, 37},

            new int[]{90},

            new int[]{},

            new int[]{4, 6, 169, 5},

            new int[]{11, 12, 170, 11}
    };
}
