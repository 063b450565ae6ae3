/*
 * Robolectric tests of the channel list screen against the test backend, each starting logged in.
 * openChannelList builds MainActivity_ and waits until three rows are drawn, one for each channel
 * the backend serves. Tests then read row views by position and check adapter enablement, alerts
 * and started intents. Push updates and network loss are driven through the backend to check how
 * the list reacts.
 */
package com.sysafen.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysafen.videochat.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChannelsTest extends WithBackend {

    /**
     * Set by openChannelList or directly by a test, and read by waitForRows.
     */
    MainActivity_ main;

    @Before
    public void logInFirst() {
        logIn("hanako@example.com", "hanako-pass");
    }

    ListView openChannelList() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        return waitForRows();
    }

    ListView waitForRows() throws InterruptedException {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Rows are created after the asynchronous load, so three children means every channel is
        // drawn.
        waitFor("three rows", () -> list.getChildCount() == 3);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsChannelsByNumberAndClosedRowsAreDisabled() throws Exception {
        ListView list = openChannelList();
        // Titles can be bound after the rows exist, so the last row's title is awaited before any
        // text is read.
        waitFor("titles drawn", () -> text(list.getChildAt(2), R.id.titleTextView).length() > 0);
        // Rows come in channel-number order.
        assertEquals("英会話", text(list.getChildAt(0), R.id.titleTextView));
        assertEquals("お悩み相談", text(list.getChildAt(1), R.id.titleTextView));
        assertEquals("料理相談", text(list.getChildAt(2), R.id.titleTextView));
        assertEquals("毎日の献立のご相談", text(list.getChildAt(2), R.id.descriptionTextView));
        // The status label is visible on a closed channel.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.statusTextView).getVisibility());
        // A full channel doesn't show as open either.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.statusTextView).getVisibility());
        // The open first row is enabled, and the closed third row is disabled.
        assertTrue(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(2));
    }

    @Test
    public void fullChannelShowsAlertAndOpenOneOpensCallTimeSelection() throws Exception {
        ListView list = openChannelList();
        // Clicking the full channel in row 1 shows an alert and starts nothing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(main.getString(R.string.sl_channel_full_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // The open channel starts call time selection with its Channel as the channel extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CallTimeSelectionActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((Channel) next.getSerializableExtra("channel")).id);
    }

    @Test
    public void channelUpdateRedrawsRow() throws Exception {
        ListView list = openChannelList();
        // Waits for the presence channel subscription so that the update is not sent before the
        // app listens.
        waitFor("subscribed", () -> VideoChatApplication.pusherClient.getPresenceChannel("presence-channel-3").isSubscribed());
        // Reopening channel 3 on the backend reaches the app as a push update, which redraws the
        // row and enables it.
        backendPost("/rep/channels/3", "{\"available\":true}");
        waitFor("closed text hidden", () -> list.getChildAt(2).findViewById(R.id.statusTextView).getVisibility() == View.INVISIBLE);
        assertTrue(list.getAdapter().isEnabled(2));
    }

    @Test
    public void drawerShowsAccountAndMinutesAndSavesCameraSwitch() throws Exception {
        openChannelList();
        // Opens without animation so the drawer views are ready at once.
        main.drawerLayout.openDrawer(main.findViewById(R.id.drawerView), false);
        // The donut shows the two minute counts from user details in a/b form.
        waitFor("minutes", () -> "12/60".equals(main.donutProgress.getText()));
        assertEquals("hanako@example.com", main.emailAddressTextView.getText().toString());
        // Prefix check, so anything after the version text is allowed.
        assertTrue(main.versionTextView.getText().toString().startsWith("v1.0 (1)"));
        // The camera switch writes straight through to SettingsManager.
        main.camera_switch.setChecked(false);
        assertFalse(SettingsManager.getShowVideo());
    }

    @Test
    public void noNetworkShowsAlertAndRetryReloads() throws Exception {
        // The backend is stopped before the activity is built, so the first load fails.
        backend.stop();
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor("no-network alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.sl_no_network_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        startBackend();
        // Login is repeated after the restart, before retry is pressed.
        logIn("hanako@example.com", "hanako-pass");
        // The alert's positive button retries the load, which now has to draw all rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows();
    }
}
