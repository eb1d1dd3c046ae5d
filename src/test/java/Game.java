import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

/**
 * Builds the shared state and the window as PuyoApp.main does, but starts no thread: tests tick the
 * processes themselves.
 */
class Game {
    static JFrame frame;
    static StagePanel panel;

    static Appli start() {
        if (frame != null) {
            frame.dispose();
        }
        Appli app = new Appli();
        frame = new JFrame(Appli.MSGTITLE);
        panel = new StagePanel();
        app.gamePanel = panel;
        panel.setPreferredSize(new Dimension(Appli.GAME_FIELD_WIDTH, Appli.GAME_FIELD_HEIGHT));
        panel.addKeyListener(app.im);
        frame.getContentPane().add(panel);
        app.loadImages(panel);
        frame.pack();
        frame.setVisible(true);
        app.createImages(panel);
        app.makeSharedHaipai();
        return app;
    }

    /** The 1P process as GameThread.init binds it. */
    static GameProcess player1() {
        GameThread thread = new GameThread();
        thread.init();
        return thread.gameProcess;
    }

    /** Puts a puyo of type at a visible row (0 top, 11 bottom) and column. */
    static void put(GameProcess p, int row, int col, int type) {
        int index = (7 + row) * 8 + col + 1;
        p.puyoGrid[index] = new PuyoObj(type);
        p.puyoGrid[index].gridIndex = index;
    }

    static PuyoObj at(GameProcess p, int row, int col) {
        return p.puyoGrid[(7 + row) * 8 + col + 1];
    }

    static void tickUntil(GameProcess p, BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            p.timeTick();
        }
        assertTrue(done.getAsBoolean());
    }

    static void tickUntilMode(GameProcess p, String mode) {
        tickUntil(p, () -> p.moveMode.equals(mode));
    }
}
