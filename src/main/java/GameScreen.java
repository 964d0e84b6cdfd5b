/*
 * Runs the whole app on one full-screen canvas. run() ticks about every 20 ms: tick() handles at
 * most one buffered key, then updates the current CMIDlet.screenState (0 shows the start images, 1
 * the menu, 2 the game). repaint() and serviceRepaints() then draw that state, the two soft-key
 * labels and an optional message box on top. setState must be used to change screens, because it
 * tears down the old state before setting up the new one. Screen size, fonts, soft keys, the
 * message and the paused flag are static and shared with the other screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable, CommandListener {

    public CMIDlet midlet;
    /**
     * First key pressed and not yet handled, or 1000 for none. keyPressed only fills it while it
     * is 1000, so the first press wins until tick hands it to handleKey.
     */
    private int lastKey;
    /**
     * Key currently down, or 1000 after release. tick falls back to it when lastKey is empty, and
     * handleKey clears both, so each press is handled once.
     */
    private int heldKey;
    /**
     * Time of the last step of anim on state 0, read by tick's 2 s check.
     */
    private long timestamp;
    /**
     * Stage of state 0: 1 draws 1c.png on white, 2 draws title.png and intro.png, and above 2 tick
     * moves on to the menu.
     */
    private byte anim;
    public static short width;
    public static short height;
    /**
     * Screen height minus the medium bold font height, the area above the soft-key labels. centerY
     * is half of it.
     */
    public static short baseline;
    public static short centerX;
    public static short centerY;
    public static Font[] fonts;
    public static int[] fontHeights;
    /**
     * Index into fonts of the last font passed to setFont. getFontHeight and the message line
     * spacing read it.
     */
    public static byte fontIndex;
    public Image buffer = null;
    /**
     * Asks drawScene to redraw the off-screen buffer. drawScene clears it after redrawing.
     */
    public static boolean dirty = false;
    private boolean showBar = false;
    private byte progress;
    public static ImageCache images;
    public static String[] messageLines = null;
    /**
     * Text width and height of the wrapped message, filled in by CMIDlet.wrapText.
     */
    public static short[] messageSize;
    /**
     * Time in ms after which tick clears the message, or 0 for no timeout.
     */
    public static long eventTime;
    public static int frameCounter;
    public static boolean paused;
    /**
     * Indexed by softKeys values to pick a label in CMIDlet.texts. A value of 0 hides the
     * label, so entry 0 is never read.
     */
    public static int[] softKeyTexts = { -1, 67, 7, 65, 66, 8, -1, 68, 9, 27, 63, 102, 103 };
    /**
     * Left (0) and right (1) soft key values, each an index into softKeyTexts. handleKey ignores a
     * soft key whose value is 0 or below, except during the game.
     */
    public static int[] softKeys = new int[2];

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    static {
        // Index 2 (medium bold) is used for soft keys, messages and the baseline margin.
        fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
    }

    public GameScreen(CMIDlet mi) {
        // 1000 is the "no key" value used throughout the key handling.
        lastKey = 1000;
        heldKey = 1000;
        super.setFullScreenMode(true);
        midlet = mi;
        CMIDlet.canvas = this;
        setSoftKeys(0, 0);
        width = (short) super.getWidth();
        centerX = (short) (width >> 1);
        frameCounter = 0;
        updateHeight();
    }

    private void updateHeight() {
        // Height only ever grows, so the largest height reported so far is kept.
        if (super.getHeight() > height) {
            height = (short) super.getHeight();
        }
        baseline = height;
        baseline -= fonts[2].getHeight();
        centerY = (short) (baseline >> 1);
    }

    /**
     * Ticks about every 20 ms. A pending step of another thread (the network link's or the phone's
     * move) parks this loop in 50 ms steps until that thread clears NetworkLink.waiting.
     */
    public final void run() {
        // Enters state 0 when the thread starts. The teardown half of setState runs first for
        // whatever state was set before.
        setState((byte) 0);
        while (CMIDlet.running) {
            CMIDlet.sleep(20);
            if (paused) {
                continue;
            }
            if (NetworkLink.pending) {
                NetworkLink.waiting = true;
                for (; NetworkLink.waiting; CMIDlet.sleep(50));
            }
            tick();
            // serviceRepaints blocks until paint has finished, so a tick and a paint never
            // overlap.
            super.repaint();
            super.serviceRepaints();
        }
        // Reached once CMIDlet.running is false, for example after the right soft key on state 0.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {
        // OK and CANCEL commands are fed in as the left (-6) and right (-7) soft key codes.
        if (c.getCommandType() == Command.OK) {
            keyPressed(-6);
        } else if (c.getCommandType() == Command.CANCEL) {
            keyPressed(-7);
        }
    }

    public final void keyPressed(int code) {
        heldKey = code;
        if (lastKey == 1000) {
            lastKey = heldKey;
        }
    }

    public final void keyReleased(int code) {
        heldKey = 1000;
        // activeState becomes 1 while the menu or the game's overlay page is active, else 0.
        if (((CMIDlet.menu != null) && (CMIDlet.menu.active)) || ((CMIDlet.game != null) && (CMIDlet.game.subState != null) && (CMIDlet.game.subState.active))) {
            MenuScreen.activeState = 1;
        } else {
            MenuScreen.activeState = 0;
        }
        if (CMIDlet.menu != null && CMIDlet.menu.page == 15) {
            Selector.release();
        }
    }

    private void resetKeys() {
        heldKey = 1000;
        lastKey = 1000;
    }

    public final synchronized void paint(Graphics g) {
        updateHeight();
        // A new buffer is made on first paint or when the height changes, and dirty forces its
        // contents to be redrawn.
        if (buffer == null || (buffer.getHeight() != height)) {
            buffer = Image.createImage(width, height);
            dirty = true;
        }
        frameCounter = frameCounter >= 1000 ? 0 : frameCounter + 1;
        long systemTime = System.currentTimeMillis();
        // Font heights are cached on the first paint for getFontHeight and drawMessage.
        if (fontHeights == null) {
            fontHeights = new int[fonts.length];
            for (int n = 0; n < fonts.length; n++) {
                fontHeights[n] = fonts[n].getHeight();
            }
        }
        // Resets the clip, since the previous frame may have left a narrower one.
        g.setClip(0, 0, width, height);
        switch (CMIDlet.screenState) {
            case 0:
                drawScene(g);
                break;

            case 1:
                CMIDlet.menu.paint(g);
                break;

            case 2:
                CMIDlet.game.paint(g);
                break;
        }
        // Soft keys and the message are drawn after the state's content so they stay on top.
        drawSoftKeys(g);
        if (messageLines != null) {
            drawMessage(g);
        }
    }

    private void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0xff0000);
        setFont(g, (byte) 2);
        for (int i = 0; i < 2; i++) {
            if (softKeys[i] != 0) {
                String text = CMIDlet.texts[softKeyTexts[softKeys[i]]];
                int textWidth = g.getFont().stringWidth(text);
                // Left label starts 2 px from the left edge, and the right one ends 2 px from the
                // right edge. For example, with width 176 and a 40 px label, x = 134.
                int x = i == 0 ? 2 : (width - 2 - textWidth);

                g.setClip(x, 0, textWidth, height);
                g.setClip(0, 0, width, height);
                g.setColor(0);
                // Normally a black copy one pixel right and lower acts as a shadow under a white
                // label. On state 0 stage 1 (white background) the label is drawn in black only.
                if (CMIDlet.screenState != 0 || anim != 1) {
                    g.drawString(text, x + textWidth / 2 + 1, height, Graphics.BOTTOM | Graphics.HCENTER);
                }
                g.setColor(0xffffff);
                if (CMIDlet.screenState == 0 && anim == 1) {
                    g.setColor(0);
                }
                g.drawString(text, x + textWidth / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

    }

    private static void drawMessage(Graphics g) {
        // The box is the text size plus 12 (6 px padding per side), centred across the width and
        // within the area above baseline. For example, with width 176 and text width 100, x = (176
        // - 100 - 12) >> 1 = 32.
        int x = ((width - messageSize[0]) - 12) >> 1;
        int y = ((baseline - messageSize[1]) - 12) >> 1;
        g.setColor(0);
        // This black rectangle sits one pixel right and down, so after the gradient covers the
        // rest only its right and bottom edges show, as a shadow.
        g.drawRect(x + 1, y + 1, messageSize[0] + 12 - 1, messageSize[1] + 12 - 1);
        g.drawImage(GameScreen.images.get((byte) 57), x - 2, y - 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameScreen.images.get((byte) 57), (x + messageSize[0] + 12) + 3, (y + messageSize[1] + 12) + 4, Graphics.BOTTOM | Graphics.RIGHT);
        GameScreen.fillGradient(g, x, y, messageSize[0] + 12, messageSize[1] + 12, 0x7a674c, 0xe5d6c2);
        g.setColor(0x503e27);
        g.drawRect(x, y, messageSize[0] + 12 - 1, messageSize[1] + 12 - 1);
        setFont(g, (byte) 2);
        for (int i = 0; i < messageLines.length; i++) {
            // Four white copies offset by one pixel outline the orange text drawn last.
            g.setColor(0xffffff);
            g.drawString(messageLines[i], centerX - 1, y + 6, Graphics.TOP | Graphics.HCENTER);
            g.drawString(messageLines[i], centerX + 1, y + 6, Graphics.TOP | Graphics.HCENTER);
            g.drawString(messageLines[i], centerX, y + 6 - 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(messageLines[i], centerX, y + 6 + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xbf5d1c);
            g.drawString(messageLines[i], centerX, y + 6, Graphics.TOP | Graphics.HCENTER);
            // Line spacing comes from fontIndex, which setFont has just set to 2.
            y += fontHeights[fontIndex];
        }

    }

    private void tick() {
        try {
            // At most one key per tick, and only after this tick's earlier steps have finished.
            if (heldKey != 1000 || lastKey != 1000) {
                if (lastKey == 1000) {
                    lastKey = heldKey;
                }
                if (lastKey != 1000) {
                    handleKey(lastKey);
                }
            }
            if(messageLines != null && eventTime != 0 && System.currentTimeMillis() > eventTime)
            {
                clearMessage();
            }
            switch (CMIDlet.screenState) {
                default:
                    break;

                case 0:
                    // Every 2 s on state 0, anim advances and the buffer is redrawn. Math.abs also
                    // catches a clock that moves backwards. handleKey sets timestamp to 5 to skip
                    // ahead, so the next tick advances at once.
                    if (Math.abs(System.currentTimeMillis() - timestamp) > 2000L) {
                        anim++;
                        dirty = true;
                        timestamp = System.currentTimeMillis();
                    }
                    // While progress is below 1, cache entries are loaded from progress up to 0,
                    // at most 5 per tick. setState(0) sets progress to 1, which skips this.
                    if (progress < 1) {
                        byte base;
                        for (base = progress; progress < base + 5 && progress <= 0; progress++) {
                            images.get(progress);
                        }
                    }
                    // Entering with anim 1 gives stage 2 after about 2 s and 3 after about 4 s,
                    // which opens the menu.
                    if (anim > 2 && progress >= 1) {
                        setState((byte) 1);
                    }
                    break;

                case 1:
                    CMIDlet.menu.update();
                    break;

                case 2:
                    CMIDlet.game.update();
                    break;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The first switch cleans up the current state and the second sets up the new one. A value
     * outside 0 to 2, such as -1, only cleans up.
     */
    public final void setState(byte state) {
        switch (CMIDlet.screenState) {
            default:
                break;

            case 0:
                timestamp = 0L;
                anim = 0;
                progress = 0;
                break;

            case 1:
                if (CMIDlet.menu != null) {
                    CMIDlet.menu.dispose();
                    CMIDlet.menu = null;
                }
                break;

            case 2:
                if (CMIDlet.game.subState != null) {
                    CMIDlet.game.subState.dispose();
                }
                CMIDlet.game.subState = null;
                break;
        }

        CMIDlet.screenState = state;

        switch (CMIDlet.screenState) {
            default:
                break;

            case 0:
                anim = 1;
                timestamp = System.currentTimeMillis();
                progress = 1;
                showBar = false;
                // Each entry to state 0 starts a new, empty ImageCache in place of the previous
                // one.
                images = new ImageCache();
                setSoftKeys(0, 1);
                dirty = true;
                break;


            case 1:
                if (CMIDlet.menu == null) {
                    CMIDlet.menu = new MenuScreen(this);
                }
                CMIDlet.menu.open((byte) 0);
                dirty = true;
                MusicPlayer.play(0);
                break;

            case 2:
                // Menu music stops before the game begins.
                MusicPlayer.stop();
                // A network game always starts new. Otherwise the position is kept first, and a game
                // that is not a continued one (not ready) gets its names and starts new.
                if (CheckersGame.gameMode == 3 && !CheckersGame.ready) {
                    CMIDlet.game.reset(true);
                } else {
                    CMIDlet.game.reset(false);
                }
                if (!CheckersGame.ready && CheckersGame.gameMode != 3) {
                    CMIDlet.initGame(true);
                    if (CheckersGame.gameMode == 1) {
                        CMIDlet.playerNames[1] = CMIDlet.getPlayerName(CheckersGame.gameMode, 1);
                    }
                    CMIDlet.game.reset(true);
                }
                // The game shows the label for softKeyTexts entry 9 on the right.
                setSoftKeys(0, 9);
                break;

        }
    }

    private void drawScene(Graphics g) {
        // The buffer is only rebuilt when dirty, and otherwise the stored frame is copied to the
        // screen.
        if (dirty) {
            dirty = false;
            Graphics bufferedG = buffer.getGraphics();
            if (anim == 1) {
                bufferedG.setColor(0xffffff);
                bufferedG.fillRect(0, 0, width, height);
                bufferedG.drawImage(CMIDlet.loadImage("1c.png"), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            } else if (anim == 2) {
                bufferedG.drawImage(CMIDlet.loadImage("title.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                // intro.png is placed directly below title.png, using the title's height as its y.
                bufferedG.drawImage(CMIDlet.loadImage("intro.png"), 0, CMIDlet.loadImage("title.png").getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (showBar) {
            drawProgressBar(g);
        }
    }

    private void drawProgressBar(Graphics g) {
        // The bar frame is 10 px high, ending 4 px above baseline.
        int barY = baseline - 10;
        barY -= 4;
        int barWidth = width - 4;
        g.setColor(0x404040);
        g.fillRect(2, barY, barWidth, 1);
        g.fillRect(2, barY, 1, 10);
        g.setColor(0xc0c0c0);
        g.fillRect(2, (barY + 10) - 1, barWidth, 1);
        g.fillRect((2 + barWidth) - 1, barY, 1, 10);
        barY++;
        int barEnd = progress * (barWidth - 4) / 0;
        g.setColor(0xc0c0c0);
        g.setColor(0x404040);
        g.drawRect(3, barY, barEnd + 1, 7);
        g.setColor(0x808080);
        g.fillRect(4, barY + 1, barEnd, 6);
    }

    private void handleKey(int code) {
        // Keys are cleared first, so presses made while this key is handled are buffered fresh.
        resetKeys();
        // While a game exists and CheckersGame.state is 1, the left soft key does nothing.
        if (code == -6 && CMIDlet.game != null && CheckersGame.state == 1) {
            return;
        }
        int key = mapKey(code);
        // On the splash screen any key but the right soft key skips ahead
        if (CMIDlet.screenState == 0 && code != -7) {
            timestamp = 5L;
            return;
        }

        // The '5' key acts as the left soft key except on menu page 15.
        if ((key == '5') && ((CMIDlet.menu == null) || (CMIDlet.menu.page != 15))) {
            key = -6;
        }
        // While a message is shown, any key only dismisses it.
        if (messageLines != null) {
            clearMessage();
            return;
        }
        // A soft key whose label is hidden does nothing outside the game.
        if (((key == -7 && softKeys[1] <= 0) || (key == -6 && softKeys[0] <= 0)) 
                && CMIDlet.screenState != 2) {
            return;
        }
        switch (CMIDlet.screenState) {
            default:
                break;

            case 0:
                // Only the right soft key reaches here on state 0, because other keys returned
                // earlier. It stops the run loop and tears down state 0.
                if (key == -7) {
                    CMIDlet.running = false;
                    setState((byte) -1);
                } else {
                    break;
                }
                return;

            case 1:
                CMIDlet.menu.handleKey(key);
                return;

            case 2:
                CMIDlet.game.handleKey(key);
                break;
        }
    }

    private int mapKey(int code) {
        try {
            // Digits, '#', '*' and both soft keys pass through unchanged.
            if (code >= '0' && code <= '9' || code == '#' || code == '*' || code == -6 || code == -7) {
                return code;
            }

            // On page 15, a LEFT action or code -8 sets Selector.confirmed and returns the raw
            // code. FIRE becomes the left soft key.
            if (CMIDlet.menu != null && CMIDlet.menu.page == 15) {
                CMIDlet.menu.keyInput = true;
                if (super.getGameAction(code) == Canvas.LEFT || code == -8) {
                    Selector.confirmed = true;
                    return code;
                }
                if (code == -11) {
                    return -7;
                }
                if (super.getGameAction(code) == Canvas.FIRE) {
                    return -6;
                }
            }
            // Code -11 is treated as the right soft key.
            if (code == -11) {
                return -7;
            }
            int action;
            if ((action = super.getGameAction(code)) == -6 || action == -7) {
                return code;
            }
            // Game actions are translated to the matching keypad digits
            code = action;
            // For example, a DOWN action becomes '8'. Any action not listed is returned as its
            // game action value.
            switch (action) {
                case Canvas.UP:
                    code = '2';
                    break;

                case Canvas.LEFT:
                    code = '4';
                    break;

                case Canvas.RIGHT:
                    code = '6';
                    break;

                case Canvas.DOWN:
                    code = '8';
                    break;

                case Canvas.FIRE:
                    code = '5';
                    break;
            }
            return code;
        } catch (Throwable err) {
            return code;
        }
    }

    public static void setSoftKeys(int softLeft, int softRight) {
        softKeys[0] = softLeft;
        softKeys[1] = softRight;
    }

    /**
     * Mode 0 draws normally. Mode 1 mirrors left to right and mode 2 top to bottom, by drawing the
     * image through a one-pixel-wide (or one-pixel-high) clip, line by line. The anchor is first
     * turned into a top-left corner by hand.
     */
    public static void drawMirroredImage(Graphics g, Image img, int x, int y, int anchor, int mode) {
        if (mode == 0) {
            g.drawImage(img, x, y, anchor);
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        if (mode == 1) {
            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int clipw = g.getClipWidth();
            int cliph = g.getClipHeight();
            // Column x+i shows image column w-1-i, because the image is placed at x-w+2i+1. With w
            // 10, screen column x shows image column 9. Columns outside the current clip are
            // skipped, and the clip is restored afterwards.
            for (int i = 0; i < w && x + i < clipx + clipw; i++) {
                if (x + i >= clipx) {
                    g.setClip(x + i, y, 1, h);
                    g.drawImage(img, x - w + (i << 1) + 1, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(clipx, clipy, clipw, cliph);
        } else if (mode == 2) {
            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int clipw = g.getClipWidth();
            int cliph = g.getClipHeight();
            // Same as mode 1 along y: row y+i shows image row h-1-i.
            for (int i = 0; i < h && y + i < clipy + cliph; i++) {
                if (y + i >= clipy) {
                    g.setClip(x, y + i, w, 1);
                    g.drawImage(img, x, y - h + (i << 1) + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(clipx, clipy, clipw, cliph);
        }
    }

    /**
     * Music stops on every call. The rest runs only on the first call while not paused.
     */
    public final void pause() {
        MusicPlayer.stop();
        if (!paused) {
            paused = true;
            dirty = true;
            // Pausing a running game opens overlay page 12 and moves CheckersGame.state to 3.
            if (CMIDlet.game != null && CheckersGame.state == 1) {
                CMIDlet.game.subState = new MenuScreen(this);
                CMIDlet.game.subState.open((byte) 12);
                CheckersGame.state = 3;
            }
            if (((CMIDlet.menu != null) && (CMIDlet.menu.active)) || ((CMIDlet.game != null) && (CMIDlet.game.subState != null) && (CMIDlet.game.subState.active))) {
                MenuScreen.activeState = 1;
            } else {
                MenuScreen.activeState = 0;
            }
        }
    }

    /**
     * Only clears the flag: music is not restarted here.
     */
    public static void resume() {
        if (paused) {
            paused = false;
        }
    }

    public static void setFont(Graphics g, byte font) {
        g.setFont(fonts[font]);
        fontIndex = font;
    }

    public static int getFontHeight() {
        return fontHeights[fontIndex];
    }

    /**
     * Wraps the text in font 2 within w. time is the display duration in ms.
     */
    public static void showMessage(String message, int w, int time) {
        messageSize = new short[2];
        messageLines = CMIDlet.wrapText(message, (byte) 2, messageSize, w);
        // With -1 no timeout is set (eventTime 0), so the message stays until a key is pressed.
        eventTime = time != -1 ? System.currentTimeMillis() + time : 0;
    }

    public static void clearMessage() {
        messageLines = null;
        messageSize = null;
        eventTime = 0;
    }

    /**
     * Draws h one-pixel rows. Row i gets start + range * i / h per channel, so the last row stops
     * just short of endColor. For example, with h 4 and red going from 0 to 100, the rows are 0,
     * 25, 50 and 75. When h is 0, nothing is drawn.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor) {
        //Convert starting color to RGB values
        int r1 = (startColor >> 16) & 0xff;
        int g1 = (startColor >> 8) & 0xff;
        int b1 = startColor & 0xff;
        //Convert ending color to RGB values
        int r2 = (endColor >> 16) & 0xff;
        int g2 = (endColor >> 8) & 0xff;
        int b2 = endColor & 0xff;

        //Calculate color range
        int rr = r2 - r1;
        int gr = g2 - g1;
        int br = b2 - b1;

        //Iterate through gradient drawing one filled rectangle at a time
        int count = h;
        for (int i = 0; i < count; i++) {
            g.setColor(r1 + ((rr * i) / count), g1 + ((gr * i) / count), b1 + ((br * i) / count));
            g.fillRect(x, y + i, w, 1);
        }
    }
}
