/*
 * Hosts the main screen: a ViewPager of two TalksFragment pages, the talks and the favourites,
 * whose tabs hide when there are no favourites. Its options menu leads to search, profile editing,
 * settings and the blocked list. onResume sets running and repeats the version, activation and ban
 * checks each time the screen returns, and onPause clears running. EventBus subscribers registered
 * in onCreate clear both pages, force an update, or leave for the banned, splash or deactivated
 * screens; onDestroy undoes that registration.
 */
package com.br.tallania;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dialog.CallbackDialog;
import com.br.tallania.dialog.SearchDialog;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.AccountExitedEvent;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.CleanTalksEvent;
import com.br.tallania.events.DeactivateProfileEvent;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.UpdateAppEvent;
import com.br.tallania.util.AppConstants;
import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: the talks page and, in tabs shown only while favourites exist, the favourites
 * page; its menu reaches search, profile, settings and the blocked list.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True while a TalksFragment selection action mode is open.
     */
    public static boolean ON_ACTION_MODE = false;
    /**
     * True while this screen is in front; MessageController then shows no notification.
     */
    public static boolean running = false;

    /**
     * Filled in instantiateItem rather than getItem, so fragments the manager restores are also
     * held. A slot stays null until its page is built, which is why onCleanTalksEvent checks for
     * null.
     */
    private final TalksFragment[] pages = new TalksFragment[2];
    private TabLayout tabs;
    private ViewPager pager;
    /**
     * Kept so callbackDialog can close the search dialog; it stays null until the first search is
     * opened.
     */
    private SearchDialog searchDialog;
    /**
     * The one force-update dialog, kept so a later check can see it is already showing, or hide
     * it.
     */
    private AlertDialog dialogForceUpdate;

    /**
     * SearchDialog's answer: a count (list mode) opens the result grid, a ResultSearchEvent (single
     * mode) opens a chat with the profile found.
     */
    CallbackDialog callbackDialog = values -> {
        if (searchDialog != null) {
            searchDialog.closeAlert();
        }
        // values[0] decides the mode: a ResultSearchEvent carries the single profile found, and
        // anything else opens the result grid.
        if (values[0] instanceof ResultSearchEvent) {
            openChat(((ResultSearchEvent) values[0]).getSearch());
        } else {
            startActivity(new Intent(this, ResultSearchActivity.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        // FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem
        // runs only when no fragment exists yet for a position.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                // Position 0 is the talks page and position 1 the favourites page; getPageTitle
                // uses the same mapping for the titles.
                args.putString(TalksFragment.TYPE, position == 0 ? TalksFragment.TALKS : TalksFragment.FAVORITES);
                TalksFragment fragment = new TalksFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also catches the fragments the manager restores.
                pages[position] = (TalksFragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                // Always two pages, even while the tabs are hidden.
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getText(position == 0 ? R.string.talks : R.string.favorites);
            }
        });
        tabs.setupWithViewPager(pager);
        // Starts with the tabs hidden and the talks page shown until showHideTabs is called with
        // true.
        showHideTabs(false);

        // The registration lasts until onDestroy, so the handlers also run while the screen is
        // paused; onDeactivateProfileEvent checks running for that reason.
        EventBus.getDefault().register(this);

        // A tap on the new-message notification (NotificationChat): when its messages are all in
        // one talk, that talk opens, marked so that its back button comes here.
        if (savedInstanceState == null && getIntent().getBooleanExtra("from_notification", false)
                && TalkController.getInstance().talksUnreadCount().getTotalTalks() == 1) {
            // Only the newest unread message is needed, since exactly one talk has unread
            // messages. An empty list opens nothing, and the savedInstanceState check keeps a
            // recreated activity from opening the chat a second time.
            List<MessageChat> unread = MessageController.getInstance().lastUnreadMessages(1);
            if (!unread.isEmpty()) {
                Intent chat = new Intent(this, ChatActivity.class);
                chat.putExtra("conversa", TalkController.getInstance().getTalk(unread.get(0).getIdTalk()));
                chat.putExtra("from_notification", true);
                startActivity(chat);
            }
        }
    }

    /**
     * Without favourites it also moves back to the talks page, so the favourites page is not left
     * on screen behind hidden tabs.
     */
    public void showHideTabs(boolean hasFavorites) {
        tabs.setVisibility(hasFavorites ? View.VISIBLE : View.GONE);
        if (!hasFavorites) {
            pager.setCurrentItem(0);
        }
    }

    /**
     * Opens the chat with a profile found, reusing the talk with it when there is one, as
     * ResultSearchActivity does.
     */
    private void openChat(UserDetail item) {
        // An existing talk is reused as it is. Otherwise a new TalkChat is built from the profile,
        // with no messages, no unread count, status SENT and the current time, and it is not
        // stored here.
        TalkChat talk = TalkController.getInstance().getTalkByProfile(item.getId());
        if (talk == null) {
            talk = new TalkChat();
            talk.setAge(item.getAge());
            talk.setIdProfile(item.getId());
            talk.setBlocked(false);
            talk.setGender(item.getGender());
            talk.setImageProfile(item.getImgProfile());
            talk.setImageProfileThumb(item.getImgProfileThumb());
            talk.setLastMessageId(0);
            talk.setNews(0);
            talk.setNick(item.getNick());
            talk.setLastUpdate(new Date());
            talk.setStatus(StatusType.SENT);
            talk.setNeedEval(item.isNeedEval());
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("conversa", talk);
        // The "nova" extra is set whether the talk was found or built.
        intent.putExtra("nova", true);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Search opens only once the user's own detail is stored locally; otherwise the item
            // does nothing but is still reported as handled.
            if (UserController.getInstance().haveLocalDetail()) {
                searchDialog = new SearchDialog(this, callbackDialog);
                searchDialog.onCreateDialog();
            }
        } else if (id == R.id.action_edit_profile) {
            startActivity(new Intent(this, EditProfileActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, UserSettingActivity.class));
        } else if (id == R.id.action_blocked_list) {
            startActivity(new Intent(this, BlockedListActivity.class));
        } else {
            // Unknown items go to the superclass, which reports whether it handled them; the four
            // known ones fall through to return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCleanTalksEvent(CleanTalksEvent event) {
        // Clears both pages, skipping a slot whose fragment was never instantiated.
        for (TalksFragment page : pages) {
            if (page != null) {
                page.cleanTalks();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAppEvent(UpdateAppEvent event) {
        verifyAppVersion();
    }

    /**
     * A non-cancellable dialog sends the user to the store while this version is below the
     * minimal one, as RegisterActivity does for registration.
     */
    private void verifyAppVersion() {
        try {
            if (ConfigController.getInstance().needUpdate()) {
                // A dialog that is already showing is left as it is, so repeated events and
                // resumes do not stack dialogs.
                if (dialogForceUpdate == null || !dialogForceUpdate.isShowing()) {
                    dialogForceUpdate = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getResources().getText(R.string.please_update))
                            .setPositiveButton("OK", (dialog, which) -> {
                                try {
                                    // Opens the store link with ACTION_VIEW; if the activity
                                    // cannot be started, for example when no app handles the link,
                                    // a toast shows instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.APP_PLAYSTORE)));
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                                }
                            }).setCancelable(false).show();
                }
            } else if (dialogForceUpdate != null && dialogForceUpdate.isShowing()) {
                // Once needUpdate is false, a dialog still showing is hidden.
                dialogForceUpdate.hide();
            }
        } catch (Exception e) {
            // Any failure in the check is only logged, so the version check cannot crash the
            // screen.
            Crashlytics.logException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        // The banned screen starts without clearing the task; finishing this activity leaves the
        // banned screen on top.
        startActivity(new Intent(getApplicationContext(), AppBannedActivity.class));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountExitedEvent(AccountExitedEvent event) {
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        // CLEAR_TOP with NEW_TASK returns to the splash screen and closes any activities above an
        // existing instance of it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Only while in front: the settings screen handles its own deactivation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeactivateProfileEvent(DeactivateProfileEvent event) {
        if (running && event.isSuccess()) {
            verifyProfileActive();
        }
    }

    private void verifyProfileActive() {
        // Only the local state is checked. When the profile is inactive, the deactivated screen
        // replaces the whole task, which removes this activity without a finish call.
        if (!UserController.getInstance().profileActive()) {
            Intent intent = new Intent(getApplicationContext(), DeactivatedProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Version, activation and ban state can change while another screen is on top, so each
        // return to the front checks them again.
        verifyAppVersion();
        verifyProfileActive();
        UserController.getInstance().verifyAppBannedOrBlocked();
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call; while it is false, onDeactivateProfileEvent ignores
        // events.
        running = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here rather than in onPause keeps the handlers active while another screen
        // is on top.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
