/*
 * Shows a video ad at the top of a vertical screen, with a scrollable panel below it that holds an
 * optional icon, the title, the client name, action buttons and a description. Ids come from
 * Intent extras, and the ad metadata comes from a serializable HashMap; its display strings are
 * URL-decoded as UTF-8. Playback, touch and error events go to listener objects built with this
 * activity, and those objects reach its package-visible fields. trackStart and trackEnd build
 * beacon URLs from the metadata and send them through BeaconTask. Once finished is set, trackEnd
 * reports only to the banner end URL.
 */
package com.nordelin.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Full-screen ad activity that builds its whole view tree in code, with no layout resource.
 */
public class AdActivity extends Activity
{
    // 定数
    private static final long MILLIS_PER_SECOND = 1000; 

    static long lastTimestamp = 0;

    /**
     * When true, a Back press returns the video to portrait layout instead of closing the
     * activity.
     */
    boolean fullscreen = false;
    /**
     * While false, onUserLeaveHint and the Back key send an end beacon with the close flag before
     * leaving.
     */
    boolean endTracked = false;

    /**
     * Playback position in seconds, kept to one decimal, filled by trackEnd and sent as the pt
     * parameter.
     */
    private float playPosition;

    /**
     * Once true, trackEnd skips the detailed end beacon and only notifies bannerBeaconEndUrl.
     */
    private boolean finished = false;

    /**
     * Used as the right and bottom edges when the video is laid out again after leaving
     * fullscreen.
     */
    float savedWidth;
    float savedHeight;

    VideoView videoView;

    /**
     * Created while the activity is constructed, so it posts progressRunnable to the main thread's
     * looper.
     */
    final Handler handler = new Handler();
    final Runnable progressRunnable = new ProgressRunnable(AdActivity.this);

    Context context;
    ProgressBar progressBar;
    ImageView playButton;

    private LinearLayout rootLayout;

    private ImageView iconView;
    String title;
    String buttonText;
    String appId;
    String udid;
    String carrier;
    
    /**
     * Ad metadata from the "arrayList" extra; its text values are URL-encoded and are decoded
     * before display or use in URLs.
     */
    HashMap adData;
    private FrameLayout frameLayout;
    private RelativeLayout videoContainer;
    /**
     * Target of the short end beacon that trackEnd sends after finished is set.
     */
    private String bannerBeaconEndUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // フルスクリーンのための設定
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before setContentView below, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Kept so the offline AlertDialog can be built from the activity.
        context = this;

        // Get the Intent that was used to launch this Activity 
        Intent intent = getIntent();
        // パラメータ取得 
        appId = intent.getStringExtra("appId");
        udid = intent.getStringExtra("udid");
        carrier = intent.getStringExtra("carrier");
        bannerBeaconEndUrl = intent.getStringExtra("bannerBeaconEndUrl");
        // 動画のメタデータを取得 
        adData = (HashMap) intent.getSerializableExtra("arrayList");
        // UTF-8 is a charset every Java runtime must support, so these catch blocks are not
        // expected to run.
        try {
            // The decoded title is shown in bold in the header panel.
            title = URLDecoder.decode((String) adData.get("title"), "utf-8");
        } catch (UnsupportedEncodingException e) { 
        }
        try {
            buttonText = URLDecoder.decode((String) adData.get("buttonText"), "utf-8");
        } catch (UnsupportedEncodingException e) { 
        }

