/*
 * Uploads a project's images from a background WorkManager worker, one image at a time, resuming
 * from a count saved in the "upload" SharedPreferences. For each image, doWork gets the bytes in
 * one of three ways: decoded base64, the original file, or a downscaled JPEG. It then asks the
 * backend for an upload URL, PUTs the bytes to that URL and confirms the upload with a POST. The
 * saved count and a progress broadcast advance only after the confirm succeeds. A user cancel
 * broadcast and onStopped set volatile flags that the loop checks before each PUT. Failures are
 * broadcast to the plugin and turned into failure or retry. showProgressNotification must run
 * before any other notification or progress method, because it builds the shared
 * notificationBuilder they all use.
 */
package at.zenbetec.designer.plugin.upload;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.exif.ImageMetaDataLoader;
import app.media.ImageMetadata;
import app.upload.AuthInterceptor;
import app.upload.ErrorExtra;
import upload.ExifRotation;
import app.upload.ForegroundChecker;
import app.upload.ProgressExtra;
import model.ErrorCode;
import app.upload.model.FileNotExistingExceptionData;
import app.upload.model.FileTooLargeExceptionData;
import app.upload.model.HttpExceptionData;
import model.ImageContent;
import app.upload.model.ImageToUpload;
import app.upload.model.InternalExceptionData;
import app.upload.model.JsObjectConvertible;
import app.upload.model.PluginCallType;
import model.TranslationKey;
import app.upload.model.TranslationPair;
import app.upload.model.UploadData;
import app.upload.model.UploadParamsParser;
import app.upload.model.Cookie;

import at.zenbetec.designer.R;
import at.zenbetec.designer.plugin.deviceinfo.DeviceInfo;

