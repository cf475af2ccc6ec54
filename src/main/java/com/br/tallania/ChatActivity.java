/*
 * Shows one conversation and sends to it. The TalkChat comes from the launching intent's
 * "conversa" extra, a background AsyncTask loads its stored messages into a
 * MessageRecyclerViewAdapter, and EventBus events keep the list, header, typing line and presence
 * line current. Text, recorded audio and cropped images are sent through controllers, with
 * database and network work queued on a single-thread executor. The static CHAT_OPENED_ID holds
 * the open talk's server id from onCreate until onDestroy, and ON_ACTION_MODE shows whether the
 * multi-select bar is active. The typing flag, driven by the text watcher, decides whether the
 * send or the record button shows and is reported to an online peer.
 */
package com.br.tallania;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.androidaudio.AudioRecorder;
import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.ReportProfileController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.TypingController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dialog.BlockProfileDialog;
import com.br.tallania.dialog.DeleteTalkDialog;
import com.br.tallania.dialog.DialogProfile;
import com.br.tallania.dialog.ReportProfileDialog;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageLoadMore;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.BlockEmulatorEvent;
import com.br.tallania.events.MessageAddedEvent;
import com.br.tallania.events.MessageDeletedEvent;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.task.UploadImageMessageV2Task;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.widget.adapter.MessageRecyclerViewAdapter;
import com.br.tallania.widget.ui.ViewProxy;
import com.crashlytics.android.Crashlytics;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.squareup.picasso.Transformation;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides being the screen, the activity is the list's item-touch listener, which feeds touches to
 * the gesture detector. It is also the callback for the selection action mode and receives
 * EasyPermissions results.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener, ActionMode.Callback, EasyPermissions.PermissionCallbacks {
    public static final String TAG = "ChatActivity";
    /**
     * Set to the talk's server id in onCreate and reset to the empty string in onDestroy. Being
     * public and static, it can be read without a reference to the activity.
     */
    public static String CHAT_OPENED_ID = ""; //ID SERVER
    /**
     * Set true when a long press starts the selection bar. Set false when that bar is destroyed,
     * when a delete dialog is answered, or when the selection becomes empty.
     */
    public static boolean ON_ACTION_MODE = false;

    ViewGroup rootView;
    EmojiPopup emojiPopup;
    /**
     * Message input. Its text watcher drives the typing flag, and checkTalkStatus disables it and
     * fills it with the blocked notice when the profile is blocked.
     */
    EmojiEditText text;

    private RecyclerView list = null;
    private TalkChat talk = null;
    private MessageRecyclerViewAdapter adapter = null;

    private TextView chatToolbarTitle;
    private TextView chatToolbarSubTitle;
    private ImageView chatToolbarImg;
    /**
     * Last presence line, either "online" or a last-seen text, so the subtitle can be put back
     * when the other profile stops typing; empty means the subtitle is hidden.
     */
    private String lastSubTitle = "";
    private LinearLayout talkNeedEval;
    /**
     * Read from the "nova" extra. When true, presence comes from the intent and checkTalkStatus is
     * skipped; the first text sent sets it back to false.
     */
    private boolean nova;

    private GestureDetectorCompat gestureDetector;
    private ActionMode actionMode;
    private ImageButton btnEmoji;
    private ImageButton btnCamera;
    ImageButton btnSend;
    ImageButton btnAudioSend;
    /**
     * typing is true while the enabled input holds non-blank text. lastTypingStatus is the value
     * last acted on, so the button swap and the typing notice run only when typing changes.
     */
    boolean typing;
    boolean lastTypingStatus;
    private View recordPanel;
    private View slideText;
    private TextView recordTimeText;
    private Timer timerRecord;
    /**
     * -1 means no slide-to-cancel drag is in progress; otherwise it holds the finger's x, in the
     * parent's coordinates, where the drag began.
     */
    private float startedDraggingX = -1;
    /**
     * Slide distance over which the hint fades and past which the recording is cancelled. It is
     * recomputed at each drag start and kept in (0, 80]; since dp only rounds up, dp(80) is 80.
     */
    private float distCanMove = dp(80);
    /**
     * Guards load(). Nothing in this class sets it back to false, so the history task starts at
     * most once per activity instance.
     */
    private boolean loading = false;
    private TalkController talkController;
    MessageController msgController;
    /**
     * Latest presence of the talk's profile, taken from the "presence" extra on a new chat or from
     * onPresence. While it is null, typing notices are not sent and the presence line is not
     * drawn.
     */
    Presence presence = null;
    /**
     * One worker thread, so queued sends, config writes and typing notices run one at a time in
     * the order they were submitted; onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * File of the current or most recent recording; each startRecording replaces it with a new
     * file.
     */
    private File mAudioFile;

    /**
     * Left empty without calling super, so nothing is saved for recreation, not even view state; a
     * recreated screen rebuilds everything from its intent.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * The order of setup matters: the talk must be read before anything calls getTalk, and the
     * adapter must exist before the list gets it. Any exception is logged to Crashlytics and
     * leaves the screen through onBackPressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_chat);

            // Registered before the views are set up so no event is missed; onDestroy unregisters
            // it.
            EventBus.getDefault().register(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById(R.id.dropshadow).setVisibility(View.GONE);
            }

            try {
                // A missing extras bundle or a value of another type throws here, and the user is
                // sent back.
                setTalk((TalkChat) getIntent().getExtras().getSerializable("conversa"));
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                onBackPressed();
            }

            if (getTalk() == null || AppUtils.isEmpty(getTalk().getIdProfile())) {
                onBackPressed();
            }
            // From here on, other code can see that this talk is open.
            CHAT_OPENED_ID = getTalk().getIdServer();
            setNova(getIntent().getExtras().getBoolean("nova", false));
            talkController = TalkController.getInstance();
            msgController = MessageController.getInstance();


            // set the toolbar
            Toolbar myToolbar = findViewById(R.id.topToolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);


            talkNeedEval = findViewById(R.id.talkNeedEval);

            btnEmoji = findViewById(R.id.emoji_btn);
            btnEmoji.setOnClickListener(view -> showHideEmoticons() );

            btnCamera = findViewById(R.id.input_cam);
            btnCamera.setOnClickListener(view -> openMenuUploadCamera());

            // The adapter starts empty; Load fills it.
            setAdapter(new MessageRecyclerViewAdapter(new ArrayList<>(), getTalk(), this));
            setList(findViewById(R.id.list));

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // Stacking from the end keeps a short conversation at the bottom of the screen, next
            // to the input, as chats are read.
            linearLayoutManager.setStackFromEnd(true);

            getList().setLayoutManager(linearLayoutManager);
            getList().setHasFixedSize(false);
            getList().setAdapter(adapter);
            // Touches reach the gesture detector through onInterceptTouchEvent, which returns
            // false so the rows still receive them.
            getList().addOnItemTouchListener(this);
            gestureDetector = new GestureDetectorCompat(this, new RecyclerViewDemoOnGestureListener());

            setChatToolbarSubTitle(findViewById(R.id.topToolbarSubTitle));
            setChatToolbarTitle(findViewById(R.id.topToolbarTitle));
            setChatToolbarImg( findViewById(R.id.topToolbarImg));

            text = findViewById(R.id.txtMsg);
            getChatToolbarTitle().setText(getTalk().getNick());
            text.addTextChangedListener(textFieldChange);
            text.setOnClickListener(view -> scrollMyListViewToBottomSmooth());

            LinearLayout line = ((LinearLayout) findViewById(R.id.topToolbarClick));
            line.setOnClickListener(v -> openProfileInfo());

            recordPanel = findViewById(R.id.record_panel);
            recordTimeText = findViewById(R.id.recording_time_text);
            slideText = findViewById(R.id.slideText);
            TextView textView = findViewById(R.id.slideToCancelTextView);
            textView.setText(getResources().getText(R.string.slide_to_cancel));


            btnSend = (ImageButton) findViewById(R.id.btnSend);
            btnSend.setOnClickListener(btnSendListener);

            ImageButton backButton = ((ImageButton) findViewById(R.id.backButton));
            backButton.setOnClickListener(view -> onBackPressed());

            btnAudioSend = findViewById(R.id.btnAudioSend);
            // A touch listener, not a click listener, because a recording lasts from finger down
            // to finger up.
            btnAudioSend.setOnTouchListener(touchListener);

            updateTalkDetail();

            rootView = findViewById(R.id.main_activity_root_view);
            // The popup is bound to the input. Its show and dismiss listeners switch the emoji
            // button between the keyboard icon and the smiley icon.
            emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                    .setOnEmojiPopupShownListener(() -> {
                        btnEmoji.setImageResource(R.drawable.ic_keyboard_black_24dp);
                    })
                    .setOnEmojiPopupDismissListener(() -> {
                        btnEmoji.setImageResource(R.drawable.ic_mood_black_24dp);
                    }).build(text);

            // The adapter was just created with an empty list, so this holds on every onCreate and
            // the history load starts.
            if (getAdapter().getMessages() == null || getAdapter().getMessages().isEmpty()) {
                load();
            }

            drawBackground();

            // An existing talk has its block state applied to the input. A new one takes the
            // presence passed by the caller and draws it at once.
            if(!isNova()) {
                checkTalkStatus();
            } else {
                presence = (Presence) getIntent().getExtras().getSerializable("presence");
                updatePresence();
            }

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // When launched with a shared image in EXTRA_STREAM, the image goes straight to
                // the crop screen to be sent.
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                    openCrop(uri);
                }
            }

            // The intro screen opens until the "first_talk" config reads "false"; a missing value
            // also opens it, because "false".equals(null) is false.
            if (!"false".equals(ConfigController.getInstance().getConfig("first_talk"))) {
                startActivity(new Intent(this, BeforeTalkActivity.class));
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            onBackPressed();
        }
    }

    /**
     * Does nothing for a blocked profile. Otherwise it toggles the emoji popup, scrolls to the
     * newest message and puts focus on the input so emoji go into it.
     */
    private void showHideEmoticons() {
        if (!BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile())) {
            if (!emojiPopup.isShowing()) {
                emojiPopup.toggle();
            } else {
                emojiPopup.dismiss();
            }

            scrollMyListViewToBottomSmooth();
            text.requestFocus();
        }
    }

    /**
     * A ban opens the banned screen and closes this one, so the chat can't be used further.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent intent = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {

    }


    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }


    /**
     * EasyPermissions calls this again once the storage permissions asked for with code 103 by
     * verifyPermissions are granted, so rows showing media are drawn again.
     */
    @AfterPermissionGranted(103)
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Ends a press of the record button. The recorder and timer are stopped and the input row is
     * restored; then, only if the record panel was showing, the recording is sent (when cancel is
     * false) or deleted (when cancel is true). The panel is hidden and the timer text reset.
     */
    private void stopRecord(final boolean cancel) {
        try {
            // The recorder is stopped before the panel check, so it stops even when the panel was
            // not visible.
            final int seconds = stopRecording();

            text.setVisibility(View.VISIBLE);
            btnEmoji.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.VISIBLE);

            if (recordPanel.getVisibility() == View.VISIBLE) {
                if (!cancel) {
                    // Only a recording with a positive second count is sent.
                    if (seconds > 0) {
                        try {
                            // The finished recording's file, taken now: a new recording may start
                            // before the executor runs this.
                            final File audioFile = mAudioFile;
                            executor.execute (() -> {
                                try {
                                    // The count is turned into milliseconds: a 7-second recording
                                    // gives 7000, and setSeconds receives that millisecond value.
                                    final int milis = seconds * 1000;
                                    MessageChat msg = new MessageChat(AppUtils.getDateFromSeconds(milis), true);
                                    // The message points at the local file;
                                    // MessageController.sendAudio takes it from there together
                                    // with the talk.
                                    msg.setUrl(audioFile.getPath());
                                    msg.setDateSent(new Date());
                                    msg.setType(MessageType.AUDIO);
                                    msg.setSeconds(milis);
                                    msg.setFailed(false);
                                    msg.setProgress(0L);
                                    msg.setStarted(false);
                                    msg.setIdProfile(getTalk().getIdProfile());

                                    MessageController.getInstance().sendAudio(msg, getTalk());

                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getLocalizedMessage(), ex); //$NON-NLS-1$
                                    Crashlytics.logException(ex);
                                }
                            });

                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                        }
                    }
                } else {
                    if(mAudioFile != null) {
                        mAudioFile.delete();
                    }
                }

                recordPanel.setVisibility(View.GONE);
                // "00:00" means no full second was counted, so it returns without resetting the
                // text or vibrating.
                if (recordTimeText.getText().toString().equals("00:00")) {
                    return;
                }
                recordTimeText.setText("00:00");
                vibrate();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Records only with microphone and storage permission; otherwise it asks for them with code
     * 104 and returns without recording. The caller's timer is started in either case.
     */
    private void startRecording() {
        try {
            String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};


            if (EasyPermissions.hasPermissions(this, perms)) {
                File mediaStorageDir = null;

                // External app storage is preferred; the internal files directory is used when
                // external storage is not available or its directory does not exist. Either way
                // files go into an "audios" subfolder.
                if (getApplicationContext().getExternalFilesDir(null) == null || !getApplicationContext().getExternalFilesDir(null).exists()) {
                    mediaStorageDir = new File(getApplicationContext().getFilesDir(), "audios");
                } else {
                    mediaStorageDir = new File(getApplicationContext().getExternalFilesDir(null), "audios");
                }

                mediaStorageDir.mkdirs();

                AudioRecorder rawRecorder = AudioRecorder.getInstance();
                // System.nanoTime() gives each recording its own file name, so a queued send of
                // the previous file is not overwritten.
                mAudioFile = new File(mediaStorageDir, System.nanoTime() + ".file.m4a");
                // Output uses the THREE_GPP container with the AAC encoder and is written into
                // mAudioFile.
                rawRecorder.prepareRecord(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AAC, mAudioFile);
                rawRecorder.startRecord();

                Log.d(TAG, "gravando");

            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage),
                        104, perms);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * A null timerRecord means no recording is running, so a second call during a recording does
     * nothing. The timer ticks every 100 ms from the start to refresh the time text, and the
     * vibration marks the start.
     */
    private void startRecord() {
        try {
            if (timerRecord == null) {
                startRecording();
                timerRecord = new Timer();
                MyTimerTask myTimerTask = new MyTimerTask();
                timerRecord.schedule(myTimerTask, 0, 100);
                vibrate();
            }
        } catch (Exception ex) {
            Log.e(TAG, "startRecord", ex);
        }
    }

    /**
     * The progress is read before stopRecord, so the count belongs to the recording just ended.
     * The timer is cancelled and set to null so startRecord can run again. onPause and
     * onBackPressed also call this and ignore the count.
     */
    private int stopRecording() {
        int seconds = AudioRecorder.getInstance().progress();
        try {
            AudioRecorder.getInstance().stopRecord();
            if (timerRecord != null) {
                timerRecord.cancel();
                timerRecord = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return seconds;
    }

    /**
     * Vibrates for 200 ms; any failure is only logged.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Rounds the value up to a whole number with no screen-density scaling, so dp(30) is 30 and
     * dp(80) is 80.
     */
    public static int dp(float value) {
        return (int) Math.ceil(value);
    }


    /**
     * Runs on the Timer's thread and hands the update to the UI thread, since views may only be
     * changed there. The progress in seconds is shown as mm:ss: 75 seconds becomes Date(75000),
     * formatted "01:15".
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            ChatActivity.this.runOnUiThread(() -> {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                        // elapsed time, not a wall-clock time
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        if(recordTimeText != null) {
                            recordTimeText.setText(sdf.format(new Date(1000 * AudioRecorder.getInstance().progress())));
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getLocalizedMessage(), ex);
                    }
                });
        }
    }

    /**
     * Hold-to-record, slide-to-cancel handling, active only while the input holds no text.
     * LAST_EXECUTE lets each press start one recording and stop it once: a slide past distCanMove
     * cancels and sets STOP, so the later finger-up neither stops nor sends again. The return
     * value true consumes every event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private static final int EXECUTE_STOP = 2;
        private static final int EXECUTE_START = 1;
        private int LAST_EXECUTE = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!typing) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Each press puts the hint back at its resting margin of 30 and full opacity,
                    // and clears any earlier drag.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    params.leftMargin = dp(30);
                    slideText.setLayoutParams(params);
                    ViewProxy.setAlpha(slideText, 1);
                    startedDraggingX = -1;

                    if (LAST_EXECUTE != EXECUTE_START) {
                        LAST_EXECUTE = EXECUTE_START;
                        startRecord();
                    }

                    // Keeps the parent views from taking over the gesture while the finger slides.
                    btnAudioSend.getParent().requestDisallowInterceptTouchEvent(true);
                    recordPanel.setVisibility(View.VISIBLE);
                    text.setVisibility(View.GONE);
                    btnEmoji.setVisibility(View.GONE);
                    btnCamera.setVisibility(View.GONE);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    startedDraggingX = -1;

                    if (LAST_EXECUTE != EXECUTE_STOP) {
                        LAST_EXECUTE = EXECUTE_STOP;
                        stopRecord(false);
                    }


                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The x is relative to the button, so left of the button is negative. With
                    // distCanMove at 80, an x of -85 cancels.
                    float x = event.getX();
                    if (x < -distCanMove && LAST_EXECUTE != EXECUTE_STOP) {
                        LAST_EXECUTE = EXECUTE_STOP;
                        stopRecord(true);
                    }
                    // Adding the button's x moves the position into the parent's coordinates,
                    // where the hint's x can be compared with it.
                    x = x + ViewProxy.getX(btnAudioSend);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    if (startedDraggingX != -1) {
                        // dist is negative while the finger moves left of the drag start. The hint
                        // moves with the finger and fades by alpha = 1 + dist / distCanMove: for
                        // dist -40 and distCanMove 80, alpha is 0.5, kept within 0 to 1.
                        float dist = (x - startedDraggingX);
                        params.leftMargin = dp(30) + (int) dist;
                        slideText.setLayoutParams(params);
                        float alpha = 1.0f + dist / distCanMove;
                        if (alpha > 1) {
                            alpha = 1;
                        } else if (alpha < 0) {
                            alpha = 0;
                        }
                        ViewProxy.setAlpha(slideText, alpha);
                    }
                    // A drag begins when the finger comes within 30 of the hint's right edge.
                    // distCanMove becomes half of the panel width less the hint width and 48: a
                    // 400-wide panel and a 200-wide hint give (400 - 200 - 48) / 2 = 76, while a
                    // result above 80 or not above 0 becomes 80.
                    if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                        if (startedDraggingX == -1) {
                            startedDraggingX = x;
                            distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                            if (distCanMove <= 0) {
                                distCanMove = dp(80);
                            } else if (distCanMove > dp(80)) {
                                distCanMove = dp(80);
                            }
                        }
                    }
                    // A finger moved right of the drag start would push the hint past its resting
                    // margin, so the hint and the drag are reset instead.
                    if (params.leftMargin > dp(30)) {
                        params.leftMargin = dp(30);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        startedDraggingX = -1;
                    }
                }
                // Passing the event to the button lets it show its pressed state.
                v.onTouchEvent(event);
            }
            return true;
        }
    };

    /**
     * Sends typed text. The talk is cloned on the first send and the same clone is reused for
     * later sends from this screen.
     */
    private View.OnClickListener btnSendListener = new View.OnClickListener() {
        TalkChat clone = null;

        @Override
        public void onClick(View view) {

            // Leading and trailing spaces are not sent.
            String typedText = text.getText().toString().trim();

            // Nothing is sent while typing is false or the trimmed text is empty.
            if (typing && !typedText.equals("")) {
                final MessageChat msg = new MessageChat(typedText, true);
                msg.setType(MessageType.TEXT);
                msg.setIdProfile(getTalk().getIdProfile());
                msg.setStatus(StatusType.SEND);
                msg.setDateSent(new Date());

                if(clone == null) {
                    clone = (TalkChat) SerialUtils.cloneObject(getTalk());
                }

                // The insert runs on the executor. Clearing the input afterwards on the UI thread
                // fires the text watcher, which sets typing to false and brings back the record
                // button.
                executor.execute(() -> {
                    msgController.insert(msg, clone);

                    runOnUiThread(() -> {
                        try {
                            text.setText("");
                        } catch (Exception ignored) {
                        }
                    });
                });

                // After its first message, a new talk is treated as an existing one.
                if (isNova()) {
                    setNova(false);
                }

                if (ChatActivity.this.getApplicationContext() != null) {
                    text.requestFocus();
                }
            }
        }
    };

    /**
     * Keeps the typing flag in step with the input. A disabled input is never typing; a blank
     * input stops typing; non-blank text starts it. Only a change sends a typing notice, when the
     * peer is online, and swaps the send and record buttons.
     */
    private TextWatcher textFieldChange = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            synchronized (getTalk()) {
                if (!text.isEnabled()) {
                    if (typing) {
                        typing = false;
                    }
                } else if (typing) {
                    if (s.toString().trim().equals("")) {
                        typing = false;
                    }
                } else if (!s.toString().trim().equals("")) {
                    typing = true;
                }

                if (typing != lastTypingStatus) {
                    executor.execute(() -> {
                        // typing is read when the task runs, not when it is queued, so the value
                        // sent is the one current at that moment.
                        if (presence != null && presence.isOnline()) {
                            TypingController.getInstance().sendTyping(getTalk().getIdProfile(), typing);
                        }
                    });

                    if (typing) {
                        btnSend.setVisibility(View.VISIBLE);
                        btnAudioSend.setVisibility(View.GONE);
                    } else {
                        btnSend.setVisibility(View.GONE);
                        // A disabled field (blocked profile) keeps the audio button hidden.
                        btnAudioSend.setVisibility(text.isEnabled() ? View.VISIBLE : View.GONE);
                    }
                    lastTypingStatus = typing;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    };

    /**
     * Asks for storage permission with code 103 only when it is missing and the history holds at
     * least one message that is not text. It returns false after asking and true otherwise.
     */
    private boolean verifyPermissions() {
        List<MessageChat> msgs = adapter.getMessages();

        if (msgs != null) {
            if (!EasyPermissions.hasPermissions(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                for (MessageChat msg : msgs) {
                    if (!msg.getType().equals(MessageType.TEXT)) {
                        EasyPermissions.requestPermissions(this, getResources().getString(R.string.permission_read_write_storage),
                                103, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads the history off the main thread; the adapter takes it and the list is notified only in
     * onPostExecute, on the main thread. It also subscribes to the profile's presence, which
     * onBackPressed and onDestroy release.
     */
    class Load extends AsyncTask<Void, Void, List<MessageChat>> {
        /**
         * Reads the talk's history by server id, subscribes to the profile's presence and returns
         * the list from AppUtils.divideMessageByDate, which every later change to the list also
         * goes through.
         */
        @Override
        protected List<MessageChat> doInBackground(Void... voids) {

            List<MessageChat> msgs = msgController.list(getTalk().getIdServer());

            PresenceController.getInstance().subscribePresence(getTalk().getIdProfile());
            return AppUtils.divideMessageByDate(msgs, false);
        }

        @Override
        protected void onPostExecute(List<MessageChat> msgs) {
            // onPostExecute already runs on the main thread, so the block runs at once; the
            // permission check comes after the rows are set.
            ChatActivity.this.runOnUiThread(() -> {
                getAdapter().setMessages(msgs);
                getAdapter().notifyDataSetChanged();
                scrollMyListViewToBottomSmooth();

                verifyPermissions();
            });
        }
    }

    /**
     * The loading flag keeps a second call from starting another task; the task uses the thread
     * pool, not the serial AsyncTask queue.
     */
    private void load() {
        if (!loading) {
            loading = true;
            new Load().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The dialog can't be cancelled; its only button closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void blockEmulatorEvent(BlockEmulatorEvent event) {

        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getResources().getText(R.string.block_device))
                .setPositiveButton("OK", ((dialog, which) -> {
                    ChatActivity.this.finish();
                }))
                .setCancelable(false)
                .show();

    }

    /**
     * Applies only to the talk with the same profile id. A clone is stored, so later changes to
     * the event's object do not reach this screen, and the header is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedTalk(TalkUpdatedEvent event) {
        Log.d(TAG, "onUpdatedTalk");
        try {
            TalkChat talkChat = event.getTalkChat();
            if (talkChat != null) {
                if (!AppUtils.isEmpty(talkChat.getIdProfile()) && !AppUtils.isEmpty(getTalk().getIdProfile())) {
                    if (talkChat.getIdProfile().equals(getTalk().getIdProfile())) {
                        setTalk((TalkChat) SerialUtils.cloneObject(talkChat));
                        updateTalkDetail();
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Matches the talk by generateUid(), while updates and deletions match getIdServer(). A
     * message whose server id equals the last row's is skipped as already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedMessage(MessageAddedEvent event) {
        Log.d(TAG, "onAddedMessage");

        try {
            MessageChat msg = event.getMsg();
            if (msg.getIdTalk().equals(getTalk().generateUid())) {
                // From an empty list, every row after division is new, so the whole range is
                // announced.
                if (getAdapter().getMessages().size() <= 0) {

                    getAdapter().getMessages().add(msg);
                    getAdapter().setMessages(AppUtils.divideMessageByDate(getAdapter().getMessages(), false));
                    // The message and its date separator are the new rows.
                    getAdapter().notifyItemRangeInserted(0, getAdapter().getMessages().size());
                    scrollMyListViewToBottomSmooth();
                } else {
                    try {
                        if (!getAdapter().getMessages().get(getAdapter().getMessages().size() - 1).getIdServer().equals(msg.getIdServer())) {
                            // The rows from the old count on are new: the message, after a date
                            // separator when it starts a new day.
                            int count = getAdapter().getMessages().size();
                            getAdapter().getMessages().add(msg);
                            getAdapter().setMessages(AppUtils.divideMessageByDate(getAdapter().getMessages(), false));
                            // For example, with 10 rows and a message that starts a new day, the
                            // list grows to 12 and rows 10 and 11 are announced.
                            getAdapter().notifyItemRangeInserted(count, getAdapter().getMessages().size() - count);
                            scrollMyListViewToBottomSmooth();
                        }
                    } catch (Exception ex) {
                        // If the comparison throws, for instance when the last row has no server
                        // id, the message is added anyway and the whole list is redrawn.
                        Log.e(TAG, ex.getMessage(), ex);
                        getAdapter().getMessages().add(msg);
                        getAdapter().setMessages(AppUtils.divideMessageByDate(getAdapter().getMessages(), false));
                        getAdapter().notifyDataSetChanged();
                        scrollMyListViewToBottomSmooth();
                    }

                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Searches from the newest row backwards for the same server id, or the same non-zero local
     * id, and updates only the first match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedMessage(MessageUpdatedEvent event) {
        Log.d(TAG, "onUpdatedMessage");
        try {
            MessageChat msg = event.getMsg();
            // Without both ids no row can be matched, so the event is ignored.
            if (AppUtils.isEmpty(msg.getIdTalk()) || AppUtils.isEmpty(getTalk().getIdServer())) {
                return;
            }

            if (msg.getIdTalk().equals(getTalk().getIdServer())) {
                for (int i = getAdapter().getMessages().size() - 1; i >= 0; i--) {
                    MessageChat msgCompare = getAdapter().getMessages().get(i);

                    if ((!AppUtils.isEmpty(msgCompare.getIdServer()) && !AppUtils.isEmpty(msg.getIdServer()) && msgCompare.getIdServer().equals(msg.getIdServer())) || (msgCompare.getId() != 0 && msgCompare.getId() == msg.getId())) {
                        // Own messages only take the new status and keep their other local fields;
                        // received messages are replaced entirely, but keep their local id.
                        if (msgCompare.isMine()) {
                            msgCompare.setStatus(msg.getStatus());
                        } else {
                            msg.setId(msgCompare.getId());
                            getAdapter().getMessages().set(i, msg);
                        }

                        getAdapter().notifyItemChanged(i);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedMessage(MessageDeletedEvent event) {
        Log.d(TAG, "onDeletedMessage");
        removeMessage(event.getMsg());
    }

    /**
     * Shows the typing notice for this talk's profile only. When typing stops, the saved presence
     * line comes back, or the subtitle is hidden if none was saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypingEvent(TypingEvent event) {
        Log.d(TAG, "onTypingEvent");
        if (event.getIdFrom().equals(getTalk().getIdProfile())) {

            if (event.isTyping()) {
                getChatToolbarSubTitle().setText(getResources().getText(R.string.typing));
                getChatToolbarSubTitle().setVisibility(View.VISIBLE);
            } else {
                if (getLastSubTitle().equals("")) {
                    getChatToolbarSubTitle().setText("");
                    getChatToolbarSubTitle().setVisibility(View.GONE);
                } else {
                    getChatToolbarSubTitle().setText(getLastSubTitle());
                    getChatToolbarSubTitle().setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Presence events come for every subscribed profile. This screen keeps the one for its talk
     * and unsubscribes any other profile it hears about.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPresence(Presence presence) {
        Log.d(TAG, "onPresence");

        try {
            // The profile ids are compared ignoring case.
            if (presence.getId().equalsIgnoreCase(getTalk().getIdProfile())) {
                this.presence = presence;
                updatePresence();
            } else {
                PresenceController.getInstance().unsubscribePresence(presence.getId());
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Removes the first row matching by server id, ignoring case, or by non-zero local id. The
     * list is divided by date again, so date separators stay correct, and the change is drawn on
     * the UI thread. It is used both for deletion events and for deletions made on this screen.
     */
    public void removeMessage(MessageChat msg) {
        try {
            if (msg.getIdTalk().equals(getTalk().getIdServer())) {
                MessageChat messageChat = null;

                for (MessageChat m : getAdapter().getMessages()) {
                    if ((m.getIdServer() != null && msg.getIdServer() != null && m.getIdServer().equalsIgnoreCase(msg.getIdServer())) || (m.getId() != 0 && m.getId() == msg.getId())) {
                        messageChat = m;
                        break;
                    }
                }

                if (messageChat != null) {
                    getAdapter().getMessages().remove(messageChat);
                    getAdapter().setMessages(AppUtils.divideMessageByDate(getAdapter().getMessages(), false));
                    runOnUiThread(() -> getAdapter().notifyDataSetChanged());
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Draws the presence line on the UI thread. Online shows "online" unless the typing notice is
     * up. Offline shows a last-seen text only when a last time is known, the peer does not hide it
     * and the local "prefLastSeen" preference is off; otherwise the subtitle is hidden.
     */
    private void updatePresence() {
        runOnUiThread(() -> {
            if (presence != null) {
                if (presence.isOnline()) {
                    setLastSubTitle(getResources().getText(R.string.online).toString());

                    if (!getChatToolbarSubTitle().getText().equals(getResources().getText(R.string.typing))) {
                        getChatToolbarSubTitle().setText(getResources().getText(R.string.online));
                        getChatToolbarSubTitle().setVisibility(View.VISIBLE);
                    }
                } else {
                    boolean prefLastSeen = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("prefLastSeen", false);

                    if (presence.getLast() != null && !presence.isHideLastSeen() && !prefLastSeen) {
                        String lastSeen;

                        // 0 days gives "today at" plus the time, 1 gives "yesterday at" plus the
                        // time, and 3 gives the offline_x_days text filled with 3.
                        int days = AppUtils.diffDays(new Date(), presence.getLast());
                        if (days == 0) {
                            lastSeen = getResources().getString(R.string.today_at) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(presence.getLast());
                        } else if (days == 1) {
                            lastSeen = getResources().getString(R.string.yesterday_at) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(presence.getLast());
                        } else {
                            lastSeen = getResources().getString(R.string.offline_x_days, days);
                        }

                        setLastSubTitle(lastSeen);
                        getChatToolbarSubTitle().setText(lastSeen);
                        getChatToolbarSubTitle().setVisibility(View.VISIBLE);

                    } else {
                        getChatToolbarSubTitle().setVisibility(View.GONE);
                    }
                }

            }
        });
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Scrolls 100 ms later, on the main thread, to the position equal to the message count, one
     * past the last index.
     */
    public void scrollMyListViewToBottomSmooth() {
        getList().postDelayed(() -> getList().smoothScrollToPosition(getAdapter().getMessages().size()), 100);
    }

    /**
     * For a blocked profile, hides upload and shows unblock instead of block. Each favorite action
     * exists as two items, either of which may be missing from the menu, so those items are
     * null-checked. Any exception is logged, and true keeps the menu shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            boolean blocked = BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile());
            if (blocked) {
                menu.findItem(R.id.action_upload).setVisible(false);
            }

            final MenuItem addFavorite = menu.findItem(R.id.action_add_favorite);
            if (addFavorite != null) {
                addFavorite.setVisible(!getTalk().isFavorite());
            }

            final MenuItem addFavorite2 = menu.findItem(R.id.action_add_favorite2);
            if (addFavorite2 != null) {
                addFavorite2.setVisible(!getTalk().isFavorite());
            }

            final MenuItem removeFavorite = menu.findItem(R.id.action_remove_favorite);
            if (removeFavorite != null) {
                removeFavorite.setVisible(getTalk().isFavorite());
            }

            final MenuItem removeFavorite2 = menu.findItem(R.id.action_remove_favorite2);
            if (removeFavorite2 != null) {
                removeFavorite2.setVisible(getTalk().isFavorite());
            }



            menu.findItem(R.id.action_block).setVisible(!blocked);
            menu.findItem(R.id.action_unblock).setVisible(blocked);

            return super.onPrepareOptionsMenu(menu);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return true;
    }

    /**
     * Opens the profile dialog over the chat; the rules menu item opens the same dialog.
     */
    private void openProfileInfo() {
        if (getTalk() != null) {
            DialogProfile dialogProfile = new DialogProfile(this, null, getTalk());
            dialogProfile.onCreateDialog();
        }
    }

    /**
     * Draws the chat background from the "bg" config. "default" or an empty value gives the
     * bundled image, "none" gives no image, and any other value is loaded by Picasso as an image
     * address. When that load fails, a toast appears and the config is reset to empty, so the next
     * draw uses the bundled image.
     */
    private void drawBackground() {
        String bg = ConfigController.getInstance().getConfig("bg");
        final ImageView img = (ImageView) findViewById(R.id.backImg);
        if (bg.equalsIgnoreCase("default") || bg.equalsIgnoreCase("")) {
            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.background_hd)
                    .centerCrop().fit()
                    .into(img);
        } else {
            if (bg.equalsIgnoreCase("none")) {
                img.setImageDrawable(null);
            } else {
                PicassoBigCache.getInstance().getPicassoBigCache().load(bg).centerCrop().fit().into(img, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.error), Toast.LENGTH_SHORT).show();
                        executor.execute(() -> {
                            ConfigController.getInstance().insert("bg", "");
                        });
                    }
                });
            }
        }
    }

    /**
     * Redraws the header on the UI thread. The "needs evaluation" banner shows when the config
     * waits for evaluation and the talk needs it. The avatar is shown plainly when there is a
     * thumbnail and no evaluation wait applies; it is blurred and rounded when a wait applies,
     * from Jelly Bean on; otherwise the default round avatar is used.
     */
    public void updateTalkDetail() {
        runOnUiThread(() -> {
                talkNeedEval.setVisibility(ConfigController.getInstance().needWaitEvalProfile() && getTalk().isNeedEval()? View.VISIBLE : View.GONE);
                if (getTalk() != null) {
                    if (!AppUtils.isEmpty(getTalk().getImageProfileThumb()) && (!getTalk().isNeedEval() || !ConfigController.getInstance().needWaitEvalProfile())) {
                        PicassoBigCache.getInstance().getPicassoBigCache().load(getTalk().getImageProfileThumb())
                                .transform(RoundImageTransformation.getInstance()) // Apply the transformation directly
                                .placeholder(R.drawable.default_avatar_round)
                                .fit()
                                .error(R.drawable.default_avatar_round)
                                .into(getChatToolbarImg(), new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        // A failed load drops the cached entry, so the next
                                        // attempt fetches the image again.
                                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(getTalk().getImageProfileThumb());
                                    }
                                });
                    } else if (getTalk().isNeedEval()  && !AppUtils.isEmpty(getTalk().getImageProfileThumb()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        List<Transformation> transformationList = new ArrayList<>();
                        transformationList.add(new BlurTransformation(getApplicationContext()));
                        transformationList.add(RoundImageTransformation.getInstance());


                        PicassoBigCache.getInstance().getPicassoBigCache().load(getTalk().getImageProfileThumb())
                                .transform(transformationList)
                                .placeholder(R.drawable.default_avatar_round)
                                .fit()
                                .error(R.drawable.default_avatar_round)
                                .into(getChatToolbarImg(), new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(getTalk().getImageProfileThumb());
                                    }
                                });
                    } else {
                        PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round)
                                .into(getChatToolbarImg());
                    }

                    getChatToolbarTitle().setText(getTalk().getNick());
                }
        });
    }

    /**
     * When this activity receives a configuration change itself, the background is fitted again to
     * the new size after 100 ms.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        new Handler().postDelayed(() -> drawBackground(), 100);
    }

    /**
     * Applies the block state to the input. The order matters: the input is disabled before the
     * blocked text is set, so the text watcher sees a disabled field and keeps typing false. When
     * unblocking, the text is cleared while the field is still disabled, which can hide the record
     * button, so that button is shown again afterwards.
     */
    public void checkTalkStatus() {
        boolean blocked = BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile());
        if (blocked) {
            btnAudioSend.setVisibility(View.GONE);
            btnSend.setVisibility(View.GONE);
            text.setEnabled(false);
            text.setText(getResources().getText(R.string.blocked_message));
        } else {
            text.setText("");
            btnAudioSend.setVisibility(View.VISIBLE);
            text.setEnabled(true);
        }
    }

    /**
     * A first press only closes an open emoji popup. Otherwise it drops the presence subscription,
     * stops playback and any recording, and then either returns to MainActivity with CLEAR_TOP,
     * when the chat was opened from a notification, or goes back normally. On any failure the
     * screen is simply finished.
     */
    @Override
    public void onBackPressed() {
        try {
            if(emojiPopup != null && emojiPopup.isShowing()) {
                emojiPopup.dismiss();
            } else {
                PresenceController.getInstance().unsubscribePresence(getTalk().getIdProfile());
                adapter.stopPlaying();
                stopRecording();

                if (getIntent().getExtras().getBoolean("from_notification", false)) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        } catch(Exception ex) {
            Crashlytics.logException(ex);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    /**
     * Scrolls to the newest message when the talk has unread messages, marks the talk read and
     * removes the message notification while the chat is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getTalk().getNews() > 0) {
            scrollMyListViewToBottomSmooth();
        }

        if (getTalk() != null) {
            talkController.markRead(getTalk().getIdServer());
        }

        NotificationChat.removeMessageNotification();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Playback and recording stop when the screen leaves the front. stopRecording does not send
     * the recording or hide the record panel.
     */
    @Override
    protected void onPause() {
        adapter.stopPlaying();
        stopRecording();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The empty string tells other code that no chat screen holds an id any more.
        CHAT_OPENED_ID = "";
        EventBus.getDefault().unregister(this);
        // However the screen closes, the presence subscription of the load goes, and the
        // executor's thread ends once its queued work is done; the background's load, whose error
        // would use the executor, is cancelled first.
        if (getTalk() != null) {
            PresenceController.getInstance().unsubscribePresence(getTalk().getIdProfile());
        }
        PicassoBigCache.getInstance().getPicassoBigCache().cancelRequest((ImageView) findViewById(R.id.backImg));
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Handled items return true, except the favorite actions, which fall through to super like
     * unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            int id = item.getItemId();


            if (id == R.id.action_settings) {
                return true;
            }

            if (id == R.id.action_bg) {
                openMenuBackground();
                return true;
            }



            if (id == R.id.action_rules) {
                openProfileInfo();
                return true;
            }




            if (id == R.id.action_clean) {
                // After confirmation, the stored messages are removed through the controller and
                // the shown list is emptied and redrawn.
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.clean_messages_confirm)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            msgController.cleanChat(getTalk().getIdServer());

                            getAdapter().getMessages().clear();
                            runOnUiThread(() -> getAdapter().notifyDataSetChanged());
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();



                return true;
            }

            if (id == R.id.action_report) {
                // values[0] is the reason's int value, sent with the "REPORT" type.
                new ReportProfileDialog(this, null, (Object... values) -> {
                    int messageRes = (int) values[0];
                    ReportProfileController.getInstance().addExecutor(messageRes, "REPORT" , getTalk(), false);
                    Toast.makeText(this, R.string.profile_reported, Toast.LENGTH_SHORT).show();
                }).onCreateDialog();



                return true;
            }

            if (id == R.id.action_exit) {
                // values[0] is the reason, reported with "DELETE_TALK" only when above zero;
                // values[1] asks for a block as well. The talk is then deleted and the screen
                // left.
                new DeleteTalkDialog(this, null, (Object... values) -> {
                    int message = (int) values[0];
                    boolean blocked = (boolean) values[1];

                    if (message > 0) {
                        ReportProfileController.getInstance().addExecutor(message, "DELETE_TALK", getTalk(), false);
                    }

                    if (blocked) {
                        BlockProfileController.getInstance().addExecutor(getTalk());
                    }

                    Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();

                    talkController.delete(getTalk());
                    onBackPressed();
                }).onCreateDialog();



                return true;
            }

            if (android.R.id.home == id) {
                onBackPressed();
                return true;
            }

            if (R.id.action_block == id) {
                // A reason above zero is reported with "BLOCK". The block is then stored, and the
                // menu and input are refreshed to the blocked state.
                new BlockProfileDialog(this, null, (Object... values) -> {
                    int message = (int) values[0];

                    if (message > 0) {
                        ReportProfileController.getInstance().addExecutor(message, "BLOCK", getTalk(), false);
                    }

                    BlockProfileController.getInstance().add(getTalk());

                    Toast.makeText(getApplicationContext(), R.string.blocked_message, Toast.LENGTH_SHORT).show();
                    invalidateOptionsMenu();
                    checkTalkStatus();
                }).onCreateDialog();



                return true;
            }

            if (R.id.action_unblock == id) {
                BlockProfileController.getInstance().remove(getTalk().getIdProfile());

                Toast.makeText(getApplicationContext(), R.string.unblocked_message, Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                checkTalkStatus();
                return true;
            }


            if (id == R.id.action_upload) {
                openMenuUpload();
                return true;
            }

            // Adding a favorite stores the talk first when it is not yet stored (talkingTo is
            // false) and then sets the flag, all on a new thread. The menu changes at once,
            // without waiting for that thread.
            if (id == R.id.action_add_favorite || id == R.id.action_add_favorite2) {
                Thread thread = new Thread(() -> {
                    try {
                        if(!TalkController.getInstance().talkingTo(talk.getIdServer())) {
                            TalkController.getInstance().insert(talk);
                        }
                        TalkController.getInstance().updateFavorite(talk.getIdServer(), true);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                });
                thread.start();
                Toast.makeText(getApplicationContext(), R.string.msg_added_favorite, Toast.LENGTH_SHORT).show();
                talk.setFavorite(true);
                invalidateOptionsMenu();
            } else if (id == R.id.action_remove_favorite || id == R.id.action_remove_favorite2) {


                // Removal runs on the main thread and needs no prior insert.
                TalkController.getInstance().updateFavorite(talk.getIdServer(), false);
                Toast.makeText(getApplicationContext(), R.string.msg_removed_favorite, Toast.LENGTH_SHORT).show();
                talk.setFavorite(false);
                invalidateOptionsMenu();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * EasyPermissions calls this again after the permissions asked for with code 102 are granted.
     * The checks run in order: sending images allowed, permissions present, profile not blocked.
     * The picker's result comes back to onActivityResult with request code 100.
     */
    @AfterPermissionGranted(102)
    private void openMenuUpload() {
        if (showDialogCanNotUpload()) {
            return;
        }

        if (!EasyPermissions.hasPermissions(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage),
                    102, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});

            return;
        }

        boolean blocked = BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile());
        if (blocked) {
            return;
        }

        ImagePicker.with(this) //  Initialize ImagePicker with activity or fragment context
                .setCameraOnly(false)               //  Not camera only
                .setMultipleMode(false)             // Select multiple images or single image
                .setFolderMode(true)               // Folder mode
                .setShowCamera(true)                // Show camera button
                .setSavePath(getResources().getString(R.string.app_name))
                .start();
    }

    /**
     * Returns true after showing the "can't upload" dialog, so callers stop; returns false when
     * MessageController allows an image in this talk.
     */
    private boolean showDialogCanNotUpload() {
        if (MessageController.getInstance().canSendImage(getTalk().getIdServer())) {
            return false;
        }

        new AlertDialog.Builder(this).setMessage(getResources().getText(R.string.msg_can_not_upload))
                .setPositiveButton("OK", ((dialog, which) -> {
                    dialog.dismiss();

                })).setCancelable(false).show();

        return true;
    }

    /**
     * Camera-only version of openMenuUpload, using request code 105 so the re-invocation after a
     * grant reaches this method.
     */
    @AfterPermissionGranted(105)
    private void openMenuUploadCamera() {
        if(showDialogCanNotUpload()) {
            return;
        }

        if (!EasyPermissions.hasPermissions(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage),
                    105, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});

            return;
        }

        boolean blocked = BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile());
        if (blocked) {
            return;
        }

        ImagePicker.with(this)
                .setCameraOnly(true)
                .setSavePath(getResources().getString(R.string.app_name))
                .setKeepScreenOn(true)
                .start();
    }

    /**
     * Offers three choices. The first opens the system image picker with request code 3, using
     * ACTION_OPEN_DOCUMENT from KitKat on so the read grant can be kept. The other two store
     * "default" or "none". Config writes run on the executor, and the redraw follows on the UI
     * thread.
     */
    @AfterPermissionGranted(101)
    private void openMenuBackground() {
        if (!EasyPermissions.hasPermissions(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage),
                    101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

            return;
        }

        final ChatActivity activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);

        arrayAdapter.add(getResources().getString(R.string.change_background_choose));
        arrayAdapter.add(getResources().getString(R.string.change_background_default));
        arrayAdapter.add(getResources().getString(R.string.change_background_no_wallpaper));

        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            switch (which) {
                case 0:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getText(R.string.change_background_title)), 3);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        activity.startActivityForResult(intent, 3);
                    }
                    // Redraws the current setting; the newly picked image arrives later through
                    // onActivityResult.
                    activity.drawBackground();

                    break;

                case 1:
                    executor.execute(() -> {
                        ConfigController.getInstance().insert("bg", "default");
                        activity.runOnUiThread(() -> drawBackground());
                    });

                    break;

                case 2:
                    executor.execute(() -> {
                        ConfigController.getInstance().insert("bg", "none");
                        activity.runOnUiThread(() -> drawBackground());
                    });
                    break;


                default:
                    break;
            }

        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Result codes 100 (picker), 301 (upload of "url_upload", for any request code) and 3
     * (background) are handled first. Crop results are checked separately afterwards. super is
     * reached in every case through finally.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            // 100: image picker request code
            if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
                ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
                if (images != null) {
                    // Multiple mode is off, so normally there is one image; each one would open
                    // its own crop screen.
                    for (Image image : images) {
                        openCrop(image.getPath());
                    }
                }
            } else if (resultCode == 301) {
                String urlImg = data.getStringExtra("url_upload");
                uploadImage(urlImg, null);
            } else if (requestCode == 3) {
                if(data == null) {
                    return;
                }

                final String uri = data.getDataString();
                // The document picker's read grant lasts past a restart only once it is taken.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The picked address is stored as the new "bg" value and drawn once the write is
                // done.
                executor.execute(() -> {
                    ConfigController.getInstance().insert("bg", uri);
                    runOnUiThread(() -> drawBackground());
                });
            }

            if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                handleCrop(data);
                return;
            }

            if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                Log.e("Crop", cropError.getLocalizedMessage(), cropError);
                Toast.makeText(this, cropError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        } finally {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The cropped image is resized into a file with a random UUID name, so files do not overwrite
     * each other. It is then shared through this app's "<package>.fileprovider" authority and
     * uploaded as a new message, since the message argument is null.
     */
    private void handleCrop(Intent data) {
        try {
            Uri resultUri = UCrop.getOutput(data);

            File file = AppUtils.resizeImg(resultUri, "upload_" + UUID.randomUUID().toString() + ".jpg", 640, 90);

            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".fileprovider", file);

            uploadImage(contentUri.toString(), null);

        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            Crashlytics.logException(ex);
        }
    }


    /**
     * Both crop entry points write to the same "cropped" cache file, deleting it first, so each
     * crop replaces the previous output.
     */
    private void openCrop(Uri path) {
        try {
            File destinationFile = new File(getCacheDir(), "cropped");

            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            Uri destination = Uri.fromFile(destinationFile);

            UCrop.Options options = new UCrop.Options();

            options.setToolbarTitle(getResources().getString(R.string.send_image));

            UCrop uCrop = UCrop.of(path, destination)
                    .withOptions(options);

            uCrop.start(this);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Prefers a content URI from the app's FileProvider. FileProvider.getUriForFile throws for a
     * path outside its configured roots, and then a plain file URI is used instead.
     */
    private void openCrop(String path) {
        try {
            File destinationFile = new File(getCacheDir(), "cropped");

            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            Uri destination = Uri.fromFile(destinationFile);
            Uri source = null;

            try {
                source = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".fileprovider", new File(path));
            } catch(Exception ex) {
                source = Uri.fromFile(new File(path));
            }

            UCrop.Options options = new UCrop.Options();

            options.setToolbarTitle(getResources().getString(R.string.send_image));

            UCrop uCrop = UCrop.of(source, destination)
                    .withOptions(options);

            uCrop.start(this);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * The null message means the upload task is given no existing message.
     */
    private void uploadImage(String uri, MessageChat msg) {
        UploadImageMessageV2Task.doUpload(getTalk(), uri, msg);
    }

    /**
     * Returning false tells the action mode that nothing in its menu changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.chat_action, menu);
        return true;
    }

    /**
     * Handles the selection bar's actions: select all, copy and delete. Select all toggles each
     * unselected position through myToggleSelection, which skips position 0, separators and
     * load-more rows. The title shows the selected count.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        try {
            if (item.getItemId() == R.id.select_all) {
                if (adapter.getItemCount() > 0) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (!adapter.getSelectedIds().get(i, false)) {
                            myToggleSelection(i);
                        }
                    }
                }
                mode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
            } else if (item.getItemId() == R.id.copy) {
                List<Integer> selected = adapter.getSelectedItems();
                if (selected.size() > 0) {

                    // Copies text messages only, each as "[nick] : text", with the user's own nick
                    // for their messages and the talk's nick for received ones; lines are
                    // separated by CRLF. The toast counts every selected row.
                    StringBuilder msg = new StringBuilder();

                    for (int i = 0; i < selected.size(); i++) {
                        MessageChat message = adapter.getMessages().get(selected.get(i));
                        if (message.getType().equals(MessageType.TEXT)) {
                            if (message.isMine()) {
                                msg.append("[");
                                msg.append(UserController.getInstance().getUser().getUserDetail().getNick());
                                msg.append("] : ");
                                msg.append(message.getMessage());
                            } else {
                                msg.append("[");
                                msg.append(getTalk().getNick());
                                msg.append("] : ");
                                msg.append(message.getMessage());
                            }

                            if (i < selected.size() - 1) {
                                msg.append("\r\n");
                            }
                        }
                    }

                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", msg.toString());
                    cm.setPrimaryClip(clip);

                    Toast.makeText(getApplicationContext(), selected.size() + " " + getResources().getText(R.string.copied), Toast.LENGTH_SHORT).show();
                }

                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.delete) {
                final ChatActivity _this = this;
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.delete_selected_messages)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            // Messages are picked out by position before any removal, because
                            // removeMessage changes the positions. Deletion from storage is queued
                            // on the executor, while the rows are removed from the list at once.
                            List<Integer> selected = _this.getAdapter().getSelectedItems();
                            MessageChat[] messages = new MessageChat[selected.size()];
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                MessageChat message = _this.getAdapter().getMessages().get(selected.get(i));
                                messages[i] = message;
                            }

                            executor.execute(() -> {
                                MessageController.getInstance().delete(messages);
                            });

                            for (MessageChat message : messages) {
                                removeMessage(message);
                            }

                            ON_ACTION_MODE = false;

                            if (actionMode != null) {
                                actionMode.finish();
                            }

                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            ON_ACTION_MODE = false;

                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }).show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return true;
    }

    /**
     * Whatever closes the bar, the flag, the reference and the adapter's selections are cleared
     * together.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ON_ACTION_MODE = false;
        actionMode = null;
        adapter.clearSelections();
    }

    /**
     * The detector sees every touch, and false is returned so the list and its rows still handle
     * the touch themselves.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * A tap toggles a row only while the selection bar is open. A long press opens the bar, when
     * it is not already open, and selects the pressed row.
     */
    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View child = list.findChildViewUnder(e.getX(), e.getY());
            int pos = list.getChildAdapterPosition(child);

            if (actionMode != null) {
                myToggleSelection(pos);
                return true;
            }

            return super.onSingleTapConfirmed(e);
        }


        @Override
        public void onLongPress(MotionEvent e) {
            View child = list.findChildViewUnder(e.getX(), e.getY());
            if (actionMode != null) {
                return;
            }
            // Start the CAB using the ActionMode.Callback defined above
            actionMode = startSupportActionMode(ChatActivity.this);
            ON_ACTION_MODE = true;
            int pos = list.getChildAdapterPosition(child);
            myToggleSelection(pos);
            super.onLongPress(e);

        }
    }

    /**
     * Only positions above 0 are considered, and separator or load-more rows are not toggled. When
     * the selected count reaches zero, the bar is closed and all selection state is cleared.
     */
    private void myToggleSelection(int idx) {
        try {
            if (idx > 0 && adapter.getMessages().size() > 0 && adapter.getMessages().size() >= idx) {
                MessageChat chatMessageObj = adapter.getMessages().get(idx);
                if (!(chatMessageObj instanceof MessageSeparator) && !(chatMessageObj instanceof MessageLoadMore)) {
                    adapter.toggleSelection(idx);
                    String title = String.valueOf(adapter.getSelectedItemCount());
                    actionMode.setTitle(title);
                }
                if (adapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                    actionMode = null;
                    ON_ACTION_MODE = false;
                    adapter.clearSelections();
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public RecyclerView getList() {
        return list;
    }

    public void setList(RecyclerView list) {
        this.list = list;
    }

    /**
     * onUpdatedTalk replaces the talk with a clone, so a reference taken earlier keeps the old
     * object.
     */
    public void setTalk(TalkChat talk) {
        this.talk = talk;
    }

    public TalkChat getTalk() {
        return talk;
    }

    public boolean isNova() {
        return nova;
    }

    public void setNova(boolean nova) {
        this.nova = nova;
    }

    public TextView getChatToolbarTitle() {
        return chatToolbarTitle;
    }

    public void setChatToolbarTitle(TextView chatToolbarTitle) {
        this.chatToolbarTitle = chatToolbarTitle;
    }

    public TextView getChatToolbarSubTitle() {
        return chatToolbarSubTitle;
    }

    public void setChatToolbarSubTitle(TextView chatToolbarSubTitle) {
        this.chatToolbarSubTitle = chatToolbarSubTitle;
    }

    public ImageView getChatToolbarImg() {
        return chatToolbarImg;
    }

    public void setChatToolbarImg(ImageView chatToolbarImg) {
        this.chatToolbarImg = chatToolbarImg;
    }

    public String getLastSubTitle() {
        return lastSubTitle;
    }

    public void setLastSubTitle(String lastSubTitle) {
        this.lastSubTitle = lastSubTitle;
    }

    public MessageRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(MessageRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }
}
