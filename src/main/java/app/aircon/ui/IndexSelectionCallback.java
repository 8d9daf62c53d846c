package app.aircon.ui;

/** 索引/开关状态回传接口（SelectionClickListener 使用） */
public interface IndexSelectionCallback { void onIndexChanged(int index, boolean checked); }
