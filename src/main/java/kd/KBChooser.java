/*
 * Modal dialog showing a group tree built from the given names, an empty scrollable list beside
 * it, and OK and Cancel buttons, under a message label framed by a rounded box. Tree clicks and
 * selection changes both call actionGroupTreeClicked. OK, Cancel and closing the window each call
 * their own action method, and each of these here only hides the dialog. setTitle always prefixes
 * the system name. FukidashiBorder paints the rounded box around the message label.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class KBChooser extends JDialog {

    GroupTree gTree = new GroupTree();
    JScrollPane jspList = new JScrollPane();
    JButton btnOK = new JButton("OK");
    JButton btnCancel = new JButton("やめる");
    JPanel pnlList;

    JLabel lblMassage = new JLabel();
    JLabel lblList = new JLabel();
    Font fontCaption = KDUtil.getFontForCaption();
    Font fontItem = KDUtil.getFontForItem();
    Font fontButton = KDUtil.getFontForButton();
    ClientCore clientCore;

    String PS = "\t";

    /**
     * Needs a ClientCore that supplies the owner frame; the tree starts with its root selected.
     */
    public KBChooser(final ClientCore clientCore, String[] groups) {
        super(clientCore.getFrame());
        this.clientCore = clientCore;
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        //------------------------
        //レイアウトを作る
        //------------------------
        final int margin = 4;
        JPanel cp
                = (JPanel) getContentPane();
        JPanel pnlGTree = new JPanel(new BorderLayout(margin, margin));
        FPanel pnlItems = new FPanel(margin, margin, margin, margin, new BorderLayout(margin, margin));
        FPanel pnlBtns = new FPanel(margin, margin, margin, margin, new FlowLayout(FlowLayout.RIGHT));
        pnlList = new JPanel(new BorderLayout(margin, margin));
        JLabel lblGTree = new JLabel("グループ名");

        Dimension d = new Dimension(96, 32); //ボタンサイズ
        btnOK.setPreferredSize(d);
        btnCancel.setPreferredSize(d);

        pnlGTree.add(lblGTree, BorderLayout.NORTH);
        pnlGTree.add(gTree, BorderLayout.CENTER);

        pnlList.add(lblList, BorderLayout.NORTH);
        pnlList.add(jspList, BorderLayout.CENTER);

        gTree.setPreferredSize(new Dimension(300, 300));
        jspList.setPreferredSize(new Dimension(200, 300));

        pnlItems.add(pnlGTree, BorderLayout.CENTER);
        pnlItems.add(pnlList, BorderLayout.EAST);
        pnlBtns.add(btnOK);
        pnlBtns.add(btnCancel);

        cp.setLayout(new BorderLayout(margin * 2, margin * 2));
        cp.add(lblMassage, BorderLayout.NORTH);
        cp.add(pnlItems, BorderLayout.CENTER);
        cp.add(pnlBtns, BorderLayout.SOUTH);

        btnOK.addActionListener((ActionEvent e) -> {
            actionOK();
        });
        btnCancel.addActionListener((ActionEvent e) -> {
            actionCancel();
        });
        // A click and the selection change it causes both call actionGroupTreeClicked, so one
        // click can run it twice.
        gTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                actionGroupTreeClicked();
            }
        });
        gTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                actionGroupTreeClicked();
            }
        });

        gTree.addGroups(groups);
        gTree.setRootSelected();

        gTree.setFont(fontItem);
        jspList.setFont(fontItem);

        btnOK.setFont(fontButton);
        btnCancel.setFont(fontButton);
        lblGTree.setFont(fontCaption);
        lblList.setFont(fontCaption);
        lblMassage.setFont(fontCaption);

        //--------------------
        //吹き出しボーダーを描く
        //-------------------
        cp.getBackground();
        Color fukidashiColor = Color.white;
        lblMassage.setOpaque(true);
        lblMassage.setBackground(fukidashiColor);
        lblMassage.setHorizontalAlignment(SwingConstants.CENTER);

        // The arguments set the inner margin to 8, top 16, left 16, bottom 8 and right 16, which
        // gives insets of 24, 24, 16 and 24 (top, left, bottom, right).
        lblMassage.setBorder(new FukidashiBorder(8, 16, 16, 8, 16, fukidashiColor));

        pack();
        setModal(true);
        KDUtil.center(this);
    }

    public void setTitle(String title) {
        super.setTitle(KDS.SystemName + " - " + title);
    }

    /**
     * Does nothing here; it runs on every tree click and every selection change.
     */
    public void actionGroupTreeClicked() {

    }

    public void actionOK() {
        setVisible(false);
    }

    public void actionCancel() {
        setVisible(false);
    }

    public void actionWindowClose() {
        setVisible(false);
    }

    /**
     * The base handling runs first, then actionWindowClose; with HIDE_ON_CLOSE the dialog has
     * already been hidden by that point.
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            actionWindowClose();
        }
    }
    //---------------------------------------------
    //Border を利用して吹き出しを描く
    //----------------------------
    class FukidashiBorder implements Border {

        //既定のマージンは 8px
        int iMargin = 8;
        /**
         * iMargin is padding added on every side and also sets the corner rounding; the other four
         * margins are the outer gaps between the label edge and the box outline.
         */
        int lMargin = 8;
        int rMargin = 8;
        int tMargin = 8;
        int bMargin = 8;
        Color fukidashiColor = Color.white;
        Color containerColor = Color.blue;

        public FukidashiBorder(int im, int tm, int lm, int bm, int rm, Color fukidashiColor) {
            iMargin = im;
            lMargin = lm;
            rMargin = rm;
            tMargin = tm;
            bMargin = bm;
            this.fukidashiColor = fukidashiColor;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            // Read at every paint so that the area outside the box matches the parent's current
            // background.
            containerColor = c.getParent().getBackground();

            int tm = tMargin + iMargin;
            int bm = bMargin + iMargin;
            int lm = lMargin + iMargin;
            int rm = rMargin + iMargin;

            // Paints only the four inset strips (top, bottom, left, right) and leaves the label's
            // text area untouched. With h = 60 and the insets above, the top strip is 24 high, the
            // bottom strip starts at y 44, and the side strips cover y 24 to 44.
            int sh = h - tm - bm;
            paintFukidashi(g, new Rectangle(x, y, w, tm), x, y, w, h);
            paintFukidashi(g, new Rectangle(x, h - bm, w, bm), x, y, w, h);
            paintFukidashi(g, new Rectangle(x, tm, lm, sh), x, y, w, h);
            paintFukidashi(g, new Rectangle(w - rm, tm, rm, sh), x, y, w, h);
        }

        public void paintFukidashi(Graphics og, Rectangle clip, int x, int y, int w, int h) {
            Graphics g = og.create(); //clip書き換えだから
            g.setClip(clip);
            g.setColor(containerColor); //ベースはcontainer's color で塗りつぶして
            g.fillRect(x, y, w, h);

            int fx = 1;
            int fy = 1;
            // Each strip redraws the whole box and the clip keeps only its own part: with w = 300
            // the outline starts at x 16, is 267 wide and has corner arcs of 16.
            int fw = w - lMargin - rMargin - 1;
            int fh = h - tMargin - bMargin - 1;
            int fm = iMargin * 2;

            g.setColor(fukidashiColor);
            g.fillRoundRect(lMargin, tMargin, fw, fh, fm, fm);
            g.setColor(Color.black);
            g.drawRoundRect(lMargin, tMargin, fw, fh, fm, fm);

            g.dispose();

        }

        public Insets getBorderInsets(Component c) {
            // Each outer margin plus the inner margin, so the label text sits inside the box.
            return new Insets(tMargin + iMargin, lMargin + iMargin, bMargin + iMargin, rMargin + iMargin);
        }

        public boolean isBorderOpaque() {
            return false;
        }
    }
}
