/*
 * Checks that start-up reaches the main menu with kind 0, at least one item, saveData[0] set to 1
 * and a non-empty title string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsWithPromptThenIntroThenMainMenu() throws Exception {
        Phone.toMainMenu();
        assertEquals(0, GameScreen.menuKind);
        assertTrue(GameScreen.itemCount > 0);
        assertEquals(1, GameScreen.saveData[0]);
        assertTrue(GameScreen.stringTable[GameScreen.menuTitle].length() > 0);
    }
}
