/*
 * Names the navigation bar button faces and maps each one to a highlighted and a normal drawable.
 * Only CONFIRM and SEND have their own images. Every other constant, including EDIT, MENU and
 * SEARCH, falls back to the back images.
 */
package fm.qingting.kadai.qtradio.view.navigation;

import fm.qingting.zaojiaozimu.qtradio.R;

public enum NaviFaceType {
    BACK, EDIT, MENU, DOWNLOAD, SEARCH, ADD, CONFIRM, SEND;
    public int getHighlightRes() {
        int drawableId = R.drawable.navi_back_s;
        switch (this) {
            case CONFIRM:
                drawableId = R.drawable.navi_confirm_s;
                break;
            case SEND:
                // As the last case, SEND needs no break to avoid falling through.
                drawableId = R.drawable.navi_send_s;
        }
        return drawableId;
    }

    public int getNormalRes() {
        int normalId = R.drawable.navi_back;
        switch (this) {
            case CONFIRM:
                normalId = R.drawable.navi_confirm;
                break;
            case SEND:
                normalId = R.drawable.navi_send;
        }
        return normalId;
    }

}
