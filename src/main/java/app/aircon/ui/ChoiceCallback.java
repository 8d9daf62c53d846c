package app.aircon.ui;

/** 单选回传接口（showChoice 专用） */
public interface ChoiceCallback { void onSelected(int index); }
