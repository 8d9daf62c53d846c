/*
 * Swaps a card spec with its neighbour in the editor's mSpecs list and re-renders. Mode 0 moves
 * the card up one slot, and any other mode moves it down. Position and spec are captured when the
 * listener is built, so they must still match the list when the click arrives.
 */
package app.launcher;

import android.view.View;

import com.welrerio.launcher.CardEditorActivity;
import perf.CardSpec;

/**
 * 来自 {@code CardEditorActivity} 的回调：把卡片上移或下移一位。
 */
public final class CardMoveClickListener implements View.OnClickListener {
  public final int mode;
  public final CardEditorActivity editor;
  public final int position;
  public final CardSpec spec;

  public CardMoveClickListener(CardEditorActivity activity, int position, CardSpec spec, int mode) {
    this.mode = mode;
    this.editor = activity;
    this.position = position;
    this.spec = spec;
  }

  @Override public final void onClick(View v) {
    switch (mode) {
      case 0: {
        final int p = this.position;
        // The top card (p 0) cannot move up, so the click does nothing.
        if (p > 0) {
          CardEditorActivity b = this.editor;
          CardSpec other = (CardSpec) b.mSpecs.get(p - 1);
          b.mSpecs.set(p - 1, this.spec);
          b.mSpecs.set(this.position, other);
          b.render();
        }
        break;
      }
      default: {
        final int p = this.position;
        CardEditorActivity b = this.editor;
        // Example: with 5 cards, position 4 is last (4 < 4 is false), so nothing moves.
        if (p < b.mSpecs.size() - 1) {
          CardSpec other = (CardSpec) b.mSpecs.get(this.position + 1);
          b.mSpecs.set(this.position + 1, this.spec);
          b.mSpecs.set(this.position, other);
          b.render();
        }
        break;
      }
    }
  }
}
