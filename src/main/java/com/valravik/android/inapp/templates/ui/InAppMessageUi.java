/*
 * Builds a dialog with the given title and body and one vertical button per in-app button, in list
 * order. A click only reports its button to the listener. The dialog does not dismiss itself or
 * act on the button, so closing is left to the caller, as PyzeSdk.onInAppButtonClicked does.
 */
package com.valravik.android.inapp.templates.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valravik.android.PyzeSdk;

import java.util.List;

public class InAppMessageUi extends AlertDialog {
    public interface ButtonClickListener {
        void onButtonClicked(PyzeSdk.InAppButton button);
    }

    public InAppMessageUi(Context context, String title, String body, List<PyzeSdk.InAppButton> buttons, final ButtonClickListener listener) {
        super(context);
        setTitle(title);
        setMessage(body);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final PyzeSdk.InAppButton button : buttons) {
            Button view = new Button(context);
            // title is filled by the PushAction constructor from the button's JSON.
            view.setText(button.title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonClicked(button);
                }
            });
            layout.addView(view);
        }
        // The layout becomes the dialog's custom view, which the tests read back to find and click
        // a button.
        setView(layout);
    }
}
