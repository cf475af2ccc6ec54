/*
 * Drives the search results screen against users made through OtherUser. The first test narrows
 * the grid with the drawer's gender, age and with-image options, checking each step in the grid.
 * It then checks the stored choices in the local UserConfig, in ProfileTest.profile's view of the
 * server and in ConfigController. The second test opens a chat from a found profile and checks
 * that it carries the talk already stored for that profile. Grid contents are polled with waitFor
 * on the grid's ids rather than asserted at once.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UserConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** The results screen: its grid, the drawer's filters and the chat opened from a found profile. */
public class SearchTest extends AppTestBase {

    @Test
    public void drawerFiltersReachConfigAndServerAndNarrowResults() throws Exception {
        // Ages and images are picked so each filter removes someone. Gender "H" drops Ana, the 43
        // to 45 range then drops Beto at 20, and the image filter drops Caio, who is re-created
        // below without an image, leaving no result at all.
        try (OtherUser ana = new OtherUser("Ana", "M", 44); OtherUser beto = new OtherUser("Beto", "H", 20);
             OtherUser caio = new OtherUser("Caio", "H", 44)) {
            // Caio made again, without an image
            caio.ack("create profile", new JSONObject().put("id", caio.id)
                    .put("userDetail", new JSONObject().put("uid", caio.id).put("nk", caio.nick).put("ag", 44).put("gd", "H"))
                    .put("userConfig", new JSONObject().put("uid", caio.id).put("gds", "O").put("agf", 18).put("agt", 99)));
            ResultSearchActivity results = results(signIn().get());
            GridView grid = results.findViewById(R.id.gridview);
            // All three must show before any filter is applied, so a later absence comes from the
            // filter and not from a load still under way.
            waitFor("all three found", () -> ids(grid).contains(ana.id) && ids(grid).contains(beto.id) && ids(grid).contains(caio.id));
            NavigationView drawer = results.findViewById(R.id.nav_view);

            // Item 0 of the list dialog is the choice that the config later reads as "H".
            results.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_gender));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            waitFor("men only", () -> !ids(grid).contains(ana.id) && ids(grid).contains(beto.id) && ids(grid).contains(caio.id));

            results.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_age));
            // The range is entered backwards, from 45 to 43; the asserts below expect it to be
            // stored as 43 to 45.
            AlertDialog ages = (AlertDialog) ShadowDialog.getLatestDialog();
            ((NumberPicker) ages.findViewById(R.id.age_from)).setValue(45);
            ((NumberPicker) ages.findViewById(R.id.age_to)).setValue(43);
            ages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("43 to 45 only", () -> !ids(grid).contains(beto.id) && ids(grid).contains(caio.id));
            UserConfig config = UserController.getInstance().getUser().getUserConfig();
            assertEquals("H", config.getGenderSearch());
            assertEquals(43, config.getAgeFrom());
            assertEquals(45, config.getAgeTo());
            String me = UserController.getInstance().getUserId();
            // gds, agf and agt are the server's copies of the three values asserted just above,
            // read from my profile as Ana gets it; they may arrive later than the local change.
            waitFor("the filters on the server", () -> {
                JSONObject stored = ProfileTest.profile(ana, me).optJSONObject("userConfig");
                return stored != null && "H".equals(stored.optString("gds")) && stored.optInt("agf") == 43 && stored.optInt("agt") == 45;
            });

            // The last filter leaves nothing: the grid gives way to the "no result" view.
            results.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_with_img));
            waitFor("no result", () -> results.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, grid.getVisibility());
            // The with-image choice is kept as the string "true" under search_with_image.
            assertEquals("true", ConfigController.getInstance().getConfig("search_with_image"));
        }
    }

    @Test
    public void foundProfileReusesItsTalk() throws Exception {
        try (OtherUser bia = new OtherUser("Bia", "M", 25)) {
            MainActivity main = signIn().get();
            // Bia writes first, so a talk with her is stored before the search; that is the talk
            // the grid click must reuse.
            bia.sendText(UserController.getInstance().getUserId(), "oi");
            waitFor("the talk", () -> TalkController.getInstance().getTalkByProfile(bia.id) != null);
            ResultSearchActivity results = results(main);
            GridView grid = results.findViewById(R.id.gridview);
            waitFor("the profile found", () -> ids(grid).contains(bia.id));
            int position = ids(grid).indexOf(bia.id);
            // The click needs the cell's view, which is built here through the adapter; the
            // position doubles as the row id.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
            TalkChat opened = (TalkChat) launched(ChatActivity.class).get().getIntent().getSerializableExtra("conversa");
            TalkChat stored = TalkController.getInstance().getTalkByProfile(bia.id);
            // A positive id shows the chat got a stored talk, and equal ids on both sides show
            // that no second talk was made.
            assertTrue(opened.getId() > 0);
            assertEquals(stored.getId(), opened.getId());
            assertEquals(stored.getIdServer(), opened.getIdServer());
        }
    }
}
