/*
 * Shows a swipeable full-screen pager of wallpaper previews passed in as JSON, with buttons to
 * download, set as wallpaper, favourite, share, view info and close. start packs an id, the
 * previews JSON and a start position into the intent, and onCreate sets up ads, Realm, the bounce
 * animation and the progress dialog before wiring the buttons and the pager that reads those
 * extras. Clicks go through onClick, which ignores non-Preview pages, then to onDownload or onSet:
 * these check storage and permission, reuse a file already in the album, or run an AsyncDownloader
 * that ends in downloadFinished or setAsWallpaper. Info runs a size probe on a plain thread, then
 * a Volley request whose listener builds the info dialog. Favourites are RealmFavourite rows, and
 * the heart icon is refreshed after each page settle or toggle.
 */
package com.rensalia.superheroes.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensalia.superheroes.R;
import com.rensalia.superheroes.adapter.DetailPagerAdapter;
import com.rensalia.superheroes.model.RealmFavourite;
import com.rensalia.superheroes.model.VolleySingleton;
import com.rensalia.superheroes.model.entities.Preview;
import com.rensalia.superheroes.model.enums.PREVIEW_TYPE;
import com.rensalia.superheroes.util.OnItemClickListener;
import com.rensalia.superheroes.util.PermissionManager;
import com.rensalia.superheroes.util.StorageHelper;
import com.rensalia.superheroes.util.Utils;
import com.rensalia.superheroes.util.filters.OrRequestFilter;
import com.rensalia.superheroes.util.filters.TagRequestFilter;
import com.rensalia.superheroes.util.listeners.ErrorListener;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the six control buttons and its own Volley error
 * listener for the info request.
 */
public class PictureActivity extends AdActivity implements View.OnClickListener, Response.ErrorListener {

    /**
     * Intent extra keys written by start and read back in initViewPager.
     */
    public static final String ID = "id";
    public static final String PREVIEWS = "previews";
    public static final String CURRENT_POSITION = "current_position";
    private static final String WALLPAPER = "wallpaper";
    /**
     * Tag filters built from the wallpaper and download tags; downloads add their own per-id
     * filter to the filters list.
     */
    private static final TagRequestFilter WALLPAPER_FILTER = new TagRequestFilter(WALLPAPER);
    private static final String DOWNLOAD = "download";
    private static final TagRequestFilter DOWNLOAD_FILTER = new TagRequestFilter(DOWNLOAD);
    private static final String IMAGE_PNG = "image/png";
    private static final String IMAGE_JPEG = "image/jpeg";
    private static final String TAG = "PictureActivity";

    private WallpaperManager wm;

    private DetailPagerAdapter adapter;


    /**
     * Grows by one TagRequestFilter per downloadWithAsync call; onPause cancels every queued
     * Volley request that matches any of them.
     */
    private ArrayList<RequestQueue.RequestFilter> filters = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Picked from the orientation in initViewPager and passed to the adapter; onSet uses its own
     * local type instead.
     */
    private PREVIEW_TYPE type;
    /**
     * Both filled from getScreenPoint, so they hold the full display size in pixels.
     */
    private int availableHeight;
    private int availableWidth;
    /**
     * Holds only the permission explanation dialog, so hidePopup can dismiss it and set it back to
     * null.
     */
    private AlertDialog dialog;
    /**
     * Horizontal and not cancelable; downloadWithAsync shows it, AsyncDownloader updates it, and
     * downloadFinished or the wallpaper path dismisses it.
     */
    ProgressDialog progressDialog;
    private ErrorListener errorListener;
    private Realm realm;
    /**
     * Replaced with a fresh query on every getRealmFavourite call.
     */
    private RealmQuery<RealmFavourite> query;
    private Button favouriteButton;
    /**
     * Preview at the start position, used for the first heart icon before any scroll has settled.
     */
    private Preview firstItem;
    View shareButton;
    View infoButton;
    View setButton;
    View closeButton;
    View downloadButton;
    RelativeLayout relTopBar;
    AdView mAdView;
    LinearLayout progressBar;
    /**
     * Written on the size-probe thread in loadInfo and read by showInfo on the UI thread; null
     * when the probe failed.
     */
    String imageSize;
    Animation bounceAnimation;
    RelativeLayout relativeLayout;
    /**
     * File of the last finished download, opened by the snackbar's OPEN action.
     */
    File savedFile;
    private InterstitialAd mInterstitialAd;
    /**
     * Latest download task; onDestroy cancels it.
     */
    private AsyncDownloader downloader;
    /**
     * True while the controls are shown; a long press hides them, a tap brings them back, and any
     * scroll-state change resets it to true.
     */
    boolean isVisibleButton = true;
    MyBounceInterpolator interpolator;

