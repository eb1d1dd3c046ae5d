public class GameReporter {
    PuyoApplet applet;

    public void reportProgress(String value) {
        // Appends value to reportList of the applet's game.
        applet.gameThread.gameProcess.reportList.add(value);
    }
}
