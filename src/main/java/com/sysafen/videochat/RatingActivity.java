/*
 * Asks the user to rate a call, named by the callId extra, on a star bar. Each rating change
 * enables the send button and shows a label for the whole-star value. Sending posts the rating in
 * the background and then closes the screen, including when the post throws a RestClientException.
 * Back is ignored, so sending is the way out.
 */
package com.sysafen.videochat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sysafen.videochat.network.Request.CallRatingRequest;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.springframework.web.client.RestClientException;

@EActivity(R.layout.activity_rating)
public class RatingActivity extends Activity {

    @Extra
    long callId;

    @ViewById
    RatingBar ratingBar;

    @ViewById
    Button sendRatingButton;

    @ViewById
    TextView ratingValueTextView;

    @Click
    void sendRatingButton() {
        postRating();
    }

    @Background
    void postRating() {
        try {
            // Fractions are truncated: 3.5 stars is sent as 3.
            VideoChatApplication.client.postCallRating(callId, new CallRatingRequest((int) ratingBar.getRating()));
            finish();
        } catch (RestClientException e) {
            finish();
        }
    }

    /**
     * Doing nothing here keeps Back from closing the screen before a rating is sent.
     */
    @Override
    public void onBackPressed() {
    }

    @AfterViews
    void setup() {
        setupRatingBar();
    }

    private void setupRatingBar() {
        int color = getResources().getColor(R.color.sl_rating_star_color);
        Drawable progress = ratingBar.getProgressDrawable();

        // For a layered progress drawable only the layer at index 2 is tinted; any other drawable
        // is tinted as a whole.
        if (progress instanceof LayerDrawable) {
            progress = ((LayerDrawable) progress).getDrawable(2);
        }
        DrawableCompat.setTint(progress, color);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                sendRatingButton.setEnabled(true);

                // Ratings below one are raised to one, so clearing the stars to 0 shows and
                // reports 1.
                rating = Math.max(1, rating);
                ratingBar.setRating(rating);

                // The label is found by name from the whole stars, so 4.5 looks up
                // sl_call_rating_value_4_label; a string with that name must exist for each value
                // reached.
                String stringName = String.format("sl_call_rating_value_%d_label", (int) rating);
                int stringId = getResources().getIdentifier(stringName, "string", getPackageName());

                ratingValueTextView.setText(stringId);
            }
        });
    }
}
