public class GameReporter {
    PuyoApplet applet;

    public void reportProgress(String value) {
        String str = new String();
        str = value;
        // Appends value to reportList of gameProcess[2].
        applet.gameThread.gameProcess[2].reportList.add(str);
    }
}
