/*
 * An AlertDialog built either around a view the caller supplies or around the dialog_prompt layout
 * with a title and two buttons. The second constructor sends confirm and cancel clicks to an
 * OnViewClick listener and passes the dialog along. The buttons never dismiss it themselves; the
 * listener has to.
 */
package com.talnetor.examinationtreasure.common;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnetor.examinationtreasure.wangluo.R;

public class PromptDialog extends AlertDialog {

    public interface OnViewClick {
        void onPositiveClick(View v, PromptDialog dialog);

        void onNegativeClick(View v, PromptDialog dialog);
    }

    public PromptDialog(Context context, View contentView) {
        super(context);
        setView(contentView);
    }

    public PromptDialog(Context context, String title, String positiveText, String negativeText,
                        ViewGroup parent, final OnViewClick listener) {
        super(context);
        // attachToRoot is false, so parent only supplies the layout params and is never added to.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, parent, false);
        setView(view);
        TextView confirm = view.findViewById(R.id._confirm);
        TextView cancel = view.findViewById(R.id._cancel);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        confirm.setText(positiveText);
        cancel.setText(negativeText);
        // The listener is only used inside the click lambdas. A null listener therefore fails on
        // the first click, not during construction.
        confirm.setOnClickListener(v -> listener.onPositiveClick(v, PromptDialog.this));
        cancel.setOnClickListener(v -> listener.onNegativeClick(v, PromptDialog.this));
    }
}
