/*
 * Camera scanning screen: it opens the preview, maps the on-screen crop box to preview coordinates
 * for the decoder, and routes each decoded text to the next screen. The intent decides the route.
 * With ammeterAddFlag, the flag's value picks an ammeter add screen; with smokeAddFlag,
 * AddSmokeActivity opens. Otherwise the text must pass MyUtil.checkMacAddress before BindActivity
 * opens. The camera starts from surfaceCreated, or from onResume when the surface survived a
 * pause, and onPause stops the decode handler and closes the camera driver. The manual-entry
 * button takes the same routes with an empty string.
 */
package com.jalsavel.business.bind;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valteto.MyUtil;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.CaptureActivityHandler;
import com.zbar.lib.decode.InactivityTimer;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.ammeter.AmmeterAddActivity;
import com.jalsavel.business.ammeter.FdAmmeterAddActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.smoke.AddSmokeActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名：CaptureActivity
 * 描述：主要功能是打开相机，解码图片，处理图片中包含的信息。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Static reference set in onCreate to the most recently created screen.
     */
    public static CaptureActivity instance;
    /**
     * Created by startCamera once the camera opens; onPause stops it and sets it back to null.
     * getHandler returns it.
     */
    private CaptureActivityHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether to
     * start the camera at once or wait for the callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private MediaPlayer beepPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Crop rectangle in preview pixels, filled in by startCamera and read through getX, getY,
     * getCropWidth and getCropHeight.
     */
    private int scanX = 0;
    private int scanY = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private RelativeLayout captureContainer = null;
    private RelativeLayout cropLayout = null;
    private TextView propertyText, warnText;

    //是否需要识别当前帧
    private boolean needCapture = false;

    public boolean isNeedCapture() {
        return needCapture;
    }

    public void setNeedCapture(boolean needCapture) {
        this.needCapture = needCapture;
    }

    public int getX() {
        return scanX;
    }

    public void setX(int scanX) {
        this.scanX = scanX;
    }

    public int getY() {
        return scanY;
    }

    public void setY(int scanY) {
        this.scanY = scanY;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);
        instance = this;
        //初始化 CameraManager
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        captureContainer = (RelativeLayout) findViewById(R.id.capture_containter);
        cropLayout = (RelativeLayout) findViewById(R.id.capture_crop_layout);
        ImageView mQrLineView = (ImageView) findViewById(R.id.capture_scan_line);

        // The crop box is a square two thirds of the screen width, e.g. 1080 px gives 720 x 720.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.cropLayout.getLayoutParams();
        layoutParams.height = layoutParams.width = screenWidth * 2 / 3;
        cropLayout.setLayoutParams(layoutParams);

        // The scan line moves from the top of its parent to 90% of the parent's height in 1500 ms,
        // then back; a repeat count of -1 repeats it forever.
        TranslateAnimation mAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);

        mAnimation.setDuration(1500);
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());
        mQrLineView.setAnimation(mAnimation);

        initTitleBar();
    }

    private void initTitleBar() {
        try {
            ActionBarUtil.initCaptureActionBar(getSupportActionBar());
            RelativeLayout backBtn = findViewById(R.id.backBtn);
            RelativeLayout shoudong = findViewById(R.id.shoudong);
            propertyText = findViewById(R.id.propertyNumber);
            warnText = findViewById(R.id.activity_qr_scan_warn);
            // Titles follow the same flag order as handleDecode: ammeter first, then smoke, then
            // binding.
            if (getIntent().hasExtra("ammeterAddFlag")) {
                propertyText.setText("添加电表");
                warnText.setText("扫描获取电表序列号");
            } else if (getIntent().hasExtra("smokeAddFlag")) {
                propertyText.setText("添加烟雾报警器");
                warnText.setText("请扫描获取设备编号");
            } else {
                // The binding route needs bindObject JSON with a propertyNumber; a JSON error is
                // only printed and leaves the title as it was.
                JSONObject bindObject = new JSONObject(getIntent().getStringExtra("bindObject"));
                propertyText.setText(bindObject.getString("propertyNumber"));
            }
            shoudong.setOnClickListener(this);
            backBtn.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // activity在paused时但不会stopped,因此surface仍旧存在；
            // surfaceCreated()不会调用，因此在这里初始化camera
            startCamera(surfaceHolder);
        } else {
            // 重置callback，等待surfaceCreated()来初始化camera
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep is used only in normal ringer mode; silent or vibrate mode turns it off.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Must follow the playBeep decision above, since initBeep builds the player only when
        // playBeep is true.
        initBeep();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (captureHandler != null) {
            // Stops decoding and clears the handler so the next startCamera creates a fresh one.
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        // Closes the camera on every pause; onResume or surfaceCreated opens it again.
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        // The beep player built in onResume is released with the screen.
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        super.onDestroy();
    }

    public void handleDecode(String result) {
        // Each decode resets the inactivity timer.
        inactivityTimer.onActivity();
        playBeepAndVibrate();

        if (getIntent().hasExtra("ammeterAddFlag")) {
            openAmmeterAdd(result);
        } else if (getIntent().hasExtra("smokeAddFlag")) {
            openSmokeAdd(result);
        } else {
            // On the binding route a result that is not a valid address restarts this screen with
            // the same intent, so the user can scan again.
            if (!MyUtil.checkMacAddress(result)) {
                Toast.makeText(getApplicationContext(), "MAC地址解析不正确，您可以选择手动添加", Toast.LENGTH_SHORT).show();
                Intent intent = getIntent();
                intent.setClass(this, CaptureActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                return;
            }

            openBindActivity(result);
        }
    }

    private void openBindActivity(String result) {
        Bundle bundle = new Bundle();
        // Reuses the incoming intent, so bindObject travels on to BindActivity. The key
        // "properytNumber" is spelled exactly as BindActivity reads it.
        Intent intent = getIntent();
        bundle.putString("macAddress", result);
        bundle.putString("properytNumber", propertyText.getText().toString());
        intent.putExtras(bundle);
        intent.setClass(this, BindActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void openSmokeAdd(String result) {
        Intent intent = getIntent();
        // The smoke route stores the code under the same "ammeterSerialId" key as the ammeter
        // route.
        intent.putExtra("ammeterSerialId", result);
        intent.putExtra("luId", getIntent().getStringExtra("luId"));

        intent.setClass(this, AddSmokeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void openAmmeterAdd(String result) {
        Intent intent = getIntent();
        intent.putExtra("ammeterSerialId", result);
        intent.putExtra("luId", getIntent().getStringExtra("luId"));
        // The flag defaults to 0 when read. A value matching none of the four constants opens no
        // screen, though the transition below still runs.
        if (getIntent().getIntExtra("ammeterAddFlag", 0) == MyEntity.FLAG_JALSAVEL_AMMETER_ADD) {
            intent.setClass(this, AmmeterAddActivity.class);
            startActivity(intent);
        } else if (getIntent().getIntExtra("ammeterAddFlag", 0) == MyEntity.FLAG_FENGDIAN_AMMETER_ADD) {
            // The FLAG_FENGDIAN routes pass type "ytl"; ammeterTypeZiBiao is false here and true
            // for the SON variant.
            intent.putExtra("ammeterTypeZiBiao", false);
            intent.putExtra("type", "ytl");
            setResult(2, intent);
            intent.setClass(this, FdAmmeterAddActivity.class);
            startActivity(intent);
        } else if (getIntent().getIntExtra("ammeterAddFlag", 0) == MyEntity.FLAG_FENGDIAN_AMMETER_SON_ADD) {
            intent.putExtra("ammeterTypeZiBiao", true);
            intent.putExtra("type", "ytl");
            intent.setClass(this, FdAmmeterAddActivity.class);
            startActivity(intent);
            setResult(2, intent);
        } else if (getIntent().getIntExtra("ammeterAddFlag", 0) == MyEntity.FLAG_JALSAVEL_AMMETER_APS_ADD) {
            intent.putExtra("ammeterTypeZiBiao", false);
            intent.putExtra("type", "aps");
            setResult(2, intent);
            intent.setClass(this, AmmeterAddActivity.class);
            startActivity(intent);
        }
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }


    /**
     * 功能描述：打开相机，按预览分辨率换算扫描区域，并创建解码 Handler。
     */
    private void startCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
            Point point = CameraManager.get().getCameraResolution();
            // 竖屏时预览分辨率的宽高互换
            int width = point.y;
            int height = point.x;

            // Scales the crop box from container pixels to preview pixels, multiplying before
            // dividing to keep integer precision. Example: a 1920x1080 preview gives width 1080
            // and height 1920. In a 1080x2160 container, a crop box at top 720 maps to y =
            // 720*1920/2160 = 640.
            int x = cropLayout.getLeft() * width / captureContainer.getWidth();
            int y = cropLayout.getTop() * height / captureContainer.getHeight();

            int cropWidth = cropLayout.getWidth() * width / captureContainer.getWidth();
            int cropHeight = cropLayout.getHeight() * height / captureContainer.getHeight();

            setX(x);
            setY(y);
            setCropWidth(cropWidth);
            setCropHeight(cropHeight);

            // 设置是否需要识别当前帧
            setNeedCapture(true);
        } catch (IOException ioe) {
            // If the camera cannot be opened, the method returns without a decode handler, so
            // nothing is decoded.
            return;
        } catch (RuntimeException e) {
            return;
        }

        // A handler still alive from an earlier start is reused instead of replaced.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard makes sure the camera is started only once per surface.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the surface gone, the next onResume registers the callback and waits for
        // surfaceCreated.
        hasSurface = false;
    }


    public Handler getHandler() {
        return captureHandler;
    }


    /**
     * 功能描述： 初始化声音
     */
    private void initBeep() {
        // The player is built once and reused. If loading the sound throws an IOException it stays
        // null, and playBeepAndVibrate then skips the sound.
        if (playBeep && beepPlayer == null) {
            // 音量键控制媒体音量
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(completionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                file.close();
                // Plays at half volume on both channels.
                beepPlayer.setVolume(0.50f, 0.50f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }

        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 ms on each decode.
            vibrator.vibrate(200);
        }
    }

    /**
     * 功能描述：声音停止后回调
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding lets the next start play the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                CaptureActivity.this.finish();
                break;

            case R.id.shoudong:
                // Manual entry passes an empty string, so the binding route skips the address
                // check and opens BindActivity with an empty field.
                if (getIntent().hasExtra("ammeterAddFlag")) {
                    openAmmeterAdd("");
                } else if (getIntent().hasExtra("smokeAddFlag")) {
                    openSmokeAdd("");
                } else {
                    openBindActivity("");
                }
                break;
        }
    }
}