        // 画面構築 
        rootLayout = new LinearLayout(AdActivity.this);
        // The root stacks the video frame above the scrolling details panel.
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));

        setContentView(rootLayout);

        videoContainer = new RelativeLayout(AdActivity.this);
        // The container fills its parent so the VideoView inside it can match its size.
        videoContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // 動画再生のためのView 
        videoView = new VideoView(AdActivity.this);
        videoView.setBackgroundColor(Color.TRANSPARENT);

        // リスナを登録 
        videoView.setOnCompletionListener(new PlaybackCompletionListener(AdActivity.this));
        // The prepared, completion and error callbacks each receive this activity so they can
        // update its views and fields.
        videoView.setOnPreparedListener(new PlaybackPreparedListener(AdActivity.this));
        videoView.setOnErrorListener(new PlaybackErrorListener(AdActivity.this));
        videoView.setOnTouchListener(new FullscreenToggleListener(AdActivity.this));

        // 接続を確認してから動画のURIを設定する 
        if(isOnline(AdActivity.this) == true) {
            videoView.setVideoURI(Uri.parse((String) adData.get("fullMovieUrl")));
        }else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle("インターネットに接続されていません");
            // The OK button's listener is given the activity so the dialog can act on it.
            dialog.setPositiveButton("OK",new FinishOnClickListener(AdActivity.this));
            dialog.setCancelable(true);
            AlertDialog alert = dialog.create();
            alert.show();
        }

        // 動画再生のためにViewのサイズを設定 
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                );

        videoView.setLayoutParams(params);

        videoContainer.addView(videoView);

        frameLayout = new FrameLayout(AdActivity.this);
        // frameLayout layers the video container, a centered progress spinner and the play button
        // in the same area.
        frameLayout.addView(videoContainer, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
                ));

        // プログレスバーの設定 
        progressBar = new ProgressBar(AdActivity.this, null, android.R.attr.progressBarStyleLarge);
        // A large indeterminate spinner, centered over the video by the gravity below.
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams progressParam = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT
                );
        progressParam.gravity = Gravity.CENTER;
        frameLayout.addView(progressBar, progressParam);

        // プレイボタンの表示の設定 
        playButton = new ImageView(AdActivity.this);
        // The play button image is fetched asynchronously into playButton.
        new ImageLoadTask(AdActivity.this, playButton, this).execute(new String[] { "http://assets.example/playbutton.png" });
        playButton.setOnTouchListener(new AdTouchListener(AdActivity.this));
        // The play button starts hidden, so the spinner is the only overlay at first.
        playButton.setVisibility(View.INVISIBLE);
        frameLayout.addView(playButton);

        rootLayout.addView(frameLayout);

        // ScrollViewを構築 
        ScrollView scrollView = new ScrollView(AdActivity.this);

        // 全体のLayout 
        LinearLayout parentLayout = new LinearLayout(AdActivity.this);
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        // TOPのタイトル部分
        LinearLayout linearLayout = new LinearLayout(AdActivity.this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The header row holds the optional icon on the left and the text column on the right.
        linearLayout.setPadding(10, 10, 10, 10);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // These margins are in raw pixels, and the same params object is reused by linearLayout2
        // below.
        layoutParams.setMargins(15, 20, 15, 0);
        linearLayout.setLayoutParams(layoutParams);

        // 枠線を追加のためのGradientDrawableを生成 
        GradientDrawable gradientDrawable = new GradientDrawable();         
        // A 2px light grey border on a white fill frames the header row.
        gradientDrawable.setStroke(2, Color.parseColor("#cccccc"));
        gradientDrawable.setColor(Color.WHITE);

        linearLayout.setBackgroundDrawable(gradientDrawable);

        // アイコンがある場合のみImageLoadTaskを実行 
        if (adData.get("iconUrl") != null)
        {
            // アイコンの読み込みのタスク 
            iconView = new ImageView(this);
            // DisplayMetricsを使ってdpをpxに変換 
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // Converts 60dp to pixels with rounding: a density of 2.0 gives 60*2+0.5 = 120.5,
            // which is cast to 120px, and 1.5 gives 90.5, cast to 90px.
            int px = (int) (60 * metrics.density + 0.5f);
            // The icon gets a square slot before the text column, so it appears on the left.
            linearLayout.addView(iconView, new LinearLayout.LayoutParams(px, px));
            ImageLoadTask task = new ImageLoadTask(this, iconView, this);
            String url = null;
            try {
                url = URLDecoder.decode((String) adData.get("iconUrl"), "utf-8");
            } catch (UnsupportedEncodingException e) { 
            }
            // The decoded icon URL is loaded into iconView in the background.
            task.execute(new String[] { url });
        }

        // タイトル部分
        LinearLayout linearLayout2 = new LinearLayout(AdActivity.this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setPadding(10, 0, 0, 0);
        // Shares layoutParams with the header row, so the column also gets 15/20/15/0 margins.
        linearLayout2.setLayoutParams(layoutParams);
        linearLayout2.setBackgroundColor(Color.WHITE);

        // 動画のタイトル表示部分付近のTextView設定 
        TextView textView = new TextView(AdActivity.this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTypeface(null, Typeface.BOLD);

        textView.setText(title);
        textView.setTextColor(Color.BLACK);
        linearLayout2.addView(textView);

        // クライアント名TextView 
        TextView textView2 = new TextView(AdActivity.this);
        try {
            // The client name is shown in grey under the title.
            textView2.setText(URLDecoder.decode((String) adData.get("clientname"), "utf-8"));
        } catch (UnsupportedEncodingException e1) { 
        }
        textView2.setTextColor(Color.GRAY);
        linearLayout2.addView(textView2);
        // Weight 1 lets the text column take all the width the icon leaves.
        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        // 動画のタイトル表示部分付近の開くボタン設定 
        Button button = new Button(AdActivity.this);

        // ボタンのテキストの色を設定 
        int textColor = Color.parseColor("#007aff");
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        button.setTextColor(textColor);

        // ボタンの背景の設定 
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setStroke(2, Color.parseColor("#007aff"));
        // A blue 2px outline with rounded corners, matching the text color set above.
        gradientDrawable2.setCornerRadius(8);
        gradientDrawable2.setColor(Color.WHITE);
        button.setBackgroundDrawable(gradientDrawable2);

        try {
            button.setText(URLDecoder.decode((String) adData.get("buttonText"), "utf-8"));
        } catch (UnsupportedEncodingException e1) { 
        }

        // ボタンへTouchした時のイベントリスナーを設定 
        button.setOnTouchListener(new OpenClickTouchListener(AdActivity.this));

        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        // Places the button at the bottom right inside the vertical text column.
        layoutParam2.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        linearLayout2.addView(button, layoutParam2);

        linearLayout.setGravity(Gravity.CENTER);

        // Close部分のButtonなど関係のLayout 
        LinearLayout linearLayout3 = new LinearLayout(AdActivity.this);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 0 keeps this row at its wrapped height inside the parent column.
        LayoutParams lllp3 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
        linearLayout3.setLayoutParams(lllp3);

        // 広告ページを閉じるためのButton 
        Button closeButton = new Button(AdActivity.this);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        closeButton.setTypeface(null, Typeface.BOLD);
        closeButton.setTextColor(textColor);
        closeButton.setBackgroundColor(0);
        closeButton.setText("< アプリに戻る");
        // Touches on the return button go to CloseTouchListener with this activity.
        closeButton.setOnTouchListener(new CloseTouchListener(AdActivity.this));
        
        // The return and fullscreen buttons both have weight 1, so they split the row width
        // equally.
        linearLayout3.addView(closeButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        Button fullScreenButton = new Button(AdActivity.this);

        // ボタンのテキストの色を設定 
        fullScreenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        fullScreenButton.setTypeface(null, Typeface.BOLD);
        fullScreenButton.setTextColor(textColor);
        fullScreenButton.setBackgroundColor(0);
        fullScreenButton.setText("全画面表示");
        
        // Fullscreen switching is handled by FullscreenTouchListener, which receives the activity.
        fullScreenButton.setOnTouchListener(new FullscreenTouchListener(AdActivity.this));

        linearLayout3.addView(fullScreenButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        // 広告説明部 
        LinearLayout linearLayout4 = new LinearLayout(AdActivity.this);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);
        linearLayout4.setPadding(10, 10, 10, 10);

        // Weight 3 applies within parentLayout.
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                3
        );

        layoutParams5.setMargins(15, 0, 15, 0);

        linearLayout4.setLayoutParams(layoutParams5);

        linearLayout4.setBackgroundColor(Color.WHITE);

        // 枠線を追加のためのGradientDrawableを生成 
        GradientDrawable mgd3 = new GradientDrawable();
        mgd3.setStroke(2, Color.parseColor("#cccccc"));
        mgd3.setColor(Color.WHITE);

        linearLayout4.setBackgroundDrawable(mgd3);

        TextView textView11 = new TextView(AdActivity.this);
        // テキストサイズを設定 
        textView11.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        try {
            // The decoded ad description fills the bordered description panel.
            textView11.setText(URLDecoder.decode((String) adData.get("description"), "utf-8"));
        } catch (UnsupportedEncodingException e1) { 
        }
        textView11.setTextColor(Color.BLACK);

        linearLayout4.addView(textView11, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 
                LayoutParams.WRAP_CONTENT
        ));

        Button button2 = new Button(AdActivity.this);
        button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button2.setTextColor(textColor);

        // ボタンの背景の設定 
        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setStroke(2, Color.parseColor("#007aff"));
        gradientDrawable3.setCornerRadius(8);
        gradientDrawable3.setColor(Color.WHITE);
        button2.setBackgroundDrawable(gradientDrawable3);

        try {
            button2.setText(URLDecoder.decode((String) adData.get("buttonText"), "utf-8"));
        } catch (UnsupportedEncodingException e1) { 
        }
        // The lower action button shows the same decoded buttonText and is handled by
        // ClickThroughListener.
        button2.setOnTouchListener(new ClickThroughListener(AdActivity.this));
        LayoutParams layoutParams6 = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // A 40px top margin separates the button from the description text.
        layoutParams6.setMargins(0, 40, 0, 0);

        button2.setLayoutParams(layoutParams6);

        linearLayout4.addView(button2);

        // 広告表記
        TextView textView2_4 = new TextView(AdActivity.this);
        textView2_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        textView2_4.setTextColor(Color.GRAY);
        // A small centered grey label closes the scroll content.
        textView2_4.setText("Ads by Movilink");
        textView2_4.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParam2_4 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // A 20px bottom margin keeps the label off the screen's bottom edge.
        layoutParam2_4.setMargins(0, 0, 0, 20);

        // Adds the header, the button row, the description panel and the label, in that order from
        // top to bottom.
        parentLayout.addView(linearLayout);
        parentLayout.addView(linearLayout3);
        parentLayout.addView(linearLayout4);
        parentLayout.addView(textView2_4, layoutParam2_4);

        scrollView.addView(parentLayout);
        // The ScrollView is added below the video frame, so only the details panel scrolls.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // 繋がりを確認するMethod 
    static boolean isOnline(Context context)
    {
        // Returns true only when an active network exists and reports itself connected; with no
        // active network, getActiveNetworkInfo yields null and the result is false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();

        if (activeNetworkInfo == null) return false;

        if (activeNetworkInfo.isConnected()) return true;

        return false;
    }

    /**
     * Sends the start beacon. The URL is the decoded endUrl followed by startPath, with query
     * parameters for transaction, app id, udid, campaign, fullId, OS name, OS release and carrier.
     * It is passed to BeaconTask together with the tag "start".
     */
    void trackStart()
    {
        String endUrl = null;
        try {
            endUrl = URLDecoder.decode((String) adData.get("endUrl"), "UTF-8");
            carrier = URLEncoder.encode(carrier, "UTF-8");
        } catch (UnsupportedEncodingException e) { }

        // String.format prints any missing map value as the text null.
        String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s", 
                endUrl, 
                adData.get("startPath"), 
                adData.get("transactionId"), 
                appId, 
                udid, 
                adData.get("campaignId"), 
                adData.get("fullId"), 
                "Android", 
                android.os.Build.VERSION.RELEASE, 
                carrier);

        BeaconTask task = new BeaconTask(this);
        task.execute(new String[] { url, "start" });
    }

    /**
     * Sends the end beacon with a close flag and the play position. The position is built from
     * whole seconds and the tenths digit of getCurrentPosition: for 12345 ms, 12345/1000 = 12 and
     * 12345/100%10 = 3, giving "12.3", which is parsed to 12.3f.
     */
    final void trackEnd(boolean traceClose)
    {
        // closeflagを設定 
        int closeflag = 1;

        // The close flag is 0 when the end is reported because of a close and 1 otherwise.
        if (traceClose == true)
            closeflag = 0;

        // After finished is set, only the banner end URL is notified, tagged "end", and no
        // position or close flag is sent.
        if(finished == true) {
            // 終了済みの場合はバナーのendUrlへ通知する 
            BeaconTask task = new BeaconTask(this);
            task.execute(new String[] { bannerBeaconEndUrl, "end" });
            return;
        }

        // playPositionをMillisecを1/10レベルまでSecに変換する 
        playPosition = Float.parseFloat(videoView.getCurrentPosition() / MILLIS_PER_SECOND + "." + videoView.getCurrentPosition() / 100 % 10);

        String endUrl = null;
        try {
            endUrl = URLDecoder.decode((String) adData.get("endUrl"), "UTF-8");
            carrier = URLEncoder.encode(carrier, "UTF-8");
        } catch (UnsupportedEncodingException e) { }

        // Uses the same base parameters as trackStart, plus cf for the close flag and pt for the
        // position, formatted with one decimal.
        String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&cf=%d&pt=%.1f", 
                endUrl, 
                adData.get("endPath"), 
                adData.get("transactionId"), 
                appId, 
                udid, 
                adData.get("campaignId"), 
                adData.get("fullId"), 
                "Android", 
                android.os.Build.VERSION.RELEASE, 
                carrier, 
                closeflag, 
                playPosition);

        BeaconTask task = new BeaconTask(this);
        // The detailed end beacon is tagged "end" for BeaconTask.
        task.execute(new String[] { url, "end" });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs when the user leaves by their own choice, for example by pressing Home. It sends the
     * end beacon if one has not been sent, marks the activity finished, calls trackEnd again and
     * closes the activity.
     */
    @Override
    public void onUserLeaveHint()
    {
        if (endTracked == false){
            trackEnd(true);
        }

        // With finished set, the trackEnd call that follows goes to bannerBeaconEndUrl.
        finished = true; // 以降のtrackEndはバナーのendUrlへ通知する 

        trackEnd(true);
        finish();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * Back either leaves fullscreen or reports the end and closes; all other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // フルスクリーンの状態の場合 
        if (keyCode == KeyEvent.KEYCODE_BACK && fullscreen == true)
        {
            fullscreen = false;
            // Leaving fullscreen locks the screen back to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params2.addRule(RelativeLayout.ALIGN_BASELINE);
            params2.addRule(RelativeLayout.ALIGN_BOTTOM);
            params2.addRule(RelativeLayout.ALIGN_LEFT);
            params2.addRule(RelativeLayout.ALIGN_LEFT);

            // Lays the video out again from its current top-left corner to the saved width and
            // height.
            videoView.layout(videoView.getLeft(), videoView.getTop(), (int) savedWidth, (int) savedHeight);

            // The video goes back to full width with its height wrapped to the content.
            videoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Returning here without calling super means this Back press only leaves fullscreen.
            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(endTracked == false){
                // Reports the end as a close before leaving, unless an end beacon has already been
                // sent.
                trackEnd(true);
            }

            super.finish();
            // Passing 0 for both animations closes the activity without a transition.
            overridePendingTransition(0,0);
        }

        // After the Back branch has finished the activity, this also passes the event to the
        // default handling.
        return super.onKeyDown(keyCode, event);
    }
}
