package com.dalledor.apps.iform.core.activities.editors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.BarcodeScanner.MWResult;
import com.manateeworks.BarcodeScanner.MWResults;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.DriverLicenseParser;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A barcode editor allowing a user to populate a barcode.
 *
 */
public class ManateeScannerEditor extends EditorBase implements
    Handler.Callback, SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Scanning rectangle sizes
     */
    public static final Rect RECT_LANDSCAPE_1D = new Rect(3, 20, 94, 60);
    public static final Rect RECT_LANDSCAPE_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_PORTRAIT_1D = new Rect(20, 3, 60, 94);
    public static final Rect RECT_PORTRAIT_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_FULL_1D = new Rect(3, 3, 94, 94);
    public static final Rect RECT_FULL_2D = new Rect(20, 5, 60, 90);

    /**
     * Decode handler message codes
     */
    private static final int MSG_AUTO_FOCUS = 1;
    private static final int MSG_DECODE = 2;
    private static final int MSG_RESTART_PREVIEW = 4;
    private static final int MSG_DECODE_SUCCEEDED = 8;
    private static final int MSG_DECODE_FAILED = 16;

    /**
     * State definitions
     */
    enum State {
        STOPPED, PREVIEW, DECODING
    }


    // Scan results
    private String scannedResult = "";  // Raw scanned text

    // Control handlers
    private ImageButton aboutButton;
    private ImageButton flashButton;

    // Flash status
    private boolean flashStatus = false;

    // Thread management
    /**
     * Taken once, when the class is loaded, from the processors available at that moment.
     */
    public static int MAX_THREADS = Runtime.getRuntime().availableProcessors();
    final AtomicInteger activeThreads = new AtomicInteger();

    // Manager state
    volatile State state = State.STOPPED;

    // Decode handler
    private Handler decodeHandler;

    // Scanner surface status
    private boolean hasSurface;

    /**
     * Get the handler.
     *
     * @return
     *      - Returns the manatee scanner decode handler.
     */
    public Handler getHandler() {
        return decodeHandler;
    }

    /**
     * Returns the layout resource for the manatee scanner.
     *
     * @return
     *      - Returns the scanner layout.
     */
    protected int getLayoutResourceId() {
        return R.layout.editor_manatee_scanner;
    }

    /**
     * Called when the layout is inflated.  This function sets up all the UI
     * elements.
     *
     * @param vsEditorLayout
     *      - The ViewStub into which the view was inflated.
     * @param rlLayout
     *      - Root view.
     */
    protected void onLayoutInflated(final ViewStub vsEditorLayout, View rlLayout) {

        // Set up the string list
        HashMap<String, String[]> manateeKeyMap = new HashMap<>();
        // Each entry must have exactly three colon-separated parts: a code name followed by the
        // two strings given to MWBregisterCode. Entries with another part count or an empty value
        // are dropped, and their code type can then never be enabled.
        String[] strings = getResources().getStringArray(R.array.manatee_key_list);
        for (int i = 0; i < strings.length; i++) {
            String[] compat = strings[i].split(":");
            if ((compat.length == 3) && !compat[1].isEmpty() && !compat[2].isEmpty()) {
                manateeKeyMap.put(compat[0], new String[] {compat[1], compat[2]});
            }
        }

        // Determine the code types to enable
        String[] parts = _element.getWidgetType().split(",");
        HashMap<String, Integer> manateeTypeMap = new HashMap<>();
        // Each value is a distinct power of two, so they can be ORed into one mask. For example,
        // "QR,128" gives 1 | 32 = 33.
        manateeTypeMap.put("MSI",       8192);
        manateeTypeMap.put("11",        4096);
        manateeTypeMap.put("25",        256);
        manateeTypeMap.put("39",        8);
        manateeTypeMap.put("128",       32);
        manateeTypeMap.put("AZTEC",     128);
        manateeTypeMap.put("DM",        2);
        manateeTypeMap.put("EANUPC",    16);
        manateeTypeMap.put("PDF",       64);
        manateeTypeMap.put("QR",        1);
        manateeTypeMap.put("CODABAR",   1024);
        manateeTypeMap.put("DATABAR",   4);

        // Types in this set get RECT_FULL_2D as their scanning rectangle; all others get
        // RECT_FULL_1D.
        HashSet<String> manateeHighResSet = new HashSet<>();
        manateeHighResSet.add("AZTEC"); // 2D
        manateeHighResSet.add("DM");    // 2D
        manateeHighResSet.add("QR");    // 2D

        // Enable scanning types and set up the result rectangle list
        int activeCodes = 0;

        // Enable scan types
        for (int i = 0; i < parts.length; i++) {
            // A type is enabled only if it is both in the type map and has a valid entry in the
            // string list. Unknown names are ignored. If nothing matches, the mask stays 0.
            if (manateeTypeMap.containsKey(parts[i]) &&
                manateeKeyMap.containsKey(parts[i])) {
                ZLog.d("ManateeScannerEditor", "Setting up scan type: " + parts[i]);
                int mType = manateeTypeMap.get(parts[i]);
                BarcodeScanner.MWBregisterCode(mType,
                    manateeKeyMap.get(parts[i])[0],
                    manateeKeyMap.get(parts[i])[1]);

                // Determine the rectangle size
                Rect rRect = manateeHighResSet.contains(parts[i]) ?
                    RECT_FULL_2D : RECT_FULL_1D;
                BarcodeScanner.MWBsetScanningRect(mType, rRect);

                // Enable active code
                activeCodes |= mType;
            }
        }
        // Set after the loop so the mask includes every type registered above.
        BarcodeScanner.MWBsetActiveCodes(activeCodes);

        // Set the scanning direction
        BarcodeScanner.MWBsetDirection(3);

        // Set the scanning level
        BarcodeScanner.MWBsetLevel(_element.getDataSize());

        // Set the result type
        BarcodeScanner.MWBsetResultType(2);

        // Initialize the camera manager
        CameraManager.init(getApplication());

        // Established decode handler and default scanner states
        decodeHandler = new Handler(this);
        // Left false until surfaceCreated fires, so onResume waits for a surface before opening
        // the camera.
        hasSurface = false;
        state = State.STOPPED;

        // Set up the about (help) button
        aboutButton = (ImageButton) findViewById(R.id.manatee_about_button);
        aboutButton.setOnClickListener(this);

        // Set up the flash button
        flashButton = (ImageButton) findViewById(R.id.manatee_flash_button);
        flashButton.setOnClickListener(this);
    }

    /**
     * Save the specified question based on the user entered response.
     */
    @Override
    protected void saveToDataObject() {

        // Attempt to parse the results based on driver's license format
        HashMap<String, String> parsedResults = DriverLicenseParser.parse(scannedResult);
        if (parsedResults != null) {
            _dataObject = parsedResults;
        } else {
            // If this fails, store off raw scanned result
            HashMap<String, String> rawResults = new HashMap<>();
            rawResults.put("raw", scannedResult.replaceAll("[\r\n]+", ""));
            _dataObject = rawResults;
        }
    }

    /**
     * Called when a button is clicked.
     *
     * @param v
     *      - View for which onClick should be handled.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.manatee_about_button) {

            // Launch about dialog with the light theme.
            AlertDialog.Builder proBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
            proBuilder.setTitle(getString(R.string.manatee_title_about));
            proBuilder.setMessage(getString(R.string.manatee_msg_about));
            proBuilder.setIcon(R.drawable.manatee_icon);
            proBuilder.setNegativeButton(R.string.button_ok, null);
            proBuilder.show();
        } else if (v.getId() == R.id.manatee_flash_button) {

           // Without a torch, the button does nothing: flashStatus and the icon stay unchanged.
           if (CameraManager.get().isTorchAvailable()) {

                // Flip status before setting
               if (flashStatus) {
                   CameraManager.get().setTorch(false);
                   flashButton.setImageResource(R.drawable.flash_button_off);
                   flashStatus = false;
               } else {
                   CameraManager.get().setTorch(true);
                   flashButton.setImageResource(R.drawable.flash_button_on);
                   flashStatus = true;
               }
            }
        }
    }

    /**
     * Handle the message state transitions.
     *
     * @param msg
     *      - Message received.
     * @return
     *      - Always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // Handle specific event
        switch(msg.what) {
            case MSG_AUTO_FOCUS: {
                ZLog.d("ManateeScannerEditor", "Manatee auto focus");
                // Auto-focus is re-requested only while previewing or decoding, so the cycle stops
                // once a result arrives or the editor is paused.
                if (state == State.PREVIEW || state == State.DECODING) {
                    CameraManager.get().requestAutoFocus(decodeHandler, MSG_AUTO_FOCUS);
                }
                break;
            }
            case MSG_RESTART_PREVIEW: {
                ZLog.d("ManateeScannerEditor", "Manatee restart preview");
                restartPreviewAndDecode();
                break;
            }
            case MSG_DECODE: {
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                break;
            }
            case MSG_DECODE_SUCCEEDED: {
                ZLog.d("ManateeScannerEditor", "Manatee decode succeed");
                // STOPPED is set before the result is handled, so decode threads still running
                // drop their results and later decode requests return at once.
                state = State.STOPPED;
                handleDecode((MWResult) msg.obj);
                break;
            }
            case MSG_DECODE_FAILED: {
                // A failure is only logged; the state stays as it is.
                ZLog.d("ManateeScannerEditor", "Manatee decode failed");
                break;
            }
        }

        // Returning false lets Handler's own handleMessage run too; for a plain Handler it does
        // nothing.
        return false;
    }

    /**
     * Called when the preview surface is to be resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Resume the overlay (e.g., location) and the preview
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        MWOverlay.addOverlay(this, surfaceView);

        // A surface that survived the pause is reused at once. Otherwise the camera is opened from
        // surfaceChanged once the new surface exists.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Older camera previews need a push-buffer surface; later Android versions set this
            // type on their own.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Called when the preview surface is to be paused.
     *
     * The overlay is removed since the preview window is going away.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remove the overlay and stop preview
        MWOverlay.removeOverlay();
        // Preview is stopped before the driver is closed. STOPPED makes decode threads still
        // running discard their results.
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();
        state = State.STOPPED;
    }

    /**
     * Called when the orientation of the screen changes.
     *
     * @param newConfig
     *      - The new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Inform the camera of the latest orientation
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int appRotation = manager.getDefaultDisplay().getRotation();
        // The camera gets the new rotation before the base class handles the change.
        CameraManager.get().updateCameraOrientation(appRotation);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when preview surface is created.
     *
     * @param holder
     *      - Related holder for this surface.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
        }
    }

    /**
     * Called when the preview surface is destroyed.
     *
     * @param holder
     *      - Related holder for this surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Called when the preview surface is changed.  This surface can
     * change if the device is switched between landscape and portrait.
     *
     * @param holder
     *      - Related holder for this surface.
     * @param format
     *      - Updated format to be set.
     * @param width
     *      - New width for the preview surface.
     * @param height
     *      - New height for the preview surface.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // The camera is opened on every surface change, including the first one after creation.
        initCamera(holder);
    }

    /**
     * Called when a key is pressed.
     *
     * @param keyCode
     *      - Key code.
     * @param event
     *      - Key event.
     * @return
     *      - Returns true if the focus or camera key press is handled here;
     *      otherwise the result of the base handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consume the camera focus and camera keys
        if ((keyCode == KeyEvent.KEYCODE_FOCUS) ||
            (keyCode == KeyEvent.KEYCODE_CAMERA)) {
            // Focus and camera keys are consumed here so they never reach the base key handling.
            return true;
        }

        // Let the base handle all other key presses
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Start a thread to decode the scanned barcode image.
     *
     * @param buffer
     *      - Image buffer.
     * @param width
     *      - Width of image.
     * @param height
     *      - Height of image.
     */
    private void decode(final byte[] buffer, final int width, final int height) {

        // Avoid excessive use of decoding threads
        if (activeThreads.get() >= MAX_THREADS || state == State.STOPPED)
            return;
        // Counted here, on the thread that checks the cap, so frames that follow see it at once.
        activeThreads.incrementAndGet();

        // Decode image using a new thread
        Thread mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] res = BarcodeScanner.MWBscanGrayscaleImage(buffer, width, height);
                // Scanning stopped while this frame was decoding, so the result is discarded and
                // no message is sent.
                if (state == State.STOPPED) {
                    activeThreads.decrementAndGet();
                    return;
                }

                MWResult result = null;
                if (res != null ) {
                    // Results are parsed only for result type 2, the value set at inflation. Only
                    // the first result is used.
                    if (BarcodeScanner.MWBgetResultType() == 2) {
                        MWResults results = new MWResults(res);
                        if (results.count > 0) {
                            result = results.getResult(0);
                        }
                    }
                }

                if (result != null) {
                    // Set here as well as in the handler, so threads that finish later discard
                    // their results before the success message is even handled.
                    state = State.STOPPED;
                    Message msg = Message.obtain(getHandler(), MSG_DECODE_SUCCEEDED, result);
                    msg.arg1 = result.type;
                    msg.sendToTarget();
                } else {
                    Message msg = Message.obtain(getHandler(), MSG_DECODE_FAILED);
                    msg.sendToTarget();
                }

                activeThreads.decrementAndGet();
            }
        });
        mThread.start();
    }

    /**
     * Restart the preview.
     */
    private void restartPreviewAndDecode() {
        // Only acts from STOPPED, so repeated calls do not queue duplicate frame or focus
        // requests.
        if (state == State.STOPPED) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(getHandler(), MSG_DECODE);
            CameraManager.get().requestAutoFocus(getHandler(), MSG_AUTO_FOCUS);
        }
    }

    /**
     * Handle a successful scan by storing off scanned result and calling into
     * base class save to complete.
     *
     * @param scanResult
     *      - Handle scan result.
     */
    public void handleDecode(MWResult scanResult) {

        // Obtain character results
        byte[] rawResult = null;
        if (scanResult != null && scanResult.bytes != null) {
            rawResult = scanResult.bytes;
        }

        // Convert to buffer
        String charString = "";
        try {
            // The barcode bytes are decoded as UTF-8.
            charString = new String(rawResult, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            for (int i = 0; i < rawResult.length; ++i) {
                charString += (char) rawResult[i];
            }
            e.printStackTrace();
        }

        // Determine the barcode type
        int offset = scanResult == null ? -1 : scanResult.type;

        // Show the barcode location on the overlay if available
        if (scanResult.locationPoints != null &&
            CameraManager.get().getCurrentResolution() != null) {
            MWOverlay.showLocation(scanResult.locationPoints.points,
                scanResult.imageWidth, scanResult.imageHeight);
        }

        if (offset >= 0) {

            // Store off the results and let base finish
            scannedResult = charString;

            onSaveClick(findViewById(getLayoutResourceId()));
        }
    }

    /**
     * Handle initialization of a new camera.
     *
     * @param holder
     *      - Related surface holder.
     */
    private void initCamera(SurfaceHolder holder) {

        try {

            // Set the desired preview size
            CameraManager.setDesiredPreviewSize(800, 480);
            boolean bIsPortrait = this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
            CameraManager.get().openDriver(holder, bIsPortrait);

        } catch (IOException ioe) {
            displayFrameworkBugMessageAndExit(ioe.getMessage());
            return;
        } catch (RuntimeException runTime) {
            displayFrameworkBugMessageAndExit(runTime.getMessage());
            return;
        }

        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    /**
     * Display a framework bug message.
     *
     * @param sMsg
     *      - Message to display.
     */
    private void displayFrameworkBugMessageAndExit(String sMsg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("Sorry, the Android camera encountered a problem: " + sMsg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK finishes the activity, which closes the editor without saving.
                finish();
            }
        });
        builder.show();
    }

}
