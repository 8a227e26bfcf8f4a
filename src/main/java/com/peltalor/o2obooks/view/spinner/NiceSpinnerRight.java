package com.peltalor.o2obooks.view.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.peltalor.o2obooks.object.ObjSpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Right-aligned spinner: shows the selected item's name and, when tapped, a list of the names.
 * Only a choice from that list reaches the OnItemSelectedListener, reported with an AdapterView
 * carrying this spinner's id and the position in the attached list; setSelectedIndex is silent.
 */
public class NiceSpinnerRight extends TextView {

    private final ListPopupWindow mPopup;
    private List<ObjSpinnerItem> mItems = new ArrayList<ObjSpinnerItem>();
    private AdapterView.OnItemSelectedListener mListener;
    private boolean mTouchEnable = true;

    public NiceSpinnerRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mPopup = new ListPopupWindow(context);
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPopup.dismiss();
                setSelectedIndex(position);
                if (mListener != null) {
                    parent.setId(getId());
                    mListener.onItemSelected(parent, view, position, id);
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTouchEnable && !mItems.isEmpty()) {
                    mPopup.show();
                }
            }
        });
    }

    /** Shows items by name and selects the first, without telling the listener. */
    public void attachDataSource(List<ObjSpinnerItem> items) {
        mItems = items;
        List<String> names = new ArrayList<String>();
        for (ObjSpinnerItem item : items) {
            names.add(item.getItemName());
        }
        mPopup.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
        if (!items.isEmpty()) {
            setSelectedIndex(0);
        }
    }

    public void setSelectedIndex(int index) {
        setText(mItems.get(index).getItemName());
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }

    /** false stops taps from opening the list. */
    public void SetTouchEnable(boolean enable) {
        mTouchEnable = enable;
    }
}
