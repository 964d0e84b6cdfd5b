/*
 * Covers the start of the midlet: the splash, the main menu and its sound toggle, the exit, text
 * wrapping, and timed messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void startsOnTheSplashThenMenuSoundAndExit() throws Exception {
        Phone.toMenu(true, "");
        assertEquals(0, CMIDlet.menu.page);
        // Each choice of menu entry 5 toggles the sound, here from 1 to 0 and back to 1.
        Phone.choose(5);
        assertEquals(0, CMIDlet.sound);
        Phone.choose(5);
        assertEquals(1, CMIDlet.sound);
        Phone.choose(10);
        Phone.waitFor("the end", new Phone.Check() {
            public boolean done() {
                return !CMIDlet.running;
            }
        });
    }

    @Test
    public void rightSoftKeyOnTheSplashEndsTheMidlet() throws Exception {
        // start stops on the splash, unlike toMenu.
        Phone.start(true, "");
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(CMIDlet.running);
    }

    @Test
    public void wrapsLongTextAndNoneForEmpty() throws Exception {
        Phone.start(true, "");
        short[] size = new short[2];
        String[] lines = CMIDlet.wrapText("a capture is compulsory when one is on the board", (byte) 2, size, 80);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            // size[0] is the width of the widest line, which can be no more than the limit of 80.
            assertTrue(GameScreen.fonts[2].stringWidth(lines[i]) <= size[0] && size[0] <= 80);
        }
        // The height is the number of lines times the font height, so empty text gives no lines
        // and a height of 0.
        assertEquals(lines.length * GameScreen.fonts[2].getHeight(), size[1]);
        assertEquals(0, CMIDlet.wrapText("", (byte) 2, size, 80).length);
        assertEquals(0, size[1]);
    }

    @Test
    public void messageGoesOnItsTimeoutOrAKey() throws Exception {
        Phone.toMenu(true, "");
        // The third argument, 300, lets the message expire on its own, and the 400 ms pause
        // outlasts it.
        GameScreen.showMessage(CMIDlet.getText(62), 60, 300);
        assertTrue(GameScreen.messageLines.length > 1);
        Phone.pause(400);
        Phone.frames(2);
        assertNull(GameScreen.messageLines);
        // With -1 the message does not expire, and only the key press removes it, leaving the menu
        // in screen state 1.
        GameScreen.showMessage(CMIDlet.getText(62), 200, -1);
        Phone.pause(400);
        Phone.press(Phone.LEFT_SOFT);
        assertNull(GameScreen.messageLines);
        assertEquals(1, CMIDlet.screenState);
    }
}
