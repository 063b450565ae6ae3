/*
 * Concrete row class that callers instantiate. It inflates list_item_channel once, looks up the
 * five views into the parent's fields, and reruns updateViews and showErrorDialog on the UI
 * thread. The constructor registers the row as its own view listener. Inflation, through build or
 * XML inflation, must therefore happen before bind draws anything.
 */
package com.sysafen.videochat.ui;

import android.content.Context;
import android.view.View;

import com.sysafen.videochat.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChannelItemView_ extends ChannelItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice, since build calls onFinishInflate directly and XML inflation
     * would call it as well.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ChannelItemView_(Context context) {
        super(context);
        init_();
    }

    /**
     * A row created in code gets no onFinishInflate from the framework, so it is called here to
     * inflate the layout and fill the view fields.
     */
    public static ChannelItemView build(Context context) {
        ChannelItemView_ instance = new ChannelItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_channel, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this row's notifier only while registering, then restores the previous one, so
        // the registration lands in onViewChangedNotifier_ alone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs after inflation; until then all five fields are null and updateViews cannot draw.
        titleTextView = hasViews.internalFindViewById(R.id.titleTextView);
        descriptionTextView = hasViews.internalFindViewById(R.id.descriptionTextView);
        statusTextView = hasViews.internalFindViewById(R.id.statusTextView);
        thumbImageView = hasViews.internalFindViewById(R.id.thumbImageView);
        statusIconImageView = hasViews.internalFindViewById(R.id.statusIconImageView);
    }

    @Override
    void updateViews() {
        // The redraw is posted with no delay, so the caller returns before the views change.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChannelItemView_.super.updateViews();
            }
        }, 0);
    }

    @Override
    void showErrorDialog(final String title, final String msg) {
        // The parameters are final so that the posted task can capture them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChannelItemView_.super.showErrorDialog(title, msg);
            }
        }, 0);
    }
}
