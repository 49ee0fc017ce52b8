/*
 * Lists the comments of one file and posts new ones. On open, a cached JSON list from the
 * "global_lists" preferences fills the list at once; without one, the loading view is shown
 * instead. getComments then fetches fresh comments on a background thread, fills the list on the
 * UI thread and caches any non-empty result. The send button posts the URL-encoded text on another
 * thread and, on success, calls getComments again. The shared jsonArray field is written by these
 * threads and read by fill and the cache writes.
 */
package apps.cylario.fileboost;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Comments extends ActionBarActivity {
	
  // Adaptador de la lista de comentarios
  private FileArrayAdapter adapter;
  
  // Envio cuando escribo
  EditText myEditText;
  Button send;
  
  // Vista que carga
  LinearLayout loading;
  
  // Msg variable
  String msg;

  // files list
  List<Option> files;
  ListView lv;
	String name;
	int id_file;
	String urlExtras = "";

  // App State
  MyApp appState;
  /**
   * jsonArray holds the last list parsed from cache or from the server, and is the value written
   * back to the cache.
   */
  JSONArray jsonArray = new JSONArray();
  JSONObject jsonObject;
            
	// Ajustes donde se guardan las listas
	SharedPreferences pref;
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.comment, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
                                    
    setContentView(R.layout.comments);
    appState = ((MyApp)getApplicationContext());
    
    loading = (LinearLayout) findViewById(R.id.loading_screen);
    
    Bundle bundle=getIntent().getExtras();
    name = bundle.getString("name");
    id_file = bundle.getInt("id_file");
    setTitle(name);
    
    // Carga la lista
    lv = (ListView) findViewById(R.id.comment_list);
    // Recibo los archivos guardados en memoria
	  pref = getSharedPreferences("global_lists", MODE_PRIVATE);
    // The cache key is per file, so id_file 7 reads "file_comment_7". The default is an empty
    // string when nothing has been saved.
    String savedFiles = pref.getString("file_comment_"+id_file, "");
    if(savedFiles!=""){
      jsonArray = appState.httpHelper.parseArray(savedFiles);
      fill(jsonArray);
    }else{
      loading.setVisibility(View.VISIBLE);
    }
    
    // An empty list shows the no_files text built by appState.
    lv.setEmptyView(appState.emptyListText(R.string.no_files));
    
  	// Obtengo comentarios
    getComments();
    
    // Enviar comentario
    // Botones
    send = (Button)findViewById(R.id.send_total);
    send.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {        	
        	// myEditText to use for the EditText
        	myEditText = (EditText)findViewById(R.id.comment);
        	// Empty input does nothing: no request is sent and the button stays enabled.
        	if(!myEditText.getText().toString().equals("")){
	      
	      getActionBarHelper().setRefreshActionItemState(true);
	      
	      // Creamos un nuevo request
	      msg = myEditText.getText().toString();
	      //Limpiamos el myEditTexto
	      myEditText.setText("");
	      // Sending is disabled until the response is handled, and both result branches re-enable
	      // it.
	      send.setEnabled(false);
	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	  imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
	      
	        ( new Thread(new Runnable() {
	    		@Override
	    		public void run() {
                               
                                String m_encoded = "";
                                try {
                                   // If encoding throws, m_encoded stays "" and the request
                                   // carries an empty msg value.
                                   m_encoded = URLEncoder.encode(msg, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                   e.printStackTrace();
                                }
                                
			    		String path = "create_comment.php";
			    		// data carries the encoded text and forced the raw text. For example,
			    		// "hola mundo" for file 7 gives data "id=7&msg=hola+mundo" and forced
			    		// "id=7&msg=hola mundo".
			    		String data = "id="+id_file+"&msg="+m_encoded;
                                        String forced = "id="+id_file+"&msg="+msg;
	              // Espero la respuesta, esta funcion bloquea
                      jsonObject = appState.httpHelper.request(path, data, forced);
	              String result =  jsonObject.get("result").toString();
	              
	              // Con un resultado menor que 1 recargamos los comentarios, si no devolvemos el texto
	              if(Integer.parseInt(result)<1){
	            	  
           	  // A result below 1, such as 0, reloads the list. A result of 1 or more takes the
           	  // else branch.
           	  runOnUiThread(new Runnable() {
         		  @Override
		               public void run() {
	        	  		getActionBarHelper().setRefreshActionItemState(false);
                        loading.setVisibility(View.GONE);
	        	  		send.setEnabled(true);
	        	  		getComments();
	              }});  
	
	              }else{
		              runOnUiThread(new Runnable() {
		            	  @Override
			              public void run() {
			
		            		  // The sent text is put back into the field so it is not lost when
		            		  // the server returns a result of 1 or more.
		            		  myEditText.setText(msg);
		            		  getActionBarHelper().setRefreshActionItemState(false);
		            		  loading.setVisibility(View.GONE);
			                    send.setEnabled(true);
			              }});  
	              }
	      
	      // Creamos el pref para guardar la lista de comentarios
	      if(!jsonArray.isEmpty()){
	        // This stores jsonArray as it stands after the request, that is, the last list
	        // fetched, not the newly posted comment.
	        SharedPreferences.Editor pref_edit = pref.edit();
	        pref_edit.putString("file_comment_"+id_file, jsonArray.toJSONString());
	        pref_edit.commit();
	      }
	    		}
	    	 })).start();
        	}
        }
    });
    
    // Esconder el teclado
    InputMethodManager im = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Hides the keyboard when the screen opens.
      im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    
    // Analytics
    appState.tracker.trackPageView("/Comments");
    appState.tracker.dispatch();
    
    // Eliminamos los datos de las extensiones
    FileExtension.resetDashExtensionData(this);
  }
  
  // Funcion que llena la lista
  private void fill(JSONArray serverFiles) {
  	// The title, set to the file name in onCreate, is cleared whenever the list is filled.
  	setTitle("");
  	files = new ArrayList<Option>();
  	String name, info, umg;
  	long date;
  	
  	try {	
	    	JSONObject jsonObject;
	    	Iterator<JSONObject> objetos = serverFiles.iterator();
	    	while(objetos.hasNext()){
	    		jsonObject = objetos.next();
	    		
	    		// Sacando los datos
	    		name = jsonObject.get("name").toString();
	    		umg = jsonObject.get("image").toString();
	    		// The date is parsed as a long and formatted by SupportFB.formatTime, with the
	    		// message text placed on the next line.
	    		date = Long.parseLong(jsonObject.get("date").toString());
	    		info = SupportFB.formatTime(date)+"\n"+jsonObject.get("msg").toString();
	    		
	    		// Only the author name, the text with its date and the image value vary. The other
	    		// Option arguments are fixed.
	    		files.add(new Option(name, info, "", 0, false, 0, "", "", false, "", umg));
	    	}
  	 } catch (Exception e) {}
 
        // Any exception ends the loop, but the options parsed so far are still shown. For example,
        // if the third object lacks "date", only the first two appear.
        this.adapter = new FileArrayAdapter(getBaseContext(), R.layout.file_view, files, appState);
	
	// Lista de archivos
	lv.setAdapter(this.adapter);
  }
  
  // Funcion que obtiene los comentarios
  private void getComments(){
  	// Turns the refresh indicator on. It is turned off on the UI thread once the request returns.
  	getActionBarHelper().setRefreshActionItemState(true);
      
  	// Creamos un hilo que saque los comentarios
      ( new Thread(new Runnable() {
  		@Override
  		public void run() {
  			String path = "file_comments.php";
    		String data = "id="+id_file;
  			// Petición con resultado de JSONArray
  			jsonArray = appState.httpHelper.requestArray(path, data);
  			
  			runOnUiThread(new Runnable() {
  				@Override
  		            public void run() {
     				// An empty response leaves the list already on screen untouched.
     				if(!jsonArray.isEmpty()) fill(jsonArray);
     				getActionBarHelper().setRefreshActionItemState(false);
     				loading.setVisibility(View.GONE);
    		}});
    		
    		// Guardo los comentarios; an empty response keeps the cached list
    		if(!jsonArray.isEmpty()){
    	      SharedPreferences.Editor pref_edit = pref.edit();
    	      pref_edit.putString("file_comment_"+id_file, jsonArray.toJSONString());
    	      pref_edit.commit();
    		}
    	}
     })).start();
  }

  // Boton hacia atras
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {    
    // SHIFT BACK     
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        // Back returns to ViewSingleFile for the same id_file and finishes this screen.
        Intent i = new Intent(getApplicationContext(), ViewSingleFile.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id_file", id_file);
        i.putExtras(bundle);
        startActivity(i);
        finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_refresh:
    	  // Refresh starts a new background fetch, exactly as on open.
    	  getComments();
          break;
      case android.R.id.home:
          // Home goes to ViewFiles without a file id, unlike back and empty_back, which return to
          // this file.
          Intent i = new Intent(Comments.this, ViewFiles.class);
          startActivity(i);
          finish();
          break;
      case R.id.empty_back:
          i = new Intent(getApplicationContext(), ViewSingleFile.class);
          Bundle bundle = new Bundle();
          bundle.putInt("id_file", id_file);
          i.putExtras(bundle);
          startActivity(i);
          finish();
          break;
      }
      return super.onOptionsItemSelected(item);
  }
}
