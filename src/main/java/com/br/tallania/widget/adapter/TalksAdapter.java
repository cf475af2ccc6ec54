/*
 * Binds the talks list to rows showing avatar, nick, a one-line preview and an unread badge. A tap
 * outside the action mode opens ChatActivity with the talk. If MainActivity was started with a
 * shared stream, that stream is passed to the chat and then removed. A separate selection set,
 * kept by talk id rather than by position, lets toggleSelection, getSelectedIds and getItemById
 * work across list changes. onBindViewHolder reads this set to highlight rows.
 */
package com.br.tallania.widget.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.tallania.ChatActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.R;
import com.br.tallania.controller.TypingController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;

import java.util.List;

/**
 * Rows of talks: avatar, nick, last message (or "typing…") and unread count. Outside the action
 * mode a tap opens the chat; in it, rows are selected by talk id.
 */
public class TalksAdapter extends RecyclerView.Adapter<TalksAdapter.ViewHolder> {

    /**
     * The activity supplies resources and starts the chat. Its own intent may carry the shared
     * stream.
     */
    private final MainActivity activity;
    private final List<TalkChat> talks;
    /**
     * Keys are talk ids cast to int, and only true values are stored. A missing key means the row
     * is not selected.
     */
    private final SparseBooleanArray selectedIds = new SparseBooleanArray();

    public TalksAdapter(MainActivity activity, List<TalkChat> talks) {
        this.activity = activity;
        this.talks = talks;
    }

    public List<TalkChat> getTalks() {
        return talks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_talk, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TalkChat talk = talks.get(position);

        holder.nick.setText(talk.getNick());
        holder.lastMessage.setText(lastMessage(talk));
        holder.news.setText(String.valueOf(talk.getNews()));
        // The badge is hidden when the count is 0 or less.
        holder.news.setVisibility(talk.getNews() > 0 ? View.VISIBLE : View.GONE);
        // A row is highlighted when its talk id is in the set. 0 (transparent) clears a recycled
        // row's old highlight.
        holder.itemView.setBackgroundColor(selectedIds.get((int) talk.getId(), false)
                ? ContextCompat.getColor(activity, R.color.row_selected) : 0);

        if (AppUtils.isEmpty(talk.getImageProfileThumb())) {
            holder.image.setImageResource(R.drawable.default_avatar_round);
        } else {
            // A shared round transformation crops the thumb into the same shape as the default
            // round avatar used as placeholder and on error.
            PicassoBigCache.getInstance().getPicassoBigCache().load(talk.getImageProfileThumb())
                    .transform(RoundImageTransformation.getInstance())
                    .placeholder(R.drawable.default_avatar_round)
                    .error(R.drawable.default_avatar_round)
                    .fit()
                    .into(holder.image);
        }

        // Each bind replaces the row's listener, so it always holds the talk now shown.
        // ON_ACTION_MODE is read at tap time, so a tap during the action mode does nothing here.
        holder.itemView.setOnClickListener(v -> {
            if (!MainActivity.ON_ACTION_MODE) {
                Intent intent = new Intent(activity, ChatActivity.class);
                // putExtra accepts the talk directly, so TalkChat travels in the intent as a
                // Serializable or Parcelable.
                intent.putExtra("conversa", talk);
                // An image shared into the app (ACTION_SEND) goes on to the first talk opened only.
                if (activity.getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                    // The cast picks the Parcelable overload of putExtra.
                    intent.putExtra(Intent.EXTRA_STREAM, (Uri) activity.getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                    // The extra is removed from MainActivity's intent object itself, so later taps
                    // and other getIntent() readers no longer see it.
                    activity.getIntent().removeExtra(Intent.EXTRA_STREAM);
                }
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Typing takes precedence over everything: while the peer is typing, "typing" shows even if
     * the last message is an image. With no message the preview is empty. Only image and audio get
     * fixed labels, and other types show their message text.
     */
    private CharSequence lastMessage(TalkChat talk) {
        MessageChat msg = talk.getLastMessage();
        if (TypingController.getInstance().isTyping(talk.getIdProfile())) {
            return activity.getText(R.string.typing);
        } else if (msg == null) {
            return "";
        } else if (msg.getType() == MessageType.IMAGE) {
            return activity.getText(R.string.image);
        } else if (msg.getType() == MessageType.AUDIO) {
            return activity.getText(R.string.audio);
        }
        return msg.getMessage();
    }

    @Override
    public int getItemCount() {
        return talks.size();
    }

    /**
     * Selected rows keyed by the talk's id (narrowed to int), not by position.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    public void toggleSelection(int position) {
        int id = (int) talks.get(position).getId();
        // A deselected id is deleted rather than set to false, so size() counts only selected
        // talks.
        if (selectedIds.get(id, false)) {
            selectedIds.delete(id);
        } else {
            selectedIds.put(id, true);
        }
        // Only this row is rebound to show its new background.
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedIds.size();
    }

    public void clearSelections() {
        selectedIds.clear();
        // The whole list is refreshed because the selection keeps ids, not the positions that need
        // repainting.
        notifyDataSetChanged();
    }

    /**
     * Maps a key from getSelectedIds back to its talk with a linear scan over the same int-cast
     * ids. It returns null if no talk matches.
     */
    public TalkChat getItemById(int id) {
        for (TalkChat talk : talks) {
            if ((int) talk.getId() == id) {
                return talk;
            }
        }
        return null;
    }

    /**
     * Looks up the four child views once per inflated row, so binding does no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView nick;
        final TextView lastMessage;
        final TextView news;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.talk_image);
            nick = view.findViewById(R.id.talk_nick);
            lastMessage = view.findViewById(R.id.talk_last_message);
            news = view.findViewById(R.id.talk_news);
        }
    }
}
