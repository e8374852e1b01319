/*
 * Lists MP3 and M4A files from the device media store in a grid and hands the tapped file's path
 * and duration to AudioEditorActivity, then finishes with RESULT_OK. queryAudio is where the list
 * is rebuilt. It swaps in a new cursor, passes it to MediaLibrary.addFolders and updates
 * itemCount, which the inner adapter reads for its row count. The search box and the folder dialog
 * each set searchQuery or selectedFolder and call queryAudio again, so the two filters combine.
 * The adapter and the click handler share the one cursor, which onDestroy closes.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tr.com.ea.a.mm.R;

import melterix.util.MediaLibrary;
import melterix.util.TimeUtils;

public class AudioSelectionActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Current query result. Grid positions are cursor row positions, so the adapter and the click
	 * listener both move it by position.
	 */
	Cursor cursor;
	/**
	 * Static, so the last search text outlives this activity instance and is applied by the first
	 * query in onCreate.
	 */
	public static String searchQuery = "";
	String[] folderNames;
	String selectedFolder = "";
	GridView gridView;
	AudioGridAdapter adapter;
	int itemCount = 0;
	/**
	 * Checked item of the folder dialog; -1 opens it with nothing checked.
	 */
	int selectedFolderIndex = -1;

	// ------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so these come ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_selection_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new AudioGridAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setSmoothScrollbarEnabled(true);
		// Fills the grid once at start with the current search text and no folder filter.
		queryAudio(selectedFolder, searchQuery);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				cursor.moveToPosition(position);
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				String audioPath = cursor.getString(columnIndex);
				columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
				long duration = cursor.getLong(columnIndex);

				// MediaStore durations are in milliseconds. A value of 0 or less is sent as 1, so
				// the editor never receives a non-positive length.
				AudioEditorActivity.setAudio(audioPath, duration < 1 ? 1 : duration);
				AudioSelectionActivity.this.setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		});
		try {
			Answers.getInstance().logCustom(new CustomEvent("MenuActivity").putCustomAttribute("Page", "AudioSelection"));
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_audio_selection, menu);
		final SearchView searchView = (SearchView) findViewById(R.id.gif_search_view);
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				searchQuery = "";
				return true;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only stores the text and hides the keyboard. The list was already
				// refreshed by onQueryTextChange while typing.
				searchQuery = query;
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				searchQuery = query;
				queryAudio(selectedFolder, searchQuery);
				return true;
			}
		});
		return true;
	}

	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------

	private void queryAudio(String folderName, String filter) {

		// Exceptions are swallowed. One thrown by the query leaves the old cursor and item count
		// in place.
		try {
			ContentResolver cr = getContentResolver();

			String[] mediaColumns = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION };
			// folder and search text are bound as arguments so quotes in them stay literal
			List<String> whereArgs = new ArrayList<String>();
			// Base filter: path ends in .mp3 or .m4a, duration above 1000 ms, and size above zero.
			String where = "(" + MediaStore.Audio.Media.DATA + " like '%.mp3' or " + MediaStore.Audio.Media.DATA + " like '%.m4a' ) and " + MediaStore.Audio.Media.DURATION + " > 1000 and " + MediaStore.Audio.Media.SIZE + " > 0";
			if (folderName != null && folderName.length() > 0) {
				where = MediaStore.Audio.Media.DATA + " like ? and " + where;
				// Each extra clause is prepended and its argument inserted at index 0, so
				// placeholders and arguments stay in matching order. With folder "Music" and
				// filter "rock" the clause reads "_data like ? and _data like ? and (...)" with
				// arguments ["%rock%", "%/Music/%"]. The separators make the folder match a whole
				// path segment, so "/MyMusic/" does not match.
				whereArgs.add(0, "%" + File.separator + folderName + File.separator + "%");
			}
			if (filter != null && filter.length() > 0) {
				where = MediaStore.Audio.Media.DATA + " like ? and " + where;
				whereArgs.add(0, "%" + filter + "%");
			}
			// Rows come newest first, by descending _ID. The previous cursor is closed once replaced.
			Cursor previous = cursor;
			cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaColumns, where, whereArgs.toArray(new String[whereArgs.size()]), MediaStore.Audio.Media._ID + " DESC");
			if (previous != null) previous.close();
			// searchFolder later reads the keys of this same audioMap as the folder names to
			// choose from.
			MediaLibrary.addFolders(MediaLibrary.audioMap, cursor);
			itemCount = cursor == null ? 0 : cursor.getCount();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------------

	public class AudioGridAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		public AudioGridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Reads itemCount rather than the cursor, so a null cursor shows zero rows.
		 */
		public int getCount() {
			return itemCount;
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.audio_selection_grid_item, parent, false);
			}
			TextView audioName = (TextView) convertView.findViewById(R.id.audio_name);
			TextView duration = (TextView) convertView.findViewById(R.id.duration);
			TextView folderName = (TextView) convertView.findViewById(R.id.folderName);
			if (audioName != null) {
				try {
					cursor.moveToPosition(position);
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
					// Milliseconds become whole seconds for formatHms; for example 185000 becomes
					// 185.
					duration.setText(TimeUtils.formatHms(cursor.getInt(columnIndex) / 1000));
					columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					// The last segment is the file name and the one before it the parent folder:
					// "/sdcard/Music/song.mp3" splits into "", "sdcard", "Music", "song.mp3". A
					// path with a single segment throws here and the exception is swallowed below.
					String[] segments = cursor.getString(columnIndex).split(File.separator);
					audioName.setText(segments[segments.length - 1]);
					folderName.setText(segments[segments.length - 2]);
				} catch (Exception e) {
				}
			}
			return convertView;
		}
	}

	// ------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		if (cursor != null) {
			// Closes the last cursor. Earlier cursors are closed by queryAudio when they are
			// replaced.
			cursor.close();
		}
		super.onDestroy();
	}

	// ------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------------------

	public void searchFolder(View view) {
		// The choices are the keys of MediaLibrary.audioMap, which queryAudio passes each new
		// cursor to.
		Set<String> audioFolders = MediaLibrary.audioMap.keySet();
		folderNames = audioFolders.toArray(new String[audioFolders.size()]);

		// let the user pick the music folder to list

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle("Select Music Folder");
		// The stored index pre-checks the previous choice. Picking an item sets the folder filter,
		// re-runs the query with the current search text and closes the dialog.
		builder.setSingleChoiceItems(folderNames, selectedFolderIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedFolderIndex = which;
				selectedFolder = folderNames[selectedFolderIndex];
				queryAudio(selectedFolder, searchQuery);
				dialog.dismiss();
			}
		});
		builder.show();

	}

	// ------------------------------------------------------------------------

}
