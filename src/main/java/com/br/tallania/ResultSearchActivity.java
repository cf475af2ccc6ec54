/*
 * Shows people-search results in a photo grid, seeded from the PresenceController's last result
 * and refreshed through PresenceController.searchList, whose answers arrive as
 * ResultSearchListEvent on the main thread through EventBus. The append flag, set by append() or
 * doSearch() before each request, decides whether the next answer is added to the grid or replaces
 * it. An end-side drawer holds search filters (gender, age range, online only, with image).
 * Changing a filter saves the user's config and starts a new search. Tapping a profile stores a
 * chat intent in chatOpenAfterAds and runs loadAd, which may show an interstitial first. The chat
 * opens when the ad closes, or at once when no ad is shown.
 */
package com.br.tallania;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dialog.BaseDialog;
import com.br.tallania.dialog.CallbackDialog;
import com.br.tallania.dialog.ChangeAgeSearchDialog;
import com.br.tallania.dialog.ChangeGenderSearchDialog;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.util.AdsUtils;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.widget.EndlessGridViewScrollListener;
import com.br.tallania.widget.adapter.ResultSearchAdapter;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResultSearchActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "ResultSearch";

    private LinearLayout noResults;
    private DrawerLayout mDrawerLayout;
    private FloatingActionButton fab;
    private int mPhotoSize, mPhotoSpacing;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ResultSearchAdapter adapter = null;
    private BaseDialog alert;
    private NavigationView  navigationView;
    private GridView gridview;
    /**
     * Entries expire three seconds after they are written; the "lastSearch" key is written at
     * creation and on every replacing result.
     */
    Cache<String, List<UserDetail>> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(3, TimeUnit.SECONDS)
            .build();

    private InterstitialAd interstitial;
    private AdView mAdView;

    /**
     * True means the next result event is a further page to add; false means it answers a fresh
     * search and replaces the list. It starts true, so an event arriving before any search is
     * added.
     */
    private boolean append = true;

    private EndlessGridViewScrollListener scrollListener;

    /**
     * A single thread, so the ad check and the filter toggles run one at a time, in the order they
     * were submitted, off the UI thread; it is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until the first grid tap; each tap replaces it, and it is not cleared after the chat is
     * started.
     */
    Intent chatOpenAfterAds = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_search);


        // A new list holds the controller's last results, so later paging adds go into this list.
        final List<UserDetail> ul = new ArrayList<>();
        ul.addAll(PresenceController.getInstance().getLastSearchResult());

        cache.put("lastSearch", ul);

        final ResultSearchActivity me = this;

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setElevation(AppUtils.dpToPx(4));
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        noResults = (LinearLayout) findViewById(R.id.no_result);



        gridview = (GridView) findViewById(R.id.gridview);
        adapter = new ResultSearchAdapter(ul);
        gridview.setAdapter(adapter);

        this.mPhotoSize = getResources().getDimensionPixelSize(R.dimen.photo_size);
        this.mPhotoSpacing = getResources().getDimensionPixelSize(R.dimen.photo_spacing);

        // INI Swipe View
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The column count needs the grid's real width, which is only known after layout; the
        // listener recomputes until the adapter holds a nonzero count.
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (adapter.getNumColumns() == 0) {
                            // Integer division already floors: width 1080, photo 300 and spacing 8
                            // give 1080 / 308 = 3 columns, and each item gets 1080 / 3 - 8 = 352
                            // px. A width of 0 gives 0 columns, so nothing is set and the next
                            // layout retries.
                            final int numColumns = (int) Math.floor(gridview.getWidth() / (mPhotoSize + mPhotoSpacing));
                            if (numColumns > 0) {
                                final int columnWidth = (gridview.getWidth() / numColumns) - mPhotoSpacing;
                                adapter.setNumColumns(numColumns);
                                adapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });

        // Builds a fresh-chat TalkChat from the tapped profile, but if a conversation with that
        // profile already exists the stored one is passed instead. The intent is only stored here;
        // loadAd decides when it starts.
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            final UserDetail item = (UserDetail) adapter.getItem(position);

            TalkChat talk;
            TalkChat chat = new TalkChat();
            chat.setAge(item.getAge());
            chat.setIdProfile(item.getId());
            chat.setBlocked(false);
            chat.setGender(item.getGender());
            chat.setImageProfile(item.getImgProfile());
            chat.setImageProfileThumb(item.getImgProfileThumb());

            chat.setLastMessage(null);
            chat.setLastMessageId(0);
            chat.setNews(0);
            chat.setNick(item.getNick());
            chat.setLastUpdate(new Date());
            chat.setStatus(StatusType.SENT);
            chat.setTyping(false);
            chat.setNeedEval(item.isNeedEval());

            if(TalkController.getInstance().talkingToIdProfile(item.getId())){
                talk = TalkController.getInstance().getTalkByProfile(item.getId());
            }else{
                talk = chat;
            }

            me.chatOpenAfterAds = new Intent(ResultSearchActivity.this, ChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("conversa", talk);

            bundle.putBoolean("nova", true);
            me.chatOpenAfterAds.putExtras(bundle);

            me.loadAd();

        });

        mAdView = (AdView) findViewById(R.id.adView);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.ad_unit_id_full_screen));

        // Closing an ad records the ad time, preloads the next interstitial and only then opens
        // the pending chat.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {



                AdsUtils.getInstance().updateLastAdsDate();
                me.interstitial.loadAd(AdsUtils.getAdRequest());

                openChatAfterAds();

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG, "onAdFailedToLoad code: " + errorCode);
                super.onAdFailedToLoad(errorCode);
            }
        });

        // With ads removed the banner is hidden and neither ad is requested here.
        if (ConfigController.getInstance().getRemoveAds()) {
            mAdView.setVisibility(View.GONE);
        } else {
            interstitial.loadAd(AdsUtils.getAdRequest());
            mAdView.loadAd(AdsUtils.getAdRequest());
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(v -> me.doSearch());

        // Reaching the end of the grid calls append. The listener starts in the refreshing state,
        // and a delayed post clears that state 1000 ms later.
        this.scrollListener = new EndlessGridViewScrollListener(gridview, () -> me.append());
        scrollListener.setRefreshing(true);
        gridview.setOnScrollListener(this.scrollListener);

        gridview.postDelayed(() -> me.scrollListener.setRefreshing(false), 1000);

        // Registered for result and update events until onDestroy.
        EventBus.getDefault().register(this);
        showHideGridView( !ul.isEmpty() );

        updateMenus();

    }

    /**
     * Does nothing before the first tap. It starts the intent built for the most recent tap.
     */
    public void openChatAfterAds() {
        if(chatOpenAfterAds != null) {
            startActivity(chatOpenAfterAds);
        }
    }

    /**
     * canShowAds is checked on the executor thread, and the result is applied on the UI thread. If
     * the interstitial is loaded it is shown, and onAdClosed opens the chat. If it is not loaded,
     * a load is requested (unless one is running) and the chat opens at once. If ads may not be
     * shown, the chat opens directly. An exception from the check is logged, and the chat is not
     * opened.
     */
    public void loadAd(){

        final ResultSearchActivity me = this;

        final Runnable runnable = () -> {

            try {
                if (AdsUtils.getInstance().canShowAds()) {
                    runOnUiThread(() -> {
                        if (me.interstitial.isLoaded()) {
                            me.interstitial.show();
                        } else {
                            if (!me.interstitial.isLoading())
                                me.interstitial.loadAd(AdsUtils.getAdRequest());

                            openChatAfterAds();
                        }
                    });
                } else{
                    runOnUiThread(me::openChatAfterAds);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
            }

        };
        executor.execute(runnable);

    }

    /**
     * Exactly one of the grid and the no-results panel is visible.
     */
    private void showHideGridView(boolean show){
        if(show){
            gridview.setVisibility(View.VISIBLE);
            noResults.setVisibility(View.GONE);
        } else{
            gridview.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints the drawer's action views from the stored user config. An age range of 18 to 30
     * shows "18 - 30". Gender "H" shows only the male icon, "M" only the female icon, and any
     * other value shows both. The two checkboxes are ticked when their config string equals
     * "true", ignoring case. Nothing changes when the config or detail is null. Any exception,
     * such as a missing user or menu view, is logged and the remaining items are left as they
     * were.
     */
    public void updateMenus(){
        try {

            Menu menu = navigationView.getMenu();

            User u = UserController.getInstance().getUser();
            UserConfig config = u.getUserConfig();
            UserDetail det = u.getUserDetail();

            if(config != null && det != null){


                String ageSearch = String.valueOf(config.getAgeFrom()) + " - " + String.valueOf(config.getAgeTo());
                TextView tv = (TextView) menu.findItem(R.id.nav_age).getActionView().findViewById(R.id.txt_age);
                tv.setText(ageSearch);


                MenuItem menuGenderSearch = menu.findItem(R.id.nav_gender);
                ImageView iconGender1 = (ImageView) menuGenderSearch.getActionView().findViewById(R.id.valueGenderSearch1);
                ImageView iconGender2 = (ImageView) menuGenderSearch.getActionView().findViewById(R.id.valueGenderSearch2);
                if(config.getGenderSearch().equalsIgnoreCase("H")){
                    iconGender1.setVisibility(View.GONE);
                    iconGender2.setVisibility(View.VISIBLE);
                    iconGender2.setImageResource(R.drawable.male);
                }else if(config.getGenderSearch().equalsIgnoreCase("M")){
                    iconGender1.setVisibility(View.GONE);
                    iconGender2.setVisibility(View.VISIBLE);
                    iconGender2.setImageResource(R.drawable.female);
                }else{
                    iconGender1.setVisibility(View.VISIBLE);
                    iconGender2.setVisibility(View.VISIBLE);
                    iconGender1.setImageResource(R.drawable.female);
                    iconGender2.setImageResource(R.drawable.male);
                }


                MenuItem menuOnline = menu.findItem(R.id.nav_online);
                ImageView iconCheckBox = (ImageView) menuOnline.getActionView().findViewById(R.id.valueCheck);
                if(ConfigController.getInstance().getConfig("search_online").equalsIgnoreCase("true")){
                    iconCheckBox.setImageResource(R.drawable.ic_check_box_white_24dp);
                }else{
                    iconCheckBox.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
                }

                if(!AppConstants.SHOW_MENU_SEARCH_ONLINE){
                    menuOnline.setVisible(false);
                }


                MenuItem menuWithImg = menu.findItem(R.id.nav_with_img);
                iconCheckBox = (ImageView) menuWithImg.getActionView().findViewById(R.id.valueCheck);
                if(ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true")){
                    iconCheckBox.setImageResource(R.drawable.ic_check_box_white_24dp);
                }else{
                    iconCheckBox.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
                }


            }


        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Always returns false, so NavigationView does not show the tapped filter as selected. Any
     * exception is logged and the tap is ignored.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        try {

            UserConfig config = UserController.getInstance().getUser().getUserConfig();

            if(menuItem.getItemId() == R.id.nav_gender){
                alert = new ChangeGenderSearchDialog(this, new Object[]{config.getGenderSearch()}, new CallbackDialog() {
                    @Override
                    public void done(Object[] objects) {
                        try {
                            User u = UserController.getInstance().getUser();
                            // The dialog returns two flags. The first flag saves "H", the second
                            // saves "M", and neither saves "O". The first flag wins if both are
                            // set.
                            if((Boolean)objects[0]){
                                u.getUserConfig().setGenderSearch("H");
                            }else if((Boolean)objects[1]){
                                u.getUserConfig().setGenderSearch("M");
                            }else{
                                u.getUserConfig().setGenderSearch("O");
                            }


                            UserController.getInstance().update(u);
                            doSearch();
                        }catch (Exception e){
                            Crashlytics.logException(e);
                        }
                    }
                });

                alert.onCreateDialog();

            }else if(menuItem.getItemId() == R.id.nav_age){
                alert = new ChangeAgeSearchDialog(this, new Object[]{config.getAgeFrom(),config.getAgeTo()}, new CallbackDialog() {
                    @Override
                    public void done(Object[] objects) {
                        try {
                            int ageFrom = (int)objects[0];
                            int ageTo = (int)objects[1];

                            User u = UserController.getInstance().getUser();

                            // A reversed range is swapped before saving: 30 and 20 are stored as
                            // 20 to 30.
                            if(ageFrom <= ageTo) {
                                u.getUserConfig().setAgeFrom(ageFrom);
                                u.getUserConfig().setAgeTo(ageTo);
                            } else {
                                u.getUserConfig().setAgeFrom(ageTo);
                                u.getUserConfig().setAgeTo(ageFrom);
                            }

                            UserController.getInstance().update(u);
                            doSearch();
                        }catch (Exception e){
                            Crashlytics.logException(e);
                        }
                    }
                });

                alert.onCreateDialog();
            } else if(menuItem.getItemId() == R.id.nav_online){

                final ResultSearchActivity me = this;

                // The stored flag is flipped off the UI thread; "true" becomes "false", and any
                // other value becomes "true". The UI thread then repaints the drawer, searches
                // again and posts UpdateMeEvent, which also reaches onUpdateMeEvent here.
                final Runnable runnable = () -> {

                    if(ConfigController.getInstance().getConfig("search_online").equalsIgnoreCase("true")){
                        ConfigController.getInstance().insert("search_online", "false");
                    }else{
                        ConfigController.getInstance().insert("search_online", "true");
                    }

                    runOnUiThread(() -> {
                        me.updateMenus();
                        me.doSearch();

                        EventBus.getDefault().post(new UpdateMeEvent());
                    });

                };
                executor.execute(runnable);

            } else if(menuItem.getItemId() == R.id.nav_with_img){
                final ResultSearchActivity me = this;

                final Runnable runnable = () -> {
                    if(ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true")){
                        ConfigController.getInstance().insert("search_with_image", "false");
                    }else{
                        ConfigController.getInstance().insert("search_with_image", "true");
                    }

                    runOnUiThread(() -> {
                        me.updateMenus();
                        me.doSearch();

                        EventBus.getDefault().post(new UpdateMeEvent());
                    });
                };
                executor.execute(runnable);
            } else if(menuItem.getItemId() == R.id.nav_settings){
                mDrawerLayout.closeDrawers();
                Intent it = new Intent(getApplicationContext(), UserSettingActivity.class);
                startActivity(it);
            }

        }catch (Exception e){
            Crashlytics.logException(e);
        }

        return false;
    }


    /**
     * Any UpdateMeEvent repaints the drawer, including the one posted by this activity's own
     * toggles.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMeEvent(final UpdateMeEvent e){
        updateMenus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Home goes back and the filter action opens or closes the end drawer. True is returned for
     * every item, including unhandled ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (android.R.id.home == id) {
            onBackPressed();
        }else if (R.id.action_filter_search == id) {
            if(!mDrawerLayout.isDrawerOpen(Gravity.END)){
                mDrawerLayout.openDrawer(Gravity.END);
            }else{
                mDrawerLayout.closeDrawer(Gravity.END);
            }
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.result_search, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * shutdown lets queued executor tasks finish but accepts no new ones.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A last page shorter than the limit means there is nothing more to fetch. In that case the
     * scroll listener is set to refreshing and no request is made. Otherwise the current list size
     * is the offset: 40 shown items request searchList(40).
     */
    private void append(){
        Log.d(TAG, "append sync");
        try {
            this.append = true;

            if(PresenceController.getInstance().getLastResultCount() < PresenceController.getInstance().getLimit()) {
                scrollListener.setRefreshing(true);
            } else{
                this.swipeRefreshLayout.setRefreshing(true);
                PresenceController.getInstance().searchList(adapter.getSearchList().size());
            }
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onRefresh() {
        doSearch();
    }

    /**
     * Clearing append makes the next result replace the grid. The scroll listener is told more
     * pages may exist again, and offset 0 restarts from the first page. The button stays hidden
     * until the result arrives.
     */
    private void doSearch(){
        try {

            fab.hide();
            this.append = false;

            scrollListener.notifyMorePages();

            this.swipeRefreshLayout.setRefreshing(true);
            PresenceController.getInstance().searchList(0);

        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Result events are delivered on the main thread. An appended page keeps the scroll position.
     * A replacing result is cached, scrolled to the top after the adapter change is laid out, and
     * switches to the no-results panel when empty. Either way the spinner stops and the button
     * returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultSearch(final ResultSearchListEvent e){
        synchronized (this) {
            if(this.append){
                adapter.getSearchList().addAll(e.getResultSearchList());
                adapter.notifyDataSetChanged();
                scrollListener.notifyMorePages();
            } else{
                final List<UserDetail> ul = new ArrayList<>();

                ul.addAll(e.getResultSearchList());
                cache.put("lastSearch", ul);
                adapter.setSearchList(ul);
                adapter.notifyDataSetChanged();

                gridview.post(()->{
                    gridview.smoothScrollToPosition(0);
                });

                showHideGridView( !ul.isEmpty() );
            }

            swipeRefreshLayout.setRefreshing(false);
            fab.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
