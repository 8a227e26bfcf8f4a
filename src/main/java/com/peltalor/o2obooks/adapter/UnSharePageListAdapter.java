/*
 * Lists existing page shares (MstSharePage) with each destination and a date localized to the
 * device locale, plus a selection checkbox per row. A tap stores the checkbox state on the item
 * through setSelected, and bind sets the checkbox from that stored flag, so selections survive row
 * recycling. Callers collect the chosen shares by reading the flags on the list returned by
 * getUnshareList.
 */
package com.peltalor.o2obooks.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.MstSharePage;
import com.peltalor.o2obooks.utility.Utility;

import java.util.List;
import java.util.Locale;

public class UnSharePageListAdapter extends RecyclerView.Adapter<UnSharePageListAdapter.ViewHolder> {
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtShareUser;
        public TextView txtShareDate;
        public RelativeLayout LayoutEmail;
        public CheckBox EmailSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            txtShareUser = (TextView) itemView.findViewById(R.id.unshare_user);
            txtShareDate = (TextView) itemView.findViewById(R.id.unshare_desc);
            LayoutEmail = (RelativeLayout) itemView.findViewById(R.id.layout_email);
            EmailSelect = (CheckBox) itemView.findViewById(R.id.CheckEmail);

        }
    }

    List<MstSharePage> mShareItems;
    /**
     * Taken from the context's configuration once at construction and reused for every row's date.
     */
    Locale mLocale;

    public UnSharePageListAdapter(Context context, List<MstSharePage> itemData) {
        mShareItems = itemData;
        mLocale = context.getResources().getConfiguration().locale;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.unshare_listitem, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {

        final MstSharePage mShare = mShareItems.get(i);
        viewHolder.txtShareUser.setText(mShare.getShareDest());
        // Share dates pass through Utility.localizeTime with the stored locale before display.
        String mDate = Utility.localizeTime(mShare.getShareDate(), mLocale);
        viewHolder.txtShareDate.setText(mDate);

        // Storing the item as the tag lets the click handler find the MstSharePage bound to the
        // tapped checkbox.
        viewHolder.EmailSelect.setTag(mShareItems.get(i));
        // A recycled row shows this item's selection, not the previous one's.
        viewHolder.EmailSelect.setChecked(mShare.isSelected());
        viewHolder.EmailSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                MstSharePage UnShare = (MstSharePage) cb.getTag();
                // The tagged item and index i refer to the same object unless the list changed
                // after binding; both receive the checkbox's new state.
                UnShare.setSelected(cb.isChecked());
                mShareItems.get(i).setSelected(cb.isChecked());

            }
        });

    }

    @Override
    public int getItemCount() {
        return mShareItems.size();
    }

    /**
     * Hands back the adapter's own list so the caller can read the selection flags set by the
     * checkboxes.
     */
    public List<MstSharePage> getUnshareList() {
        return mShareItems;
    }


}
