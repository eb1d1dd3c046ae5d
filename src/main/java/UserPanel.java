/*
 * Stacks a white panel vertically: a waiting-list label with a scrolling list, a 10-pixel gap,
 * then a members label with its own list.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

// ユーザー情報描画
class UserPanel extends JPanel {
	public Applet applet;
	
	public void init() {
		setBackground(Color.white);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		 // そのゲームでの順番待ちリスト
		JLabel label = new JLabel("順番待ち");
		add(label);
        String data[] = {"one","two", "three", "four"};
		JList list = new JList(data);
        JScrollPane scroll = new JScrollPane(list);
        add(scroll);
		 // 入室中の全ユーザー
        add(Box.createRigidArea(new Dimension(0, 10)));	// 空白高さ１０
		label = new JLabel("入室者");
		add(label);
        // The second list reuses the same data array, so both lists show the same four strings.
        list = new JList(data);
        scroll = new JScrollPane(list);
        add(scroll);
	}
    
}
