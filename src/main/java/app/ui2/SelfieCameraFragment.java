/*
 * Camera screen that takes a selfie with CameraX, puts an optional overlay image onto it and lets
 * the user share, save or upload the result. Creating the view asks for camera and storage
 * permission; only when both are granted is the camera provider fetched, the cameras checked and
 * the preview and capture use cases bound. A capture yields two bitmaps, one with the overlay for
 * display, saving and sharing and one without it for upload, and switches the layout to a
 * still-preview mode. The use button opens a dialog whose callbacks save, share or upload, with
 * results reported through toasts posted to the main thread.
 */
package app.ui2;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.core.content.ContextCompat;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import app.dialog2.CameraImageCaptureDialog;
import app.settings.AppLogger;
import app.util.BitmapUtils;
import app.util.FileIntents;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SelfieCameraFragment extends BaseWebFragment {
    private PreviewView previewView;
    private ImageView overlayView;
    private ImageView previewImageView;
    private ImageButton flashButton;
    private ImageButton flipButton,captureButton;
    private ImageButton cancelButton, checkButton;

    private ProcessCameraProvider cameraProvider;
    /**
     * True when a back camera exists; bindCamera falls back to the front camera when it is false,
     * even if useFrontCamera is off.
     */
    private boolean hasSecondCamera;
    private CameraSelector cameraSelector;
    private ImageCapture imageCapture;
    /**
     * capturedBitmap carries the overlay and is what is shown, saved and shared; plainBitmap is
     * the same rotated frame without it and is what uploadImage sends. Both are cleared on cancel
     * and in onDestroyView.
     */
    private Bitmap capturedBitmap;
    private Bitmap plainBitmap;
    private MediaActionSound shutterSound;
    private MediaScannerConnection mediaScanner;

    private View rootView;

    /**
     * Builds the timestamp part of saved file names.
     */
    private final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

    /**
     * Flash starts on; createImageCapture reads this each time it builds an ImageCapture.
     */
    private boolean flashOn=true;
    /**
     * Last root view size that caused a preview resize; a resize happens only when both width and
     * height differ from these.
     */
    private int lastPreviewHeight=0,lastPreviewWidth=0;
    private View.OnLayoutChangeListener layoutChangeListener;
    private Handler mainHandler;
    private OrientationEventListener orientationListener;
    /**
     * Latest sensor angle in degrees from the orientation listener; -1 means no reading yet, and
     * then capture keeps its default target rotation.
     */
    private int deviceOrientation=-1;
    private boolean useFrontCamera;
    /**
     * Set when a capture starts and cleared by the use and cancel buttons, so taps on capture are
     * ignored while a picture is pending or shown.
     */
    private boolean captureInProgress;

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Main-looper handler; the capture callback and the upload path post their UI work through
        // it.
        mainHandler=new Handler(Looper.getMainLooper());

        // The shutter click is preloaded so playShutter can sound at once after capture; released
        // in onDestroyView.
        shutterSound=new MediaActionSound();
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);

        // Used by saveImageToFile to register saved pictures with the media store; connected here
        // and disconnected in onDestroyView.
        mediaScanner=new MediaScannerConnection(requireContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                AppLogger.info(SelfieCameraFragment.class,"media scanner connected");
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                AppLogger.info(SelfieCameraFragment.class,"media scan complete "+path);
            }
        });
        mediaScanner.connect();

        rootView = inflater.inflate(R.layout.fragment_camera_selfie, container, false);
        previewView=rootView.findViewById(R.id.selfie_preview);
        overlayView=rootView.findViewById(R.id.selfie_overlay);
        previewImageView=rootView.findViewById(R.id.selfie_preview_image);

        // Asks for camera and storage together; onPermissionResult either continues camera setup
        // or leaves the screen.
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),this::onPermissionResult)
                .launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        flashButton =rootView.findViewById(R.id.selfie_flash);
        flipButton=rootView.findViewById(R.id.selfie_flip_camera);
        captureButton=rootView.findViewById(R.id.selfie_capture_image);
        cancelButton=rootView.findViewById(R.id.selfie_cancel);
        checkButton=rootView.findViewById(R.id.selfie_check);

        flashButton.setOnClickListener(this::onFlashClick);
        flipButton.setOnClickListener(this::onFlipClick);
        captureButton.setOnClickListener(this::onCaptureClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        checkButton.setOnClickListener(this::onUseClick);

        // Keeps the preview in a 4:3 portrait box sized from the root view's width. Example: a
        // root view 1080 wide and 2000 high gives a preview of 1080 by round(1080 * 4/3) = 1440.
        // Since both dimensions must change, a change in only one does not resize.
        layoutChangeListener=new View.OnLayoutChangeListener(){
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int measuredHeight =v.getHeight();
                int measuredWidth =v.getWidth();

                if(measuredHeight >0 && measuredWidth >0){
                    AppLogger.info(SelfieCameraFragment.class,"layout change width "+ measuredWidth +" height "+ measuredHeight);
                    if(lastPreviewHeight != measuredHeight && lastPreviewWidth != measuredWidth){
                        lastPreviewHeight = measuredHeight;
                        lastPreviewWidth = measuredWidth;
                        // 4:3 preview height for the current width
                        int previewHeight= Math.round(measuredWidth *(4/3f));
                        AppLogger.info(SelfieCameraFragment.class,"view size changed preview height "+previewHeight);

                        // Deferred through mainHandler so the layout params change runs after this
                        // layout callback returns rather than inside it.
                        mainHandler.post(()->resizePreview(measuredWidth,previewHeight));
                    }
                }
            }

            private void resizePreview(int width,int height){
                previewView.setLayoutParams(new FrameLayout.LayoutParams(width,height));
            }
        };
        rootView.addOnLayoutChangeListener(layoutChangeListener);

        // Records the raw device angle for onCaptureClick; disabled in onDestroyView.
        orientationListener=new OrientationEventListener(requireContext(),SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                AppLogger.debug("onOrientationChanged "+orientation);
                deviceOrientation=orientation;
            }
        };
        // Enabled only where orientation can be detected; otherwise deviceOrientation stays -1.
        if(orientationListener.canDetectOrientation()){
            orientationListener.enable();
            AppLogger.debug("orientationEventListener enabled");
        }else{
            orientationListener.disable();
            AppLogger.debug("orientationEventListener disabled");
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(layoutChangeListener!=null) {
            rootView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        // Releases what createContentView acquired and drops the bitmap references.
        shutterSound.release();
        mediaScanner.disconnect();
        previewImageView.setBackground(null);
        capturedBitmap=null;
        plainBitmap=null;

        orientationListener.disable();
    }

    @Override
    public void buildMenu(Menu menu) {

    }

    /**
     * Rebinds preview and capture for the current camera choice: front when useFrontCamera is set
     * or no back camera exists, else back. A fresh ImageCapture picks up the flash setting,
     * unbindAll frees the previous camera's use cases before the group is bound to this fragment's
     * lifecycle, and the surface provider is attached afterwards. Runs on first setup and on each
     * flip.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void bindCamera(){
        AppLogger.info(SelfieCameraFragment.class,"bindCamera");
        if(useFrontCamera) {
            cameraSelector= CameraSelector.DEFAULT_FRONT_CAMERA;
        } else {
            if(hasSecondCamera){
                cameraSelector= CameraSelector.DEFAULT_BACK_CAMERA;
            } else{
                cameraSelector= CameraSelector.DEFAULT_FRONT_CAMERA;
            }
        }

        imageCapture=createImageCapture();

        Preview previewUseCase=new Preview.Builder()
                .setTargetAspectRatio(0)
                .build();

        previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);

        int measuredWidth = previewView.getWidth();
        int measuredHeight = previewView.getHeight();
        AppLogger.info(SelfieCameraFragment.class,"measured width "+measuredWidth+" measured height "+measuredHeight);

        UseCaseGroup.Builder groupBuilder=new UseCaseGroup.Builder()
                .addUseCase(previewUseCase)
                .addUseCase(imageCapture);
        // The view port exists only once the PreviewView has one; when present, preview and
        // capture share its crop.
        if(previewView.getViewPort()!=null){
            groupBuilder.setViewPort(previewView.getViewPort());
        }
        UseCaseGroup useCaseGroup=groupBuilder.build();

        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this,cameraSelector,useCaseGroup);
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

        // The overlay image is optional; without its file the overlay view is left unchanged.
        File overlayFile=getOverlayFile();
        if(overlayFile!=null){
            Glide.with(this)
                    .load(overlayFile)
                    .into(overlayView);
        }
    }

    /**
     * Builds a quality-first capture use case with the flash mode taken from flashOn; used both
     * for a full bind and when only the flash changes.
     */
    private ImageCapture createImageCapture() {
        ImageCapture.Builder builder=new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetAspectRatio(0);

        if(flashOn){
            AppLogger.info(SelfieCameraFragment.class,"flash on");
            builder.setFlashMode(ImageCapture.FLASH_MODE_ON);
        }else{
            AppLogger.info(SelfieCameraFragment.class,"flash off");
            builder.setFlashMode(ImageCapture.FLASH_MODE_OFF);
        }

        return builder.build();
    }

    /**
     * Shows the flip button only when both a front and a back camera exist; throws if camera info
     * cannot be read.
     */
    private void updateCameraAvailability() throws CameraInfoUnavailableException {
        hasSecondCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        boolean hasFirstCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);

        if (hasSecondCamera && hasFirstCamera) {
            flipButton.setVisibility(View.VISIBLE);
        }else {
            flipButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the overlay from the selfie storage area, or null when the file does not exist;
     * binding and capture both call it, so a missing overlay just means no overlay.
     */
    private File getOverlayFile(){
        StorageManager sm=StorageManager.INSTANCE;
        File overlay=sm.getSelfieFile("1.png");
        if(!overlay.exists()){
            overlay=null;
        }

        return overlay;
    }

    /**
     * Runs on the main executor once the provider future completes. Availability must be read
     * before bindCamera, which relies on hasSecondCamera; a failure in any step leaves the camera
     * unbound.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture){
        try {
            cameraProvider = cameraProviderFuture.get();
            updateCameraAvailability();
            bindCamera();
        } catch (ExecutionException | InterruptedException | CameraInfoUnavailableException ignored) {
        }
    }

    /**
     * Buckets a sensor angle in degrees into a quarter-turn index for setTargetRotation: below 45
     * or from 315 gives 0, 45 to 134 gives 3, 135 to 224 gives 2, 225 to 314 gives 1. Example: 100
     * gives 3 and 300 gives 1.
     */
    private int rotationToIndex(int rotation){
        if (rotation < 315 && rotation >= 45){
            if (rotation < 225){
                if (rotation >= 135){
                    return 2;
                }else{
                    return 3;
                }
            }else{
                return 1;
            }
        }else{
            return 0;
        }
    }

    private void onCaptureClick(View v){
        if(captureInProgress){
            return;
        }
        AppLogger.info(SelfieCameraFragment.class,"onCaptureImage");

        // Rotation follows the latest sensor reading so the captured frame matches how the device
        // is held.
        if(deviceOrientation>=0){
            imageCapture.setTargetRotation(rotationToIndex(deviceOrientation));
        }

        requestDefaultShow();

        captureInProgress=true;

        // Capture runs on the app thread pool, so the callback below is off the main thread and
        // posts the shutter sound and the display through mainHandler.
        imageCapture.takePicture(SymeVexCFApp.getInstance().getThreadPool(),new ImageCapture.OnImageCapturedCallback() {
            @SuppressLint("UnsafeOptInUsageError")
            @Override
            public void onCaptureSuccess(ImageProxy capturedImage) {
                AppLogger.info(SelfieCameraFragment.class,"onCaptureSuccess");
                mainHandler.post(this::playShutter);

                Image img=capturedImage.getImage();
                if(img==null){
                    return;
                }

                // The frame is turned upright by its reported rotation twice: once with the
                // overlay for display and saving, once without it for upload.
                Bitmap originalBitmap=BitmapUtils.imageToBitmap(img);
                int rotation=capturedImage.getImageInfo().getRotationDegrees();
                File overlayFile=getOverlayFile();
                Bitmap overlay=null;
                if(overlayFile!=null){
                    overlay=BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                }
                capturedBitmap=BitmapUtils.overlayRotated(originalBitmap,rotation,overlay);
                plainBitmap=BitmapUtils.overlayRotated(originalBitmap,rotation,null);

                dismissRequest();

                mainHandler.post(this::showCapturedBitmap);
                AppLogger.info(SelfieCameraFragment.class,"image close");
                // The ImageProxy is closed only after both bitmaps have been built from its image.
                capturedImage.close();
            }

            @Override
            public void onError(ImageCaptureException exception) {
                dismissRequest();
                if(isDetached()){
                    return;
                }
                AppLogger.debug("CameraSelfieFragment - Error capture image - " + exception.getMessage());
                mainHandler.post(this::showCaptureFailure);
            }

            private void showCaptureFailure(){
                Toast.makeText(
                        SymeVexCFApp.getInstance().getApplicationContext(),
                        SymeVexCFApp.getInstance().getString(R.string.image_capture_failed),
                        Toast.LENGTH_SHORT).show();

                listener.navigateBack();
            }

            private void playShutter(){
                shutterSound.play(MediaActionSound.SHUTTER_CLICK);
            }

            private void showCapturedBitmap(){
                showCapturedImage(capturedBitmap);
            }
        });

    }

    /**
     * Toggles flash, swaps the icon to match and rebuilds only the capture use case.
     */
    private void onFlashClick(View v){
        AppLogger.info(SelfieCameraFragment.class,"onFlashButton");

        flashOn=!flashOn;
        if(flashOn){
            flashButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_baseline_flash_on_24));
        } else{
            flashButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_baseline_flash_off_24));
        }

        rebindImageCapture();
    }

    /**
     * Replaces the bound ImageCapture with one built from the current flashOn on the same camera
     * selector, leaving the preview bound. Needs bindCamera to have run first, since it reuses
     * cameraProvider and cameraSelector.
     */
    private void rebindImageCapture(){
        AppLogger.info(SelfieCameraFragment.class,"rebindImageCapture");
        if(cameraProvider.isBound(imageCapture)) {
            cameraProvider.unbind(imageCapture);
        }
        imageCapture=createImageCapture();

        cameraProvider.bindToLifecycle(this,cameraSelector,imageCapture);
    }

    /**
     * Spins the button half a turn from its current angle and switches between front and back
     * camera with a full rebind.
     */
    private void onFlipClick(View v){
        AppLogger.info(SelfieCameraFragment.class,"onFlipCamera");
        float targetRotation=v.getRotation()-180f;
        v.animate()
                .rotation(targetRotation)
                .setInterpolator( new AccelerateDecelerateInterpolator());
        useFrontCamera=!useFrontCamera;
        bindCamera();
    }

    /**
     * Both permissions must be granted; a missing entry counts as denied because only Boolean.TRUE
     * passes. On denial a message is shown and the screen is left.
     */
    private void onPermissionResult(Map<String,Boolean> result){
        if(Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))&& Boolean.TRUE.equals(result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))){
            AppLogger.info("onPermissionCameraStorageResult true");
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture
                    = ProcessCameraProvider.getInstance(requireContext());

            // The listener runs on the main executor, where the use cases are bound.
            cameraProviderFuture.addListener(()-> onCameraProviderReady(cameraProviderFuture),
                    ContextCompat.getMainExecutor(requireContext()));
        }else{
            AppLogger.info("onPermissionCameraStorageResult false");
            showMessage(R.string.no_permission_default);
            listener.navigateBack();
        }
    }

    /**
     * true shows the captured still with cancel and use buttons and hides the live preview,
     * overlay and camera controls; false reverses this.
     */
    private void setPreviewMode(boolean start){
        previewImageView.setVisibility(start ? View.VISIBLE:View.GONE);
        cancelButton.setVisibility(start?View.VISIBLE:View.GONE);
        checkButton.setVisibility(start?View.VISIBLE:View.GONE);
        previewView.setVisibility(start ? View.GONE:View.VISIBLE);
        overlayView.setVisibility(start?View.GONE:View.VISIBLE);
        flashButton.setVisibility(start?View.GONE:View.VISIBLE);
        flipButton.setVisibility(start?View.GONE:View.VISIBLE);
        captureButton.setVisibility(start?View.GONE:View.VISIBLE);

    }

    /**
     * Opens the share, save and upload dialog and allows capture again.
     */
    private void onUseClick(View v){
        AppLogger.info(SelfieCameraFragment.class,"onUsePictureButton");

        showCaptureDialog();
        captureInProgress=false;
    }

    /**
     * Returns to the live camera and drops both bitmaps so a new capture can start.
     */
    private void onCancelClick(View v){
        AppLogger.info(SelfieCameraFragment.class,"onCancelPreviewButton");
        setPreviewMode(false);
        previewImageView.setBackground(null);
        capturedBitmap=null;
        plainBitmap=null;
        captureInProgress=false;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the public DCIM folder as selfie_result_ plus a
     * yyyyMMdd_HHmmss timestamp. It then announces the file: below Android N through the
     * new-picture broadcast, and on every version through the media scanner with a MIME type taken
     * from the extension. Returns the file, or null when writing fails.
     */
    private File saveImageToFile(Bitmap bitmap){
        long start= SystemClock.uptimeMillis();
        AppLogger.info(SelfieCameraFragment.class,"saveImageToFile start");

        Bitmap finalImage=BitmapUtils.overlayRotated(bitmap,0,null);

        File saveFile=null;

        String imageName=String.format("selfie_result_%s.jpg",dateFormat.format(new Date()));
        File targetFile=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),imageName);
        try {

            BitmapUtils.saveJpeg(finalImage,targetFile,100);

            Uri uri=Uri.fromFile(targetFile);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                requireActivity().sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
            }
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            mediaScanner.scanFile(targetFile.getAbsolutePath(),type);

            saveFile=targetFile;
        } catch (IOException e) {
            AppLogger.error(SelfieCameraFragment.class,"saving image failed - IO Exception",e);
        }

        long duration=SystemClock.uptimeMillis()-start;
        AppLogger.info(SelfieCameraFragment.class,"saveImageToFile end "+duration);
        return saveFile;
    }



    /**
     * Shows the bitmap in the still view and switches to preview mode; needs the main thread,
     * hence the post from the capture callback.
     */
    private void showCapturedImage(Bitmap bitmap){
        previewImageView.setImageDrawable(new BitmapDrawable(getResources(),bitmap));

        setPreviewMode(true);
    }

    /**
     * Save-and-upload is offered only when selfie_upload_url is configured. Share saves first and
     * offers the saved file through a chooser. Save-and-upload saves, then sends the bitmap
     * without the overlay.
     */
    private void showCaptureDialog(){
        AppLogger.info(SelfieCameraFragment.class,"showCaptureImageDialog");
        String uploadUrl= SymeVexCFApp.getInstance().getUrlConfig().getString("selfie_upload_url");

        CameraImageCaptureDialog dialog=new CameraImageCaptureDialog();
        if(uploadUrl!=null){
            dialog.setSaveUploadVisible(true);
        }
        dialog.setExecutor(SymeVexCFApp.getInstance().getThreadPool());
        dialog.setListener(new CameraImageCaptureDialog.CameraCaptureListener() {
            @Override
            public void onShare() {
                AppLogger.info(SelfieCameraFragment.class,"capture image dialog share");
                File savedFile=saveImageToFile(capturedBitmap);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                FileIntents.putFileExtra(
                        shareIntent,
                        getContext(),
                        Intent.EXTRA_STREAM,
                        savedFile,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                requireContext().startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share_export)));
            }

            @Override
            public void onSave() {
                File result=saveImageToFile(capturedBitmap);

                // Handled on the main thread because it shows messages and navigates: success
                // leaves the screen, failure stays on it.
                mainHandler.post(()->handleSaveResult(result));
            }

            @Override
            public void onSaveAndUpload() {
                AppLogger.info(SelfieCameraFragment.class,"capture image dialog upload");
                saveImageToFile(capturedBitmap);

                if(uploadUrl!=null){
                    uploadImage(plainBitmap,uploadUrl);
                }
            }

            @Override
            public void onCancelled() {
                AppLogger.info(SelfieCameraFragment.class,"capture image dialog cancel");
            }

            private void handleSaveResult(File newFile){
                if(newFile!=null){
                    showMessage(R.string.picture_saved);
                    listener.navigateBack();
                }else{
                    showMessage(R.string.picture_save_failed);
                }
            }
        });

        dialog.show(requireActivity().getSupportFragmentManager(),"capture_image_dialog");
    }

    /**
     * Scales the bitmap so its shorter side becomes 1000 px, crops a centered 1000 by 1000 square
     * and POSTs it as image/jpeg with 15 second timeouts and no retry. The call blocks, and UI
     * feedback is posted through mainHandler. Only HTTP 200 counts as success and closes the
     * screen; other codes appear in the failure message, and exceptions show a generic failure.
     */
    private void uploadImage(Bitmap bitmap,String uploadUrl){
        mainHandler.post(this::hideLoading);

        AppLogger.info(SelfieCameraFragment.class,"upload file");
        int targetSize=1000;
        float scaleWidth = ((float) targetSize) / bitmap.getWidth();
        float scaleHeight = ((float) targetSize) / bitmap.getHeight();

        // Example: 3000 by 4000 gives scales 0.333 and 0.25; the larger, 0.333, makes it 1000 by
        // 1333, so the shorter side hits the target and the other overflows.
        float scale=Math.max(scaleWidth,scaleHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap scaledBitmap=Bitmap.createBitmap(bitmap,0,0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,true);

        // center crop to a square of targetSize
        Bitmap finalBitmap;
        // Results wider than the target are cropped sideways; otherwise the crop moves down. For
        // 1000 by 1333 the square starts at y = round(333 * 0.5) = 167.
        if(scaledBitmap.getWidth()>targetSize){
            finalBitmap=Bitmap.createBitmap(
                    scaledBitmap,
                    Math.round((scaledBitmap.getWidth()-targetSize)*0.5f),
                    0,
                    targetSize,
                    targetSize,null,false);
        }else{
            finalBitmap=Bitmap.createBitmap(
                    scaledBitmap,
                    0,
                    Math.round((scaledBitmap.getHeight()-targetSize)*0.5f),
                    targetSize,
                    targetSize,null,false);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();

        // An empty encoding stops before any network call.
        if(byteArray.length == 0){
                AppLogger.error(SelfieCameraFragment.class,"upload failed - compressed image data empty");
                showMessage(R.string.upload_failed);
                return;
        }

        OkHttpClient httpClient=new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15,TimeUnit.SECONDS)
                .writeTimeout(15,TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        RequestBody body= RequestBody.create(MediaType.parse("image/jpeg"),byteArray);

        Request request =new Request.Builder()
                .url(uploadUrl)
                .post(body)
                .build();

        try{
            Response response=httpClient.newCall(request).execute();
            ResponseBody responseBody=response.body();
            String responseBodyText=responseBody!=null ? responseBody.string():null;

            AppLogger.info(SelfieCameraFragment.class,"response code "+response.code());
            if(responseBodyText!=null){
                AppLogger.info(SelfieCameraFragment.class,"response body "+responseBodyText);
            }
            if(response.code()==200){
                showMessage(R.string.upload_successful);
                mainHandler.post(this::closeSelf);
            }else{
                showMessage(R.string.upload_failed_code,response.code());
            }
        }catch (Exception e){
            AppLogger.logNetworkError(getClass(),"picture upload failed",e);
            showMessage(R.string.upload_failed);
        }
    }

    private void hideLoading(){
        requestDefaultShow();
    }

    private void closeSelf(){
        listener.navigateBack();
    }

    /**
     * Shows a short toast on the main thread from any thread; args fill the string resource's
     * placeholders, such as the response code in an upload failure.
     */
    private void showMessage(int resId,Object... args){
        mainHandler.post(()->showToast(resId,args));
    }

    private void showToast(int resId,Object[] args){
        dismissRequest();
        Toast.makeText(
                SymeVexCFApp.getInstance().getApplicationContext(),
                SymeVexCFApp.getInstance().getString(resId,args),
                Toast.LENGTH_SHORT).show();
    }
}
