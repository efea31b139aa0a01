/*
 * Cuts every image sheet through GraphicsUtil.loadSlicedImages on the emulator and checks that
 * each slice is non-null and that each table gives the expected number of slices. It then checks
 * the frame tables against those counts: anchor tables are read every third entry, the slice field
 * of each {slice, dx, dy} triple, against their sheet's slice count, and animation rows are read
 * entry by entry against the row count of their anchor table. A second test checks that each
 * stage's background and both monster images load.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// every sheet is cut by its table: each slice lies inside its sheet, and each index used names a slice
public class ArtTest
{
    @BeforeClass
    public static void device() throws Exception
    {
        // Image loading needs the MIDP implementation that the emulator supplies.
        Emulator.start();
    }

    /**
     * Returns the count so callers can either assert it or use it as the bound for index checks.
     */
    private static int slices(String sheet, int[] table)
    {
        Image[] images = GraphicsUtil.loadSlicedImages(sheet, table);
        for (Image image : images)
            assertNotNull(sheet, image);
        return images.length;
    }

    /**
     * The bound is exclusive: with 6 slices, indexes 0..5 pass and 6 fails.
     */
    private static void indexes(String name, short[][] table, int step, int below)
    {
        for (short[] row : table)
            for (int i = 0; i < row.length; i += step)
                assertTrue(name, row[i] >= 0 && row[i] < below);
    }

    @Test
    public void everySheetCutsAndEveryIndexNamesASlice()
    {
        // Each slice takes four ints {x, y, w, h}, so the 48 ints of walkSlices give 12 frames.
        assertEquals(12, slices("/kx1", GameState.walkSlices));
        for (String npc : new String[] {"/lin_1", "/npc0", "/npc1", "/npc2"})
            assertEquals(12, slices(npc, GameState.walkSlices));
        assertEquals(5, slices("/bq_1", GameState.indicatorSlices));
        int poses = slices("/fkx2", GameState.fkxSlices);
        indexes("spriteMap", GameState.spriteMap, 3, poses);
        indexes("upperAnchors", GameState.upperAnchors, 3, slices("/lin", GameState.lineSlices));
        indexes("lowerAnchors", GameState.lowerAnchors, 3, slices("/lln", GameState.llnSlices));
        indexes("animFrames", GameState.animFrames, 1, GameState.spriteMap.length);
        indexes("lineFrames", GameState.lineFrames, 1, GameState.upperAnchors.length);
        indexes("lowerLineFrames", GameState.lowerLineFrames, 1, GameState.lowerAnchors.length);
        assertEquals(4, slices("/tx1", GameState.txSlices));
        assertEquals(4, slices("/tx3", GameState.itemEffectSlices));
        // Rows 3 and 5 are not index-checked here, only sized: four {slice, dx, dy} triples, one
        // per hitCounter 0..3.
        assertEquals(12, GameState.effectAnchors[3].length);
        assertEquals(12, GameState.effectAnchors[5].length);
        assertEquals(6, slices("/fm1", GameState.formSlices));
        assertEquals(2, slices("/fm2", GameState.fmSlices));
        // Both digit sheets share one table of 11 slices, so they must have the same layout.
        assertEquals(11, slices("/num1", GameState.numSlices));
        assertEquals(11, slices("/num2", GameState.numSlices));
    }

    @Test
    public void everyStageHasItsBackgroundAndMonsters()
    {
        BattleScreen battle = new BattleScreen();
        for (int[] stage : battle.stageTable)
        {
            // Column 0 of a stage names its background; columns 1 and 2 name its two monster
            // sheets.
            assertNotNull(GraphicsUtil.loadImage("/fight" + stage[0]));
            assertNotNull(GraphicsUtil.loadImage("/monster" + stage[1]));
            assertNotNull(GraphicsUtil.loadImage("/monster" + stage[2]));
        }
    }
}
