/*
 * Provides a replay position control: a horizontal scroll bar, a strip of downward-pointing
 * bookmark markers drawn above it, and a button row below showing "position / maximum" with
 * buttons to add, delete and step between bookmarks. Bookmarks are kept in the inner panel's list
 * and are only deactivated on deletion, so every search skips inactive entries. Selecting a
 * bookmark moves the scroll bar to it, and the adjustment listener clears the selection once the
 * value moves elsewhere. Double or shift clicks give up to two bookmarks the roles "1" and "2",
 * which callers read back with IDs that index into the sorted active positions.
 */
package kd.replay;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

import kd.StringDynamicArray;
import kd.balloonhelp.BHButton;
import kd.balloonhelp.BHPanel;

/**
 <b>class: Simple Scrollbar</b> --- 再生用スクロールバー<br>
*/
public class ReplayPanel extends JPanel {
    BookMarkPanel pnlBookMark = new BookMarkPanel();
    JScrollBar scbPosition;
    JPanel pnlBtns = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
    JLabel lblPosition = new JLabel("0");
    BMButton btnAddBM = new BMButton("btnBMAdd.gif", "ブックマークを付ける");
    BMButton btnDelBM = new BMButton("btnBMDel.gif", "ブックマークを消す");
    BMButton btnNextBM = new BMButton("btnBMNext.gif", "次のブックマークに進む");
    BMButton btnPrevBM = new BMButton("btnBMPrev.gif", "前のブックマークに戻る");
    /**
     * Holds the scroll bar's first child component, whose width the painter uses as the arrow
     * width; it stays null when the scroll bar has no children.
     */
    JButton btnPosDec = null;
    BookMarkListener bml = null;
    /**
     * Set only when the scroll bar has no child components; it makes the painter use fixed marker
     * offsets instead of measuring an arrow button.
     */
    boolean isMac = false;
    /**
     * Takes the constructor argument only on the no-children path and otherwise stays true; it is
     * read only when isMac is set.
     */
    boolean scrollArrowsGrouped = true;

    /**
     * The extent is 1, so reachable values run from 0 to max-1; for max 101 the values are 0..100
     * and the label reads "0 / 100".
     */
    public ReplayPanel(int max, boolean scrollArrowsGrouped) {
        scbPosition = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, max);
        setPositionLabel();
        System.out.println("scbPosition.getUI()=" +  scbPosition.getUI().toString());

        setLayout(new GridLayout(3, 1));
        add(pnlBookMark);
        add(scbPosition);
        add(pnlBtns);

        // Indexing the first child throws when the scroll bar has none, and the catch then selects
        // the fixed-offset layout.
        try {
            Component[] cc = scbPosition.getComponents();
            btnPosDec = (JButton)cc[0];
        } catch (ArrayIndexOutOfBoundsException e) {
            isMac = true; // スクロールバーに矢印ボタンが無い場合は Mac とみなす
            this.scrollArrowsGrouped = scrollArrowsGrouped;
        }
        System.out.println("isMac=" + isMac);
        lblPosition.setPreferredSize(new Dimension(80, 24));
        lblPosition.setHorizontalAlignment(SwingConstants.CENTER);
        pnlBtns.add(lblPosition);
        pnlBtns.add(btnAddBM);
        pnlBtns.add(btnDelBM);
        pnlBtns.add(btnPrevBM);
        pnlBtns.add(btnNextBM);

