/*
 * Binds a list of Option entries to grid cells. getView reuses a recycled cell through its
 * ViewHolder tag, or inflates layoutId, then picks an icon from the entry's type or file extension
 * and sets the texts, lock and counter badges. It also starts asynchronous thumbnail and avatar
 * loads through appState.imageLoader. Loaded bitmaps go into the two LRU maps of the shared Cache,
 * keyed by preview URL and by uploader, so a later bind of the same key sets the bitmap directly
 * instead of loading it again.
 */
package apps.cylario.fileboost;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cylario.util.OptimisedImageView;

import java.util.List;

public class GridArrayAdapter extends ArrayAdapter<Option> {
	
    private Context context; 
    private int layoutId;
    private List<Option> items; 
    SharedPreferences pref;
    boolean show_thumbs;
    
    Cache cache;
    MyApp appState;
    
    public GridArrayAdapter(Context context,int textViewResourceId, List<Option> objects, MyApp aState) { 
        super(context, textViewResourceId, objects);
        this. context = context;
        this.layoutId = textViewResourceId;
        this.items = objects;
        pref = this. context.getSharedPreferences("image_data", Context.MODE_PRIVATE);	 
    	SharedPreferences pref_settings = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);  
    	// Defaults to true when the setting was never saved; it is read once here, so changing it
    	// later only affects adapters built afterwards.
    	show_thumbs = pref_settings.getBoolean("show_thumbnails", true);
    	
    	cache = new Cache();
    	
    	// The badge drawable ids are looked up once and reused by every getView call.
    	cache.id_comments = R.drawable.comment;			
		cache.id_higlight = R.drawable.highlight;
		cache.id_lock = R.drawable.lock;
		
