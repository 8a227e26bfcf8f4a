/*
 * A token input field for email addresses, built on TokenCompleteTextView. Each token is drawn
 * from the email_token layout showing its address. Typed text the library turns into a token goes
 * through defaultObject, which gives bare names a fixed domain.
 */
package com.peltalor.o2obooks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.object.ObjTokenEmail;
import com.tokenautocomplete.TokenCompleteTextView;

public class EmailCompletionView extends TokenCompleteTextView<ObjTokenEmail> {

    public EmailCompletionView(Context context) {
        super(context);
    }

    public EmailCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(ObjTokenEmail person) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with the parent only for layout parameters and not attached, so
        // the library decides where the token view goes.
        LinearLayout view = (LinearLayout)l.inflate(R.layout.email_token, (ViewGroup)EmailCompletionView.this.getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(person.getEmail());
        return view;
    }

    @Override
    protected ObjTokenEmail defaultObject(String completionText) {
        // Treat text without '@' as a user name and append a default domain
        int index = completionText.indexOf('@');
        if (index == -1) {
            return new ObjTokenEmail(completionText.replace(" ", "") + "@example.com");
        } else {
            return new ObjTokenEmail(completionText);
        }
    }
}
