/*
 * Shows the call channels sorted by number and, in a side drawer, the user's email, the app
 * version and a donut of video-chat minutes used against allocated. Setup sends a logged-out user
 * to login; otherwise it starts Pusher and loads channels and user details on background threads.
 * Those threads hand their results to UI-thread methods that fill the list or the donut. User
 * details reload each time the drawer opens, and both reload when connectivity returns; an I/O
 * failure shows a no-network alert whose retry reloads channels. Tapping a channel opens call-time
 * selection unless its queue is full.
 */
package com.sysafen.videochat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sysafen.videochat.model.Channel;
import com.sysafen.videochat.model.UserDetails;
import com.sysafen.videochat.network.Response.ChannelsResponse;
import com.sysafen.videochat.network.Response.UserDetailsResponse;
import com.sysafen.videochat.ui.ChannelItemView;
import com.sysafen.videochat.ui.ChannelItemView_;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.elratia.androiduserstorage.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;

@EActivity(R.layout.activity_main)
public class MainActivity extends AppCompatListActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Last channel list fetched, already sorted by number; each reload replaces it.
     */
    List<Channel> channels;

    /**
     * Last user details fetched; updateDonutProgress reads it and shows the no-network alert while
     * it is null.
     */
    UserDetails userDetails;

    /**
     * Stays null when setup returned early for a logged-out user.
     */
    ActionBarDrawerToggle drawerToggle;

    @ViewById
    DrawerLayout drawerLayout;

    @ViewById
    TextView versionTextView;

    @ViewById
    TextView emailAddressTextView;

    @ViewById
    TextView logoutTextView;

	@ViewById 
	DonutProgress donutProgress;
	
	@ViewById
	Switch camera_switch;

    /**
     * Stores the switch state at once, so the next SettingsManager.getShowVideo read sees it.
     */
    @CheckedChange
	void camera_switch(CompoundButton button, boolean checked){
		SettingsManager.setShowVideo(checked);
	}

    @AfterViews
    void setup() {
        Log.d(TAG, "Setup");

        // The login check comes first, so the drawer, Pusher and requests below are only set up
        // for a logged-in user.
        if (!User.getInstance().isLoggedIn()) {
            LoginActivity_.intent(this).start();
            finish();
            return;
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();

                // Refreshes the minutes donut each time the drawer opens.
                getUserDetails();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Starts Pusher for a user who logged in after the application started; setupPusher does
        // nothing if it already ran.
        VideoChatApplication.instance.setupPusher();

        // Both requests run on background threads and return at once, so the views below are
        // filled before any result arrives.
        getChannels();
        getUserDetails();

        // A centred white text view replaces the default action bar title and icon.
        TextView textView = new TextView(this);
        textView.setText(R.string.actionbar_title);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(android.R.color.white));
        getSupportActionBar().setCustomView(textView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(android.R.color.transparent);

		// Setting the stored value can fire the CheckedChange handler, which writes the same value
		// back.
		camera_switch.setChecked(SettingsManager.getShowVideo());
        versionTextView.setText(Utils.versionAndBuildString());
        emailAddressTextView.setText(User.getInstance().getStorage().getEmail());

        setupNetworkConnectionListener();
    }

	/**
	 * Registered in setupNetworkConnectionListener and unregistered in onDestroy.
	 */
	BroadcastReceiver networkStateReceiver;

	void setupNetworkConnectionListener() {
		// Reload channels and user details when connectivity returns
		networkStateReceiver = new BroadcastReceiver() {
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	        	Log.w("Network Listener", "Network Type Changed");

				// The extra is absent or false while a network is available, so only a lost
				// connection skips the reload.
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				if ( ! noConnectivity) {
					getChannels();
					getUserDetails();
				}
		    }
	    };

    	IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	   	registerReceiver(networkStateReceiver , filter);
	}

    @Click
    void logoutTextView(View view) {
        // If the logout changes the login state, handleLogout below reacts to the resulting
        // broadcast.
        User.getInstance().logout(view.getContext(), R.string.logout_title, R.string.logout_message, R.string.logout_logout_button_label, R.string.logout_cancel_button_label);
    }

    /**
     * Runs on every login-state broadcast but leaves the screen only when the user is now logged
     * out.
     */
    @Receiver(actions = User.LOGIN_STATE_DID_CHANGE)
    void handleLogout() {
        if (!User.getInstance().isLoggedIn()) {
            LoginActivity_.intent(this).start();
            finish();
        }
    }

    /**
     * Syncs the drawer indicator with the drawer's state once the activity is restored. There is no
     * toggle when setup sent a logged-out user to login.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // None is registered when setup sent a logged-out user to login.
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, ">>>>>>> onOptionsItemSelected");
        // The drawer toggle gets the home button tap first; other items fall through to the
        // superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches channels on a background thread and sorts them ascending by number, so numbers 3, 1,
     * 2 show as 1, 2, 3. An I/O failure (ResourceAccessException) shows the no-network alert; any
     * other failure, such as a null body, is only printed.
     */
    @Background
    void getChannels() {
        try {
            ResponseEntity<ChannelsResponse> response = VideoChatApplication.client.getChannels();
            channels = response.getBody().channels;
            Collections.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel lhs, Channel rhs) {
                    // Compares instead of subtracting; equal numbers keep their server order
                    // because Collections.sort is stable.
                    return lhs.number == rhs.number ? 0 : lhs.number < rhs.number ? -1 : 1;
                }
            });
            Log.d(TAG, "Got channels: " + channels.size());

            // The list is handed to a UI-thread method because views may only be changed on the
            // main thread.
            setupAdapter(channels);
        } catch (ResourceAccessException e) {
            handleNoNetwork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Background
    void getUserDetails() {
        try {
            // I/O failures show the no-network alert; other errors are only logged, as for channels.
            ResponseEntity<UserDetailsResponse> response = VideoChatApplication.client.getUserDetails();
            // Stored before the UI update so updateDonutProgress reads the new value.
            userDetails = response.getBody().user_details;

            updateDonutProgress();
        } catch (ResourceAccessException e) {
            handleNoNetwork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    void updateDonutProgress() {
        if (userDetails != null) {
            int used = userDetails.video_chat_minutes;
            int allocated = userDetails.video_chat_minutes_allocated;

            // The larger value becomes the maximum so progress never exceeds it: 30 used of 20
            // allocated gives a maximum of 30, a full ring and the text 30/20, while 5 of 20 gives
            // a quarter ring and 5/20.
            donutProgress.setMax(Math.max(used, allocated));
            donutProgress.setProgress(used);
            donutProgress.setText(String.format("%d/%d", used, allocated));

            donutProgress.requestLayout();
        } else {
            // Reached when the response carried no user details.
            handleNoNetwork();
        }
    }

    @UiThread
    void handleNoNetwork() {
        // Each failure builds its own dialog, so failing channel and details requests can show two
        // alerts at once. Retry reloads only the channel list.
        new AlertDialog.Builder(this)
                .setTitle(R.string.sl_no_network_alert_title)
                .setMessage(R.string.sl_no_network_alert_message)
                .setNeutralButton(R.string.sl_ok_button_label, null)
                .setPositiveButton(R.string.sl_retry_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getChannels();
                    }
                }).show();
    }

    @UiThread
    void setupAdapter(final List<Channel> channels) {
        // A new adapter replaces the old one on each load, so the list mirrors the latest fetch.
        ChannelsAdapter adapter = new ChannelsAdapter(this);
        adapter.addAll(channels);

        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Channel channel = (Channel) l.getAdapter().getItem(position);

        // Full channels stay enabled through isEnabled, so a tap reaches this alert rather than
        // doing nothing.
        if (channel.queueIsFull()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sl_channel_full_alert_title)
                    .setNeutralButton(R.string.sl_ok_button_label, null)
                    .show();

            return;
        }

        CallTimeSelectionActivity_.intent(this).channel(channel).start();
    }

    /**
     * Renders each channel with a ChannelItemView; getView supplies its own view for every row.
     */
    private class ChannelsAdapter extends ArrayAdapter<Channel> {

        public ChannelsAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Channel channel = getItem(position);

            ChannelItemView containerView;
            // Recycled rows come from this adapter, which only creates ChannelItemView rows, so
            // the cast holds.
            if (convertView == null) {
                containerView = ChannelItemView_.build(getContext());
            } else {
                containerView = (ChannelItemView) convertView;
            }

            containerView.bind(channel);

            return containerView;
        }

        @Override
        public boolean isEnabled(int position) {
            Channel channel = getItem(position);

            // A row is tappable when its channel is available or its queue is full; any other
            // channel's row is disabled.
            return channel.available || channel.queueIsFull();
        }
    }
}
