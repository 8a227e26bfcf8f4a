/*
 * Lists share recipients by email, each row showing an action icon chosen by the item's state:
 * delete for "SHARE_SELECT", a check for "SHARE_SUCCESS" and a cancel mark for "SHARE_FAILED".
 * Tapping the icon removes the recipient only while it is still "SHARE_SELECT". Removal edits the
 * list in place and then installs a new adapter over the same list on the recycler selected by
 * mStateView. getShareList returns that list, so callers see every removal.
 */
package com.peltalor.o2obooks.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.ReadBookActivity;
import com.peltalor.o2obooks.fragment.childFragment.PrivateBookFragment;
import com.peltalor.o2obooks.object.ObjShare;

import java.util.List;

public class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.ViewHolder> {
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtShareUser;
        public ImageView imgAction;

        public ViewHolder(View itemView) {
            super(itemView);
            txtShareUser = (TextView) itemView.findViewById(R.id.share_user);
            imgAction = (ImageView) itemView.findViewById(R.id.btn_action);
        }
    }

    /**
     * Kept as passed in, not copied, so removals here change the caller's list.
     */
    List<ObjShare> mShareItems;
    Context mContext;
    /**
     * "VIEW_BOOK" or "VIEW_PAGE" selects which recycler is rebuilt after a removal; any other
     * value removes the item without rebuilding a view.
     */
    String mStateView;

    public ShareListAdapter(Context context, List<ObjShare> itemData, String State) {
        mShareItems = itemData;
        mContext = context;
        mStateView = State;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.share_listitem, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {

        // The index is captured at bind time, and the click handler removes exactly this index.
        final int Position = i;
        final ObjShare mShare = mShareItems.get(Position);

        viewHolder.txtShareUser.setText(mShare.getEmail());
        // Any state other than the three listed leaves the image view as it already is.
        switch (mShare.getState()) {
            case "SHARE_SELECT":
                viewHolder.imgAction.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_delete_white_24dp));
                break;
            case "SHARE_SUCCESS":
                viewHolder.imgAction.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
                break;
            case "SHARE_FAILED":
                viewHolder.imgAction.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_cancel_black_24dp));
                break;
            default:
                break;
        }

        viewHolder.imgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rows still in "SHARE_SELECT" can be removed; the success and failure icons
                // only display a result.
                if (mShare.getState().contentEquals("SHARE_SELECT"))
                    onRemoveEmail(Position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mShareItems.size();
    }

    public List<ObjShare> getShareList() {
        return mShareItems;
    }

    //Event Remove Email
    private void onRemoveEmail(int mPos) {
        // Removes by index, so later items shift down: with three items, removing position 1 moves
        // the old index 2 to index 1. The display is then refreshed by replacing the adapter
        // rather than by notifying this one.
        mShareItems.remove(mPos);
        switch (mStateView) {
            case "VIEW_BOOK":
                PrivateBookFragment mPrivateBook = new PrivateBookFragment();
                ShareListAdapter mShareBookAdapter = new ShareListAdapter(mContext, mShareItems, "VIEW_BOOK");
                // The new adapter is set on the mRecyclerShare field reached through a newly
                // created PrivateBookFragment.
                mPrivateBook.mRecyclerShare.setAdapter(mShareBookAdapter);
                break;
            case "VIEW_PAGE":
                ShareListAdapter mSharePageAdapter = new ShareListAdapter(mContext, mShareItems, "VIEW_PAGE");
                // For page shares, the new adapter goes on ReadBookActivity's static
                // mRecyclerShare.
                ReadBookActivity.mRecyclerShare.setAdapter(mSharePageAdapter);
                break;
            default:
                break;
        }

    }
}
