/*
 * Two callbacks, each given the bookmark's position, id and caption.
 */
package kd.replay;

/**
 * ReplayPanelのブックマークの追加・削除を受け取るリスナ
 */
public interface BookMarkListener {
    public void bookMarkAdded(int position, int id, String caption);
    public void bookMarkDeleted(int position, int id, String caption);
}
