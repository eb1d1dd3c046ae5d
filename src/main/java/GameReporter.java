public class GameReporter {
    PuyoApplet applet;

    public void reportProgress(String value) {
        String str = new String();
        str = value;
        // Appends value to reportList of the applet's game.
        applet.gameThread.gameProcess.reportList.add(str);
    }
}
