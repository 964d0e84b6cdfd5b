/**
 * The other phone of a network test, in a JVM of its own: it hosts a game, then either plays its
 * first move and prints the board once the answer has slid in, or quits from the in-game menu.
 */
public final class RemotePhone {

    public static void main(String[] args) throws Exception {
        Phone.toMenu(true, "Link-Port: " + args[0] + "\n");
        Phone.choose(2);
        Phone.choose(12);
        Phone.waitFor("the game", new Phone.Check() {
            public boolean done() {
                return CMIDlet.screenState == 2;
            }
        });
        if (args[1].equals("quit")) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.choose(11);
            System.out.println("page " + CMIDlet.menu.page);
        } else {
            Phone.playBestMove();
            Phone.waitFor("the answer", new Phone.Check() {
                public boolean done() {
                    return !CheckersGame.localTurn;
                }
            });
            Phone.waitForTurn();
            System.out.println("board " + new String(CheckersGame.board, 0, 64, "ISO-8859-1").hashCode());
        }
        Phone.stop();
        System.exit(0);
    }
}
