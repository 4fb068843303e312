/*
 * Modal picker in which the user browses folders with a JFileChooser limited to directories and
 * then picks one image from a thumbnail preview of that folder, optionally giving it a name. Each
 * folder change stops the running loader thread and starts a new AddPVImages thread, which fills
 * the PVIView and drives the progress bar. Clicking a thumbnail records its path and name. Static
 * fields carry the last bounds and folder across instances, and hide() saves them. After the modal
 * dialog closes, callers read getSelectedFileName and getSelectedName; an empty file name means it
 * was cancelled or nothing was picked.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ImageFileDialog extends JDialog implements ActionListener, PropertyChangeListener {

    /**
     * The chooser only navigates folders: its own buttons are hidden, and the accessory panel
     * holds the preview from which the image is chosen.
     */
    JFileChooser chooser;
    JButton btnOK = new JButton(new OKAction(this));
    JButton btnCancel = new JButton(new CancelAction(this));

    //新規登録画像の名前を受け付けるテキストフィールド
    JTextField txtName = new JTextField();
    PVIView pviv = new PVIView();

    static String ST_NowLoadiing = " 読み込み中...  ";
    static String ST_Complete = " 読み込み完了 ";
    static String ST_Wait = " 　　　　　　 "; //読み込み待ちのときは空白で幅を確保する
    JLabel lblName = new JLabel("画像の名前");
    JLabel lblProgress = new JLabel(ST_Wait);
    JProgressBar prbProgress = new JProgressBar();
    /**
     * Most recently started loader; a finishing thread compares itself with this to tell whether
     * it is still the current one.
     */
    AddPVImages apvi;

    //ImageFileDialogの前回のBounds情報
    static Rectangle dialogBounds = null;
    //最後に表示されたフォルダ
    static File lastSelectedFolder = new File("~");

    /**
     * Absolute path of the picked image, or empty when nothing is selected; cleared on every
     * folder change and every preview reset.
     */
    private String selectedFileName = "";

    //オプションとして画像の名前の入力欄を表示できる。
    //入力欄が不要なときにはfalseにする。
    boolean showImageNameInput = true;

    public ImageFileDialog(boolean showImageNameInput) {
        //モーダルダイアログ
        setModal(true);

        setTitle("登録するイメージファイルの選択");
        this.showImageNameInput = showImageNameInput;

        System.out.println("ImageFileDialog() lastSelectedFolder=" + lastSelectedFolder);

        //次に画像を選択するときに、
        //ファイルセレクタのフォルダが前回の続きから
        //始まるようにする。
        chooser = new JFileChooser(lastSelectedFolder);
        // Reads back the directory the chooser actually opened in, so the first preview and the
        // next dialog start from that directory.
        lastSelectedFolder = chooser.getCurrentDirectory();

        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setControlButtonsAreShown(false);

        FPanel pnlControl = new FPanel(0, 0, 0, 0, new BorderLayout());
        FPanel pnlPreview = new FPanel(0, 16, 0, 0, new BorderLayout());
        FPanel pnlBtns = new FPanel(0, 0, 0, 0, new FlowLayout(FlowLayout.RIGHT));

        //読み込みの進み具合を表示するためのパネル。
        JPanel pnlStatus = new JPanel(new BorderLayout(2, 0));

        lblProgress.setBorder(BorderFactory.createLoweredBevelBorder());
        prbProgress.setBorder(BorderFactory.createLoweredBevelBorder());
        prbProgress.setStringPainted(true);

        pnlStatus.add(lblProgress, BorderLayout.WEST);
        pnlStatus.add(prbProgress, BorderLayout.CENTER);

        // OK and Cancel sit inside the chooser at its bottom, taking the place of the chooser's
        // own hidden control buttons.
        chooser.add(pnlBtns, BorderLayout.SOUTH);
        pnlControl.add(pnlStatus, BorderLayout.SOUTH);
        pnlControl.add(chooser, BorderLayout.CENTER);
        pnlBtns.add(btnOK);
        pnlBtns.add(btnCancel);

        pnlPreview.add(new JLabel(" プレビュー"), BorderLayout.NORTH);
        pnlPreview.add(pviv, BorderLayout.CENTER);

        pviv.setPreferredSize(new Dimension(400, 240));
        // Fills the preview for the starting folder before the dialog is shown; later folders
        // arrive through propertyChange.
        setPVIView(lastSelectedFolder);

        //プレビューパネルのイメージラベルがクリックされたら、
        //そのファイルを選択する。
        pviv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                JLabel lbl = (JLabel) ae.getSource();
                // The clicked label's name becomes the selected file path, and its text goes into
                // the name field.
                setSelectedFileName(lbl.getName(), lbl.getText());
            }
        });
        chooser.setAccessory(pnlPreview);
        chooser.addActionListener(this);
        chooser.addPropertyChangeListener(this);

        getContentPane().add(pnlControl, BorderLayout.CENTER);
        customizeChooser(chooser);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                cancelAction();
            }
        });
        //大きさを変えたら、次回のために位置とサイズを記憶する。
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // dialogBounds is static, so the size saved here is reused by the next dialog of
                // this class.
                dialogBounds.setBounds(e.getComponent().getBounds());
            }
        });

        // An x below zero marks bounds that were never placed: on first use (-1, -1, pvWidth*8 by
        // pvHeight*5) the dialog is centred, and afterwards it reopens where hide() left it.
        if (dialogBounds == null) {
            //位置もサイズも設定されていなければ、中央にそのサイズを設定する。
            dialogBounds = new Rectangle(-1, -1, PVIView.pvWidth * 8, PVIView.pvHeight * 5);
        }

        setSize(dialogBounds.getSize());
        if (dialogBounds.getX() < 0) {
            KDUtil.center(this);
        } else {
            setBounds(dialogBounds);
        }

    }

    public String getSelectedFileName() {
        return selectedFileName;
    }

    public String getSelectedName() {
        return txtName.getText();
    }

    /**
     * Shared by preview clicks, cancel and the view reset; passing two empty strings clears the
     * selection.
     */
    final void setSelectedFileName(String fileName, String name) {
        selectedFileName = fileName;
        txtName.setText(name);
    }

    public void hide() {
        // Stops the loader first so it does not keep adding thumbnails to a hidden dialog; because
        // it is still the current loader, it clears the preview once its loop ends.
        stopAddingThumbnails();
        //位置を記憶する。
        dialogBounds.setLocation(getX(), getY());
        //次回のために最後のフォルダを記憶する。
        lastSelectedFolder = chooser.getCurrentDirectory();
        super.hide();
    }

    void cancelAction() {
        // Clears the selection before hiding so callers see an empty file name as a cancel; OK
        // only hides, so it keeps the selection.
        setSelectedFileName("", "");
        hide();
    }

    static class OKAction extends AbstractAction {

        private final ImageFileDialog dialog;

        OKAction(ImageFileDialog dialog) {
            this.dialog = dialog;
            putValue(Action.NAME, "OK");
        }

        public void actionPerformed(ActionEvent e) {
            // Hides without touching the selection, so the last clicked thumbnail stays as the
            // result.
            dialog.hide();

        }
    }

    static class CancelAction extends AbstractAction {

        private final ImageFileDialog dialog;

        CancelAction(ImageFileDialog dialog) {
            this.dialog = dialog;
            putValue(Action.NAME, "やめる");
        }

        public void actionPerformed(ActionEvent e) {
            dialog.cancelAction();
        }
    }

    //ファイルタイプ欄を画像の名前の入力欄に置き換え、ファイル名欄を取り除く
    void customizeChooser(Container panel) {
        // Walks the chooser's component tree depth first. The array is a snapshot, so removing
        // components during the loop does not shift the indices being read. Matching is by exact
        // label text, so nothing changes unless the labels read exactly these strings.
        Component[] c = panel.getComponents();

        for (int i = panel.getComponentCount() - 1; i >= 0; --i) {
            if (c[i] instanceof Container) {
                customizeChooser((Container) c[i]);
            }
            if (c[i] instanceof JLabel) {
                JLabel lbl = (JLabel) c[i];
                String text = lbl.getText();
                if (text != null && text.equals("ファイルタイプ:")) {
                    Component cc = lbl.getLabelFor();
                    txtName.setFont(cc.getFont());
                    lblName.setFont(lbl.getFont());
                    // When no name input is wanted, the type field is still removed and nothing
                    // takes its place.
                    if (showImageNameInput) {
                        cc.getParent().add(txtName);
                        lbl.getParent().add(lblName);
                    }
                    cc.getParent().remove(cc);
                    lbl.getParent().remove(lbl);
                }
                if (text != null && text.equals("ファイル名:")) {
                    Component cc = lbl.getLabelFor();
                    cc.getParent().remove(cc);
                    lbl.getParent().remove(lbl);
                }
            }
        }
    }

    void stopAddingThumbnails() {
        if (apvi != null) {
            apvi.stopAdding();
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        System.out.println("propertyChange " + evt);
        System.out.println("   PropertyName=[" + evt.getPropertyName() + "]");
        //フォルダが変わったらプレビューを作り直す
        if (evt.getPropertyName().equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
            System.out.println("DIRECTORY_CHANGED >" + evt.getNewValue());
            System.out.println("DIRECTORY_CHANGED = " + JFileChooser.DIRECTORY_CHANGED_PROPERTY);
            // The old loader is told to stop before the view is rebuilt; otherwise it would keep
            // adding thumbnails from the previous folder.
            stopAddingThumbnails();
            setPVIView((File) evt.getNewValue());
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // Any action fired by the chooser just hides the dialog and leaves the current selection
        // as it is.
        setVisible(false);
    }

    /**
     * These are compared with the lower-cased file name, so .JPG and .Png match too.
     */
    String[] extensions = {".jpeg", ".jpg", ".gif", ".png"};

    private void clearPVIView() {
        pviv.removeAllPVImages();
        pviv.repaint();
        prbProgress.setString("");
        prbProgress.setValue(0);
        lblProgress.setText(ST_Wait);
        setSelectedFileName("", "");

    }

    /**
     * Clears the view, then collects the matching images of f into two parallel lists (path and
     * name at the same index) and hands them to a new loader thread. Returns early, leaving apvi
     * unchanged, when f yields no file list, is empty or holds no matching file.
     */
    private void setPVIView(File f) {
        System.out.println("setPVIView(" + f.getAbsolutePath() + ")");

        clearPVIView();
        File[] files = f.listFiles();
        //ディレクトリでなければ、または空なら何もしない
        if (files == null || files.length == 0) {
            return;
        }
        //----------------------------------
        //条件に合うファイル名のリスト
        //----------------------------------
        StringDynamicArray fileNames = new StringDynamicArray(20);
        StringDynamicArray names = new StringDynamicArray(20);
        for (int i = 0; i < files.length; i++) {
            //拡張子が条件を満たすものだけをリストする
            for (int j = 0; j < extensions.length; j++) {
                if (files[i].getName().toLowerCase().endsWith(extensions[j])) {
                    System.out.println(files[i].getAbsolutePath());
                    fileNames.add(files[i].getAbsolutePath());
                    names.add(files[i].getName());
                    // Stops at the first matching extension so each file is listed only once.
                    break;
                }
            }//for j
        }//for i

        //対象のファイルがなければ何もしない
        if (fileNames.size() == 0) {
            return;
        }
        //プレビューパネルへのイメージの追加はスレッドで行い、
        //プログレスを表示する。
        apvi = new AddPVImages(this, fileNames, names);
        apvi.start();

        setSelectedFileName("", "");
        System.out.println("---");
    }//setPVIView

    /**
     * Loader thread that adds one thumbnail per file and updates the progress bar after each; it
     * ends between files once stopAdding has been called.
     */
    static class AddPVImages extends Thread {

        StringDynamicArray fileNames;
        StringDynamicArray names;
        /**
         * Written by the caller of stopAdding and read by the loop in run(); volatile makes the
         * change visible to the loop.
         */
        volatile boolean continueAdding;
        private final ImageFileDialog dialog;

        public AddPVImages(ImageFileDialog dialog, StringDynamicArray fileNames, StringDynamicArray names) {
            this.dialog = dialog;
            continueAdding = true;
            this.fileNames = fileNames;
            this.names = names;
        }

        public void run() {
            dialog.lblProgress.setText(ST_NowLoadiing);
            // Pins the label at its current laid-out size so that changing its text does not shift
            // the progress bar.
            dialog.lblProgress.setPreferredSize(dialog.lblProgress.getSize());
            dialog.prbProgress.setMaximum(fileNames.size());
            for (int i = 0; i < fileNames.size() && continueAdding; i++) {
                dialog.pviv.addPVImage(fileNames.get(i), names.get(i));
                dialog.prbProgress.setValue(i + 1);
                // Integer percentage of files done: with 3 files it shows 33%, 66%, then 100%.
                dialog.prbProgress.setString(((i + 1) * 100 / fileNames.size()) + "%");
                dialog.pviv.arrangePVFs();
            }
            dialog.lblProgress.setText(ST_Complete);
            // A stopped loader clears the view only if it is still the current one. After a folder
            // change apvi points to the newer loader, so the new view is left alone.
            if (!continueAdding && dialog.apvi == this) {
                dialog.clearPVIView();
            }
        }

        public void stopAdding() {
            continueAdding = false;
        }
    }//AddPVImages

}// public class ImageFileDialog extends JDialog implements ActionListener
