/*
 * Lets a logged-in user take a camera photo for the profile and shows a clip square that can be
 * dragged over it. initViews runs from both onCreate and onResume; it inflates the layout, places
 * the clip view near the screen centre, and wires the touch handler and capture button, using the
 * screen size that onCreate stores first. The capture button starts the camera, and
 * onActivityResult passes a successful result to doCapture, which shows the returned bitmap. Touch
 * events on the clip view are copied and replayed on the main handler, which moves the view by
 * changing its margins.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class UserProfileImageActivity extends Activity {

	private BackButton backButton;
	private ImageView userImageView;
	private ImageView clipImageView;
	private ImageButton selectButton;
	private ImageButton clipButton;
	private ImageButton extraButtonOne;
	private ImageButton extraButtonTwo;
	private Handler mainHandler;
	/**
	 * Gap between the raw touch point and the clip view's margins at ACTION_DOWN, kept so that
	 * MOVE events shift the view without jumping its corner to the finger.
	 */
	protected int dragOffsetX;
	protected int dragOffsetY;
	private String userEmail;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Request code given to startActivityForResult; onActivityResult ignores any other code.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Finishes when either stored credential is empty; onStart calls it on every start.
     */
    private void checkLogin() {
        String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
        String cookie = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        if (email.equals("") || cookie.equals("")) {
            finish();
        }
    }
    
	/**
	 * The camera returns its image in the "data" extra. The bitmap is kept in selectedBitmap and
	 * set on the image view through the main-thread handler.
	 */
	private void doCapture(Intent data) {
        Bundle extras = data.getExtras();
        selectedBitmap = (Bitmap) extras.get("data");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userImageView.setImageBitmap(selectedBitmap);
            }
        });
	}

	Bitmap selectedBitmap;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	String mDataPath = Environment.getExternalStorageDirectory() + File.separator + "tmpPhoto.jpg";

	static final int MODE_NONE = 0;
    static final int MODE_DRAG = 1;
    static final int MODE_ZOOM = 2;
    int mode = MODE_NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;

    /**
     * Compresses the bitmap in memory at JPEG quality 100, then sends the bytes with the stored
     * email and "password" value to the account-picture request.
     */
    private void uploadBitmap(Bitmap bmp) {
        // Compress bitmap as jpeg
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] jpegData = baos.toByteArray();
        
        String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
        String cookie = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        ServerRequests.setAccountPicture(this, email, cookie, jpegData);
    }

    /**
     * Averages the positions of the first two pointers, so the event must carry at least two; for
     * example, (100, 200) and (300, 400) give (200, 300).
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, another request code or a missing intent does nothing here.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE && data != null) {
        	doCapture(data);
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainHandler = new Handler(Looper.getMainLooper());
		// The screen size is stored before initViews because that method places the clip view from
		// it.
		DisplayMetrics dMetrics = ViewLayoutHelper.getDisplayMetrics(this);
        screenWidth = dMetrics.widthPixels;
        screenHeight = dMetrics.heightPixels;
		initViews();
	}

	/**
	 * Loads a thumbnail of the image at the path through the bitmap cache, saves it under a name
	 * derived from the email, and uploads it.
	 */
	private void processImagePath(String imagePath) {
	    String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
        Bitmap bitmap = BitmapCache.getInstance().loadThumbnail(getApplicationContext(), email, imagePath);
		BitmapCache.getInstance().saveBitmap(getApplicationContext(), UiUtils.fileNameFromUrl(email), bitmap);
        uploadBitmap(bitmap);
	}
	
    private void initViews() {
		setContentView(R.layout.userprofileimage);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
		userImageView = (ImageView) findViewById(R.id.userImage);
		clipImageView = (ImageView) findViewById(R.id.clipImage);
		clipImageView.setOnTouchListener(new View.OnTouchListener() {
            
		    @Override
		    public boolean onTouch(final View view, final MotionEvent event) {
				// The event is copied because the posted runnable reads it after onTouch has
				// returned; the runnable recycles the copy when done.
				final MotionEvent ev = MotionEvent.obtain(event);
				mainHandler.post(new Runnable() {
				    @Override
				    public void run() {
   				    	int X = (int) ev.getRawX();
				        int Y = (int) ev.getRawY();
				        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				        case MotionEvent.ACTION_DOWN:
				            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				            // Example: a touch at raw (300, 500) with margins (200, 400) gives an
				            // offset of (100, 100), and a later move to (350, 520) sets the
				            // margins to (250, 420).
				            dragOffsetX = X - lParams.leftMargin;
				            dragOffsetY = Y - lParams.topMargin;
				            break;
				 
				        case MotionEvent.ACTION_MOVE:
				            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				            layoutParams.leftMargin = X - dragOffsetX;
				            layoutParams.topMargin = Y - dragOffsetY;
				            // Every move also sets the view to 100 by 100 px.
				            layoutParams.width = 100;
				            layoutParams.height = 100;
				            view.setLayoutParams(layoutParams);
				            break;
				        }
				        ev.recycle();
				 }});
		        // Consuming ACTION_DOWN is what lets this view receive the MOVE events that
		        // follow.
		        return true;
		    }
		 });
		// On a 1080 × 1920 screen, mid becomes (440, 860), which is also the left and top margin
		// set below.
		mid.x = screenWidth/2-100;
		mid.y = screenHeight/2-100;
		// Scales the clip image by a factor of 100 about the mid point.
		matrix.setScale(100, 100, mid.x, mid.y);
		clipImageView.setImageMatrix(matrix);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clipImageView.getLayoutParams();
		layoutParams.setMargins(screenWidth/2-100, screenHeight/2-100, 100, 100);
		clipImageView.setLayoutParams(layoutParams);
		clipImageView.requestLayout();
		selectButton = (ImageButton) findViewById(R.id.selectImage);
		selectButton.setOnClickListener(new CaptureClickListener());
		clipButton = (ImageButton) findViewById(R.id.clip);
		// The clip button is given no click handler.
		clipButton.setOnClickListener(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.clear();
		}
		backButton = null;
		userImageView = null;
		clipImageView = null;
	}

	private class CaptureClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
		    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing())
			checkLogin();
	}

	/**
	 * Runs initViews on every return to the foreground, including from the camera, so the layout
	 * is inflated again, the view fields point to new views and the clip square goes back to its
	 * starting place.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initViews();
	}

}
