/*
 * Callback that BackClickListener kind 8 invokes with the tapped tire card.
 */
package core;

import com.welrerio.launcher.ui.TireCardView;

/** 胎压卡片被点。 */
public interface OnTireClickListener {
    void onTireClick(TireCardView card);
}
