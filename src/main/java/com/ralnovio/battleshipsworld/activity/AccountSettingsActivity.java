/*
 * Builds an account settings screen whose rows show the profile picture, nickname, masked password
 * and email, and each row opens its own editor when tapped. onResume clears the container and adds
 * the rows again on every call, so values changed in other screens show up on return. Tapping the
 * picture row opens an agreement dialog and then a source dialog, which start camera capture or
 * gallery pick, asking for a permission first when needed and carrying on in
 * onRequestPermissionsResult. onActivityResult chains the next steps: a captured or picked image
 * goes to a crop activity, and the cropped bitmap is cached under a name derived from the stored
 * email, uploaded through ServerRequests and shown by rebuilding the rows. The email and password
 * in the default shared preferences act as the login state, and onStart finishes the activity when
 * either is empty.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;
import com.ralnovio.battleshipsworld.widget.LogoutButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AccountSettingsActivity extends Activity {
	private static final String TAG = "AccountSettingsActivity"; // used for debugging
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts only on
	 * REQUEST_IMAGE_CAPTURE, REQUEST_PICK_IMAGE and REQUEST_CROP_IMAGE.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_UNUSED_2 = 2;
	private static final int REQUEST_PICK_IMAGE = 3;
	private static final int REQUEST_CROP_IMAGE = 5;

	private static final int REQUEST_UNUSED_4 = 4;

	/**
	 * Codes passed to ActivityCompat.requestPermissions and matched in onRequestPermissionsResult
	 * to resume the camera or gallery flow after the user answers.
	 */
	private static final int PERMISSION_CAMERA_REQUEST = 100;
	private static final int PERMISSION_STORAGE_REQUEST = 200;
	private static final String MIME_IMAGE_ANY = "image/*";


	//beginning of instance fields
	private final ImageUpdateListener imageUpdateListener = new ImageUpdateListener();
	/**
	 * Created in onCreate; addPictureRow uses it as the second lookup for the profile bitmap, so
	 * it must exist before onResume builds the rows.
	 */
	private ImageLoader profileImageLoader = null;
	private LayoutInflater inflater;
	private RelativeLayout rootLayout;
	private BackButton backButton;
	private LinearLayout settingsContainer;
	private LogoutButton logoutButton;
	private ImageView userImageView;
	/**
	 * Bound to the main looper so ImageUpdateListener can post its view updates there, whatever
	 * thread calls it.
	 */
	private Handler mainHandler;
	/**
	 * Index picked in the single-choice source dialog; -1 means nothing is picked, and each click
	 * on the picture row and each OK press reset it to -1.
	 */
	private int selectedSource;

	//Temporary path and file for a photo
	String tempPhotoPath = Environment.getExternalStorageDirectory()
		+ File.separator + "tmpPhoto.jpg";
	private File tempFile = null;
	private Bitmap cachedBitmap = null;
	String lastImagePath = null;




	//public method for rotating bitmap images
	public static Bitmap rotateBitmap(Bitmap source, int orientation) {
		// Builds a matrix from an EXIF orientation value and returns a bitmap redrawn through it.
		// Cases 2 to 8 mirror, rotate or combine both, and any other value returns the input
		// untouched.
		final Matrix matrix = new Matrix();
		switch (orientation) {
			case 2:
				matrix.setScale(-1, 1);
				break;
			case 3:
				matrix.setRotate(180);
				break;
			case 4:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case 5:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case 6:
				matrix.setRotate(90);
				break;
			case 7:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case 8:
				matrix.setRotate(-90);
				break;
			// Value 1 (upright), 0 or any unknown value needs no transform, so the same object is
			// returned and nothing is recycled.
			default:
				return source;
		}

		// The old bitmap is recycled once the transformed copy exists, so for orientations 2 to 8
		// the caller must stop using the bitmap it passed in and keep the returned one.
		try {
			final Bitmap oldSource = source;
			source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			oldSource.recycle();
		} catch (final OutOfMemoryError e) {
			// no-op
		}
		// If createBitmap runs out of memory, source still points at the original bitmap, which
		// was not recycled, so the unrotated image is returned.
		return source;
	}

	//secondary pictur upload function
	private void uploadProfileImage(final Bitmap bm) {
		// Compresses to JPEG at full quality in memory and sends the bytes with the stored email
		// and password; empty strings are sent when either key is missing.
		final int quality = 100;
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		//noinspection TooBroadScope
		final byte[] byte_arr = stream.toByteArray();
		ServerRequests.setAccountPicture(this,
						  PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
						  PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
						  byte_arr);
	}

	//secondary picture crop function
	private void startCropImage(final Uri imageUri) {
		// Asks an external activity for a square crop at 100 by 100 with the bitmap returned
		// inline, which is what the REQUEST_CROP_IMAGE branch reads from the "data" extra.
		try {
			final Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(imageUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("scale", true);
			// With return-data set, the result Intent carries the cropped Bitmap rather than a
			// file location.
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CROP_IMAGE);
		} catch (final ActivityNotFoundException e) {
			// display an error message
			final String errorMessage = "This device doesn't support the crop action!";
			UiUtils.showMessage(this, getString(R.string.battleships_world), errorMessage);
		}
	}

	// decodes pictures with decent density, just in case of large pictures
	private Bitmap decodeSampledBitmap(final Uri selectedImage) throws FileNotFoundException {

		// Decode image size
		final BitmapFactory.Options o = new BitmapFactory.Options();
		// First pass reads only the dimensions into o without allocating pixels; the stream is
		// closed and a second stream is opened for the real decode.
		o.inJustDecodeBounds = true;
		final InputStream boundsStream = getContentResolver().openInputStream(selectedImage);
		try {
			BitmapFactory.decodeStream(boundsStream, null, o);
		} finally {
			closeQuietly(boundsStream);
		}

		// The new size we want to scale to
		final int REQUIRED_SIZE = 100;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		// Halves both sides while each half stays at least 100. For example 1000x800 goes to
		// 500x400, 250x200 and 125x100, giving scale 8; the next halving (62x50) stops the loop.
		int scale = 1;
		while (true) {
			// A zero or negative dimension, as left by a failed bounds decode, breaks out at once
			// and leaves scale at 1.
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		final BitmapFactory.Options o2 = new BitmapFactory.Options();
		// The decoder keeps one pixel in every scale pixels along each side, so the decoded bitmap
		// is near width_tmp by height_tmp.
		o2.inSampleSize = scale;
		final InputStream imageStream = getContentResolver().openInputStream(selectedImage);
		try {
			// decodeStream returns null when the data cannot be decoded; onActivityResult then
			// tries a full-size decode.
			return BitmapFactory.decodeStream(imageStream, null, o2);
		} finally {
			closeQuietly(imageStream);
		}
	}

	/**
	 * Closes a stream while ignoring null and IOException, so a close failure inside a finally
	 * block never replaces the decode result or the original exception.
	 */
	private static void closeQuietly(final InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (final IOException e) {
				// no-op
			}
		}
	}

	//adds email settings row
	private void addEmailRow() {
		// Each text row inflates the same layout with no parent and changes only the background,
		// header text, value text and click target.
		final View row = inflater.inflate(R.layout.account_change_textbox, null);
		final RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.background);
		rl.setBackgroundResource(R.color.bottomcornertable);

		final TextView header = (TextView) row.findViewById(R.id.header);
		header.setText(getString(R.string.email));
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();
		// Header height is 45 density-independent pixels turned into pixels; at density 3.0 that
		// is 135 px.
		lp.height = (int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density);
		header.setLayoutParams(lp);
		header.requestLayout();


		final TextView tv = (TextView) row.findViewById(R.id.accountText);
		// The shown email comes from UiUtils.getAccountEmail, while the picture row and the upload
		// read the "email" preference directly.
		tv.setText(UiUtils.getAccountEmail(getApplicationContext()));

		row.setOnClickListener(new EmailClickListener());
		settingsContainer.addView(row);
	}


	//adds password settings row
	private void addPasswordRow() {

		final View row = inflater.inflate(R.layout.account_change_textbox, null);
		final RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.background);
		rl.setBackgroundResource(R.color.background_gradient);

		final TextView header = (TextView) row.findViewById(R.id.header);
		header.setText(getString(R.string.password));
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();
		lp.height = (int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density);
		header.setLayoutParams(lp);
		header.requestLayout();


		final TextView tv = (TextView) row.findViewById(R.id.accountText);
		// The stored password is never displayed; the row always shows a fixed mask.
		tv.setText("***");

		row.setOnClickListener(new PasswordClickListener());
		settingsContainer.addView(row);
	}

	//adds nickname settings row
	private void addNicknameRow() {
		final View row = inflater.inflate(R.layout.account_change_textbox, null);
		final RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.background);
		// Nickname is the first text row after the spacer, so it takes the top-rounded background,
		// and the email row below the password takes the bottom-corner color.
		rl.setBackgroundResource(R.drawable.top_rounded);

		final TextView header = (TextView) row.findViewById(R.id.header);
		header.setText(getString(R.string.nickname));
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();
		lp.height = (int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density);
		header.setLayoutParams(lp);
		header.requestLayout();

		final TextView tv = (TextView) row.findViewById(R.id.accountText);
		// Shows an empty string when no nickname is stored.
		tv.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nickname", ""));

		row.setOnClickListener(new NicknameClickListener());
		settingsContainer.addView(row);

	}

	//adds picture settings row
	private void addPictureRow() {
		final View row = inflater.inflate(R.layout.change_picture, null);
		final RelativeLayout r = (RelativeLayout) row.findViewById(R.id.background);

		r.setBackgroundResource(R.drawable.bottom_rounded);
		// Kept in a field so ImageUpdateListener can replace the image later; onResume assigns a
		// fresh view here each time it rebuilds the rows.
		userImageView = (ImageView) row.findViewById(R.id.userImage);

		// get cached account picture
		final Bitmap bmp = BitmapCache.getInstance()
			.getBitmap(UiUtils.fileNameFromUrl(PreferenceManager.getDefaultSharedPreferences(
							   getApplicationContext()).getString("email", "")));
		//check cache if not load and cache from profileImageLoader
		if (bmp != null) {
			userImageView.setImageBitmap(bmp);
		} else {
			// Cache miss: asks the loader for the image keyed by the stored email; the loader was
			// built with imageUpdateListener, whose onResult refreshes this view.
			final Bitmap bmp2 = profileImageLoader.getBitmap(PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));

			if (bmp2 != null) {
				userImageView.setImageBitmap(bmp2);
			} else {
				// Neither source has a bitmap, so the generic "user" drawable stands in.
				userImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(this, "user"));
			}
		}
		final ViewGroup.LayoutParams lp = userImageView.getLayoutParams();
		// Size factor by screen class: extra large 1.4, large 1.3, others 1.2.
		double scaleSize = 1.2;
		if (UiUtils.isExtraLargeScreen(getApplicationContext())) {
			scaleSize = 1.4;
		} else if (UiUtils.isLargeScreen(getApplicationContext())) {
			scaleSize = 1.3;
		} else {
			scaleSize = 1.2;
		}
		// Side length is 60 dp times density times the factor; at density 2.0 on a large screen
		// that is 60 * 2.0 * 1.3 = 156 px.
		lp.height = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density * scaleSize);
		lp.width = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density * scaleSize);

		userImageView.setLayoutParams(lp);
		userImageView.requestLayout();

		final TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(getString(R.string.change_picture));

		row.setOnClickListener(new PictureClickListener());

		// The row carries the stored email as its tag.
		row.setTag(PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""));
		settingsContainer.addView(row);
	}



	//creates a filler textview used as view spacer
	private void addSpacerRow() {
		// Empty TextView that only adds vertical space between the picture row and the text rows.
		final TextView spacer = new TextView(this);
		spacer.setText("");
		settingsContainer.addView(spacer);
	}

	private void ensureLoggedIn() {
		// Treats an empty stored email or password as logged out and closes the screen; a missing
		// key reads as "" and counts as empty.
		if (
			PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("")
			|| PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) {
			finish();
			return;
		}
		return;
	}

	private void initViews() {
		// The content view must be set before any findViewById call, or each lookup returns null.
		setContentView(R.layout.accountsettings);

		rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		backButton = (BackButton) findViewById(R.id.backButton);
		// Both buttons are given this activity; onDestroy clears backButton and drops the
		// references.
		backButton.bindActivity(this);

		settingsContainer = (LinearLayout) findViewById(R.id.accountSettings);
		logoutButton = (LogoutButton)findViewById(R.id.logout);
		logoutButton.attach(this);
	}


	//insert to mediastore method
	public Uri saveImageToMediaStore(final Context inContext, final Bitmap inImage) {
		// Stores the bitmap in the system image collection with the title "Title" and returns the
		// content URI, which the pick branch passes to the crop activity.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		final String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}


	//Checks the device against a list of known brand/product/device combinations
	public boolean isEmulatorDevice() {
		// Returns true only when "brand/product/device" from Build exactly equals one of the six
		// listed strings.
		final ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");
		return devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
	}



	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results that are not RESULT_OK, such as a cancelled capture or pick, fall through with
		// no message.
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				Bitmap tempBmp;
				if (requestCode == REQUEST_IMAGE_CAPTURE) {
					// The camera wrote its photo to the temporary file given in EXTRA_OUTPUT, so
					// the crop reads from that file rather than from data.
					startCropImage(Uri.fromFile(UiUtils.getTempImageFile()));
				} else if (requestCode == REQUEST_PICK_IMAGE) {
					// Gallery pick: decode a downsampled bitmap, fix its EXIF orientation, store
					// it in MediaStore, then crop that copy.
					final Uri selectedImage = data.getData();
					// use scaled method to make a 100 pic. if this fails use full res image
					tempBmp = decodeSampledBitmap(selectedImage);
					// The sampled decode failed, so the whole stream is decoded at full size as a
					// second try.
					if (tempBmp == null) {
						Log.d(TAG, "tempBmp null get a new one");
						final InputStream fullStream = getContentResolver().openInputStream(selectedImage);
						try {
							tempBmp =  BitmapFactory.decodeStream(fullStream);
						} finally {
							closeQuietly(fullStream);
						}
					}
					// create a string for path
					String path = "";
					// create from content uri
					final String[] projection = { MediaStore.Images.Media.DATA };
					//query the content uri
					final Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
					try {
						cursor.moveToFirst();
						final int column_index = cursor.getColumnIndex(projection[0]);
						path = cursor.getString(column_index);
					} finally {
						cursor.close();
					}
					Log.d(TAG, "path" + path);
					//read exif orientation and rotate accordingly
					int flipValue = 1;
					// A null path, unreadable file or missing or non-numeric orientation tag lands
					// in one of these catches and only skips the rotation.
					try {
						final File imageFile = new File(path);
						final ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
						final String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
						final int verklig_rotation_grad = Integer.parseInt(exifOrientation);
						Log.d(TAG, "verkliga orientation : " + verklig_rotation_grad);
						flipValue = verklig_rotation_grad;
						tempBmp = rotateBitmap(tempBmp, flipValue);
					} catch (final IOException e) {
						// no-op
					} catch (final NumberFormatException e) {
						// no-op
					} catch (final NullPointerException e) {
						// no-op
					}
					// The crop activity receives a URI, so the rotated bitmap is first written to
					// MediaStore to obtain one.
					startCropImage(saveImageToMediaStore(getBaseContext(), tempBmp));
				} else if (requestCode == REQUEST_CROP_IMAGE) {

					Bitmap newScaledBitmap = null;
					// When data is null this call throws, and the outer catch shows the failure
					// message.
					final Bundle extras = data.getExtras();
					if (extras != null) {
						newScaledBitmap = extras.getParcelable("data");
						Log.d(TAG, "bmp extra!!!!!!");
					}
					// if no newscaled set, use data to set via data extras
					if (newScaledBitmap == null && data != null) {
						final Bundle extra = data.getExtras();
						if (extra != null) {
							newScaledBitmap = extra.getParcelable("data");
						}
					}
					// if bitmap not null, set pics etc
					if (newScaledBitmap != null) {
						// Any side over 100 forces an exact 100x100 copy; a 200x150 result becomes
						// 100x100, changing its proportions, while 100x100 or smaller passes
						// through.
						if (newScaledBitmap.getHeight() > 100 || newScaledBitmap.getWidth() > 100) {
							newScaledBitmap = Bitmap.createScaledBitmap(newScaledBitmap, 100, 100, true);
						}
						final String email = PreferenceManager
											 .getDefaultSharedPreferences(this).getString("email", "");
						// Saved under fileNameFromUrl(email), the same key addPictureRow looks up
						// first, so the rebuilt row finds the new image.
						BitmapCache.getInstance()
						.saveBitmap(getApplicationContext(), UiUtils.fileNameFromUrl(email), newScaledBitmap);
						uploadProfileImage(newScaledBitmap);
						// Calls onResume directly to clear and rebuild all rows, which shows the
						// newly cached picture.
						onResume();
					} else {
						UiUtils.showMessage(this, getString(R.string.battleships_world),
								  "Failed to set profile picture. Try again choosing another image source or use camera.");
					}
				}
			}
		} catch (final Exception e) {
			// Any exception in the capture, pick or crop steps ends here with one generic message
			// instead of crashing the screen.
			UiUtils.showMessage(this, getString(R.string.battleships_world),
					  "Failed to set profile picture. Try again choosing another image source or use camera.");
		}
	}

	@Override
	public void onBackPressed() {
		// Only the default back behaviour, which finishes this activity.
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflater and profileImageLoader are set here because onResume, which runs after
		// onCreate, uses both to build the rows.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initViews();

		// A Handler on the main looper, used by ImageUpdateListener to run UI work.
		mainHandler = new Handler(Looper.getMainLooper());

		//profilepic
		profileImageLoader = new ImageLoader(this, imageUpdateListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the back button and the drawable cache reached through
		// DrawableCache.getInstance(), unbinds drawables under the root layout, removes the rows
		// and then drops the view references.
		if (backButton != null) {
			backButton.clear();
		}
		DrawableCache.getInstance().clearCache();
		//recycles background imageview
		UiUtils.unbindDrawables(rootLayout);
		// remove all rows from settingsContainer
		if (settingsContainer != null) {
			settingsContainer.removeAllViews();
		}
		// release view references
		settingsContainer = null;
		backButton = null;
		logoutButton = null;
		rootLayout = null;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request asks for a single permission, so only the first grant result is checked; an
		// empty array, as after an interrupted request, counts as a denial and shows the failure
		// message.
		switch (requestCode) {
			case PERMISSION_CAMERA_REQUEST: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						final Intent imageChoose
							= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Once camera access is granted, starts the same capture the source dialog
						// would have started, writing to the temporary image file.
						imageChoose.putExtra(MediaStore.EXTRA_OUTPUT,
											 Uri.fromFile(UiUtils.getTempImageFile()));
						startActivityForResult(imageChoose, REQUEST_IMAGE_CAPTURE);
					} catch (final ActivityNotFoundException e) {
						final String errorMessage = "This device doesn't support the crop action!";
						UiUtils.showMessage(this, getString(R.string.battleships_world), errorMessage);
					}
				} else {
					UiUtils.showMessage(this, getString(R.string.battleships_world),
							  "Failed to set profile picture. Try again choosing another image source or use camera.");
				}
			}
			break;
			case PERMISSION_STORAGE_REQUEST: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						// Once storage access is granted, starts a gallery pick through a system
						// chooser, and the result comes back as REQUEST_PICK_IMAGE.
						final Intent imageChooser = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(Intent.createChooser(imageChooser, "Select Picture"), REQUEST_PICK_IMAGE);
					} catch (final ActivityNotFoundException e) {
						final String errorMessage = "This device doesn't support the crop action!";
						UiUtils.showMessage(this, getString(R.string.battleships_world), errorMessage);
					}
				} else {
					UiUtils.showMessage(this, getString(R.string.battleships_world),
							  "Failed to set profile picture. Try again choosing another image source or use camera.");
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (settingsContainer != null) {
			// Removing the old rows first keeps repeated resumes, including the direct call after
			// a crop, from stacking duplicates.
			settingsContainer.removeAllViews();
		}

		// Row order is picture, spacer, nickname, password, email, which matches the rounded-top
		// and bottom backgrounds each row sets.
		addPictureRow();

		addSpacerRow();

		addNicknameRow();

		addPasswordRow();

		addEmailRow();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The login check runs on every start unless the activity is already closing.
		if (!isFinishing()) {
			ensureLoggedIn();
		}
	}

	/**
	 * Receives the image loader's callbacks; a successful load refreshes userImageView from
	 * BitmapCache on the main looper, and a failure is ignored.
	 */
	private class ImageUpdateListener implements com.ralnovio.battleshipsworld.utils.ImageLoader.Callback {
		@Override
		public void onResult(final String filename) {

			// isFinishing is checked before posting and again inside the Runnable, because the
			// activity may start closing while the post is queued.
			if (!isFinishing()) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							final DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(AccountSettingsActivity.this);
							if (userImageView != null) {
								final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userImageView.getLayoutParams();
								// Sets the image to a plain 60 dp square without the screen-size
								// factor used in addPictureRow; at density 2.0 that is 120 px.
								lp.height = (int) (60 * metrics.density);
								lp.width = (int) (60 * metrics.density);
								userImageView.setLayoutParams(lp);

								// The loader's filename goes through the same fileNameFromUrl
								// mapping used when the bitmap was cached; a miss shows the
								// default "user" drawable.
								final Bitmap bmp = BitmapCache.getInstance().getBitmap(UiUtils.fileNameFromUrl(filename));
								if (bmp != null) {
									userImageView.setImageBitmap(bmp);
								} else {
									userImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(AccountSettingsActivity.this, "user"));
								}

								userImageView.requestFocus();
							}
						}
					}
				});
			}
		}

		@Override
		public void onImageFailed(final String message) {
		}
	}

	/**
	 * Opens the email editor through an implicit action string rather than a class reference.
	 */
	private class EmailClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			startActivity(new Intent("com.ralnovio.battleshipsworld.activity.CHANGE_EMAIL"));
		}
	}

	/**
	 * Lets the nickname editor open only after the stored interval has passed since the last
	 * change; otherwise it explains the limit.
	 */
	private class NicknameClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			// The allowed interval is given to DateHandler.hasMinutesElapsed in minutes: the default
			// of 1 day becomes 1 * 24 * 60 = 1440.
			final int nick_change_days = PreferenceManager.getDefaultSharedPreferences(
											 AccountSettingsActivity.this).getInt("nick_change_days", 1);
			Log.d(TAG, "nick_change_days: " + (nick_change_days * 24 * 60));
			// Passes the stored "last_nick_change_days" value (0 when unset) and the interval in
			// minutes; with nick_change_days set to 3 the interval is 3 * 24 * 60 = 4320.
			if (DateHandler.hasMinutesElapsed(
						PreferenceManager.getDefaultSharedPreferences(AccountSettingsActivity.this).getLong("last_nick_change_days", 0), nick_change_days * 24 * 60)) {
				startActivity(new Intent("com.ralnovio.battleshipsworld.activity.CHANGE_NICKNAME"));
			} else {
				UiUtils.showMessage(AccountSettingsActivity.this, "Change Nick",
						"Sorry, but you may only change your nickname once every "
						+ nick_change_days + " day period.");
			}
		}
	}

	/**
	 * Opens the password editor through an implicit action string.
	 */
	private class PasswordClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			startActivity(new Intent("com.ralnovio.battleshipsworld.activity.CHANGE_PASSWORD"));
		}
	}

	/**
	 * Shows an agreement dialog and then a source dialog; which sources are offered depends on
	 * whether the device reports a back or front camera.
	 */
	private class PictureClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// Reset on each click so a choice left from an earlier dialog cannot carry over.
			selectedSource = -1;
			final PackageManager pm = getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
				final CharSequence[] items = {AccountSettingsActivity.this.getString(R.string.use_camera),
											  AccountSettingsActivity.this.getString(R.string.select_from_gallery) };

				// Choose image source
				new AlertDialog.Builder(AccountSettingsActivity.this)
				.setTitle(AccountSettingsActivity.this.getString(R.string.battleships_world))
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(R.string.image_agreement)
				.setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
							   @Override
							   public void onClick(final DialogInterface dialog, final int which) {

								   // Opened only after the user agrees; a single-choice list
								   // stores the tapped index and the OK button acts on it.
								   new AlertDialog.Builder(AccountSettingsActivity.this)
								   .setTitle(R.string.profile_image)
								   .setIcon(R.mipmap.ic_launcher)
								   .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int which) {
												selectedSource = which;
											}
										})
								   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

											  @Override
											  public void onClick(final DialogInterface dialog, final int which) {
												  // OK with nothing picked leaves selectedSource at
												  // -1, which takes the default branch and does
												  // nothing.
												  switch (selectedSource) {
													  //Take photo
													  case 0: {
														  // Without camera permission the request is made and
														  // the capture starts later from
														  // onRequestPermissionsResult; with it, capture
														  // starts right away into the temporary file.
														  if (ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.CAMERA)
															  != PackageManager.PERMISSION_GRANTED) {
															  ActivityCompat.requestPermissions(AccountSettingsActivity.this,
																								new String[]{android.Manifest.permission.CAMERA},
																								PERMISSION_CAMERA_REQUEST);
														  } else {
															  try {
																  final Intent intent
																	  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
																  intent.putExtra(MediaStore.EXTRA_OUTPUT,
																				  Uri.fromFile(UiUtils.getTempImageFile()));
																  startActivityForResult(intent,
																						 REQUEST_IMAGE_CAPTURE);
															  } catch (final ActivityNotFoundException e) {
																  final String errorMessage =
																	  "This device doesn't support the crop action!";
																  UiUtils.showMessage(AccountSettingsActivity.this,
																			getString(R.string.battleships_world), errorMessage);
															  }
														  }
													  }
													  break;
													  //Choose from gallery
													  case 1: {
														  // Gallery access is gated on WRITE_EXTERNAL_STORAGE;
														  // a grant resumes in onRequestPermissionsResult
														  // under PERMISSION_STORAGE_REQUEST.
														  if (ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
															  != PackageManager.PERMISSION_GRANTED) {
															  ActivityCompat.requestPermissions(AccountSettingsActivity.this,
																								new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
																								PERMISSION_STORAGE_REQUEST);
														  } else {
															  try {
																  final Intent imageChooser
																	  = new Intent(Intent.ACTION_PICK,
																				   MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
																  startActivityForResult(Intent.createChooser(imageChooser, "Select Picture"),
																						 REQUEST_PICK_IMAGE);
															  } catch (final ActivityNotFoundException e) {
																  final String errorMessage =
																	  "This device doesn't support the crop action!";
																  UiUtils.showMessage(AccountSettingsActivity.this,
																			getString(R.string.battleships_world), errorMessage);
															  }
														  }
													  }
													  break;
													  //Open profile image activity
													  case 2: {
														  final Intent defaultAvatarIntent =
															  new Intent(getApplicationContext(), UserProfileImageActivity.class);
														  startActivity(defaultAvatarIntent);
													  };
														  break;
													  default:
														  break;
												  }
												  // Cleared after every OK so the next dialog starts
												  // with no choice.
												  selectedSource = -1;
											  }
										  }).setNegativeButton(R.string.cancel, null).show();

							   }
						   }).setNegativeButton(R.string.cancel, null).show();
			} else {
				// No camera feature, so the gallery is the only entry and has index 0.
				final CharSequence[] items = {AccountSettingsActivity.this.getString(R.string.select_from_gallery)};

				// Choose image source
				new AlertDialog.Builder(AccountSettingsActivity.this)
				.setTitle(AccountSettingsActivity.this.getString(R.string.battleships_world))
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(R.string.image_agreement)
				.setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
							   @Override
							   public void onClick(final DialogInterface dialog, final int which) {

								   new AlertDialog.Builder(AccountSettingsActivity.this)
								   .setTitle(R.string.profile_image)
								   .setIcon(R.mipmap.ic_launcher)
								   .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int which) {
												selectedSource = which;

											}
										})
								   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

											  @Override
											  public void onClick(final DialogInterface dialog, final int which) {

												  switch (selectedSource) {
													  //Choose from gallery
													  case 0: {
														  {
															  if (ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
																  != PackageManager.PERMISSION_GRANTED) {
																  ActivityCompat.requestPermissions(AccountSettingsActivity.this,
																									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
																									PERMISSION_STORAGE_REQUEST);
															  } else {
																  try {
																	  final Intent imageChooser
																		  = new Intent(Intent.ACTION_PICK,
																					   MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
																	  // Here the pick intent is started directly, without
																	  // the system chooser used in the camera branch and
																	  // after a permission grant.
																	  startActivityForResult(imageChooser, REQUEST_PICK_IMAGE);
																  } catch (final ActivityNotFoundException e) {
																	  final String errorMessage =
																		  "This device doesn't support the crop action!";
																	  UiUtils.showMessage(AccountSettingsActivity.this,
																				getString(R.string.battleships_world),
																				errorMessage);
																  }
															  }
														  }
														  break;
													  }

													  default:
														  break;
												  }
												  // Cleared after OK, as in the camera branch.
												  selectedSource = -1;
											  }
										  }).setNegativeButton(R.string.cancel, null).show();

							   }
						   }).setNegativeButton(R.string.cancel, null).show();

			}
		}
	}
}
