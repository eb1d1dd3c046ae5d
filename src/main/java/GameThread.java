/**
 * Drives player 0's GameProcess in a loop paced to about 40 ms per tick. The loop runs on a Thread
 * that startThread creates around this object, and stopThread clears a volatile flag that the loop
 * checks once per iteration. init must run first. When applet is set, it binds the process to the
 * applet's 1P arrays and im; otherwise it uses Appli.instance's 1P arrays and keyboard manager.
 * Each tick advances the game and repaints Appli.instance.gamePanel, so that panel must exist in
 * either case.
 */
public class GameThread extends Thread {
    public Thread th = null;

    volatile boolean threadFlag = true;

    GameProcess gameProcess;

    PuyoApplet applet;
    InputManager im;

    public void startThread() {
        System.out.println("start is called");
        if (th == null) {
            th = new Thread(this);
            th.start();
        }
    }
    
    public void stopThread() {
        System.out.println("stop is called");
        if (th != null) {
            threadFlag = false;
        }
    }

    public void init() {
        gameProcess = new GameProcess(0);
        gameProcess.init();
        // The applet hands its own arrays and InputManager.
        if (applet != null) {
            gameProcess.nextPuyo = applet.next1P;
            gameProcess.fieldPuyo = applet.puyo1P;
            gameProcess.im = im;
            return;
        }
        gameProcess.nextPuyo = Appli.instance.next1P;
        gameProcess.fieldPuyo = Appli.instance.puyo1P;
        gameProcess.im = Appli.instance.im;
    }

    public void run() {
        try {
            Thread.currentThread().setPriority(
                    Thread.currentThread().getPriority()+1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        while (threadFlag) {
            long sleepTime = 40L;

            long startTime = System.currentTimeMillis();

            timeTick();

            long elapsedTime = System.currentTimeMillis() - startTime;

            if (elapsedTime > sleepTime) {
                sleepTime = 0;            
            } else {
                sleepTime -= elapsedTime;
            }

            try {
                Thread.sleep(sleepTime);
            } catch(Exception e) {
            }
        }
    }

    void timeTick() {
        gameProcess.timeTick();
        Appli.instance.gamePanel.repaint();
    }
}
