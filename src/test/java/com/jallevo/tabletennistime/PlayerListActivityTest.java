/*
 * Tests the player list against its text file on external storage, which holds a count line and
 * then one pipe-separated row per player with an id first and a picture file name second. Each
 * test either seeds the file directly or adds players through PlayerActivity, then compares the
 * list's displayed names and the file's lines. Names show as the last name in upper case, a comma
 * and the first name. Filtering goes through the set dialog, deleting through
 * onContextItemSelected with a built menu item, and every move to another screen through the
 * recorded start intent.
 */
package com.jallevo.tabletennistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerListActivityTest {

	private File listFile() {
		// The same path the activity reads and writes, so seeding it here sets what the list
		// shows.
		return new File(Environment.getExternalStorageDirectory(), "jallevo/tabletennistime/playerlist.txt");
	}

	private void seed(String text) throws Exception {
		// mkdirs first because the directories may not exist yet; Files.write creates or truncates
		// the file, so the seed replaces any earlier content.
		listFile().getParentFile().mkdirs();
		Files.write(listFile().toPath(), text.getBytes());
	}

	private List<String> names(Activity activity) {
		ListAdapter adapter = ((android.app.ListActivity) activity).getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.tvpname)).getText().toString());
		return names;
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void filter(Activity list, String text) {
		// The set button opens the filter dialog, typing into etset and pressing positive applies
		// it, and idling runs what the click posted so the adapter is updated before names are
		// read.
		list.findViewById(R.id.b_target_set).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etset)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The context menu's "Delete This Player" item for the row at position. */
	private RoboMenuItem deleteRow(final int position) {
		// A RoboMenuItem carries no menu info of its own; the override supplies an
		// AdapterContextMenuInfo whose position and id are the row, as a long press on that row
		// would.
		return new RoboMenuItem(PlayerListActivity.CONTEXTMENU_DELETEITEM) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void addedPlayersAreKeptInTheFileAndListedSorted() throws Exception {
		ActivityController<PlayerListActivity> list = Robolectric.buildActivity(PlayerListActivity.class).setup();
		String[][] players = {{"Zed", "Young", "Spin #1"}, {"Amy", "Adams", "Spin Club"}};
		for (String[] p : players) {
			list.get().findViewById(R.id.b_target_add).performClick();
			Intent intent = shadowOf(list.get()).getNextStartedActivity();
			PlayerActivity editor = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
			type(editor, R.id.et_player_fname, p[0]);
			type(editor, R.id.et_player_lname, p[1]);
			type(editor, R.id.et_player_club, p[2]);
			editor.findViewById(R.id.b_player_update).performClick();
			assertTrue(editor.isFinishing());
			// Pause and resume play the return from the editor; the final name check expects the
			// list to have reloaded the file by then.
			list.pause().resume();
		}
		// Sorted by last name, so Adams comes before Young although Zed was added first.
		assertEquals(List.of("ADAMS, Amy", "YOUNG, Zed"), names(list.get()));
		List<String> lines = Files.readAllLines(listFile().toPath());
		// The first line holds the row count, and rows stay in the order they were added, Young
		// and then Adams, while the screen shows them sorted. Each row holds a numeric id, the
		// picture name made of last name and first initial (YoungZ.png), first name, last name,
		// club and five "-" fields; the "#" in "Spin #1" is written as a space.
		assertEquals("2", lines.get(0));
		assertTrue(lines.get(2).matches("\\d+\\|AdamsA\\.png\\|Amy\\|Adams\\|Spin Club\\|-\\|-\\|-\\|-\\|-"));
		assertTrue(lines.get(1).matches("\\d+\\|YoungZ\\.png\\|Zed\\|Young\\|Spin  1\\|-\\|-\\|-\\|-\\|-"));

		// A new activity reading the same file shows the same sorted names, so the list comes from
		// the file and not from memory.
		ActivityController<PlayerListActivity> again = Robolectric.buildActivity(PlayerListActivity.class).setup();
		assertEquals(List.of("ADAMS, Amy", "YOUNG, Zed"), names(again.get()));
	}

	@Test
	public void filterKeepsMatchingRowsAndDeleteRewritesTheFile() throws Exception {
		// File order is Brown, Young, Adams, and sorted display puts Brown at position 1.
		seed("3\n1|c.png|Cy|Brown|Loop|-|-|-|-|-\n2|a.png|Zed|Young|Spin|-|-|-|-|-\n3|b.png|Amy|Adams|Spin|-|-|-|-|-\n");
		ActivityController<PlayerListActivity> list = Robolectric.buildActivity(PlayerListActivity.class).setup();
		assertEquals(List.of("ADAMS, Amy", "BROWN, Cy", "YOUNG, Zed"), names(list.get()));

		// The delete item must return true; deleting position 1 removes Brown, leaves the file
		// with two rows and rewrites its count as 2.
		assertTrue(list.get().onContextItemSelected(deleteRow(1)));
		assertEquals(List.of("ADAMS, Amy", "YOUNG, Zed"), names(list.get()));
		assertEquals("2", Files.readAllLines(listFile().toPath()).get(0));

		// Matching ignores case: "SPIN" keeps both Spin rows, and "zed" matches a first name.
		filter(list.get(), "SPIN");
		assertEquals(2, names(list.get()).size());
		filter(list.get(), "zed");
		assertEquals(List.of("YOUNG, Zed"), names(list.get()));
	}

	@Test
	public void deleteOrEditUnderAFilterKeepsThePlayersItHides() throws Exception {
		seed("3\n1|c.png|Cy|Brown|Loop|-|-|-|-|-\n2|a.png|Zed|Young|Spin|-|-|-|-|-\n3|b.png|Amy|Adams|Spin|-|-|-|-|-\n");
		ActivityController<PlayerListActivity> list = Robolectric.buildActivity(PlayerListActivity.class).setup();
		filter(list.get(), "spin");
		// Under the filter the rows keep file order, Young then Adams, not sorted, so position 1
		// is now Adams.
		assertEquals(List.of("YOUNG, Zed", "ADAMS, Amy"), names(list.get()));
		list.get().onContextItemSelected(deleteRow(1));
		// The delete must remove Adams, the row at the filtered position, and keep Brown, who is
		// hidden by the filter; the remaining rows keep their ids and only the count changes.
		assertEquals(List.of("2", "1|c.png|Cy|Brown|Loop|-|-|-|-|-", "2|a.png|Zed|Young|Spin|-|-|-|-|-"),
				Files.readAllLines(listFile().toPath()));

		filter(list.get(), "spin");
		// Filtered row 0 is Young; saving writes his new club into his own row and leaves the
		// hidden Brown row as it was.
		list.get().getListView().performItemClick(null, 0, 0);
		PlayerActivity editor = Robolectric.buildActivity(PlayerActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
		type(editor, R.id.et_player_club, "Spin Club");
		editor.findViewById(R.id.b_player_update).performClick();
		List<String> lines = Files.readAllLines(listFile().toPath());
		assertEquals(List.of("2", "1|c.png|Cy|Brown|Loop|-|-|-|-|-", "2|a.png|Zed|Young|Spin Club|-|-|-|-|-"), lines);
	}

	@Test
	public void blankShortAndMissingRowsOfTheFileDoNotStopTheList() throws Exception {
		// The count line says 4 but only three lines follow, one blank and one with three fields;
		// the list must still open, showing two rows, an empty name first and then Young.
		seed("4\n2|a.png|Zed|Young|Spin|-|-|-|-|-\n\n3|b.png|Amy\n");
		ActivityController<PlayerListActivity> list = Robolectric.buildActivity(PlayerListActivity.class).setup();
		assertEquals(List.of("", "YOUNG, Zed"), names(list.get()));
	}

	@Test
	public void playerScreenSearchesSharesAndTakesAGalleryPicture() throws Exception {
		// A one-row file with id 7 and picture name YoungZ.png; clicking row 0 opens the editor on
		// that player.
		seed("1\n7|YoungZ.png|Zed|Young|Spin|-|-|-|-|-\n");
		ActivityController<PlayerListActivity> list = Robolectric.buildActivity(PlayerListActivity.class).setup();
		list.get().getListView().performItemClick(null, 0, 0);
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		PlayerActivity editor = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		assertEquals("Young", ((EditText) editor.findViewById(R.id.et_player_lname)).getText().toString());

		editor.findViewById(R.id.b_player_search).performClick();
		Intent search = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		// The search query is first name, last name, a comma and "table tennis".
		assertEquals("Zed Young, table tennis", search.getStringExtra(SearchManager.QUERY));

		editor.findViewById(R.id.b_player_share).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		// Sharing goes through a chooser, so the ACTION_SEND intent is found in the chooser's
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("[Player ID]: 7"));

		editor.findViewById(R.id.ibplayerpic).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		File picture = File.createTempFile("pic", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		// The source is 256x64, yet the toast reports 128x128, and the picture must then exist
		// under the row's picture name next to the list file.
		Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// receiveResult delivers the pick result to the editor as if the gallery had returned it,
		// with a file URI as its data.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals("Player picture (128x128) loaded", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(listFile().getParentFile(), "YoungZ.png").length() > 0);

		File text = File.createTempFile("notes", ".txt");
		Files.write(text.toPath(), "no picture".getBytes());
		// A file that is not an image and a path that does not exist must each give the error
		// toast; the reset clears the earlier toast so each check sees only its own result.
		for (File bad : new File[] {text, new File(text.getPath() + ".gone")}) {
			ShadowToast.reset();
			shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
			assertEquals("Player picture loading error", ShadowToast.getTextOfLatestToast());
		}
	}
}
