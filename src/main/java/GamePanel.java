/*
 * Double-buffered renderer for both players' fields and next pieces, drawn from the arrays on
 * applet. init must run first: it fixes the next-slot coordinates and loads every sprite through
 * applet.getImage, waiting on a MediaTracker. The first paint creates the offscreen buffers. Every
 * paint then redraws the backgrounds, draws the visible puyos into each player's buffers, grays
 * the yokoku strips and composites everything into offImage, which is copied to the screen in one
 * draw.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.JPanel;

public class GamePanel extends JPanel {
    PuyoApplet applet;
    InputManager im;

    Image backImage;
    Image backImageBig;
    Image[] puyoImages;
    Image[] yokokuImages;

    private Font font_ = new Font("TimesRoman", Font.BOLD, 20);

    private int[] nextX1P, nextX2P, nextY1P, nextY2P; // ネクスト。

    Image offImage = null;
    Graphics offG;
    Image[] offImageGame;
    Graphics[] offGGame;
    Image[] offImageNext;
    Graphics[] offGNext;
    Image[] offImageYokoku;
    Graphics[] offGYokoku;

    /**
     * Goes straight to paint, because the offscreen frame already covers the whole panel.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        // 時間がかかるので１回しか実行しないようにします。
        if (offImage == null) {
            // Component.createImage returns null until the panel is displayable, which is the case
            // by the time paint is called.
            offImage = createImage(PuyoApplet.GAME_FIELD_WIDTH, PuyoApplet.GAME_FIELD_HEIGHT);
            offG = offImage.getGraphics();
            offImageGame = new Image[2];
            offImageNext = new Image[2];
            offImageYokoku = new Image[2];
            offGGame = new Graphics[2];
            offGNext = new Graphics[2];
            offGYokoku = new Graphics[2];

            for (int i = 0; i < 2; i++) {
                // フィールド
                offImageGame[i] = createImage(6 * 32, 12 * 32);
                offGGame[i] = offImageGame[i].getGraphics();
                // ネクスト
                offImageNext[i] = createImage(2 * 32, 3 * 32);
                offGNext[i] = offImageNext[i].getGraphics();
                // 予告
                offImageYokoku[i] = createImage(6 * 32, 1 * 32);
                offGYokoku[i] = offImageYokoku[i].getGraphics();
            }
        }

        // フィールドの背景描画
        offGGame[0].drawImage(backImageBig, 0, 0, null);
        offGGame[1].drawImage(backImageBig, 0, 0, null);
        // ネクストの背景描画
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                offGNext[0].drawImage(backImage, 0 + j * 32, 0 + i * 32, null);
                offGNext[1].drawImage(backImage, 0 + j * 32, 0 + i * 32, null);
            }
        }

        offG.setColor(Color.white);
        offG.fillRect(0, 0, PuyoApplet.GAME_FIELD_WIDTH, PuyoApplet.GAME_FIELD_HEIGHT);
        offG.setColor(Color.gray);
        offG.fillRect(0, 0, 256, PuyoApplet.GAME_FIELD_HEIGHT);
        offG.fillRect(416, 0, 256, PuyoApplet.GAME_FIELD_HEIGHT);

        // ネクスト(1P)
        for (int i = 0; i < 4; i++) {
            // A slot is drawn only if its type is non-zero and visible is set; each slot has its
            // own fixed position, set in init.
            if (applet.next1P[i].type != 0 && applet.next1P[i].visible) {
                drawDisplaiedPuyo(offGNext[0], nextX1P[i], nextY1P[i], applet
                        .next1P[i]);
            }
        }
        // フィールド(1P)
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 13; j++) {
                // Field cell (column i, row j) is index j*6+i and is drawn at y (j-1)*32, so row 0
                // lands at -32 and is clipped out. For example, index 8 is column 2, row 1, drawn
                // at (64, 0).
                if (applet.puyo1P[j * 6 + i].type != 0
                        && applet.puyo1P[j * 6 + i].visible) {
                    drawDisplaiedPuyo(offGGame[0], i * 32, (j - 1) * 32,
                            applet.puyo1P[j * 6 + i]);
                }
            }
        }

        // ネクスト(2P)
        for (int i = 0; i < 4; i++) {
            if (applet.next2P[i].type != 0 && applet.next2P[i].visible) {
                drawDisplaiedPuyo(offGNext[1], nextX2P[i], nextY2P[i], applet
                        .next2P[i]);
            }
        }
        // フィールド(2P)
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 13; j++) {
                if (applet.puyo2P[j * 6 + i].type != 0
                        && applet.puyo2P[j * 6 + i].visible) {
                    drawDisplaiedPuyo(offGGame[1], i * 32, (j - 1) * 32,
                            applet.puyo2P[j * 6 + i]);
                }
            }
        }

        // 予告
        for (int i = 0; i < 2; i++) {
            offGYokoku[i].setColor(Color.gray);
            offGYokoku[i].fillRect(0, 0, 6 * 32, 1 * 32);
        }

        // ステージに描画
        offG.drawImage(offImageGame[0], 32, 32, null);
        offG.drawImage(offImageGame[1], 448, 32, null);
        offG.drawImage(offImageNext[0], 264, 64, null);
        offG.drawImage(offImageNext[1], 344, 64, null);
        offG.drawImage(offImageYokoku[0], 32, 0, null);
        offG.drawImage(offImageYokoku[1], 448, 0, null);

        g.drawImage(offImage, 0, 0, this);
    }

    //-----------------------------------------------------------
    //  ぷよぷよ（ネクストぷよかフィールドぷよ）を描画します。
    //
    // 引数：
    //   Graphics      offG   : 描画先イメージ。
    //   int           ox, oy : 描画先オフセット。
    //   DisplaiedPuyo obj    : 描画するぷよ（種類 0:おじゃまぷよ 1:赤ぷよ...）
    //-----------------------------------------------------------
    void drawDisplaiedPuyo(Graphics offG, int ox, int oy,
            DisplaiedPuyo obj)  {
        // おじゃまぷよの描画。
        if (obj.type== 0) {
            offG.drawImage(puyoImages[obj.type], ox + obj.offsetX, oy
                    + obj.offsetY, null);
        }
        // 通常ぷよの描画。
        if (obj.height == 0) {
            // The sprite index is 1 + (type-1)*17 + pattern, following the load order in init; for
            // example, type 3 with pattern 5 gives 40. When height is 0, the sprite is drawn at
            // natural size, shifted by offsetX and offsetY.
            offG.drawImage(puyoImages[0 + 1 + (obj.type - 1) * 17 + obj.pattern],
                    ox + obj.offsetX, oy + obj.offsetY, null);
        } else {
            // A non-zero height draws the sprite scaled inside its 32-pixel cell, inset by width
            // at left and right and by height at top and bottom. For example, width 4 and height 8
            // give a 24x16 image at (ox+4, oy+8). offsetX and offsetY are not applied here.
            offG.drawImage(puyoImages[0 + 1 + (obj.type - 1) * 17 + obj.pattern],
                    ox + obj.width, oy + obj.height, 32 - obj.width * 2, 32
                            - obj.height * 2, null);
        }
    }

    //-----------------------------------------------------------
    //  ゲームパネル内で使用する画像やデータを初期化します。
    //-----------------------------------------------------------
    public void init() {
        // Must run before the first paint, which reads these coordinates and images. applet must
        // already be set, because the images come from applet.getImage.
        nextX1P = new int[4];
        nextY1P = new int[4];
        nextX2P = new int[4];
        nextY2P = new int[4];

        // ネクストに表示するぷよの座標をあらかじめ保持しておきます。
        nextX1P[0] = 8;
        nextX1P[1] = 8;
        nextX1P[2] = 48;
        nextX1P[3] = 48;
        nextY1P[0] = 48;
        nextY1P[1] = 16;
        nextY1P[2] = 64;
        nextY1P[3] = 32;
        // The 2P next slots mirror 1P's. Slots 2 and 3 sit at x -16, so only the right half of
        // those 32-pixel sprites falls inside the 64-pixel next buffer.
        nextX2P[0] = 24;
        nextX2P[1] = 24;
        nextX2P[2] = -16;
        nextX2P[3] = -16;
        nextY2P[0] = 48;
        nextY2P[1] = 16;
        nextY2P[2] = 64;
        nextY2P[3] = 32;
        
        // 画像の準備が終わるのを待機するためのオブジェクト。
        MediaTracker mt = new MediaTracker(this);

        URL url = getClass().getResource("back.jpg");
        backImage = applet.getImage(url);
        mt.addImage(backImage, 0);

        url = getClass().getResource("back_b.gif");
        backImageBig = applet.getImage(url);
        mt.addImage(backImageBig, 0);

        puyoImages = new Image[69];
        url = getClass().getResource("ojama.gif");
        puyoImages[0] = applet.getImage(url);
        mt.addImage(puyoImages[0], 0);

        // Uses the same slot layout as Appli.loadImages: ojama.gif at 0, then 17 frames for each
        // of the four prefixes.
        String[] strs = "aka_,ao_,midori_,ki_".split(",");
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 17; j++) {
                url = this.getClass().getResource(
                        strs[i] + Integer.toString(j) + ".gif"
                );
                puyoImages[1 + i * 17 + j] = applet.getImage(url);
                mt.addImage(puyoImages[1 + i * 17 + j], 0);
            }
        }
        yokokuImages = new Image[6];
        for (int i = 0; i < 6; i++) {
            url = this.getClass().getResource(
                    "yokoku" + Integer.toString(i) + ".gif"
            );
            yokokuImages[i] = applet.getImage(url);
            mt.addImage(yokokuImages[i], 0);
        }
        try {
            // If the wait is interrupted, it prints and returns, so some images may still be
            // loading when paint starts.
            mt.waitForAll();
        } catch (Exception e) {
            System.out.println("ERROR!!");
        }
    }

}
