/*
 * Robolectric tests that start MainActivity from its launcher intent, act on it as a user would,
 * and read back what it shows: view visibility, toasts, window flags, background colour, system
 * brightness and a saved PNG. Each test calls launch() first, because every helper reads the
 * activity field it sets. Write-settings access is set through the AppOpsManager shadow, before
 * launch where the test needs it refused. Activity results are fed back with receiveResult, and
 * the ad callbacks are seen through the log tags "tag2" and "TAG".
 */
package com.norrovan.tracingimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used for the launch intent lookup, the app-op key and the expected settings URI, so it must
     * match the package the tests run under.
     */
    private static final String PACKAGE = "com.norrovan.tracingimages";
    /**
     * The list is used only where all eight share one visibility: hidden at launch, after a
     * cancelled pick and under the lock, shown after unlock; after a pick the arrows stay hidden,
     * so that test names views one by one.
     */
    private static final int[] CONTROLS = {R.id.save, R.id.rotatebtn, R.id.leftrot, R.id.rightrot,
            R.id.sizebtn, R.id.seekBar, R.id.Brightness, R.id.volup};
    /**
     * Window flags are masked with this so other flags cannot affect the check: locked gives flags
     * & LOCK_FLAGS == LOCK_FLAGS, unlocked gives 0.
     */
    private static final int LOCK_FLAGS = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private MainActivity activity;

    /** Starts the app as the launcher does, through the manifest's launcher entry. */
    private void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(PACKAGE);
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and views have sizes that touchBar and the save test rely on.
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void setWriteSettings(int mode) {
        // In the tests below, MODE_ERRORED stands for refused access and MODE_ALLOWED for granted
        // access.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PACKAGE, mode);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void assertVisibility(int visibility, int... ids) {
        // The resource name is the failure message, so a failing check names the view, e.g.
        // "com.norrovan.tracingimages:id/save".
        for (int id : ids) assertEquals(activity.getResources().getResourceName(id), visibility, view(id).getVisibility());
    }

    private ShadowActivity.IntentForResult clickGallery() {
        view(R.id.gallery).performClick();
        // Takes the oldest recorded start-for-result off the shadow's list, so a later call
        // returns a later start.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Picks a 30x20 red picture from the gallery, as the system hands it back. */
    private void pickImage() throws Exception {
        // Uri.fromFile gives a file: URI, which ContentResolver opens as a plain file, so the
        // activity can decode the picture without a media provider.
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 30-pixel width is what pickedImageShowsWithItsControls reads back to prove this
            // picture was loaded.
            Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult finds the request code from the started intent, so the result reaches
        // onActivityResult as the pick request.
        shadowOf(activity).receiveResult(clickGallery().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private boolean shows(int viewId, int drawableId) {
        // Compared by pixels with sameAs, since each getDrawable call builds its own drawable
        // object; a non-bitmap drawable would throw ClassCastException here.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(viewId)).getDrawable()).getBitmap();
        return shown.sameAs(((BitmapDrawable) activity.getDrawable(drawableId)).getBitmap());
    }

    /** A touch on the bar at its start or end, let go there. */
    private void touchBar(boolean end) {
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // The right end drives the bar to its maximum and 0 to its minimum; the width is only
        // non-zero because setup() laid the views out.
        float x = end ? bar.getWidth() : 0;
        // A full press and release, ten milliseconds apart at the same point, makes the bar start
        // and stop tracking a touch, not only change progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private int brightness() {
        // The default of -1 lies outside 0..255, so an unset value cannot pass for a real
        // brightness.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    private int background() {
        return ((ColorDrawable) view(R.id.constraintLayout).getBackground()).getColor();
    }

    @Test
    public void launchShowsInstructionsOnBlackWithControlsHiddenAndLoadsAnAd() {
        launch();
        assertVisibility(View.VISIBLE, R.id.instr);
        assertVisibility(View.INVISIBLE, CONTROLS);
        assertVisibility(View.INVISIBLE, R.id.gallery, R.id.textView3, R.id.proceed);
        assertEquals(Color.BLACK, background());
        // AdManagerInterstitialAd.load hands back an ad at once, so this entry exists as soon as
        // launch returns; with no entry get(0) throws.
        assertEquals("onAdLoaded", ShadowLog.getLogsForTag("tag2").get(0).msg);
    }

    @Test
    public void withoutWriteSettingsLaunchAsksForItAndChecksAgainOnReturn() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // Storage is granted so that only write-settings access is missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), asked.intent.getData());
        // The same code 1000 as the storage request; the two are told apart by arriving in
        // onActivityResult or onRequestPermissionsResult.
        assertEquals(1000, asked.requestCode);
        assertVisibility(View.INVISIBLE, R.id.gallery);
        assertVisibility(View.VISIBLE, R.id.textView3, R.id.proceed);

        // Both returns carry RESULT_CANCELED, so the reaction follows the app-op state at return:
        // refused gives the toast, allowed gives none and the bar then sets 255.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission Not granted", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        touchBar(true);
        assertEquals(255, brightness());
    }

    @Test
    public void proceedClosesAndStartsTheActivityAgain() {
        launch();
        view(R.id.proceed).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storagePermissionIsAskedForAndItsAnswerActedOn() {
        launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

        // An empty answer, as the system sends when a request is interrupted, leaves the activity
        // running.
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("You can save ur progress now", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The answers go to one activity in order: granted keeps it running, denied then finishes
        // it.
        activity.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permisson not granted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTheInstructionsShowsTheGalleryButton() {
        launch();
        view(R.id.instr).performClick();
        assertVisibility(View.INVISIBLE, R.id.instr);
        assertVisibility(View.VISIBLE, R.id.gallery);
    }

    @Test
    public void galleryPicksAnImageFromTheMediaStore() {
        launch();
        ShadowActivity.IntentForResult pick = clickGallery();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(3, pick.requestCode);
    }

    @Test
    public void pickedImageShowsWithItsControls() throws Exception {
        launch();
        // A cancelled pick changes nothing; controls appear only after RESULT_OK with data.
        shadowOf(activity).receiveResult(clickGallery().intent, Activity.RESULT_CANCELED, null);
        assertVisibility(View.INVISIBLE, CONTROLS);

        pickImage();
        assertEquals(30, ((ImageView) view(R.id.photo_view)).getDrawable().getIntrinsicWidth());
        // The arrows stay hidden until the rotate button is pressed.
        assertVisibility(View.VISIBLE, R.id.save, R.id.rotatebtn, R.id.sizebtn, R.id.seekBar, R.id.Brightness, R.id.volup);
        assertVisibility(View.INVISIBLE, R.id.instr, R.id.gallery, R.id.leftrot, R.id.rightrot);
    }

    @Test
    public void rotateButtonTogglesTheArrows() throws Exception {
        launch();
        pickImage();
        view(R.id.rotatebtn).performClick();
        assertVisibility(View.VISIBLE, R.id.leftrot, R.id.rightrot);
        assertTrue(shows(R.id.rotatebtn, R.drawable.rotsub));

        // A second press turns the toggle back, arrows and icon both.
        view(R.id.rotatebtn).performClick();
        assertVisibility(View.INVISIBLE, R.id.leftrot, R.id.rightrot);
        assertTrue(shows(R.id.rotatebtn, R.drawable.rotbtn));
    }

    @Test
    public void arrowsTurnThePictureAndTurnsAddUp() throws Exception {
        launch();
        pickImage();
        // Each arrow turns by 90 degrees on top of the present turn: right, right gives
        // 0+90+90=180, then left gives 180-90=90.
        view(R.id.rightrot).performClick();
        view(R.id.rightrot).performClick();
        assertEquals(180f, view(R.id.photo_view).getRotation(), 0);
        view(R.id.leftrot).performClick();
        assertEquals(90f, view(R.id.photo_view).getRotation(), 0);
    }

    @Test
    public void sizeButtonSwitchesBetweenCropAndFit() throws Exception {
        launch();
        pickImage();
        view(R.id.sizebtn).performClick();
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) view(R.id.photo_view)).getScaleType());
        assertTrue(shows(R.id.sizebtn, R.drawable.sizebtn2));

        // Two presses return to FIT_CENTER, so the button alternates between the two scale types.
        view(R.id.sizebtn).performClick();
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) view(R.id.photo_view)).getScaleType());
        assertTrue(shows(R.id.sizebtn, R.drawable.sizebtn));
    }

    @Test
    public void brightnessBarSetsTheSystemBrightnessAndShowsTheAdOnce() {
        launch();
        touchBar(true);
        assertEquals(255, brightness());
        touchBar(false);
        assertEquals(0, brightness());
        // Two touches show the ad only once; show reports "The ad was shown." right away, so the
        // count is final here.
        assertEquals(1, ShadowLog.getLogsForTag("TAG").stream().filter(l -> l.msg.equals("The ad was shown.")).count());
    }

    @Test
    public void brightnessBarWithoutAccessOnlyWarns() {
        // Refused before launch, so launch also starts the settings request, which this test
        // leaves unread.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        int before = brightness();
        touchBar(true);
        assertEquals("Permission Not grnted", ShadowToast.getTextOfLatestToast());
        assertEquals(before, brightness());
    }

    @Test
    public void saveWritesTheWindowWithoutControlsToDownload() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        // Created before launch so the save can succeed; the next test leaves it out to hit the
        // failing path.
        download.mkdirs();
        launch();
        pickImage();
        view(R.id.save).performClick();

        assertEquals("Refresh: " + download + " to see the saved image!", ShadowToast.getTextOfLatestToast());
        File[] saved = download.listFiles();
        // Assumes the save is the only file in the folder.
        assertTrue(saved[0].getName().endsWith("s.png"));
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        View window = activity.getWindow().getDecorView();
        // A PNG the size of the decor view means the whole window was captured.
        assertEquals(window.getWidth(), png.getWidth());
        assertEquals(window.getHeight(), png.getHeight());
        int[] at = new int[2];
        view(R.id.save).getLocationInWindow(at);
        // getLocationInWindow gives window coordinates, which match the PNG's pixels; the save
        // button's centre must not show #1565C0, so the button was not drawn into the picture, and
        // the next line checks the controls came back.
        assertNotEquals(Color.parseColor("#1565C0"), png.getPixel(at[0] + view(R.id.save).getWidth() / 2, at[1] + view(R.id.save).getHeight() / 2));
        assertVisibility(View.VISIBLE, R.id.save, R.id.rotatebtn, R.id.seekBar, R.id.Brightness, R.id.volup);
    }

    @Test
    public void saveWithoutADownloadFolderShowsTheError() throws Exception {
        launch();
        pickImage();
        view(R.id.save).performClick();
        // The failed write's error message reaches the toast, and the save button is visible again
        // even on failure.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No such file or directory"));
        assertVisibility(View.VISIBLE, R.id.save);
    }

    @Test
    public void volumeUpLocksTheScreenAndAVolumeKeyPressUnlocksIt() {
        launch();
        // Locking takes the release of volume up; unlocking below takes the press of volume down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(LOCK_FLAGS, activity.getWindow().getAttributes().flags & LOCK_FLAGS);
        assertVisibility(View.INVISIBLE, CONTROLS);
        assertEquals(Color.TRANSPARENT, background());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, activity.getWindow().getAttributes().flags & LOCK_FLAGS);
        assertVisibility(View.VISIBLE, CONTROLS);
        assertEquals(Color.BLACK, background());
    }

    @Test
    public void backTwiceExits() {
        launch();
        // The second press comes right after the first and finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
