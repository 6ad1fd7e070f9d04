/*
 * Turns a list of Chat records into rows and picks one of two layouts by whether the message is
 * the user's own. getItemViewType hands the layout resource itself to onCreateViewHolder as the
 * view type. So each holder is inflated from the right layout, and RecyclerView recycles own rows
 * only into own rows.
 */
package com.altarel.app.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.app.Models.Chat;
import com.altarel.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Chat rows: the user's own messages use item_chat_me, everyone else's item_chat. The sender's
 * photo shows where there is one.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Chat> chats;

    public ChatAdapter(Context context, ArrayList<Chat> chats) {
        this.context = context;
        this.chats = chats;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type: a Chat with isMe true yields item_chat_me, which
        // onCreateViewHolder then inflates as is.
        return chats.get(position).isMe ? R.layout.item_chat_me : R.layout.item_chat;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Chat chat = chats.get(position);
        holder.text.setText(chat.user_text);
        holder.time.setText(chat.time);
        // The photo is set visible or gone on every bind, since a recycled holder keeps whatever
        // visibility its previous row left.
        if (chat.user_photo != null) {
            holder.photo.setVisibility(View.VISIBLE);
            Picasso.with(context).load(chat.user_photo).into(holder.photo);
        } else {
            holder.photo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView time;
        ImageView photo;

        /**
         * Both layouts must define chat_text, chat_time and chat_photo, because the holder looks
         * up the same ids whichever layout it came from.
         */
        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.chat_text);
            time = view.findViewById(R.id.chat_time);
            photo = view.findViewById(R.id.chat_photo);
        }
    }
}
