/*
 * Lets the user replace their profile photo. On creation it takes a user id from the saved state
 * or the launching intent and loads that user's details, showing the current photo and enabling
 * the change button. The change button opens a chooser holding the gallery and the camera, and the
 * picked image is decoded, shown in place and makes save available. Saving first fetches the
 * current profile so that its name, city, homepage and bio are sent again with the new bitmap, and
 * a successful save reloads the details without a dialog. The static timeStamp links the file the
 * camera is told to write with the path rebuilt when the camera returns no Intent.
 */
package pt.teldenex.Fastories;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pt.teldenex.Fastories.classes.SfGuardUser;
import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;

public class EditUserPhotoSettingsActivity extends SherlockFragmentActivity {
	private Button save_photo_button, change_photo_button;
	private GetUserProfileTask getUserProfileTask;
	/**
	 * Runs the first load with a dialog and, after a successful save, the reload without one.
	 */
	private GetUserDetailsTask getUserPhotoTask;
	/**
	 * Shared by two tasks: GetUserProfileTask shows it and, on success, leaves it open for
	 * SaveUserProfileTask to dismiss, so one dialog covers both network steps.
	 */
	private ProgressDialog MyDialog;
	private SaveUserProfileTask saveUserProfileTask;
	/**
	 * Set only in onActivityResult and read when the save task is built, so it is the image that
	 * gets uploaded.
	 */
	private Bitmap myBitmap;
	private int selected_user_id = 0;
	private ImageDownloader imageManager;
	/**
	 * Set true in setUserDetails and kept across recreation, but onCreate fetches the profile
	 * whatever its value.
	 */
	private boolean photo_alreay_loaded = false;
	/**
	 * Written by getOutputMediaFile each time a camera file is named and read back in
	 * onActivityResult; being static, it is shared by every instance of this activity.
	 */
	private static String timeStamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_photo_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getString(R.string.user_photo));
		imageManager = new ImageDownloader();
		save_photo_button = (Button) findViewById(R.id.edit_profile_save_photo);
		// Stays disabled until onActivityResult has a new photo, which is also where its click
		// listener is attached.
		save_photo_button.setEnabled(false);

		// The saved state is used only when both keys are present; otherwise the id comes from the
		// "user_id" extra and stays 0 if that is absent.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("photo_alreay_loaded")
				&& savedInstanceState.containsKey("user_id")) {
			photo_alreay_loaded = savedInstanceState
					.getBoolean("photo_alreay_loaded");
			selected_user_id = savedInstanceState.getInt("user_id");
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle.containsKey("user_id"))
				selected_user_id = bundle.getInt("user_id");
		}
		// The profile is fetched for a positive id, again after a recreation, since the loaded
		// photo is not kept. A zero or missing id shows the error toast and finishes.
		if (selected_user_id > 0) {

			// true makes the task show a loading dialog that the user can cancel, which leaves the
			// screen through exit().
			getUserPhotoTask = new GetUserDetailsTask(true);
			getUserPhotoTask.execute(selected_user_id);
		} else {
			exit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("photo_alreay_loaded",
				photo_alreay_loaded);
		savedInstanceState.putInt("user_id", selected_user_id);
		Log.d("Fastories", "onSaveInstanceState");

	}

	// This overriding method is when restoring the Activity, so after using
	// onSaveInstanceState
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only fetches the current profile with the session token; the upload itself is started from
	 * GetUserProfileTask.onPostExecute.
	 */
	private OnClickListener SavePhotoClick = new OnClickListener() {
		public void onClick(View v) {
			getUserProfileTask = new GetUserProfileTask();
			getUserProfileTask.execute(GlobalVars.USER.getToken());
		}
	};

	private OnClickListener ChangePhotoClick = new OnClickListener() {
		public void onClick(View view) {
			// The gallery intent is the chooser's main target and the camera is added as an
			// initial intent, so both show in one list.
			Intent galleryintent = new Intent(Intent.ACTION_GET_CONTENT, null);
			galleryintent.setType("image/*");
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Naming the file also refreshes timeStamp, which onActivityResult needs if the camera
			// returns no Intent.
			fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			
			if(fileUri == null){
        		Toast.makeText(getApplicationContext(), getString(R.string.memory_card_error),Toast.LENGTH_SHORT).show();
        		
        	}else{
        		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        		chooser.putExtra(Intent.EXTRA_INTENT, galleryintent);
        		chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.upload_photo));
        		Intent[] intentArray =  {cameraIntent};
        		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        		// The outcome comes back through onActivityResult under this request code.
        		startActivityForResult(chooser,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        	}// ok we have camera space
			
		}
	};

	// activity code for taking and saving the image taken
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	// image capture and storage code
	public static final int MEDIA_TYPE_IMAGE = 1;
	
	
	/**
	 * Reset on every change click; the camera writes the photo here through EXTRA_OUTPUT.
	 */
	private Uri fileUri; // file url to store image


	
	/**
     * Started sth and it has ended
     * */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results for any other request code are ignored.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
            	Log.d("Fastories","RESULT_OK");
            	
            	ImageView user_picture = (ImageView) findViewById(R.id.edit_profile_user_picture);
            	String path;
            	// When the camera writes to EXTRA_OUTPUT it may return no Intent. The path is then
            	// rebuilt from the directory the file was made in and the stored timeStamp.
            	if (data == null) {
            				File mediaStorageDir = new File(Environment.
                                    getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), 
                                    "Fastories");
            				// As when the file was made, the cache holds it where Pictures could not be made.
            				if (!mediaStorageDir.exists())
            					mediaStorageDir = getCacheDirectory(this);
            				path ="" +
            			            mediaStorageDir.getPath() + File.separator +
            			            "IMG_"+ timeStamp + ".jpg";
            	} else {
            		
            		// A gallery pick returns a content URI, which is turned into a file path
            		// through the MediaStore DATA column.
            		Uri path_temp = data.getData();
            		
    				path = getRealPathFromUri(this, 
    	            		path_temp); 
            	}
            	
                Log.d("Fastories", "Photo url: "+path);
                // The decoded bitmap is both the preview and the value the save sends.
                myBitmap = GlobalVars.decodeSampledBitmapFromLocalUrl(path, 800, 800);
    			user_picture.setImageBitmap(myBitmap);
    			
    			save_photo_button.setEnabled(true);
    			save_photo_button.setOnClickListener(SavePhotoClick);
    			
            } else if (resultCode == RESULT_CANCELED) {
            	Log.d("Fastories","RESULT_CANCELED");
            } else {
            	Log.d("Fastories","RESULT_ERROR");
            }
        }
    }
	/**
	 * Queries only the DATA column, moves to the first row and returns its string.
	 */
	public static String getRealPathFromUri(Activity activity, Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	
	/**
     * Returning the uri of the image file
     * */
    private Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        // No file for this media type
        if(file == null){
        	return null;
        }
        return Uri.fromFile(file);
    }
    
    /**
     * Create a new file where to store the image
     * */
    private File getOutputMediaFile(int type) {
    	
    	// Photos go to a "Fastories" folder under the public Pictures directory, or to the app
    	// cache when that folder cannot be made.
    	File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Fastories");
    	// Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                mediaStorageDir = getCacheDirectory(this);
            }
        }
        File mediaFile = null;
        // Create a media file name
        timeStamp = 
        		new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).
        		format(new Date());
        
        // Only MEDIA_TYPE_IMAGE yields a file; any other type returns null, which
        // getOutputMediaFileUri passes on as a null Uri.
        if (type == MEDIA_TYPE_IMAGE) {
        	mediaFile = new File(
        			mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else {
            return null;
        }
        return mediaFile;
    }
    
    /**
     * Uses the external cache when external storage is mounted and the internal cache otherwise,
     * creating the directory if it is missing.
     */
    private static File getCacheDirectory(Context context) {
		File appCacheDir = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			appCacheDir = context.getExternalCacheDir();
		} else {
			appCacheDir = context.getCacheDir();
		}
		if (!appCacheDir.exists()) {
			appCacheDir.mkdirs();
		}
		return appCacheDir;
	}
    
    /**
     * Every failure and cancel path in this activity ends here with an error toast.
     */
    private void exit(){
    	Toast.makeText(this, getString(R.string.error_occurred),Toast.LENGTH_SHORT).show();
		finish();
    }

	/**
	 * Runs on the main thread after the details load. A non-empty photo value that contains the
	 * checked host string is used as a full URL; any other value is treated as a path and given a
	 * host prefix.
	 */
	public void setUserDetails(User us) {
		if (us.getPhoto() != null && !TextUtils.isEmpty(us.getPhoto())) {
			ImageView user_photo = (ImageView) findViewById(R.id.edit_profile_user_picture);
			String photoUrl = us.getPhoto();
			if (!us.getPhoto().toLowerCase()
					.contains("graph.facebook".toLowerCase())) {
				photoUrl = "http://media.example" + us.getPhoto();
			}
			imageManager.download(photoUrl, user_photo,
					150);
			// A user holding only the photo is saved first, and the full user is saved after the
			// if block.
			User user_test = new User();
			user_test.setPhoto(us.getPhoto());
			((GlobalVars) getApplication()).saveUserData(user_test);
			((GlobalVars) getApplication()).getUserData();

		}
		((GlobalVars) getApplication()).saveUserData(us);
		
		// The change listener is attached only once details have arrived, so no photo can be
		// picked before the user is known.
		change_photo_button = (Button) findViewById(R.id.edit_profile_change_photo);
		change_photo_button.setOnClickListener(ChangePhotoClick);
		photo_alreay_loaded = true;
	}

	private class GetUserDetailsTask extends AsyncTask<Integer, Void, User> {
		private boolean show_dialog = true;
		private ProgressDialog MyDialog;

		public GetUserDetailsTask(boolean show_dialog) {
			this.show_dialog = show_dialog;
		}

		protected void onPreExecute() {
			if (show_dialog) {
				MyDialog = ProgressDialog.show(EditUserPhotoSettingsActivity.this, null,
						getString(R.string.loading), true);
				MyDialog.setCancelable(true);
				MyDialog.setCanceledOnTouchOutside(false);

				MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						exit();
					}
				});
			}
		}

		protected User doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			// Uses the given id and the global session token; a null result leads to exit() in
			// onPostExecute.
			return api.getUserDetails(params[0], GlobalVars.USER.getToken());

		}

		protected void onPostExecute(User us) {
			if (MyDialog != null)
				MyDialog.dismiss();
			if (us != null) {
				setUserDetails(us);
			} else {
				exit();
			}

		}

	}
	
	private class GetUserProfileTask extends AsyncTask<String, Void, SfGuardUser> {
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(EditUserPhotoSettingsActivity.this,
					null, getString(R.string.saving_user_profile), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);

			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					exit();
				}
			});
		}

		protected SfGuardUser doInBackground(String... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getUserProfile(params[0]);
		}

		protected void onPostExecute(SfGuardUser us) {
			if(us!=null){
				// Resends the fetched name, city, homepage and bio with the picked bitmap, passing
				// 0 for the gender and country ids.
				saveUserProfileTask = new SaveUserProfileTask(0, 0, 
						 us.getName(), us.getCity(), 
						us.getHomepage(), us.getBio(),
						myBitmap);
				saveUserProfileTask.execute(GlobalVars.USER.getToken());
			}
			else{
				// Here the fetch failed, so the dialog left open since onPreExecute is closed
				// before exiting.
				MyDialog.dismiss();
				exit();
			}
		}
	}
	
	private class SaveUserProfileTask extends
	AsyncTask<String, Void, Boolean> {
		private int gender_id;
		private int country_id;
		private String name;
		private String city;
		private String homepage;
		private String bio;
		private Bitmap image;
		

		public SaveUserProfileTask(int gender_id, int country_id, String name,
				String city, String homepage, String bio, Bitmap image) {
			super();
			this.gender_id = gender_id;
			this.country_id = country_id;
			this.name = name;
			this.city = city;
			this.homepage = homepage;
			this.bio = bio;
			this.image = image;
		}

		protected Boolean doInBackground(String... params) {
			FastoriesApi api = new FastoriesApi();
			return api.saveUserProfile(params[0], gender_id, country_id, name,
					city, homepage, bio, image);
		}

		protected void onPostExecute(Boolean res) {
			if (MyDialog != null)
				MyDialog.dismiss();
			// On success the details are reloaded quietly so the shown photo and the saved user
			// match the server; on failure an alert is shown and the screen stays open so the user
			// can save again.
			if (res) {
				Toast.makeText(EditUserPhotoSettingsActivity.this,getString(R.string.profile_updated), Toast.LENGTH_SHORT)
						.show();
				getUserPhotoTask = new GetUserDetailsTask(false);
				getUserPhotoTask.execute(selected_user_id);
			}else{
				GlobalVars.createAlert(EditUserPhotoSettingsActivity.this, 
						getString(R.string.change_profile), 
						getString(R.string.profile_update_error));
			}
			Log.d("Fastories", "SaveUserProfileTask result: " + res);

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees this screen's visible span.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
