/*
 * Starts the two-player game. It builds the shared Appli and a fixed-size frame holding a
 * StagePanel that receives Appli's key manager. It then loads and prepares the images, makes the
 * shared haipai and starts the player and computer loops. Closing the window clears both loop
 * flags and exits the JVM.
 */
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class PuyoApp {
    public static void main(String[] args) {
        Appli app = new Appli();

        JFrame jframe = new JFrame(Appli.MSGTITLE);

        GameThread gameThread = new GameThread();
        CompThread compThread = new CompThread();

        // ウィンドウを閉じる動作を設定。
        jframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // クローズ時のリスナー追加。
        jframe.addWindowListener(new WindowAdapter() {
          // The frame ignores the close button by itself, so this handler is the only shutdown
          // path.
          public void windowClosing(WindowEvent we) {
              // スレッド停止。
              // （ループが終了するようにフラグを変更）
              gameThread.stopThread();
              compThread.stopThread();

              // フレーム非表示
              jframe.setVisible(false);
              // プログラム終了
              System.exit(0);
          }
      });
      
        // フレームのリサイズを不可にします。
        jframe.setResizable(false);
        JPanel gamePanel = new StagePanel();
        app.gamePanel = gamePanel;
        gamePanel.setPreferredSize(new Dimension(Appli.GAME_FIELD_WIDTH,
                Appli.GAME_FIELD_HEIGHT));
        gamePanel.setMinimumSize(new Dimension(Appli.GAME_FIELD_WIDTH,
                Appli.GAME_FIELD_HEIGHT));
        gamePanel.addKeyListener(app.im);
        gamePanel.requestFocus();

        jframe.getContentPane().add(gamePanel);

        app.loadImages(gamePanel);

        jframe.pack();
        jframe.setVisible(true);

        // Runs after setVisible, because Component.createImage returns null until the panel is
        // displayable.
        app.createImages(gamePanel);

        app.makeSharedHaipai();

        gamePanel.repaint();

        // 自動処理スレッドを起動します。
        gameThread.init();
        // Threads start last, after the panel, images and sharedHaipai exist, because every tick
        // repaints through Appli.instance.gamePanel.
        gameThread.startThread();

        compThread.init();
        compThread.startThread();
    }
}
