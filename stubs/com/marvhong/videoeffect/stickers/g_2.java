// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: the text-entry
// dialog (an EditText and a confirm button, built in code).
package com.marvhong.videoeffect.stickers;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class g_2 extends Dialog {
    /** Confirm listener; the default dismisses the dialog. */
    public abstract static class c {
        public void b(g_2 dialog) {
            dialog.dismiss();
        }
    }

    private final EditText edit;
    private c listener;

    public g_2(Context context) {
        super(context);
        edit = new EditText(context);
        edit.setSingleLine();
        edit.setMinEms(10);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> {
            if (listener != null) listener.b(this);
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(edit);
        root.addView(confirm);
        setContentView(root);
    }

    public void g(c listener) {
        this.listener = listener;
    }

    /** The entered text. */
    public String b() {
        return edit.getText().toString();
    }
}
