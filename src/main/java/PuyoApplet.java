/*
 * Builds the applet's screen and wires its parts together. init allocates both players' next-piece
 * and field buffers and shares one InputManager across every key-taking component. It then lays
 * out the game panel, chat input and chat log beside a user panel, sets back-references, and
 * prepares images before each part's own init. start and stop delegate to GameThread.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;

import javax.swing.JApplet;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

// ルート コンポーネント
public class PuyoApplet extends JApplet {
    GamePanel gamePanel;
    GameThread gameThread;
    InputManager im;

    public DisplaiedPuyo next1P[];
    public DisplaiedPuyo next2P[];
    public DisplaiedPuyo puyo1P[];
    public DisplaiedPuyo puyo2P[];


	/** ゲーム領域全体の幅 */
	public static final int GAME_FIELD_WIDTH = 672;
	/** ゲーム領域全体の高さ */
	public static final int GAME_FIELD_HEIGHT = 448;
    
    /** 1プレイヤーの落ち物領域の先頭行 */
	public static final int PUYO_FIRST_ROW = 7;
    /** 溜まれる落ち物数 */
    public static final int PUYO_SWEEP_ROWS = 6;


	/**
	 * ゲームの初期化を行う init メソッドをオーバーライドします。
	 */
    public void init() {
		
		// 次の落ち物バッファの確保
        next1P = new DisplaiedPuyo[4];
        next2P = new DisplaiedPuyo[4];
        // Each field holds 13 * 6 = 78 cells; the loops below fill every slot of all four arrays,
        // so no entry is null after init.
        puyo1P = new DisplaiedPuyo[13 * PUYO_SWEEP_ROWS];	// 1プレイヤーの落ち物領域
        puyo2P = new DisplaiedPuyo[13 * PUYO_SWEEP_ROWS];
		for (int i = 0; i < 4; ++i) {
			next1P[i] = new DisplaiedPuyo();
			next2P[i] = new DisplaiedPuyo();
		}
		for (int i = 0; i < (13 * PUYO_SWEEP_ROWS); ++i) {
			puyo1P[i] = new DisplaiedPuyo();
			puyo2P[i] = new DisplaiedPuyo();
		}
		// 入力ハンドラの作成
		im = new InputManager(KeyEvent.VK_UP, KeyEvent.VK_DOWN, 
							KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
							KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT);
		// The same listener is also added to the game panel, text field and text pane, so keys
		// arrive whichever of them has focus.
		addKeyListener(im);

		// GamePanel の作成
		gamePanel = new GamePanel();
        gamePanel.setPreferredSize(new Dimension(GAME_FIELD_WIDTH, GAME_FIELD_HEIGHT));
        gamePanel.setMinimumSize(new Dimension(GAME_FIELD_WIDTH, GAME_FIELD_HEIGHT));
		gamePanel.addKeyListener(im);
		gamePanel.im = im;
		
		// GameThread の作成
		gameThread = new GameThread();
		gameThread.im = im;

        
		GridBagLayout layout = new GridBagLayout();
        getContentPane().setLayout(layout);
        // One constraints object is reused for every component, and fields that are not reset
        // carry over, so the fill and weighty set for the chat log also apply to the user panel.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        layout.setConstraints(gamePanel, gbc);
        getContentPane().add(gamePanel);
        
        // チャットウインドウ（スクロール）
		JTextField textInput = new JTextField(); // 上は入力用テキストフィールド
		textInput.addKeyListener(im);
		textInput.requestFocus();
        JTextPane pane = new JTextPane();
        JScrollPane scroll = new JScrollPane(pane);
		pane.addKeyListener(im);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        layout.setConstraints(textInput, gbc);
        getContentPane().add(textInput);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        // Only the chat log row gets vertical weight, so it takes any spare height while the game
        // panel and input rows keep their sizes.
        gbc.weighty = 1.0;
        layout.setConstraints(scroll, gbc);
        getContentPane().add(scroll);	// 下はスクロールするテキストエリア

        UserPanel userPanel = new UserPanel();
        // With weightx 1.0 set only here, the user panel column takes all spare width; gridheight
        // 3 makes it span the left column's three rows.
        gbc.weightx = 1.0;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.fill = GridBagConstraints.BOTH;
        layout.setConstraints(userPanel, gbc);
        getContentPane().add(userPanel);
        
		
		// サブコンポーネントとの循環参照設定
		gameThread.applet = this;
		// 共有状態の準備（PuyoApp.main と同じ）
		Appli app = new Appli();
		app.gamePanel = gamePanel;
		app.loadImages(this);
		app.createImages(this);
		app.makeSharedHaipai();
        gameThread.init();	// 個々のサブコンポーネントの初期化
		gamePanel.applet = this;
        gamePanel.init();
		userPanel.applet = this;
        userPanel.init();
        
	}

	/**
	 * ゲームの再開を行う start メソッドをオーバーライドします。
	 */
	public void start() {
		gameThread.startThread();
	}

	/**
	 * ゲームのクリーンアップ処理を行う stop メソッドをオーバーライドします。
	 */
	public void stop() {
		gameThread.stopThread();
	}

}
