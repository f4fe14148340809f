/*
 * Exits from the main menu, where UP wraps to exit item 5, and confirms; then checks that the game
 * thread stopped, its static reference was cleared and option byte 0 was stored as 1 in record 1
 * of "opts".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitConfirmsStopsTheThreadAndSavesOptions() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        assertEquals(5, Phone.selectedItem());
        Thread game = GameScreen.gameThread;
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.confirmShowing);
        Phone.press(Phone.FIRE);
        game.join(5000);
        assertFalse(game.isAlive());
        assertNull(GameScreen.gameThread);
        RecordStore store = RecordStore.openRecordStore("opts", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
