package apps.cylario.fileboost;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The file browser of PickFile where a tap selects or deselects a file; the button sends all the
 * chosen files.
 */
public class PickMultiFile extends PickFile {

	List<String> chosen = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button send = (Button) findViewById(R.id.send_files);
		send.setVisibility(View.VISIBLE);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!chosen.isEmpty()) {
					// No path holds a new line, so it joins them
					String files = "";
					for (String path : chosen)
						files += (files.equals("") ? "" : "\n") + path;
					askComment(files);
				}
			}
		});
	}

	@Override
	void fill(File dir) {
		super.fill(dir);
		for (Option o : options)
			if (chosen.contains(o.getPath()))
				o.setViewSelected();
	}

	@Override
	void onFileChosen(Option o) {
		o.setViewSelected();
		if (o.getViewSelected())
			chosen.add(o.getPath());
		else
			chosen.remove(o.getPath());
		adapter.notifyDataSetChanged();
	}
}
