/*
 * Shows a searchable list of products, optionally limited to one category path and to bookmarked
 * products, split into sections, and opens a detail screen when a row is tapped.
 * handleProductAction uses the route parameters and the database contents to choose between this
 * list and a category screen. Each time the list is rebuilt (on resume, on search filtering or on
 * the favorites toggle), getProductsCursor builds a query and setupListAdapter turns its rows into
 * sorted sections and refills rowIdMap. onItemClick later reads that map by list position. Each
 * row has a star button that toggles the product's bookmark in the user database and then redraws
 * itself from the stored state.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {

	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_IMAGEURL = "imageUrl";
	public static final String ITEM_EXHIBITORID = "exhibitorId";
	public static final String ITEM_BOOKMARKED = "bookmarked";
	public static final String ITEM_SERVERID	= "serverId";
	/**
	 * Static, so it is shared by every instance; init sets it and getView reads it to translate
	 * product names.
	 */
	private static String language;
	/**
	 * First visible list position, saved in onPause and restored in onResume; 0 means no scroll is
	 * restored.
	 */
	int index = 0;
	ImageLoader imageLoader;
	/**
	 * Drawable ids for the action-bar favorites filter icon in its off and on states; the matching
	 * ...List strings are theme image URLs for the per-row stars.
	 */
	int bookmarkIconPath = R.drawable.android_star_unfilled_white;
	String bookmarkIconPathList;
	int bookmarkIconActivePath = R.drawable.android_star_filled_white;
	String bookmarkIconActivePathList;
	String disclosureIconPath;
	JSONObject tableMetrics, rowMetrics;
	protected ImageView filterMenuItem;
	/**
	 * Maps adapter positions, section header rows included, to product rowids; it is rebuilt from
	 * scratch on each setupListAdapter call.
	 */
	HashMap<Integer, Long> rowIdMap;
	int imageSize;
	DisplayImageOptions defaultOptions;
	JSONObject listMetrics;
	/**
	 * Category path of up to three levels taken from the arguments; null when the fragment was
	 * opened without categories.
	 */
	ArrayList<String> categories;
	/**
	 * When true, only products whose serverId is bookmarked in the user database are listed; the
	 * action-bar button flips it.
	 */
	boolean filterFavorites = false;
	public static final String TAG = "ProductCategoryFragment";
	{
		// Instance initializer, so every constructor path sets the tag for this fragment.
		fragmentTag = TAG;
	}
	/**
	 * Returns the appropriate Fragment for a Products action
	 */
	public static TimedFragment handleProductAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment = null;
		// Entries are appended in order, so a value's position in the list decides which level
		// column it is matched against in getProductsCursor.
		if (parameters.containsKey("category1")) { // Category parameters given
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(parameters.get("category1"));
			if (parameters.containsKey("category2")) {
				categories.add(parameters.get("category2"));
			}
			if (parameters.containsKey("category3")) {
				categories.add(parameters.get("category3"));
			}
			//Product Category
			Cursor c = ProductCategories.getCategoriesCursor(ctx, categories);
			// The product list is shown when the category lookup returns no row or a null first
			// column; otherwise the category fragment is used.
			boolean listProducts = !c.moveToFirst() || c.isNull(0);
			c.close();
			if (listProducts) {
				//Product List
				fragment = new ProductsListFragment();
			} else {
				//Product Q2 Category
				fragment = new ProductCategoryFragment();
			}
			// Both fragment types get the same list under the key "categories", which init reads
			// back.
			Bundle extras = new Bundle();
			extras.putSerializable("categories", categories);
			fragment.setArguments(extras);
		} else { // No categories found
			// Without category parameters, any category row at all selects the category screen.
			// Otherwise the list is shown only if at least one product exists, and null is
			// returned when the products table is empty.
			String query = "SELECT rowId FROM productCategories";
			if (FMDatabase.queryHasResults(ctx, query, null)) {
				// Q1 Category
				fragment = new ProductCategoryFragment();
			} else {
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 0,1", null);
				if (c.moveToFirst()) {
					fragment = new ProductsListFragment();
				}
				c.close();
			}
		}
		return fragment;
	}

	/**
	 * The timed action name is set before init runs. init reads the arguments and looks up views
	 * in parentView, so that view must already exist at this point.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTimedAction("Products");
		
		init();
	}

	/**
	 * Saves the scroll position, because onResume replaces the adapter and the list would
	 * otherwise start at the top.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		index = lv.getFirstVisiblePosition();
	}
	
	/**
	 * Requeries and rebuilds the adapter on every resume so that product and bookmark changes are
	 * picked up. Scroll is restored only past position 0, and initializationComplete is called
	 * after the list is filled.
	 */
	@Override
	public void onResume() {
		super.onResume();
        setListAdapter(setupListAdapter(getProductsCursor()));
		if (index>0) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(index, 0);
		}
        initializationComplete();
	}

	/**
	 * Loads theme metrics, icon URLs, arguments and sizes into fields that the query, the adapter
	 * and getView use later. The categories field is set only when the arguments carry them.
	 */
	protected void init() {
		setActionBarTitle(SyncEngine.localizeString(activity, "Products"));
		language = SyncEngine.getLanguage(activity);
		Bundle extras = getArguments();
		if (extras != null && extras.containsKey("categories")) {
			categories = extras.getStringArrayList("categories");
		}
        // Get color data
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		initSearchUI(listMetrics);

        // Image Configuration
		imageLoader = ImageLoader.getInstance();
        // The image loader is a process-wide singleton; it is configured with defaults here,
        // before the displayImage calls below.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

	    bookmarkIconPathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

        defaultOptions = ListUtils.getListDisplayImageOptions();

        setEmptyText(SyncEngine.localizeString(activity, "emptyProducts", "There are no products available at this time."));
        
		// Row icon and star are sized to 30 dp, converted to pixels for the screen density.
		imageSize = Utils.dpToPx(activity, 30);
		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		ImageView disclosure = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, disclosure, defaultOptions);
		
		// Table padding becomes vertical margins on the list, and the background color is parsed
		// from the theme's color string.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0,
				padding.optInt("top"),
				0,
				padding.optInt("bottom"));
			lv.setLayoutParams(layoutParams);
			lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}
		helpManager.trigger("ch_tmpl_products_list");
	}

	/**
	 * Builds the favorites filter button. Its icon follows the current filterFavorites value, so a
	 * rebuilt action bar keeps the state.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		filterMenuItem = new ImageView(activity);
		filterMenuItem.setClickable(true);
		int filterIcon = filterFavorites ? bookmarkIconActivePath : bookmarkIconPath;
		filterMenuItem.setImageDrawable(activity.getResources().getDrawable(filterIcon));
		filterMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search text is reset before the requery below, so the favorites toggle
				// starts from an unfiltered search.
				resetSearchText();
				filterFavorites = !filterFavorites;
				UserDatabase.logAction(activity, "Products Bookmark View Toggle", filterFavorites ? "ON" : "OFF");
		        setListAdapter(setupListAdapter(getProductsCursor()));
				toggleBookmark();
			}
		});

		menuItems.add(filterMenuItem);
	}

	/**
	 * position is the adapter position with header rows counted, which is how the rowIdMap keys
	 * were assigned. The product rowid is passed to the detail fragment as "id", and the fragment
	 * is pushed only when the activity is a FragmentLauncher.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TimedFragment f = new ProductDetailFragment();
		Bundle args = new Bundle();
		args.putLong("id", rowIdMap.get(position));
		f.setArguments(args);
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, f);
		}
	}
	
	/**
	 * The keys are literal copies of the ITEM_ constants. The bookmarked key is present only for
	 * bookmarked products, so getView tests it for null instead of reading a value.
	 */
	public Map<String,String> createItem(String rowid, String title, String imageUrl, String exhibitorId, boolean bookmarked, String serverId) {
		Map<String,String> item = new HashMap<String,String>();
		item.put("rowid", rowid);
		item.put("title", title);
		item.put("imageUrl", imageUrl);
		item.put("exhibitorId", exhibitorId);
		if(bookmarked) {
			item.put("bookmarked", "bookmarked");
		}
		item.put("serverId", serverId);
		return item;
	}
	/**
	 * Chooses one of eight query shapes: with or without a category path, with or without search
	 * text, and with or without the favorites clause. Search text is matched as %text% against
	 * both name and description, and the ordering is by upper-cased name.
	 */
	private Cursor getProductsCursor() {
		String constraint = getFilterText();
		String bookmarkedIdsClause = "";
		if (filterFavorites) {
			StringBuilder builder = new StringBuilder();
			// The bookmarked serverIds are quoted and joined into an IN list rather than bound as
			// arguments. Example: ids 12 and 40 give serverId IN('12','40'). With no
			// bookmarks it becomes IN(), which SQLite accepts and which matches no rows.
			Cursor bookmarkedProductIds = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
			boolean first = true;
			builder.append("serverId IN(");
			while(bookmarkedProductIds.moveToNext()) {
				if(first) {
					first = false;
				} else {
					builder.append(',');
				}
				builder.append('\'');
				builder.append(bookmarkedProductIds.getString(0));
				builder.append('\'');
			}
			builder.append(")");
			bookmarkedProductIds.close();
			bookmarkedIdsClause = builder.toString();
		}

		// Values for the '?' placeholders, in the order they appear in the query
		List<String> bindArgs = new ArrayList<String>();
		Cursor c = null;
		if (categories == null || categories.isEmpty()) {
			String query;
			if (constraint == null) {
				if (filterFavorites) {
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products WHERE " + bookmarkedIdsClause + " ORDER BY upper(name)";
				} else {
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products ORDER BY upper(name)";
				}
			} else {
				// Added twice because one pattern fills both the name and the description
				// placeholder; for example, text "pen" binds "%pen%" twice.
				bindArgs.add("%" + constraint + "%");
				bindArgs.add("%" + constraint + "%");
				if (filterFavorites) {
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products WHERE (name LIKE ? " +
							"OR description LIKE ?) " + 
							"AND " + bookmarkedIdsClause +
							" ORDER BY upper(name)";
				} else {
					// bookmarkedIdsClause is always empty here because filterFavorites is false
					// in this branch.
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products WHERE name LIKE ? OR description LIKE ?" + bookmarkedIdsClause + " ORDER BY upper(name)";
				}
			}
			c = FMDatabase.getDatabase(activity).rawQuery(query, bindArgs.toArray(new String[bindArgs.size()]));
		} else {
			// Builds the category conditions as AND clauses placed after the join condition,
			// binding one value per level present. For example, two categories give "AND level1 =
			// ? AND level2 = ?" with both values bound in order.
			String query = "";
			if (categories.size() >= 1) {
				query += "AND level1 = ?";
				bindArgs.add(String.valueOf(categories.get(0)));
			}
			if (categories.size() >= 2) {
				query += " AND level2 = ?";
				bindArgs.add(String.valueOf(categories.get(1)));
			}
			if (categories.size() >= 3) {
				query += " AND level3 = ?";
				bindArgs.add(String.valueOf(categories.get(2)));
			}
			if (constraint == null) {
				String sql;
				if(filterFavorites) {
					sql = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = pc.productId "+query + " AND " + bookmarkedIdsClause +" order by upper(p.name)";
				} else {
					sql = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = pc.productId "+query+" order by upper(p.name)";
				}
				c = FMDatabase.getDatabase(activity).rawQuery(sql, bindArgs.toArray(new String[bindArgs.size()]));
			} else {
					// Search values are added after the level values because their placeholders
					// come later in the SQL, which keeps the bind order aligned with the
					// placeholders.
					bindArgs.add("%" + constraint + "%");
					bindArgs.add("%" + constraint + "%");
					String sql;
					if(filterFavorites) {
						sql = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = pc.productId "+query
						+ " AND (name LIKE ? " +
						"OR description LIKE ?) " +
						"AND " + bookmarkedIdsClause +
						" order by upper(p.name)";
					} else {
						sql = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = pc.productId "+query
						+ " AND (name LIKE ? " +
						"OR description LIKE ?) " +
						" order by upper(p.name)";
					}
				c = FMDatabase.getDatabase(activity).rawQuery(sql, bindArgs.toArray(new String[bindArgs.size()]));
			}
		}
		return c;
	}
	/**
	 * Reads every row into a Product, sorts the products and groups consecutive products of the
	 * same section into one sub-adapter per section. mapPosition counts one slot per section
	 * header and one per product, so the rowIdMap keys line up with the list positions that
	 * onItemClick receives.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor products) {
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        List<Map<String,String>> tempList = new LinkedList<Map<String,String>>();
        // Starting at 1 leaves position 0 for the first header. Example, when the first product
        // does not open a new section: products A1, A2 and B1 in sections A and B get keys 1, 2
        // and 4, and the B header takes position 3.
        int mapPosition = 1;
        rowIdMap = new HashMap<Integer, Long>();
        ArrayList<Product> productsList = new ArrayList<Product>();
		while(products.moveToNext()) {
			Product product = new Product(activity);
			product.rowid = products.getString(0);
			product.name = products.getString(1);
			product.sortText = product.name;
			product.imageUrl = products.getString(2);
			product.exhibitorId = products.getString(3);
			product.serverId = products.getString(4);
			// The bookmark state is looked up separately for each product, one user-database query
			// per row.
			product.bookmarked = UserDatabase.isProductBookmarked(activity, product.serverId);
			productsList.add(product);
		}
		// The cursor is closed here, so callers hand it over and must not use it afterwards.
		products.close();
		Collections.sort(productsList);
		resetPreviousSection();
        // An empty result adds no section, which leaves an adapter with nothing to show.
        if (!productsList.isEmpty()) {
	        for(Product p : productsList) {
				currentSection = p.getSection();
		        if (isListItemInNewSection()) {
		            // A section change adds the items collected so far as one sub-adapter. The
		            // extra increment accounts for the header row of the section that is starting.
		            adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));
		            tempList = new LinkedList<Map<String, String>>();
		            mapPosition++;
		        }
		        previousSection = currentSection;
				tempList.add(createItem(p.rowid, p.name, p.imageUrl, p.exhibitorId, p.bookmarked, p.serverId));
				rowIdMap.put(mapPosition, Long.parseLong(p.rowid));
				mapPosition++;
	        }
	        // The final section is never added inside the loop, so it is added once after the loop
	        // ends.
	        adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));
		}
        return adapter;
	}

	@Override
	public void filterList() {
        setListAdapter(setupListAdapter(getProductsCursor()));
	}

	/**
	 * Binds the rows of one section. items holds the maps from createItem, and a row's map is
	 * updated in place when its star is tapped, so later rebinds show the new state.
	 */
	private class ProductListAdapter extends BaseAdapter {
		private Context ctx;
		private List<Map<String,String>> items;

		public ProductListAdapter(Context ctx, List<Map<String,String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Item and id are just the position; row clicks are resolved through rowIdMap instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through a ListViewHolder. Sizing and the disclosure arrow are set
		 * only when a view is first created, while text, images and listeners are set again on
		 * every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ListViewHolder holder;
			if (view == null) {
				view = ListUtils.getListLayout(activity);
				
	            // Initialize holder
	            holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(R.id.button2);
				holder.listImage2 = (ImageView) view.findViewById(R.id.button);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                
                holder.listImage2.setVisibility(ImageView.VISIBLE);
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
    			buttonParams.width = imageSize;
    			buttonParams.height = imageSize;
    			holder.listImage.setLayoutParams(buttonParams);
    			
    			LinearLayout.LayoutParams bookmarkedParams = (LinearLayout.LayoutParams) holder.listImage2.getLayoutParams();
    			bookmarkedParams.width = imageSize;
    			bookmarkedParams.height = imageSize;
    			holder.listImage2.setLayoutParams(bookmarkedParams);

                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
                holder.listImage.setVisibility(ImageView.VISIBLE);
    			holder.listImage.setImageResource(R.drawable.products);

				view.setTag(holder);
			} else {
				holder = (ListViewHolder)view.getTag();
			}
			final Map<String,String> map = items.get(position);
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);

			// The displayed name is looked up for the current language using the field name, the
			// stored name and the rowid.
			String title = Utils.getProductTranslation(ctx, "name", map.get(ITEM_TITLE), language, map.get(ITEM_ROWID));
    		holder.listTitle.setText(title);
    		cdm.add(title);
    		cdm.complete();
    		
    		// A recycled view may still show another product's image, so the default drawable is
    		// set explicitly when there is no URL.
    		if (map.get(ITEM_IMAGEURL) != null) {
    			Utils.setImageInView(activity, holder.listImage, map.get(ITEM_IMAGEURL));
    		} else {
    			holder.listImage.setImageResource(R.drawable.products);
    		}
    		
    		String subTitleText = null;
    		// The exhibitor name is fetched with one query per bind. The caption is hidden when
    		// there is no exhibitor id, no matching row or an empty name.
    		if (map.get(ITEM_EXHIBITORID) != null) {
    			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?", new String[] {map.get(ITEM_EXHIBITORID)});
    			if (c.moveToFirst()) {
    				subTitleText = c.getString(0);
    			}
    			c.close();
    		}
    		
    			if (subTitleText != null && subTitleText.length() > 0) {
	    		holder.listCaption.setText(subTitleText);
	    		holder.listCaption.setVisibility(View.VISIBLE);
    		} else {
    			holder.listCaption.setVisibility(View.GONE);
    		}
    		
    		final ImageView button = holder.listImage2;
    		button.setVisibility(View.VISIBLE);
    		if (map.get(ITEM_BOOKMARKED) != null) {
	    		imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
				cdm.addBookmarked();
    		} else {
	    		imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				cdm.addNotBookmarked();
    		}
    		
    		// Hit rect stuff
    		final View buttonParent = (View)button.getParent();
    		if (buttonParent != null) {
	            buttonParent.post(new Runnable() {
		            @Override
		            public void run() {
		                // Post in the parent's message queue to make sure the parent
		            	// lays out its children before we call getHitRect()
		                Rect r = new Rect();
		                button.getHitRect(r);
		                r.right += 7;
		                r.left -= 7;
		                buttonParent.setTouchDelegate(new TouchDelegate(r, button));
		            }
		        });
    		}
    		
    		// Toggles the stored bookmark, then reads the state back through setupButtons instead
    		// of assuming the flip happened. The result is copied into the row map and announced
    		// as spoken feedback.
    		button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UserDatabase.toggleProductBookmark(ctx, map.get(ITEM_SERVERID));
					boolean bookmarked = setupButtons(ctx, map.get(ITEM_SERVERID), button);
					if (bookmarked) {
						map.put(ITEM_BOOKMARKED, "bookmarked");
					} else {
						map.remove(ITEM_BOOKMARKED);
					}
					if (bookmarked) {
						speakText("Product Bookmarked");
					} else {
						speakText("Product Unbookmarked");
					}
				}
    		});
			return view;
		}
		
		/**
		 * Shared by all rows of this adapter; it holds only the last button that setupButtons
		 * redrew.
		 */
		private ContentDescriptionManager bookmarkButtonCdm;
		private ImageView bookmarkButtonCdmView;
		/**
		 * Redraws the star for serverId from its stored bookmark state and returns that state. A
		 * description manager is made whenever a different button is given and cleared on later
		 * calls for the same button.
		 */
		public boolean setupButtons(Context ctx, String serverId, ImageView button) {
			boolean bookmarked;
			if (bookmarkButtonCdm == null || bookmarkButtonCdmView != button) {
				bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
				bookmarkButtonCdmView = button;
			} else {
				bookmarkButtonCdm.clear();
			}
        	if (UserDatabase.isProductBookmarked(ctx, serverId)) {
	    		imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
				bookmarked = true;
        	} else {
	    		imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
				bookmarked = false;
        	}
        	return bookmarked;
		}
	}
	/**
	 * Makes the action-bar icon match filterFavorites; it does nothing before the menu item has
	 * been created.
	 */
	private void toggleBookmark() {
		if (filterMenuItem != null) {
			if (filterFavorites) {
				filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActivePath));
			} else {
				filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconPath));
			}
		}
	}
	/**
	 * Row data used for sorting and sectioning. setupListAdapter fills every field and sets
	 * sortText to the name before it sorts these objects.
	 */
	private class Product extends SortableListData {
		String rowid;
		String imageUrl;
		String exhibitorId;
		boolean bookmarked;
		String serverId;
		
		public Product(Context ctx) {
			super(ctx);
		}
	}
}
