/*
 * Lists products from the local database, optionally narrowed by a category path, a search text
 * and the user's bookmarks, grouped into titled sections, and opens a detail screen on tap.
 * handleProductAction decides which screen an incoming product action should open. On each resume,
 * filter change or press of the action-bar bookmark toggle, getProductsCursor builds an SQL query
 * from the current categories, filter text and filterFavorites flag. setupListAdapter then turns
 * the rows into sorted sections and records in rowIdMap which list position holds which product
 * rowid, which onItemClick later reads. onCreate must run before any row is drawn, because it sets
 * the drawables, the image loader and the static language the row adapter uses.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click listener and as the ImageCaching delegate for the default icon
 * download.
 */
public class Products extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate {
    
    /**
     * Keys of the per-row maps built by createItem and read by ProductListAdapter.getView;
     * ITEM_BOOKMARKED is present only for bookmarked products, with its own name as the value.
     */
    public final static String ITEM_TITLE = "title";
    public final static String ITEM_IMAGEURL = "imageUrl";
    public final static String ITEM_EXHIBITORID = "exhibitorId";
    public final static String ITEM_ROWID = "rowid";
    public final static String ITEM_BOOKMARKED = "bookmarked";
    public final static String ITEM_SERVERID = "serverId"; 
    
    HashMap<String, View> map = new HashMap<String, View>();
    Drawable favoriteSelected;
    Drawable favoriteNotSelected;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    ArrayList<String> categories;
    /**
     * Maps an absolute list position, section headers included, to a product rowid; replaced by
     * every setupListAdapter call and read by onItemClick.
     */
    HashMap<Integer, Long> rowIdMap;
    /**
     * First visible position saved in onPause and restored in onResume; 0 leaves the list at the
     * top.
     */
    int index = 0;
    /**
     * When true, every query is limited to bookmarked products; flipped by the action-bar icon.
     */
    boolean filterFavorites = false;
    static boolean defaultImageCached;
    static String defaultIconUrl = null;
    /**
     * Static so the inner adapter can read it; reloaded from the Prefs language setting on each
     * onCreate and passed to the product name translation.
     */
    private static String language;
    
