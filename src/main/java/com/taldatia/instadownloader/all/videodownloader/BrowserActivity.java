/*
 * Hosts an in-app browser that loads the URL from the starting intent's "link" extra and lets the
 * user download video found on the page. Public methods swap the look of the floating download
 * button and store the current media URL in DownloadURL. Tapping the button either opens a paste
 * dialog that sends a link to a remote API through RetrofitClient, or wraps DownloadURL as a
 * single entry. Both paths refill the shared modelBaseArrayList and end in saveMyDialog, which
 * lists the entries in a bottom sheet through PopUpBottomAdapter. The shared progress dialog is
 * shown before each API call and dismissed on every outcome of that call.
 */
package com.taldatia.instadownloader.all.videodownloader;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.taldatia.instadownloader.all.videodownloader.AppRetrofit.RetrofitClient;
import com.taldatia.instadownloader.all.videodownloader.DownloadingModels.ModelBase;
import com.taldatia.instadownloader.all.videodownloader.Helping.TinyDB;
import com.taldatia.instadownloader.all.videodownloader.PopupPack.PopUpBottomAdapter;
import com.taldatia.instadownloader.all.videodownloader.View.VideoEnabledWebChromeClient;
import com.taldatia.instadownloader.all.videodownloader.View.VideoEnabledWebView;
import com.taldatia.instadownloader.all.videodownloader.View.WebViewClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BrowserActivity  extends AppCompatActivity {
    /**
     * Read only in onCreate, to pick the title and the first page to load.
     */
    String searchURL;
    /**
     * Set only by the three changeColorFloat methods and read by the download button; it stays
     * null until one of them has run.
     */
    String DownloadURL;
    TextView TextTitle;
    ProgressBar progressBar;
    TextView txt_pop_up_title;
    LinearLayout BrowserLayout;
    private VideoEnabledWebChromeClient webChromeClient;
    Dialog dialog;
    AlertDialog.Builder builder;
    public Dialog bottomsheetdialog;
    TinyDB tinyDB;
    VideoEnabledWebView webview;
    /**
     * True after changeColorFloat or changeColorFloatTw shows the button, false after
     * changeColorFloatBasic hides it.
     */
    boolean is_float_condition = true;

    ImageView DownloadBtn, Home, Downloading, Refresh;
    /**
     * Entries for the bottom sheet; getVideo and showBottomSheetDialog clear it before filling it,
     * so a sheet never mixes entries from two requests.
     */
    public ArrayList<ModelBase> modelBaseArrayList = new ArrayList<>();
    /**
     * Type tag stored together with DownloadURL by changeColorFloat and changeColorFloatTw.
     */
    String TypeURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // The progress dialog is built once and reused by every API call; its transparent window
        // background leaves only the progress layout visible.
        builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progress_dialog);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        tinyDB = new TinyDB(this);
        TextTitle = findViewById(R.id.TextTitle);

        Home = findViewById(R.id.Home);
        Home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Downloading = findViewById(R.id.Downloading);
        Downloading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BrowserActivity.this, Downloading.class));
            }
        });
        Refresh = findViewById(R.id.Refresh);
        Refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One full turn over 1000 ms, as feedback that the reload has started.
                ObjectAnimator animator = ObjectAnimator.ofFloat(Refresh, "rotation", 0.0f, 360.0f); //360 degree
                animator.setDuration(1000);
                animator.start();

                // clearCache(true) also removes cached files on disk, so reloading the current URL
                // fetches the page again.
                webview.clearCache(true);
                webview.loadUrl(webview.getUrl());
            }
        });
        DownloadBtn = findViewById(R.id.DownloadBtn);
        progressBar = findViewById(R.id.progress);
        BrowserLayout = findViewById(R.id.BrowserLayout);
        // Precondition: the intent must carry a "link" extra, or searchURL is null and the
        // contains checks below throw.
        searchURL = getIntent().getStringExtra("link");

        // Checked in this order and the first match wins; a URL that matches none keeps the title
        // from the layout.
        if (searchURL.contains("facebook")) {
            TextTitle.setText("Facebook");
        } else if (searchURL.contains("instagram")) {
            TextTitle.setText("Instagram");
        } else if (searchURL.contains("tiktok")) {
            TextTitle.setText("TikTok");
        } else if (searchURL.contains("likee")) {
            TextTitle.setText("Likee");
        } else if (searchURL.contains("twitter")) {
            TextTitle.setText("Twitter");
        }

        webview = findViewById(R.id.webview);
        // Pages can run scripts, pinch zoom works with the on-screen buttons hidden, and links
        // that ask for a new window load in this same view.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setEnableSmoothTransition(true);


        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        View loadingView = findViewById(R.id.videoLoading);
        // The chrome client gets both the browser layout and the video container so it can swap
        // between them for fullscreen video, plus the progress bar for load progress.
        webChromeClient = new VideoEnabledWebChromeClient(BrowserLayout, videoLayout, loadingView, webview, progressBar);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Go fullscreen and keep the screen on while a video plays, restore afterwards
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });
        webview.setWebChromeClient(webChromeClient);

        // This WebViewClient is the app's own class from its View package, built with this
        // activity and the view.
        webview.setWebViewClient(new WebViewClient(this, webview));

        // Loading starts only after both clients are attached, so the first page's events reach
        // them.
        webview.loadUrl(searchURL);

        DownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // An empty DownloadURL means there is no usable media URL, and the user only
                    // gets a toast.
                    if (TextUtils.equals(DownloadURL,"")) {
                        Toast.makeText(BrowserActivity.this, "Invalid URL", Toast.LENGTH_SHORT).show();
                    } else {
                        // URLs containing "twitter" go to the paste dialog, which asks the remote
                        // API for formats; any other URL becomes one direct entry.
                        if (DownloadURL.contains("twitter")) {
                            TwitterPopup();
                        } else {
                            showBottomSheetDialog(DownloadURL, BrowserActivity.this, DownloadURL);
                        }
                    }
                } catch (Exception ex) {
                    // An exception thrown in either branch ends up here as a short toast with its
                    // message instead of escaping the click handler.
                    Toast.makeText(BrowserActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    /**
     * Blank input, checked after trimming, gets a toast and leaves the dialog open. Otherwise the
     * progress dialog is shown, the input dialog closes, and getVideo receives the trimmed text.
     */
    private void TwitterPopup() {
        AlertDialog Alertdialog = new AlertDialog.Builder(BrowserActivity.this).create();
        View view = LayoutInflater.from(BrowserActivity.this).inflate(R.layout.twitter_popup, null);
        Alertdialog.setView(view);
        EditText URL = view.findViewById(R.id.TwitterURL);

        Button paste = view.findViewById(R.id.TwitterDownload);
        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pasteStr = URL.getText().toString().trim();
                if (TextUtils.equals(pasteStr,"")) {
                    Toast.makeText(BrowserActivity.this, "Please Paste URL First", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.show();
                    Alertdialog.dismiss();
                    getVideo(pasteStr,BrowserActivity.this);
                }
            }
        });

        Alertdialog.show();
    }

    /**
     * The request is queued asynchronously, and Retrofit on Android delivers callbacks on the main
     * thread, which is why the dialog and Toast calls inside them work. The body is expected to be
     * a JSON object with id, title, thumbnail, url, an optional duration and a formats array. An
     * HTTP error, a null body, a parse error and a network failure each dismiss the progress
     * dialog and show the same toast.
     */
    public void getVideo(String url, Context context) {
        Call<String> call = RetrofitClient
                .getInstance()
                .getApi()
                .getVideos(url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String Title, duration, thumb, vid_url, id;

                    if (response.body() != null) {
                        // Clearing before parsing keeps entries from an earlier request out of
                        // this result.
                        modelBaseArrayList.clear();
                        dialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response.body());
                            id = obj.getString("id");
                            Title = obj.getString("title");
                            thumb = obj.getString("thumbnail");
                            vid_url = obj.getString("url");

                            // Duration is optional: if it is missing, the inner catch leaves it as
                            // an empty string and parsing goes on.
                            duration = "";
                            try {
                                duration = obj.getString("duration");
                            } catch (Exception ex) {

                            }

                            JSONArray formats = obj.getJSONArray("formats");
                            if (formats != null) {

                                // Each format becomes its own entry. All of them share the
                                // top-level id, title, thumbnail and page URL, and differ only in
                                // download url, ext and format_id.
                                for (int j = 0; j < formats.length(); j++) {
                                    JSONObject innerdata = formats.getJSONObject(j);

                                    if (innerdata.getString("url") != null && innerdata.getString("format_id") != null && innerdata.getString("ext") != null) {
                                        ModelBase mod = new ModelBase();
                                        mod.setVideourl(vid_url);
                                        mod.setId(id);
                                        mod.setTitle(Title);
                                        mod.setDuration(duration);
                                        mod.setThumnail(thumb);
                                        if (innerdata.getString("url") != null && !innerdata.getString("url").isEmpty()) {
                                            mod.setDownurl(innerdata.getString("url"));
                                        } else {
                                            // An empty url is stored as the text "Null", which
                                            // then fails the mp4 test below, so that format is
                                            // dropped.
                                            mod.setDownurl("Null");
                                        }
                                        mod.setExt(innerdata.getString("ext"));
                                        mod.setFormat(innerdata.getString("format_id"));
                                        mod.setSize("");

                                        // Only direct mp4 links, no HLS playlists
                                        if (!mod.getDownurl().contains("m3u8"))
                                            if (mod.getDownurl().contains("mp4")) {
                                                // For example, ".../v.mp4?x=1" is kept,
                                                // ".../master.m3u8" is dropped, and
                                                // ".../mp4/index.m3u8" is dropped even though it
                                                // contains "mp4".
                                                modelBaseArrayList.add(mod);
                                            }
                                    }
                                }
                            }
                            // With no direct mp4 format there is nothing to offer in the sheet.
                            if (modelBaseArrayList.isEmpty()) {
                                Toast.makeText(context, "Failed! Please Try Again", Toast.LENGTH_SHORT).show();
                            } else saveMyDialog(modelBaseArrayList, context);

                        } catch (JSONException e) {
                            // A malformed body or format lands here. Entries added before the bad
                            // format stay in the list, but no sheet is shown.
                            dialog.dismiss();
                            Toast.makeText(context, "Failed! Please Try Again", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    } else {
                        dialog.dismiss();
                        Toast.makeText(context, "Failed! Please Try Again", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    dialog.dismiss();
                    Toast.makeText(context, "Failed! Please Try Again", Toast.LENGTH_SHORT).show();

                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(context, "Failed! Please Try Again", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Hides the button and marks it inactive, but still stores the URL, so DownloadURL changes
     * even while the button cannot be tapped.
     */
    public void changeColorFloatBasic(Context context, String url) {
        DownloadBtn.setImageResource(R.drawable.app_download2);
        DownloadBtn.setVisibility(View.GONE);

        is_float_condition = false;
        DownloadURL = url;
    }

    /**
     * Shows the button with the bounce animation, marks it active, and stores the URL and its type
     * for the next tap.
     */
    public void changeColorFloat(Context context, String url, String TypeUrl) {
        DownloadBtn.setImageResource(R.drawable.app_download1);
        DownloadBtn.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bounce);
        DownloadBtn.startAnimation(animation);
        is_float_condition = true;
        DownloadURL = url;
        TypeURL = TypeUrl;
    }

    /**
     * Does the same as changeColorFloat but without the bounce animation.
     */
    public void changeColorFloatTw(Context context, String url, String TypeUrl) {
        DownloadBtn.setImageResource(R.drawable.app_download1);
        DownloadBtn.setVisibility(View.VISIBLE);
        is_float_condition = true;
        DownloadURL = url;
        TypeURL = TypeUrl;
    }

    /**
     * vid_url becomes both the download URL and the id, and tag becomes the page URL and the
     * source of the title. Duration and size get the text "null" and the thumbnail is empty.
     * guessFileName gets no content-disposition and no MIME type, so the name comes from the URL
     * alone.
     */
    public void showBottomSheetDialog(String vid_url, Context context, String tag) {
        modelBaseArrayList.clear();
        String filename;

        filename = URLUtil.guessFileName(tag, null, null);
        ModelBase mod = new ModelBase();
        mod.setExt("mp4");
        mod.setFormat("mp4");
        mod.setDuration("null");
        mod.setTitle(filename);
        mod.setDownurl(vid_url);
        mod.setThumnail("");
        mod.setVideourl(tag);
        mod.setId(vid_url);
        mod.setSize("null");
        modelBaseArrayList.add(mod);

        saveMyDialog(modelBaseArrayList, context);
    }


    public void saveMyDialog(ArrayList<ModelBase> mList, Context context) {
        // The permission request is asynchronous and not awaited, so the sheet below is built and
        // shown whatever the user answers.
        if (ContextCompat.checkSelfPermission(BrowserActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BrowserActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 1213);
        }
        // Wrapping the context in AppTheme gives the sheet and the adapter's views the app theme
        // whatever context is passed in.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AppTheme);

        bottomsheetdialog = new BottomSheetDialog(ctw);
        bottomsheetdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // If inflation fails it is only logged, and the findViewById lookups below then find
            // no views.
            bottomsheetdialog.setContentView(R.layout.topsheet_down_popup);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both calls clear the window background so only the sheet layout's own background shows.
        bottomsheetdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        bottomsheetdialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        RecyclerView rec = bottomsheetdialog.findViewById(R.id.rec_bottomsheet);
        PopUpBottomAdapter popUpBottomAdapter = new PopUpBottomAdapter(ctw, mList);
        rec.setLayoutManager(new GridLayoutManager(ctw, 1));
        rec.setAdapter(popUpBottomAdapter);
        txt_pop_up_title = bottomsheetdialog.findViewById(R.id.txt_pop_up_title);
        // The title comes from the first entry of the shared modelBaseArrayList. Both callers in
        // this class pass that same list as mList, and it is non-empty by this point.
        txt_pop_up_title.setText(modelBaseArrayList.get(0).getTitle());

        bottomsheetdialog.show();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's extra processing, such as animations, while the activity is in the
        // background; onResume reverses it.
        webview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webview.onResume();
    }
}
