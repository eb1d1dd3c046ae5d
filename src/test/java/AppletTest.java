/*
 * Drives a PuyoApplet the way a browser host would. Proxies stand in for its stub and context, and
 * the applet is added to a frame, packed, initialized, shown and started, after which its own game
 * thread runs. The test polls which columns of the 1P field hold a puyo, presses left on the game
 * panel and waits for the pair to move from column 2 to column 1. It then passes a report through
 * GameReporter into the 1P process's reportList, stops the applet and expects its thread to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.junit.Test;

/** Plays the applet host's part: a stub and context, a shown frame, init, start and stop. */
public class AppletTest {
    /**
     * Answers getAppletContext with a further proxy, getImage by loading the URL through the
     * default Toolkit, isActive with true, and every other method with null.
     */
    static Object host(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAppletContext":
                        return host(AppletContext.class);
                    case "getImage":
                        return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                    case "isActive":
                        return true;
                    default:
                        return null;
                    }
                });
    }

    /** Bit c is set when column c of the 1P field shows a puyo. */
    static int columns(PuyoApplet applet) {
        int bits = 0;
        for (int i = 0; i < applet.puyo1P.length; i++) {
            if (applet.puyo1P[i].type != 0) {
                // The field is stored in rows of six, so i % 6 is the column; index 8, for
                // example, sets bit 1 << 2.
                bits |= 1 << (i % 6);
            }
        }
        return bits;
    }

    static void waitFor(PuyoApplet applet, int bits) throws Exception {
        // Polls at most 300 times, 10 ms apart, then asserts so that a timeout reports both the
        // expected and the seen bits.
        for (int i = 0; i < 300 && columns(applet) != bits; i++) {
            Thread.sleep(10);
        }
        assertEquals(bits, columns(applet));
    }

    @Test
    public void appletPlaysThe1PGameAndTakesReports() throws Exception {
        PuyoApplet applet = new PuyoApplet();
        applet.setStub((AppletStub) host(AppletStub.class));
        JFrame frame = new JFrame();
        frame.add(applet);
        // Displayable for init's createImages, shown once laid out.
        frame.pack();
        applet.init();
        frame.setSize(900, 700);
        frame.setVisible(true);
        applet.start();
        waitFor(applet, 1 << 2);
        applet.gamePanel.dispatchEvent(new KeyEvent(applet.gamePanel, KeyEvent.KEY_PRESSED, 0, 0,
                KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
        waitFor(applet, 1 << 1);

        GameReporter reporter = new GameReporter();
        reporter.applet = applet;
        reporter.reportProgress("42");
        ArrayList list = applet.gameThread.gameProcess.reportList;
        assertEquals("42", list.get(list.size() - 1));

        applet.stop();
        applet.gameThread.th.join(1000);
        assertFalse(applet.gameThread.th.isAlive());
        frame.dispose();
    }
}
