/*
 * Covers the attendee list and the registrant detail it opens. list() opens the Attendees module
 * of the first event and waits for its rows, and open() taps a name and follows the activity that
 * tap started. tapCell taps a detail row and returns the intent that row started. The tests check
 * that the search narrows the list, the detail's fields and action intents, how empty fields and
 * an empty first name are shown, and result code 415, which makes the root launcher reopen the
 * same detail from a link.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.modules.attendees.AttendeeListFragment;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.registrants.RegistrantDetailFragment;
import com.melvovio.linaro20165914.R;
import com.melvovio.tcanalytics.TCAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrantTest extends AppTest {

	private Activity list() {
		Activity list = openModule(openEvent("Melvovio Summit"), "Attendees");
		assertEquals(AttendeeListFragment.class, screenOf(list));
		// Waiting on Anna Peeters makes sure the rows have loaded before callers count or filter
		// them.
		waitFor(() -> findText(list, "Anna Peeters") != null);
		return list;
	}

	private static Activity open(Activity list, String name) {
		click(findText(list, name));
		return follow(list);
	}

	/** Taps the row of the detail that shows the text and returns the intent it started. */
	private static Intent tapCell(Activity detail, String text) {
		tap(detail, text);
		// getNextStartedActivity removes the intent from the shadow's queue, so each call returns
		// the intent of this tap and not an earlier one.
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void theSearchBarNarrowsTheListAndARowOpensTheDetail() {
		Activity list = list();
		// All six seeded registrants are listed before filtering.
		assertEquals(6, ((ListView) list.findViewById(android.R.id.list)).getCount());
		assertTrue(texts(list.getWindow().getDecorView()).containsAll(Arrays.asList("Bram De Smet", "Clara Janssens")));
		((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("pee", false);
		// The query "pee" drops names without that text. The test treats the disappearance of Bram
		// De Smet as the sign that the filter has been applied.
		waitFor(() -> findText(list, "Bram De Smet") == null);
		// Only Anna's row remains: her initial, her name and her subtitle. The subtitle has no
		// comma here, unlike the detail's "Designer, Studio Noord".
		assertEquals(Arrays.asList("A", "Anna Peeters", "Designer Studio Noord"), texts(list.findViewById(android.R.id.list)));

		Activity detail = open(list, "Anna Peeters");
		assertEquals(RegistrantDetailFragment.class, screenOf(detail));
		List<String> texts = texts(detail.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("AP", "Anna Peeters", "Designer, Studio Noord", "Designs event apps.",
				"anna@example.com", "+32 470 11 22 33", "Belgium", "Meir 1, 2000 Antwerpen", "Diet", "Vegetarian", "Twitter", "@annapeeters")));
		// Opening the detail logs the analytics path for event 1, registrant 1.
		assertTrue(TCAnalytics.loggedPaths.contains("/event/1/registrant/1"));

		Intent mail = tapCell(detail, "anna@example.com");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// Uri.decode turns the encoded data string back into plain text so it can be compared with
		// the raw value.
		assertEquals("mailto:anna@example.com", Uri.decode(mail.getDataString()));
		Intent call = tapCell(detail, "+32 470 11 22 33");
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+32 470 11 22 33", Uri.decode(call.getDataString()));
		Intent navigate = tapCell(detail, "Meir 1, 2000 Antwerpen");
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		// The address opens as a geo URI with 0,0 coordinates and the address as its query.
		assertEquals("geo:0,0?q=Meir 1, 2000 Antwerpen", Uri.decode(navigate.getDataString()));
		// The country row's cell has no click listener, unlike the mail, phone and address cells.
		assertFalse(((View) findText(detail, "Belgium").getParent()).hasOnClickListeners());
	}

	@Test
	public void aRegistrantWithoutPhoneOrAddressHasOnlyTheMailCell() {
		Activity detail = open(list(), "Bram De Smet");
		// Only contentbox1 is read. With no phone or address, its texts end after the mail cell,
		// and the initials BD come from the first name and the surname.
		assertEquals(Arrays.asList("BD", "Bram De Smet", "Developer, Code Zuid", "bram@example.com"), texts(detail.findViewById(R.id.contentbox1)));
	}

	@Test
	public void aRegistrantWithoutFirstNameShowsTheInitialOfTheSurname() throws Exception {
		// Blanking the first name of registrant index 1 before the event loads makes the list and
		// the detail show only "De Smet".
		server.data().getJSONArray("registrants").getJSONObject(1).put("firstname", "");
		Activity list = openModule(openEvent("Melvovio Summit"), "Attendees");
		waitFor(() -> findText(list, "De Smet") != null);
		Activity detail = open(list, "De Smet");
		assertEquals("D", ((android.widget.TextView) detail.findViewById(R.id.initial)).getText().toString());
	}

	@Test
	public void aResultOf415ReopensTheDetailThroughItsLink() {
		Activity detail = open(list(), "Clara Janssens");
		RegistrantDetailFragment fragment = fragment(detail);
		// Result code 415 makes the detail set a result carrying a link to its launcher and detail
		// id, and then finish.
		fragment.onActivityResult(0, 415, null);
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals("/launcherId:19/detailId:3", result.getStringExtra("linktomodule"));
		assertTrue(detail.isFinishing());

		// The root launcher restarts with the link, which PathHelper turns into the detail.
		Launcher launcher = Robolectric.buildActivity(Launcher.class, new Intent().putExtras(result)).setup().get();
		Activity reopened = follow(launcher);
		assertEquals(RegistrantDetailFragment.class, screenOf(reopened));
		// The reopened detail receives id 3, taken from the link's detailId.
		assertEquals("3", reopened.getIntent().getStringExtra("id"));
		assertEquals("Clara Janssens", reopened.getTitle().toString()); // titled as from the list
		// Anna's name is absent, so the screen shows registrant 3 and not the first one.
		assertFalse(texts(reopened.getWindow().getDecorView()).contains("Anna Peeters"));
		assertTrue(findText(reopened, "Clara Janssens") != null);
	}
}
