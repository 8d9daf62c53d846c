package app.launcher;

/**
 * 选项回调：onChoice 收选中的索引。它也能当 picker 的 TaskCallback 用（onItemPicked 转给 onChoice），
 * ButtonClickListener 的默认分支用 onSelected 回传。
 */
public interface AlbumArtListener extends TaskCallback {
    void onChoice(int index);

    void onSelected(int index);

    @Override
    default void onItemPicked(int index) {
        onChoice(index);
    }
}
