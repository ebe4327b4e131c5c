/*
 * Drives product browsing from the top category pane to its subcategories, the product list and a
 * product's detail page, then bookmarking, the bookmarks filter, the detail page's video, handout
 * and picture links, and the older activity screens. Panes are reached with follow and the
 * ExhibitorsTest helpers; a detail page is checked as rendered HTML from page, and its links are
 * followed with tapPageLink. Bookmarks and filter toggles are checked in the userProductBookmarks
 * and userStatistics tables.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ExhibitorsTest.alertTexts;
import static com.talnora.android.followme.ExhibitorsTest.assertHas;
import static com.talnora.android.followme.ExhibitorsTest.clickItem;
import static com.talnora.android.followme.ExhibitorsTest.list;
import static com.talnora.android.followme.ExhibitorsTest.page;
import static com.talnora.android.followme.ExhibitorsTest.query;
import static com.talnora.android.followme.ExhibitorsTest.rows;
import static com.talnora.android.followme.ExhibitorsTest.start;
import static com.talnora.android.followme.ExhibitorsTest.tap;
import static com.talnora.android.followme.ExhibitorsTest.tapPageLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talnora.android.followme.gagohs2015.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Product categories, lists and detail pages, in panes and in the legacy activities. */
public class ExhibitorProductsTest extends ShowTest {

	/** The href of the page element with this id. */
	private static String href(String page, String id) {
		// The id must come before the href in the same tag, since [^>]* stops at the tag's end;
		// id="add_favorite" class="x" href="a?b=1&amp;c=2" gives "a?b=1&c=2".
		Matcher m = Pattern.compile("id=\"" + id + "\"[^>]* href=\"([^\"]*)\"").matcher(page);
		assertTrue(id + " in " + page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	@Test
	public void productsTileBrowsesCategoriesToTheListAndTheDetail() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment top = follow(dash, SCHEME + "products");
		assertEquals("Instruments|\n", rows(list(top)));
		tap(list(top), "Instruments", 0);
		assertEquals("Analyzers|\nSources|\n", rows(list(dash.getActiveFragment())));
		tap(list(dash.getActiveFragment()), "Analyzers", 0);
		Fragment products = dash.getActiveFragment();
		assertTrue(products instanceof ProductsListFragment);
		// "S" is the letter header over the product, and the replace folds the "||" left by an
		// empty column.
		assertEquals("S|\nSpectrum Analyzer|Acme Instruments|\n", rows(list(products)).replace("||", "|"));

		tap(list(products), "Spectrum", 0);
		idleFor(1000);
		String page = page(dash);
		assertHas(page, "<h2>Spectrum Analyzer</h2>",
				"href=\"exhibitor://1\">Acme Instruments</a>",
				"Portable, 6 GHz.",
				SCHEME + "products?category1=Instruments&category2=Analyzers",
				"id=\"video_1\"",
				"id=\"handout_1\"",
				">Front<");
		// The detail page offers no product rating.
		assertFalse(page.contains("product_rate"));
		tapPageLink(dash, "exhibitor://1");
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
	}

	@Test
	public void productListStarsAndFiltersByBookmarks() throws Exception {
		ScreenRendererActivity dash = openShow();
		ProductsListFragment products = (ProductsListFragment) follow(dash, SCHEME + "products?category1=Instruments&category2=Analyzers");
		// With no bookmarks yet the filter empties the list; the second click turns it off again.
		products.filterMenuItem.performClick();
		idleFor(500);
		assertEquals("", rows(list(products)));
		products.filterMenuItem.performClick();
		idleFor(500);
		// Tapping the row's button bookmarks the product, stored as not deleted.
		tap(list(products), "Spectrum", R.id.button);
		assertEquals("pr1,0;", query(dash, "SELECT serverId, isDeleted FROM userProductBookmarks"));
		products.filterMenuItem.performClick();
		idleFor(500);
		assertEquals("S|\nSpectrum Analyzer|Acme Instruments|\n", rows(list(products)).replace("||", "|"));
		// Each filter toggle is logged, giving ON, OFF, ON in the order clicked.
		assertEquals("ON;OFF;ON;", query(dash, "SELECT serverId FROM userStatistics WHERE action = 'Products Bookmark View Toggle' ORDER BY rowid"));
	}

	@Test
	public void productDetailBookmarksAndOpensVideoHandoutAndPicture() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "product?product=pr1");
		idleFor(1000);
		Fragment detail = dash.getActiveFragment();
		String page = page(dash);
		// The add_favorite href on the detail page bookmarks the product just as the list star
		// does.
		tapPageLink(dash, href(page, "add_favorite"));
		assertEquals("pr1,0;", query(dash, "SELECT serverId, isDeleted FROM userProductBookmarks"));

		tapPageLink(dash, href(page, "video_1"));
		// The video link raises a dialog offering Stream, Download and Email.
		assertTrue(alertTexts().contains("Stream|Download|Email|"));
		tapPageLink(dash, href(page, "handout_1"));
		clickItem("Download");
		// The handout download is done once its userDownloads row, owned by pr1, shows completed
		// 1, with up to 10 s allowed.
		idleUntil(() -> query(dash, "SELECT completed FROM userDownloads WHERE owningServerId = 'pr1'").equals("1;"), 10000);

		Matcher picture = Pattern.compile("href=\"(" + SCHEME + "picture[^\"]*)\"").matcher(page);
		assertTrue(picture.find());
		// The picture link, unescaped, opens the picture pane titled with the picture's label.
		tapPageLink(dash, picture.group(1).replace("&amp;", "&"));
		assertTrue(dash.getActiveFragment() instanceof ProductPictureFragment);
		assertEquals("Front", dash.getActiveFragment().getArguments().getString("title"));
		// An unknown product leaves the active pane unchanged, so follow returns the picture pane
		// again.
		assertEquals(dash.getActiveFragment(), follow(dash, SCHEME + "product?product=none"));
	}

	@Test
	public void legacyProductScreensListAndOpenTheDetail() throws Exception {
		ScreenRendererActivity dash = openShow();
		Products products = start(Products.class, new Intent(dash, Products.class));
		assertTrue(ExhibitorsTest.texts(products.getListView()).contains("Signal Generator|Acme Instruments|Spectrum Analyzer|Acme Instruments|"));
		// Clicking position 2 opens the Spectrum Analyzer's ProductDetail, whose page is built
		// from the started intent.
		products.getListView().performItemClick(null, 2, 0);
		Intent detail = shadowOf(products).getNextStartedActivity();
		assertEquals(ProductDetail.class.getName(), detail.getComponent().getClassName());
		ProductDetail page = start(ProductDetail.class, detail);
		assertTrue(html(page.getWindow().getDecorView()).contains("<h2>Spectrum Analyzer</h2>"));
		// The categories extra limits the list to Instruments and Sources, where the bookmark
		// filter then shows nothing.
		Intent sources = new Intent(dash, Products.class).putStringArrayListExtra("categories", new java.util.ArrayList<String>(java.util.Arrays.asList("Instruments", "Sources")));
		Products filtered = start(Products.class, sources);
		filtered.filterMenuItem.performClick();
		assertEquals("", ExhibitorsTest.texts(filtered.getListView()));
		ProductCategories categories = start(ProductCategories.class, new Intent(dash, ProductCategories.class));
		// The older category activity shows the same top category in its active pane.
		assertEquals("Instruments|\n", rows(list(categories.getActiveFragment())));
	}
}
