/*
 * Holds the state both players share: the images used for drawing, each player's next and field
 * puyo arrays, the shared haipai sequence and the ojyama counters. Setup follows a fixed order.
 * The constructor allocates the arrays, then loadImages fetches the image resources and waits for
 * them. After that, createImages builds each player's offscreen images from those resources, and
 * drawStage composites them into screenImage whenever it is called. Ojyama moves from an attacker
 * into the opponent's pending slot through addOjyama, then into the confirmed slot through
 * kakuteiOjyama, and removeOjyama takes it away again; all three methods hold one lock on
 * pendOjyama.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Random;

import javax.swing.JPanel;

/**
 * Shared game state for both players. The constructor publishes itself as Appli.instance, which
 * the threads and StagePanel use to reach it, so only one instance should be built.
 */
public class Appli {
    public static Appli instance;
    public JPanel gamePanel = null;

    public static final int GAME_FIELD_WIDTH = 672;
    public static final int GAME_FIELD_HEIGHT = 448;

    public static final int PUYO_FIRST_ROW = 7;

    public static final int PUYO_SWEEP_ROWS = 6;

    public static final String MSGTITLE = "ぷよぷよ２ｃｈ";

    public Image screenImage = null;
    public InputManager im;
    public Image backImage;
    public Image backImageBig;
    public Image[] puyoImages;
    public Image[] yokokuImages;

    public Image[] gameImage;
    public Image[] nextImage;
    public Image[] yokokuImage;
    public Image[] scoreImage; // 得点表示エリア。

    /**
     * The 78 field cells match 13 rows of 6 columns, the grid that the drawing code walks as
     * row*6+column; each next array has 4 slots.
     */
    public DisplaiedPuyo[] next1P;
    public DisplaiedPuyo[] next2P;
    public DisplaiedPuyo[] puyo1P; // フィールディングぷよ
    public DisplaiedPuyo[] puyo2P; // フィールディングぷよ

    /**
     * pendOjyama and kakuteiOjyama are indexed by player, 0 for 1P and 1 for 2P. pendOjyama also
     * serves as the lock for every change to either array.
     */
    public int[] sharedHaipai;
    public int[] pendOjyama;
    public int[] kakuteiOjyama;

    public Appli() {
        Appli.instance = this;

        pendOjyama = new int[2];
        pendOjyama[0] = 0;
        pendOjyama[1] = 0;
        kakuteiOjyama = new int[2];
        kakuteiOjyama[0] = 0;
        kakuteiOjyama[1] = 0;

        gameImage = new Image[2];
        nextImage = new Image[2];
        yokokuImage = new Image[2];
        scoreImage = new Image[2];
        // The keys map onto InputManager's slots in order: the arrows to UP, DOWN, LEFT and RIGHT,
        // Control to RROTATE and Shift to LROTATE. PuyoApp registers this manager as the panel's
        // key listener.
        im = new InputManager(
                KeyEvent.VK_UP,
                KeyEvent.VK_DOWN,
                KeyEvent.VK_LEFT,
                KeyEvent.VK_RIGHT,
                KeyEvent.VK_CONTROL,
                KeyEvent.VK_SHIFT);
        next1P = new DisplaiedPuyo[4];
        next2P = new DisplaiedPuyo[4];
        puyo1P = new DisplaiedPuyo[78];
        puyo2P = new DisplaiedPuyo[78];
        for (int i = 0; i < 4; i++) {
            next1P[i] = new DisplaiedPuyo();
            next2P[i] = new DisplaiedPuyo();
        }
        for (int i = 0; i < 78; i++) {
            puyo1P[i] = new DisplaiedPuyo();
            puyo2P[i] = new DisplaiedPuyo();
        }
    }

