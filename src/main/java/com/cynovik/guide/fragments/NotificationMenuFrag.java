/*
 * Extends the main menu fragment with a notification entry, appended only while NotificationCenter
 * reports notifications, and keeps that entry's icon and label in step with the newest
 * notification. getMenus builds the list, refreshMenu swaps it into the adapter, and getView
 * captures the last row so refreshUI can redraw it. While the fragment is resumed, an EventBus
 * subscription to NotificationCenter events reruns both refreshes on the main thread; onPause
 * drops it. Tapping the entry opens the notifications in the activity's web view or in
 * NotificationActivity, depending on orientation.
 */
package com.cynovik.guide.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.guide.MainActivity;
import com.cynovik.guide.NotificationActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.managers.FcmManager;
import com.cynovik.guide.managers.NotificationCenter;
import com.cynovik.guide.util.EventBus;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationMenuFrag extends MainActivity.MenuFrag {
    private static final String TAG = "NotificationMenuFrag";

    private ViewGroup mNotificationRow;

    @Override
    protected List<MenuItem> getMenus() {
        // Copies the base list, so appending the notification entry leaves the list returned by
        // the parent unchanged.
        List<MenuItem> menus = new ArrayList<>(super.getMenus());
        if (NotificationCenter.getInstance().hasNotifications(getActivity())) {
            Map<String, String> title = new HashMap<>();
            // The title map has a single entry, keyed by the SDK's default locale and holding the
            // localized menu_notification string.
            title.put(LfyMaster.getInstance().getDefaultLocale(), getString(R.string.menu_notification));
            MenuItem notification = new MenuItem(R.id.menu_notification, MenuItemType.UNKNOWN, title, Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + R.drawable.icon_notification_menu), 0, null, 1.0f);
            menus.add(notification);
        }
        return menus;
    }

    private void refreshMenu() {
        // Rebuilding mMenus before notifying the adapter lets the list gain or lose the
        // notification entry as NotificationCenter's state changes.
        mMenus = getMenus();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mNotificationRow = null;
    }

    @Override
    protected View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
        final View row = super.getView(inflater, position, convertView, parent);
        // The notification entry is appended last; refreshUI ignores any other row.
        if (position == mMenus.size() - 1) {
            // When there is no notification entry, the last row belongs to another item, and
            // refreshUI's id check turns the call into a no-op.
            mNotificationRow = (ViewGroup) row;
            refreshUI();
        }
        return row;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getId() == R.id.menu_notification) {
            showNotification();
            ((ImageView) ((ViewGroup) view).getChildAt(0)).setImageResource(R.drawable.ic_notification_seen);
            mAdapter.notifyDataSetChanged();
        }
        super.onItemClick(parent, view, position, id);
    }

    private void refreshUI() {
        // Also returns when no row has been bound yet, such as an onResume call before the list
        // has produced its last row.
        if (mNotificationRow == null || !(mNotificationRow.getId() == R.id.menu_notification)) {
            return;
        }

        final FragmentActivity activity = requireActivity();
        NotificationCenter.Notification[] notifications = NotificationCenter.getInstance().getNotifications(activity);
        // A null array means nothing is loaded yet. A background refresh is requested, and the row
        // keeps its current icon and text.
        if (notifications == null) {
            NotificationCenter.getInstance().refreshNotificationsInBg(requireContext());
            return;
        }

        NotificationCenter.Notification newest = null;
        for (NotificationCenter.Notification notification : notifications) {
            // The strict comparison keeps the first of several notifications with equal sentAt.
            // For sentAt values 5, 9, 9, the first 9 wins.
            if (newest == null || newest.sentAt < notification.sentAt) {
                newest = notification;
            }
        }

        // An empty notifications array leaves newest null, and the row is reset to the seen icon
        // and the default menu label.
        if (newest != null) {
            ImageView imageView = (ImageView) mNotificationRow.getChildAt(0);
            // A newest notification sent before the last read time shows the seen icon. Otherwise
            // it shows the unread icon, or the alert variant when isAlert() is true.
            if (newest.sentAt < NotificationCenter.getInstance().getLastReadTime()) {
                imageView.setImageResource(R.drawable.ic_notification_seen);
            } else {
                imageView.setImageResource(newest.isAlert() ? R.drawable.ic_notification_alert : R.drawable.ic_notification);
            }

            ((TextView) mNotificationRow.getChildAt(1)).setText(newest.title);
        } else {
            ((ImageView) mNotificationRow.getChildAt(0)).setImageResource(R.drawable.ic_notification_seen);
            ((TextView) mNotificationRow.getChildAt(1)).setText(R.string.menu_notification);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // FCM registration runs on every attach to an Activity host.
            FcmManager.initInstance(context).registerFcm((Activity) context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMenu();
        refreshUI();
        // The subscription lives only from onResume to onPause. Changes that arrive while the
        // fragment is paused are picked up by the refresh calls at the next resume.
        mListener = EventBus.getInstance().subscribeFor(NotificationCenter.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notification -> {
                    refreshMenu();
                    refreshUI();
                });
        MainActivity activity = (MainActivity) requireActivity();
        if (activity.isDualPanel()) {
            // In dual-panel mode, an intent carrying "notification" opens the notifications once;
            // the extra is then removed so a later resume does not reopen them.
            if (activity.getIntent().hasExtra("notification")) {
                showNotification();
                activity.getIntent().removeExtra("notification");
            }
        }
    }

    private Disposable mListener;

    @Override
    public void onPause() {
        super.onPause();
        if (mListener != null) {
            mListener.dispose();
            mListener = null;
        }
    }

    private void showNotification() {
        // In a horizontal configuration the notification HTML is shown inside MainActivity's web
        // view; otherwise NotificationActivity is started.
        if (MainActivity.isHorizontal(getResources().getConfiguration())) {
            ((MainActivity) requireActivity()).showWebViewWithData(getString(R.string.menu_notification), NotificationCenter.getInstance().getNotificationHtml(getActivity()));
        } else {
            startActivity(new Intent(getActivity(), NotificationActivity.class));
        }
    }
}
