/*
 * Presses keys on the name-entry page and checks the multi-tap text Selector builds and the player
 * name it becomes once saved or cancelled.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NameTest {

    @Before
    public void setUp() throws Exception {
        Phone.toMenu(true, "");
        Phone.choose(4);
        assertEquals(15, CMIDlet.menu.page);
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void typedNameLabelsThePlayer() throws Exception {
        // Key 2 pressed twice gives A then B, and 4 and 6 add G and M; LEFT removes M and 3 starts
        // a new D, so the name is "BGD".
        Phone.press('2');
        Phone.press('2');
        Phone.press('4');
        Phone.press('6');
        Phone.press(Phone.LEFT);
        Phone.press('3');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, CMIDlet.menu.page);
        Phone.choose(0);
        assertEquals("BGD", CMIDlet.playerNames[0]);
        assertEquals("BGD", CMIDlet.getPlayerName(1, 0));
    }

    @Test
    public void lettersCycleUntilFixedAndClearRemoves() throws Exception {
        // Six taps give P, Q, R, S, 7 and then P again, since "PQRS7" has five letters.
        for (int i = 0; i < 6; i++) {
            Phone.press('7');
        }
        assertEquals("P", Selector.text.toString());
        Phone.pause(1100);
        Phone.press('7');
        // UP types nothing and the pending letter still cycles.
        Phone.press(Phone.UP);
        Phone.press('7');
        assertEquals("PQ", Selector.text.toString());
        // The clear key removes the Q and forgets key 7, so the next 7 starts a new P.
        Phone.press(-8);
        Phone.press('7');
        assertEquals("PP", Selector.text.toString());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(CMIDlet.getText(18), CMIDlet.getPlayerName(1, 0));
    }
}
