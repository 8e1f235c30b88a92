/*
 * Loads each data file through the loaders the game uses, in an order where later steps can rely
 * on earlier ones: sprites, the intro and stage containers, the UI, the tables, scripts and names,
 * the flyer data, then each mission's map, actors and dialogs. Each step asserts that the loader
 * filled the arrays it writes.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.TestDevice;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Every file under /bin reads through the game's own loader, as the MIDlet loads them. */
@RunWith(TestDevice.class)
public class DataFilesTest {

    @Test
    public void everyFileLoadsThroughTheGamesLoaders() throws Exception {
        // Runs before the loadMap calls, which read ActorStates.spriteCount and fill ActorStates'
        // map and effect arrays.
        ActorStates.loadSprites();
        MapData.loadMap("/bin/res.bin", new int[] {0}, ActorStates.introMaps, ActorStates.introEffects);
        assertNotNull(ActorStates.introMaps[0]);
        // The ids 0 to spriteCount - 1, so every sprite in animation.bin is requested.
        int[] all = new int[ActorStates.spriteCount];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        MapData.loadMap("/bin/animation.bin", all, ActorStates.stageMaps, ActorStates.stageEffects);
        for (int i = 0; i < all.length; i++) {
            assertNotNull("sprite " + i, ActorStates.stageMaps[i]);
        }
        // Every image slot has to be filled once all the sprites are loaded.
        for (int i = 0; i < ActorStates.stageEffects.length; i++) {
            assertNotNull("image " + i, ActorStates.stageEffects[i]);
        }
        // A repeated id before a larger one: both sprites are read.
        MapData[] some = MapData.loadMap("/bin/animation.bin", new int[] {5, 3, 3}, new MapData[all.length],
                new Effect[ActorStates.stageEffects.length]);
        // The ids arrive unsorted, but each result lands at its own index and not at its place in
        // the list.
        assertNotNull(some[3]);
        assertNotNull(some[5]);
        // The instance itself is unused; the test reads only UiData's static arrays that the
        // constructor fills.
        new UiData();
        assertTrue(UiData.uiFrames.length >= 19);
        UiData.reload(new int[] {0, 1, 2, 3, 4, 5});
        for (int i = 0; i < 6; i++) {
            assertNotNull("screen " + i, UiData.views[i]);
        }
        ActorStates.loadTables();
        ActorStates.loadScripts();
        Names.loadNames();
        assertNotNull(ActorStates.scripts);
        assertNotNull(Names.varValues);
        FlyerData.load();
        assertNotNull(FlyerData.transformFans);
        // Stages are loaded one after another into the same TileMap singleton and the same static
        // tables.
        for (int stage = 0; stage < Texts.missionTable.length; stage++) {
            TileMap.getInstance().load(stage, "/bin/map.bin");
            assertTrue("map " + stage, TileMap.getInstance().pixelWidth >= 240);
            ActorStates.getInstance().loadForStage(stage);
            assertTrue("actors " + stage, ActorStates.actorCount > 0);
            Names.setLevel(stage);
            assertNotNull("dialogs " + stage, Names.dialogTexts);
        }
        // Image.createImage(String) looks through the running MIDlet, which this test has not, so
        // the files are read as the game's other loaders read them.
        String[] images = {"logo", "needSound", "menu", "border", "scrollbar", "blood", "digit_1", "digit_2", "digit_3", "aim", "bj2"};
        for (int i = 0; i < images.length; i++) {
            // "".getClass() is String.class, so the absolute path is resolved from the classpath
            // root.
            assertNotNull(images[i], Image.createImage("".getClass().getResourceAsStream("/bin/" + images[i] + ".png")));
        }
    }
}