    /**
     * Keeps only the text after the last '/' of id, e.g. "x/y/42" gives "42"; with no '/',
     * lastIndexOf gives -1 and the whole id is kept. previews must be a JSON array of Preview, and
     * position an index into it.
     */
    public static void start(Context context, String id, String previews, int position) {
        Intent starter = new Intent(context, PictureActivity.class);
        starter.putExtra(ID, id.substring(id.lastIndexOf("/") + 1));
        starter.putExtra(PREVIEWS, previews);
        starter.putExtra(CURRENT_POSITION, position);
        context.startActivity(starter);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * On KitKat and newer, FLAG_LAYOUT_NO_LIMITS lets the window lay out past the screen
     * decorations; older versions keep the default layout.
     */
    private void hideStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Removes the title bar here because Android accepts requestWindowFeature only before any
     * content view is set.
     */
    @Override
    void doBeforeOnCreate() {
        super.doBeforeOnCreate();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
        progressBar = findViewById(R.id.llProgressBar);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Premium users get the banner hidden and no ad request at all; everyone else loads a
        // plain AdRequest.
        if (mIsPremium) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.loadAd(adRequest);
        }

        errorListener = new ErrorListener(this, TAG);
        realm = Realm.getDefaultInstance();
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // Amplitude 0.1 and frequency 20 give a fast, short overshoot; see MyBounceInterpolator
        // for the curve.
        interpolator = new MyBounceInterpolator(0.1, 20);
        bounceAnimation.setInterpolator(interpolator);


        // Built once and reused for every download in this screen.
        progressDialog = new ProgressDialog(this, R.style.DownloadDialogStyle);
        progressDialog.setMessage("Downloading in Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);


        // wm is obtained here; wallpapers are applied through the chooser in setAsWallpaper.
        wm = WallpaperManager.getInstance(this);

        relTopBar = findViewById(R.id.relTop);
        relativeLayout = findViewById(R.id.relativeLayout);
        initButtons();
        initViewPager();
    }

    @Override
    protected int getBannerViewGroupId() {
        return R.id.adView;
    }

    /**
     * All six buttons route to onClick, which dispatches on the view id.
     */
    private void initButtons() {
        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.favourite_button);
        shareButton = findViewById(R.id.share_button);
        infoButton = findViewById(R.id.info_button);
        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);

