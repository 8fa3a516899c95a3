/*
 * Shows downloaded news articles in a scrolling list and lets the user ask for fresh ones. A
 * refresh starts from the refresh menu item, a swipe, or on first creation when no download has
 * been recorded. Each of these goes through startNewsRefresh, which shows the indicator, hides the
 * overflow item and enqueues NewsUpdateWorker. A broadcast with action NEWS_DOWNLOAD_FINISHED then
 * either restarts loader 0, when it carries new_data, or ends the refresh. The loader reads the
 * news provider newest first and hands the cursor to NewsAdapter, which binds each row and tags
 * its views with the article Uri so a click can open it.
 */
package com.valvono.luzplus.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.BitmapLoader;
import com.valvono.luzplus.Crc64;
import com.valvono.luzplus.LuzPlusApplication;
import com.valvono.luzplus.R;
import com.valvono.luzplus.providers.NewsData;
import com.valvono.luzplus.ui.CircleImageView;
import com.valvono.luzplus.ui.GridSpacingItemDecoration;
import com.valvono.luzplus.workers.NewsUpdateWorker;

import java.io.File;

public class NewsFragment extends AppFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the list and the empty text view, and shows the refresh indicator; startNewsRefresh
     * and finishRefreshing toggle it.
     */
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView newsList;
    private TextView emptyView;
    private NewsAdapter newsAdapter;

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are seen only while the
     * fragment is started. Without new_data there is nothing to reload, so the indicator is
     * stopped directly instead of waiting for onLoadFinished.
     */
    private final BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvono.luzplus.action.NEWS_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                final boolean manualUpdate = intent.getBooleanExtra("manual", false);

                if (intent.getBooleanExtra("new_data", false)) {
                    Bundle args = new Bundle();
                    args.putBoolean("manual", manualUpdate);

                    // restartLoader drops the current loader and calls onCreateLoader again with
                    // these args, which is where the manual flag is read to show the indicator.
                    LoaderManager.getInstance(NewsFragment.this).restartLoader(0, args, NewsFragment.this);
                } else {
                    finishRefreshing();
                }
            }
        }
    };

    /**
     * Shared by each row's root, title and content views. onBindViewHolder tags each of them with
     * the article Uri, and views without a tag are ignored. When no app can open the link, the
     * exception is swallowed with no message, unlike openExternalLink, which shows a snackbar.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "Click");
                    bundle.putString("item_name", "News");
                    bundle.putString("item_id", "ShowNews");
                    LuzPlusApplication.getAnalytics(getContext()).logEvent("select_content", bundle);

                    // onBindViewHolder only ever stores Uri tags, so this cast matches what it
                    // sets.
                    Uri url = (Uri) v.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(url);
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // No activity can open the link, ignore
                }
            }
        }
    };

    @Override
    public String getScreenName() {
        return "news";
    }

    @Override
    public int getMenuResId() {
        return R.menu.news_menu;
    }

    /**
     * Returns true for the ids handled here and false for any other id.
     */
    @Override
    public boolean handleOptionId(int itemId) {
        switch (itemId) {
            case R.id.refresh:
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "Click");
                bundle.putString("item_name", "News");
                bundle.putString("item_id", "RefreshNews");
                LuzPlusApplication.getAnalytics(getContext()).logEvent("select_content", bundle);

                // A true manual flag travels through the worker broadcast into the loader args, so
                // onCreateLoader also shows the indicator when the data reloads.
                startNewsRefresh(getActivity(), true);
                return true;
            case R.id.fb:
                openExternalLink("fb", "https://www.facebook.com/example.app");
                return true;
            case R.id.twitter:
                openExternalLink("twitter", "https://twitter.com/ExampleApp");
                return true;
            case R.id.gplus:
                String url = "https://plus.google.com/b/100000000000000000000/communities/100000000000000000001";
                openExternalLink("gplus", url);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvono.luzplus.action.NEWS_DOWNLOAD_FINISHED");
        // Registered on the host activity, so it must be unregistered on that same activity in
        // onStop.
        getActivity().registerReceiver(downloadFinishedReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart. Without it the receiver would remain registered
        // on the activity after the fragment stops.
        getActivity().unregisterReceiver(downloadFinishedReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created on the thread running onActivityCreated, so the delayed refresh below runs on
        // that same thread.
        final Handler handler = new Handler();

        // Start the loader even without any news so the empty message can show
        LoaderManager.getInstance(this).initLoader(0, new Bundle(), this);

        // Download news only if nothing has been downloaded yet
        if (AppPreferences.getLastNewsDataDownload(getActivity()) == 0)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getActivity() is evaluated when the runnable runs, 500 ms after posting, not
                    // when it was posted.
                    startNewsRefresh(getActivity(), false);
                }
            }, 500);

        // Makes the host build this fragment's menu, whose items reach handleOptionId.
        setHasOptionsMenu(true);
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.drawer_menu_news);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.news_fragment_layout, container, false);
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs
        // after the menu collapses.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Collapse the options menu on touch
                collapseOptionsMenu();
                return false;
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.gray, R.color.green, R.color.red, R.color.orange);

        // Both the empty view and the list are looked up inside refreshLayout, so the layout must
        // nest them there.
        emptyView = (TextView) refreshLayout.findViewById(android.R.id.empty);
        AppUtils.setBoldFont(emptyView);

        newsList = (RecyclerView) refreshLayout.findViewById(R.id.news_list);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout on item updates.
        newsList.setHasFixedSize(true);
        newsList.setLongClickable(true);
        RecyclerView.LayoutManager layoutManager;
        // Landscape uses a two-column staggered grid with spacing; any other orientation uses a
        // single column. findFirstVisiblePosition relies on these being the only two layout
        // managers.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            // Add spacing for two column rows
            int horizontalSpacing = (int) getActivity().getResources().getDimension(R.dimen.news_card_horizontal_spacing);
            newsList.addItemDecoration(new GridSpacingItemDecoration(horizontalSpacing));
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        newsList.setLayoutManager(layoutManager);

        // Starts with no cursor, so the item count is 0 until the loader delivers data.
        newsAdapter = new NewsAdapter(getActivity(), null);
        newsList.setAdapter(newsAdapter);

        newsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Swipe refresh is allowed only while the first attached child starts at or below
                // the list top. For example, a top of -12 px (partly scrolled off) disables it,
                // and 0 enables it.
                // Enable swipe refresh only when we are fully scrolled up
                int topPadding = 0;
                if (recyclerView != null && recyclerView.getChildCount() != 0) {
                    topPadding = recyclerView.getChildAt(0).getTop();
                }
                // When the list has no children, topPadding stays 0 and swipe refresh remains
                // enabled.
                refreshLayout.setEnabled(topPadding >= 0);

                // Close the options menu while scrolling
                collapseOptionsMenu();
            }
        });

        // Shows the empty message and hides the list until the first load finishes.
        updateEmptyState(null);

        return refreshLayout;
    }

    // LoaderManager.LoaderCallbacks methods

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the empty bundle from initLoader, which gives false, or the bundle built by the
        // download receiver.
        if (args.getBoolean("manual", false)) {
            // Show the refresh indicator for manual refreshes
            refreshLayout.setRefreshing(true);
        }

        // Rows come newest first. The adapter reads the _id column from this projection to build
        // stable item IDs.
        return new CursorLoader(getActivity(), NewsData.contentUri, NewsData.projection,
                null, null, "publish_date desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped before updateEmptyState reads its count. Recording the latest
        // publish date runs on its own thread because it queries the content resolver.
        if (newsAdapter != null) {
            newsAdapter.swapCursor(data);

            // Store the latest publish date as the last viewed one, off the main thread
            final Context context = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stores the newest publish date found in the provider, not the date of the
                    // first row in this cursor.
                    AppPreferences.setLastViewedArticle(context, NewsData.getLatestPublishDate(context.getContentResolver()));
                }
            }).start();
        }

        // Runs after the swap so the empty state reflects the new cursor's row count.
        // finishRefreshing then ends the indicator for manual and automatic loads alike.
        updateEmptyState(data);
        finishRefreshing();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (newsAdapter != null) {
            // Swapping in null closes the old cursor and unregisters the adapter's observer from
            // it, so no stale rows are bound.
            newsAdapter.swapCursor(null);
        }

        updateEmptyState(null);
        // Only ends a refresh that is actually showing, to avoid changing the menu and swipe state
        // otherwise.
        if (refreshLayout.isRefreshing()) {
            finishRefreshing();
        }
    }

    // SwipeRefreshLayout.OnRefreshListener method

    @Override
    public void onRefresh() {
        // The swipe gesture is not a manual update, so the manual flag is false here.
        startNewsRefresh(getActivity(), false);
    }

    /**
     * Undoes startNewsRefresh: it stops the indicator and shows the overflow item that was hidden
     * there. overflowItem can be null, so it is checked first.
     */
    private void finishRefreshing() {
        refreshLayout.setRefreshing(false);

        collapseOptionsMenu();
        if (overflowItem != null) {
            overflowItem.setVisible(true);
        }

        // Disable swipe refresh unless the list is scrolled to the top
        newsList.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the check runs after pending layout. For example, if the first visible
                // position is 3, swipe refresh is disabled. With no rows, the layout managers
                // report RecyclerView.NO_POSITION (-1), which also differs from 0.
                if (refreshLayout.isEnabled() && findFirstVisiblePosition() != 0) {
                    refreshLayout.setEnabled(false);
                }
            }
        });
    }

    /**
     * Hides the overflow item and shows the indicator until finishRefreshing runs. The result
     * arrives later through downloadFinishedReceiver, not through a return value.
     */
    private void startNewsRefresh(Context context, boolean manualUpdate) {
        drawerLayout.closeDrawer(GravityCompat.START);

        collapseOptionsMenu();
        if (overflowItem != null) {
            overflowItem.setVisible(false);
        }
        refreshLayout.setRefreshing(true);

        NewsUpdateWorker.enqueueManualUpdate(manualUpdate);
    }

    private void updateEmptyState(Cursor cursor) {
        // A null cursor and a cursor with zero rows both count as empty.
        boolean isEmpty = cursor == null || cursor.getCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        newsList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Logs the click and opens the URL in any app that handles ACTION_VIEW. If none exists, a long
     * snackbar reports the failure.
     */
    private void openExternalLink(String id, String url) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "Click");
            bundle.putString("item_name", "News");
            bundle.putString("item_id", "Open");
            LuzPlusApplication.getAnalytics(getContext()).logEvent("select_content", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(refreshLayout, R.string.something_wrong, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the adapter position of the first visible item for either layout manager.
     */
    private int findFirstVisiblePosition() {
        if (newsList.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) newsList.getLayoutManager()).findFirstVisibleItemPosition();
        } else {
            // Returns one position per span, so the array has two entries for the grid built in
            // onCreateView.
            int[] firstVisiblePositions = ((StaggeredGridLayoutManager) newsList.getLayoutManager())
                    .findFirstVisibleItemPositions(null);

            // The first visible position is the minimum among all the spans
            int firstVisiblePosition = Integer.MAX_VALUE;
            for (int position : firstVisiblePositions) {
                // For example, spans reporting [4, 2] give 2.
                firstVisiblePosition = Math.min(firstVisiblePosition, position);
            }

            return firstVisiblePosition;
        }
    }

    /**
     * Caches the row's subviews. Title and content get their own click listener, which means they
     * handle clicks themselves. PressedStateTouchListener copies their pressed state onto the
     * whole row so the card still shows feedback.
     */
    private class NewsViewHolder extends RecyclerView.ViewHolder {
        private final CircleImageView imageView;
        private final TextView titleView, contentView, infoView;
        private final View rootView;

        NewsViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            imageView = (CircleImageView) itemView.findViewById(R.id.news_item_image);
            titleView = (TextView) itemView.findViewById(R.id.news_item_title);
            contentView = (TextView) itemView.findViewById(R.id.news_item_content);
            infoView = (TextView) itemView.findViewById(R.id.news_item_info);

            itemView.setOnClickListener(itemClickListener);

            titleView.setOnClickListener(itemClickListener);
            titleView.setOnTouchListener(new PressedStateTouchListener(itemView));
            AppUtils.setBoldFont(titleView);

            contentView.setOnClickListener(itemClickListener);
            contentView.setOnTouchListener(new PressedStateTouchListener(itemView));
            AppUtils.setRegularFont(contentView);
        }
    }

    /**
     * Mirrors touch presses on a child view onto the given view. It returns false so the child
     * still receives the touch and its click listener fires.
     */
    private class PressedStateTouchListener implements View.OnTouchListener {
        final View view;

        PressedStateTouchListener(View view) {
            this.view = view;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Other actions, such as ACTION_MOVE, leave the pressed state unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    break;
            }

            return false;
        }
    }

    /**
     * {@link RecyclerView.Adapter} that can display a set of news from a {@link Cursor}.
     */
    private class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private Cursor cursor;
        /**
         * False whenever cursor is null. idColumn is -1 in that case and must not be used.
         */
        private boolean hasValidCursor;
        private int idColumn;
        /**
         * onChanged keeps the current cursor and redraws. onInvalidated unregisters from the
         * cursor, closes it, drops it and redraws with zero items.
         */
        private final DataSetObserver cursorObserver =
                new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        // Same cursor, whose observer is already registered
                        hasValidCursor = true;
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        if (cursor != null) {
                            cursor.unregisterDataSetObserver(cursorObserver);

                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        cursor = null;
                        // With cursor now null, this sets hasValidCursor to false, so getItemCount
                        // returns 0.
                        updateCursorState();
                        notifyDataSetChanged();
                    }
                };

        /**
         * Creates a new NewsAdapter.
         */
        private NewsAdapter(Context context, Cursor cursor) {
            this.context = context;
            this.cursor = cursor;
            this.inflater = LayoutInflater.from(context);

            // Item IDs are derived from the _id column, not the row position
            setHasStableIds(true);

            // Registers the observer when a non-null cursor is passed in.
            updateCursorState();
        }

        /**
         * Each call with a non-null cursor registers the observer again. Callers must unregister
         * it from any previous cursor first, as swapCursor and onInvalidated do.
         */
        private void updateCursorState() {
            hasValidCursor = cursor != null;

            if (hasValidCursor) {
                // getColumnIndex returns -1 when the cursor has no _id column.
                idColumn = cursor.getColumnIndex(BaseColumns._ID);
                cursor.registerDataSetObserver(cursorObserver);
            } else {
                idColumn = -1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.news_item, parent, false);
            return new NewsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // RecyclerView only binds positions below getItemCount, which is 0 without a valid
            // cursor.
            if (!hasValidCursor) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            // Reads the row the cursor was just moved to, so the move must come first.
            NewsData selectedNews = new NewsData(cursor);

            NewsViewHolder viewHolder = (NewsViewHolder) holder;

            // Set news image
            if (!TextUtils.isEmpty(selectedNews.image)) {
                File newsImage = selectedNews.getImageFile(context);
                if (newsImage.isFile()) {
                    Bitmap bitmap = BitmapLoader.decodeSampled(newsImage, 200, 200);
                    viewHolder.imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imageView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }

            // Generate the source and date information for the item
            Uri url = Uri.parse(selectedNews.url);
            // The info line pairs the article URL's host with its publish date, formatted by
            // DateUtils using flags 0.
            String hostname = url.getHost();
            String publishDate = DateUtils.formatDateTime(context, selectedNews.publishDate.getTime(), 0);
            String info = context.getString(R.string.news_source_plus_publish_date_format,
                    hostname, publishDate);
            viewHolder.infoView.setText(info);

            // Set title
            viewHolder.titleView.setTag(url);
            viewHolder.titleView.setText(selectedNews.title);

            // Set news content
            viewHolder.contentView.setTag(url);
            viewHolder.contentView.setText(selectedNews.content);

            // All three tagged views carry the same Uri, so a click anywhere on the row opens the
            // same article.
            viewHolder.rootView.setTag(url);
        }

        /**
         * Declared final and always passes true, so stable IDs cannot be turned off whatever
         * argument is given.
         */
        @Override
        public final void setHasStableIds(boolean hasStableIds) {
            super.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // Returns 0 without a valid cursor. Otherwise it returns the cursor's row count.
            return hasValidCursor && cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The ID is the CRC64 checksum of the row's _id string, or -1 without a valid cursor
            // or when the position cannot be reached. It moves the shared cursor, which is why
            // onBindViewHolder repositions it before reading.
            return hasValidCursor && cursor.moveToPosition(position) ? Crc64.checksum(cursor.getString(idColumn)) : -1;
        }

        /**
         * Swaps a new cursor into the recycler view.
         * <p/>
         * If there was an existing cursor, <code>close()</code> is called on it to
         * clean up the resources and unregister the change listener.
         */
        void swapCursor(Cursor newCursor) {
            // Returning here keeps the current cursor from being closed while it is still being
            // swapped in.
            if (newCursor == cursor) {
                // do nothing when swapping in the same cursor instance
                return;
            }

            // Unregister the existing observer and close the existing cursor
            if (cursor != null) {
                cursor.unregisterDataSetObserver(cursorObserver);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            // Registers the observer on the new cursor and reloads every row. A null newCursor
            // leaves the adapter empty.
            cursor = newCursor;
            updateCursorState();
            notifyDataSetChanged();
        }
    }
}
