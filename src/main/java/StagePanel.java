/*
 * Paints Appli.instance's stage: once screenImage exists, each paint rebuilds it with drawStage
 * and copies it onto the panel.
 */
import java.awt.Graphics;

import javax.swing.JPanel;

class StagePanel extends JPanel {
    public StagePanel() {
        // フォーカスが得られるようにしておきます。
        setFocusable(true);
    }
    public void paint(Graphics g) {
        super.paint(g);
        if (Appli.instance.screenImage != null) {
            Appli.instance.drawStage();
            g.drawImage(Appli.instance.screenImage, 0, 0, this);
        }
    }
}
