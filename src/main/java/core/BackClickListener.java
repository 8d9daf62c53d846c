/*
 * Click listener that uses kind to decide whether target is a tire card to forward to, or an
 * Activity to finish.
 */
package core;

import android.app.Activity;
import android.view.View;

import com.welrerio.launcher.ui.TireCardView;

/** 点击监听，kind 7：关掉页面（返回键）；kind 8：胎压卡片被点，交给卡片的 OnTireClickListener。 */
public final class BackClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public BackClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            // For kind 8, target must be a TireCardView; a card with no listener ignores the
            // click.
            case 8: {
                TireCardView card = (TireCardView) target;
                if (card.listener != null) card.listener.onTireClick(card);
                return;
            }
            // Every kind other than 8, including 7, casts target to Activity, which throws if it
            // is anything else.
            default:
                ((Activity) target).finish();
        }
    }
}