    /**
     * Blocks until every image registered with the tracker has finished or failed. If the wait is
     * interrupted, the trace is printed and the method returns with some images possibly still
     * loading.
     */
    public void loadImages(Component comp) {
        // 画像の準備が終わるのを待機するためのオブジェクト。
        MediaTracker mt = new MediaTracker(comp);

        URL url = this.getClass().getResource("back.jpg");
        backImage = comp.getToolkit().getImage(url);
        mt.addImage(backImage, 0);

        url = this.getClass().getResource("back_b.gif");
        backImageBig = comp.getToolkit().getImage(url);
        mt.addImage(backImageBig, 0);

        // Slot 0 holds ojama.gif, and slots 1 to 68 hold four prefixes of 17 frames each (1 + 4*17
        // = 69).
        puyoImages = new Image[69];
        url = this.getClass().getResource("ojama.gif");
        puyoImages[0] = comp.getToolkit().getImage(url);
        mt.addImage(puyoImages[0], 0);

        String[] strs = "aka_,ao_,midori_,ki_".split(",");
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 17; j++) {
                url = this.getClass().getResource(
                        strs[i] + Integer.toString(j) + ".gif"
                );
                // Prefix i with frame j lands at 1 + i*17 + j; for example ao_3.gif (i=1, j=3)
                // goes to slot 21. This is the layout that drawDisplaiedPuyo reads back as 1 +
                // (type-1)*17 + pattern.
                puyoImages[1 + i * 17 + j] = comp.getToolkit().getImage(url);
                mt.addImage(puyoImages[1 + i * 17 + j], 0);
            }
        }
        yokokuImages = new Image[6];
        for (int i = 0; i < 6; i++) {
            url = this.getClass().getResource(
                    "yokoku" + Integer.toString(i) + ".gif"
            );
            yokokuImages[i] = comp.getToolkit().getImage(url);
            mt.addImage(yokokuImages[i], 0);
        }
        try {
            mt.waitForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------
    //  各種イメージを用意します。
    //-----------------------------------------------------------
    public void createImages(Component comp) {
        // Must run after loadImages, because the field and next images are pre-painted with
        // backImageBig and backImage. The component must also be displayable, since
        // Component.createImage returns null otherwise.
        screenImage = comp.createImage(GAME_FIELD_WIDTH, GAME_FIELD_HEIGHT);
        for (int i = 0; i < 2; i++) {
            // The field is 6 columns by 12 rows of 32-pixel cells, 192x384; the next image is 2 by
            // 3 cells tiled with backImage.
            gameImage[i] = comp.createImage(6 * 32, 12 * 32); // フィールド。
            Graphics offG = gameImage[i].getGraphics();
            offG.drawImage(backImageBig, 0, 0, null);

            nextImage[i] = comp.createImage(2 * 32, 3 * 32); // ネクスト。
            offG = nextImage[i].getGraphics();
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 2; j++) {
                    offG.drawImage(backImage, j * 32, k * 32, null);
                }
            }

            scoreImage[i] = comp.createImage(32*4, 32*2);
            clearScoreImage(i);

            yokokuImage[i] = comp.createImage(32*6, 32);
            clearYokokuImage(i);
        }
    }

    //-----------------------------------------------------------
    //  score 画像を初期化します。
    //-----------------------------------------------------------
    public void clearScoreImage(int index) {
        Graphics offG = scoreImage[index].getGraphics();
        offG.setColor(Color.black);
        offG.fillRect(0, 0, 32*4, 32*2);
    }
    
    //-----------------------------------------------------------
    //  yokoku 画像を初期化します。
    //-----------------------------------------------------------
    public void clearYokokuImage(int index) {
        Graphics offG = yokokuImage[index].getGraphics();
        offG.setColor(Color.gray);
        offG.fillRect(0, 0, 32*6, 32);
    }

    //-----------------------------------------------------------
    //  ゲームステージの外側を描画します。
    //-----------------------------------------------------------
    public void drawStage() {
        // Rebuilds the whole screen on each call. Gray bands cover 0-256 and 416-672 around a
        // white centre strip. The 1P field goes at x 32 and the 2P field at x 448, each with its
        // yokoku strip in the 32-pixel band above it.
        Graphics offG = screenImage.getGraphics();

        offG.setColor(Color.white);
        offG.fillRect(0, 0, GAME_FIELD_WIDTH, GAME_FIELD_HEIGHT);
        offG.setColor(Color.gray);
        offG.fillRect(0, 0, 256, GAME_FIELD_HEIGHT);
        offG.fillRect(416, 0, 256, GAME_FIELD_HEIGHT);
        offG.drawImage(gameImage[0], 32, 32, null);
        offG.drawImage(gameImage[1], 448, 32, null);
        offG.drawImage(nextImage[0], 264, 64, null);
        offG.drawImage(nextImage[1], 344, 64, null);
        offG.drawImage(scoreImage[0], 266, 192, null);
        offG.drawImage(scoreImage[1], 266, 256, null);
        offG.drawImage(yokokuImage[0], 32, 0, null);
        offG.drawImage(yokokuImage[1], 448, 0, null);
    }

    //-----------------------------------------------------------
    //  二人で共有する配牌を作ります。
    //-----------------------------------------------------------
    public void makeSharedHaipai() {
        sharedHaipai = new int[256];
        for (int i = 0; i < sharedHaipai.length; i++) {
            sharedHaipai[i] = 0;
        }
        makeHaipai(sharedHaipai);
    }

    /**
     * Fills the array with 1, 2, 3, 4 repeating, then makes as many random swaps as the array is
     * long. Swaps keep the counts, so a 256-entry array always ends with 64 of each value. Each
     * call uses a fresh unseeded Random.
     */
    public static void makeHaipai(int[] haipai) {
        Random rnd = new Random();
        for (int i = 0; i < haipai.length; i++) {
            haipai[i] = (i % 4) + 1;
        }
        for (int i = 0; i < haipai.length; i++) {
            int r1 = rnd.nextInt(haipai.length);
            int r2 = rnd.nextInt(haipai.length);
            int tmp = haipai[r2];
            haipai[r2] = haipai[r1];
            haipai[r1] = tmp;
        }
    }

    //-----------------------------------------------------------
    //  相手へのおじゃまを追加します。
    //  
    //  parameters:
    //    int index: 追加元プレイヤー (0=1P, 1=2P)
    //    int count: 追加するおじゃまの数。
    //-----------------------------------------------------------
    public void addOjyama(int index, int count) {
        // Because all three ojyama methods synchronize on pendOjyama, an add, a confirmation and a
        // removal never interleave, and each sees the others' writes.
        synchronized (pendOjyama) {
            int aite = (index == 0) ? 1 : 0;

            // The attacker's own confirmed ojyama is offset first, then its pending ojyama, and
            // only what is left reaches the opponent. Example: kakutei 3, pend 2, count 7; kakutei
            // becomes -4, so count is 4 and kakutei is 0; pend becomes -2, so count is 2 and pend
            // is 0; the opponent's pend grows by 2.
            if (kakuteiOjyama[index] > 0) {
                kakuteiOjyama[index] -= count;
                if (kakuteiOjyama[index] < 0) {
                    count = -kakuteiOjyama[index];
                    kakuteiOjyama[index] = 0;
                } else {
                    count = 0; // すべて相殺された。
                }
            }
            if (pendOjyama[index] > 0) {
                pendOjyama[index] -= count;
                if (pendOjyama[index] < 0) {
                    count = -pendOjyama[index];
                    pendOjyama[index] = 0;
                } else {
                    count = 0; // すべて相殺された。
                }
            }
            // If the attacker has nothing to offset, the whole count goes to the opponent
            // unchanged.
            pendOjyama[aite] += count;
        }
    }

    //-----------------------------------------------------------
    //  おじゃまを確定します。
    //-----------------------------------------------------------
    public void kakuteiOjyama(int index) {
        synchronized (pendOjyama) {
            int aite = (index == 0) ? 1 : 0;

            // Moves the opponent's pending count into the opponent's confirmed count. Any later
            // addOjyama by that opponent then offsets against kakutei first.
            kakuteiOjyama[aite] += pendOjyama[aite];
            pendOjyama[aite] = 0;
        }
    }

    //-----------------------------------------------------------
    //   おじゃまを削除します。
    //
    //   parameters:
    //     int     index: 削除するプレイヤー(0=1P, 1=2P)
    //     int     count: 削除するおじゃまの数
    //-----------------------------------------------------------
    public void removeOjyama(int index, int count) {
        synchronized (pendOjyama) {
            // Only this player's confirmed count changes; pending counts stay as they are.
            kakuteiOjyama[index] -= count;
        }
    }
}