		appState = aState;
		
    }

    /**
     * Reads from the list given to the constructor, the same object handed to the ArrayAdapter
     * superclass, so both see changes to that list.
     */
    @Override
    public Option getItem(int i) { 
	    return items.get( i);
	}
    
    /**
     * Per-adapter state shared by all cells: bm keys thumbnails by preview URL plus "?type=large",
     * and bu keys rounded avatars by the uploader string.
     */
    class Cache {
    	int id_comments = 0, id_higlight = 0, id_lock = 0, idRes = 0;
    	int colors[] = {R.color.grid1, R.color.grid2, R.color.grid3, R.color.grid4, R.color.grid5};
    	// Only the 24 bitmaps used last are kept in each.
    	LruCache<String, Bitmap> bm = new LruCache<String, Bitmap>(24);
    	LruCache<String, Bitmap> bu = new LruCache<String, Bitmap>(24);
    }
    
    /**
     * Keeps the views found in one inflated cell, stored as the cell's tag, so a recycled cell
     * skips the findViewById lookups.
     */
    static class ViewHolder {
		OptimisedImageView ib, i1, i3, ir;
		TextView tvw, t1, t2, t3, t4;
		RelativeLayout l1,r1,rt1,rt2;
	}
	
    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
		View item = convertView;
		Bitmap bm = null;
    	
		// A recycled cell is reused only when its tag is a ViewHolder; any other view is replaced
		// by a freshly inflated one.
		if (item != null && item.getTag() instanceof ViewHolder) {
			holder = (ViewHolder)item.getTag();
		}
		else {
	        LayoutInflater vi = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	        item = vi.inflate(layoutId, null);
	        holder = new ViewHolder();
	        holder.t1 = (TextView) item.findViewById( R.id.TextView01);
	        holder.t2 = (TextView) item.findViewById( R.id.TextView02);
	        holder.i1 = (OptimisedImageView) item.findViewById( R.id.ImageView01);
	        holder.i3 = (OptimisedImageView) item.findViewById( R.id.ImageView03);
	        holder.t3 = (TextView) item.findViewById( R.id.TextView03);
	        holder.t4 = (TextView) item.findViewById( R.id.TextView04);
	        holder.tvw = (TextView) item.findViewById( R.id.TextViewWhen);
	        holder.l1 = (RelativeLayout) item.findViewById( R.id.LinearLayoutGlobal);
	        holder.rt1 = (RelativeLayout)  item.findViewById( R.id.relative_text1);
	        holder.rt2 = (RelativeLayout)  item.findViewById( R.id.relative_text2);
	        holder.ib = (OptimisedImageView)  item.findViewById( R.id.ImageView_back);
	        holder.ir = (OptimisedImageView)  item.findViewById( R.id.ImageViewResume);
	        item.setTag(holder);
	    }
		
		final Option o = items.get( position);
		
		if(o != null) {
			String name = o.getName();
			String data = o.getData();
			int type = o.getType();
			int news = o.getNews(); 
			String created = o.getCreated();
			String when = o.getWhen();
			boolean highlight = o.getHighlight();
			boolean is_private = o.getPrivate();
			
			final String uploader = o.getUser();
			String url_preview = o.getPreview();
			
			boolean has_background = true;
			
			// Selected entries, marked by setViewSelected, get the selected colour behind the
			// thumbnail view; others go back to white, since the cell may come from another entry.
			if(o.getViewSelected()) {
				holder.ib.setBackgroundColor(context.getResources().getColor(R.color.selected));
				holder.ib.setAlpha(250);
			} else {
				holder.ib.setBackgroundColor(context.getResources().getColor(R.color.white));
			}

			// Type decides the icon first: 0 and 3 give the fellow icon, 2 the group icon and 5
			// the star. Otherwise data "Folder" or "Parent Directory" gives the folder icon, and
			// anything else gives the drawable for the name's extension as found by getExtension
			// and getExtensionDrawable.
			int idRes = 0;
			if( type == 0) {
				idRes = R.drawable.fellow2; // Fellow
			} else if( type == 2) {
				idRes = R.drawable.group; // Group
			} else if( type == 3) {
			    idRes = R.drawable.fellow2;	
			} else if( type == 5) {
			    idRes = R.drawable.star;	
			} else if( "Folder".equals(o.getData())) {
				idRes = R.drawable.folder; // Folder			
			} else if( "Parent Directory".equals(o.getData())) {
				idRes = R.drawable.folder; // Folder
			} else {
				idRes = SupportFB.getExtensionDrawable(SupportFB.getExtension( o.getName()));
			}
			
			// Fellows and groups hide the first text block and the avatar view, and pad the second
			// block by 8 px on the left and 4 px on top.
			if( type == 2 || type == 0) {
				holder.rt1.setVisibility(View.GONE);
				holder.rt2.setPadding(8,4,0,0);
				holder.i1.setVisibility(View.INVISIBLE);
			}
			
			holder.t1.setText( name); //File Name
			holder.t4.setText(created);
			holder.tvw.setText(when);
			holder.t2.setText( data);  //File data
			
			cache.idRes = idRes; 			
			// has_background is set true above and never changed, so both ib and ir always get the
			// icon; which of them shows is decided further down.
			if( has_background) 
				holder.ib.setImageResource(cache.idRes);
			holder.ir.setImageResource(cache.idRes);
			
			if( is_private) {
				holder.i3.setVisibility(View.VISIBLE);
				holder.i3.setImageResource(cache.id_lock);
			} else {
				holder.i3.setVisibility(View.INVISIBLE);
			}
			
			// A positive news count shows the number. Zero or another negative value without
			// highlight hides the badge, and -1 or a highlighted entry shows "!". For example,
			// news 3 shows "3", news 0 with highlight shows "!", and news -2 without highlight
			// hides it.
			if( news > 0) {
				holder.t3.setVisibility(View.VISIBLE);
				holder.t3.setText(news+"");
	        } else if(news != -1 && !highlight) {
				holder.t3.setVisibility(View.INVISIBLE);
	        } else {
	        	holder.t3.setVisibility(View.VISIBLE);
				holder.t3.setText("!");
	        }
			
			// Thumbnails are only tried for files (type 1) and fellows (type 0).
			if( type == 1 || type == 0) { // FILE OR FELLOW
				
				final String clau_imatge = o.getPreview()+"?type=large";
				
				// A cache hit is kept in bm and set further down. On a miss, the loader starts
				// only when thumbnails are on, the preview URL is not empty and the entry is a
				// fellow or an image file.
				bm = cache.bm.get(clau_imatge);
				if( bm == null) {
					if(show_thumbs && !o.getPreview().equals("") && (type == 0 || SupportFB.isImage(o.getName()))) {
						// Only the request URL carries the session fields from
						// appState.httpHelper.userData; the cache key stays the bare preview URL
						// plus suffix.
						String url_with_user =  clau_imatge+"&"+appState.httpHelper.userData;
						if( has_background) {
							// The loader draws into holder.ib by itself; onLoadingComplete only
							// stores the bitmap so that the next bind of this key skips the load.
							appState.imageLoader.displayImage( url_with_user, holder.ib, appState.loaderOptionsFile, new ImageLoadingListener() {
							@Override
								public void onLoadingStarted(String imageUri, View view) { }
							@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
								}
							@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									cache.bm.put(clau_imatge, loadedImage);
								}
							@Override
								public void onLoadingCancelled(String imageUri, View view) {
									Log.e("fileboost", "onLoadingFailed: "+clau_imatge);
								}
							});
						}
					} 
				} 
			}
			
			/**
			 * 
			 * Select image/video/... and thumbnail and/or icon
			 * 
			 */
			
			if( type != 0 && !SupportFB.isImage(o.getName())) {
        		// Non-image files that are not fellows show the icon view ir. Fellows and images
        		// show ib instead, with a cached thumbnail when one was found above.
        		holder.ib.setVisibility(View.GONE);
        		holder.ir.setVisibility(View.VISIBLE);
			} else {
				if(bm != null)
					holder.ib.setImageBitmap(bm); 
				holder.ir.setVisibility(View.GONE);
				holder.ib.setVisibility(View.VISIBLE);
			}
			 
            /** Avatar process **/
			 
			final String urlUsuari = uploader;
			// On a hit the stored rounded bitmap is set directly. On a miss the loader draws into
			// i1, and a rounded copy from getRoundedBitmap(loadedImage, -1) is stored for later
			// binds.
			Bitmap bm1 = cache.bu.get(urlUsuari);
			if (bm1 == null) {
				appState.imageLoader.displayImage( urlUsuari, holder.i1, appState.loaderOptionsFriend, new ImageLoadingListener() {
					@Override
						public void onLoadingStarted(String imageUri, View view) { }
					@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
					@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							 // A completed load without a bitmap stores nothing, so the next bind
							 // tries again.
							 if(loadedImage != null) {
								 Bitmap bm1 = SupportFB.getRoundedBitmap(loadedImage, -1);
								 cache.bu.put(urlUsuari, bm1);
							 }
						}
					@Override
						public void onLoadingCancelled(String imageUri, View view) { }
				});
			} else {
				holder.i1.setImageBitmap(bm1);
			}

		}
        // When the entry is null, the cell is returned without being bound.
        return item;
    }
    
}
