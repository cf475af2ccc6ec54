/*
 * Shows a list of conversations, either all talks or only favorites as chosen by the type
 * argument, in a RecyclerView fed by a TalksAdapter that is built around listTalks. On its first
 * view creation it registers with EventBus, fills the rows synchronously from TalkController, then
 * pages in more rows in the background through loadMore and LoadItens, triggered again by endless
 * scrolling. Fetched rows are merged without duplicate profile ids, and updateTalks sorts, redraws
 * and switches between the list and the tab's empty view. EventBus events for added, updated and
 * deleted talks and for typing edit the same adapter list on the main thread. A long press opens
 * an action mode in which taps toggle row selection and the menu selects all or deletes through a
 * confirmation dialog.
 */
package com.br.tallania;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ReportProfileController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.dialog.DeleteTalkDialog;
import com.br.tallania.dialog.SearchDialog;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.events.TalkAddedEvent;
import com.br.tallania.events.TalkDeletedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.widget.EndlessRecyclerViewScrollListener;
import com.br.tallania.widget.adapter.TalksAdapter;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TalksFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback {
    /**
     * Values of type. Most checks compare them ignoring case, but onAddTalkEvent uses an exact
     * match.
     */
    public static final String TALKS = "talks";
    public static final String FAVORITES = "favorites";
    private static final String TAG = "TalksFragment";
    /**
     * Argument key read in onCreateView; the arguments must carry it, since type is dereferenced
     * without a null check in many places.
     */
    public static final String TYPE = "type";
    /**
     * True while a LoadItens task is pending, so loadMore starts at most one fetch at a time;
     * cleared in onPostExecute and in reload.
     */
    private boolean loadingMore = false;
    private String type = TALKS;
    private TalksAdapter adapter;
    private SearchDialog alertSearch;
    private LinearLayout noChats;
    private LinearLayout noFavorites;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    private GestureDetectorCompat gestureDetector;
    private ActionMode actionMode;
    private View view;

    /**
     * Created when the fragment is constructed; onPostExecute posts the merge of fetched rows
     * through it.
     */
    private Handler handler = new Handler();
    /**
     * Handed to the adapter; its size is the offset passed to TalkController.list when paging.
     */
    private List<TalkChat> listTalks = new ArrayList<>();

    /**
     * reload starts an asynchronous fetch, so updateTalks here sees the emptied list and shows the
     * empty view until the fetch is merged.
     */
    public void cleanTalks() {
        try {
            reload();
            updateTalks();
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Fragments need a public no-argument constructor for recreation; the layout manager is only
     * built in onCreateView.
     */
    public TalksFragment() {
        layoutManager = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so registration, listeners and the first load run once per fragment
        // instance and later calls return the same view; the registration is undone in onDestroy.
        if (view == null) {
            EventBus.getDefault().register(this);
            type = getArguments().getString(TYPE);
            view = inflater.inflate(R.layout.activity_main_fragment_talks, container, false);

            final Button actionSearch = (Button) view.findViewById(R.id.noChatsSearch);
            // When the user's details are stored locally, a hidden user is made visible again
            // before the search dialog opens with the activity's callback; the host must be a
            // MainActivity for the casts to hold.
            actionSearch.setOnClickListener(v -> {
                try {
                    if (UserController.getInstance().haveLocalDetail()) {
                        User user = UserController.getInstance().getUser();
                        if (user != null && user.getUserConfig().isHideMe()) {
                            UserController.getInstance().hideMe(false);
                        }
                        alertSearch = new SearchDialog(getActivity(), ((MainActivity) getActivity()).callbackDialog);
                        alertSearch.onCreateDialog();
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            });

            noChats = (LinearLayout) view.findViewById(R.id.noChats);
            noFavorites = (LinearLayout) view.findViewById(R.id.noFavorites);
            list = (RecyclerView) view.findViewById(R.id.listViewChat);
            adapter = new TalksAdapter((MainActivity) getActivity(), listTalks);

            list.setAdapter(adapter);

            layoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(layoutManager);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(list.getContext(), layoutManager.getOrientation());
            list.addItemDecoration(itemDecoration);

            list.addOnItemTouchListener(this);
            gestureDetector = new GestureDetectorCompat(getActivity(), new RecyclerViewTalksOnGestureListener());

            // First page is read on the calling thread; loadMore then fetches from offset
            // listTalks.size() and its merge drops rows whose profile id is already shown.
            adapter.getTalks().addAll(TalkController.getInstance().list(type.equalsIgnoreCase(FAVORITES), listTalks.size()));
            updateTalks();

            loadMore();

            // onLoadMore fetches the next page; itemsVisibleOnIdle subscribes to the profile of
            // each row in the inclusive visible range, e.g. first 2 and last 5 subscribe four
            // rows. The first failing row, such as a position past the list end, stops the loop.
            EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadMore();
                }

                @Override
                public void itemsVisibleOnIdle(int firstVisiblePosition, int lastVisiblePosition) {
                    Log.d(TAG, "firstVisiblePosition: " + firstVisiblePosition + " lastVisiblePosition: "+  lastVisiblePosition);
                    for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                        try {
                            TalkChat talkChat = adapter.getTalks().get(i);
                            Log.d(TAG, "visible: " + talkChat.getNick());
                            UserController.getInstance().subscribeProfile(talkChat.getIdProfile());
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getLocalizedMessage(), ex);
                            break;
                        }
                    }
                }
            };

            list.addOnScrollListener(scrollListener);
        }

        return view;
    }

    /**
     * loadingMore is reset first so the following loadMore is not skipped; both lists are cleared
     * and the adapter notified, so the fetch starts from offset 0.
     */
    public void reload() {
        try {
            loadingMore = false;
            listTalks.clear();
            if (adapter != null && adapter.getTalks() != null) {
                adapter.getTalks().clear();
                adapter.notifyDataSetChanged();
            }
            loadMore();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            Crashlytics.logException(ex);
        }


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Finishing the mode also runs onDestroyActionMode, which clears the selection.
     */
    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            MainActivity.ON_ACTION_MODE = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the search dialog when the fragment stops being in the foreground.
        if (alertSearch != null) {
            alertSearch.closeAlert();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }


    /**
     * Every touch goes to the gesture detector for tap and long-press handling, but false is
     * returned so the RecyclerView and its rows still receive the event normally.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Returning true lets the mode start with the main_action menu.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.main_action, menu);

        return true;
    }

    /**
     * False tells the framework the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        try {
            // Select all toggles only rows whose talk id, narrowed to int, is not yet in the
            // selected ids, so already selected rows stay selected. With three rows and row 1
            // selected, rows 0 and 2 are toggled and the title becomes 3.
            if (item.getItemId() == R.id.select_all) {
                if (adapter.getItemCount() > 0) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        TalkChat talkChat = adapter.getTalks().get(i);
                        int id = (int) talkChat.getId();

                        if (!adapter.getSelectedIds().get(id, false)) {
                            myToggleSelection(i);
                        }
                    }
                }

                mode.setTitle(String.valueOf(adapter.getSelectedItemCount()));

            } else if (item.getItemId() == R.id.delete) {
                // The dialog gets one argument telling whether this is the talks tab. Its callback
                // returns the report type, the block flag and whether to keep favorites, in that
                // order.
                boolean isTalks = !type.equalsIgnoreCase(FAVORITES);
                final TalksFragment fragment = this;

                DeleteTalkDialog deleteTalkDialog = new DeleteTalkDialog(getActivity(), new Object[] { isTalks }, args -> {
                    try {
                        int reportType = (int) args[0];
                        boolean blocked = (boolean) args[1];
                        boolean keepFavorites = (boolean) args[2];

                        SparseBooleanArray data = fragment.adapter.getSelectedIds();
                        List<TalkChat> list = new ArrayList<>();

                        // Selected keys are resolved to talks, from last to first, and collected
                        // before any deletion, so removing rows cannot disturb this walk. Missing
                        // talks are skipped, and so are favorites when keepFavorites is set.
                        for (int i = (data.size() - 1); i >= 0; i--) {
                            TalkChat talkChat = fragment.adapter.getItemById(data.keyAt(i));

                            if (talkChat != null && (!talkChat.isFavorite() || !keepFavorites)) {
                                list.add(talkChat);
                            }
                        }

                        for (TalkChat talkChat : list) {
                            // A report type above zero means a report was asked for; zero or less
                            // skips reporting.
                            if (reportType > 0) {
                                ReportProfileController.getInstance().addExecutor(reportType, "DELETE_TALKS", talkChat, false);
                            }

                            if (blocked) {
                                BlockProfileController.getInstance().addExecutor(talkChat);
                            }

                            // Each talk is deleted through TalkController, then removed from the
                            // adapter list, which is redrawn after every removal.
                            TalkController.getInstance().delete(talkChat);
                            fragment.adapter.getTalks().remove(talkChat);
                            fragment.adapter.notifyDataSetChanged();
                        }

                        // Reports the number actually deleted; e.g. three selected rows with one
                        // kept favorite show 2.
                        Toast.makeText(fragment.getContext(), list.size() + " " + fragment.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    } finally {
                        // The mode is finished even when a step fails, which clears the selection
                        // through onDestroyActionMode.
                        mode.finish();
                    }
                });

                deleteTalkDialog.onCreateDialog();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        // Every item click is reported as handled.
        return true;
    }

    /**
     * Runs however the mode ends, by back press or by finish, resetting the activity flag, the
     * field and the selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        MainActivity.ON_ACTION_MODE = false;
        actionMode = null;
        adapter.clearSelections();
    }

    /**
     * Replaces the first row with the same profile id, ignoring case. In the favorites tab a talk
     * no longer marked favorite is then removed, which finds the row just replaced, while a
     * favorite not yet listed is appended. In the talks tab an update with no matching row is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTalkEvent(TalkUpdatedEvent e) {
        Log.d(TAG, "onUpdateTalkEvent");
        if (e.getTalkChat() == null) {
            return;
        }

        try {
            TalkChat talkChat = e.getTalkChat();

            if (adapter != null && adapter.getTalks() != null) {
                List<TalkChat> listTalks = adapter.getTalks();

                synchronized (listTalks) {
                    boolean change = false;

                    for (int i = 0; i < listTalks.size(); i++) {
                        if (listTalks.get(i).getIdProfile().equalsIgnoreCase(talkChat.getIdProfile())) {
                            change = true;
                            listTalks.set(i, talkChat);
                            break;
                        }
                    }


                    if (type.equalsIgnoreCase(FAVORITES)) {
                        if (!talkChat.isFavorite()) {
                            TalkChat fTalk = null;

                            for (TalkChat fTalks : listTalks) {
                                synchronized (fTalks) {
                                    if (fTalks.getIdProfile().equalsIgnoreCase(talkChat.getIdProfile())
                                            || (!AppUtils.isEmpty(talkChat.getIdProfile()) && fTalks.getIdProfile().equalsIgnoreCase(talkChat.getIdProfile()))) {
                                        fTalk = fTalks;
                                        break;
                                    }
                                }
                            }

                            if (fTalk != null) {
                                listTalks.remove(fTalk);
                            }
                        } else if (!change) {
                            listTalks.add(talkChat);
                        }
                    }

                    // Re-sorts, so a replaced or appended row moves to the place given by
                    // TalkDao.sortTalks.
                    updateTalks();
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Only the talks tab accepts new talks, and a talk whose profile id is already listed is
     * ignored; the row is appended and its position comes from the sort in updateTalks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddTalkEvent(TalkAddedEvent e) {
        Log.d(TAG, "onAddTalkEvent");

        if (type == null || !type.equals(TALKS)) {
            return;
        } else if (e.getTalkChat() == null) {
            return;
        }

        TalkChat talkChat = SerialUtils.cloneObject(e.getTalkChat());

        try {
            if (adapter != null && adapter.getTalks() != null) {
                List<TalkChat> listTalks = adapter.getTalks();

                synchronized (listTalks) {
                    boolean change = false;

                    for (TalkChat fTalks : listTalks) {
                        synchronized (fTalks) {
                            if (fTalks.getIdProfile().equalsIgnoreCase(talkChat.getIdProfile())) {
                                change = true;
                                break;
                            }
                        }
                    }

                    if (!change) {
                        listTalks.add(talkChat);
                        updateTalks();
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * A row matches on equal id or, when the event carries a non-empty profile id, on that profile
     * id ignoring case; only the first match is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteTalkEvent(TalkDeletedEvent e) {
        Log.d(TAG, "onDeleteTalkEvent");
        if (e.getTalkChat() == null) {
            return;
        }

        TalkChat talkChat = SerialUtils.cloneObject(e.getTalkChat());

        try {
            if (adapter != null && adapter.getTalks() != null) {
                List<TalkChat> listTalks = adapter.getTalks();

                synchronized (listTalks) {
                    TalkChat fTalk = null;

                    for (TalkChat talks : listTalks) {
                        synchronized (talks) {
                            if (talks != null && talkChat != null && (talks.getId() == talkChat.getId()
                                    || (!AppUtils.isEmpty(talkChat.getIdProfile()) && talks.getIdProfile().equalsIgnoreCase(talkChat.getIdProfile())))) {
                                fTalk = talks;
                                break;
                            }
                        }
                    }

                    if (fTalk != null) {
                        listTalks.remove(fTalk);
                        updateTalks();
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * The event's content is not read; every row is rebound so it can redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypingEvent(TypingEvent e){
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Tells MainActivity on the UI thread whether favorites has rows; updateTalks calls it only
     * from the favorites tab.
     */
    private void updateTabs(final boolean hasNewFavorites) {
        try {
            if (getActivity() != null) {
                final TalksFragment fragment = this;

                getActivity().runOnUiThread(() -> {
                    MainActivity mainActivity = (MainActivity) fragment.getActivity();
                    mainActivity.showHideTabs(hasNewFavorites);
                });
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Needs an active actionMode. The bounds check ignores index -1, given when no row is under
     * the touch, and indexes past the end. When a toggle leaves nothing selected, e.g. tapping the
     * only selected row, the mode is ended and the selection cleared.
     */
    private void myToggleSelection(int idx) {
        try {
            if (idx >= 0 && adapter.getTalks().size() > 0 && adapter.getTalks().size() > idx) {
                adapter.toggleSelection(idx);

                actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));

                if (adapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                    actionMode = null;

                    MainActivity.ON_ACTION_MODE = false;
                    adapter.clearSelections();
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Interprets gestures passed on by onInterceptTouchEvent.
     */
    private class RecyclerViewTalksOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View v = list.findChildViewUnder(e.getX(), e.getY());
            int idx = list.getChildAdapterPosition(v);

            // Outside an action mode the tap is left to the default handling, which returns false.
            if (actionMode != null) {
                myToggleSelection(idx);

                return true;
            }

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            try {
                View v = list.findChildViewUnder(e.getX(), e.getY());

                // A long press during an active action mode, or off the rows, is ignored, so a
                // second or empty mode is never started.
                if (actionMode != null || list.getChildAdapterPosition(v) < 0) {
                    return;
                }

                // Starting the mode calls onCreateActionMode on this fragment; the static flag
                // tells MainActivity a mode is open, and the pressed row becomes the first
                // selection.
                actionMode = ((MainActivity)getActivity()).startSupportActionMode(TalksFragment.this);
                MainActivity.ON_ACTION_MODE = true;
                int idx = list.getChildAdapterPosition(v);
                myToggleSelection(idx);

                super.onLongPress(e);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Runs on the thread pool executor so the task does not wait behind other AsyncTasks on the
     * default serial executor.
     */
    public void loadMore() {
        Log.d(TAG, "loadMore");
        if (!loadingMore) {
            loadingMore = true;
            new LoadItens().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sorts the adapter list in place while holding its lock, redraws, and shows either the list
     * or this tab's empty view; the other tab's empty view is never touched.
     */
    public void updateTalks() {
        try {
            if (adapter != null && adapter.getTalks() != null) {
                synchronized (adapter.getTalks()) {
                    TalkDao.sortTalks(adapter.getTalks());

                    adapter.notifyDataSetChanged();

                    if (adapter.getTalks().size() > 0) {
                        if (type.equalsIgnoreCase(FAVORITES)) {
                            noFavorites.setVisibility(View.GONE);
                        } else {
                            noChats.setVisibility(View.GONE);
                        }

                        list.setVisibility(View.VISIBLE);
                    } else {
                        if (type.equalsIgnoreCase(FAVORITES)) {
                            noFavorites.setVisibility(View.VISIBLE);
                        } else {
                            noChats.setVisibility(View.VISIBLE);
                        }

                        list.setVisibility(View.GONE);
                    }

                    if (type.equalsIgnoreCase(FAVORITES)) {
                        updateTabs(adapter.getTalks().size() > 0);
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public TalksAdapter getAdapter() {
        return adapter;
    }

    /**
     * Loads the next page. doInBackground reads type and the listTalks offset on a worker thread
     * and returns an empty list on failure, so onPostExecute still clears loadingMore.
     */
    class LoadItens extends AsyncTask<Void, Void, List<TalkChat>>{

        @Override
        protected List<TalkChat> doInBackground(Void... params) {
            try {
                return TalkController.getInstance().list(type.equalsIgnoreCase(FAVORITES), listTalks.size());
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(final List<TalkChat> listTalkChat) {
            // The merge is posted through the handler. A fetched row is skipped only when both it
            // and an existing row have non-empty profile ids that match ignoring case, so rows
            // without a profile id are always added. E.g. existing A and B with fetched b and C
            // adds only C.
            if (listTalkChat != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (adapter != null && adapter.getTalks() != null) {
                                synchronized (adapter.getTalks()) {
                                    for (TalkChat newObject : listTalkChat) {
                                        boolean existentObject = false;

                                        for (TalkChat realExistentObject : adapter.getTalks()) {
                                            if (!AppUtils.isEmpty(realExistentObject.getIdProfile()) && !AppUtils.isEmpty(newObject.getIdProfile())
                                                    && realExistentObject.getIdProfile().equalsIgnoreCase(newObject.getIdProfile())){
                                                existentObject = true;
                                                break;
                                            }
                                        }

                                        if (!existentObject) {
                                            adapter.getTalks().add(newObject);
                                        }
                                    }

                                    updateTalks();
                                }
                            }
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                        }
                    }
                });
            }

            // Cleared here, before the posted merge has run.
            loadingMore = false;
        }
    }
}
