/*
 * Shows a list of emotion pictures read from the "smileys" asset folder, each beside the
 * description at the same index in the emotions_strings array, and reports a tapped row to the
 * host. onAttach stores the activity and, when it implements SelectEmotionCallbacks, makes it the
 * callback target. onCreateView then builds the list from that activity's assets. Until such an
 * activity attaches, selections go to a static object that ignores them.
 */
package pt.teldenex.Fastories;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.InputStream;
import java.util.ArrayList;

public class SelectEmotionFragment extends SherlockFragment {

	private Activity attatched_activity;
	
	private View rootView;
	private ListView main_list;
	
	/**
	 * Starts as the shared no-op callbacks, so a click never reaches a null target.
	 */
	private  SelectEmotionCallbacks mCallbacks = selectEmotionCallbacks;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SelectEmotionCallbacks)  mCallbacks = (SelectEmotionCallbacks) activity;
		this.attatched_activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_select_emotion, container, false);
		this.main_list = (ListView)this.rootView.findViewById(R.id.activity_select_emotion_main_list);
		this.main_list.setOnItemClickListener(EmotionClicked);
		
		setEmotions();
		
		return this.rootView;
	}
	
	private AdapterView.OnItemClickListener EmotionClicked = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> adapter_view, View view, int position,long idx) {
			// Rows are reported counted from 1, so the first row sends 1, and only while the host
			// is a SelectEmotionActivity.
			if(SelectEmotionFragment.this.attatched_activity instanceof SelectEmotionActivity)
				SelectEmotionFragment.this.mCallbacks.emotionSelected(position+1);
		}
	};
	
	private void setEmotions(){
		ArrayList<Bitmap> emotions = new ArrayList<Bitmap>();
		String[] files;
		try {
			files = this.attatched_activity.getAssets().list("smileys");
			
			// Files that yield no bitmap are left out. Pictures and descriptions are matched only
			// by their position in the list.
			for(int i=0;i<files.length;i++){
				Bitmap bmp = this.getBitmapImageFromAssets(files[i]);
				if(bmp!=null)
					emotions.add(bmp);
			}
			
			// With no pictures, no adapter is set and the list stays empty. An exception thrown in
			// this block is ignored and also leaves the list without an adapter.
			if(emotions.size()>0){
				EmotionAdapter adapter = new EmotionAdapter(this.attatched_activity,R.layout.emotion_row,emotions);
				this.main_list.setAdapter(adapter);
			}
			
		} 
		catch (Exception e) {}
		
	}
	
	private class EmotionAdapter extends ArrayAdapter<Bitmap> {
	    private ArrayList<Bitmap> items;
	    private LayoutInflater inflater;
	    private String[] descriptions;

	    private EmotionAdapter(Context context, int textViewResourceId, ArrayList<Bitmap> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	            this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Read once per adapter. The array needs an entry for every picture, because
	            // getView indexes it by row position.
	            this.descriptions = getResources().getStringArray(R.array.emotions_strings);
	    }

	    @Override
		public int getCount() {
			return this.items.size();
		}
	    
		@Override
		public Bitmap getItem(int index) {
			return items.get(index);
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	            // Recycled rows are reused, but their two views are looked up again on every call.
	            View v = convertView;
	                
	            if (v == null) {
	                v = inflater.inflate(R.layout.emotion_row, parent, false);
	            }
	                  
	           ImageView emotion_picture =(ImageView)v.findViewById(R.id.emotion_row_main_panel_photo);
	           TextView emotion_description = (TextView)v.findViewById(R.id.emotion_row_main_panel_emotion_description);
	            
	           emotion_picture.setImageBitmap(this.items.get(position));
	           emotion_description.setText(this.descriptions[position]);
	            
	           return v;
	    }
	}
	
	public interface SelectEmotionCallbacks{
		public void emotionSelected(int sel);
	}
	
	/**
	 * Shared default that ignores selections, used while no implementing activity is attached.
	 */
	private static SelectEmotionCallbacks selectEmotionCallbacks = new SelectEmotionCallbacks(){
		public void emotionSelected(int sel){}
	};
	
	private Bitmap getBitmapImageFromAssets(String file_name){
		Bitmap bitmap = null;
		// 70 dp in pixels for this screen. At a density of 2.0 that is 140, the side of the square
		// each picture is scaled to.
		int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
		
		try 
    	{
    		AssetManager assetManager = attatched_activity.getAssets();
        	InputStream istr;
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	// Tells the decoder the asset was drawn for 120 dpi.
        	opts.inDensity = 120;
            istr = assetManager.open("smileys/"+file_name);
            bitmap = BitmapFactory.decodeStream(istr, null, opts);
            istr.close();
            // Both sides get imageWidth, so every picture becomes square whatever its shape. If
            // decoding gave null, this call throws, the catch swallows it, and null is returned.
            bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageWidth, true);
    	}
    	catch (Exception e) {}
    	
    	return bitmap;
	}
	
}