import com.getcapacitor.JSObject;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadWorker extends Worker {
    private static final String LOG_TAG = UploadWorker.class.getSimpleName();

    /**
     * Used for the upload URL request, the PUT and the confirm POST, each with 60 second read and
     * write timeouts and the AuthInterceptor applied.
     */
    private final OkHttpClient httpClient;
    private final WorkerParameters workerParameters;
    private final NotificationManager notificationManager;

    /**
     * Null until showProgressNotification builds it in doWork. showNotification,
     * updateProgressText and sendProgress dereference it without checks, so they only work after
     * that call.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Read only by checkHeicAsync, to get an image's MIME type.
     */
    private final ImageMetaDataLoader mimeTypeChecker;
    /**
     * Volatile because onStopped and CancelReceiver set these flags from other threads while the
     * loop in doWork reads them on the worker thread.
     */
    private volatile boolean stopped = false;
    private volatile boolean cancelled = false;
    /**
     * Replaced by a new receiver on each registerCancelReceiver call; unregisterCancelReceiver
     * removes whichever one is current.
     */
    private BroadcastReceiver cancelReceiver;

    /**
     * Only builds the HTTP client and the metadata loader; notification state is set up later, in
     * doWork.
     */
    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        super(context, workerParams);
        this.notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        this.httpClient =
                new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .addInterceptor(new AuthInterceptor())
                        .build();
        this.workerParameters = workerParams;
        this.mimeTypeChecker = new ImageMetaDataLoader(context);

    }

    @Override
    public void onStopped() {
        super.onStopped();
        // This only sets the flag. doWork() checks it before each upload and again at the end, where it
        // returns Result.retry() and keeps the saved progress.
        stopped = true;

    }

    /**
     * Runs the whole upload on the worker thread. Images are handled in list order. Any error ends
     * the run, with failure for file, size, auth and parse problems, and with retry (or failure
     * after enough attempts) for connection problems.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // register receiver for the user's cancel broadcast
        registerCancelReceiver();

        // Goes into the path of the upload URL request made by fetchUploadUrl.
        String projectId = workerParameters.getInputData().getString("projectId");
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("upload", Context.MODE_PRIVATE);
        // "status" counts how many list entries have already been confirmed. The loop starts at
        // that index, so a retried run skips them; it is 0 for a fresh upload.
        int alreadyUploadedImages = preferences.getInt("status", 0);
        String uploadDataJson = preferences.getString("resources", "");

        Log.d(LOG_TAG, "starting worker for project " + projectId + " with image " + alreadyUploadedImages);

        try {
            // A JSONException here jumps to the outer catch, before any notification exists.
            UploadData uploadData = UploadParamsParser.parse(new JSObject(uploadDataJson));

            // show a notification with loading bar so the users can see the progress
            showProgressNotification(uploadData, alreadyUploadedImages);
            // Sends progress right away, so listeners see the resumed count before the first new
            // upload.
            sendProgress(alreadyUploadedImages, uploadData);

            int totalImages = uploadData.getImagesToUpload().size();
            for (int i = alreadyUploadedImages; i < totalImages; i++) {
                ImageToUpload image = uploadData.getImagesToUpload().get(i);
                Log.d(LOG_TAG, "Upload" + i);
                boolean alreadyUploaded = false;
                int statusCode = -1;

                try {
                    boolean directlyUpload = image.getOriginalPath() == null; // images without an original path carry their content as base64 data

                    // loadImage returns null only when the original file can't be read, either
                    // directly or as the fallback after a failed downscale. The base64 branch
                    // always yields content.
                    ImageContent content = loadImage(image, directlyUpload);
                    if (content == null) {
                        sendError("encountered error while fetching image content for " + image.getId(), ErrorCode.FILE_NOT_EXISTING, new FileNotExistingExceptionData(image.getOriginalPath()));
                        showErrorNotification(uploadData);
                        return ListenableWorker.Result.failure();
                    } else if (content.getContent().length > (50 << 20)) {
                        throw new FileTooLargeException();
                    }

                    // fetch the url the image is uploaded to
                    String uploadUrl = fetchUploadUrl(projectId, uploadData.getBackendUrl(), image, content, uploadData.getCookie(), uploadData.getTenantAndLocale());

                    // Checked after the URL request, so a stop or cancel while the image was
                    // loading ends the loop before the PUT. The code after the loop then decides
                    // between retry and success.
                    if (!stopped && !cancelled) {
                        // upload the file to the received url
                        MediaType mediaType = MediaType.parse(image.getMimeType());
                        // No cookie is passed, so this PUT carries no X-Authentication header. The
                        // Content-Type header is set to the image's MIME type.
                        Request upload =
                                applyHeaders(new Request.Builder()
                                        .url(uploadUrl), null, uploadData.getTenantAndLocale(), image.getMimeType())
                                        .put(RequestBody.create(mediaType, content.getContent()))
                                        .build();
                        // The response is closed right away; only its status code is kept.
                        try (Response response = httpClient.newCall(upload).execute()) {
                            statusCode = response.code();
                        }
                    } else {
                        break;
                    }

                } catch (FileAlreadyUploadedException e) {
                    Log.e(LOG_TAG, "file was already uploaded, skip upload", e);
                    alreadyUploaded = true;
                } catch (FileTooLargeException e) {
                    String message = "Image " + image.getId() + " is larger than 50MB and cannot be uploaded";
                    sendError(message, ErrorCode.FILE_TOO_LARGE_ERROR, new FileTooLargeExceptionData(message));
                    showErrorNotification(uploadData);
                    return ListenableWorker.Result.failure();
                } catch (UnauthenticatedException e) {
                    Log.e(LOG_TAG, "authentication error while loading the Upload URL", e);
                    sendError("authentication error while loading the Upload URL", ErrorCode.AUTHENTICATION_ERROR, new HttpExceptionData(PluginCallType.GET_UPLOAD_URL, "Unable to authenticate"));
                    showAuthErrorNotification(uploadData);
                    return ListenableWorker.Result.failure();
                } catch (FetchUploadUrlException e) {
                    String message = "encountered error while requesting uploadUrl for " + image.getId() + ": " + e.getMessage();
                    Log.e(LOG_TAG, message, e);
                    return handleConnectionError(uploadData, message, new HttpExceptionData(PluginCallType.GET_UPLOAD_URL, "Connection error " + e.getMessage()));
                } catch (IOException e) {
                    String message = "encountered error while uploading file for " + image.getId() + ": " + e.getMessage();
                    Log.e(LOG_TAG, message);
                    return handleConnectionError(uploadData, message, new HttpExceptionData(PluginCallType.UPLOAD, "Connection error " + e.getMessage()));
                }

                // Only 200 counts as success for the PUT; a 401 fails at once, and any other code
                // goes through the retry limit.
                if (statusCode != 200 && !alreadyUploaded) {
                    if (statusCode == 401) {
                        Log.e(LOG_TAG, "authentication error while loading the Upload URL");
                        sendError("authentication error while loading the Upload URL", ErrorCode.AUTHENTICATION_ERROR, new HttpExceptionData(PluginCallType.UPLOAD, "Unable to authenticate"));
                        showAuthErrorNotification(uploadData);
                        return ListenableWorker.Result.failure();
                    }

                    String message = "encountered error while uploading file for " + image.getId() + ": " + statusCode;
                    Log.e(LOG_TAG, message);
                    return handleConnectionError(uploadData, message, new HttpExceptionData(PluginCallType.UPLOAD, "Connection error " + statusCode));
                }

                // Confirms both freshly uploaded images and ones the backend reported as already
                // uploaded.
                statusCode = confirmUpload(uploadData, image);
                if (statusCode != 200) {
                    if (statusCode == 401) {
                        Log.e(LOG_TAG, "authentication error while loading the Upload URL");
                        sendError("authentication error while loading the Upload URL", ErrorCode.AUTHENTICATION_ERROR, new HttpExceptionData(PluginCallType.CONFIRM_UPLOAD, "Unable to authenticate"));
                        showAuthErrorNotification(uploadData);
                        return ListenableWorker.Result.failure();
                    }

                    String message = "encountered error while confirming upload for " + image.getId() + ": " + statusCode;
                    Log.e(LOG_TAG, message);
                    return handleConnectionError(uploadData, message, new HttpExceptionData(PluginCallType.CONFIRM_UPLOAD, "Connection error " + statusCode));
                }

                // The counter advances and is persisted once confirmUpload succeeded, so a retry
                // after a failed confirm starts again at this image. This happens both for an
                // uploaded image and for one reported as already uploaded.
                alreadyUploadedImages++;

                // store the progress and report it
                preferences
                        .edit()
                        .putInt("status", alreadyUploadedImages)
                        .apply();
                // Skipped after a cancel, because sendProgress would post notification 42 again,
                // which the cancel just removed.
                if (!cancelled) {
                    sendProgress(alreadyUploadedImages, uploadData);
                }
            }


            // show the success notification if the app isn't in the foreground
            unregisterCancelReceiver();
            boolean showNotification;
            // When the app is in the foreground, the progress notification is removed and no
            // finished notification is shown.
            if (ForegroundChecker.isAppInForeground(getApplicationContext())) {
                notificationManager.cancel(42);
                showNotification = false;
            } else if (!cancelled && !stopped) {
                showFinishedNotification(uploadData);
                showNotification = true;
                preferences
                        .edit()
                        .putBoolean("uploadFinishedNotificationShown", true)
                        .apply();
            } else {
                showNotification = false;
            }

            // A stopped run retries with the preferences kept, so the next run resumes from
            // "status". A cancelled run, or one that showed no notification, clears them and
            // reports success. Example: a cancel in the background gives showNotification false,
            // so the preferences are cleared.
            if (stopped) {
                return ListenableWorker.Result.retry();
            } else if (!showNotification) {
                preferences
                        .edit()
                        .clear()
                        .apply();
            }
            return ListenableWorker.Result.success();
        } catch (JSONException e) {
            String message = "encountered error while parsing json data for file upload";
            sendError(message, ErrorCode.INTERNAL_ERROR, new InternalExceptionData(e.getMessage()));
            return ListenableWorker.Result.failure();
        } finally {
            // Also unregisters after an error return; a second unregister has no effect.
            unregisterCancelReceiver();
        }


    }

    // After a connection error the work is retried; from the fifth attempt on, an error notification is shown,
    // an error is reported and the work fails.
    @NonNull
    private ListenableWorker.Result handleConnectionError(@NonNull UploadData uploadData, @NonNull String message, @NonNull HttpExceptionData exceptionData) {
        //  too many failures, stopping the job
        if (getRunAttemptCount() >= 5) {
            // getRunAttemptCount() is 0 on the first run. So runs with count 0 to 4 return retry,
            // and a run with count 5 or more fails.
            showErrorNotification(uploadData);
            sendError(message, ErrorCode.CONNECTION_ERROR, exceptionData);
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Adds the images of the project that are not in this upload list. Example: total 20, list of
     * 15, currentImage 3 gives 3 + (20 − 15) = 8.
     */
    private int computeProgress(int currentImage, UploadData upl) {
        return currentImage + (upl.getTotalNumberOfImages() - upl.getImagesToUpload().size());
    }

    /**
     * POSTs an empty body to backend/api/secure/project/resources/{id}/confirmUpload with the
     * target width and JPEG quality as query parameters. It returns the HTTP status code, or 0
     * when the call fails with IOException.
     */
    private int confirmUpload(UploadData uploadData, ImageToUpload image) {
        // confirm that the image has been uploaded
        HttpUrl confirmUploadUrl =
                HttpUrl.get(uploadData.getBackendUrl())
                        .newBuilder()
                        .addPathSegments("api/secure/project/resources")
                        .addPathSegment(image.getId())
                        .addPathSegment("confirmUpload")
                        .addQueryParameter("resolution", Objects.toString(image.getTargetSize().getWidth()))
                        .addQueryParameter("quality", Integer.toString(image.getJpgQuality()))
                        .build();
        // OkHttp header names are case-insensitive, so "x-requested-with" replaces the
        // X-Requested-With header set by applyHeaders with the same value.
        Request confirmUpload = applyHeaders(new Request.Builder().url(confirmUploadUrl), uploadData.getCookie(), uploadData.getTenantAndLocale(), null)
                .header("x-requested-with", "com.example.album.client")
                .post(RequestBody.create(null, new byte[0]))
                .build();
        // An I/O failure returns 0, which doWork() reports as "Connection error 0" through
        // handleConnectionError.
        try (Response result = httpClient.newCall(confirmUpload).execute()) {
            return result.code();
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not confirm upload, upload url was " + confirmUploadUrl, e);
            return 0;
        }
    }

    /**
     * "CLOUD" gets its own channel; every other purpose shares the "ImageUpload" channel.
     */
    private String channelIdFor(String purpose) {
        if (purpose.equals("CLOUD")) {
            return "CloudUpload";
        }
        return "ImageUpload";
    }

    /**
     * Base64 content is used as given. The original file is sent unchanged only when requested and
     * not HEIC. Everything else, including HEIC originals, is re-encoded by downscaleImage.
     */
    private ImageContent loadImage(ImageToUpload img, boolean directlyUpload) {
        if (directlyUpload) {
            // Only the PNG data URL prefix is removed before decoding. The reported size is the
            // original size, because the bytes are never decoded as an image.
            byte[] imgBytes = Base64.decode(img.getImageContent().replace("data:image/png;base64,", ""), Base64.NO_WRAP);
            return new ImageContent(img.getOriginalSize(), imgBytes);
        } else if (img.getUseOriginalImage() && !this.isHeic(img.getOriginalPath())) {
            Log.w(LOG_TAG, "Loading Original Image");
            return loadOriginalImage(img);
        } else {
            return downscaleImage(img);
        }
    }

    /**
     * Reads the whole file into memory and reports the original size. Returns null on any
     * IOException, including a file that can't be opened.
     */
    private ImageContent loadOriginalImage(ImageToUpload img) {
        byte[] content;
        try (InputStream in = openImageStream(img)) {
            content = ByteStreams.toByteArray(in);
        } catch (IOException e) {
            Log.e(LOG_TAG, "failed to fetch original image", e);
            // doWork() reports this null as FILE_NOT_EXISTING for the original path.
            return null;
        }
        return new ImageContent(img.getOriginalSize(), content);
    }

    /**
     * Opens its own stream, because ExifInterface consumes it and the decode in downscaleImage
     * needs a fresh one. Files without an orientation tag give ORIENTATION_UNDEFINED.
     */
    private int readExifOrientation(ImageToUpload img) throws IOException {
        try (InputStream in = openImageStream(img)) {
            ExifInterface exif = new ExifInterface(in);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        }
    }

    /**
     * Decodes the full bitmap, rotates it with the matrix for its EXIF orientation, scales it to
     * exactly the target width and height, and compresses it to JPEG at the image's quality. Any
     * exception falls back to the original bytes, including a NullPointerException when
     * decodeStream returns null for an undecodable file.
     */
    private ImageContent downscaleImage(ImageToUpload img) {
        try {
            int exifOrientation = readExifOrientation(img);
            Bitmap bitmap = null;
            Bitmap rotatedBitmap = null;
            Bitmap croppedBitmap = null;

            try (InputStream in = openImageStream(img)) {
                bitmap = BitmapFactory.decodeStream(in);
                rotatedBitmap =
                        Bitmap.createBitmap(
                                bitmap,
                                0,
                                0,
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                ExifRotation.getRotationMatrix(exifOrientation),
                                true);
                croppedBitmap =
                        Bitmap.createScaledBitmap(
                                rotatedBitmap,
                                img.getTargetSize().getWidth(),
                                img.getTargetSize().getHeight(),
                                true);

                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, img.getJpgQuality(), os);

                    // Bitmaps are freed as soon as the JPEG bytes exist. The finally block frees
                    // only those not yet recycled, which covers an exception partway through.
                    bitmap.recycle();
                    rotatedBitmap.recycle();
                    croppedBitmap.recycle();

                    byte[] content = os.toByteArray();
                    return new ImageContent(img.getTargetSize(), content);
                }

            } finally {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) rotatedBitmap.recycle();
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) croppedBitmap.recycle();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to downscale image", e);
            return loadOriginalImage(img);
        }
    }

    /**
     * Requests backend/api/secure/project/{projectId}/resource/{id}/uploadV2. The query carries
     * the byte count, the target width and the width and height of the content. For downscaled
     * images that size is the target size; for originals and base64 content it is the original
     * size.
     */
    private String fetchUploadUrl(String projectId, URI backendUrl, ImageToUpload img, ImageContent imgContent, Cookie cookie, String tenantAndLocale) throws FetchUploadUrlException, FileAlreadyUploadedException {
        try {
            HttpUrl getUploadUrlUrl =
                    HttpUrl.get(backendUrl)
                            .newBuilder()
                            .addPathSegments("api/secure/project")
                            .addPathSegment(projectId)
                            .addPathSegment("resource")
                            .addPathSegment(img.getId())
                            .addPathSegment("uploadV2")
                            .addQueryParameter("contentLength", Objects.toString(imgContent.getContent().length))
                            .addQueryParameter("resolution", Objects.toString(img.getTargetSize().getWidth()))
                            .addQueryParameter("imageHeight", Objects.toString(imgContent.getSize().getHeight()))
                            .addQueryParameter("imageWidth", Objects.toString(imgContent.getSize().getWidth()))
                            .build();
            Request request = applyHeaders(new Request.Builder().url(getUploadUrlUrl.toString()), cookie, tenantAndLocale, null).build();

            // On the 200 path, reading the body with string() consumes and closes the response.
            // The other paths close it explicitly.
            Response response = httpClient.newCall(request).execute();
            // Checked before the status code. Only a 400 can mean already uploaded; any other 400
            // then becomes a FetchUploadUrlException with code "400".
            if (isAlreadyUploaded(response)) {
                throw new FileAlreadyUploadedException();
            }
            if (response.code() == 200) {
                JSONObject result = new JSONObject(response.body().string());
                return result.getString("url");
            } else if (response.code() == 401) {
                response.close();
                // UnauthenticatedException is not caught by the catch below, so it reaches doWork()
                // unchanged.
                throw new UnauthenticatedException();
            } else {
                response.close();
                throw new FetchUploadUrlException(Integer.toString(response.code()));
            }
        } catch (JSONException | IOException e) {
            throw new FetchUploadUrlException(e.getMessage());
        }

    }

    /**
     * Consumes the body of a 400 response, so callers can't read it afterwards.
     */
    private boolean isAlreadyUploaded(Response response) throws JSONException, IOException {
        // a 400 response whose first global error has the code "projectResource.alreadyUploaded"
        // means that the file was already uploaded
        boolean alreadyUploaded = false;
        if (response.code() == 400) {
            String json = response.body().string();
            JSONObject result = new JSONObject(json);

            JSONArray globalErrorsArray = result.getJSONArray("globalErrors");
            // An empty globalErrors array throws JSONException here, which fetchUploadUrl turns
            // into FetchUploadUrlException.
            JSONObject firstError = ((JSONObject) globalErrorsArray.get(0));
            String errorCode = firstError.getString("code");
            alreadyUploaded = errorCode.equals("projectResource.alreadyUploaded");
        }
        return alreadyUploaded;
    }

    /**
     * header() replaces any earlier value with the same name. X-Authentication and Content-Type
     * are added only when their arguments are non-null; the platform, version and locale headers
     * are always set.
     */
    private Request.Builder applyHeaders(Request.Builder requestBuilder, @Nullable Cookie cookie, @Nullable String tenantAndLocale, @Nullable String mimeType) {
        if (cookie != null) {
            requestBuilder = requestBuilder.header("X-Authentication", cookie.getId());
        }
        if (mimeType != null) {
            requestBuilder = requestBuilder.header("Content-Type", mimeType);
        }
        return requestBuilder.header("X-Requested-With", "com.example.album.client")
                .header("X-Client-Version", DeviceInfo.Companion.formatVersionString(getApplicationContext()))
                .header("X-Platform-OS", "android")
                .header("X-Platform-OS-Version", DeviceInfo.Companion.getReleaseVersion())
                .header("X-Platform-Type", "mobile")
                .header("X-Locale", tenantAndLocale);
    }

    /**
     * Uses LocalBroadcastManager, so only "CANCEL_BY_USER" broadcasts sent inside this app process
     * reach the receiver.
     */
    private void registerCancelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CANCEL_BY_USER");
        cancelReceiver = new CancelReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(cancelReceiver, filter);
    }

    private void unregisterCancelReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(cancelReceiver);
    }

    /**
     * Turns notification 42 from an ongoing progress bar into a dismissible message. It replaces
     * the progress notification because both use the same id.
     */
    private void showNotification(String title, String text) {
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationManager.notify(42, notificationBuilder.build());
    }

    /**
     * Only changes the builder; the caller must post it with notify for the change to appear.
     */
    private void updateProgressText(UploadData uploadData, int currentImage) {
        notificationBuilder.setContentText(currentImage + "/" + uploadData.getTotalNumberOfImages());
        notificationBuilder.setProgress(uploadData.getTotalNumberOfImages(), currentImage, false);
    }

    /**
     * The plugin receives the details as a JSON string built from the given JsObjectConvertible.
     */
    public void sendError(String message, ErrorCode errorCode, JsObjectConvertible details) {
        Intent error = new Intent(FileUploadPlugin.RECEIVER_ACTION_ERROR);
        error.putExtra(ErrorExtra.ERROR_MESSAGE.toString(), message);
        error.putExtra(ErrorExtra.ERROR_CODE.toString(), errorCode.toString());
        error.putExtra(ErrorExtra.ERROR_DETAILS.toString(), details.toJsObject().toString());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(error);
    }

    /**
     * FINISHED_UPLOADING is true when the computed count reaches the total. Example: total 20 with
     * 5 images outside the list; after 15 confirms, 15 + 5 = 20 gives true.
     */
    public void sendProgress(int currentImage, UploadData uploadData) {
        int computed = computeProgress(currentImage, uploadData);
        updateProgressText(uploadData, computed);
        notificationManager.notify(42, notificationBuilder.build());
        Intent progress = new Intent(FileUploadPlugin.RECEIVER_ACTION_UPLOAD);
        progress.putExtra(ProgressExtra.CURRENT_IMAGE.toString(), computed);
        progress.putExtra(ProgressExtra.FINISHED_UPLOADING.toString(), computed == uploadData.getTotalNumberOfImages());
        progress.putExtra(ProgressExtra.TOTAL_NUMBER_OF_IMAGES.toString(), uploadData.getTotalNumberOfImages());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progress);
    }

    /**
     * Creates notificationBuilder, which every later notification call changes. All three
     * notification PendingIntents use request code 666 with FLAG_CANCEL_CURRENT, so the latest one
     * replaces any earlier one.
     */
    private void showProgressNotification(UploadData upl, int alreadyUploadedImages) {
        String title = findResourceValue(TranslationKey.UPLOAD_IN_PROGRESS, upl.getTranslations());
        String channelName = findResourceValue(TranslationKey.CHANNEL, upl.getTranslations());

        // The user has to be taken directly to the project when the user presses the notification
        Intent resumeToProject = getApplicationContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        resumeToProject.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resumeToProject.putExtra("resumeToProjectId", upl.getResumeToProjectId());
        resumeToProject.putExtra("purpose", upl.getPurpose());
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 666, resumeToProject, pendingFlags);

        String channelId = channelIdFor(upl.getPurpose());
        // The channel is created on every run; creating an existing channel again only updates its
        // name.
        createNotificationChannel(channelId, channelName);

        notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(title)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.upload_notification_icon)
                        .setContentIntent(pendingIntent);

        updateProgressText(upl, computeProgress(alreadyUploadedImages, upl));
        notificationManager.notify(42, notificationBuilder.build());
    }

    private void createNotificationChannel(String channelId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Linear search by enum name where the first match wins. A missing key gives an empty string,
     * so the notification shows empty text.
     */
    private String findResourceValue(TranslationKey translationKey, List<TranslationPair> translations) {
        for (TranslationPair pair : translations) {
            if (pair.getKey().equals(translationKey.name())) {
                return pair.getValue();
            }
        }
        return "";
    }

    /**
     * Clearing the content intent means tapping the error notification opens nothing.
     */
    private void showErrorNotification(UploadData uploadData) {
        // replace the progress with the error message
        String title = findResourceValue(TranslationKey.UPLOAD_ERROR_TITLE, uploadData.getTranslations());
        String text = findResourceValue(TranslationKey.UPLOAD_ERROR_BODY, uploadData.getTranslations());
        notificationBuilder.setContentIntent(null);
        showNotification(title, text);
    }

    /**
     * Unlike the progress intent, this one sets no activity flags and adds
     * "uploadFinishedSuccessfully" so the app can react to a finished upload.
     */
    private void showFinishedNotification(UploadData upl) {
        String title = findResourceValue(TranslationKey.UPLOAD_FINISHED_TITLE, upl.getTranslations());
        String text = findResourceValue(TranslationKey.UPLOAD_FINISHED_BODY, upl.getTranslations());

        // The user should be taken directly to the project when he presses the notification
        Intent resumeToProject = getApplicationContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        resumeToProject.putExtra("resumeToProjectId", upl.getResumeToProjectId());
        resumeToProject.putExtra("purpose", upl.getPurpose());
        resumeToProject.putExtra("uploadFinishedSuccessfully", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 666, resumeToProject, pendingFlags);

        notificationBuilder.setContentIntent(pendingIntent);
        showNotification(title, text);
    }

    /**
     * The tap opens the app with the UNAUTHENTICATED extra set, instead of the project extras.
     */
    private void showAuthErrorNotification(UploadData upl) {
        // replace the progress with the authentication error message
        String title = findResourceValue(TranslationKey.UPLOAD_AUTHENTICATION_ERROR_TITLE, upl.getTranslations());
        String text = findResourceValue(TranslationKey.UPLOAD_AUTHENTICATION_ERROR_BODY, upl.getTranslations());

        Intent showLogin = getApplicationContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        showLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showLogin.putExtra(ProgressExtra.UNAUTHENTICATED.toString(), true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 666, showLogin, pendingFlags);

        notificationBuilder.setContentIntent(pendingIntent);
        showNotification(title, text);
    }

    /**
     * An inner class, so it can remove notification 42 and set the worker's cancelled flag. The
     * loop sees the flag before the next PUT, and sendProgress stops posting progress.
     */
    public class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            notificationManager.cancel(42);
            cancelled = true;
        }
    }

    /**
     * Resolves to true only when metadata exists and its MIME type is "image/heic". Missing
     * metadata or a failed load resolves to false.
     */
    public CompletableFuture<Boolean> checkHeicAsync(@NonNull String path) {
        return mimeTypeChecker.loadImageInfoAsync(path)
                .thenApply(UploadWorker::isHeicMetadata)
                .exceptionally(UploadWorker::heicCheckFallback);
    }

    private static Boolean isHeicMetadata(@Nullable ImageMetadata metadata) {
        return metadata != null && "image/heic".equals(metadata.getMimeType());
    }

    private static Boolean heicCheckFallback(Throwable ex) {
        Log.e("ImageChecker", "Exception in processing MIME type check", ex);
        return false;
    }

    /**
     * Blocks the calling thread for up to 5 seconds. Interruption, failure and timeout all return
     * false, and an interrupt also restores the thread's interrupt flag.
     */
    public boolean isHeic(@NonNull String path) {
        try {
            return checkHeicAsync(path).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Log.e(LOG_TAG, "Thread was interrupted while waiting for completion");
        } catch (ExecutionException ex) {
            Log.e(LOG_TAG, "An exception occurred during execution");
        } catch (TimeoutException ex) {
            Log.e(LOG_TAG, "Checking whether image is HEIC took too long");
        }
        return false;
    }

    private InputStream openImageStream(ImageToUpload img) throws FileNotFoundException {
        // Each call opens a new stream that the caller must close. It throws FileNotFoundException
        // when the resolver can't open the URI.
        Uri uri = Uri.parse("file:///" + Uri.encode(img.getOriginalPath()));
        return getApplicationContext().getContentResolver().openInputStream(uri);
    }
}
