/*
 * Each test restarts the game with wiped stores through Phone, reaches the main menu and drives
 * one menu feature by keys, checking GameScreen's static fields after each press. The option and
 * name tests then restart without wiping to show their values were stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu jobs, each driven by keys through the running MIDlet. */
public class MenuTest {
    // Items of the data table: main menu 0 = play 1, high scores 27, options 18, help 19, "- - -" 11
    // (not selectable), exit 5; options menu 6 = sound 3, vibration 4, lights 6, volume 8,
    // reset scores 7, players 10.

    @Test
    public void navigationWrapsSkipsOpensAndGoesBack() throws Exception {
        Phone.toMainMenu();
        assertEquals(1, Phone.selectedItem());
        // From play 1, UP wraps to exit 5, then skips the "- - -" row to land on help 19; two
        // DOWNs pass exit and wrap to play.
        Phone.press(Phone.UP);
        assertEquals("wraps to the last item", 5, Phone.selectedItem());
        Phone.press(Phone.UP);
        assertEquals("skips the unselectable row", 19, Phone.selectedItem());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("wraps to the first item", 1, Phone.selectedItem());
        Phone.choose(18);
        assertEquals(6, Phone.menu());
        // DOWN moves the options selection before going back, so the next checks show the main
        // menu kept its own selection.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        assertEquals("selection kept", 18, Phone.selectedItem());
        // RIGHT_SOFT at the root opens the exit prompt, and RIGHT_SOFT again answers no, so the
        // game thread keeps running.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back at the root asks to exit", GameScreen.confirmShowing);
        assertEquals("exit?", GameScreen.statusText);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.confirmShowing);
        assertTrue(GameScreen.gameThread.isAlive());
    }

    @Test
    public void textPageScrollsAndGoesBack() throws Exception {
        Phone.toMainMenu();
        Phone.choose(19);
        assertEquals(1, GameScreen.menuKind);
        // maxFirstLine is the last allowed first line: above 0 means the text does not fit one
        // screen, and that line holds text.
        assertTrue("the help text is longer than the screen", GameScreen.maxFirstLine > 0);
        assertTrue(GameScreen.lineTexts[GameScreen.maxFirstLine].length() > 0);
        // Each DOWN or UP moves the first shown line by one.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameScreen.textFirstLine);
        Phone.press(Phone.UP);
        assertEquals(1, GameScreen.textFirstLine);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        assertEquals(19, Phone.selectedItem());
    }

    @Test
    public void confirmationAsksThenRunsOrReturns() throws Exception {
        Phone.toMainMenu();
        Phone.choose(18);
        // A marker in table 2 shows whether the reset ran; its default first entry is 65.
        GameScreen.scoreTables[2][0] = 99;
        Phone.choose(7);
        assertTrue(GameScreen.confirmShowing);
        assertEquals("reset scores?", GameScreen.statusText);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.confirmShowing);
        assertEquals(99, GameScreen.scoreTables[2][0]);
        // RIGHT_SOFT left the marker in place; the selection is still on reset scores, so FIRE
        // reopens the prompt and FIRE again confirms, staying in options menu 6.
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.confirmShowing);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.confirmShowing);
        assertEquals("default table back", 65, GameScreen.scoreTables[2][0]);
        assertEquals(6, Phone.menu());
    }

    @Test
    public void optionsChangeShowAndSurviveARestart() throws Exception {
        Phone.toMainMenu();
        Phone.choose(18);
        // Sound is the first options item, so FIRE toggles saveData[0] off and on.
        Phone.press(Phone.FIRE);
        assertEquals("sound off", 0, GameScreen.saveData[0]);
        Phone.press(Phone.FIRE);
        assertEquals("sound on", 1, GameScreen.saveData[0]);
        Phone.choose(4);
        assertEquals("vibration off", 0, GameScreen.saveData[1]);
        Phone.choose(6);
        assertEquals("lights off", 0, GameScreen.saveData[2]);
        // Selecting volume steps it up and wraps to 0; LEFT does not go below 0, and two RIGHTs go
        // from 0 to 16.
        Phone.choose(8);
        assertEquals("select steps the volume up and wraps", 0, GameScreen.saveData[3]);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameScreen.saveData[3]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(16, GameScreen.saveData[3]);

        // Restart without wiping: the values come back from the record store.
        Phone.toMainMenu(false);
        assertEquals(1, GameScreen.saveData[0]);
        assertEquals(0, GameScreen.saveData[1]);
        assertEquals(0, GameScreen.saveData[2]);
        assertEquals(16, GameScreen.saveData[3]);
    }

    @Test
    public void playerNamesAreTypedByMultiTapAndSaved() throws Exception {
        Phone.toMainMenu();
        Phone.choose(18);
        Phone.choose(10);
        assertEquals(3, GameScreen.menuKind);
        // After one DOWN, seven RIGHTs set the count to 8; the next DOWN reaches the first name,
        // where FIRE starts editing.
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(8, GameScreen.nameCount);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("edit mode", 2, GameScreen.charMode);
        // Multi-tap on the phone keypad: 2 twice gives b, RIGHT ends the letter, 3 three times
        // gives f, and 4, a different key, commits f and starts g.
        Phone.press('2');
        Phone.press('2');
        Phone.press(Phone.RIGHT);
        Phone.press('3');
        Phone.press('3');
        Phone.press('3');
        Phone.press('4');
        assertEquals("bfg", GameScreen.entryNames[0]);
        // RIGHT_SOFT deletes the last letter; FIRE then leaves edit mode for charMode 1.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("bf", GameScreen.entryNames[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.charMode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("editing starts empty", "", GameScreen.entryNames[1]);
        // Alternating keys 5 and 6 each commit a letter; the ninth press, with 8 letters already
        // there, replaces the last letter instead of adding one, so the name ends in j.
        for (int i = 0; i < 9; i++) {
            Phone.press('5' + i % 2);
        }
        assertEquals("at most 8 letters", "jmjmjmjj", GameScreen.entryNames[1]);
        // Eight deletions empty the name, and confirming an empty name fills in the default for
        // slot 1.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.press(Phone.FIRE);
        assertEquals("an emptied name gets its default", "player2", GameScreen.entryNames[1]);
        // Six DOWNs move past the rows that fit and scroll the list; one more wraps to the save
        // row, index -2.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue("the list scrolls", GameScreen.nameListFirstRow > -2);
        Phone.press(Phone.DOWN);
        assertEquals("wraps to the save row", -2, GameScreen.nameIndex);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.menu());

        Phone.toMainMenu(false);
        Phone.choose(18);
        Phone.choose(10);
        assertEquals("bf", GameScreen.entryNames[0]);
        assertEquals("player2", GameScreen.entryNames[1]);
        assertEquals("the count comes back", 8, GameScreen.nameCount);
    }
}