        // The adapter reports "long" for a long press and "click" for a tap. A long press while
        // the controls show hides all of them, the banner and the status bar. A tap while they are
        // hidden restores all of them. Every other combination, such as a tap while shown, does
        // nothing.
        adapter = new DetailPagerAdapter(this, R.layout.activity_wallpaper, new OnItemClickListener() {
            @Override
            public void onItemClick(final String value) {

                if (isVisibleButton && TextUtils.equals(value, "long")) {
                    downloadButton.setVisibility(View.INVISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                    setButton.setVisibility(View.INVISIBLE);
                    favouriteButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                    infoButton.setVisibility(View.INVISIBLE);
                    mAdView.setVisibility(View.INVISIBLE);
                    relTopBar.setVisibility(View.INVISIBLE);
                    isVisibleButton = false;
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

                } else {
                    if (TextUtils.equals(value, "click") && !isVisibleButton) {
                        downloadButton.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.VISIBLE);
                        setButton.setVisibility(View.VISIBLE);
                        favouriteButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        infoButton.setVisibility(View.VISIBLE);
                        mAdView.setVisibility(View.VISIBLE);
                        relTopBar.setVisibility(View.VISIBLE);
                        isVisibleButton = true;
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        // Only landscape gets ICO_H; portrait and any other orientation value get PIC_V.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            type = PREVIEW_TYPE.PIC_V;
        } else {
            type = PREVIEW_TYPE.ICO_H;
        }

        adapter.setOrientationType(type);


        // The TypeToken subclass keeps Preview[] at runtime so Gson can build the array from the
        // JSON string.
        Type previewsType = new TypeToken<Preview[]>() {
        }.getType();
        // The extras must hold the JSON written by start; getExtras is dereferenced directly.
        Preview[] previews = new Gson().fromJson(getIntent().getExtras().getString(PREVIEWS), previewsType);
        // CURRENT_POSITION defaults to 0, and an index past the array end throws
        // ArrayIndexOutOfBoundsException.
        firstItem = previews[getIntent().getIntExtra(CURRENT_POSITION, 0)];

        adapter.addItems(previews);
        availableHeight = PictureActivity.getScreenPoint(this).y;
        availableWidth = PictureActivity.getScreenPoint(this).x;
        viewPager.setAdapter(adapter);

        // The first icon comes from firstItem, because the listener below refreshes the heart only
        // once a scroll settles.
        checkFirstItem();



        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e("POSSS", position + "");
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("POoooSSS", position + "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any change in scroll state marks the controls as shown. Once the pager settles,
                // the heart icon is refreshed, and controls are hidden on a NativeAd page and shown
                // again on any other page.
                isVisibleButton = true;
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    checkIfInFavourites();
                    // Here a page counts as an ad only if it is a NativeAd, while isNativeAd
                    // treats every non-Preview item as an ad.
                    if (adapter.getItem(viewPager.getCurrentItem()) instanceof NativeAd) {
                        showButtons(false);
                    } else {
                        showButtons(true);
                    }
                }
            }
        });

        // Jumps to the same index that firstItem was taken from, so the icon set above matches the
        // page shown.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));
    }

