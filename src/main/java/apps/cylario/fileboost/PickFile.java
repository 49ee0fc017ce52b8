package apps.cylario.fileboost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the external storage to choose the file to upload, then asks for its comment and
 * privacy and opens SelectContacts.
 */
public class PickFile extends ActionBarActivity {

	MyApp appState;
	ListView lv;
	List<Option> options;
	FileArrayAdapter adapter;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_file);
		appState = ((MyApp) getApplicationContext());
		lv = (ListView) findViewById(R.id.pick_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Option o = options.get(pos);
				if ("Folder".equals(o.getData()) || "Parent Directory".equals(o.getData()))
					fill(new File(o.getPath()));
				else
					onFileChosen(o);
			}
		});
		fill(Environment.getExternalStorageDirectory());

		appState.tracker.trackPageView("/" + getClass().getSimpleName());
		appState.tracker.dispatch();
	}

	/**
	 * Lists the folders and then the files of dir, by name, with the way up first.
	 */
	void fill(File dir) {
		setTitle(dir.getAbsolutePath());
		List<Option> folders = new ArrayList<Option>();
		List<Option> files = new ArrayList<Option>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory())
					folders.add(new Option(f.getName(), "Folder", f.getAbsolutePath(), 1));
				else
					files.add(new Option(f.getName(), SupportFB.formatSize("" + f.length()), f.getAbsolutePath(), 4));
			}
		}
		Comparator<Option> byName = new Comparator<Option>() {
			public int compare(Option a, Option b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(files, byName);
		folders.addAll(files);
		if (dir.getParentFile() != null)
			folders.add(0, new Option("..", "Parent Directory", dir.getParent(), 1));
		options = folders;
		adapter = new FileArrayAdapter(this, R.layout.file_view, options, appState);
		lv.setAdapter(adapter);
	}

	void onFileChosen(Option o) {
		askComment(o.getPath());
	}

	/**
	 * Asks for the comment and the private flag of the upload, then opens SelectContacts.
	 */
	void askComment(final String file) {
		final View form = getLayoutInflater().inflate(R.layout.upload_data, null);
		new AlertDialog.Builder(this)
			.setTitle(R.string.upload_data_title)
			.setView(form)
			.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(getApplicationContext(), SelectContacts.class);
					i.putExtra("file", file);
					i.putExtra("comment", ((EditText) form.findViewById(R.id.comment)).getText().toString());
					i.putExtra("is_private", ((CheckBox) form.findViewById(R.id.is_private)).isChecked());
					startActivity(i);
					finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, ViewFiles.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.empty_back:
				startActivity(new Intent(this, ViewFiles.class));
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
