/*
 * Plain TextView form of the ITranslation interface: text is set on the UI thread, no sound markup
 * is offered, and its type 0 matches neither QUESTION nor ANSWER.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.TextView;

public class CardViewText implements ITranslation {

    private TextView cardText;
    private Activity app;

    public CardViewText(int res, Activity app) {
        this.app = app;
        cardText = (TextView) app.findViewById(res);
        cardText.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public void loadData(final String data) {
        // Posting to the UI thread lets loadData be called from any thread.
        app.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                cardText.setText(data);
            }
        });
    }

    public String getSoundStr(Uri idSound) {
        return null;
    }

    public TextView getCardViewText() {
        return cardText;
    }

    public int getType() {
        return 0;
    }
}
