/*
 * Turns the talk's message list into rows. getItemViewType picks one of four row kinds,
 * onCreateViewHolder inflates and styles a row once per kind, and onBindViewHolder fills it and
 * hands image and audio messages to bindImage and bindAudio. Media buttons go through action,
 * which flips the message's started and failed flags, runs the upload, download or cancel work and
 * redraws the list. A single MediaPlayer serves all audio rows: togglePlay creates it,
 * progressTick refreshes the playing row while it lives, and stopPlaying releases it. setMessages
 * swaps the list without redrawing, so a notify call must follow it.
 */
package com.br.tallania.widget.adapter;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.br.tallania.ChatActivity;
import com.br.tallania.R;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.controller.MessageController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageLoadMore;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.task.DownloadImagesV2Task;
import com.br.tallania.task.UploadAudioMessageV2Task;
import com.br.tallania.task.UploadImageMessageV2Task;
import com.br.tallania.util.PicassoBigCache;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a talk: day separators, the "load more" row, and text, image and audio messages,
 * mine on the right and theirs on the left, each with its time and, when mine, its status. Image
 * rows download on tap and open full screen; failed uploads can be retried and running ones
 * cancelled; audio rows play and pause. The selection is keyed by list position.
 */
public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<MessageRecyclerViewAdapter.Holder> {

    private static final String TAG = "MessageAdapter";
    /**
     * Row kinds returned by getItemViewType; separator and load-more rows share one layout and
     * differ only in the text bound to it.
     */
    private static final int TYPE_MINE = 0;
    private static final int TYPE_OTHER = 1;
    private static final int TYPE_SEPARATOR = 2;
    private static final int TYPE_LOAD_MORE = 3;

    private List<MessageChat> messages;
    private final TalkChat talk;
    private final ChatActivity activity;
    /**
     * Selected positions map to true; unselecting deletes the key rather than storing false, so
     * size() is the number of selected rows.
     */
    private final SparseBooleanArray selectedIds = new SparseBooleanArray();

    /**
     * The one player for all audio rows; it is null exactly when playingId is -1 after
     * stopPlaying.
     */
    private MediaPlayer player;
    /**
     * Local id of the message the player holds, -1 when none.
     */
    private long playingId = -1;
    /**
     * Bound to the main looper, so progressTick redraws rows on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 250 ms; togglePlay starts it and stopPlaying removes it, so it runs
     * only while a player exists.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            notifyPlaying();
            handler.postDelayed(this, 250);
        }
    };

    public MessageRecyclerViewAdapter(List<MessageChat> messages, TalkChat talk, ChatActivity activity) {
        this.messages = messages;
        this.talk = talk;
        this.activity = activity;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final View bubble, audio;
        final ImageView image;
        final Button play, action;
        final ProgressBar audioProgress, loading;
        final TextView time, status;

        /**
         * Views are looked up once per holder; separator and load-more rows use only text.
         */
        Holder(View view) {
            super(view);
            text = view.findViewById(R.id.msg_text);
            bubble = view.findViewById(R.id.msg_bubble);
            image = view.findViewById(R.id.msg_image);
            audio = view.findViewById(R.id.msg_audio);
            play = view.findViewById(R.id.msg_play);
            audioProgress = view.findViewById(R.id.msg_audio_progress);
            loading = view.findViewById(R.id.msg_loading);
            action = view.findViewById(R.id.msg_action);
            time = view.findViewById(R.id.msg_time);
            status = view.findViewById(R.id.msg_status);
        }
    }

    @Override
    public int getItemViewType(int position) {
        MessageChat m = messages.get(position);
        if (m instanceof MessageSeparator) {
            return TYPE_SEPARATOR;
        }
        if (m instanceof MessageLoadMore) {
            return TYPE_LOAD_MORE;
        }
        // Any other message is placed by isMine alone: mine on the right with status, theirs on
        // the left.
        return m.isMine() ? TYPE_MINE : TYPE_OTHER;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SEPARATOR || viewType == TYPE_LOAD_MORE) {
            return new Holder(inflater.inflate(R.layout.row_message_separator, parent, false));
        }
        View view = inflater.inflate(R.layout.row_message, parent, false);
        // Side, bubble colour and status visibility depend only on the view type, so they are set
        // here once and not on every bind.
        boolean mine = viewType == TYPE_MINE;
        ((LinearLayout) view).setGravity(mine ? Gravity.END : Gravity.START);
        Holder holder = new Holder(view);
        holder.bubble.setBackgroundColor(ContextCompat.getColor(activity, mine ? R.color.chat_bubble_mine : R.color.chat_bubble_other));
        holder.status.setVisibility(mine ? View.VISIBLE : View.GONE);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        MessageChat m = messages.get(position);
        // Every row, separators included, is repainted here, so a recycled row drops a highlight
        // from its former position; 0 clears the colour.
        h.itemView.setBackgroundColor(selectedIds.get(position, false) ? ContextCompat.getColor(activity, R.color.chat_row_selected) : 0);
        if (m instanceof MessageSeparator) {
            h.text.setText(m.getDateSent() == null ? "" : DateFormat.getDateFormat(activity).format(m.getDateSent()));
            return;
        }
        if (m instanceof MessageLoadMore) {
            h.text.setText(R.string.chat_load_more);
            return;
        }
        h.time.setText(m.getDateSent() == null ? "" : DateFormat.getTimeFormat(activity).format(m.getDateSent()));
        h.status.setText(statusText(m));
        h.text.setText(m.getMessage());
        // Visibility, the action button and the image click are reset on every bind, since a
        // recycled holder may carry them from another message.
        h.text.setVisibility(MessageType.IMAGE.equals(m.getType()) ? View.GONE : View.VISIBLE);
        h.image.setVisibility(MessageType.IMAGE.equals(m.getType()) ? View.VISIBLE : View.GONE);
        h.audio.setVisibility(MessageType.AUDIO.equals(m.getType()) ? View.VISIBLE : View.GONE);
        h.loading.setVisibility(m.isStarted() ? View.VISIBLE : View.GONE);
        h.action.setVisibility(View.GONE);
        h.image.setOnClickListener(null);

        // Decides whether the media already sits on the device, which picks what the image shows
        // and which button appears.
        boolean local = isLocal(m.getUrl());
        if (MessageType.IMAGE.equals(m.getType())) {
            bindImage(h, m, local);
        } else if (MessageType.AUDIO.equals(m.getType())) {
            bindAudio(h, m, local);
        }
    }

    private void bindImage(Holder h, MessageChat m, boolean local) {
        // A local image shows the file itself; a remote one shows only its thumbnail until
        // downloaded.
        load(local ? m.getUrl() : m.getUrlThumb()).into(h.image);
        if (local) {
            h.image.setOnClickListener(v -> {
                if (!ChatActivity.ON_ACTION_MODE) {
                    activity.startActivity(new Intent(activity, SingleTouchImageViewActivity.class).putExtra("file", m.getUrl()));
                }
            });
        } else if (!m.isStarted()) {
            h.image.setOnClickListener(v -> download(m));
        }
        // Only my images (cancel or retry upload) and remote ones (download) may get the button;
        // action decides whether it shows.
        if (m.isMine() || !local) {
            action(h, m, () -> {
                if (m.isMine()) {
                    UploadImageMessageV2Task.doUpload(talk, m.getUrl(), m);
                } else {
                    DownloadImagesV2Task.startDownload(m);
                }
            }, () -> UploadImageMessageV2Task.stopUpload(m));
        }
    }

    private void bindAudio(Holder h, MessageChat m, boolean local) {
        // True only for the row whose message the live player holds, so other rows show play and
        // zero progress.
        boolean held = m.getId() == playingId && player != null;
        h.play.setVisibility(local ? View.VISIBLE : View.GONE);
        h.play.setText(held && player.isPlaying() ? R.string.chat_pause : R.string.chat_play);
        h.play.setOnClickListener(v -> togglePlay(m));
        // Percent played, e.g. 15000 ms into a 60000 ms clip gives 25; the duration check avoids
        // dividing by zero.
        h.audioProgress.setProgress(held && player.getDuration() > 0 ? player.getCurrentPosition() * 100 / player.getDuration() : 0);
        if (m.isMine() || !local) {
            action(h, m, () -> {
                if (m.isMine()) {
                    MessageController.getInstance().sendAudio(m, talk);
                } else {
                    MessageController.getInstance().downloadAudio(m);
                }
            }, () -> UploadAudioMessageV2Task.stopUpload(m));
        }
    }

    /**
     * Lets the retry work throw checked exceptions, which action's click catches and logs.
     */
    interface Work {
        void run() throws Exception;
    }

    /**
     * The button of a media row: cancel a running upload of mine, retry a failed one, or download
     * (again) theirs. Cancelling marks the message failed at once, since a queued upload that never
     * starts reports nothing.
     */
    private void action(Holder h, MessageChat m, Work retry, Runnable cancel) {
        // Cases: mine and started shows cancel; theirs and started shows nothing; mine neither
        // started nor failed shows nothing; mine failed shows retry; theirs not started shows
        // download, or retry when failed.
        final boolean cancelling = m.isMine() && m.isStarted();
        if (!cancelling && (m.isStarted() || (m.isMine() && !m.isFailed()))) {
            return;
        }
        h.action.setVisibility(View.VISIBLE);
        h.action.setText(cancelling ? R.string.chat_cancel : m.isFailed() ? R.string.chat_retry : R.string.chat_download);
        h.action.setOnClickListener(v -> {
            if (ChatActivity.ON_ACTION_MODE) {
                return;
            }
            // The flags change before the work runs; when it throws they stay as set and the error
            // is only logged.
            try {
                if (cancelling) {
                    cancel.run();
                    m.setStarted(false);
                    m.setFailed(true);
                } else {
                    m.setStarted(true);
                    m.setFailed(false);
                    retry.run();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                Crashlytics.logException(e);
            }
            // The whole list is redrawn so this row's button, spinner and status follow the new
            // flags.
            notifyDataSetChanged();
        });
    }

    private void download(MessageChat m) {
        if (!ChatActivity.ON_ACTION_MODE) {
            DownloadImagesV2Task.startDownload(m);
            notifyDataSetChanged();
        }
    }

    /**
     * A local file path, or a uri of this device (content or file), as opposed to a server URL.
     */
    private static boolean isLocal(String url) {
        return url != null && !url.isEmpty() && !url.contains("http");
    }

    private RequestCreator load(String url) {
        // A string starting with "/" is loaded as a File; anything else as a uri string, with
        // empty turned into null.
        RequestCreator request = url != null && url.startsWith("/")
                ? PicassoBigCache.getInstance().getPicassoBigCache().load(new File(url))
                : PicassoBigCache.getInstance().getPicassoBigCache().load(url == null || url.isEmpty() ? null : url);
        // Every chat image is scaled to a square of chat_image_size and centre-cropped.
        return request.resizeDimen(R.dimen.chat_image_size, R.dimen.chat_image_size).centerCrop();
    }

    private String statusText(MessageChat m) {
        if (m.getStatus() == null) {
            return "";
        }
        // Statuses other than the three named, such as a pending one, show the "send" text.
        switch (m.getStatus()) {
            case SENT:
                return activity.getString(R.string.chat_status_sent);
            case OTHER_RECEIVED:
                return activity.getString(R.string.chat_status_received);
            case OTHER_VISUALIZED:
                return activity.getString(R.string.chat_status_read);
            default:
                return activity.getString(R.string.chat_status_send);
        }
    }

    /**
     * Pauses or resumes the message the player holds, or starts this one from the beginning.
     */
    private void togglePlay(MessageChat m) {
        if (ChatActivity.ON_ACTION_MODE) {
            return;
        }
        try {
            // Tapping the held message toggles pause and resume; tapping another replaces the
            // player.
            if (player != null && m.getId() == playingId) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
            } else {
                // The old player is released first, so at most one exists; prepare reads the file
                // at the message's url synchronously.
                stopPlaying();
                player = new MediaPlayer();
                player.setDataSource(m.getUrl());
                // Completion releases the player, so the next tap plays from the start.
                player.setOnCompletionListener(mp -> stopPlaying());
                player.prepare();
                player.start();
                // playingId is set only after start succeeds; any failure on the way lands in the
                // catch, whose stopPlaying releases the half-built player.
                playingId = m.getId();
                handler.post(progressTick);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
            stopPlaying();
        }
        notifyDataSetChanged();
    }

    /**
     * Stops and releases the player, if any; the row goes back to "play".
     */
    public void stopPlaying() {
        handler.removeCallbacks(progressTick);
        if (player != null) {
            try {
                // stop throws in some player states; that is logged and release still runs.
                player.stop();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            player.release();
            player = null;
            playingId = -1;
            // Redraws only when a player existed, so rows go back to showing play.
            notifyDataSetChanged();
        }
    }

    private void notifyPlaying() {
        // Refreshes every row whose id matches, moving its progress bar and button text.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == playingId) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return messages == null ? 0 : messages.size();
    }

    public List<MessageChat> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageChat> messages) {
        this.messages = messages;
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    /**
     * Unselecting deletes the key, which keeps getSelectedItemCount equal to the number of
     * selected rows.
     */
    public void toggleSelection(int position) {
        if (selectedIds.get(position, false)) {
            selectedIds.delete(position);
        } else {
            selectedIds.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedIds.size();
    }

    /**
     * Selected positions, in ascending order.
     */
    public List<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted, so reading keyAt in index order yields the
        // positions ascending.
        List<Integer> items = new ArrayList<>(selectedIds.size());
        for (int i = 0; i < selectedIds.size(); i++) {
            items.add(selectedIds.keyAt(i));
        }
        return items;
    }

    public void clearSelections() {
        // All rows are redrawn so every highlight is removed.
        selectedIds.clear();
        notifyDataSetChanged();
    }
}
