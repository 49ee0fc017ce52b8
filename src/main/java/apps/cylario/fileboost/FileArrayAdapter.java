/*
 * Binds Option entries to list rows, reusing row views through a ViewHolder kept as each view's
 * tag. getView picks an icon from the entry's type, data text or name extension, then sets the
 * selection colour, lock icon and news badge. For type 0 entries, and type 4 entries whose name
 * ends in a common image extension, it loads a thumbnail through the app's image loader. Each
 * loaded bitmap is put in a per-adapter LruCache and later rows with the same key take it from
 * there. Whether thumbnails load is read from the "settings" preferences once, when the adapter is
 * built.
 */
package apps.cylario.fileboost;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Locale;

public class FileArrayAdapter extends ArrayAdapter<Option>{

	private Context ctx;
	private int layoutId;
	private List<Option> items;
	Cache cache;
	SharedPreferences pref;
	MyApp appState;
	
	boolean show_thumbs;

    public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects, MyApp state) {
        super(context, textViewResourceId, objects);
        this.ctx = context;
        this.layoutId = textViewResourceId;
        this.items = objects;
        pref = ctx.getSharedPreferences("image_data", Context.MODE_PRIVATE);
        SharedPreferences default_pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Read only here, so a changed setting applies only to adapters built after it.
		show_thumbs=default_pref.getBoolean("show_thumbnails", true);
		cache=new Cache();
		cache.id_comments=R.drawable.comment;
		cache.id_higlight=R.drawable.highlight;
		cache.id_lock=R.drawable.lock;
		appState=state;
    }
    
    /**
     * Reads the same list the adapter was built with, by position.
     */
    @Override
    public Option getItem(int i) {
        return items.get(i);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View item;
        ViewHolder holder;
        // A recycled view is reused only when its tag is a ViewHolder; any other view is replaced
        // by a fresh inflation.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = vi.inflate(layoutId, null);
            holder=new ViewHolder();
            holder.t1=(TextView)item.findViewById(R.id.TextView01);
            holder.t2=(TextView)item.findViewById(R.id.TextView02);
            holder.i1=(ImageView)item.findViewById(R.id.ImageView01);
            holder.i3=(ImageView)item.findViewById(R.id.ImageView03);
            holder.t3=(TextView)item.findViewById(R.id.TextView03);
            holder.t4=(TextView)item.findViewById(R.id.TextView04);
            holder.l1=(RelativeLayout)item.findViewById(R.id.LinearLayoutGlobal);
            item.setTag(holder);
        } else {
        	item = convertView;
        	holder=(ViewHolder)item.getTag();
        }
        
        final Option o = items.get(position);
        
        // A null entry returns the view without binding anything to it.
        if (o != null) {
        	final String name=o.getName();
        	String data=o.getData();
        	int type=o.getType();
        	final int news=o.getNews();
        	String created=o.getCreated();
        	boolean higlight=o.getHighlight();
        	boolean is_private=o.getPrivate();
        	final String url_preview = o.getPreview();
        	
        	// Both colours are set because views are recycled; setting only the selected one would
        	// carry it onto later rows.
        	if(o.getViewSelected()) holder.l1.setBackgroundColor(ctx.getResources().getColor(R.color.selected));
        	else holder.l1.setBackgroundColor(ctx.getResources().getColor(R.color.transparent));
        	
        	final int idRes;
        	// Types 0 and 3 share one icon. Other types, apart from 2 and 5, fall to the data text
        	// and then to the drawable SupportFB gives for the name's extension.
        	if (type==0) idRes = R.drawable.fellow2;
        	else if (type==2) idRes = R.drawable.group;
        	else if (type==3) idRes = R.drawable.fellow2;
        	else if (type==5) idRes = R.drawable.star;
        	else if (o.getData()=="Folder") idRes = R.drawable.folder;
        	else if (o.getData()=="Parent Directory") idRes = R.drawable.folder;
        	else {
        		String auxi=o.getName();
        		String extension=SupportFB.getExtension(auxi);
        		idRes = SupportFB.getExtensionDrawable(extension);
        	}
        	
        	holder.t1.setText(name);
        	holder.t2.setText(data);
        	holder.t4.setText(created);
        	
        	// Overwritten on every bind, so it only ever holds the icon of the last row bound.
        	cache.idRes=idRes;
        	holder.i1.setImageResource(cache.idRes);
        	
        	// Visibility is set in both cases so a recycled row never keeps the lock from an
        	// earlier entry.
        	if (is_private){
        		holder.i3.setVisibility(View.VISIBLE);
        		holder.i3.setImageResource(cache.id_lock);
            }
        	else
        		holder.i3.setVisibility(View.GONE);
        	
        	// A positive count is shown as is, for example news 3 shows "3"; news -1 or a
        	// highlight shows "!"; otherwise the badge is hidden but keeps its space.
        	if(news>0){
        		holder.t3.setVisibility(View.VISIBLE);
        		holder.t3.setText("" + news);
        	}
        	else if(news==-1 || higlight){
        		holder.t3.setVisibility(View.VISIBLE);
        		holder.t3.setText("!");
        	}
        	else{
        		holder.t3.setVisibility(View.INVISIBLE);
        	}
          	
        	final ImageView iv = holder.i1;
        	Handler h=new Handler(){
				@Override
				public void handleMessage(Message message) {
					Bitmap bmp = (Bitmap) message.obj;
					iv.setImageBitmap(bmp);
				}
			};
            
			// Reset on every bind so a recycled row does not keep CENTER_CROP from a thumbnail
			// row; only thumbnail rows switch to CENTER_CROP.
			holder.i1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if (type==0){
				holder.i1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The key is the preview URL with "?type=large" added, so a preview "u" is loaded
				// and cached as "u?type=large".
				final String clau_imatge = url_preview + "?type=large";
	            final Bitmap bm = cache.bitmaps.get(clau_imatge);
	            // Loaded bitmaps stay in cache.bitmaps for the life of this adapter, so later rows
	            // with the same key skip the loader. With thumbnails off and nothing cached, the
	            // type icon set above stays.
	            if(bm==null && show_thumbs){
	            	appState.imageLoader.displayImage(clau_imatge, holder.i1, appState.loaderOptionsFile, new ImageLoadingListener() {
	            		@Override public void onLoadingStarted(String imageUri, View view) {}
	            		@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
	            		@Override public void onLoadingCancelled(String imageUri, View view) {}
	            		// Only a completed load fills the cache; a failed or cancelled one leaves
	            		// the loader's own display settings in charge.
	            		@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { cache.bitmaps.put(clau_imatge, loadedImage); }
	            	});
	            }
	            else if(bm!=null){
	            	holder.i1.setImageBitmap(bm);
	            }
			} // fi type==0
			else if (type==4){
				// Lowercasing with a fixed English locale lets "PHOTO.JPG" match "jpg" whatever
				// the device's language.
				final String extension=SupportFB.getExtension(o.getName().toLowerCase(Locale.ENGLISH));
				if(extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("bmp") || extension.equals("gif")){
					holder.i1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					final String clau_imatge = "file://" + o.getPath();
		            final Bitmap bm = cache.bitmaps.get(clau_imatge);
		            if(bm==null && show_thumbs){
		            	appState.imageLoader.displayImage(clau_imatge, holder.i1, appState.loaderOptionsFile, new ImageLoadingListener() {
		            		@Override public void onLoadingStarted(String imageUri, View view) {}
		            		@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
		            		@Override public void onLoadingCancelled(String imageUri, View view) {}
		            		@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { cache.bitmaps.put(clau_imatge, loadedImage);
		            		}
		            	});
		            }
		            else if(bm!=null){
		            	holder.i1.setImageBitmap(bm);
		            }
				}
			}
        }
        return item;
    }
    
    /**
     * Holds the child views found at inflation so rebinding a recycled row needs no new lookups.
     */
    class ViewHolder{
        TextView t1;
        TextView t2;
        TextView t3;
        TextView t4;
        ImageView i1;
        ImageView i2;
        ImageView i3;
        RelativeLayout l1;
        RelativeLayout r1;
    }
    
    /**
     * This per-adapter holder keeps icon resource ids and bitmaps. LruCache is synchronized, keeps
     * only the 24 bitmaps used last and rejects null keys and values.
     */
    class Cache{
    	int id_comments=0;
    	int id_higlight=0;
    	int id_lock=0;
    	int idRes=0;
    	LruCache<String, Bitmap> bitmaps= new LruCache<String, Bitmap>(24);
    }
}
