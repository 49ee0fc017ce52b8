/*
 * Shows the members of one group in a grid and lets the user send a friend request to a member,
 * leave the group, or open the screen for adding friends to it. onCreate reads the group id and
 * name from the intent and starts a thread that calls retrieveFriends, which fetches the members
 * and hands them to fillFriends on the UI thread. fillFriends fills the parallel lists user_ids
 * and user_names in the same order as the grid adapter, so a tapped position indexes both. Each
 * server call runs on a worker thread and returns to the UI thread to change views.
 */
package apps.cylario.fileboost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ViewSingleGroup extends ActionBarActivity {

	MyApp appState;

	String id;
	String name;

	LinearLayout loading;
	/**
	 * Written by the worker thread in retrieveFriends and read by the runnable it posts
	 * afterwards.
	 */
	JSONArray jsonArray;
	GridView lv_friends;

	private GridArrayAdapter adapter;

	/**
	 * Parallel to the adapter items: entry k of user_ids and of user_names belongs to grid
	 * position k.
	 */
	List<String> user_ids;
	List<String> user_names;

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.group, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_group);

		// extract Application Content
		appState = ((MyApp) this.getApplicationContext());

		// LOADING SCREEN
		loading = (LinearLayout) findViewById(R.id.loading_screen);
		// The loading panel stays up until retrieveFriends hides it, whether or not any members
		// came back.
		loading.setVisibility(View.VISIBLE);

		// EXTRACT PARAMETERS TO THE BUNDLE
		Bundle bundle = this.getIntent().getExtras();

		// GROUP ID
		id = bundle.getString("id");
		// GROUP NAME
		name = bundle.getString("name");

		setTitle(name);

		// LIST
		lv_friends = (GridView) findViewById(R.id.friend_list);

		new Thread(new Runnable() {
			@Override
			public void run() {

				// FILL IT
				retrieveFriends();

			}
		}).start();

		// ############ GOOGLE ANALYTICS #################
		appState.tracker.trackPageView("/ViewSingleGroup");
		appState.tracker.dispatch();
	}

	/**
	 * Makes a blocking network call, so it has to be called off the UI thread, as onCreate does.
	 */
	public void retrieveFriends() {

		// SERVER CONNECTION
		final String ws_to_call = "get_group_friends.php";
		final String urlParameters = "id=" + id;

		// CALL GROUP FRIENDS WEBSERVICE
		jsonArray = appState.httpHelper.requestArray(ws_to_call, urlParameters);

		runOnUiThread(new Runnable() {
			public void run() {

				// call all the friends at lv_friends
				if (!jsonArray.isEmpty()) {

					fillFriends(jsonArray);
				}

				// LOADING SCREEN
				loading.setVisibility(View.GONE);
				// Stop Loading
				setProgressBarIndeterminateVisibility(false);

			}
		});
	}

	private void fillFriends(JSONArray serverFiles) {

		List<Option> files = new ArrayList<Option>();

		// Recreated on each fill so the lists match the adapter built below.
		user_ids = new ArrayList<String>();
		user_names = new ArrayList<String>();

		try {
			// FILL THE FRIENDS OF THIS GROUP

			String name;
			String imageUrl;

			// get each friend and populate the list
			Iterator<JSONObject> i = serverFiles.iterator();
			// Each entry needs "name", "image" and "id"; a missing one throws before any list
			// grows for that entry, and the catch keeps the entries already read.
			while (i.hasNext()) {

				JSONObject entry = i.next();

				name = entry.get("name").toString();
				imageUrl = entry.get("image").toString();

				user_ids.add(entry.get("id").toString());
				// Only the name and image URL are filled into the Option; the other arguments are
				// empty or zero.
				files.add(new Option(name, "", "", 0, false, 0, "", "", false,
						"", imageUrl));

				user_names.add(name);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		adapter = new GridArrayAdapter(this, R.layout.grid_view, files, appState);

		lv_friends.setAdapter(adapter);
		// Shows the no_friends text when the adapter has no items.
		lv_friends.setEmptyView(appState.emptyListText(R.string.no_friends));

		lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lv, final View v, int pos,
					long id) {

				// The position from the grid indexes the parallel lists filled above.
				final String id_user = user_ids.get(pos);
				final String user_name = user_names.get(pos);

				// HERE CONFIRM THE ACTION WITH BUTTON DIALOG FIRST
				addFriend(id_user, user_name);

			}
		});
	}

	private void delete() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_delete_group);

		builder.setCancelable(false)
				.setPositiveButton(R.string.dialog_delete_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int ida) {

								// SERVER CONNECTION
								final String ws_to_call = "leave_group.php";
								// Sends the group id field, since this method has no id parameter
								// of its own.
								final String urlParameters = "id=" + id;

								// The request runs off the UI thread; the friends view opens
								// once it is answered.
								new Thread(new Runnable() {
									// Navigation waits here until the request returns, but the
									// reply is not checked before the friends view opens.
									public void run() {
										appState.httpHelper.request(ws_to_call,
												urlParameters);

										runOnUiThread(new Runnable() {
											public void run() {
												getActionBarHelper().setRefreshActionItemState(
														false);

												// Launch view friends
												Intent i = new Intent(getApplicationContext(),
														ViewFriends.class);
												startActivity(i);
												finish();
											}
										});
									}
								}).start();
							}
						})
				.setNegativeButton(R.string.dialog_delete_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();

		alert.show();
	}

	// SEND REQUEST WEBSERVICE
	private void addFriend(final String id, final String name) {
		// ASK IF SURE
		String question = getResources().getString(R.string.group_friend1);
		// The question reads group_friend1, a space, the member name, a space, then group_friend2.
		question += " " + name + " ";
		question += getResources().getString(R.string.group_friend2);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(question);

		builder.setCancelable(false)
				.setPositiveButton(R.string.dialog_delete_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id2) {

								// SERVER CONNECTION
								final String ws_to_call = "add_friend.php";
								// Here id is the tapped member's parameter, which hides the group
								// id field.
								final String urlParameters = "id=" + id;

								// The request runs off the UI thread, and its reply is shown on it.
								new Thread(new Runnable() {
									public void run() {
										final JSONObject json = appState.httpHelper.request(
												ws_to_call, urlParameters);

										runOnUiThread(new Runnable() {
											public void run() {
												// An empty reply shows nothing and leaves the
												// refresh indicator as it was.
												if (!json.isEmpty()) {

													getActionBarHelper()
															.setRefreshActionItemState(false);

													if (json.get("result").toString()
															.equals("0")) {

														String txt = getResources().getString(
																R.string.friend_req_sent);
														// The name is appended directly after the
														// friend_req_sent text, with no separator added.
														txt += name;
														Toast.makeText(getBaseContext(), txt,
																Toast.LENGTH_LONG).show();

													}
												}
											}
										});
									}
								}).start();
							}
						})
				.setNegativeButton(R.string.dialog_delete_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();

		alert.show();
	}

	// back button methods
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A back press opens the friends list and finishes this group screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent i = new Intent(this, ViewFriends.class);
			startActivity(i);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	// menu button listener
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// Home goes to ViewFiles, while the menu back item and the back key go to ViewFriends.
		case android.R.id.home:

			Intent i = new Intent(this, ViewFiles.class);
			startActivity(i);
			finish();
			break;

		case R.id.group_discard:

			delete();
			break;

		case R.id.group_add_friend:

			// KEEP GROUP ID
			Intent i2 = new Intent(getApplicationContext(),
					GroupAddFriends.class);
			Bundle bundle = new Bundle();
			// Only the group id is passed to GroupAddFriends, under the key "id", and this screen
			// is finished.
			bundle.putString("id", id);
			i2.putExtras(bundle);
			startActivity(i2);
			finish();
			break;
		case R.id.group_back:

			Intent i3 = new Intent(this, ViewFriends.class);
			startActivity(i3);
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}

}
