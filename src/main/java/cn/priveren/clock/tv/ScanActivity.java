/*
 * A full-screen QR scanner that uses the legacy Camera API and returns the decoded text as the
 * "scan" extra. The camera starts only when the activity is visible, the surface exists and camera
 * permission is granted. Both lifecycle and surface callbacks call start and stopCamera, so either
 * order works. Frames are taken one at a time through a one-shot preview callback, decoded on a
 * single background thread, and handled on the UI thread. A failed frame schedules the next one
 * after 140 ms. Callbacks compare the camera that produced the frame with the current field, so
 * frames from a stopped or replaced camera are dropped. Outside merchant mode the text must build
 * a Wire.Ticket for the expected role before it is returned.
 */
package cn.priveren.clock.tv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScanActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * One worker thread, shut down in onDestroy. The frame callback checks isShutdown before
     * submitting work.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private String role;
    private boolean merchant;
    private boolean mirror;
    private Camera camera;
    private SurfaceView surface;
    private TextView hint;
    private int width;
    private int height;
    private boolean visible;
    private boolean surfaceReady;
    /**
     * Ensures the permission dialog is requested at most once per instance. After a denial, start
     * simply returns.
     */
    private boolean asked;

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(3) is 3 × 2.75 + 0.5 = 8.75, which
     * truncates to 8.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        merchant = getIntent().getBooleanExtra("merchant", false);
        mirror = getIntent().getBooleanExtra("mirror", false);
        // The role comes only from the package name suffix, and any package not ending in
        // ".dealer" scans as admin.
        role = getPackageName().endsWith(".dealer") ? "dealer" : "admin";
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1815);
        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface);
        root.addView(new View(this) {
            private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(Canvas c) {
                int w = getWidth(), h = getHeight();
                // The frame is a square limited by 77% of the width and 51% of the height. On
                // 1080×1920 that is min(831, 979) = 831 px, centred.
                int box = Math.min((int) (w * .77f), (int) (h * .51f));
                int l = (w - box) / 2, t = (h - box) / 2, r = l + box, b = t + box;
                pen.setColor(0x9504110D); pen.setStyle(Paint.Style.FILL);
                // The four rectangles shade everything outside the square and leave the square
                // itself clear.
                c.drawRect(0, 0, w, t, pen); c.drawRect(0, b, w, h, pen);
                c.drawRect(0, t, l, b, pen); c.drawRect(r, t, w, b, pen);
                pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(dp(3));
                pen.setColor(role.equals("dealer") ? 0xFFC4F896 : 0xFFFFD48E);
                c.drawRoundRect(l, t, r, b, dp(18), dp(18), pen);
            }
        });
        TextView title = new TextView(this);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(23);
        title.setText(merchant ? "扫描本店收款码" : mirror ? "扫描副屏配对码" : "扫描" + Wire.roleName(role) + "配对码");
        title.setGravity(Gravity.CENTER);
        root.addView(title, new FrameLayout.LayoutParams(-1, dp(100), Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER);
        hint = new TextView(this);
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        hint.setText(merchant ? "仅扫描本店的固定收款码"
                : mirror ? "在另一台电视上按确定，选择「加入多屏同步」"
                : "将电视上的二维码完整放入框内");
        hint.setPadding(dp(20), 0, dp(20), dp(10));
        bottom.addView(hint);
        Button close = new Button(this);
        close.setText("返回");
        close.setOnClickListener(v -> finish());
        bottom.addView(close, new LinearLayout.LayoutParams(dp(144), dp(52)));
        bottom.setPadding(0, 0, 0, dp(22));
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override public void onResume() { super.onResume(); visible = true; start(); }
    /**
     * The camera is released on pause, so another app can use it. onResume reopens it through
     * start.
     */
    @Override public void onPause() { visible = false; stopCamera(); super.onPause(); }
    @Override protected void onDestroy() { decoder.shutdownNow(); super.onDestroy(); }

    @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; start(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; stopCamera(); }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // A denial, or an empty result from a cancelled dialog, only updates the hint. No second
        // request follows, because asked is already set.
        if (results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
        else hint.setText("请在系统设置中允许本应用使用相机");
    }

    private void stopCamera() {
        // The field is cleared before release, so pending frame and decode callbacks compare
        // against null and stop.
        Camera current = camera; camera = null;
        if (current != null) {
            try { current.setOneShotPreviewCallback(null); current.stopPreview(); } catch (Exception ignored) {}
            current.release();
        }
    }

    private void start() {
        // All three conditions must hold and no camera may be open, which makes repeated calls
        // from resume and surfaceCreated harmless.
        if (!visible || !surfaceReady || camera != null || isFinishing()) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!asked) { asked = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, 1); }
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // If no back-facing camera exists, id stays 0.
            int count = Camera.getNumberOfCameras(), id = 0;
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; }
            }
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            // The rotation constant is 0 to 3, so this gives 0, 90, 180 or 270 degrees.
            int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // For example, a back camera mounted at 90 with rotation 0 gives 90, and a front
            // camera at 270 with rotation 0 gives (360 − 270) % 360 = 90.
            int orient = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? (info.orientation - rotation + 360) % 360
                    : (360 - (info.orientation + rotation) % 360) % 360;
            camera.setDisplayOrientation(orient);
            Camera.Parameters p = camera.getParameters();
            // 选最接近 1280x720 像素数的预览尺寸
            Camera.Size best = p.getPreviewSize();
            for (Camera.Size size : p.getSupportedPreviewSizes()) {
                // Example: 1920×1080 misses by 1,152,000 pixels while 960×720 misses by 230,400,
                // so 960×720 wins.
                if (Math.abs(size.width * size.height - 921_600)
                        < Math.abs(best.width * best.height - 921_600)) best = size;
            }
            p.setPreviewSize(best.width, best.height);
            p.setPreviewFormat(ImageFormat.NV21);
            List<String> focus = p.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);
            // The size is read back after setParameters, so width and height match the frames
            // actually delivered.
            best = camera.getParameters().getPreviewSize();
            width = best.width; height = best.height;
            float displayW = orient % 180 == 0 ? width : height;
            float displayH = orient % 180 == 0 ? height : width;
            // Max means the preview covers the whole surface and overflows on one axis. For a
            // 1080×1920 surface, orientation 90 and a 1280×720 preview, scale = 1.5, giving
            // 1080×1920.
            float scale = Math.max(surface.getWidth() / displayW, surface.getHeight() / displayH);
            if (scale > 0) surface.setLayoutParams(new FrameLayout.LayoutParams(
                    Math.round(displayW * scale), Math.round(displayH * scale), Gravity.CENTER));
            camera.setPreviewDisplay(surface.getHolder());
            camera.startPreview();
            next(camera);
        } catch (Exception error) {
            stopCamera();
            hint.setText("无法打开相机，请检查权限或关闭占用相机的应用");
        }
    }

    private void next(Camera source) {
        // Stops the chain once the camera was replaced, the activity is hidden or it is finishing.
        if (source == null || camera != source || !visible || isFinishing()) return;
        source.setOneShotPreviewCallback((data, captured) -> {
            if (captured != camera || decoder.isShutdown()) return;
            // The sizes are copied before the background hop, so a later start cannot change them
            // mid-decode.
            int w = width, h = height;
            decoder.execute(() -> {
                String text = null;
                try {
                    PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(
                            data, w, h, 0, 0, w, h, false);
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance));
                    text = new QRCodeReader().decode(bitmap,
                            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
                } catch (Exception ignored) {}
                String result = text;
                runOnUiThread(() -> {
                    if (camera != captured || !visible) return;
                    if (result != null) {
                        try {
                            // The Ticket is built only to validate the text. Its
                            // IllegalArgumentException message becomes the hint, and scanning
                            // continues. Mirror mode validates for the display role.
                            if (!merchant) new Wire.Ticket(result, mirror ? "display" : role);
                            setResult(RESULT_OK, new Intent().putExtra("scan", result));
                            stopCamera(); finish(); return;
                        } catch (IllegalArgumentException error) {
                            hint.setText(error.getMessage());
                        }
                    }
                    // The same camera is passed on, so if start opened a new camera meanwhile,
                    // next returns and this chain ends.
                    surface.postDelayed(() -> next(captured), 140);
                });
            });
        });
    }
}
