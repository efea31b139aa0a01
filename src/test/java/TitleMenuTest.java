/*
 * Drives TitleMenu by hand, with one key press, update and render per step, from the opening
 * slides through the menu's items. The setup presses -5 until state 2, then once more, landing on
 * menuState 2. select then moves down with -2 and picks with -5. The tests cover help and about, a
 * new game, and continue with and without a save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs noSaveShowsNoRecordAndGoesBack before savedGameContinues, which writes a save
 * with SaveStore.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest
{
    private static Graphics g;
    private TitleMenu menu;

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
        g = Image.createImage(240, 320).getGraphics();
    }

    // the opening slides, the loading bar and 请按任意键, up to the menu's first item
    @Before
    public void menu() throws Exception
    {
        menu = new TitleMenu();
        menu.reset();
        // At most 100 presses, so a stuck menu fails the assertion below instead of looping.
        for (int i = 0; i < 100 && Fields.num(menu, "state") != 2; i++)
            key(-5);
        key(-5);
        assertEquals(2, Fields.num(menu, "menuState"));
    }

    private void key(int key) throws Exception
    {
        menu.keyPressed(key);
        menu.update();
        menu.render(g);
    }

    private void select(int item) throws Exception
    {
        for (int i = 0; i < item; i++)
            key(-2);
        key(-5);
    }

    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception
    {
        select(2);
        assertEquals(5, Fields.num(menu, "menuState")); // 操作方式
        key(-7);
        key(-5);
        select(4);
        assertEquals(7, Fields.num(menu, "menuState")); // 关于
        key(-7);
        assertEquals(1, Fields.num(menu, "menuState"));
    }

    @Test
    public void newGamePlaysTheIntroThenStarts() throws Exception
    {
        select(1);
        for (int i = 0; i < 2000 && !menu.getFinished(); i++)
            key(0);
        assertTrue(menu.getFinished());
        // A new game ends with loaded set, unlike the continue in savedGameContinues, which leaves
        // it false.
        assertTrue(GameState.loaded);
        menu.reset(); // shown again: the slides, the loading bar, then 请按任意键
        for (int i = 0; i < 100 && Fields.num(menu, "state") != 2; i++)
            key(-5);
        // Without the setup's extra -5, menuState stays 1 and nothing is finished.
        assertEquals(1, Fields.num(menu, "menuState"));
        assertFalse(menu.getFinished());
    }

    @Test
    public void noSaveShowsNoRecordAndGoesBack() throws Exception
    {
        select(0);
        key(0);
        assertTrue(menu.noRecord);
        assertFalse(menu.getFinished());
        key(-7);
        assertEquals(1, Fields.num(menu, "menuState"));
    }

    @Test
    public void savedGameContinues() throws Exception
    {
        new SaveStore().save();
        select(0);
        key(0);
        assertTrue(menu.getFinished());
        assertFalse(GameState.loaded);
    }
}
