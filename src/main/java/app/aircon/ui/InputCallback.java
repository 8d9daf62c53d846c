package app.aircon.ui;

/** 文本输入回传接口（showInput 专用） */
public interface InputCallback { void onInput(String input); }
