import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void startsOnTheSplashThenMenuSoundAndExit() throws Exception {
        Phone.toMenu(home.getRoot());
        assertEquals(0, CMIDlet.menu.page);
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
        Phone.start(home.getRoot(), "");
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(CMIDlet.running);
    }

    @Test
    public void wrapsLongTextAndNoneForEmpty() throws Exception {
        Phone.start(home.getRoot(), "");
        short[] size = new short[2];
        String[] lines = CMIDlet.wrapText("a capture is compulsory when one is on the board", (byte) 2, size, 80);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(GameScreen.fonts[2].stringWidth(lines[i]) <= size[0] && size[0] <= 80);
        }
        assertEquals(lines.length * GameScreen.fonts[2].getHeight(), size[1]);
        assertEquals(0, CMIDlet.wrapText("", (byte) 2, size, 80).length);
        assertEquals(0, size[1]);
    }
}
