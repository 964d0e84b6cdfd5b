import javax.microedition.lcdui.Graphics;

/**
 * The menu pages: 0 the main menu, 12 the menu over a game, 15 the name entry and 16 the network
 * game. A list page holds line numbers of CMIDlet.texts; up and down (2 and 8) move, and the left
 * soft key (fire and 5 too) chooses.
 */
public final class MenuScreen {

    public byte page;
    public boolean active;
    /**
     * Set by GameScreen on page 15 for a key that is not a keypad digit, so it types nothing.
     */
    public boolean keyInput;
    /**
     * GameScreen sets 1 when a key is let go or the game pauses while a menu is active, else 0.
     */
    public static int activeState;
    private GameScreen screen;
    private int[] items;
    private int selected;

    public MenuScreen(GameScreen screen) {
        this.screen = screen;
    }

    public final void open(byte page) {
        this.page = page;
        active = true;
        keyInput = false;
        selected = 0;
        // Items are text lines: 0 against the phone, 1 two players, 2 network game, 3 continue,
        // 4 name, 5 sound, 10 exit, 11 quit, 12 host, 13 join, 8 back.
        if (page == 0) {
            items = CMIDlet.savedGame != null ? new int[] { 0, 1, 2, 3, 4, 5, 10 } : new int[] { 0, 1, 2, 4, 5, 10 };
        } else if (page == 12) {
            items = new int[] { 3, 5, 11 };
        } else if (page == 16) {
            items = new int[] { 12, 13, 8 };
            NetworkLink.status = 0;
        } else if (page == 15) {
            Selector.text.setLength(0);
            if (CMIDlet.name != null) {
                Selector.text.append(CMIDlet.name);
            }
        }
        if (page == 15) {
            GameScreen.setSoftKeys(7, 8);
        } else {
            GameScreen.setSoftKeys(2, 0);
        }
    }

    public final void handleKey(int key) {
        if (page == 15) {
            if (key == -6) {
                if (Selector.text.length() > 0) {
                    CMIDlet.name = Selector.text.toString();
                    CMIDlet.writeState();
                }
                open((byte) 0);
            } else if (key == -7) {
                open((byte) 0);
            } else if (!keyInput && key >= '0' && key <= '9') {
                Selector.type(key);
            } else if (Selector.confirmed) {
                Selector.delete();
            }
            keyInput = false;
        } else if (key == '2') {
            selected = (selected + items.length - 1) % items.length;
        } else if (key == '8') {
            selected = (selected + 1) % items.length;
        } else if (key == -6) {
            choose(items[selected]);
        }
    }

    private void choose(int item) {
        switch (item) {
            case 0:
            case 1:
                CheckersGame.gameMode = item + 1;
                CheckersGame.ready = false;
                screen.setState((byte) 2);
                break;

            case 2:
                open((byte) 16);
                break;

            case 3:
                if (page == 12) {
                    CMIDlet.game.resume();
                } else {
                    CMIDlet.restoreGame();
                    screen.setState((byte) 2);
                }
                break;

            case 4:
                open((byte) 15);
                break;

            case 5:
                CMIDlet.sound = 1 - CMIDlet.sound;
                if (CMIDlet.sound == 0) {
                    MusicPlayer.stop();
                } else if (page == 0) {
                    MusicPlayer.play(0);
                }
                CMIDlet.writeState();
                break;

            case 10:
                // Clearing running ends the run loop, which then destroys the MIDlet.
                CMIDlet.running = false;
                screen.setState((byte) -1);
                break;

            case 11:
                CMIDlet.game.quit();
                break;

            case 12:
            case 13:
                NetworkLink.shutdown();
                NetworkLink.open(item == 12);
                break;

            case 8:
                NetworkLink.shutdown();
                open((byte) 0);
                break;
        }
    }

    /**
     * Pages change only on keys and on network steps, so there is nothing to tick.
     */
    public final void update() {
    }

    public final void paint(Graphics g) {
        GameScreen.fillGradient(g, 0, 0, GameScreen.width, GameScreen.height, 0x7a674c, 0xe5d6c2);
        int lineHeight = GameScreen.fonts[2].getHeight() + 4;
        if (page == 15) {
            drawText(g, CMIDlet.getText(4), GameScreen.centerX, GameScreen.centerY - lineHeight, (byte) 2, Graphics.TOP | Graphics.HCENTER, true);
            drawText(g, Selector.text.toString() + "_", GameScreen.centerX, GameScreen.centerY, (byte) 2, Graphics.TOP | Graphics.HCENTER, true);
            return;
        }
        int y = GameScreen.centerY - items.length * lineHeight / 2;
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                g.setColor(0x503e27);
                g.fillRect(0, y, GameScreen.width, lineHeight);
            }
            // Line 5 says the sound is on and line 6 that it is off.
            int text = items[i] == 5 && CMIDlet.sound == 0 ? 6 : items[i];
            drawText(g, CMIDlet.getText(text), GameScreen.centerX, y + 2, (byte) 2, Graphics.TOP | Graphics.HCENTER, true);
            y += lineHeight;
        }
        if (page == 16 && NetworkLink.status != 0) {
            drawText(g, CMIDlet.getText(NetworkLink.status), GameScreen.centerX, y + lineHeight, (byte) 1, Graphics.TOP | Graphics.HCENTER, true);
        }
    }

    public final void hide() {
        active = false;
    }

    public final void dispose() {
        hide();
    }

    /**
     * White text in font number font; outline draws it over black copies one pixel to each side.
     */
    public static void drawText(Graphics g, String text, int x, int y, byte font, int anchor, boolean outline) {
        GameScreen.setFont(g, font);
        if (outline) {
            g.setColor(0);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }
}