    /**
     * Returns the screen for a product action, or null when there is nothing to show. Up to three
     * category levels are read in order, but category2 and category3 are only looked at when
     * category1 is present.
     */
    public static Intent handleProductAction(Context ctx, HashMap<String, String> parameters) {
        Intent i = null;
        
        if (parameters.containsKey("category1")) {
            ArrayList<String> categories = new ArrayList<String>();
            categories.add(parameters.get("category1"));
            
            if (parameters.containsKey("category2")) {
                categories.add(parameters.get("category2"));
            }
            
            if (parameters.containsKey("category3")) {
                categories.add(parameters.get("category3"));
            }
            
            Cursor c = ProductCategories.getCategoriesCursor(ctx, categories);
            // A non-null first column means the chosen path has entries below it, so the
            // categories screen opens; otherwise the product list for that path does, and both
            // receive the path as the categories extra.
            if (c.moveToFirst() && !c.isNull(0)) {
                i = new Intent(ctx, ProductCategories.class);
            } else {
                i = new Intent(ctx, Products.class);
            }
            c.close();
            
            i.putExtra("categories", categories);
            
        } else if (FMDatabase.queryHasResults(ctx , "SELECT rowId FROM productCategories", null)) {

            i = new Intent(ctx, ProductCategories.class);
        } else {
            // With no category rows at all, the list opens only if at least one product exists;
            // with no products, i stays null.
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 0,1", null);
            if (c.moveToFirst()) {
                i = new Intent(ctx, Products.class);
            }
            c.close();
        }
        
        return i;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setTimedAction("Products");

    	language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
        defaultBar.setTitle(SyncEngine.localizeString(this, "Products"));
        setSearchBoxHint(SyncEngine.localizeString(this, "Products"));

        Bundle extras = getIntent().getExtras();
        // Without this extra categories stays null, and getProductsCursor then queries every
        // product instead of a category path.
        if (extras != null && extras.containsKey("categories")) {
            categories = extras.getStringArrayList("categories");
        }
        
        favoriteSelected = getResources().getDrawable(R.drawable.favorite_selected);
    	favoriteNotSelected = getResources().getDrawable(R.drawable.favorite);

        // Sets the static defaultIconUrl from the dashboard configuration before any row is drawn.
        setupDefaultIcon();
		
		imageLoader = ImageLoader.getInstance();
		// The loader is a shared singleton, so it is initialised again on each onCreate with a
		// default configuration.
		imageLoader.init(ImageLoaderConfiguration.createDefault(Products.this));
		options = ListUtils.getListDisplayImageOptions(R.drawable.sbasket_gray);
		
        setEmptyText(SyncEngine.localizeString(this, "emptyProducts", "There are no products available at this time."));

		getListView().setOnItemClickListener(this);
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Chooses one of eight query shapes from three inputs: whether a category path is set, whether
     * there is search text (a null constraint means none), and whether only bookmarks are shown.
     * Text is spliced in through sqlEscape, so a name such as O'Neil becomes O''Neil inside the
     * quotes.
     */
    private Cursor getProductsCursor() {
        
        String constraint = sqlEscape(getFilterText());
        String rowidsIn = "";
        Cursor cursor;
        
    	// Builds a clause such as serverId IN('a','b'), with each id quoted and escaped.
    	// Rows whose isDeleted is null or 1 are left out.
    	if (filterFavorites) {
        	// Bookmarks are stored in UserDatabase and products in FMDatabase, so they are matched
        	// through this serverId text list rather than by an SQL join.
        	Cursor favorites = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
        	StringBuilder bookmarks = new StringBuilder();
            bookmarks.append("serverId IN("); 
            boolean first = true;
            
            while (favorites.moveToNext()) {
                if (first) {
                	first = false;
                } else {
                	bookmarks.append(',');
                }
                bookmarks.append('\'');
                bookmarks.append(sqlEscape(favorites.getString(0)));
                bookmarks.append('\'');
            }
            bookmarks.append(")");
            favorites.close();
            rowidsIn = bookmarks.toString();
        }

        if (categories != null && !categories.isEmpty())
        {
            // Each level adds one condition in order, so the path [Tools, Saws] yields AND level1
            // = 'Tools' AND level2 = 'Saws'; entries past the third are ignored. The leading AND
            // lets it follow the join condition directly.
            String categoryLimit = "";
            
            if (categories.size() >= 1) 
            	categoryLimit += "AND level1 = '" + sqlEscape(categories.get(0))+ "'";
            
            if (categories.size() >= 2) 
            	categoryLimit +=  " AND level2 = '" + sqlEscape(categories.get(1))+ "'";
            
            if (categories.size() >= 3) 
            	categoryLimit +=  " AND level3 = '" + sqlEscape(categories.get(2))+ "'";
        	
            
            String selectStatement;
            
            if (constraint == null) {
            	if (filterFavorites) {
                    selectStatement = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = " +
                    "pc.productId " + categoryLimit + " AND " + rowidsIn + " order by upper(p.name)";
                }
            	else {
                    selectStatement = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = " +
                    "pc.productId " + categoryLimit + " order by upper(p.name)";
                }
            } else {
				if (filterFavorites){
        			selectStatement = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = pc.productId " +
        							  categoryLimit +
        							  " AND (name LIKE '%" + constraint + "%' OR description LIKE '%" + constraint + "%') AND " 
        							  + rowidsIn + " order by upper(p.name)";
	   		    }
        		else {		
        			selectStatement = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, productCategories pc WHERE p.rowId = pc.productId " +
        							  categoryLimit +
        							  " AND (name LIKE '%" + constraint + "%' OR description LIKE '%" + constraint +"%')" + " order by upper(p.name)";
        		}
        	}

            cursor = FMDatabase.getDatabase(this).rawQuery(selectStatement, null);
            
        }
        else {
            String selectStatement;
            
            if (constraint == null) {
            	if (filterFavorites){
            		selectStatement = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products WHERE " + rowidsIn + " ORDER BY upper(name)";
            	}
            	else {
            		selectStatement = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products ORDER BY upper(name)";
            	} 	
            } else {
            	if (filterFavorites){
            		selectStatement = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products WHERE (name LIKE '%" + constraint + "%'  OR description LIKE '%" + constraint + "%')" +" AND " + rowidsIn + 
            				" ORDER BY upper(name)";
            	}
            	else {
            		// filterFavorites is false on this branch, so rowidsIn is empty and adds
            		// nothing to the statement.
            		selectStatement = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products WHERE name LIKE '%" + constraint + "%'  OR description LIKE '%" + constraint + "%'" + rowidsIn + 
            				" ORDER BY upper(name)";
            	}
            }
            cursor = FMDatabase.getDatabase(this).rawQuery(selectStatement, null);
        }
        return cursor;
    }
    
    @Override
  public void onResume() {
    // Rebuilds the list on every resume so bookmark changes made elsewhere show up, then restores
    // the scroll position saved in onPause.
    super.onResume();

    setListAdapter(setupListAdapter(getProductsCursor()));
		if (index > 0){
			getListView().setSelectionFromTop(index, 0);
		}
    actionBar.attach(this);
  }
      
    /**
     * Builds the string map one row is drawn from; a product that is not bookmarked simply has no
     * ITEM_BOOKMARKED key.
     */
    public Map<String, String> createItem(String rowid, String title, String imageUrl, String exhibitorId, boolean bookmarked, String serverId) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_ROWID, rowid);
        item.put(ITEM_TITLE, title);
        item.put(ITEM_IMAGEURL, imageUrl);
        item.put(ITEM_EXHIBITORID, exhibitorId);
        if (bookmarked) {
            item.put(ITEM_BOOKMARKED, ITEM_BOOKMARKED);
        }
        item.put(ITEM_SERVERID, serverId);
        return item;
    }
    
    /**
     * Reads all rows into Product objects, sorts them, and starts a new section whenever a
     * product's section differs from the previous one. It consumes and closes the cursor and
     * replaces rowIdMap.
     */
    private SeparatedListAdapter setupListAdapter(Cursor c) {
    	SeparatedListAdapter adapter = new SeparatedListAdapter(this);
    	List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
    	int mapPosition = 1;  // This is offset by 1 in case of grouping, where the group will create an additional entry
    	rowIdMap = new HashMap<Integer, Long>();
        
        ArrayList<Product> products = new ArrayList<Product>();
        
        while (c.moveToNext()) {
            Product product = new Product(this);
            product.rowid = c.getString(0);
            product.name = c.getString(1);
        product.sortText = product.name;
            product.imageUrl = c.getString(2);
            product.exhibitorId = c.getString(3);
            product.serverId = c.getString(4);
            // One bookmark lookup per product, so the star in each row reflects UserDatabase at
            // build time.
            product.bookmarked = UserDatabase.isProductBookmarked(this, product.serverId);
            
            products.add(product);
        }
        c.close();
        
        // The displayed order comes from this sort through SortableListData, not from the SQL
        // ORDER BY, and grouping relies on products of one section being adjacent afterwards.
        Collections.sort(products);
        
        resetPreviousSection();
        
        if (!products.isEmpty()) {
            for (Product product : products) {
                currentSection = product.getSection();
            
                if (isListItemInNewSection()) {
                  adapter.addSection(getSectionTitle(), new ProductListAdapter(this, tempList));
                    tempList = new LinkedList<Map<String,String>>();
                    // The new section's header takes one list position. For example, when only the
                    // third product starts a new section, the keys run 1, 2 and then 4, because
                    // position 3 holds the second header.
                    mapPosition ++;
                }
                previousSection = currentSection;
                tempList.add(createItem(product.rowid, product.name, product.imageUrl, product.exhibitorId, product.bookmarked, product.serverId));
                // The key is the position this row will have in the combined adapter, and the
                // rowid text from column 0 is parsed back to a long.
                rowIdMap.put(mapPosition, Long.parseLong(product.rowid));
                mapPosition++;
            }
            // The last group never meets a section change inside the loop, so it is added here; an
            // empty result adds no section.
            adapter.addSection(getSectionTitle(), new ProductListAdapter(this, tempList));
        }
                
        return adapter;
    }

    
    /**
     * Draws the rows of one section from its item maps and lets the user toggle a row's bookmark
     * in place. It shares the outer activity's drawables, image loader and language.
     */
    private class ProductListAdapter extends BaseAdapter {

        private List<Map<String, String>> items;
        private Context ctx;
        private ContentDescriptionManager bookmarkButtonCdm;
        private ImageView bookmarkButtonView;
	    
	    public ProductListAdapter(Context ctx, List<Map<String, String>> items) {
	    	this.ctx = ctx;
	        this.items = items; 
	    }
	    
	    @Override
	    public int getCount() {
	        return items.size(); 
	    }
	
	    @Override
	    public Object getItem(int position) {
	        // Both getItem and getItemId return the position within this section, not a product
	        // id; clicks are resolved through rowIdMap instead.
	        return position; 
	    }
	       
	    @Override
	    public long getItemId(int position) {
	        return position; 
	    }
	     
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        final ListViewHolder holder;

	        // Recycled rows reuse their holder, so every field set below must be set again on each
	        // bind, including visibility and background.
	        if (v == null) {
	            v = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
	            holder = new ListViewHolder();
	            holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
	            holder.listCaption = (TextView)v.findViewById(R.id.list_complex_caption);
	            holder.listImage = (ImageView)v.findViewById(R.id.button2);
	            holder.listImage2 = (ImageView)v.findViewById(R.id.button);
	            v.setTag(holder);
	        } else {
	            holder = (ListViewHolder)v.getTag();
	        }
	        
	        final Map<String, String> map = items.get(position);
	        ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, v);
	        // The shown name goes through the translation lookup for the current language, keyed
	        // by rowid, and is also given to the row's content description.
	        String title = Utils.getProductTranslation(ctx, "name", map.get(ITEM_TITLE), language, map.get(ITEM_ROWID));
	        holder.listTitle.setText(title);
	        cdm.add(title);
	        cdm.complete();
	        
	        // Products with no image URL show the default image instead.
	        if(map.get(ITEM_IMAGEURL) == null) {
	        	imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
	        } else {
	        	imageLoader.displayImage(map.get(ITEM_IMAGEURL), holder.listImage, options);
	        }
	        
	        String subTitleText = null;
	        if (map.get(ITEM_EXHIBITORID) != null) {
	            // The exhibitor name is looked up by rowid on every bind; without a match, or with
	            // an empty name, the caption row is hidden.
	            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?", new String [] {map.get(ITEM_EXHIBITORID)});
	            
	            if (c.moveToFirst())
	            	subTitleText = c.getString(0);
	            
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
	        	button.setImageDrawable(favoriteSelected);
	            cdm.addBookmarked();
	        } else {
	        	button.setImageDrawable(favoriteNotSelected);
	            cdm.addNotBookmarked();
	        }
	        
	        // The delegate is set in a posted Runnable so the button's hit rectangle is read after
	        // layout, when it has real bounds.
	        final View buttonParent = (View) button.getParent();
	        if (buttonParent != null) {
	            buttonParent.post(new Runnable() {
	                public void run() {
	                    Rect r = new Rect();
	                    button.getHitRect(r);
	                    // Widens the touch area by 7 pixels on the left and right so the small
	                    // star is easier to hit.
	                    r.right += 7;
	                    r.left -= 7;
	                    buttonParent.setTouchDelegate(new TouchDelegate(r, button));
	                }
	            });
	        }
	        
	        button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The toggle is written first and setupButtons then reads it back, so the icon
	            	// and spoken text follow the stored state. The row's map ITEM_BOOKMARKED is
	            	// updated to match so a rebound row shows the same state.
	            	UserDatabase.toggleProductBookmark(ctx, map.get(ITEM_SERVERID));
	            	boolean bookmarked = setupButtons(ctx, map.get(ITEM_SERVERID), button);
	            	if (bookmarked) {
	            	    map.put(ITEM_BOOKMARKED, ITEM_BOOKMARKED);
	            	} else {
	            	    map.remove(ITEM_BOOKMARKED);
	            	}
	                
	            	if (bookmarked) {
	                    TimedDualPaneActivity.speakText("Product Bookmarked");
	                } else {
	                    TimedDualPaneActivity.speakText("Product Unbookmarked");
	                }
	            }
	        });
	        
	        button.setVisibility(View.VISIBLE);
        	holder.listImage.setVisibility(View.VISIBLE);
        	
        	// Resets any background a recycled row may carry to fully transparent.
        	v.setBackgroundColor(0x00000000);
	        
	        ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
	        ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
	        
	        return v;
	    }
	    
		/**
		 * Reads the stored bookmark state for serverId, sets the button's icon and spoken
		 * description to match, and returns true when the product is bookmarked.
		 */
		public boolean setupButtons(Context ctx, String serverId, ImageView button) {
    		
    		boolean bookmarked = true;
    		// One manager per adapter: created again whenever a different button is passed in and
    		// cleared on later calls for the same button.
    		if (bookmarkButtonCdm == null || bookmarkButtonView != button) {
            bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
            bookmarkButtonView = button;
          } else {
            bookmarkButtonCdm.clear();
          }
    		
            if (UserDatabase.isProductBookmarked(ctx, serverId)) {
            	button.setImageDrawable(favoriteSelected);
            	bookmarkButtonCdm.addBookmarked();
            	bookmarkButtonCdm.complete();
        		button.invalidate();
        		
        	} else {
        		bookmarked = false;
        		button.setImageDrawable(favoriteNotSelected);
        		bookmarkButtonCdm.addNotBookmarked();
        		bookmarkButtonCdm.complete();
        		button.invalidate();
            }
            return bookmarked;
		}
    }
    
    @Override
    protected void onPause() {
      super.onPause();
      // Saves the scroll position so onResume can restore it after the adapter is rebuilt.
      index = getListView().getFirstVisiblePosition();
      actionBar.detach(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, ProductDetail.class);
        i.putExtra("id", rowIdMap.get(position));
        startActivity(i);
        parent.clearFocus();
    }
    
  private void setupDefaultIcon() {
     
      JSONObject dashboard = null;
      Cursor       c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String [] {"dashboard"});
       
      if (c.moveToFirst()) {
          try {
              dashboard = new JSONObject(c.getString(0));
          } catch(JSONException e) {
          }
      }
      
      c.close();

      try {
        JSONArray blocks = dashboard.optJSONArray("content");

        for (int i = 0; i < blocks.length(); i++) {
          JSONObject block = blocks.optJSONObject(i);
          
          if (block.optString("type").equals("buttonGrid")) {
            JSONArray grid = block.optJSONArray("content");
            
            for (int j = 0; j < grid.length(); j++) {
              JSONObject gridBlock = grid.getJSONObject(j);
              
              if (gridBlock.optString("target").equals("products")) {
                defaultIconUrl = gridBlock.getString("image");
                ImageCaching.cacheURL(Products.this, defaultIconUrl,  Products.this);
                // Stops only the inner loop at the first match in this grid; later buttonGrid
                // blocks are still searched and can overwrite defaultIconUrl.
                break;
              }
            }
          }
        }
        
      } 
      catch (Exception e) {
        //no default icon configured
        e.printStackTrace();
      }
    }

	@Override
	public void imageCached(String url) {
	  // Do Nothing
	}
    
	/**
	 * Row data sorted and grouped through SortableListData; setupListAdapter sets sortText to the
	 * product name before sorting.
	 */
	private class Product extends SortableListData {
	  String rowid;
      String imageUrl;
      String exhibitorId;
      String serverId;
      boolean bookmarked;
      
      public Product(Context ctx) {
        super(ctx);
      }
    }

  @Override
  public void filterList() {
    setListAdapter(setupListAdapter(getProductsCursor()));
  }

  protected ImageView filterMenuItem;
  
  @Override
  public void onActionBarAttach() {
    filterMenuItem = new ImageView(Products.this);
    filterMenuItem.setClickable(true);
    Drawable filterIcon;
    if (filterFavorites) {
        filterIcon = Utils.getActionBarFavoriteSelectedDrawable(Products.this);
    } else {
        filterIcon = Utils.getActionBarFavoriteUnSelectedDrawable(Products.this);
    }
    filterMenuItem.setImageDrawable(filterIcon);
    
    filterMenuItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // Search text is reset first because getProductsCursor reads the filter text during the
        // rebuild just below.
        resetSearchText();
        filterFavorites = !filterFavorites;
        UserDatabase.logAction(Products.this, "Products Bookmark View Toggle", (filterFavorites) ? "ON" : "OFF");
        setListAdapter(setupListAdapter(getProductsCursor()));
        toggleBookmark();
        
      }
    });
    
    defaultBar.addView(filterMenuItem);
  }
  
  @Override
  public void onActionBarDetach() {
    if (filterMenuItem != null) {
      defaultBar.removeView(filterMenuItem);
    }
  }
  
  /**
   * Only updates the action-bar icon to match filterFavorites, and does nothing before the icon
   * has been attached.
   */
  private void toggleBookmark() {
    if (filterMenuItem != null) {
      Drawable filterIcon;
      if (filterFavorites) {
          filterIcon = Utils.getActionBarFavoriteSelectedDrawable(Products.this);
      } else {
          filterIcon = Utils.getActionBarFavoriteUnSelectedDrawable(Products.this);
      }
      filterMenuItem.setImageDrawable(filterIcon);
    }
  }

}
