/*
 * Plays the second player with random input. init binds a GameProcess for player 1 to
 * Appli.instance's 2P arrays and gives it a dummy InputManager. Each loop iteration toggles one
 * random action in that manager, runs one game tick and repaints the shared panel. The loop runs
 * on a separate Thread that wraps this object, so init must be called before startThread, and
 * Appli.instance.gamePanel must already be set.
 */
import java.util.Random;

public class CompThread extends Thread {
    public Thread th = null;

    volatile boolean threadFlag = true;

    GameProcess gameProcess;

    public void startThread() {
        System.out.println("start is called");
        // The CompThread object itself is never started; run executes on th, and the null check
        // stops repeated calls from starting a second loop.
        if (th == null) {
            th = new Thread(this);
            th.start();
        }
    }
    
    public void stopThread() {
        System.out.println("stop is called");
        if (th != null) {
            // The loop only notices the cleared flag after its current tick and sleep have
            // finished.
            threadFlag = false;
        }
    }

    public void init() {
        gameProcess = new GameProcess(1);
        gameProcess.init();
        gameProcess.nextPuyo = Appli.instance.next2P;
        gameProcess.fieldPuyo = Appli.instance.puyo2P;

        // ダミーのInputManager.
        gameProcess.im = new InputManager(0, 0, 0, 0, 0, 0);
    }

    public void run() {
        try {
            Thread.currentThread().setPriority(
                    Thread.currentThread().getPriority()+1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean[] input = new boolean[5];

        for (int i = 0; i < 5; i++) {
            input[i] = false; // 非入力
        }

        while (threadFlag) {
            Random rnd = new Random();

            // r1 is 0 to 4, and DOWN + r1 covers DOWN through LROTATE, so UP is never pressed. Each
            // pick toggles that action between pressed and released.
            int r1 = rnd.nextInt(5);
            if (input[r1]) {
                input[r1] = false; // 非入力状態に変更。
                gameProcess.im.keyReleased(InputManager.DOWN + r1);
            } else {
                input[r1] = true; // 入力状態に変更。
                gameProcess.im.keyPressed(InputManager.DOWN + r1);
            }

            // Aims for a 40 ms period: a 15 ms tick leaves 25 ms of sleep, and a tick longer than
            // 40 ms sleeps 0.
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
