/*
 * Drives the home wallpaper grid. It builds query strings for the wallpapers API, sends them
 * through the shared Volley queue, and fills the grid adapter with each parsed page of previews. A
 * side drawer lists categories, and the selected one decides what the next request asks for. Four
 * fixed categories are built locally and the server list is fetched on top of them, then kept
 * across recreation as JSON in the saved state. The page number, the chosen category and the
 * loading flags are shared by the scroll listener, the drawer callbacks and the lifecycle methods.
 * onPause cancels requests in flight so that onResume can send them again.
 */
package com.rensalia.superheroes.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rensalia.superheroes.R;
import com.rensalia.superheroes.adapter.CategoriesAdapter;
import com.rensalia.superheroes.adapter.EndlessRecyclerViewScrollListener;
import com.rensalia.superheroes.adapter.HomeGridAdapter;
import com.rensalia.superheroes.model.VolleySingleton;
import com.rensalia.superheroes.model.entities.Category;
import com.rensalia.superheroes.model.enums.PREVIEW_TYPE;
import com.rensalia.superheroes.model.responses.PreviewsResponse;
import com.rensalia.superheroes.util.BlurBuilder;
import com.rensalia.superheroes.util.filters.CategoriesRequestFilter;
import com.rensalia.superheroes.util.filters.ImageRequestFilter;
import com.rensalia.superheroes.util.filters.OrRequestFilter;
import com.rensalia.superheroes.util.filters.PreviewsRequestFilter;
import com.rensalia.superheroes.util.filters.TagRequestFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Home screen activity. It is its own listener for drawer, category list, pull-to-refresh, Volley
 * error, retry click and grid item events. As a result, every request it sends reports failures to
 * onErrorResponse.
 */
