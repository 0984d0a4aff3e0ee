/*
 * Receives push messages through the GCM base service, turns each supported message type into a
 * system notification, and passes registration ids to server tasks. onMessage checks that user
 * data is saved, reads the numeric "type" extra and a per-type preference, then calls one process
 * method. That method parses the author and target JSON into users and picks a Jelly Bean or a
 * plain builder by SDK level. The Jelly Bean builders add action buttons, the author's picture
 * and, for stories and comments, expanded text. Action receivers sit in static GlobalVars fields,
 * so each new registration first drops the previous one and onDestroy drops the last. Every
 * notification is posted under the same id, so a newer one replaces the one on screen.
 */
package pt.teldenex.Fastories;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.tasks.NotificationActionAcceptFollowBroadcastReceiver;
import pt.teldenex.Fastories.tasks.NotificationActionStartFollowBroadcastReceiver;
import pt.teldenex.Fastories.tasks.RegisterOnServerTask;
import pt.teldenex.Fastories.tasks.UnregisterOnServerTask;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

public class GCMIntentService extends GCMBaseIntentService  {
	public static final String TAG = "GCMIntentService";
	/**
	 * Holds the most recently started registration task; onRegistered creates a new one on every
	 * call, and unregisterTask works the same way for onUnregistered.
	 */
	private RegisterOnServerTask registerTask;
	private UnregisterOnServerTask unregisterTask;
	/**
	 * Sender id handed to the GCM base class by the constructor below.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GCMIntentService() {
		super(SENDER_ID);
	}

	// The action receivers registered for notifications go with the service; the manifest's
	// receivers answer the actions after that.
	@Override
	public void onDestroy() {
		if (GlobalVars.notAcceptFollowReceiver != null) unregisterReceiver(GlobalVars.notAcceptFollowReceiver);
		if (GlobalVars.notStartFollowReceiver != null) unregisterReceiver(GlobalVars.notStartFollowReceiver);
		// Nulling both fields after unregistering matters: a later service instance would
		// otherwise try to unregister a receiver that was registered on this instance's context,
		// and Android rejects that with IllegalArgumentException.
		GlobalVars.notAcceptFollowReceiver = null;
		GlobalVars.notStartFollowReceiver = null;
		super.onDestroy();
	}

	@Override
	protected void onError(Context context, String errorId) {
		// Errors are only logged; nothing here retries or tells the user.
		Log.i(TAG, "onError: errorId = " + errorId);
	}

	@Override
    protected void onMessage(final Context context, Intent intent) {
        Log.i(TAG, "onMessage");
		
        // Messages that arrive before the application reports saved user data are dropped without
        // a notification. The cast requires the Application object to be a GlobalVars.
        if(!((GlobalVars)this.getApplication()).isUserDataSaved())
    	{
    		return;
    	}
        
        Bundle bundle = intent.getExtras();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The type extra arrives as a decimal string, so "3" becomes 3 and selects the comment
        // branch. A missing or non-numeric value makes Integer.valueOf throw NumberFormatException
        // before any branch runs.
        int notification_type=Integer.valueOf(bundle.getString("type"));
             
		// Start following
        if(notification_type == 1 && settings.getBoolean("alertas_seguidores_ligado", true))
		{
			 // Each branch also checks its own preference, which counts as switched on when the
			 // user never set it. Types other than 1, 3, 5 and 6, such as 2 or 4, match no branch
			 // and show nothing.
			 processStartFollowingMessage(context, intent);
		}
		// Add comment
        else if(notification_type == 3 && settings.getBoolean("alertas_comentarios_ligado", true))
		{
			 processAddCommentMessage(context, intent);
		}
		// Shared story
        else if(notification_type == 5 && settings.getBoolean("alertas_partilhar_historas_ligado", true))
		{
			 processSharedStoryMessage(context, intent);
		}
		// Ask following
        else if(notification_type == 6 && settings.getBoolean("alertas_pedidos_para_seguir_ligado", true))
		{
			 processAskFollowingMessage(context, intent);
		}
    }

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "onRegistered: regId = " + regId);
	    
		// Passes the new registration id to RegisterOnServerTask as the sole element of its
		// argument array; a fresh task object is built for every registration.
		registerTask = new RegisterOnServerTask();
		registerTask.execute(new String[]{regId});
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "onUnregistered: regId = " + regId);
		
		// Mirrors onRegistered: the id that was dropped goes to a newly built
		// UnregisterOnServerTask.
		unregisterTask = new UnregisterOnServerTask();
		unregisterTask.execute(new String[]{regId});
	}

	// Ask following
	private void processAskFollowingMessage(Context context, Intent intent)
	{
        
        Bundle bundle = intent.getExtras();
        
        // Both extras are JSON strings; GlobalVars.getUserFromJson turns each one into a User.
        String author=bundle.getString("author");
        String target=bundle.getString("target");
        
        User author_user=GlobalVars.getUserFromJson(author);
        User target_user=GlobalVars.getUserFromJson(target);
        
        // If either user cannot be built from its JSON, the message ends here and no notification
        // appears.
        if(author_user==null || target_user==null)
        {
        	return;
        }
        
        // JELLY_BEAN is API level 16, the level named in @TargetApi(16) on the builders that add
        // action buttons. Older devices get a notification that only opens a screen when tapped.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	createJellyBeanAskFollowingNotification(context,author_user,target_user);
 		} else { // do it the ugly way
 			createAskFollowingNotification(context,author_user,target_user);
            
 		}
	}
	
	// Ask following
	private void createAskFollowingNotification(Context context, User author, User target)
	{
		// Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.wants_to_follow);
		
		// Tapping opens the pending requests screen. CLEAR_TOP with SINGLE_TOP reuses an instance
		// already at the top instead of stacking a new one.
		Intent requestsPageIntent = new Intent(GCMIntentService.this, PendingRequestsActivity.class);
		requestsPageIntent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches
		// this intent and creates a new one.
		PendingIntent requestsPageActionPendingIntent = PendingIntent.getActivity(
																						context, 
																						0, 
																						requestsPageIntent,
																						PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
												.setSmallIcon(R.drawable.ic_launcher)
												.setContentTitle(this.getString(R.string.app_name))
												.setTicker(notification_text)
												.setContentText(notification_text);
		mBuilder.setContentIntent(requestsPageActionPendingIntent);
		// Auto-cancel removes the notification once it is tapped.
		mBuilder.setAutoCancel(true);
		// The notification is posted under the shared R.id.fastories_notification id with no tag.
		// It therefore replaces whatever notification this service showed last, whatever its type.
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
			
	// Ask following
	@TargetApi(16)
	private void createJellyBeanAskFollowingNotification(Context context, User author, User target)
	{
		// Register broadcast receiver to receive the accept action from the notification
		if (GlobalVars.notAcceptFollowReceiver != null) unregisterReceiver(GlobalVars.notAcceptFollowReceiver);
		// The receiver is kept in a static GlobalVars field so that the next ask-follow message,
		// and onDestroy, can reach it and unregister it.
		GlobalVars.notAcceptFollowReceiver = new NotificationActionAcceptFollowBroadcastReceiver();
		// Only senders holding the app's C2D_MESSAGE permission can deliver this action. The
		// receiver of an earlier message is unregistered first, and this one goes with the service.
		registerReceiver(GlobalVars.notAcceptFollowReceiver, new IntentFilter("pt.teldenex.Fastories.ACTION_ACCEPT_FOLLOW"), Manifest.permission.C2D_MESSAGE, null);
			
		// Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.wants_to_follow);
		
		// Create notification action
		Intent requestsPageActionIntent = new Intent(GCMIntentService.this, PendingRequestsActivity.class);
		// The profile action opens the author's details, with the author's id in the user_id
		// extra.
		Intent userPageActionIntent = new Intent(GCMIntentService.this, UserDetailsActivity.class);
		Bundle b = new Bundle();
		b.putInt("user_id", author.getId());
		userPageActionIntent.putExtras(b);
		// The accept action is a broadcast with the custom action string. setPackage limits
		// delivery to receivers in this app, and user_id carries the author whose request is
		// accepted.
		Intent aproveFollowActionIntent = new Intent("pt.teldenex.Fastories.ACTION_ACCEPT_FOLLOW");
		aproveFollowActionIntent.setPackage(getPackageName());
		aproveFollowActionIntent.putExtra("user_id", author.getId());
		// The request code is the clock in milliseconds cast to int, which keeps only the low 32
		// bits and can be negative; for example, 4294967297 ms becomes 1. Flag 0 returns any
		// matching PendingIntent unchanged, so a code that differs per message keeps each accept
		// button bound to its own user_id.
		PendingIntent aproveFollowActionPendingIntent = PendingIntent.getBroadcast(this, (int)System.currentTimeMillis(), aproveFollowActionIntent, 0);

		// The content tap opens the requests list. Its intent has no extras, so code 0 with
		// FLAG_UPDATE_CURRENT can share one PendingIntent across messages.
		PendingIntent requestsPageActionPendingIntent = PendingIntent.getActivity(
																  				   context, 
																  				   0, 
																  				   requestsPageActionIntent,
																  				   PendingIntent.FLAG_UPDATE_CURRENT);
		
		// This code may equal the accept action's, but one PendingIntent is an activity and the
		// other a broadcast, so the two never match.
		PendingIntent userPageActionPendingIntent = PendingIntent.getActivity(
																				context, 
																				(int)System.currentTimeMillis(), 
																				userPageActionIntent,
																				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Build notification
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
												.setSmallIcon(R.drawable.ic_launcher)
												.setContentTitle(this.getString(R.string.app_name))
												.setTicker(notification_text)
												.setContentText(notification_text)
												.addAction(R.drawable.ic_action_accept, context.getString(R.string.accept), aproveFollowActionPendingIntent)
												.addAction(R.drawable.ic_action_profile, context.getString(R.string.profile_of)+" "+author.getName(), userPageActionPendingIntent);
		
		// Create notification	
		Bitmap user_picture=GlobalVars.getBitmapFromURL("http://stories.example"+author.getPhoto());
		// The author's photo path is appended to a fixed site prefix. When no bitmap comes back,
		// the notification just has no large icon.
		if(user_picture!=null)
		{
			mBuilder.setLargeIcon(user_picture);
		}
		mBuilder.setContentIntent(requestsPageActionPendingIntent);
		mBuilder.setAutoCancel(true);
		// DEFAULT_ALL turns on the default sound, vibration and lights; PRIORITY_MAX ranks this
		// notification above normal ones.
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setPriority(Notification.PRIORITY_MAX);
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
		
		
	private void processSharedStoryMessage(Context context, Intent intent)
	{
        
        Bundle bundle = intent.getExtras();
        
        String author=bundle.getString("author");
        String target=bundle.getString("target");
        // story_id arrives as a string. A missing or non-numeric value throws
        // NumberFormatException before any notification is built.
        int story_id=Integer.valueOf(bundle.getString("story_id"));
        String story_title=bundle.getString("story_title");
        String story_slug=bundle.getString("story_slug");
        String story_content=bundle.getString("story_content");
        // message is an optional note from the sharer; on Jelly Bean and later it becomes the
        // expanded summary.
        String message=bundle.getString("message");
        
        User author_user=GlobalVars.getUserFromJson(author);
        User target_user=GlobalVars.getUserFromJson(target);
        
        // As in the other handlers, both users must parse or nothing is shown.
        if(author_user==null || target_user==null)
        {
        	return;
        }
        
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	createJellyBeanSharedStoryNotification(context,author_user,target_user,story_id,story_title,story_slug,story_content,message);
 		} else { // do it the ugly way
 			createSharedStoryNotification(context,author_user,target_user,story_id,story_title,story_slug,story_content,message);
            
 		}
	}
			
	// Shared story
	private void createSharedStoryNotification(Context context, User author, User target, int story_id, String story_title, String story_slug, String story_content, String message)
	{
		// Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.shared_a_story_with_you);
		
		// Create notification action
		Intent storyDetailActionIntent = new Intent(GCMIntentService.this, StoryDetailActivity.class);
		// item_id tells StoryDetailActivity which story to open.
		storyDetailActionIntent.putExtra("item_id", story_id);
		
		storyDetailActionIntent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// PendingIntent matching ignores extras, so reusing an existing one would keep a previous
		// story's item_id. FLAG_CANCEL_CURRENT drops that one so this story's id takes effect.
		PendingIntent storyDetailActionPendingIntent = PendingIntent.getActivity(
																				context, 
																				0, 
																				storyDetailActionIntent,
																				PendingIntent.FLAG_CANCEL_CURRENT);
		// The story title is the notification title, whereas the follow notifications show the app
		// name.
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
												.setSmallIcon(R.drawable.ic_launcher)
												.setContentTitle(story_title)
												.setTicker(notification_text)
												.setContentText(notification_text);
		mBuilder.setContentIntent(storyDetailActionPendingIntent);
		mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
		
	// Shared story
	@TargetApi(16)
	private void createJellyBeanSharedStoryNotification(Context context, User author, User target, int story_id, String story_title, String story_slug, String story_content, String message)
	{	
		// Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.shared_a_story_with_you);
		
		// Create notification action
		Intent storyDetailActionIntent = new Intent(GCMIntentService.this, StoryDetailActivity.class);
		// The tap target and the Comment button both open StoryDetailActivity with the same
		// item_id; only the go_to_comments extra tells them apart.
		storyDetailActionIntent.putExtra("item_id", story_id);
		
		Intent storyCommentDetailActionIntent = new Intent(GCMIntentService.this, StoryDetailActivity.class);
		storyCommentDetailActionIntent.putExtra("item_id", story_id);
		storyCommentDetailActionIntent.putExtra("go_to_comments", true);
		
		// The profile action opens the sharer's details by user_id.
		Intent userPageActionIntent = new Intent(GCMIntentService.this, UserDetailsActivity.class);
		Bundle b = new Bundle();
		b.putInt("user_id", author.getId());
		userPageActionIntent.putExtras(b);

		// All three PendingIntents take their request code from the clock at nearly the same
		// instant; the plain story one adds 1, so it never matches the Comment action's.
		PendingIntent storyCommentDetailActionPendingIntent = PendingIntent.getActivity(
																						  context, 
																						  (int)System.currentTimeMillis(), 
																						  storyCommentDetailActionIntent,
																						  PendingIntent.FLAG_UPDATE_CURRENT);
		
		PendingIntent storyDetailActionPendingIntent = PendingIntent.getActivity(
																				   context, 
																				   (int)System.currentTimeMillis() + 1, 
																				   storyDetailActionIntent,
																				   PendingIntent.FLAG_UPDATE_CURRENT);
		
		// This code can equal the Comment action's, but this intent targets UserDetailsActivity,
		// so the two never match.
		PendingIntent userPageActionPendingIntent = PendingIntent.getActivity(
																				context, 
																				(int)System.currentTimeMillis(), 
																				userPageActionIntent,
																				PendingIntent.FLAG_UPDATE_CURRENT);
				
		// Two buttons are added: Comment opens the story at its comments, and the profile button
		// is labelled with the sharer's name.
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
												.setSmallIcon(R.drawable.ic_launcher)
												.setContentTitle(story_title)
												.setTicker(notification_text)
												.setContentText(notification_text)
												.addAction(R.drawable.ic_action_reply, context.getString(R.string.comment_verb), storyCommentDetailActionPendingIntent)
												.addAction(R.drawable.ic_action_profile, context.getString(R.string.profile_of)+" "+author.getName(), userPageActionPendingIntent);
		
		// Same rule as for follow requests: no bitmap means no large icon.
		Bitmap user_picture=GlobalVars.getBitmapFromURL("http://stories.example"+author.getPhoto());
		if(user_picture!=null)
		{
			mBuilder.setLargeIcon(user_picture);
		}
		mBuilder.setContentIntent(storyDetailActionPendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setPriority(Notification.PRIORITY_MAX);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		// Content longer than 250 characters is cut to its first 250 plus an ellipsis, so a
		// 300-character story shows 253 characters. A story of exactly 250 characters is shown
		// whole.
		if(story_content.length()>250)
		{
			bigTextStyle.bigText(story_content.substring(0, 250)+"...");
		}
		else
		{
			bigTextStyle.bigText(story_content);
		}
		// TextUtils.isEmpty treats both null and "" as missing; in that case the summary falls
		// back to the shared-a-story text.
		if(!TextUtils.isEmpty(message))
		{
			bigTextStyle.setSummaryText(message); 
		}
		else
		{
			bigTextStyle.setSummaryText(notification_text); 
		}
		mBuilder.setStyle(bigTextStyle);
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
			
	// Start following
	private void processStartFollowingMessage(Context context, Intent intent)
	{
       
        Bundle bundle = intent.getExtras();
        
        String author=bundle.getString("author");
        String target=bundle.getString("target");
        
        User author_user=GlobalVars.getUserFromJson(author);
        User target_user=GlobalVars.getUserFromJson(target);
        
        if(author_user==null || target_user==null)
        {
        	return;
        }
        
        // Same split by API level as the other handlers.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	createJellyBeanStartFollowingNotification(context,author_user,target_user);
 		} else { // do it the ugly way
 			createStartFollowingNotification(context,author_user,target_user);
 		}
	}
		
		// Start following
	private void createStartFollowingNotification(Context context, User author, User target)
	{
		// Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.start_follow_you);
		
		// On older devices a tap opens the new follower's profile, keyed by user_id.
		Intent userPageActionIntent = new Intent(GCMIntentService.this, UserDetailsActivity.class);
		Bundle b = new Bundle();
		b.putInt("user_id", author.getId());
		userPageActionIntent.putExtras(b);

		userPageActionIntent.setFlags(
		Intent.FLAG_ACTIVITY_CLEAR_TOP |
		Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Code 0 with FLAG_CANCEL_CURRENT makes this PendingIntent carry the newest follower's
		// user_id. Otherwise an existing one for the same activity would keep its first extras.
		PendingIntent userPageActionPendingIntent = PendingIntent.getActivity(
																				  context, 
																				  0, 
																				  userPageActionIntent,
																				  PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
												.setSmallIcon(R.drawable.ic_launcher)
												.setContentTitle(this.getString(R.string.app_name))
												.setTicker(notification_text)
												.setContentText(notification_text);
		mBuilder.setContentIntent(userPageActionPendingIntent);
		mBuilder.setAutoCancel(true);
		
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
		
		// Start following
	@TargetApi(16)
	private void createJellyBeanStartFollowingNotification(Context context, User author, User target)
	{
		// Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.start_follow_you);
		
		// Create notification action
		Intent userPageActionIntent = new Intent(GCMIntentService.this, UserDetailsActivity.class);
		Bundle b = new Bundle();
		b.putInt("user_id", author.getId());
		userPageActionIntent.putExtras(b);
		// A clock-derived code gives each message its own profile PendingIntent. If two codes ever
		// coincide, FLAG_UPDATE_CURRENT writes the newer user_id into the existing one.
		PendingIntent userPageActionPendingIntent = PendingIntent.getActivity(
																				context, 
																				(int)System.currentTimeMillis(), 
																				userPageActionIntent,
																				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
												.setSmallIcon(R.drawable.ic_launcher)
												.setContentTitle(this.getString(R.string.app_name))
												.setTicker(notification_text)
												.setContentText(notification_text);
		
		// The saved user token is read from the private "Fastories" preferences, falling back to
		// an empty string. FastoriesApi uses it to ask whether the current user already follows
		// the author.
		FastoriesApi api = new FastoriesApi();
		SharedPreferences settings = getSharedPreferences("Fastories", MODE_PRIVATE);
		String user_token = settings.getString("user_token", "");
		
		// Check if we are not already following the user
		boolean is_follwing=api.isFollowingUser(user_token, author.getId());
		// The Follow button and its receiver are added only when the user is not yet following;
		// otherwise the notification just opens the profile.
		if(!is_follwing)
		{
			// Register broadcast receiver to receive the follow action from the notification
			if (GlobalVars.notStartFollowReceiver != null) unregisterReceiver(GlobalVars.notStartFollowReceiver);
			// As with the accept receiver, the static field lets a later message or onDestroy
			// unregister it.
			GlobalVars.notStartFollowReceiver = new NotificationActionStartFollowBroadcastReceiver();
			// This receiver, guarded by the same permission, handles the Follow button. The one of
			// an earlier message is unregistered first, and this one goes with the service.
			registerReceiver(GlobalVars.notStartFollowReceiver, new IntentFilter("pt.teldenex.Fastories.ACTION_FOLLOW"), Manifest.permission.C2D_MESSAGE, null);
			
			// The broadcast is limited to this package; user_id names the author to follow.
			Intent followActionIntent = new Intent("pt.teldenex.Fastories.ACTION_FOLLOW");
			followActionIntent.setPackage(getPackageName());
			followActionIntent.putExtra("user_id", author.getId());
			// Flag 0 returns any matching PendingIntent unchanged, so the per-message clock code
			// keeps this button's user_id from being replaced by an older one.
			PendingIntent followActionPendingIntent = PendingIntent.getBroadcast(this, (int)System.currentTimeMillis(), followActionIntent, 0);
			
			// Added after the base builder is set up, so the Follow button appears only on this
			// branch.
			mBuilder.addAction(R.drawable.ic_action_start_follow, this.getString(R.string.follow), followActionPendingIntent);
		}
					
		Bitmap user_picture=GlobalVars.getBitmapFromURL("http://stories.example"+author.getPhoto());
		if(user_picture!=null)
		{
			mBuilder.setLargeIcon(user_picture);
		}
		mBuilder.setContentIntent(userPageActionPendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setPriority(Notification.PRIORITY_MAX);
				
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
	
	// Add comment
	private void processAddCommentMessage(Context context, Intent intent)
	{
        
        Bundle bundle = intent.getExtras();
        
        String author=bundle.getString("author");
        String target=bundle.getString("target");
        // Parsed the same way as in the shared-story handler, with the same NumberFormatException
        // on bad input.
        int story_id=Integer.valueOf(bundle.getString("story_id"));
        String story_title=bundle.getString("story_title");
        String story_slug=bundle.getString("story_slug");
        // comment_text fills the expanded view on Jelly Bean and later; the older path shows only
        // the one-line text.
        String comment_text=bundle.getString("comment_text");
        
        User author_user=GlobalVars.getUserFromJson(author);
        User target_user=GlobalVars.getUserFromJson(target);
        
        // Comments are shown only when both users parse.
        if(author_user==null || target_user==null)
        {
        	return;
        }
        
        // Same split by API level as the other handlers.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	createJellyBeanAddCommentMessageNotification(context,author_user,target_user,story_id,story_title,story_slug,comment_text);
 		} else { // do it the ugly way
 			createAddCommentMessageNotification(context,author_user,target_user,story_id,story_title,story_slug,comment_text);
        }
	}

	@TargetApi(16)
	private void createJellyBeanAddCommentMessageNotification(Context context, User author, User target, int story_id, String story_title, String story_slug, String comment_text)
	{
        // Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.commented);
		
			// Create notification action
			Intent storyDetailActionIntent = new Intent(GCMIntentService.this, StoryDetailActivity.class);
			// A plain tap opens the story; the Comment button below opens it at its comments
			// through go_to_comments.
			storyDetailActionIntent.putExtra("item_id", story_id);
			
			Intent storyCommentDetailActionIntent = new Intent(GCMIntentService.this, StoryDetailActivity.class);
			storyCommentDetailActionIntent.putExtra("item_id", story_id);
			storyCommentDetailActionIntent.putExtra("go_to_comments", true);
			
			// The profile action opens the commenter's details.
			Intent userPageActionIntent = new Intent(GCMIntentService.this, UserDetailsActivity.class);
			Bundle b = new Bundle();
			b.putInt("user_id", author.getId());
			userPageActionIntent.putExtras(b);
		

        // Here the tap takes the bare clock code and the Comment action takes the +1 code, the
        // reverse of the shared-story method; either order keeps them distinct.
        PendingIntent storyDetailActionPendingIntent = PendingIntent.getActivity(
                																	context, 
                																	(int)System.currentTimeMillis(), 
                																	storyDetailActionIntent,
                																	PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Adding 1 keeps the Comment action apart from the story tap made in the same millisecond.
        PendingIntent storyCommentDetailActionPendingIntent = PendingIntent.getActivity(
																						  context, 
																						  (int)System.currentTimeMillis() + 1, 
																						  storyCommentDetailActionIntent,
																						  PendingIntent.FLAG_UPDATE_CURRENT);

        // This code may repeat the tap's, but the intent targets another activity, so the two
        // never match.
        PendingIntent userPageActionPendingIntent = PendingIntent.getActivity(
																				context, 
																				(int)System.currentTimeMillis(), 
																				userPageActionIntent,
																				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(story_title)
				.setTicker(notification_text)
				.setContentText(notification_text)
				.addAction(R.drawable.ic_action_reply, context.getString(R.string.comment_verb), storyCommentDetailActionPendingIntent)
				.addAction(R.drawable.ic_action_profile, context.getString(R.string.profile_of)+" "+author.getName(), userPageActionPendingIntent);
		
		// No bitmap means no large icon, as in the other builders.
		Bitmap user_picture=GlobalVars.getBitmapFromURL("http://stories.example"+author.getPhoto());
		if(user_picture!=null)
		{
			mBuilder.setLargeIcon(user_picture);
		}
		mBuilder.setContentIntent(storyDetailActionPendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setPriority(Notification.PRIORITY_MAX);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		// The whole comment goes into the expanded text, with no 250-character cut as used for
		// shared stories. The summary repeats the one-line text.
		bigTextStyle.bigText(comment_text);
		bigTextStyle.setSummaryText(notification_text); 
		mBuilder.setStyle(bigTextStyle);

        // Create notification object
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
	
	// Add comment
	private void createAddCommentMessageNotification(Context context, User author, User target, int story_id, String story_title, String story_slug, String comment_text)
	{
		// Create notification text
		String notification_text=author.getName() + " " + this.getString(R.string.commented);
		
		Intent storyDetailActionIntent = new Intent(GCMIntentService.this, StoryDetailActivity.class);
		storyDetailActionIntent.putExtra("item_id", story_id);
		// CLEAR_TOP with SINGLE_TOP reuses a story screen already at the top rather than stacking
		// another.
		storyDetailActionIntent.setFlags(
		Intent.FLAG_ACTIVITY_CLEAR_TOP |
		Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Because extras are ignored when matching, FLAG_CANCEL_CURRENT replaces any earlier story
		// PendingIntent so this comment's item_id is the one delivered.
		PendingIntent storyDetailActionPendingIntent = PendingIntent.getActivity(
																				context, 
																				0, 
																				storyDetailActionIntent,
																				PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(GCMIntentService.this)
												.setSmallIcon(R.drawable.ic_launcher)
												.setContentTitle(story_title)
												.setTicker(notification_text)
												.setContentText(notification_text);
		// The tap opens the story, and auto-cancel then clears the notification.
		mBuilder.setContentIntent(storyDetailActionPendingIntent);
		mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.id.fastories_notification, mBuilder.build());
	}
}