    /**
     * Uses firstItem, not currentItem, because it runs right after setAdapter and before
     * setCurrentItem, while the pager still points at page 0.
     */
    private void checkFirstItem() {
        if (isFavourited(firstItem.getId())) {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_32dp), null, null);
        } else {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_border_32dp), null, null);
        }
    }

    /**
     * Returns early on ad pages, because currentItem casts the page to Preview.
     */
    private void checkIfInFavourites() {

        if (isNativeAd()) return;

        if (isFavourited(currentItem().getId())) {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_32dp), null, null);
        } else {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_border_32dp), null, null);
        }
    }

    private boolean isFavourited(int id) {
        return getRealmFavourite(id) != null;
    }

    /**
     * Looks up a RealmFavourite whose "id" field equals id and returns the first match or null. It
     * runs on the Realm opened in onCreate, so it must run on that thread and before onDestroy
     * closes it.
     */
    private RealmFavourite getRealmFavourite(int id) {
        query = realm.where(RealmFavourite.class);
        query.equalTo("id", id);
        return query.findFirst();
    }


    /**
     * Display.getSize fills the point with the display size in pixels. Platforms without that
     * method throw NoSuchMethodError, and the code then falls back to the older getWidth and
     * getHeight.
     */
    public static Point getScreenPoint(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Opens an ACTION_ATTACH_DATA chooser for file through the app's FileProvider. PNG format maps
     * to image/png and every other format to image/jpeg.
     */
    private void startIntent(File file, Bitmap.CompressFormat format) {
        hidePopup();
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        String mimeType = IMAGE_JPEG;
        if (format == Bitmap.CompressFormat.PNG) {
            mimeType = IMAGE_PNG;
        }
        Uri contentUri = FileProvider.getUriForFile(
                getApplicationContext(), "com.rensalia.superheroes.fileprovider", file);

        intent.setDataAndType(contentUri,
                mimeType);
        intent.putExtra("mimeType", mimeType);
        startActivity(Intent.createChooser(intent, getString(R.string.set_image_as)));
    }

    /**
     * Builds the expected name from the lowercased type name plus fileName, e.g. PIC_V and
     * "42.jpg" give "pic_v42.jpg". File.equals compares paths, so the match works because both
     * Files come from the same album directory.
     */
    private boolean albumContainsImage(PREVIEW_TYPE type, String fileName) {
        File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
        File file = new File(album, String.format("%s%s", type.name().toLowerCase(), fileName));
        return Arrays.asList(album.listFiles()).contains(file);
    }

    /**
     * On success it scans the file into the media store, shows a "downloaded" snackbar if storage
     * is writable, may show an interstitial and bumps the download count of the page shown. On
     * failure it shows a toast. Both paths dismiss the progress dialog first and any permission
     * dialog last.
     */
    private void downloadFinished(boolean result, String path) {
        progressDialog.dismiss();
        if (result) {
            if (path != null) {
                performScan(path);
            }
            if (StorageHelper.isExternalStorageWritable()) {
                Snackbar snackbar = Snackbar
                        .make(relativeLayout, R.string.downloaded, Snackbar.LENGTH_SHORT)
                        .setAction("OPEN", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // savedFile is set before every success call, by onDownload for an
                                // existing file or by onPostExecute, so OPEN opens the latest
                                // result.
                                Uri uri = FileProvider.getUriForFile(PictureActivity.this,
                                        "com.rensalia.superheroes.fileprovider",
                                        savedFile);

                                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                MimeTypeMap map = MimeTypeMap.getSingleton();
                                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                                String type = map.hasExtension(ext) ? map.getMimeTypeFromExtension(ext) : "*/*";

                                newIntent.setDataAndType(uri, type);
                                startActivity(newIntent);
                            }
                        });

                snackbar.setActionTextColor(getResources().getColor(R.color.selected_color));

                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                // Lifts the snackbar by the snackbar_bottom dimension through a bottom margin on
                // its layout params.
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams)snackbar.getView().getLayoutParams();
                params.setMargins(0,0,0,(int) getResources().getDimension(R.dimen.snackbar_bottom));
                snackbar.getView().setLayoutParams(params);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                snackbar.show();
            }
            // The interstitial is considered only after a successful download, never after a
            // failure.
            if (shouldShowInterstitialAd()) {
                showInterstitialAd();
            }
            // The count goes to the page current when the download ends, read through a Preview
            // cast.
            incrementDownloadCount(((Preview) adapter.getItem(viewPager.getCurrentItem())).getId());

        } else {
            Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
        }
        hidePopup();
    }

    /**
     * Hands the path to the media scanner with both image types; the completion listener takes no
     * action.
     */
    private void performScan(String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{IMAGE_PNG, IMAGE_JPEG},
                new MyOnScanCompletedListener());
    }

    private void hidePopup() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Cancels queued Volley requests tagged by any download started here before the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        VolleySingleton.getInstance(this).cancelAll(new OrRequestFilter(filters.toArray(new RequestQueue.RequestFilter[]{})));
        super.onPause();
    }


    /**
     * The Realm is closed after the task is cancelled, and every favourite lookup after this point
     * would fail.
     */
    @Override
    protected void onDestroy() {
        // A download still running is cancelled, so its result never reaches this finished screen.
        if (downloader != null) {
            downloader.cancel(true);
        }
        realm.close();
        super.onDestroy();
    }

    /**
     * Screens strictly wider than 720 and taller than 1280 pixels get the orsrc image, so
     * 1080x1920 uses orsrc and 720x1280 uses PIC_V. A file already in the album goes straight to
     * setAsWallpaper; otherwise it is downloaded first. Without write permission it asks with code
     * 1000, and onRequestPermissionsResult calls onSet again on a grant. Unwritable storage does
     * nothing.
     */
    public void onSet(String currentId) {
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.writePermissionAllowed(this)) {

                int width = Utils.getScreenMetric(this).widthPixels;
                int height = Utils.getScreenMetric(this).heightPixels;

                Log.i(TAG, "onSet: " + width + "-" + height);
                PREVIEW_TYPE type;
                if (width > 720 && height > 1280) {
                    type = PREVIEW_TYPE.orsrc;
                } else {
                    type = PREVIEW_TYPE.PIC_V;
                }

                Bitmap.CompressFormat format;
                if (currentId.contains("png")) {
                    format = Bitmap.CompressFormat.PNG;
                } else {
                    format = Bitmap.CompressFormat.JPEG;
                }
                if (albumContainsImage(type, currentId)) {
                    File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
                    // This local savedFile shadows the field, so the snackbar's OPEN target stays
                    // unchanged.
                    File savedFile = new File(album, String.format("%s%s", type.name().toLowerCase(), currentId));
                    Log.i(TAG, "onSet: " + savedFile.getAbsolutePath());
                    setAsWallpaper(savedFile);
                } else {
                    downloadWithAsync(currentId, true, type);
                }
            } else {
                if (PermissionManager.shouldShowExplanation(this)) {
                    showPermissionExplanation(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1000);
                        }
                    });
                } else {
                    PermissionManager.requestWriteStoragePermission(this, 1000);
                }
            }
        }
    }

    /**
     * The progress bar stays visible until the info listener or onErrorResponse hides it; the size
     * is always probed on the orsrc image.
     */
    public void onInfo(String currentId) {
        progressBar.setVisibility(View.VISIBLE);
        loadInfo(currentId, false, PREVIEW_TYPE.orsrc);

    }


    /**
     * The probe URL has the same form as the download URL, e.g. orsrc and "42.jpg" give PAGES_URL
     * + "/orsrc/42.jpg".
     */
    private void loadInfo(String id, boolean prepareToWallpaper, PREVIEW_TYPE type) {
        final String fileName = String.format("%s%s", type.name().toLowerCase(), id);
        final String url = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), id);
        Log.e("RequestURL", url);

        // Reads the image size on a background thread, then asks for the info on the UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared first so a failed probe never shows the size of an earlier image.
                imageSize = null;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.connect();
                    // getContentLength returns -1 when the server sends no length. After an
                    // IOException imageSize stays null, so no size is shown, and the info request
                    // still runs.
                    long fileSize = connection.getContentLength();
                    imageSize = Utils.humanReadableByteCount(fileSize, true);
                    connection.getInputStream().close();
                    Log.e("File Size", fileSize + "");

                } catch (IOException e) {

                }
                // requestInfo runs back on the UI thread and reads the page current at that
                // moment, which may differ if the user swiped during the probe.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestInfo();
                    }
                });
            }
        }).start();
    }

    /**
     * Sends GET WALLPAPERS_API_URL?action=info&id=<current preview id>. The Volley cache entry is
     * invalidated with fullExpire set to true first, so a cached answer is not served and the data
     * is fetched again. Results go to listener and errors to onErrorResponse.
     */
    void requestInfo() {

        final StringRequest stringRequest = new StringRequest(Request.Method.GET,
                VolleySingleton.WALLPAPERS_API_URL+"?action=info&id="+currentItem().getId(),
                listener,
                this);

        Cache cache = VolleySingleton.getInstance(this).getCache();
        cache.invalidate(stringRequest.getCacheKey(), true);

        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);

    }


    /**
     * Expects a JSON array. Element 0 gives the first category and its id, element 1 the second,
     * and later elements add no categories. Width and height come from the last element: with
     * three entries, the dimensions are those of the third. An empty array leaves empty strings
     * and ids of 0, so the dialog shows with the second category hidden. Any parse error, such as
     * a missing key, hides the progress bar and shows no dialog.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.i(TAG, "response was: " + response);
                JSONArray jsonArray = new JSONArray(response);
                String category1 = "", category2 = "", width = "", height = "";
                int categoryId1 = 0, categoryId2 = 0;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (i == 0) {
                        category1 = jsonObject.getString("category");
                        categoryId1 = jsonObject.getInt("category_id");

                    } else if (i == 1) {
                        category2 = jsonObject.getString("category");
                        categoryId2 = jsonObject.getInt("category_id");
                    }
                    width = jsonObject.getString("width");
                    height = jsonObject.getString("height");

                }
                showInfo(width, height, category1, category2, categoryId1, categoryId2);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                Log.i(TAG, "response was: " + response);
                Log.d(TAG, "onResponse: " + e.getMessage());
            }


        }


    };


    /**
     * Always targets orsrc. A file already in the album skips the network but still goes through
     * downloadFinished, so the snackbar, interstitial check and download count run as for a new
     * download. Permission is asked with code 1001 so the grant can re-run this method.
     */
    public void onDownload(final String currentId) {
        Log.e("Id", currentId);
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.writePermissionAllowed(this)) {
                PREVIEW_TYPE type;

                type = PREVIEW_TYPE.orsrc;

                if (albumContainsImage(type, currentId)) {
                    File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
                    savedFile = new File(album, String.format("%s%s", type.name().toLowerCase(), currentId));
                    downloadFinished(true, savedFile.getAbsolutePath());
                } else {
                    downloadWithAsync(currentId, false, PREVIEW_TYPE.orsrc);
                }
            } else {
                if (PermissionManager.shouldShowExplanation(this)) {
                    showPermissionExplanation(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1001);
                        }
                    });
                } else {
                    PermissionManager.requestWriteStoragePermission(this, 1001);
                }
            }
        }
    }

    /**
     * The name and URL share the lowercased type and id, e.g. "orsrc42.jpg" saved from PAGES_URL +
     * "/orsrc/42.jpg". The progress dialog is shown before the task starts, and each call replaces
     * downloader with the new task.
     */
    private void downloadWithAsync(String id, boolean prepareToWallpaper, PREVIEW_TYPE type) {
        final String fileName = String.format("%s%s", type.name().toLowerCase(), id);
        progressDialog.show();
        final String url = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), id);
        (downloader = new AsyncDownloader(url, fileName, prepareToWallpaper)).execute();
        filters.add(new TagRequestFilter(DOWNLOAD + id));
    }

    /**
     * Records the position for MainActivity; onBackPressed records it again and finishes.
     */
    public void onClose() {
        Log.e("CurrentPOS", viewPager.getCurrentItem() + "");
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        onBackPressed();
    }

    /**
     * Stores the current page in MainActivity's static gotoPosition and finishes without calling
     * super.
     */
    @Override
    public void onBackPressed() {
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        finish();
    }

    /**
     * Shares the cached copy whose name is the last path segment of the preview URL. File.length
     * returns 0 for a missing file, so nothing happens when no cached copy exists. The type is
     * always sent as image/jpeg.
     */
    public void onShare() {
        File image = StorageHelper.getCacheImage(this, currentItem().getUrl().substring(currentItem().getUrl().lastIndexOf('/') + 1));
        if (image.length() > 0) {

            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.rensalia.superheroes.fileprovider", image);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            sendIntent.setType("image/jpeg");
            startActivity(sendIntent);
        }
    }

    /**
     * A single transaction creates or deletes the row, so the commit must follow both branches
     * before the icon is refreshed. A new row's primary key is the id as a String, while lookups
     * compare the "id" field with the int.
     */
    public void onFavourite(int id, String url, String tags) {
        realm.beginTransaction();
        if (!isFavourited(currentItem().getId())) {
            RealmFavourite favourite = realm.createObject(RealmFavourite.class, String.valueOf(id));
            favourite.setUrl(url);
            favourite.setTags(tags);
            favourite.setTime(System.currentTimeMillis());
            Toast.makeText(this, R.string.message_favourite_success, Toast.LENGTH_SHORT).show();
        } else {
            RealmFavourite favourite = getRealmFavourite(currentItem().getId());
            favourite.deleteFromRealm();
            Toast.makeText(this, R.string.message_favourite_removal, Toast.LENGTH_SHORT).show();
        }
        realm.commitTransaction();
        checkIfInFavourites();
    }

    /**
     * The dialog is kept in the field so hidePopup can close it; its OK button runs listener,
     * which requests the permission.
     */
    private void showPermissionExplanation(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", listener);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        builder.setView(inflate);
        dialog = builder.show();
    }

    /**
     * Only the first grant result is checked; on a grant, code 1000 re-runs onSet and 1001 re-runs
     * onDownload for the page current now. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1000:
                    onSet(currentId());
                    break;
                case 1001:
                    onDownload(currentId());
                    break;
            }
        }
    }

    /**
     * Download, set and favourite cancel the shared bounce animation before restarting it, while
     * share and info just start it. The animation runs before the isNativeAd check, so buttons on
     * ad pages still bounce but do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_button:
                bounceAnimation.cancel();
                downloadButton.startAnimation(bounceAnimation);

                if (isNativeAd()) return;
                onDownload(currentId());
                break;
            case R.id.close_button:
                if (isNativeAd()) return;
                onClose();
                break;
            case R.id.set_button:
                bounceAnimation.cancel();
                setButton.startAnimation(bounceAnimation);
                if (isNativeAd()) return;
                onSet(currentId());
                break;
            case R.id.favourite_button:
                bounceAnimation.cancel();
                favouriteButton.startAnimation(bounceAnimation);
                if (isNativeAd()) return;
                onFavourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags());
                break;
            case R.id.share_button:
                shareButton.startAnimation(bounceAnimation);
                if (isNativeAd()) return;
                onShare();
                break;
            case R.id.info_button:
                infoButton.startAnimation(bounceAnimation);
                if (isNativeAd()) return;
                onInfo(currentId());
                Log.e("URL", VolleySingleton.WALLPAPERS_API_URL+"?action=info&id="+currentItem().getId());
                break;
        }
    }

    /**
     * Hides the info progress bar, logs whatever the error carries, and always shows a
     * bad-connection toast, even for a null error.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("VOLLEY ERROR: %s", error));
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            error.printStackTrace();
            Log.e(TAG, String.format("Error message: %s", error.getMessage()));
            if (error.networkResponse != null) {
                Log.e(TAG, String.format("Error code: %d", error.networkResponse.statusCode));
                Log.e(TAG, String.format("Error headers:%s", error.networkResponse.headers));
                // The response bytes are decoded with the platform default charset.
                Log.e(TAG, String.format("Error data:%s", new String(error.networkResponse.data)));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }
        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Completion callback for performScan; it does nothing with the scanned path or URI.
     */
    private static class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String s, Uri uri) {

        }
    }

    /**
     * Streams one URL into album/fileName off the UI thread. Progress values are (bytes so far,
     * total bytes), and the result is the written File, or null on any failure.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {

        private String url;
        private File album;
        private String fileName;
        private boolean prepareToWallpaper = false;
        private Bitmap.CompressFormat format;

        /**
         * The album is resolved here, on the constructing thread. A fileName containing "png"
         * anywhere selects PNG, e.g. "orsrc42.png", and every other name selects JPEG.
         */
        private AsyncDownloader(String url, String fileName, boolean prepareToWallpaper) {
            this.url = url;
            this.album = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
            this.fileName = fileName;
            this.prepareToWallpaper = prepareToWallpaper;
            if (fileName.contains("png")) {
                format = Bitmap.CompressFormat.PNG;
            } else {
                format = Bitmap.CompressFormat.JPEG;
            }
        }

        @Override
        protected File doInBackground(Void... params) {
            // Connect and read timeouts are 50 seconds each.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(50000, TimeUnit.MILLISECONDS)
                    .readTimeout(50000, TimeUnit.MILLISECONDS)
                    .build();

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .build();

            Log.i(TAG, "doInBackground: " + fileName);
            okhttp3.Response response;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            int statusCode = response.code();
            // Any status but 200, even another 2xx such as 206, counts as a failure; the response
            // is closed to release the connection.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                response.close();
                return null;
            }

            InputStream input = null;
            BufferedOutputStream output = null;

            try {
                input = response.body().byteStream();
                byte data[] = new byte[4096];
                long count;
                long total = 0;
                // OkHttp returns -1 here when the length is unknown.
                final long lengthOfFile = response.body().contentLength();
                final File savedFile = new File(album, fileName);
                Log.i(TAG, "savedPicture: " + savedFile.getAbsolutePath());
                output = new BufferedOutputStream(new FileOutputStream(savedFile));
                // Publishing 0 first resets the dialog to zero of the new total before any chunk
                // arrives.
                publishProgress(0L, lengthOfFile);
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, (int) count);
                    publishProgress(total, lengthOfFile);
                    // Cancellation is checked after each chunk is written. A cancelled task
                    // deletes its part of the file and returns null.
                    if (isCancelled()) {
                        Log.i(TAG, "doInBackground: canceled");
                        savedFile.delete();
                        return null;
                    }
                }
                output.flush();
                // The finally block closes the streams again, which Closeable allows as a no-op
                // once a stream is already closed.
                output.close();

                return savedFile;
            } catch (IOException e) {
                e.printStackTrace();
                // A download cut off midway is not kept, so it is never reused as a whole image.
                new File(album, fileName).delete();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Reached only after an IOException in the copy loop.
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            progressDialog.setMax(values[1].intValue());
            progressDialog.setProgress(values[0].intValue());
            progressDialog.setProgressNumberFormat(String.format("%s / %s", Utils.humanReadableByteCount(values[0], true), Utils.humanReadableByteCount(values[1], true)));
        }

        @Override
        protected void onPostExecute(File file) {
            // A null result covers every failure path, including cancellation, and ends in
            // downloadFinished(false, null).
            if (file != null) {
                Log.e("Here", "Result");
                savedFile = file;
                // StorageHelper.scanFile registers the new file before either follow-up step.
                StorageHelper.scanFile(PictureActivity.this, file);
                // prepareToWallpaper is true only for the set-as-wallpaper path. That path skips
                // the downloaded snackbar and opens the wallpaper chooser instead.
                if (prepareToWallpaper) {
                    // The progress dialog is dismissed here because this path never reaches
                    // downloadFinished.
                    progressDialog.dismiss();
                    setAsWallpaper(file);
                } else {
                    downloadFinished(true, file.getAbsolutePath());
                }
            } else {
                downloadFinished(false, null);
            }
        }
    }

    /**
     * Builds the info dialog. The second category is hidden when empty. Tapping a category sets
     * MainActivity.openedFromPicture to 1, opens MainActivity with "categoryid" and "categoryname"
     * extras and CLEAR_TOP, then finishes this screen.
     */
    public void showInfo(String width, String height, final String category1, final String category2, final int categoryId1, final int categoryId2) {

        final Animation animScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_info);
        final TextView tvCategory = dialog.findViewById(R.id.tvCategory1);
        tvCategory.setText(category1);
        final TextView tvCategory2 = dialog.findViewById(R.id.tvCategory2);
        tvCategory2.setText(category2);
        if (TextUtils.isEmpty(category2))
            tvCategory2.setVisibility(View.GONE);
        else
            tvCategory2.setVisibility(View.VISIBLE);

        tvCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                tvCategory.startAnimation(animScale);
                MainActivity.openedFromPicture = 1;
                Intent intent = new Intent(PictureActivity.this, MainActivity.class);
                intent.putExtra("categoryid", categoryId1);
                intent.putExtra("categoryname", category1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        });

        tvCategory2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                tvCategory2.startAnimation(animScale);
                MainActivity.openedFromPicture = 1;
                Intent intent = new Intent(PictureActivity.this, MainActivity.class);
                intent.putExtra("categoryid", categoryId2);
                intent.putExtra("categoryname", category2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        TextView tvRatio = dialog.findViewById(R.id.tvRatio);
        // Height comes first, e.g. width "1080" and height "1920" show "1920 x 1080".
        tvRatio.setText(height+" x "+width);
        TextView tvSize = dialog.findViewById(R.id.tvSize);
        // A null imageSize from a failed probe makes TextView show empty text.
        tvSize.setText(imageSize);
        dialog.show();
        // The size and gravity are set after show() so the window stretches to full width and
        // wraps its height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Returns the last path segment of the current preview's URL, e.g. "…/images/42.jpg" gives
     * "42.jpg". Download, set and info use it as the file id.
     */
    private String currentId() {
        String url = currentItem().getUrl();
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * The cast throws ClassCastException on ad pages, so callers check isNativeAd first.
     */
    private Preview currentItem() {
        return (Preview) adapter.getItem(viewPager.getCurrentItem());
    }

    private boolean isNativeAd() {
        return !(adapter.getItem(viewPager.getCurrentItem()) instanceof Preview);
    }

    /**
     * Toggles only the buttons and the top bar; unlike the long-press toggle, it leaves the banner
     * and system UI alone.
     */
    private void showButtons(boolean isShow) {
        if (isShow) {
            downloadButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.VISIBLE);
            favouriteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            relTopBar.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            setButton.setVisibility(View.INVISIBLE);
            favouriteButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            relTopBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Computes 1 − e^(−t/a)·cos(f·t), a damped wave settling at 1. With a = 0.1 and f = 20, t = 0
     * gives 0, t = 0.1 gives about 1 − 0.368·(−0.416) ≈ 1.153 (an overshoot), and t = 1 gives
     * almost exactly 1. The field defaults are always replaced by the constructor.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                            Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Layout that AdActivity inflates for this screen.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_picture;
    }

    /**
     * Always asks for a banner; onCreate still hides it for premium users.
     */
    @Override
    protected boolean shouldShowBannerAd() {
        return true;
    }

    /**
     * Offers the file through the app's FileProvider to any activity that takes
     * ACTION_ATTACH_DATA, granting read access to the URI. The result returns under request code
     * 555.
     */
    private void setAsWallpaper(File file) {

        Uri contentUri = FileProvider.getUriForFile(this, "com.rensalia.superheroes.fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra("mimeType", "image/*");

        startActivityForResult(Intent.createChooser(intent, "Set As"), 555);

    }
}