        btnAddBM.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pnlBookMark.addBookMark(scbPosition.getValue(), "", true);
            }
        });
        btnDelBM.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pnlBookMark.deleteBookMark();
            }
        });
        btnNextBM.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pnlBookMark.moveRightNeighborBookMark();
            }
        });
        btnPrevBM.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pnlBookMark.moveLeftNeighborBookMark();
            }
        });
        // setSelectedBookMark moves the value to the selected bookmark's own position, so the
        // event it causes keeps the selection, while any other value clears it.
        scbPosition.addAdjustmentListener(new AdjustmentListener() {
          public void adjustmentValueChanged(AdjustmentEvent e) {
                setPositionLabel();
            if (pnlBookMark.selectedBookMark == null) {
            } else if (pnlBookMark.selectedBookMark.position != e.getValue()) {
                pnlBookMark.setSelectedBookMark(null);
            }
          }
        });
    }
        /**
         * Selects the first active bookmark at exactly this position and moves the scroll bar
         * there; nothing changes if none matches.
         */
        public void activateBookMark(int position) {
            pnlBookMark.activateBookMark(position);
        }
    public void addAdjustmentListener(AdjustmentListener al) {
        scbPosition.addAdjustmentListener(al);
    }
    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void addBookMarkListener(BookMarkListener bml) {
        this.bml = bml;
    }
        public void setPositionLabel() {
                    lblPosition.setText(getPosition() + " / " + getMaximum());
        }
    /**
     * The repaint is needed because the marker layout and grip width are recomputed from the
     * maximum on every paint.
     */
    public void setMaximam(int max) {
        scbPosition.setMaximum(max);
        repaint();
    }
    /**
     * With an extent of 1 the highest reachable value is one below the scroll bar maximum.
     */
    public int getMaximum() {
        return scbPosition.getMaximum() - 1;
    }
    public void setPosition(int pos) {
        scbPosition.setValue(pos);
    }
    public int getPosition() {
        return scbPosition.getValue();
    }
    public boolean isMaximum() {
        System.out.println("getPosition()=" + getPosition());
        System.out.println("getMaximum()=" + getMaximum());
        return getPosition() == getMaximum();
    }
    /**
     * Returns the bookmark with the "2" role after refreshing its ID, or null if no bookmark has
     * that role.
     */
    public BookMark getNextBookMark() {
        return getBookMarkWithSearchingID(pnlBookMark.nextBookMark);
    }
    public BookMark getBaseBookMark() {
        return getBookMarkWithSearchingID(pnlBookMark.baseBookMark);
    }
    /**
     * Sets the ID to the index of the bookmark's position in the sorted active positions, or to -1
     * if no active bookmark is at that position, and returns the same object; for positions added
     * as 10, 40 and 25 the sorted array is [10, 25, 40], so a bookmark at 40 gets ID 2.
     */
    public BookMark getBookMarkWithSearchingID(BookMark bm) {
        int[] ps = pnlBookMark.getBookMarkPositions();
        if (bm != null) {
            int p = bm.getPosition();
            bm.setID(-1);
            for (int i = 0; ps != null && i < ps.length; i++) {
                if (ps[i] == p) {
                    bm.setID(i);
                    return bm;
                }
            }
            return bm;
        } else {
            return bm;
        }
    }
    /**
     * Runs the same search as above without changing the bookmark, and returns -9 both for null
     * and for a position with no active bookmark.
     */
    public int getBookMarkID(BookMark bm) {
        int[] ps = pnlBookMark.getBookMarkPositions();
        if (bm == null) return -9;
        int p = bm.getPosition();
        for (int i = 0; ps != null && i < ps.length; i++) {
            if (ps[i] == p) return i;
        }
        return -9;
    }
    /**
     * Returns -9 when there are no active bookmarks or the index is past the end of the sorted
     * positions.
     */
    public int getBookMarkPosition(int index) {
        int[] ps = pnlBookMark.getBookMarkPositions();
        return (ps == null || index >= ps.length) ? (-9) : ps[index];
    }
    public int[] getBookMarkPositions() {
        return pnlBookMark.getBookMarkPositions();
    }
    /**
     * Gives the active positions as decimal strings in ascending order, and an empty array when
     * there are none.
     */
    public StringDynamicArray getBookMarkPositionsSDA() {
        StringDynamicArray sda = new StringDynamicArray();
        int[] p = pnlBookMark.getBookMarkPositions();
        if(p != null){
            for (int i = 0; i < p.length; i++) {
                sda.add(Integer.toString(p[i]));
            }
        }
        return sda;
    }
    /**
     * Bookmarks loaded this way do not notify the listener, and positions already held by an
     * active bookmark are skipped; parseInt throws on an entry that is not an integer.
     */
    public void addBookMarkPositions(StringDynamicArray bmPosList) {
        int n = bmPosList.size();
        for (int i = 0; i < n; i++) {
            pnlBookMark.addBookMark(Integer.parseInt(bmPosList.get(i)), "", false);
        }
    }

    //=====================================================================
    //
    //  <b>class: Simple Scrollbar</b> --- 再生用スクロールバーの操作パネル ---<br>
    //
    //=====================================================================
    class BookMarkPanel extends BHPanel {
        /**
         * Every bookmark ever added, in insertion order, including deactivated ones.
         */
        Vector bookMarks;
        /**
         * The marker is 16 wide and 18 tall; its sides run down to height 10 (18 - 8) before
         * meeting at the tip.
         */
        int plgBookMarkWidth, plgBookMarkHalfWidth;
        int plgBookMarkHeight, plgBookMarkCornerHeight;
        private int[] polX, polY;
        Polygon plgBookMark;
        BookMark selectedBookMark;
        BookMark baseBookMark;
        BookMark nextBookMark;
        /**
         * Creation counter that gives each new bookmark its CID; deleted bookmarks stay in the
         * list, so a CID is never reused.
         */
        int bookMarkNum;
        Color colorUnselectedBM;
        Color colorSelectedBM;
        Color colorBaseBM;
        Color colorBaseBMFont;
        Color colorBaseBMBack;
        Font fontBookMark;
        /**
         * Scroll bar maximum cached at the last paint; getBmx and hit testing use it, so clicks
         * map against the layout as last drawn.
         */
        int col;
        int bmRange, bmRangeInit;
        int bmRangeX0;
        int gripW, gripHW, gripMinW;
        int bmy;
        Color bgColor;

        public BookMarkPanel() {
            bookMarks = new Vector();
            plgBookMarkWidth = 16;
            plgBookMarkHalfWidth = plgBookMarkWidth / 2;
            plgBookMarkHeight = 18;
            plgBookMarkCornerHeight = plgBookMarkHeight - plgBookMarkHalfWidth;
            // Outline goes top-left, top-right, down the right side, to the tip at (8, 18), and
            // back up to the left side, so the tip marks the position.
            polX = new int[]{0, plgBookMarkWidth, plgBookMarkWidth, plgBookMarkHalfWidth, 0};
            polY = new int[]{0, 0, plgBookMarkCornerHeight, plgBookMarkHeight, plgBookMarkCornerHeight};
            plgBookMark = new Polygon(polX, polY, polX.length);
            selectedBookMark = null;
            baseBookMark = null;
            nextBookMark = null;
            bookMarkNum = 0;
            colorUnselectedBM = new Color(0, 0, 0);
            colorSelectedBM = new Color(0, 0, 240);
            colorBaseBM = new Color(240, 0, 0);
            colorBaseBMFont = new Color(240, 0, 0);
            colorBaseBMBack = new Color(240, 240, 240);
            fontBookMark = new Font("dialog", Font.BOLD, 14);
            bmRangeInit = 0;
            // A negative value means the track has not been measured; the first paint fills it in,
            // and later paints keep those measurements.
            bmRangeX0 = -1;
            gripW = 0;
            gripHW = 0;
            gripMinW = 0;
            bmy = 0;

            // events
            addMouseListener(new MouseAdapter() {
              public void mouseClicked(MouseEvent e) {
                mClicked(e);
              }
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e) {
                    mMoved(e);
                }
            });
        }
    /**
     * Only an active bookmark at the same position blocks the add, so a deleted one there does
     * not.
     */
    public void addBookMark(int position, String caption, boolean fireEvent) {
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMark bm = (BookMark) bookMarks.get(i);
            if (bm.isActive()) {
                if (bm.position == position) return;
            }
        }
        bookMarks.add(new BookMark(position, bookMarkNum, caption));
        System.out.println("addBookMark() position=" + position);
        repaint();
        // The listener receives the counter value before it is incremented, which is the same CID
        // stored in the new bookmark.
        if (fireEvent && bml != null) bml.bookMarkAdded(position, bookMarkNum, caption);
        bookMarkNum++;
    }
    /**
     * The bookmark is deactivated rather than removed; any "1" or "2" role it held is cleared so
     * those references never point at a deleted bookmark.
     */
    public void deleteBookMark() {
        if (selectedBookMark == null) return;

        selectedBookMark.setActive(false);
        repaint();
        if (bml != null) bml.bookMarkDeleted(selectedBookMark.getPosition(), selectedBookMark.getCID(), selectedBookMark.getCaption());
        if (baseBookMark == selectedBookMark) baseBookMark = null;
        if (nextBookMark == selectedBookMark) nextBookMark = null;
        selectedBookMark = null;
    }
    public void moveRightNeighborBookMark() {
        // 次のブックマークを find
        int nextPos = scbPosition.getMaximum();
        int nowPos = (selectedBookMark == null) ? scbPosition.getValue() : selectedBookMark.position;
        BookMark nextBM = null;
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMark bm = (BookMark) bookMarks.get(i);
            if (bm.isActive()) {
                if ((nowPos < bm.position) && (bm.position < nextPos)) {
                    nextBM = bm;
                    nextPos = bm.position;
                }
            }
        }
        if (nextBM != null) setSelectedBookMark(nextBM);
    }
    public void moveLeftNeighborBookMark() {
        // 前のブックマークを find
        int prevPos = scbPosition.getMinimum() - 1;
        int nowPos = (selectedBookMark == null) ? scbPosition.getValue() : selectedBookMark.position;
        BookMark prevBM = null;
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMark bm = (BookMark) bookMarks.get(i);
            if (bm.isActive()) {
                if ((prevPos < bm.position) && (bm.position < nowPos)) {
                    prevBM = bm;
                    prevPos = bm.position;
                }
            }
        }
        if (prevBM != null) setSelectedBookMark(prevBM);
    }
        public void activateBookMark(int position) {
            for (int i = 0; i < bookMarks.size(); i++) {
                BookMark bm = (BookMark) bookMarks.get(i);
                if (bm.isActive() && bm.position == position) {
                    setSelectedBookMark(bm);
                    break;
                }
            }
        }
        /**
         * Returns the active positions in ascending order, distinct because addBookMark rejects
         * duplicates among active bookmarks, and returns null rather than an empty array when none
         * are active.
         */
        public int[] getBookMarkPositions() {
            Vector v = new Vector();
            for (int i = 0; i < bookMarks.size(); i++) {
                BookMark bm = (BookMark) bookMarks.get(i);
                if (bm.isActive()) {
                    v.add(new Integer(bm.getPosition()));
                }
            }
            int n = v.size();
            if (n == 0) return null;

            int[] p = new int[n];
            for (int i = 0; i < n; i++) p[i] = ((Integer)v.get(i)).intValue();
            Arrays.sort(p);
            return p;
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // For non-Mac the track begins after the left arrow and excludes both arrows, taken to
            // have equal width; a 400-pixel panel with 16-pixel arrows gives a start of 16 and a
            // track of 368.
            if (bmRangeX0 < 0) {
                if (isMac) {
                    if (scrollArrowsGrouped) {
                        bmRangeX0 = 7;
                        bmRangeInit = getWidth() - 39;
                    } else {
                        bmRangeX0 = 16;
                        bmRangeInit = getWidth() - 32;
                    }
                    gripMinW = 20;
                } else {
            bmRangeX0 = btnPosDec.getWidth();
            bmRangeInit = getWidth() - bmRangeX0 - bmRangeX0;
                    gripMinW = 9;
                }
                // Places the marker so its tip touches the bottom edge of this panel, just above
                // the scroll bar.
                bmy = getHeight() - plgBookMarkHeight; // plgBookMark の y 座標
            }

            col = scbPosition.getMaximum();
            // Estimates the grip width as the track divided by the maximum, guarded against zero;
            // a track of 368 with maximum 101 gives 3, raised to the minimum of 9, so gripHW is 4
            // and bmRange is 359.
            gripW = (col > 0) ? bmRangeInit / col : 0;
            if (gripW < gripMinW) gripW = gripMinW;
            gripHW = gripW / 2;
            bmRange = bmRangeInit - gripW;

            bgColor = getBackground();
            g.setFont(fontBookMark);
            for (int i = 0; i < bookMarks.size(); i++) {
                BookMark bm = (BookMark) bookMarks.get(i);
                if (bm.isActive()) {
                                int bmx = getBmx(bm.position);
                if (bm == selectedBookMark) g.setColor(colorSelectedBM);
                else g.setColor(colorUnselectedBM);
                                // The polygon is defined at the origin, so the graphics origin is
                                // moved to the marker and moved back afterwards.
                                g.translate(bmx, bmy);
                g.fillPolygon(plgBookMark);
                // The outline in the background colour separates overlapping markers.
                g.setColor(bgColor);
                g.drawPolygon(plgBookMark);
                if (baseBookMark != null) {
                    if (baseBookMark == bm) {
                        // Each role digit is drawn twice, one pixel apart, so the light copy acts
                        // as a shadow behind the red digit.
                        g.setColor(colorBaseBMBack);
                        g.drawString("1", 1, 9);
                        g.setColor(colorBaseBMFont);
                        g.drawString("1", 0, 8);
                    }
                }
                if (nextBookMark != null) {
                    if (nextBookMark == bm) {
                        g.setColor(colorBaseBMBack);
                        g.drawString("2", 1, 9);
                        g.setColor(colorBaseBMFont);
                        g.drawString("2", 0, 8);
                    }
                }
                                g.translate(-bmx, -bmy);
                }
            }
        }
                /**
                 * Maps position linearly so that 0 lands at the left grip centre and col-1 at the
                 * right one, then shifts left by half the marker width so the tip sits on that
                 * centre; with the numbers above, position 50 gives 50*359/100 + 16 + 4 - 8 = 191,
                 * and with fewer than 2 values the marker is centred.
                 */
                private int getBmx(int position) {
                        return (col < 2)
                                ? bmRangeInit / 2 + bmRangeX0 - plgBookMarkHalfWidth
                                : position * bmRange / (col - 1) + bmRangeX0 + gripHW - plgBookMarkHalfWidth;
                }
        /**
         * Passing null clears the selection without moving the scroll bar.
         */
        final void setSelectedBookMark(BookMark bm) {
                selectedBookMark = bm;
            if (selectedBookMark != null) {
                              scbPosition.setValue(selectedBookMark.position);
                      }
            repaint();
        }
        /**
         * Searches from newest to oldest because later bookmarks are painted on top, and shifts
         * the point into the polygon's own coordinates before testing it.
         */
        private BookMark hitBookMark(Point p) {
            for (int i = bookMarks.size() - 1; i > -1; i--) {
                BookMark bm = (BookMark) bookMarks.get(i);
                if (bm.isActive()) {
                    int bmx = getBmx(bm.position);
                    if (plgBookMark.contains(p.x - bmx, p.y - bmy)) {
                        // On a hit, the tooltip is placed at the marker's x and about a third of
                        // the way down the scroll bar.
                        setToolTipLocation(bmx, scbPosition.getY() + (int)(scbPosition.getHeight() * 0.33));
                        return bm;
                    }
                }
            }
            return null;
        }
        /**
         * A plain single click selects the clicked bookmark, or clears the selection when it
         * misses; a double click also delivers a single click first, so the bookmark gets selected
         * as well.
         */
        final void mClicked(MouseEvent e) {
                        BookMark bm = hitBookMark(e.getPoint());
            if (e.getClickCount() < 2 && !e.isShiftDown()) {
                setSelectedBookMark(bm);
            } else {
                // Double or shift clicks toggle roles: with none set, the click sets "1"; clicking
                // "1" when it is alone moves it to "2"; with both set, clicking either clears that
                // role and other bookmarks are ignored; a click that hits nothing leaves both
                // roles as they were.
                if (baseBookMark == null && nextBookMark == null) {
                    baseBookMark = bm;
                } else if (baseBookMark != null && nextBookMark == null) {
                    if (bm == baseBookMark) {
                        nextBookMark = bm;
                        baseBookMark = null;
                    } else {
                        nextBookMark = bm;
                    }
                } else if (baseBookMark == null && nextBookMark != null) {
                    if (bm == nextBookMark) {
                        nextBookMark = null;
                    } else {
                        baseBookMark = bm;
                    }
                } else if (baseBookMark != null && nextBookMark != null) {
                    if (bm == baseBookMark) {
                        baseBookMark = null;
                    } else if (bm == nextBookMark) {
                        nextBookMark = null;
                    }
                }
                repaint();
        System.out.println(">>> baseBookMark=" + (baseBookMark == null ? "null" : "" + baseBookMark.getPosition()));
        System.out.println(">>> nextBookMark=" + (nextBookMark == null ? "null" : "" + nextBookMark.getPosition()));
            }
        }

        /**
         * A null tooltip text removes the tooltip when the pointer is not over a marker.
         */
        final void mMoved(MouseEvent e) {
            BookMark bm = hitBookMark(e.getPoint());
            setToolTipText((bm == null) ? null : "" + bm.position);
        }
    }

    //=====================================================================
    //
    //  <b>class: </b> --- 再生用スクロールバーの操作パネルで使うボタン ---<br>
    //
    //=====================================================================
    class BMButton extends BHButton {
        /**
         * The icon is loaded as a resource named relative to this class, so the image files must
         * sit beside it.
         */
        public BMButton(String iconFile, String text) {
            super(text);
            setIcon(new ImageIcon(getClass().getResource(iconFile)));
            setFocusPainted(false);
        }
    }
    /**
     * CID is fixed at creation, ID is an index into the sorted active positions set only by
     * getBookMarkWithSearchingID (-1 until then), and active becomes false once the bookmark is
     * deleted.
     */
    public class BookMark {
        public int position;
        public int CID;
        public int ID = -1;
        public String caption;
        boolean active = true;

        public BookMark(int position, int CID, String caption) {
            this.position = position;
            this.CID = CID;
            this.caption = caption;
        }
        public int getCID() { return CID; }
        public int getPosition() { return position; }
        public String getCaption() { return caption; }
        public int getID() { return ID; }
        public void setID(int id) { ID = id; }
        public void setActive(boolean active) { this.active = active; }
        public boolean isActive() { return active; }
        public String toString() {
            return "position=" + position + ", CID=" + CID + ", caption=" + caption;
        }
    }

}