public class MainActivity extends AdActivity
        implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, DrawerLayout.DrawerListener,
        SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener, View.OnClickListener,
        HomeGridAdapter.ItemClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Keys from here down to OPENED name values in the saved-state Bundle. PAGE and TEXT are also
     * reused below as query parameter names.
     */
    private static final String SELECTED_CATEGORY_POSITION = "selected_category_position";
    private static final String SELECTED_SUB_CATEGORY_POSITION = "selected_sub_category_position";
    private static final String TEXT = "text";
    private static final String ORIENTATION = "orientation";
    private static final String PAGE = "page";
    private static final String CATEGORIES = "categories";
    private static final String OPENED = "opened";

    /**
     * Query parameter names sent to the wallpapers API. They are combined in getApiParams.
     */
    private static final String ACTION = "action";
    private static final String PREVIEWS = "previews";
    private static final String TYPE = "type";
    private static final String LIMIT = "limit";
    private static final String CATEGORY = "category";

    private static final Gson GSON = new Gson();

    /**
     * Resolves to the API base URL followed by "?action=categories". It is also used as the
     * request tag, so queued category requests can be found and cancelled by tag.
     */
    private static final String CATEGORIES_URL =
            String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, ACTION + "=" + CATEGORIES);
    /**
     * Static, so it is shared by every instance of this activity. When onResume finds gotoPosition
     * above 0, it scrolls the grid there.
     */
    public static int openedFromPicture = 0;
    public static int gotoPosition = 0;
    /**
     * Size variant sent as the "type" parameter. ICO_V is used in portrait and ICO_H in landscape,
     * lowercased with name().toLowerCase().
     */
    private PREVIEW_TYPE smallType;
    private HomeGridAdapter adapter;
    private ExpandableListView categoriesList;
    private CategoriesAdapter mCategoriesAdapter;
    private CharSequence query;
    private boolean opened;
    /**
     * Current page of previews. It starts at 1 (or the saved value) and is moved forward by
     * onLoadMore and reset to 1 by refreshes and category clicks.
     */
    private int page;
    private int orientation;
    private int previewWidth;
    private int previewHeight;
    private DrawerLayout mDrawerLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout drawerBackground;
    private LinearLayout mLoaderContainer;
    private RecyclerView recyclerView;
    private RelativeLayout mErrorLayout;
    private TextView categoryText;
    private ImageButton menuButton;
    /**
     * Guards loadCategories so only one category request is queued at a time. It is cleared by
     * that request's listener, by onErrorResponse and by onPause, so a cancelled or failed request
     * never blocks later ones.
     */
    private boolean loadingCategories;
    private ImageView mBlurredImageView;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Category id taken from the launching intent. While it is non-zero, it is used instead of the
     * drawer selection. Any drawer click sets it back to 0.
     */
    int categoryid;
    /**
     * Parity counter for the double back press: an even value shows a toast and an odd value
     * exits. Category clicks reset it to 0.
     */
    int backPressCount = 0;
    /**
     * Value of the "OPEN_APP" preference as read before this onCreate incremented it.
     */
    int appOpenCount = 0;
    /**
     * Page size sent as "limit". onLoadMore also needs at least this many items loaded before it
     * asks for more.
     */
    private int limit = 24;
    private TextView tvLoading;
    RelativeLayout.LayoutParams paramsLoading;
    /**
     * True between a next-page request being sent and its listener running. If onPause cancels
     * that request first, the flag is still true, and onResume uses it to request the page again.
     */
    private boolean loadingNextPage = false;
    private List<NativeAppInstallAd> nativeAds = new ArrayList<>();
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Most recent previews request sent by loadPreviews or refreshPreviews. onResume resends its
     * URL if onPause cancelled it.
     */
    private StringRequest previewsRequest;
    SharedPreferences preferences;

    /**
     * Joins each entry as key=value with "&" between them, following the map's entry order. For a
     * HashMap that order is not fixed. For example, {action=previews, page=2} can become
     * "action=previews&page=2". The result is not URL-encoded, so values are passed through
     * exactly as they are.
     */
    private static String paramsToString(Map<String, String> params) {
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        String[] paramsArray = new String[entrySet.size()];
        int i = 0;
        for (Map.Entry<String, String> param : entrySet) {
            paramsArray[i++] = String.format("%s=%s", param.getKey(), param.getValue());
        }
        return TextUtils.join("&", paramsArray);
    }

    @Override
    void doBeforeOnCreate() {
        super.doBeforeOnCreate();
    }

    @Override
    protected boolean shouldShowBannerAd() {
        return false;
    }

    /**
     * Lets render take only one blurred snapshot per drawer opening. render clears it and
     * onDrawerClosed sets it again.
     */
    private boolean prepareToRender = true;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Let the window extend over the whole screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Make the navigation and status bars translucent
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle b;
        // A fresh launch gets an empty Bundle, so every createFields lookup falls back to its
        // default: page 1, no query, drawer closed, built-in categories.
        if (savedInstanceState != null) {
            b = savedInstanceState;
        } else {
            b = new Bundle();
        }
        // The order matters. createFields sets the preview sizes and the categories adapter, which
        // initCategoriesMenu, initCategoryText and initGrid then read. initCategoryText also needs
        // menuButton from initDrawer. paramsLoading below can only be read after initGrid has
        // found mLoaderContainer.
        createFields(b);
        initDrawer();
        initCategoriesMenu();
        initCategoryText();
        initSwipeRefreshLayout();
        initGrid();

        tvLoading = findViewById(R.id.tvLoading);
        paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer.getLayoutParams();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        // Getting parameters
        Intent intent = getIntent();
        categoryid = intent.getIntExtra("categoryid", 0);
        // With no category in the intent, the drawer selection is loaded. Otherwise the intent's
        // id and name are used. Both paths go through loadPreviews(url), which clears the grid and
        // uses the shared listener.
        if (categoryid == 0) {
            loadPreviews();
        } else {
            categoryText.setText(getIntent().getStringExtra("categoryname"));  //category name
            Map<String, String> params = getApiParams(smallType.name().toLowerCase(),
                    limit, page, categoryid, String.valueOf(query));
            String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));
            loadPreviews(url);
        }

        // Counts how many times onCreate runs, which includes recreation on rotation or after a
        // retry. The pop-up appears once the stored count read here is 12 or more. Counting from
        // 0, that happens on the 13th run.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        appOpenCount = sp.getInt("OPEN_APP", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("OPEN_APP", appOpenCount + 1);
        editor.apply();
        Log.e("APPOPEM", "" + appOpenCount);
        if (appOpenCount >= 12) {
            showPopUp();
        }
    }


    /**
     * Wires the error panel's retry button and the category list. The non-focusable header and
     * footer views close the drawer when tapped, and so does the menu title.
     */
    private void initCategoriesMenu() {
        mErrorLayout = findViewById(R.id.layout_error_connection);
        findViewById(R.id.error_button_retry).setOnClickListener(this);
        showErrorLayout(false);
        categoriesList = findViewById(R.id.expandable_list_view);
        categoriesList.setOnGroupClickListener(this);
        categoriesList.setOnChildClickListener(this);
        categoriesList.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        View.OnClickListener closeDrawerClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        };
        // The list's own header and footer come from the dummy_header layouts. They are added
        // before setAdapter, which ListView-based lists have required on older platform versions.
        View header = LayoutInflater.from(this).
                inflate(R.layout.dummy_header, categoriesList, false);
        View footer = LayoutInflater.from(this).
                inflate(R.layout.dummy_header_2, categoriesList, false);
        header.setOnClickListener(closeDrawerClick);
        footer.setOnClickListener(closeDrawerClick);
        View menuTitle = findViewById(R.id.menu_header);
        menuTitle.setOnClickListener(closeDrawerClick);
        categoriesList.addHeaderView(header);
        categoriesList.addFooterView(footer);
        categoriesList.setAdapter(mCategoriesAdapter);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    /**
     * Uses a transparent scrim so that the blurred snapshot from render, rather than a dimmed
     * overlay, shows behind the drawer. The activity listens for slide events, which drive that
     * snapshot.
     */
    private void initDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        drawerBackground = mDrawerLayout.findViewById(R.id.drawer_background);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.addDrawerListener(this);
        mDrawerLayout.closeDrawer(Gravity.START);
        initBlurDrawer();
        menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Picks the preview type from the current orientation, not from the saved ORIENTATION key. It
     * then restores page, query and drawer state, with defaults of 1, null and false.
     */
    private void createFields(Bundle bundle) {
        orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            smallType = PREVIEW_TYPE.ICO_V;
        } else {
            smallType = PREVIEW_TYPE.ICO_H;
        }
        page = bundle.getInt(PAGE, 1);
        query = bundle.getCharSequence(TEXT, null);
        opened = bundle.getBoolean(OPENED, false);
        initPreviewSizes(orientation);
        createCategories(bundle);
    }

    /**
     * Each grid cell gets an equal share of the screen width after side padding. Its height
     * follows a 16:9 ratio (tall in portrait, wide in landscape), and the item padding is then
     * added back on both sides. Example with 1080 px width, 3 columns, side padding 16 and half
     * padding 8: the width is (1080 - 32 - 24) / 3 = 341, the portrait height is 16*341/9 = 606,
     * and the preview becomes 357 x 622.
     */
    private void initPreviewSizes(int orientation) {
        Resources res = getResources();
        int columnsCount = res.getInteger(R.integer.columns_count);
        int doubleSidePadding = 2 * res.getDimensionPixelSize(R.dimen.side_padding);
        int halfItemPadding = res.getDimensionPixelSize(R.dimen.half_side_padding);
        DisplayMetrics metrics = res.getDisplayMetrics();
        int width = (metrics.widthPixels - doubleSidePadding - columnsCount * halfItemPadding) / columnsCount;
        int height;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            height = 16 * width / 9;
        } else {
            height = 9 * width / 16;
        }
        previewWidth = width + 2 * halfItemPadding;
        previewHeight = height + 2 * halfItemPadding;
    }

    /**
     * Either restores the category array saved in onSaveInstanceState, or builds the four built-in
     * entries with ids 10, 12, 11 and 0. The saved selected group and child positions go to the
     * adapter, with defaults of 0 and -1.
     */
    private void createCategories(Bundle bundle) {
        Category[] categories;
        if (bundle.containsKey(CATEGORIES)) {
            categories = GSON.fromJson(bundle.getString(CATEGORIES), Category[].class);
        } else {
            // The array length comes from getPreCategoryCount and the next four lines fill indices
            // 0 to 3, so the two must stay in step.
            categories = new Category[getPreCategoryCount()];
            categories[0] = new Category(10, getResources().getString(R.string.category_recent));
            categories[1] = new Category(12, getResources().getString(R.string.category_most_popular));
            categories[2] = new Category(11, getResources().getString(R.string.category_our_choice));
            categories[3] = new Category(0, getResources().getString(R.string.category_random));
        }
        mCategoriesAdapter = new CategoriesAdapter(this, categories,
                bundle.getInt(SELECTED_CATEGORY_POSITION, 0),
                bundle.getInt(SELECTED_SUB_CATEGORY_POSITION, -1));
        // A length of 4 or less means only the built-in categories are present. The server list is
        // then fetched and appended by the adapter.
        if (categories.length <= getPreCategoryCount()) {
            loadCategories();
        }
    }

    private void loadCategories() {
        Log.i(TAG, "loading categories: " + loadingCategories);
        if (!loadingCategories) {
            loadingCategories = true;
            // Drops any queued request tagged with the categories URL before a new one is added
            // under the same tag.
            VolleySingleton.getInstance(this).cancelAll(new TagRequestFilter(CATEGORIES_URL));
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // "&amp;" in the body is turned into "&" before parsing, so names come
                        // through with a plain ampersand.
                        response = response.replace("&amp;", "&");

                        // A body that fails to parse is only logged. The drawer keeps its current
                        // categories, and the flag is still cleared below so that a later call can
                        // try again.
                        Category[] categories = GSON.fromJson(response,
                                Category[].class);
                        mCategoriesAdapter.addCategories(categories);
                    } catch (JsonSyntaxException e) {
                        Log.i(TAG, e.toString());
                    }
                    loadingCategories = false;
                }
            };
            StringRequest request = new StringRequest(Request.Method.GET,
                    CATEGORIES_URL, listener, this);
            // Invalidating the cache entry with full expiry makes Volley treat any cached copy as
            // expired, so the categories are fetched from the network.
            VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
            int socketTimeout = 10000;// 10 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setRetryPolicy(policy);
            // The URL is passed as the tag, and both the cancelAll above and the tag filter in
            // onPause match on it.
            VolleySingleton.getInstance(this).addToRequestQueue(request,CATEGORIES_URL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gotoPosition > 0) {
            // Runs before any reload below, so it scrolls whatever items the adapter currently
            // holds.
            recyclerView.getLayoutManager().scrollToPosition(gotoPosition);
        }
        // loadingNextPage stays true when a next-page request was cancelled by onPause before its
        // listener ran. That page is requested again here, without clearing the grid, from the
        // intent's category when one is set. A cancelled fresh listing is asked for again whole.
        if (loadingNextPage) {
            // If the intent gave no category, the drawer selection is used, as in onLoadMore. The
            // listener appends to the grid without clearing it.
            Map<String, String> params = getApiParams(smallType.name().toLowerCase(),
                    limit, page, categoryid == 0 ? mCategoriesAdapter.getSelectedId() : categoryid, String.valueOf(query));
            showLoader(true);
            loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params)),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Response", response);
                            showLoader(false);
                            loadingNextPage = false;
                            PreviewsResponse previewsResponse;
                            try {
                                previewsResponse = GSON.fromJson(response, PreviewsResponse.class);
                                adapter.setServerPreviewCount(previewsResponse.getCount());
                                adapter.addItems(previewsResponse.getPreviews());
                            } catch (Exception e) {
                                Log.d(TAG, "onResponse: " + e.getMessage());
                            }
                        }
                    });
        } else if (previewsRequest != null && previewsRequest.isCanceled()) {
            loadPreviews(previewsRequest.getUrl());
        }
    }

    /**
     * The label shows the selected category name, and tapping it has the same effect as tapping
     * the menu button. Both are hidden if the drawer was saved as open, because the drawer covers
     * them.
     */
    private void initCategoryText() {
        categoryText = findViewById(R.id.category_text_view);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButton.performClick();
            }
        });
        if (opened) {
            categoryText.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
        }else{
            categoryText.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts with the swipe layout visible. onErrorResponse hides it, and only recreate from the
     * retry button shows it again. The trigger distance is 20.
     */
    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.selected_color), getResources().getColor(R.color.loading_animation));
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    /**
     * The grid is hidden at the end of this method, and the shared listener shows it once the
     * first response has arrived.
     */
    private void initGrid() {
        ProgressBar loaderView = findViewById(R.id.grid_loader);
        mLoaderContainer = findViewById(R.id.loader_container);
        recyclerView = findViewById(R.id.recycler_grid);
        ThreeBounce threeBounce = new ThreeBounce();
        loaderView.setIndeterminateDrawable(threeBounce);
        adapter = new HomeGridAdapter(this, previewWidth, previewHeight);
        recyclerView.setAdapter(adapter);
        // The column count comes from the same columns_count resource that initPreviewSizes
        // divides the width by, so the cell sizes match the spans.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.columns_count));
        gridLayoutManager.setInitialPrefetchItemCount(12);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only when the adapter reports visible native ads can an item be something other
                // than a normal preview. Otherwise every position takes one span.
                if (adapter != null && adapter.getVisibleNativeAdCount() > 0) {
                    int viewType = adapter.getItemViewType(position);
                    // Anything other than a regular preview spans the whole row
                    if (viewType != HomeGridAdapter.TYPE_NORMAL) {
                        Log.i(TAG, "getSpanSize: 3");
                        return getResources().getInteger(R.integer.columns_count);
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // The page value reaching onLoadMore comes from the scroll listener, not from this.page,
        // and the next page sent is that value plus one.
        scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Log.i(TAG, "onLoadMore: " + page + "-" + totalItemsCount + "-" + limit);
                // Loads more only after at least one full page is shown and while the server count
                // says items remain. Example: with limit 24, 48 items shown and a server count of
                // 100, page 3 is asked for. With 100 shown, nothing is loaded.
                if (totalItemsCount >= limit && totalItemsCount < adapter.getServerPreviewCount()) {
                    tvLoading.setVisibility(View.GONE);
                    mLoaderContainer.setBackground(null);
                    // Moves the loader from the screen centre, where loadPreviews puts it, to a
                    // bottom-aligned spot with no background. This keeps it clear of the items
                    // already shown.
                    paramsLoading.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    paramsLoading.setMargins(20, 20, 20, 200);
                    paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    mLoaderContainer.setLayoutParams(paramsLoading);

                    showLoader(true);
                    int nextPage = page + 1;
                    Log.i(TAG, "onLoadMore: loading " + nextPage);
                    MainActivity.this.page = nextPage;
                    Map<String, String> params;
                    if (categoryid == 0) {
                        params = getApiParams(smallType.name().toLowerCase(),
                                limit, nextPage, mCategoriesAdapter.getSelectedId(), String.valueOf(query));
                    } else {
                        params = getApiParams(smallType.name().toLowerCase(),
                                limit, nextPage, categoryid, String.valueOf(query));
                    }
                    // Set before sending, so that onPause cancelling this request leaves it true
                    // and onResume asks for the same page again.
                    loadingNextPage = true;
                    // This overload skips clearing the grid, and the inline listener appends items
                    // instead of replacing them.
                    loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params)),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    showLoader(false);
                                    loadingNextPage = false;
                                    PreviewsResponse previewsResponse;
                                    try {
                                        previewsResponse = GSON.fromJson(response, PreviewsResponse.class);
                                        adapter.setServerPreviewCount(previewsResponse.getCount());
                                        adapter.addItems(previewsResponse.getPreviews());
                                    } catch (Exception e) {
                                        Log.d(TAG, "onResponse: " + e.getMessage());
                                    }
                                }
                            });
                }
            }
        };

        scrollListener.setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);
        showGridContent(false);
    }

    /**
     * Cancels every queued request matching any one of the category tag, category, preview or
     * image filters. Volley does not deliver responses for cancelled requests, so the listeners do
     * not run. loadingCategories is reset here for that reason.
     */
    @Override
    public void onPause() {
        super.onPause();
        TagRequestFilter categoriesTagFilter = new TagRequestFilter(CATEGORIES_URL);
        CategoriesRequestFilter categoriesRequestFilter = new CategoriesRequestFilter();
        PreviewsRequestFilter previewsRequestFilter = new PreviewsRequestFilter();
        ImageRequestFilter imageRequestFilter = new ImageRequestFilter();
        OrRequestFilter filter = new OrRequestFilter(categoriesTagFilter, categoriesRequestFilter, previewsRequestFilter, imageRequestFilter);
        VolleySingleton.getInstance(this).cancelAll(filter);
        loadingCategories = false;
        showLoader(false);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. Otherwise the parity of backPressCount
        // decides between warning and leaving.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            if (backPressCount % 2 == 0) {
                backPressCount++;
                Toast.makeText(MainActivity.this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
                finish();
            }
        }
    }

    /**
     * The full category list is stored as JSON so createCategories can rebuild the drawer without
     * a new request. Grid items themselves are not saved here, so a recreated activity requests
     * page data again.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(ORIENTATION, orientation);
        state.putInt(PAGE, page);
        state.putCharSequence(TEXT, query);
        state.putString(CATEGORIES, GSON.toJson(mCategoriesAdapter.getCategories().toArray()));
        state.putInt(SELECTED_CATEGORY_POSITION, mCategoriesAdapter.getSelectedCategoryPosition());
        state.putInt(SELECTED_SUB_CATEGORY_POSITION, mCategoriesAdapter.getSelectedSubCategoryPosition());
        state.putBoolean(OPENED, opened);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sample, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Both items open other screens. The call still falls through to the superclass, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                SettingActivity.start(this);
                break;
            case R.id.favourites:
                FavouritesActivity.start(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the label and menu button once the drawer is more than 5% open. It fades the blurred
     * snapshot with the slide offset (0 to 1) used as alpha. render only draws the first time in
     * each opening.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (slideOffset > 0.05f) {
            categoryText.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            categoryText.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
        render();
        setAlpha(mBlurredImageView, slideOffset, 100);
    }

    /**
     * Records the open state so onSaveInstanceState can keep it for initCategoryText.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        categoryText.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.INVISIBLE);
        opened = true;
    }

    /**
     * Re-arms render and hides the snapshot, so the next opening blurs the screen as it looks at
     * that moment.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        categoryText.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        opened = false;
        prepareToRender = true;
        mBlurredImageView.setVisibility(View.GONE);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Starts a fresh listing: it empties the grid, centres the loader on a round background,
     * scrolls to the top, then sends the request with the shared listener, which replaces the
     * items.
     */
    private void loadPreviews(String url) {
        adapter.clearItems();
        tvLoading.setVisibility(View.GONE);
        mLoaderContainer.setBackgroundResource(R.drawable.round_background);
        paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLoaderContainer.setLayoutParams(paramsLoading);

        showLoader(true);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    /**
     * Every previews request passes through here, is remembered in previewsRequest for onResume,
     * bypasses the cache and gets a 20-second timeout. Errors go to onErrorResponse. Unlike
     * category requests it gets no tag, so onPause reaches it through the previews filter.
     */
    private void loadPreviews(String url, Response.Listener<String> listener) {
        Log.i(TAG, "loadPreviews: " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
        previewsRequest = request;
        Cache cache = VolleySingleton.getInstance(this).getCache();
        cache.invalidate(request.getCacheKey(), true);
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Builds the previews query. A category id of -1 sends the search text under "text" instead of
     * a category. Example: ("ico_v", 24, 1, 10, q) gives action=previews, page=1, type=ico_v,
     * limit=24 and category=10.
     */
    private Map<String, String> getApiParams(String type, int limit, int page, int categoryId, String query) {
        Map<String, String> params = new HashMap<>(5);
        params.put(ACTION, PREVIEWS);
        params.put(PAGE, String.valueOf(page));
        params.put(TYPE, type);
        params.put(LIMIT, String.valueOf(limit));
        if (categoryId != -1) {
            params.put(CATEGORY, String.valueOf(categoryId));
        } else {
            params.put(TEXT, query);
        }
        return params;
    }

    /**
     * Loads the current page for the drawer selection, never for the intent category. On the way
     * it fetches the server categories if only the built-in ones are present and no fetch is
     * running.
     */
    private void loadPreviews() {
        showErrorLayout(false);
        if (!loadingCategories) {
            if (mCategoriesAdapter.getGroupCount() <= getPreCategoryCount()) {
                loadCategories();
            }
        }
        Map<String, String> params = getApiParams(smallType.name().toLowerCase(), limit, page, mCategoriesAdapter.getSelectedId(), String.valueOf(query));
        String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));
        loadPreviews(url);
    }

    /**
     * Pull-to-refresh path. It goes back to page 1 and uses the intent category while one is set,
     * otherwise the drawer selection. It then builds and sends the request itself, with the same
     * cache, timeout and listener settings as loadPreviews.
     */
    private void refreshPreviews() {
        page = 1;
        showErrorLayout(false);
        if (!loadingCategories) {
            if (mCategoriesAdapter.getGroupCount() <= getPreCategoryCount()) {
                loadCategories();
            }
        }
        Map<String, String> params;
        if (categoryid == 0) {
            params = getApiParams(smallType.name().toLowerCase(), limit, page, mCategoriesAdapter.getSelectedId(), String.valueOf(query));
        } else {
            params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
        }
        String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));
        adapter.clearItems();

        tvLoading.setVisibility(View.GONE);
        mLoaderContainer.setBackgroundResource(R.drawable.round_background);
        paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLoaderContainer.setLayoutParams(paramsLoading);

        showLoader(true);
        recyclerView.scrollToPosition(0);
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
        previewsRequest = request;
        Cache cache = VolleySingleton.getInstance(this).getCache();
        cache.invalidate(request.getCacheKey(), true);
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Returns false so the list still expands or collapses the group itself. The drawer closes
     * straight away for a group with no sub-categories, or when the tap will collapse an expanded
     * group. Every tap reloads page 1 with the query cleared.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        backPressCount = 0;
        categoryid = 0;
        if (mCategoriesAdapter.getCategories().get(groupPosition).getCount() == 0) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            if (parent.isGroupExpanded(groupPosition)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        }
        // invalidateViews redraws the rows so the selection highlight moves to the new group.
        if (groupPosition != mCategoriesAdapter.getSelectedCategoryPosition()) {
            mCategoriesAdapter.setSelectedCategoryPosition(groupPosition);
            parent.invalidateViews();
        }
        query = null;
        setCurrentPage(1);
        recyclerView.scrollToPosition(0);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        return false;
    }

    /**
     * The centred loader is shown only when a different sub-category is picked. In every case the
     * query is cleared, page 1 is reloaded and the drawer closes.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        backPressCount = 0;
        categoryid = 0;
        if (childPosition != mCategoriesAdapter.getSelectedSubCategoryPosition()) {
            mCategoriesAdapter.setSelectedSubCategoryPosition(childPosition);
            parent.invalidateViews();
            tvLoading.setVisibility(View.GONE);
            mLoaderContainer.setBackgroundResource(R.drawable.round_background);
            paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoaderContainer.setLayoutParams(paramsLoading);

            showLoader(true);
        }
        query = null;
        setCurrentPage(1);
        recyclerView.scrollToPosition(0);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        mDrawerLayout.closeDrawer(Gravity.START);
        return false;
    }

    /**
     * A null response hides the grid and shows the error panel. A response with at least one
     * preview makes the grid visible.
     */
    private void processPreviewResponse(PreviewsResponse response) {
        if (response == null) {
            hideGrid();
            showErrorLayout(true);
        } else {
            if (response.getPreviews().length > 0) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the page and clears the grid before loadPreviews asks for that page of the drawer
     * selection.
     */
    private void setCurrentPage(int page) {
        this.page = page;
        adapter.clearItems();
        loadPreviews();
    }

    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Shared listener for first-page loads. It replaces the grid contents and stores the server's
     * total count, which onLoadMore compares against. Parse errors are only logged. The loader,
     * grid and refresh spinner are reset whether or not parsing worked.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                PreviewsResponse previewsResponse;

                previewsResponse = GSON.fromJson(response, PreviewsResponse.class);
                processPreviewResponse(previewsResponse);

                // Clears again because an earlier append listener may have added items after the
                // request was sent.
                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                adapter.setServerPreviewCount(previewsResponse.getCount());
                adapter.addItems(previewsResponse.getPreviews());
            } catch (Exception e) {
                Log.i(TAG, "response was: " + response);
                Log.d(TAG, "onResponse: " + e.getMessage());
            }
            showLoader(false);
            showGridContent(true);
            stopRefreshing();
        }
    };

    /**
     * All requests report failures here, both categories and previews. The method swaps the swipe
     * layout for the error panel, stops any refresh spinner and clears loadingCategories so that a
     * retry can fetch again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("VOLLEY ERROR: %s", error));
        if (error != null) {
            error.printStackTrace();
            Log.e(TAG, String.format("Error message: %s", error.getMessage()));
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                Log.e(TAG, String.format("Error code: %d", networkResponse.statusCode));
                Log.e(TAG, String.format("Error headers:%s", networkResponse.headers));
                // networkResponse.data is decoded with the platform's default charset, for logging
                // only.
                Log.e(TAG, String.format("Error data:%s", new String(networkResponse.data)));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }
        if (swipeRefreshLayout.isRefreshing()) {
            stopRefreshing();
        }
        loadingCategories = false;
        showErrorLayout(true);
        showAllContent(false);
        showLoader(false);
        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    private void showView(View view, boolean isShow) {
        if (isShow) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Retry recreates the whole activity, which runs onCreate again and repeats every request. It
     * does this only when a connected network is reported, and otherwise shows a toast.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_button_retry) {
            if (isNetworkAvailable()) {
                MainActivity.this.recreate();
            } else {
                Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAllContent(boolean isShow) {
        showView(swipeRefreshLayout, isShow);
    }

    private void showErrorLayout(boolean isShow) {
        showView(mErrorLayout, isShow);
    }

    private void showGridContent(boolean isShow) {
        showView(recyclerView, isShow);
    }

    private void showLoader(boolean isShow) {
        showView(mLoaderContainer, isShow);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and that counts as
     * unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    private void populateView(NativeContentAd nativeContentAd) {
        if (adapter != null) {
            adapter.addNativeContentAdItem(nativeContentAd, limit);
        }
    }

    private void populateView(NativeAppInstallAd nativeAppInstallAd) {
        if (adapter != null) {
            Log.i(TAG, "populateView: ");
            adapter.addNativeAppInstallAdItem(nativeAppInstallAd, limit);
        }
    }

    /**
     * The ImageView matches the drawer width and is stretched to fill it. It is added at index 1
     * in a post() call, after the layout has been set up, so it sits right above the drawer
     * layout's first child.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initBlurDrawer() {
        mBlurredImageView = new ImageView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.drawer_width), ViewGroup.LayoutParams.MATCH_PARENT);
        mBlurredImageView.setLayoutParams(params);
        mBlurredImageView.setClickable(false);
        mBlurredImageView.setVisibility(View.GONE);
        // Stretch the blurred snapshot over the whole drawer
        mBlurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        mDrawerLayout.post(new Runnable(){
            @Override
            public void run() {
                mDrawerLayout.addView(mBlurredImageView, 1);
            }
        });
    }

    /**
     * Snapshots the whole drawer layout at its current size, shrinks it by mDownScaleFactor and
     * blurs it with mBlurRadius. Example: 1080 x 1920 at factor 15 becomes 72 x 128 before
     * blurring. The view must already be laid out, or createBitmap fails on a zero size.
     */
    private void render() {
        if (prepareToRender) {
            prepareToRender = false;
            Bitmap viewBitmap = loadBitmapFromView(mDrawerLayout);
            viewBitmap = scaleBitmap(viewBitmap);
            Bitmap blurredBitmap = BlurBuilder.fastBlur(this, viewBitmap, mBlurRadius);
            mBlurredImageView.setVisibility(View.VISIBLE);
            mBlurredImageView.setImageBitmap(blurredBitmap);
        }
    }

    private Bitmap cropBitmap(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = getResources().getDimensionPixelSize(R.dimen.drawer_width);
        Bitmap croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(0, 0, width, height, paint);
        return croppedBitmap;
    }

    /**
     * Before HONEYCOMB, a zero-change AlphaAnimation with fillAfter holds the alpha in place. From
     * HONEYCOMB on, View.setAlpha sets it directly.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setAlpha(View view, float alpha, long duration) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(duration);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            view.setAlpha(alpha);
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap the same size as the view.
     */
    private Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Divides both sides by mDownScaleFactor and truncates to int, without filtering.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() / mDownScaleFactor),
                (int) (bitmap.getHeight() / mDownScaleFactor),
                false);
    }

    /**
     * Blur radius passed to BlurBuilder.fastBlur. It is read from the static default when each
     * activity is constructed.
     */
    private int mBlurRadius = DEFAULT_BLUR_RADIUS;
    public static int DEFAULT_BLUR_RADIUS = 5;

    /**
     * Downscale divisor used before blurring. Larger values give smaller bitmaps and a softer
     * blur.
     */
    private float mDownScaleFactor = DEFAULT_DOWNSCALEFACTOR;
    public static float DEFAULT_DOWNSCALEFACTOR = 15.0f;

    /**
     * Resets the scroll listener's loading state before opening the picture screen for the tapped
     * position.
     */
    @Override
    public void onItemClick(int position, String item, String prev) {
        scrollListener.setLoading(false);
        PictureActivity.start(this, item, prev, position);
    }

    /**
     * Shows the rating dialog unless "NEVER" has been stored. "Rate now" and "ask me later" reset
     * the open counter to 0, which restarts the 12-open wait. "Already did" sets "NEVER", which
     * stops the dialog for good.
     */
    private void showPopUp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RateDialogStyle);
        builder.setTitle("Love our app?");
        builder.setMessage("Please take a moment to rate us 5 stars to help make this app even more awesome. Thanks for your support!");
        builder.setIcon(R.mipmap.app_icon);

        builder.setPositiveButton(getResources().getString(R.string.rate_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("OPEN_APP", 0);
                editor.apply();

                final String appPackageName = getPackageName();
                try {
                    // A market: link opens the store app. If no activity can handle it,
                    // ActivityNotFoundException falls back to the store's web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        builder.setNeutralButton(getResources().getString(R.string.already_did), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("NEVER", true);
                editor.apply();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.ask_me_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("OPEN_APP", 0);
                editor.apply();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        boolean isNever = preferences.getBoolean("NEVER", false);
        AlertDialog alertDialog = builder.create();

        if (!isNever) {
            alertDialog.show();
            // Button colours are set after show(), once the dialog has built its buttons.
            Button no = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button neutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            Button yes = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            yes.setTextColor(getResources().getColor(R.color.colorRateNowText));
            no.setTextColor(getResources().getColor(R.color.colorRateDialogText));
            neutral.setTextColor(getResources().getColor(R.color.colorRateDialogText));
        } else if (isNever) {
            alertDialog.cancel();
        }
    }

    /**
     * Number of built-in categories created by createCategories. Both it and the loading checks
     * use this value to tell whether the server categories have been added.
     */
    private int getPreCategoryCount() {
        return 4;
    }

    @Override
    public int getBannerViewGroupId() {
        return R.id.frame_layout;
    }

}
