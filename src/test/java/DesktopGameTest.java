/*
 * Checks the desktop game in two ways. One test builds the window with Game.start, hand-ticks a
 * GameThread until the first pair shows in the 1P display array, and moves it with a left key. The
 * other runs this class's main in a child JVM, which starts PuyoApp and then closes its window. It
 * expects the child to exit with code 0 after printing "stop is called" twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DesktopGameTest {
    @Test
    public void pairSpawnsAndMovesByKey() {
        Appli app = Game.start();
        assertEquals(Appli.MSGTITLE, Game.frame.getTitle());
        assertEquals(new Dimension(672, 448), Game.panel.getSize());
        GameThread thread = new GameThread();
        thread.init();
        // Six ticks are what the test expects to bring the first pair into view.
        for (int i = 0; i < 6; i++) {
            thread.timeTick();
        }
        // The pivot shows in row 1 of column 2, its partner above it.
        assertEquals(app.sharedHaipai[0], app.puyo1P[6 + 2].type);
        assertEquals(app.sharedHaipai[1], app.puyo1P[2].type);
        assertEquals(app.sharedHaipai[2], app.next1P[2].type);

        Game.panel.dispatchEvent(new KeyEvent(Game.panel, KeyEvent.KEY_PRESSED, 0, 0,
                KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
        thread.timeTick();
        assertEquals(0, app.puyo1P[6 + 2].type);
        assertEquals(app.sharedHaipai[0], app.puyo1P[6 + 1].type);
    }

    /** Run in a child JVM: starts the game, then closes its window as a user would. */
    public static void main(String[] args) throws Exception {
        PuyoApp.main(args);
        Thread.sleep(1000);
        Frame frame = Frame.getFrames()[0];
        // The closing event is dispatched on the event thread, and invokeAndWait returns once it
        // has been handled.
        EventQueue.invokeAndWait(() -> frame.dispatchEvent(
                new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    public void closingTheWindowEndsTheProcess() throws Exception {
        Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "DesktopGameTest")
                .redirectErrorStream(true).start();
        boolean ended = proc.waitFor(30, TimeUnit.SECONDS);
        String out = ended ? new String(proc.getInputStream().readAllBytes()) : "";
        proc.destroyForcibly();
        assertTrue(ended);
        assertEquals(0, proc.exitValue());
        // The -1 limit keeps trailing empty pieces, so pieces minus one counts every occurrence,
        // even one at the very end of the output.
        assertEquals(2, out.split("stop is called", -1).length - 1);
    }
}
