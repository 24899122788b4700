package de.obretix.piperapp.custom_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.obretix.piperapp.R;
import de.obretix.piperapp.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for markers. Decoded pictures stay in bitmaps, one per picture path, until
 * recycleBitmaps is called.
 */
public class MarkerAdapter extends ArrayAdapter<Marker>
{
	private final Context context;
	private List<Marker> markers;
	private final int rowResourceId;
	private HashMap<String, Bitmap> bitmaps;
	
	public MarkerAdapter(Context context, int textViewResourceId,
			List<Marker> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.markers = objects;
		this.rowResourceId = textViewResourceId;
		bitmaps = new HashMap<String, Bitmap>();
	}
	
	/**
	 * Frees every bitmap handed out so far. Rows still showing one of them must no longer be drawn
	 * after this.
	 */
	public void recycleBitmaps()
	{
		for(Bitmap b : bitmaps.values())
		{
			if(b != null)
				b.recycle();
		}
		bitmaps.clear();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A fresh row is inflated on every call, so convertView is never reused.
	    View rowView = inflater.inflate(rowResourceId, parent, false);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
	    TextView descTextView = (TextView) rowView.findViewById(R.id.descTextView);
	    TextView timeStampTextView = (TextView) rowView.findViewById(R.id.timeStampTextView);
	    
	    Marker m = markers.get(position);
	    Bitmap bitmap = null;
	    
	    // Get picture and display it in the row
	    if(markers.get(position).isPictureOnLocal())
	    {
	    	// A picture already decoded for this path is shown again
	    	bitmap = bitmaps.get(m.getPicture_path());
	    	if(bitmap == null)
	    	{
	    		// First decode with inJustDecodeBounds=true to check dimensions of image
			    final BitmapFactory.Options options = new BitmapFactory.Options();
			    // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
			    // allocates no pixels.
			    options.inJustDecodeBounds = true;
			    Bitmap b = BitmapFactory.decodeFile(m.getPicture_path(), options);
			    if(b != null)
			    	b.recycle();
		    
			    final int height = options.outHeight;
			    final int width = options.outWidth;
			    // Sample size that brings the longer side down to about 600 pixels
			    float scale = Math.max(width, height) / 600f;
			    BitmapFactory.Options options2 = new BitmapFactory.Options();
			    options2.inSampleSize = Math.round(scale);
		    
			    bitmap = BitmapFactory.decodeFile(m.getPicture_path(), options2);
			    // Kept so recycleBitmaps can free it later and later binds of the row reuse it.
			    bitmaps.put(m.getPicture_path(), bitmap);
	    	}
	    	imageView.setImageBitmap(bitmap);
	    }
	    else
	    {
	    	// Markers whose picture is not local show the cancel drawable instead of fetching a
	    	// picture.
	    	imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.cancel));
	    }
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	    descTextView.setText(m.getDescription());
	    timeStampTextView.setText(sdf.format(new Date(m.getTimestamp())));
	    
	    return rowView;
	  }
}
