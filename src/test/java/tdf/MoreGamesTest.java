/*
 * Captures every emulator message text in shown, starts with a JAD whose properties add the "more
 * games" entry, picks it from the seven-entry main menu and checks that the requested URL was
 * reported while the menu stays open.
 */
package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The "more games" entry, present when the properties name a URL, requests it. */
public class MoreGamesTest {

    static String shown = "";

    @Test
    public void moreGamesEntryRequestsTheUrlThePropertiesName() throws Exception {
        // Registered before the start so the message raised by the request is captured.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown += text;
            }
        });
        Game.toMenu("--rms", "memory", "--propertiesjad", new File("src/test/resources/moregames.jad").getAbsolutePath());
        assertEquals(7, Game.canvas.layout.mainMenuLabels.length);
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Thread.sleep(500);
        assertEquals(6, Game.state());
        assertTrue(shown, shown.indexOf("http://localhost/games") >= 0);
        // the last entry is still About
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(8, Game.state());
    }
}
