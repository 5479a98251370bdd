/*
 * Draws each message row from a shared ArrayList of MessagesEntity and passes taps on a row's
 * delete button and checkbox back through ClickListener. Rows are reused through a holder kept in
 * each view's tag. Three entity fields set each row's look: read 0 shows the new badge, isClick
 * picks the checked or unchecked image, and visible chooses between the delete button and the
 * checkbox.
 */
package com.jalrelia.kmyjexamapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.MessagesEntity;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {
    /**
     * The caller's own list, not a copy; the adapter only reads it, and shows the caller's changes
     * after notifyDataSetChanged.
     */
    private ArrayList<MessagesEntity> mList;
    private Context mContext;
    /**
     * Scratch slot for the entity being drawn in getView; it is overwritten on every call.
     */
    private MessagesEntity mMessagesEntity;
    private LayoutInflater Inflater;
    private ClickListener mClickListener;

    public MessagesAdapter(Context mContext, ArrayList<MessagesEntity> list, ClickListener mClickListener) {
        this.mContext = mContext;
        this.mList = list;
        this.mClickListener = mClickListener;
        Inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only names a place in the current list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHole viewHole = null;
        // A new row inflates the layout and caches its views in a holder on the tag; a recycled
        // row takes the holder back, so findViewById runs only once per row view.
        if (convertView == null) {
            viewHole = new ViewHole();
            convertView = Inflater.inflate(R.layout.item_messages, null);
            viewHole.messageDel = convertView.findViewById(R.id.messageDel);
            viewHole.messageTitle = convertView.findViewById(R.id.messageTitle);
            viewHole.messageTime = convertView.findViewById(R.id.messageTime);
            viewHole.ifNewMessages = convertView.findViewById(R.id.ifNewMessages);
            viewHole.messagesInfo = convertView.findViewById(R.id.messagesInfo);
            viewHole.messagesChilkDel = convertView.findViewById(R.id.messagesChilkDel);
            convertView.setTag(viewHole);
        } else {
            viewHole = (ViewHole) convertView.getTag();
        }
        mMessagesEntity = mList.get(position);
        if (mMessagesEntity.read== 0) {
            viewHole.ifNewMessages.setVisibility(View.VISIBLE);
        } else {
            viewHole.ifNewMessages.setVisibility(View.GONE);
        }
        if (mMessagesEntity.isClick) {
            viewHole.messagesChilkDel.setImageDrawable(mContext.getResources().getDrawable(R.drawable.yes));
        } else {
            viewHole.messagesChilkDel.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no));
        }

        viewHole.messageTitle.setText(mMessagesEntity.title);
        viewHole.messagesInfo.setText(mMessagesEntity.content);
        // Shows only the first ten characters of the stamp; a stamp shorter than that throws
        // StringIndexOutOfBoundsException.
        viewHole.messageTime.setText(mMessagesEntity.stamp.substring(0, 10));
        // visible true is normal mode, with the delete button shown and the checkbox hidden; false
        // is edit mode, which shows the checkbox.
        if (mList.get(position).visible) {
            viewHole.messageDel.setVisibility(View.VISIBLE);
            viewHole.messagesChilkDel.setVisibility(View.GONE);
        } else {
            viewHole.messageDel.setVisibility(View.GONE);
            viewHole.messagesChilkDel.setVisibility(View.VISIBLE);
        }

        // Listeners are set on every bind, not only when the row is inflated, so a recycled row
        // reports the position it now shows.
        viewHole.messageDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onDelete(v, position);
            }
        });

        viewHole.messagesChilkDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onChecked(v, position);
            }
        });
        return convertView;
    }

    class ViewHole {
        private ImageView messagesTop;
        private TextView messageDel;
        private TextView messageTitle;
        private TextView messageTime;
        private TextView ifNewMessages;
        private TextView messagesInfo;
        private ImageView messagesChilkDel;
    }

    /**
     * Implemented by the screen that uses the adapter; position is the row's index in the shared
     * list.
     */
    public interface ClickListener {
        public void onDelete(View view, int position);

        public void onChecked(View view, int position);
    }

}
