/*
 * Runs a one-screen tracing helper: the user picks a picture from the gallery and shows it in a
 * zoomable view. The picture can be turned in 90-degree steps and switched between crop and fit.
 * The screen brightness can be set to off or full, and a screenshot can be saved as a PNG.
 * onCreate wires the instruction image, gallery button, brightness bar and save button, asks for
 * storage access and the write-settings grant, and starts loading an interstitial ad. The picked
 * image arrives in onActivityResult, which shows the editing controls and attaches their
 * listeners; volume keys lock and unlock the screen.
 */
package com.norrovan.tracingimages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Set true only when Settings.System.canWrite reports the grant, in getPermission or after the
     * settings screen returns; the seek bar listener compares it with its fromUser flag.
     */
    boolean success = false;
    float roll = 0;
 /**
  * Counter for the rotate menu: each rotate-button click adds one, and an even value shows the
  * left and right rotate buttons.
  */
 int rot =1;
 /**
  * Counter for the fit toggle: an even value means the next click crops to fill, an odd value
  * means it fits the whole image; it only grows.
  */
 int siz = 0;
 float scale = 0;
 int action = 0;
 ImageButton saveButton;

 /**
  * Time in milliseconds of the last back press, which the next press compares against to require
  * two presses within two seconds.
  */
 private long pressedTime;

    /**
     * Null until an ad loads, and null again once that ad has been shown or a load fails, so each
     * loaded ad is shown at most once.
     */
    private AdManagerInterstitialAd mAdManagerInterstitialAd;

    SeekBar seekBar;

    @Override
    protected void onCreate (Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        /* Admob AD */

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {


            }
        });
        // Loading starts at once, so an early brightness change may find no ad ready;
        // showInterstitial then only logs.
        loadAd();

        /* Instuction Initialization */
        ImageView instr = findViewById(R.id.instr);
        // Tapping the instruction image dismisses it and shows the gallery button in its place.
        instr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instr.setVisibility(View.INVISIBLE);
                findViewById(R.id.gallery).setVisibility(View.VISIBLE);

            }
        });

        // The permission notice, the proceed button and all editing controls start hidden;
        // onActivityResult shows the editing set after a pick, and getPermission shows the notice
        // when the grant is missing.
        findViewById(R.id.textView3).setVisibility(View.INVISIBLE);
        Button proceedbtn = findViewById(R.id.proceed);
        proceedbtn.setVisibility(View.INVISIBLE);
        // Restarting with the same intent reruns onCreate, so getPermission checks the
        // write-settings grant again after the user comes back from the settings screen.
        proceedbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    /* finish(); aims at closing current activity
                    startActivity(getIntent() starts the activity again*/
                    finish();
                    startActivity(getIntent());
            }
        });

        findViewById(R.id.leftrot).setVisibility(View.INVISIBLE);
        findViewById(R.id.rightrot).setVisibility(View.INVISIBLE);
        findViewById(R.id.save).setVisibility(View.INVISIBLE);
        findViewById(R.id.rotatebtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.seekBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.Brightness).setVisibility(View.INVISIBLE);
        findViewById(R.id.volup).setVisibility(View.INVISIBLE);
        findViewById(R.id.sizebtn).setVisibility(View.INVISIBLE);

        // Must come after the hiding above, because on a missing grant it shows the notice and
        // proceed button, which those lines would otherwise hide again.
        getPermission();

        seekBar=findViewById(R.id.seekBar);
         // With a maximum of 1 the bar has only two positions, 0 and 1, which setBrightness turns
         // into the lowest and the highest brightness.
         seekBar.setMax(1);
         seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int i, boolean b) {
                // Acts only when fromUser equals success: with the grant, user drags change the
                // brightness and show any ready ad; without it, user drags are ignored here.
                if(b==success) {
                    showInterstitial();
                    setBrightness(i);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // Releasing the thumb without the grant only shows a toast; the brightness stays
                // as it was.
                if(!success)
                    Toast.makeText(MainActivity.this,"Permission Not grnted", Toast.LENGTH_SHORT).show();
            }
        });


        /*function of gallery open button*/

        Button btn = findViewById(R.id.gallery);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 3 marks the gallery pick, though onActivityResult takes the image
                // by result code and data alone.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,3);
            }
        });
        // On Android 6 and later storage access is asked for at run time with code 1000; the
        // answer arrives in onRequestPermissionsResult, where a denial closes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1000);}
        }

        /*setting up screenshot button*/
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v){

                // Controls are hidden before the capture and shown again after it, because the
                // screenshot copies what the window draws.
                findViewById(R.id.Brightness).setVisibility(View.INVISIBLE);
                findViewById(R.id.seekBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.rotatebtn).setVisibility(View.INVISIBLE);
                findViewById(R.id.volup).setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);
                // Math.random gives a value in [0, 1), so a draw of 0.25 names the file
                // "0.25s.png".
                String imgname =  Math.random() + "s.png";
                Bitmap now = getScreenshot(getWindow().getDecorView().findViewById(android.R.id.content));

                    store(now,imgname);
                findViewById(R.id.Brightness).setVisibility(View.VISIBLE);
                findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
                findViewById(R.id.rotatebtn).setVisibility(View.VISIBLE);
                findViewById(R.id.volup).setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

        }
        });
    }

    /**
     * The first press records the time and shows a hint; a second press within 2000 ms exits.
     * Example: a press at 10000 sets pressedTime, so a press at 11500 finds 12000 > 11500 and
     * exits, while one at 12500 shows the hint again and restarts the window.
     */
    public void onBackPressed() {
        if (pressedTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
        } else {
            Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
        pressedTime = System.currentTimeMillis();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1000:
                // Request code 1000 is also used for the write-settings screen. That result comes
                // back through onActivityResult instead, so the two never meet here. Denying
                // storage closes the activity; a cancelled request has no results and changes nothing.
                if (grantResults.length == 0) break;
                // Only one permission is requested, so the first entry holds its answer.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this,"You can save ur progress now", Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(this,"Permisson not granted", Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    //create bitmap screenshot
    public static Bitmap getScreenshot(View v)
    {
        // The root view spans the whole window, so the bitmap holds everything on screen, not just
        // v.
        View rootview = v.getRootView();
        rootview.setDrawingCacheEnabled(true);
        // The bitmap is built while the drawing cache is on; turning caching off right after drops
        // the cache again.
        Bitmap b = Bitmap.createBitmap(rootview.getDrawingCache());
        rootview.setDrawingCacheEnabled(false);
        return b;

    }


    //save bitmap to storage
    public void store(Bitmap bmp, String  filename){

        // The file goes into the Download folder under the external storage root, and the toast
        // names this path so the user knows where to look.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/Download";

        File dir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if(!dir.exists()){
            dir.mkdirs();
        }
        File file = new File(path, filename);
        // try-with-resources closes the stream even when writing throws; any failure ends in the
        // catch, which logs it and shows the exception message as a toast.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 85 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG,85, fos);
            fos.flush();
            fos.close();
            Toast.makeText(this, "Refresh: "+path+" to see the saved image!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("This",e.getMessage(), e);
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Loads one interstitial asynchronously and keeps it in the field. In this class only onCreate
     * calls it, so after a loaded ad is shown no other ad loads until the activity is created
     * again.
     */
    public void loadAd(){
        /* ADMOB ADVERTISEMENT */
        AdManagerInterstitialAd.load(this,"YOUR_AD_UNIT_ID", new AdManagerAdRequest.Builder().build(),
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        // The mAdManagerInterstitialAd reference will be null until
                        // an ad is loaded.
                        mAdManagerInterstitialAd = interstitialAd;
                        Log.i("tag2", "onAdLoaded");
                        // The callback is attached to each loaded ad; clearing the field when the
                        // ad shows stops showInterstitial from showing it again.
                        mAdManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mAdManagerInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("tag3", loadAdError.getMessage());
                        // A failed load leaves the field null, so later brightness changes only
                        // log that no ad is ready.
                        mAdManagerInterstitialAd = null;
                    }
                });
    }


    /**
     * Called on every brightness change the seek bar listener accepts; with the field cleared on
     * show, each loaded ad appears once.
     */
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }


    /**
     * The bar gives only 0 or 1: 0 stays 0 and 1 becomes 255, the top of the system brightness
     * scale; any other value would pass unchanged.
     */
    private void setBrightness(int b){
        if(b==0) b=0;
        else if(b==1) b=255;
        Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, b);
    }

    /**
     * From Android 6 on, writing system settings needs a grant given on a system screen. If it is
     * held, success becomes true; otherwise that screen opens with code 1000, and the notice and
     * proceed button replace the gallery button. Below Android 6 nothing happens and success stays
     * false.
     */
    private void getPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getApplicationContext())) {
                success = true;
            } else {
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(i, 1000);

                findViewById(R.id.gallery).setVisibility(View.INVISIBLE);
                findViewById(R.id.textView3).setVisibility(View.VISIBLE);
                findViewById(R.id.proceed).setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * This local action shadows the field. Releasing volume up hides every control, clears the
     * background and sets FLAG_NOT_TOUCHABLE and FLAG_KEEP_SCREEN_ON.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Only the two volume keys are handled here; every other key goes straight to the default
        // dispatch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (KeyEvent.ACTION_UP == action){
                    // With the flag as its own mask, setFlags changes only that bit and leaves other
                    // window flags as they are.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // Keeps the display awake while the view is locked for tracing.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    findViewById(R.id.Brightness).setVisibility(View.INVISIBLE);
                    findViewById(R.id.seekBar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.rotatebtn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.volup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sizebtn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.leftrot).setVisibility(View.INVISIBLE);
                    findViewById(R.id.rightrot).setVisibility(View.INVISIBLE);
                    findViewById(R.id.save).setVisibility(View.INVISIBLE);
                    ConstraintLayout background = findViewById(R.id.constraintLayout);
                    background.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        // Runs for both volume keys: the press-down of either one clears both window flags, shows
        // every control including the rotate-direction buttons, and paints the background black.
        // Since touches are blocked while locked, a volume key is the way back. A volume-up press
        // restores on its down event and locks again on its up event.
        if(action == KeyEvent.ACTION_DOWN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            findViewById(R.id.Brightness).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
            findViewById(R.id.rotatebtn).setVisibility(View.VISIBLE);
            findViewById(R.id.volup).setVisibility(View.VISIBLE);
            findViewById(R.id.sizebtn).setVisibility(View.VISIBLE);
            findViewById(R.id.leftrot).setVisibility(View.VISIBLE);
            findViewById(R.id.rightrot).setVisibility(View.VISIBLE);
            findViewById(R.id.save).setVisibility(View.VISIBLE);
            ConstraintLayout background = findViewById(R.id.constraintLayout);
            background.setBackgroundColor(Color.BLACK);

        }
        // The volume keys are passed on to the default dispatch as well, after this handling.
        return super.dispatchKeyEvent(event);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 here is the write-settings screen; the grant is read again with canWrite
        // rather than from resultCode.
        if (requestCode == 1000)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (Settings.System.canWrite(getApplicationContext()))
                    success = true;
                else
                    Toast.makeText(this,"Permission Not granted", Toast.LENGTH_SHORT).show();
            }
        }

        // Tests only the result code and the data, not the request code; for the gallery pick, the
        // data carries the chosen image's URI.
        if (resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();

            // After a pick, the gallery button and instruction image go away and the editing
            // controls appear; the rotate-direction buttons stay hidden until the rotate button
            // opens them.
            findViewById(R.id.gallery).setVisibility(View.INVISIBLE);
            findViewById(R.id.instr).setVisibility(View.INVISIBLE);
            findViewById(R.id.save).setVisibility(View.VISIBLE);
            findViewById(R.id.rotatebtn).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
            findViewById(R.id.Brightness).setVisibility(View.VISIBLE);
            findViewById(R.id.volup).setVisibility(View.VISIBLE);
            findViewById(R.id.sizebtn).setVisibility(View.VISIBLE);
            PhotoView photoView = findViewById(R.id.photo_view);
            photoView.setImageURI(selectedImage);

            // The listeners set on each pick replace earlier ones, while rot and siz are fields,
            // so the toggle states carry over to the next image.
            ImageButton rotate_btn = findViewById(R.id.rotatebtn);
            ImageButton leftrot = findViewById(R.id.leftrot);
            ImageButton rightrot = findViewById(R.id.rightrot);

            rotate_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.volup).setVisibility(View.VISIBLE);
                    // rot starts at 1, so the first click gives 2 (even) and opens the left and
                    // right buttons, and the second gives 3 and hides them.
                    rot=rot+1;
                    if (rot%2==0) {
                        rotate_btn.setImageResource(R.drawable.rotsub);

                            findViewById(R.id.leftrot).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightrot).setVisibility(View.VISIBLE);

                    } else {
                        rotate_btn.setImageResource(R.drawable.rotbtn);
                        findViewById(R.id.leftrot).setVisibility(View.INVISIBLE);
                        findViewById(R.id.rightrot).setVisibility(View.INVISIBLE);
                    }
                }
            });


            rightrot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setRotationBy turns the whole view and adds to its current angle, so two
                    // right clicks give 180 degrees and one left click undoes one right click.
                    photoView.setRotationBy(90);
                }
            });
            leftrot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoView.setRotationBy(-90);
                }
            });
            ImageButton sizebtn = findViewById(R.id.sizebtn);
            sizebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // siz starts at 0: the first click crops to fill (siz becomes 1), the second
                    // fits the whole image (siz becomes 2), and so on in turn.
                    if(siz%2 == 0) {
                        sizebtn.setImageResource(R.drawable.sizebtn2);
                        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        siz=siz+1;
                    }
                    else {
                        sizebtn.setImageResource(R.drawable.sizebtn);
                        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        siz=siz+1;
                    }
                }
            });


        }
    }
}
