/*
 * Renders one place's floor plan as 512-pixel tiles and handles every touch on it. loadPlace must
 * run first: it reads booths, polygon points and exhibitor links from SQLite, loads the background
 * image, sets mapWidth and mapHeight, and builds the route-point and exit tables that exit drawing
 * and taps read. Every zoom path recomputes scaledZoom (zoomLevel times mapScale) and
 * backgroundZoom (that times backgroundImageScale), then calls updateTileIntersections and
 * clearCache. getTile paints background, watermarks, booths, notes, exits and route in that order,
 * and drawOverlay adds location markers and the ghost note. Taps, long presses, pinches and zoom
 * buttons lead to dialogs, fragments, routing and notes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TileMapView extends TileView implements ZoomButtonsController.OnZoomListener, MapsLocationProvider.MapLocationChanged, ImageCaching.Delegate, IRoutingViewHandler {

    /**
     * Sponsor logos and booth images are only requested from ImageCaching while the inherited
     * freeMemory value is above this threshold; below it, tiles are drawn without those pictures.
     */
    private static final float IMAGE_MEMORY_THRESHOLD = 0.2f;

    /**
     * Context string passed to every SyncEngine.localizeString call in this view. The same key,
     * default and context must be used when a menu label is built and when
     * displayLocationActionDialog compares it again.
     */
    private static final String CAPTION_CONTEXT = "Maps";

    public Place place;			/** The place this view is displaying */
    Booth[] booths;			/** All booths in this place		*/
    List<PlaceWatermark> placeWatermarkList; /** Watermarks to display on the map */
    HashMap<String, String> placeExits; /** Exit route point ids of this place, mapped to the place they lead to */
    /**
     * Route points of this place keyed by server id, filled by setupRouting during loadPlace. Exit
     * drawing and exit hit-testing look up placeExits keys here and skip any key that has no
     * point.
     */
    HashMap<String, RoutePoint> routePoints;
    public static final int NOTE_SAVED_RESULT = 1;
    HashSet<String> bookmarks;		/** All bookmarked booths in this place */
    HashSet<String> filters;		/** Any booths to be highlighted because they are result of a search/etc */
    HashSet<String> visited;        /** Any booths to be highlighted because the user has been there */
    MapLocation currentMapLocation; /** What is the user's current location */
    boolean showYouAreHere = false;
    MapRoute route; 			/** Any route to be drawn. Only step points on this place will be drawn */
    RouteConnection[] routeConnections; /** The connections in this place's graph.*/
    /**
     * Row id of the booth a route ends at. setDestinationBooth and loadPlace turn it into
     * destinationBooth when that booth is on this place; when it is not, the launchPlace methods
     * look up its serverId so the next map can find it.
     */
    private long destinationBoothId;
    private Booth destinationBooth;

    float zoomLevel;		    /** The current zoom level. */
    public static final float MIN_ZOOM = 1.0f;  /** The most zoomed out we can go */
    public static final float MAX_ZOOM = 96.0f;  /** The most zoomed in we can go */
    float scaledZoom;             /** The current zoom level scaled for the map image. useful for realWorld coordinate -> map . */
    float backgroundZoom;		/** The current zoom level scaled for the place. useful for realWorld coordinate -> backgroundImage */
    float mapWidth;		    /** the width of the map shown */
    float mapHeight;		    /** the height of the map */
    float minZoomLevel = MIN_ZOOM;   /** how far out we can go */
    float maxZoomLevel = MAX_ZOOM;   /** how far in we can go */


    private ScaleGestureDetector mScaleGestureDetector;
    private ScaleGestureListener listener;
    private PanesActivity activity;
    private TileMapFragment fragment;
    /**
     * Set to true whenever renderBooth draws a highlighted booth or a long press makes a tapped
     * booth the start. onSingleTapUp ignores taps only while this is true and none of its other
     * conditions (exits, click-through, route, notes) lets them through.
     */
    boolean anyBoothSelected;
    /**
     * One of the conditions in onSingleTapUp that lets taps be processed even after a booth has
     * been highlighted.
     */
    boolean clickThroughAllowed;
    public float currentLocationX;  /*x of the current location. */
    public float currentLocationY;  /*y of the current location. */
    public float currentLocationCertainty;  /*certainty of the current location. */
    String selectedExhibitor;	    /** An exhibitor ServerId whose booths are to be highlighted */

    /**
     * Bound to the thread that creates the view. The multi-tap Timer runs on its own thread and
     * posts all tap handling through this handler, so dialogs, fragments and redraws happen on the
     * view's creating thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Copies of mapWidth and mapHeight, taken whenever loadPlace, imageCached or onSizeChanged
     * recompute them.
     */
    float nonBGWidth;
    float nonBGHeight;

    /**
     * Zoom buttons, shown on every touch by onDown. constrainMap and the zoom methods keep their
     * enabled states in line with canZoomIn and canZoomOut.
     */
    ZoomButtonsController mZoomButtonsController;
    private Bitmap mapNoteIcon;

    /**
     * Notes of this place keyed by id. loadMapNotes loads the map only when it is null, redrawMap
     * sets it back to null so the next tile pass reloads it, and a single tap reloads it before
     * hit-testing.
     */
    HashMap<String, MapNote> mapNotes;

    final float ICON_SCALE_INCREMENT = 0.25f;
    private float mapNoteIconScale = 1.0f;      /** How much scaling is applied to the map note icon. */
    // All the map theme variables
    int backgroundColor;
    boolean drawBackground;
    int boothNormalBg;
    int boothNormalFg;
    int boothNormalBorder;
    int boothNormalBorderPx;
    int boothHighlightedBg;
    int boothHighlightedFg;
    int boothHighlightedBorder;
    int boothHighlightedBorderPx;
    int boothFavoritedBg;
    int boothFavoritedFg;
    int boothFavoritedBorder;
    int boothFavoritedBorderPx;
    int boothFilteredBg;
    int boothFilteredFg;
    int boothFilteredBorder;
    int boothFilteredBorderPx;
    int boothVisitedBg;
    int boothVisitedFg;
    int boothVisitedBorder;
    int boothVisitedBorderPx;
    int roomNormalBg;
    int roomNormalFg;
    int roomNormalBorder;
    int roomNormalBorderPx;
    Bitmap background = null;

    /**
     * Created lazily by initializePaints; boothBorderPaint also serves as the flag that the text
     * paints below already exist.
     */
    Paint boothBorderPaint, defaultBoothPaint;
    TextPaint boothTextSmall, boothTextMedium, boothTextLarge, boothTextXLarge, boothText2XL, boothText3XL;
    /**
     * Six text paints ordered from the largest size to the smallest. getTextPaintForCaptionInSize
     * returns the first one that fits, and textHeights holds each paint's line height (descent
     * minus ascent) at the same index.
     */
    TextPaint[] textPaints;
    float[] textHeights;
    /**
     * Row id of the start booth, kept even when that booth is not on this map. setInitialBooth,
     * getInitialBooth or loadPlace resolve it into initialBooth once booths is filled; 0 means
     * none.
     */
    long initialBoothId;
    private Booth initialBooth;
    boolean singleBoothSelectionMode;   /** Instead of doing a route, we're choosing one booth or exit */
    /**
     * Note set by enableNoteMove. While it is non-null, the next single tap moves this note to the
     * tapped spot instead of doing any other tap action.
     */
    private MapNote moveNote;
    boolean drawGhostNote;
    /**
     * Position of the translucent note preview in content pixels (screen position plus scroll
     * offset); drawOverlay draws it only while drawGhostNote is true.
     */
    float ghostNoteX, ghostNoteY;

    /**
     * Booths overlapping each tile, keyed by (column, row). updateTileIntersections rebuilds it
     * from scratch and getTile reads it; a tile without an entry is drawn with no booths.
     */
    Map<Pair<Integer, Integer>, List<Booth>> tileBooths;
    /**
     * Pool created by loadPlace to compute booth caption rectangles off the calling thread.
     */
    ThreadPoolExecutor threadPoolExecutor;
    private BlockingQueue<Runnable> threadQueue;
    /**
     * Set after the first "You are in" toast, so location updates from another place show that
     * toast only once per view.
     */
    boolean locationTipped;
    /**
     * Non-null while the long-press action dialog is open; onLongPress ignores new long presses
     * until a choice or a cancel sets it back to null.
     */
    AlertDialog locationActionDialog = null;
    /**
     * End point picked on another screen. It is also stored in the "Prefs" preferences, so a long
     * press can offer "Route from Here" after the view has been recreated.
     */
    RoutePoint interactiveEndLocation;
    boolean isRoutingEnabled;
    Map<String, ThemeVariable> variableMap;
    String backgroundImageUrl;
    /**
     * True unless loadPlace had to wait for the background download; imageCached acts only while
     * this is false.
     */
    boolean backgroundImageCached = true;
    /**
     * Boxed so that null means not yet read; isMapNotesEnabled fills it once from the preferences
     * and the feature flag.
     */
    private Boolean isMapNotesEnabled;
    /**
     * Server id of the route point the user arrived through from another place. That exit icon
     * gets its own color, and loadPlace centers on it first.
     */
    String fromExitPointId;
    /**
     * For each exit route point of this place, the single inter-place connection that
     * findPlaceExits chose for it; placeExit reads it to color one-way exits.
     */
    Map<String, RouteConnection> exitIdMapping;
    /**
     * Half the side of the exit icon square, in dp. Drawing and tap hit-testing both use it, so
     * changing it keeps the two in step.
     */
    final int EXIT_ICON_SIZE = 20;
    final int NOTE_ICON_SIZE = 30;
    /**
     * Snapshot of the whole view taken at the start of a pinch. onDraw scales it while the gesture
     * lasts, and onDetachedFromWindow recycles it.
     */
    private Bitmap drawingCache;
    /**
     * During a pinch, 1 plus the detector's latest scale factor. oldScaleFactor keeps the value
     * from the previous event, so scaleFrame can scale by the ratio of the two.
     */
    public float scaleFactor;
    public float oldScaleFactor;
    /**
     * True from the first onScale until onScaleEnd. It blocks long presses and switches onDraw and
     * modifyCurrentFrame to the scaled snapshot.
     */
    boolean scaleInProgress;
    /** The scale factor applied to the original map to resize it to fit on the screen (or 1.0f if there is no background) */
    float mapScale = 1;
    //Matrices used to transform the bitmap for scaling.
    Matrix m = new Matrix();
    /**
     * Paint used with matrix m when onDraw draws the snapshot during a pinch.
     */
    Paint p = new Paint();

    /**
     * Each of the three constructors passes its arguments to the matching TileView constructor and
     * then runs initView, so all setup lives in one place.
     */
    public TileMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    public TileMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TileMapView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Only stores the route; drawRoutePath reads it the next time tiles are painted.
     */
    public void setRoute(MapRoute r) {
        route = r;
    }
    
    /**
     * The scale detector sees every event first. While a pinch is in progress the event is
     * consumed here, so TileView does not also pan or detect taps.
     */
    public boolean onTouchEvent(MotionEvent ev) {
    	mScaleGestureDetector.onTouchEvent(ev);
    	
		if(mScaleGestureDetector.isInProgress()){
			return true;
		}else{
			return super.onTouchEvent(ev);
		}
		
    }

    /**
     * Callback from MapsLocationProvider. A null location removes the marker. A location in
     * another place only shows a toast. A location here either replans the current route from the
     * user's position or just redraws the marker.
     */
    public void newLocation(MapLocation location) {
        currentMapLocation = location;
        if (currentMapLocation == null) {
            clearCache();
            invalidate();
        } else {
            if (!currentMapLocation.place.serverId.equals(place.serverId)) {
                // locationTipped limits the toast to the first such update.
                if (!locationTipped) {
                    Toast.makeText(getContext(), SyncEngine.localizeString(getContext(), "You are in " + currentMapLocation.place.name, "You are in " + currentMapLocation.place.name, CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
                    locationTipped = true;
                }
            } else {
                if (route != null) {
                    //Draw a route from the current location if we have a route from elsewhere but the current location is available.
                    Booth initialBooth = Booth.loadBoothFromLocation(currentMapLocation);
                    // The local booth built from the location hides the field of the same name, so
                    // the stored start booth is unchanged. GetRouteTask recomputes the route to
                    // the same end booth asynchronously.
                    new FMDatabaseConveniences.GetRouteTask(TileMapView.this, initialBooth, route.endBooth, true).execute();
                } else {
                    clearCache();
                    invalidate();
                }
            }
        }
    }

    /**
     * Called by every constructor. The tile size is fixed at 512 before anything depends on it.
     * Zoom-out starts disabled because the view starts at its minimum zoom.
     */
    private void initView(Context ctx) {
        super.setTileSize(512);
        listener = new ScaleGestureListener();
        mZoomButtonsController = new ZoomButtonsController(this);
        mZoomButtonsController.setOnZoomListener(this);
        mZoomButtonsController.setZoomInEnabled(true);
        mZoomButtonsController.setZoomOutEnabled(false);
        mZoomButtonsController.setAutoDismissed(true);
        // Theme variables must be in variableMap before initThemeValues runs, because
        // getThemeColor and getThemeSize fall back to their defaults when the map is null.
        variableMap = SyncEngine.getThemeVariables(ctx);
        initThemeValues(ctx);
        mScaleGestureDetector = new ScaleGestureDetector(ctx, listener);
        // Registers this view as the provider's single listener; onDetachedFromWindow clears it
        // again.
        if (MapsLocationProvider.getInstance(getContext()) != null)
            MapsLocationProvider.getInstance(getContext()).mListener = this;
    }

    /**
     * ImageCaching callback for any finished download. It acts only once, for this place's
     * background, and only if loadPlace found the image missing. It then unregisters, loads the
     * bitmap and repeats the layout steps of onSizeChanged, so the map fits the view and the zoom
     * limits are recomputed from the new size.
     */
    public void imageCached(String url) {
        if (backgroundImageUrl != null && url.equals(backgroundImageUrl) && ImageCaching.imageDownloaded(getContext(), backgroundImageUrl) && !backgroundImageCached) {
            ImageCaching.removeDelegate(this);
            backgroundImageCached = true;
            drawBackground = false;
            if (place.backgroundImageURL != null) {
                if (background != null && !background.isRecycled()) {
                    background.recycle();
                }
                background = ImageCaching.imageForURL(getContext(), backgroundImageUrl, false);
                drawBackground = background != null;
            }
            if (background != null) {
                // mapScale fits the whole image in the view. Example: a 1080x1920 view and a
                // 2000x1000 image give min(0.54, 1.92) = 0.54, so mapWidth is 1080 and mapHeight
                // is 540.
                mapScale = Math.min(((float) getWidth()) / ((float) background.getWidth()), ((float) getHeight()) / ((float) background.getHeight()));
                mapWidth = background.getWidth() * mapScale;
                mapHeight = background.getHeight() * mapScale;
            }

            nonBGWidth = mapWidth;
            nonBGHeight = mapHeight;
            minZoomLevel = getMinZoom();
            maxZoomLevel = getMaxZoom();
            // With a start booth the map zooms and centers on it; otherwise it shows the whole map
            // at the minimum zoom.
            if (initialBooth != null) {
                focusOnBooth(initialBooth);
            } else {
                zoomLevel = minZoomLevel;
                constrainMap();
            }

            scaledZoom = zoomLevel * mapScale;
            backgroundZoom = scaledZoom * place.backgroundImageScale;
            clearCache();
        }
    }

    /**
     * Reads booth and room colors and border widths from the theme. Each color falls back to the
     * literal default when its key is absent. Each border width is given in dp (default 1) and
     * converted to pixels.
     */
    protected void initThemeValues(Context ctx) {
        // Load overall variables
        backgroundColor = this.getThemeColor("map-bg", 0xffffffff);

        // Booth Normal
        boothNormalBg = this.getThemeColor("booth-normal-bg", 0xffffa500);
        boothNormalFg = this.getThemeColor("booth-normal-fg", 0xff000000);
        boothNormalBorder = this.getThemeColor("booth-normal-border", 0xff000000);
        boothNormalBorderPx = this.getThemeSize(ctx, "booth-normal-border-thickness", 1);

        // Booth Highlighted
        boothHighlightedBg = this.getThemeColor("booth-highlighted-bg", 0xffe90000);
        boothHighlightedFg = this.getThemeColor("booth-highlighted-fg", 0xff000000);
        boothHighlightedBorder = this.getThemeColor("booth-highlighted-border", 0xff000000);
        boothHighlightedBorderPx = this.getThemeSize(ctx, "booth-highlighted-border-thickness", 1);

        // Booth Favorited
        boothFavoritedBg = this.getThemeColor("booth-favorited-bg", 0xffffee2c);
        boothFavoritedFg = this.getThemeColor("booth-favorited-fg", 0xff000000);
        boothFavoritedBorder = this.getThemeColor("booth-favorited-border", 0xff000000);
        boothFavoritedBorderPx = this.getThemeSize(ctx, "booth-favorited-border-thickness", 1);

        // Booth Filtered
        boothFilteredBg = this.getThemeColor("booth-filtered-bg", 0xffc14401);
        boothFilteredFg = this.getThemeColor("booth-filtered-fg", 0xff000000);
        boothFilteredBorder = this.getThemeColor("booth-filtered-border", 0xff000000);
        boothFilteredBorderPx = this.getThemeSize(ctx, "booth-filtered-border-thickness", 1);

        // Booth Visited
        boothVisitedBg = this.getThemeColor("booth-visited-bg", 0xff34e200);
        boothVisitedFg = this.getThemeColor("booth-visited-fg", 0xff000000);
        boothVisitedBorder = this.getThemeColor("booth-visited-border", 0xff000000);
        boothVisitedBorderPx = this.getThemeSize(ctx, "booth-visited-border-thickness", 1);

        // Room Normal
        roomNormalBg = this.getThemeColor("room-normal-bg", 0xffffa500);
        roomNormalFg = this.getThemeColor("room-normal-fg", 0xff000000);
        roomNormalBorder = this.getThemeColor("room-normal-border", 0xff000000);
        roomNormalBorderPx = this.getThemeSize(ctx, "room-normal-border-thickness", 1);
    }

    /**
     * Returns the parsed color of a theme variable, or the default when there is no map or no
     * entry. Color.parseColor throws IllegalArgumentException for a value it cannot parse, and
     * that exception reaches the caller.
     */
    protected int getThemeColor(String key, int defaultValue) {
        if (variableMap == null) return defaultValue;

        ThemeVariable tv = variableMap.get(key);
        if (tv == null) return defaultValue;
        return Color.parseColor(tv.value);
    }

    /**
     * Reads a dp size from the theme and converts it with Utils.dpToPx; the default is converted
     * the same way. A value that is not an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    protected int getThemeSize(Context ctx, String key, int defaultValue) {
        if (variableMap == null) return Utils.dpToPx(ctx, defaultValue);

        ThemeVariable tv = variableMap.get(key);
        if (tv == null) return Utils.dpToPx(ctx, defaultValue);
        return Utils.dpToPx(ctx, Integer.valueOf(tv.value));
    }

    /**
     * Keeps a snapshot of the current frame for the pinch preview. The previous snapshot is
     * recycled first, and the view's own drawing cache is switched off again after the copy.
     */
    protected void updateDrawingCache() {
        if (drawingCache != null)
            drawingCache.recycle();
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        drawingCache = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);
    }

    /**
     * Drawn over the tiles on every frame, in view pixels: map coordinates are multiplied by
     * scaledZoom and the scroll offset is subtracted.
     */
    protected void drawOverlay(Canvas canvas) {
        super.drawOverlay(canvas);

        // Draw a circle on the map representing the user's GPS current location
        if (currentLocationCertainty > SyncEngine.positiveFloatNamed(getContext(), "minLocationCertainty", 30)) {
            // GPS circle, shown only when the certainty exceeds the configured
            // minLocationCertainty (default 30). Its radius is 80 divided by place.scale, times
            // scaledZoom.
            Paint p = new Paint();
            p.setARGB(128, 128, 128, 255);
            p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(currentLocationX * scaledZoom - getOffsetX(), currentLocationY * scaledZoom - getOffsetY(), 80f / place.scale * scaledZoom, p);
        }

        // Indoor position marker, drawn only when the location belongs to the place on screen.
        if (currentMapLocation != null && currentMapLocation.place.serverId.equals(place.serverId)) {
            // Draw a circle on the map representing the user's current WiFi location

            Paint p;
            // Density factor relative to 160 dpi. For example, 480 dpi gives 3.0, so the 25 dp
            // icon below is requested at 75 pixels.
            float screenScale = (float) (this.getContext().getResources().getDisplayMetrics().densityDpi / 160.0);

            // Position Circle
            p = new Paint();
            p.setARGB(153, 114, 148, 230);	// 60%
            p.setStyle(Paint.Style.FILL);

            // Position Dot
            Paint innerPaint = new Paint();
            innerPaint.setColor(Color.BLUE);
            innerPaint.setStyle(Paint.Style.FILL);
            // The accuracy circle's radius is half the reported accuracy, converted through
            // place.scale, the zoom and the screen density.
            float radius = currentMapLocation.accuracy / 2;
            canvas.drawCircle(currentMapLocation.location.x * scaledZoom - getOffsetX(), currentMapLocation.location.y * scaledZoom - getOffsetY(), radius / place.scale * scaledZoom * screenScale, p);

            float posX = (currentMapLocation.location.x * scaledZoom) - getOffsetX();
            float posY = (currentMapLocation.location.y * scaledZoom) - getOffsetY();

            final int IMG_DIMENSION = (int) (25 * screenScale);

            Bitmap bmp = Utils.decodeSampledBitmapFromResource(getContext().getResources(),
                    R.drawable.ic_maps_indicator_current_position, IMG_DIMENSION, IMG_DIMENSION);

            // Shifts the icon by half its decoded size so that it is centered on the position.
            posX -= (float) (bmp.getWidth() / 2);
            posY -= (float) (bmp.getHeight() / 2);

            canvas.drawBitmap(bmp, posX, posY, null);
            bmp.recycle();

        }
        // The ghost note drawn here is set by dropGhostNote and removed by removeGhostNote.
        if (drawGhostNote) {
            drawGhostNote(canvas);
        }
    }

    /**
     * Frame hook; the frame is only changed while a pinch is in progress.
     */
    protected void modifyCurrentFrame(Bitmap bitmap, Canvas c) {
        if (scaleInProgress) {
            scaleFrame(bitmap, c);
        }
    }

    /**
     * Scales the frame by the change since the previous scale event and redraws it centered.
     * Example: a scaleFactor of 2.2 after 2.0 gives 1.1, so a 1000-pixel-wide frame becomes 1100
     * wide and is drawn at x = (1000 - 1100) / 2 = -50, growing equally on both sides.
     */
    protected void scaleFrame(Bitmap bitmap, Canvas c) {
        float newScale = this.scaleFactor / this.oldScaleFactor;
        int oldWidth = bitmap.getWidth();
        int newWidth = (int) (oldWidth * newScale);
        int oldHeight = bitmap.getHeight();
        int newHeight = (int) (oldHeight * newScale);
        Bitmap b = null;
        try {
            b = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            //Draw the edges at the center of the screen and move them outward.
            int scaledX = (int) ((oldWidth - newWidth) / 2f);
            int scaledY = (int) ((oldHeight - newHeight) / 2f);
            c.drawColor(Color.WHITE);
            c.drawBitmap(b, scaledX, scaledY, null);
        } catch (OutOfMemoryError oome) {
            // When the scaled copy cannot be allocated, the frame is left as it was.
            oome.printStackTrace();
        }
        if (b != null) b.recycle();
    }

    /**
     * Builds tileBooths for every tile from column 0 and row 0 up to the last tile that reaches
     * the right and bottom edges of the visible area. Each entry lists the booths whose bounding
     * boxes overlap that tile in map coordinates. Every zoom or focus change calls this before
     * tiles are redrawn.
     */
    protected void updateTileIntersections() {
        int tileSize = this.getTileSize();
        int surfaceWidth;
        // Before the surface has a frame, the virtual map size stands in for the visible width and
        // height.
        if (holder.getSurfaceFrame().width() > 0) {
            surfaceWidth = holder.getSurfaceFrame().width();
        } else {
            surfaceWidth = getVirtualWidth();
        }

        int surfaceHeight;
        if (holder.getSurfaceFrame().height() > 0) {
            surfaceHeight = holder.getSurfaceFrame().height();
        } else {
            surfaceHeight = getVirtualHeight();
        }

        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // When the OpenGL texture-size query leaves 0, 2048 is used as the limit.
        int maxSize = maxTextureSize[0] != 0 ? maxTextureSize[0] : 2048;
        // check the size against max opengl texture size
        int screenWidth = Math.min(maxSize, surfaceWidth);
        int screenHeight = Math.min(maxSize, surfaceHeight);
        // Number of tile columns needed to reach the right edge. Example: offset 700, width 1080
        // and tile 512 give ceil((700 + 1080 + 511) / 512) = ceil(4.47) = 5, so columns 0 to 4.
        int maxX = (int) (Math.ceil((float) (getOffsetX() + screenWidth + getTileSize() - 1) / getTileSize()));

        // A fresh map replaces the old one, so tiles that are no longer in range lose their booth
        // lists.
        tileBooths = new HashMap<Pair<Integer, Integer>, List<Booth>>();
        if (booths != null) {
            // One tile's side in map units; with a backgroundZoom of 2, a 512-pixel tile covers
            // 256 units.
            float scaledTileSize = getTileSize() / backgroundZoom;
            for (int x = 0; x < maxX; x++) {
                int maxY = (int) (Math.ceil((float) (getOffsetY() + screenHeight + getTileSize() - 1) / getTileSize()));
                for (int y = 0; y < maxY; y++) {
                    List<Booth> intersectBooths = new ArrayList<Booth>();
                    int dx = x * tileSize;
                    int dy = y * tileSize;
                    try {
                        // Top-left corner of the tile in map coordinates, including the place's
                        // offset.
                        float tileX = dx / backgroundZoom + place.offsetX;
                        float tileY = dy / backgroundZoom + place.offsetY;
                        for (Booth b : booths) {
                            // A booth is kept unless it lies wholly to the right of, left of,
                            // below or above the tile. A booth whose edge touches the tile edge
                            // counts as overlapping. Only the bounding box is tested, including
                            // for polygon booths.
                            if (b.boundsX > tileX + scaledTileSize) {
                                //The booth starts after the end of the tile
                            } else if (b.boundsX + b.boundsWidth < tileX) {
                                //The booth ends before the beginning of the tile
                            } else if (b.boundsY > tileY + scaledTileSize) {
                                //The booth starts below the end of the tile
                            } else if (b.boundsY + b.boundsHeight < tileY) {
                                //The booth ends above the beginning of the tile
                            } else {
                                intersectBooths.add(b);
                            }
                        }
                    } catch (Exception e) {
                        // On an exception, the tile keeps the booths collected before it.
                        e.printStackTrace();
                    }
                    tileBooths.put(new Pair<Integer, Integer>(x, y), intersectBooths);
                }
            }
        }
    }
    
    /**
     * renderBooth draws the booths linked to this exhibitor server id as highlighted.
     */
    public void setSelectedExhibitor(String exhibitorserverId) {
        selectedExhibitor = exhibitorserverId;
    }


    /**
     * Stores the start booth's row id and, if booths are already loaded, the matching booth
     * object. Before loadPlace only the id is kept, and loadPlace resolves it while reading rows.
     */
    public void setInitialBooth(long b) {
        initialBoothId = b;
        if (booths != null) {
            for (Booth theBooth : booths) {
                if (b == theBooth.rowid) {
                    initialBooth = theBooth;
                }
            }
        }
    }

    /**
     * Keeps the end location and writes its x, y and place id to the "Prefs" preferences with a
     * synchronous commit. onLongPress and the "Route from Here" action read it from there later.
     */
    public void setInteractiveEndLocation(RoutePoint location) {
        interactiveEndLocation = location;
        //Save the end location in the preferences.
        SharedPreferences editor = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
        editor.edit()
                .putFloat("interactiveEndLocationX", interactiveEndLocation.coordinateX)
                .putFloat("interactiveEndLocationY", interactiveEndLocation.coordinateY)
                .putString("interactiveEndLocation", interactiveEndLocation.placeServerId)
                .commit();
    }

    public void setFromExitPointId(String exitPointId) {
        fromExitPointId = exitPointId;
    }

    /**
     * These sets hold exhibitor server ids; renderBooth compares each booth's exhibitor ids
     * against them.
     */
    public void setBookmarkedBooths(HashSet<String> hashSet) {
        bookmarks = hashSet;
    }

    public void setFilterededBooths(HashSet<String> hashSet) {
        filters = hashSet;
    }

    public void setVisitedBooths(HashSet<String> hashSet) {
        visited = hashSet;
    }

    /**
     * Returns the start booth, resolving it from initialBoothId on first use. Returns null when
     * neither is set or when the id matches no loaded booth.
     */
    public Booth getInitialBooth() {
        if (initialBooth != null)
            return initialBooth;
        else if (initialBoothId != 0) {
            setInitialBooth(initialBoothId);
            return initialBooth;
        }
        else return null;
    }

    /**
     * Stores the end booth id and resolves it against the loaded booths, but only when no end
     * booth object is set yet. Call clearSelectedBooths first to replace an existing one.
     */
    public void setDestinationBooth(long b) {
        destinationBoothId = b;
        if (destinationBooth == null) {
            if (booths != null) {
                for (Booth theBooth : booths) {
                    if (b == theBooth.rowid) {
                        destinationBooth = theBooth;
                    }
                }
            }
        }
    }

    /**
     * Clears both booth objects and the start id. destinationBoothId keeps its value, so loadPlace
     * or setDestinationBooth can resolve it again.
     */
    public void clearSelectedBooths() {
        initialBooth = null;
        destinationBooth = null;
        initialBoothId = 0;
    }

    public void setPlaceExits(HashMap<String, String> places) {
        placeExits = places;
    }

    /**
     * Routing items in the long-press menu appear only when this is true.
     */
    public void setIsRoutingEnabled(boolean value) {
        isRoutingEnabled = value;
    }

    /**
     * Loads everything this view draws for one place: booths ordered by z with their polygon
     * points and exhibitor ids, watermarks, the background image and map size, then route points
     * and exits. It must run before the view is sized or tapped, because onSizeChanged, getTile
     * and tap handling read place and booths. Pending start and end booth ids are resolved while
     * the rows are read.
     */
    public void loadPlace(Place thePlace) {
        //Initialize threads.
        int numThreads = Runtime.getRuntime().availableProcessors();
        threadQueue = new LinkedBlockingQueue<Runnable>();
        threadPoolExecutor = new ThreadPoolExecutor(numThreads, numThreads, 500, TimeUnit.MILLISECONDS, threadQueue);
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        SQLiteDatabase db = FMDatabase.getDatabase(getContext());
        place = thePlace;
        placeWatermarkList = place.getPlaceWatermarks(this.getContext());
        // Selects only booth and room rows (or rows with no type) of this place, highest z first.
        // The column indexes below follow this select list.
        Cursor boothsc = db.rawQuery(
                "SELECT rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight," +
                        " captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, z, actionUrl, subPlaceId" +
                        " FROM booths" +
                        " WHERE (type is null or type = 'booth' or type = 'room') AND placeId = ?" +
                        " ORDER BY z desc",
                new String[]{Long.toString(place.id)});
        // Booths are keyed by row id so the following queries can attach polygon points and
        // exhibitor ids.
        HashMap<Long, Booth> boothNumbers = new HashMap<Long, Booth>();
        // The extents are rebuilt from the booth rows. The smallest-booth sizes restart at 0,
        // which marks them unset.
        mapWidth = 0;
        mapHeight = 0;
        minBoothWidth = 0;
        minBoothHeight = 0;
        while (boothsc.moveToNext()) {
            Booth b = new Booth();
            b.rowid = boothsc.getInt(0);
            b.number = boothsc.getString(1);
            b.backgroundColor = boothsc.getInt(2);
            b.requiredCaption = boothsc.getString(3);
            // A SQLiteException while reading this column is printed and skipped, leaving
            // fullCaption unset.
            try {
                b.fullCaption = boothsc.getString(4);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            b.boundsX = boothsc.getFloat(5);
            b.boundsY = boothsc.getFloat(6);
            b.boundsWidth = boothsc.getFloat(7);
            b.boundsHeight = boothsc.getFloat(8);
            // The map extent is the largest right and bottom edge seen; a booth at x 100 with
            // width 20 pushes mapWidth to at least 120.
            mapWidth = Math.max(mapWidth, b.boundsX + b.boundsWidth);
            mapHeight = Math.max(mapHeight, b.boundsY + b.boundsHeight);
            b.captionX = boothsc.getFloat(9);
            b.captionY = boothsc.getFloat(10);
            b.captionWidth = boothsc.getFloat(11);
            b.captionHeight = boothsc.getFloat(12);
            b.isRectangular = (boothsc.getInt(13) != 0);
            b.image = boothsc.getString(14);
            b.z = boothsc.getLong(17);
            b.placeServerId = place.serverId;
            if (!boothsc.isNull(16)) {
                b.primaryExhibitorId = boothsc.getString(16);
            }
            if (!boothsc.isNull(19)) {
                b.subPlaceId = boothsc.getLong(19);
            }
            // A null type becomes an empty string so renderBooth can call equalsIgnoreCase on it.
            if (boothsc.getString(15) != null) {
                b.type = boothsc.getString(15);
            } else {
                b.type = "";
            }
            // Start and end ids set before loading are resolved to booth objects here.
            if (b.rowid == initialBoothId) {
                initialBooth = b;
            }
            if (b.rowid == destinationBoothId) {
                destinationBooth = b;
            }
            //Keep track of the smallest booth size.
            if (minBoothWidth == 0 || b.boundsWidth < minBoothWidth) {
                minBoothWidth = b.boundsWidth;
            }
            // A stored 0 means unset, so the first booth seeds each minimum. focusOnRoutePoint
            // sizes its zoom from these smallest dimensions.
            if (minBoothHeight == 0 || b.boundsHeight < minBoothHeight) {
                minBoothHeight = b.boundsHeight;
            }
            if (!boothsc.isNull(18))
                b.actionUrl = boothsc.getString(18);
            boothNumbers.put(b.rowid, b);
        }
        boothsc.close();
        // HashMap values come out in no set order, so the array is sorted afterwards.
        booths = new Booth[boothNumbers.size()];
        int i = 0;
        for (Booth b : boothNumbers.values()) {
            booths[i++] = b;
        }
        // Sorts by z in descending order, so getBoothAt, which returns the first hit, picks the
        // highest booth where booths overlap.
        Arrays.sort(booths, new Comparator<Booth>() {
            @Override
            public int compare(Booth b1, Booth b2) {
                return new Long(b2.z).compareTo(b1.z);
            }
        });
        // Corner points of non-rectangular booths in orderNumber order, so each booth's path
        // follows its outline. Rows whose booth is not in the map are skipped.
        boothsc = db.rawQuery("SELECT boothId, x, y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.placeId = ? ORDER BY boothId, orderNumber", new String[]{Long.toString(place.id)});
        while (boothsc.moveToNext()) {
            Booth b = boothNumbers.get(boothsc.getLong(0));
            if (b != null) {
                if (b.points == null) {
                    b.points = new ArrayList<Point>();
                }
                b.points.add(new Point(boothsc.getFloat(1), boothsc.getFloat(2)));
            }
        }
        boothsc.close();

        // Server ids of every exhibitor linked to each booth. They are used to highlight the
        // selected exhibitor and to pick the bookmark, filter and visited colors.
        Cursor exhibitorsc = db.rawQuery("SELECT booths.rowid, exhibitors.serverId" +
                " FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid" +
                " INNER JOIN booths ON booths.rowid = boothExhibitors.boothId" +
                " WHERE booths.placeId = ?", new String[]{Long.toString(place.id)});
        while (exhibitorsc.moveToNext()) {
            Booth b = boothNumbers.get(exhibitorsc.getLong(0));
            if (b != null) {
                if (b.exhibitorIds == null) {
                    b.exhibitorIds = new HashSet<String>();
                }
                b.exhibitorIds.add(exhibitorsc.getString(1));
            }
        }
        exhibitorsc.close();

        //Precompute positioning of captions for each booth.
        for (final Booth b : booths) {
            //Execute these calculations in background threads.
            threadPoolExecutor.execute(new Runnable() {
                // Runs on the pool, so loadPlace returns before every caption rectangle is
                // computed; renderBooth reads captionRect when it draws the booth.
                public void run() {
                    b.calculateCaptionRect();
                }
            });
        }

        // Logs one sponsor display stat per watermark each time a place is loaded.
        for (PlaceWatermark w : placeWatermarkList) {
            w.logSponsorLogoDisplayedStat(getContext());
        }

        // Load the background image
        drawBackground = false;
        // Without a cached bitmap, the view registers for a callback and backgroundImageCached
        // becomes false; imageCached finishes the layout when the download completes.
        if (place.backgroundImageURL != null) {
            if (background != null && !background.isRecycled()) background.recycle();
            backgroundImageUrl = place.backgroundImageURL;
            background = ImageCaching.imageForURL(this.getContext(), backgroundImageUrl, false, true);
            drawBackground = (background != null);
            if (background == null) {
                backgroundImageCached = false;
                ImageCaching.addDelegate(this, backgroundImageUrl);
            }
            else {
                backgroundImageCached = true;

            }
        }

        // With a background and a laid-out view, the image is scaled to fit the view. Before
        // layout, its size is only divided by backgroundImageScale and onSizeChanged fits it
        // later. Without a background, the booth extents are divided the same way, so extents of
        // 2000 with a scale of 2 give 1000.
        if (background != null) {
            if (getWidth() > 0 && getHeight() > 0) {
                mapScale = Math.min(((float) getWidth()) / ((float) background.getWidth()), ((float) getHeight()) / ((float) background.getHeight()));
                mapWidth = background.getWidth() * mapScale;
                mapHeight = background.getHeight() * mapScale;
            } else {
                mapWidth = background.getWidth() / place.backgroundImageScale;
                mapHeight = background.getHeight() / place.backgroundImageScale;
            }
        } else {
            // Adjust by background scale
            mapWidth = mapWidth / place.backgroundImageScale;
            mapHeight = mapHeight / place.backgroundImageScale;
        }

        nonBGWidth = mapWidth;
        nonBGHeight = mapHeight;

        // The derived zooms must follow any change to zoomLevel or mapScale; here they use
        // whatever zoomLevel the view already had.
        scaledZoom = zoomLevel * mapScale;
        backgroundZoom = scaledZoom * place.backgroundImageScale;
        final String placeServerId = place.serverId;
        // run() executes on the calling thread, not a new one, so the routing tables are ready and
        // the map is focused before the next step. A start booth on this place overrides centering
        // on the entry exit; otherwise the route's start point is used.
        new Thread(new Runnable() {
            public void run() {
                setupRouting();
                if (fromExitPointId != null && routePoints.containsKey(fromExitPointId)) {
                    //If there is a from point, use that as the initial position while preparing the rest.
                    RoutePoint startingPoint = routePoints.get(fromExitPointId);
                    focusOnRoutePoint(startingPoint);
                }
                if (initialBooth != null && placeServerId.equals(initialBooth.placeServerId)) {
                    focusOnBooth(initialBooth);
                } else if (route != null && route.startRoutePoint != null) {
                    focusOnRoutePoint(route.startRoutePoint);
                }
            }
        }).run();
        // Also runs on the calling thread, after setupRouting, so placeExits and exitIdMapping are
        // set before loadPlace returns.
        new Thread(new Runnable() {
            public void run() {
                findPlaceExits();
            }
        }).run();


        // For GPS places the current location is read once now; later updates arrive through
        // newLocation.
        if (place.locationTechnology != null && place.locationTechnology.equals("gps"))
            currentMapLocation = MapsLocationProvider.getInstance(getContext()).getCurrentLocation();

    }

    /**
     * Returns the first watermark whose rectangle strictly contains the point, or null. The point
     * is converted with scaledZoom plus the place offset, the same transform placeWatermark uses
     * to draw watermarks.
     */
    public PlaceWatermark getSponsorAt(float eventX, float eventY) {
        float realEventX = (eventX / scaledZoom) + place.offsetX;
        float realEventY = (eventY / scaledZoom) + place.offsetY;

        // Iterate through watermarks and check if click position is in bounds
        PlaceWatermark placeWatermark = null;
        for (Iterator<PlaceWatermark> iter = placeWatermarkList.iterator(); iter.hasNext(); ) {
            placeWatermark = iter.next();
            if (placeWatermark.x < realEventX && placeWatermark.x + placeWatermark.width > realEventX
                    && placeWatermark.y < realEventY && placeWatermark.y + placeWatermark.height > realEventY) {
                return placeWatermark;
            }
        }

        return null;
    }

    public Place getPlace() {
        return place;
    }

    /**
     * Only the first layout (old width 0) fits the map. It sets mapScale from the background and
     * the zoom limits from the view size, then focuses on the start booth or shows the whole map.
     * Later size changes keep the current zoom and offsets.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0) {
            if (background != null) {
                mapScale = Math.min(((float) w) / ((float) background.getWidth()), ((float) h) / ((float) background.getHeight()));
                mapWidth = background.getWidth() * mapScale;
                mapHeight = background.getHeight() * mapScale;
            }

            nonBGWidth = mapWidth;
            nonBGHeight = mapHeight;
            minZoomLevel = getMinZoom();
            maxZoomLevel = getMaxZoom();
            if (initialBooth != null) {
                focusOnBooth(initialBooth);
            } else {
                zoomLevel = minZoomLevel;
                constrainMap();
            }

            scaledZoom = zoomLevel * mapScale;
            backgroundZoom = scaledZoom * place.backgroundImageScale;
            updateTileIntersections();
        }

    }

    /**
     * Zooms so that the booth's width (in portrait) or height (in landscape) fills a quarter of
     * the view, then centers the booth. Example: a 1080-wide portrait view, a 50-unit booth,
     * mapScale 0.5 and image scale 1 give 270 / 25 = 10.8, which constrainZoom then clamps.
     */
    public void focusOnBooth(Booth booth) {
        double boothWidth = booth.boundsWidth;
        double boothHeight = booth.boundsHeight;
        double widthRatio = 0.25;
        double width = 100, height = 100;
        double newZoom;
        // Booth bounds under one unit are replaced by a quarter of the view size, which makes
        // newZoom equal 1 / (mapScale * backgroundImageScale).
        if (getWidth() < getHeight()) {
            // Taller than wide: sizing off of width
            if (boothWidth < 1) {
                // No usable bounds
                boothWidth = getWidth() * widthRatio;
            }
            width = getWidth();
            newZoom = (width * widthRatio) / (mapScale * boothWidth * place.backgroundImageScale);
        } else {
            // Wider than tall: sizing off of height
            if (boothHeight < 1) {
                // No usable bounds
                boothHeight = getHeight() * widthRatio;
            }
            height = getHeight();
            newZoom = (height * widthRatio) / (mapScale * boothHeight * place.backgroundImageScale);
        }

        zoomLevel = constrainZoom((float) newZoom);
        constrainMap();

        scaledZoom = zoomLevel * mapScale;
        backgroundZoom = scaledZoom * place.backgroundImageScale;
        // The booth's center in map units, minus the place offset and times backgroundZoom, gives
        // its position in content pixels. Subtracting half the view puts it in the middle of the
        // screen.
        setOffsetX((int) ((booth.boundsX + booth.boundsWidth / 2 - place.offsetX) * backgroundZoom) - getWidth() / 2);
        setOffsetY((int) ((booth.boundsY + booth.boundsHeight / 2 - place.offsetY) * backgroundZoom) - getHeight() / 2);
        updateTileIntersections();
    }

    /**
     * Adjust the map's size and scroll so that it is centered around this point.
     * @param point the route point to center on
     */
    public void focusOnRoutePoint(RoutePoint point) {
        // Zooms so that the smallest booth spans an eighth of the view's width (portrait) or
        // height (landscape), then centers on the point. With no booths and a laid-out view, the
        // minimum is 0, the division gives infinity, and constrainZoom clamps it to maxZoomLevel.
        double widthRatio = 0.125;
        double width = 100, height = 100;
        double newZoom;
        if (getWidth() < getHeight()) {
            // Taller than wide: sizing off of width
            width = getWidth();
            newZoom = (width * widthRatio) / (minBoothWidth * mapScale * place.backgroundImageScale);
        } else {
            // Wider than tall: sizing off of height
            height = getHeight();
            newZoom = (height * widthRatio) / (minBoothHeight * mapScale * place.backgroundImageScale);
        }

        zoomLevel = constrainZoom((float) newZoom);
        constrainMap();

        scaledZoom = zoomLevel * mapScale;
        backgroundZoom = scaledZoom * place.backgroundImageScale;
        setOffsetX((int) ((point.coordinateX - place.offsetX) * backgroundZoom) - getWidth() / 2);
        setOffsetY((int) ((point.coordinateY - place.offsetY) * backgroundZoom) - getHeight() / 2);
        updateTileIntersections();
    }
    
    /**
     * The scrollable area is mapWidth and mapHeight times zoomLevel, and the zoom button states
     * follow the new zoom.
     */
    private void constrainMap() {
        // Set map volume by zoom
        setVirtualWidth((int) (mapWidth * zoomLevel));
        setVirtualHeight((int) (mapHeight * zoomLevel));
        mZoomButtonsController.setZoomOutEnabled(canZoomOut());
        mZoomButtonsController.setZoomInEnabled(canZoomIn());
    }
    
    /**
     * Clamps a zoom into the range from minZoomLevel to maxZoomLevel.
     */
    private float constrainZoom(float candidateZoomLevel) {
        
        if (candidateZoomLevel > maxZoomLevel) {
            return maxZoomLevel;
        } 
        else if (candidateZoomLevel < minZoomLevel) {
            return minZoomLevel;
        } 
        else {
            return candidateZoomLevel;
        }
    }
    
    /**
     * Creates a new solid-fill paint on each call; renderBooth calls it for every booth it draws.
     */
    private Paint paintedColor(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    /**
     * Builds the default paints and the six caption text sizes once. getTile calls it first, so
     * textPaints and textHeights exist before captions or bubbles are drawn. The sizes are in
     * pixels: 24, 21, 17, 14, 11 and 8.
     */
    void initializePaints() {
        //Only run this method if we haven't initialized anything.
        if (boothBorderPaint == null) {
            boothBorderPaint = new Paint();
            boothBorderPaint.setColor(Color.BLACK);
            boothBorderPaint.setStyle(Paint.Style.STROKE);

            defaultBoothPaint = paintedColor(boothNormalBg);

            boothTextSmall = new TextPaint();
            boothTextSmall.setColor(Color.BLACK);
            boothTextSmall.setTextSize(8);
            boothTextSmall.setAntiAlias(true);

            boothTextMedium = new TextPaint();
            boothTextMedium.setColor(Color.BLACK);
            boothTextMedium.setTextSize(11);
            boothTextMedium.setAntiAlias(true);

            boothTextLarge = new TextPaint();
            boothTextLarge.setColor(Color.BLACK);
            boothTextLarge.setTextSize(14);
            boothTextLarge.setAntiAlias(true);

            boothTextXLarge = new TextPaint();
            boothTextXLarge.setColor(Color.BLACK);
            boothTextXLarge.setTextSize(17);
            boothTextXLarge.setAntiAlias(true);

            boothText2XL = new TextPaint();
            boothText2XL.setColor(Color.BLACK);
            boothText2XL.setTextSize(21);
            boothText2XL.setAntiAlias(true);

            boothText3XL = new TextPaint();
            boothText3XL.setColor(Color.BLACK);
            boothText3XL.setTextSize(24);
            boothText3XL.setAntiAlias(true);

            textPaints = new TextPaint[]{boothText3XL, boothText2XL, boothTextXLarge, boothTextLarge, boothTextMedium, boothTextSmall};
            textHeights = new float[]{-boothText3XL.ascent() + boothText3XL.descent(),
                    -boothText2XL.ascent() + boothText2XL.descent(),
                    -boothTextXLarge.ascent() + boothTextXLarge.descent(),
                    -boothTextLarge.ascent() + boothTextLarge.descent(),
                    -boothTextMedium.ascent() + boothTextMedium.descent(),
                    -boothTextSmall.ascent() + boothTextSmall.descent()};
        }
    }

    /**
     * Stroke paint for a booth outline in the given color and pixel width.
     */
    private Paint getBoothBorderPaint(int color, int strokeWeight) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWeight);
        return paint;
    }

    /**
     * Anti-aliased text paint with the given color and pixel size.
     */
    private Paint getTextPaint(int color, int textSize) {
        TextPaint paint = new TextPaint();
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Draws one booth's shape in tile pixels: map coordinates minus the place offset, times zoom
     * and backgroundImageScale, minus the tile origin. renderBooth calls it twice, first with the
     * fill paint and last with the border paint. A background color of -2 skips the booth.
     */
    private void drawBooth(Booth b, float zoom, Canvas canvas, Paint boothPaint, float offsetX, float offsetY){
        if (b.backgroundColor != -2) {	// Don't draw invisible booths
            if (b.isRectangular) {
                canvas.drawRect((b.boundsX - place.offsetX) * zoom * place.backgroundImageScale - offsetX,
                        (b.boundsY - place.offsetY) * zoom * place.backgroundImageScale - offsetY,
                        (b.boundsX + b.boundsWidth - place.offsetX) * zoom * place.backgroundImageScale - offsetX,
                        (b.boundsY + b.boundsHeight - place.offsetY) * zoom * place.backgroundImageScale - offsetY,
                        boothPaint);
            } else {
                //Cache the path for each booth because it takes a while to generate.
                if (b.path == null)
                    b.path = new Path();
                // The path object is reused but rebuilt on each call, because its points depend on
                // the tile origin and the zoom. A booth without points gets an empty path.
                b.path.rewind();
                boolean first = true;
                if (b.points != null) {
                    for (Point p : b.points) {
                        if (first) {
                            first = false;
                            b.path.moveTo((p.x - place.offsetX) * zoom * place.backgroundImageScale - offsetX, (p.y - place.offsetY) * zoom * place.backgroundImageScale - offsetY);
                        } else {
                            b.path.lineTo((p.x - place.offsetX) * zoom * place.backgroundImageScale - offsetX, (p.y - place.offsetY) * zoom * place.backgroundImageScale - offsetY);
                        }
                    }
                }
                canvas.drawPath(b.path, boothPaint);
            }
        }
    }

    /**
     * Simulates greedy word wrapping: words are added to a line until the line would exceed width.
     * The text fits if every word is placed within floor(height / lineHeight) lines; for example,
     * a height of 40 with a 14-pixel line height allows 2 lines. Each measured line starts with a
     * space. A single word wider than width on its own keeps raising the line counter until the
     * method returns false.
     */
    boolean willTextFitInSize(String text, TextPaint tp, float width, float height) {
        String lineText = "";
        String[] words = text.split(" ");

        float lineHeight = -tp.ascent() + tp.descent();
        int maxNumberOfLines = (int) (height / lineHeight);

        // Fails when no whole line fits, or when only one line is allowed and the unwrapped text
        // is too wide.
        if (maxNumberOfLines == 0 || (maxNumberOfLines == 1 && tp.measureText(text) > width)) return false;
        if (maxNumberOfLines == 1 && tp.measureText(text) <= width) return true;

        int l = 0;
        int i = 0;
        while (i < words.length) {
            if (l >= maxNumberOfLines) return false;

            if (tp.measureText(lineText + " " + words[i]) > width) {
                //Start a new line and retry the same word.
                l++;
                lineText = "";
            } else {
                lineText = lineText + " " + words[i];
                i++;
            }
        }
        return true;
    }

    /**
     * Draws text with the same wrapping as willTextFitInSize, starting at y. Each line's baseline
     * is y minus the ascent plus the line index times the line height, so the top of the first
     * line sits at y.
     */
    void drawTextInCanvas(String text, Canvas c, TextPaint tp, float x, float y, float width) {
        String lineText = "";
        String[] words = text.split(" ");
        float lineHeight = -tp.ascent() + tp.descent();

        int l = 0;
        int i = 0;
        while (i < words.length) {
            if (tp.measureText(lineText + " " + words[i]) > width) {
                c.drawText(lineText, x, y - tp.ascent() + (l * lineHeight), tp);
                l++;
                lineText = "";
            } else {
                lineText = lineText + " " + words[i];
                i++;
            }
        }
        c.drawText(lineText, x, y - tp.ascent() + (l * lineHeight), tp);
    }

    /**
     * Draw the tile at tile position x, y, reusing the bitmap of currentTile when there is one.
     *
     * @param x tile column
     * @param y tile row
     * @param currentTile tile to draw into, or null to create a new one
     */
    synchronized Drawable getTile(int x, int y, Drawable currentTile) {
        // Paints tile (x, y) in layers, later ones on top: background color, the matching slice of
        // the background image, watermarks, booths from tileBooths, map notes, exit icons, then
        // the route. Each layer is in its own try block, so a failing item drops only that item.
        // The method is synchronized on the view, like setupRouting and findPlaceExits.
        initializePaints();
        Bitmap bmp;
        if (currentTile != null) {
            bmp = ((BitmapDrawable) currentTile).getBitmap();
        }
        else {
            // ARGB_4444 uses half the memory per tile of ARGB_8888.
            bmp = Bitmap.createBitmap(getTileSize(), getTileSize(), Bitmap.Config.ARGB_4444);
        }
        Canvas c = new Canvas(bmp);
        // An existing tile bitmap is wiped with the background color before it is reused.
        c.drawColor(backgroundColor);
        int dx = x * getTileSize();
        int dy = y * getTileSize();

        if (drawBackground) {
            try {
                Rect rSrc, rDest;
                BitmapShader bs = new BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint p = new Paint();
                p.setShader(bs);
                // The source rectangle is the tile's area in background-image pixels. Example:
                // tile column 1 with scaledZoom 0.5 starts at 512 / 0.5 = 1024 and spans 1024
                // image pixels, which are scaled into the 512-pixel tile.
                int left = (int) (dx / this.scaledZoom);
                int top = (int) (dy / this.scaledZoom);
                int tileSize = (int) (this.getTileSize() / this.scaledZoom);
                rSrc = new Rect();
                rSrc.set(left, top, left + tileSize, top + tileSize);
                rDest = new Rect();
                rDest.set(0, 0, this.getTileSize(), this.getTileSize());
                c.drawBitmap(background, rSrc, rDest, p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        float zoom = scaledZoom;
        float backgroundImageZoom = backgroundZoom;
        // Tile origin and side in map units, used by loadMapNotes to skip notes outside the tile.
        float startX = dx / zoom + place.offsetX;
        float startY = dy / zoom + place.offsetY;
        float sz = this.getTileSize() / zoom;

        // Draw sponsor images
        if (placeWatermarkList != null) {
            for (PlaceWatermark placeWatermark : placeWatermarkList) {
                try {
                    placeWatermark(c, placeWatermark, zoom, dx, dy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Draw interactive map
        List<Booth> intersectBooths = tileBooths.get(new Pair<Integer, Integer>(x, y));
        // A tile outside the range last computed by updateTileIntersections has no entry and gets
        // no booths.
        if (intersectBooths != null) {
            for (Booth booth : intersectBooths) {
                try {
                    renderBooth(c, booth, zoom, backgroundImageZoom, dx, dy, sz);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Add map notes
        if (isMapNotesEnabled()) {
            try {

                loadMapNotes(c, dx, dy, startX, startY, sz);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Draw exits to other places
        if (placeExits != null) {
            for (String routePointServerId : placeExits.keySet()) {
                try {
                    placeExit(c, routePointServerId, backgroundImageZoom, dx, dy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //Draw route path
        try {
            drawRoutePath(c, zoom, dx, dy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new drawable is returned only when a new bitmap was created; otherwise the tile that
        // was passed in has been redrawn in place.
        return currentTile == null ? new BitmapDrawable(bmp): currentTile;
    }

    /**
     * Draws a watermark's logo into its rectangle, converted to tile pixels with scaledZoom. A
     * logo that is not yet cached is requested, and nothing is drawn until a later tile pass. The
     * logo is shrunk to at most 90% of the rectangle, never enlarged, and centered. Example: a
     * 200x100 rectangle and a 400x100 logo give min(1, 180/400, 90/100) = 0.45, so the logo is
     * drawn at 180x45, 10 pixels from the left and 27.5 from the top.
     */
    private void placeWatermark(Canvas c, PlaceWatermark placeWatermark, float zoom, int dx, int dy) {
        Bitmap sponsorLogo = null;
        if (placeWatermark.getImageURL() != null && freeMemory > IMAGE_MEMORY_THRESHOLD) {
            sponsorLogo = ImageCaching.imageForURL(this.getContext(), placeWatermark.getImageURL(), false, false, true);
            if (sponsorLogo == null) {
                ImageCaching.cacheURL(this.getContext(), placeWatermark.getImageURL(), null);
            }
        }

        RectF idealPlacement = placeWatermark.getDefaultRect();
        idealPlacement.top = (idealPlacement.top - this.place.offsetY) * zoom - dy;
        idealPlacement.bottom = (idealPlacement.bottom - this.place.offsetY) * zoom - dy;
        idealPlacement.left = (idealPlacement.left - this.place.offsetX) * zoom - dx;
        idealPlacement.right = (idealPlacement.right - this.place.offsetX) * zoom - dx;

        float bottomOfLogo = idealPlacement.top + idealPlacement.height() / 2;
        if (sponsorLogo != null) {
            //Scale the sponsor's logo to fit the watermark.
            float scaleFactor = Math.min(1f, idealPlacement.width() * 0.9f / sponsorLogo.getScaledWidth(c));
            scaleFactor = Math.min(scaleFactor, (idealPlacement.height() - 0f) * 0.9f / sponsorLogo.getScaledHeight(c));
            RectF logoPosition = new RectF(idealPlacement.left,
                    idealPlacement.top,
                    idealPlacement.left + sponsorLogo.getScaledWidth(c) * scaleFactor,
                    idealPlacement.top + sponsorLogo.getScaledHeight(c) * scaleFactor);

            //Center the logo in the rectangle.
            RectF finalLogoPosition = new RectF(logoPosition);
            finalLogoPosition.left += (idealPlacement.width() - logoPosition.width()) / 2;
            finalLogoPosition.top += (idealPlacement.height() - logoPosition.height()) / 2;
            finalLogoPosition.right += (idealPlacement.width() - logoPosition.width()) / 2;
            finalLogoPosition.bottom += (idealPlacement.height() - logoPosition.height()) / 2;

            Paint sponsorPaint = new Paint();
            // opacity is taken as a value from 0 to 1 and mapped to an alpha from 0 to 255.
            sponsorPaint.setAlpha((int) (placeWatermark.opacity * 255));
            c.drawBitmap(sponsorLogo, null, finalLogoPosition, sponsorPaint);
            bottomOfLogo = finalLogoPosition.bottom;
            sponsorLogo.recycle();
        }

        c.save();
        c.translate(idealPlacement.left, bottomOfLogo);
        c.restore();
    }

    /**
     * Chooses fill, text and border colors for a booth, then draws the fill, the caption and an
     * optional logo, with the border on top. Highlight colors win for the selected exhibitor, the
     * start booth and the end booth. Otherwise rooms, filtered, visited and bookmarked booths get
     * their theme colors in that order, and other booths use their own color or the default.
     */
    private void renderBooth(Canvas c, Booth booth, float zoom, float backgroundImageZoom, int dx, int dy, float sz) {
        Paint boothPaint;
        Paint boothBorderPaint;
        int textColor;
        boolean bookmarked = false;
        boolean filtered = false;
        boolean hasVisited = false;

        //Determine which properties to use to render the Booth
        if (selectedExhibitor != null && booth.exhibitorIds != null && booth.exhibitorIds.contains(selectedExhibitor)) {
            // Drawing any highlighted booth sets anyBoothSelected, which affects whether later
            // taps are handled.
            boothPaint = paintedColor(boothHighlightedBg);
            textColor = boothHighlightedFg;
            boothBorderPaint = getBoothBorderPaint(boothHighlightedBorder, boothHighlightedBorderPx);
            anyBoothSelected = true;
        } else if (initialBooth == booth) {
            boothPaint = paintedColor(boothHighlightedBg);
            textColor = boothHighlightedFg;

            boothBorderPaint = getBoothBorderPaint(boothHighlightedBorder, boothHighlightedBorderPx);
            anyBoothSelected = true;
        } else if (destinationBooth == booth) {
            boothPaint = paintedColor(boothHighlightedBg);
            textColor = boothHighlightedFg;

            boothBorderPaint = getBoothBorderPaint(boothHighlightedBorder, boothHighlightedBorderPx);
            anyBoothSelected = true;
        } else {
            // A booth counts as bookmarked, filtered or visited if any of its exhibitors is in the
            // matching set.
            if (booth.exhibitorIds != null) {
                for (String serverId : booth.exhibitorIds) {
                    if (bookmarks != null && bookmarks.contains(serverId)) {
                        bookmarked = true;
                    }
                    if (filters != null && filters.contains(serverId)) {
                        filtered = true;
                    }
                    if (visited != null && visited.contains(serverId)) {
                        hasVisited = true;
                    }
                }
            }
            if (booth.type.equalsIgnoreCase("room")) {
                boothPaint = paintedColor(roomNormalBg);
                textColor = roomNormalFg;
                boothBorderPaint = getBoothBorderPaint(roomNormalBorder, roomNormalBorderPx);
            }
            else if (filtered) {
                boothPaint = paintedColor(boothFilteredBg);
                textColor = boothFilteredFg;
                boothBorderPaint = getBoothBorderPaint(boothFilteredBorder, boothFilteredBorderPx);
            }
            else if (hasVisited) {
                boothPaint = paintedColor(boothVisitedBg);
                textColor = boothVisitedFg;
                boothBorderPaint = getBoothBorderPaint(boothVisitedBorder, boothVisitedBorderPx);
            }
            else if (bookmarked) {
                boothPaint = paintedColor(boothFavoritedBg);
                textColor = boothFavoritedFg;
                boothBorderPaint = getBoothBorderPaint(boothFavoritedBorder, boothFavoritedBorderPx);
            }
            else {
                // Non-negative booth colors are used with alpha forced to full, so a stored
                // 0x336699 draws as 0xff336699. Negative values fall back to the theme's normal
                // background.
                boothPaint = booth.backgroundColor >= 0 ? paintedColor(booth.backgroundColor | 0xff000000) : paintedColor(boothNormalBg);
                textColor = booth.backgroundColor >= 0 ? boothNormalFg : boothNormalFg;
                boothBorderPaint = getBoothBorderPaint(boothNormalBorder, boothNormalBorderPx);
            }
        }

        // Invisible booths are neither drawn nor captioned
        if (booth.backgroundColor != -2) {
            // Actually let's draw the booth now
            drawBooth(booth, zoom, c, boothPaint, dx, dy);

            // Caption area in tile pixels. Captions and logos are drawn only when it is wider than
            // 40 pixels and taller than one line of the third-largest text size.
            float bw = booth.captionWidth * backgroundImageZoom;
            float bh = booth.captionHeight * backgroundImageZoom;
            if (bw > 40 && bh > textHeights[2]) {
                Bitmap entryImage = null;
                // Booth logos follow the same memory check and lazy caching as watermarks.
                if (booth.image != null && freeMemory > IMAGE_MEMORY_THRESHOLD) {
                    entryImage = ImageCaching.imageForURL(this.getContext(), booth.image, false, false, true);
                    if (entryImage == null) {
                        ImageCaching.cacheURL(this.getContext(), booth.image, null);
                    }
                }
                String caption = booth.fullCaption;

                // captionRect comes from Booth.calculateCaptionRect on the pool; it is copied
                // before being moved into tile pixels.
                RectF idealPlacement = new RectF(booth.captionRect);
                idealPlacement.top = (idealPlacement.top - this.place.offsetY) * backgroundImageZoom - dy;
                idealPlacement.bottom = (idealPlacement.bottom - this.place.offsetY) * backgroundImageZoom - dy;
                idealPlacement.left = (idealPlacement.left - this.place.offsetX) * backgroundImageZoom - dx;
                idealPlacement.right = (idealPlacement.right - this.place.offsetX) * backgroundImageZoom - dx;
                // With a logo, the caption must fit in the upper half of the caption area so the
                // logo has room.
                RectF testRect = new RectF(idealPlacement.left, idealPlacement.top, idealPlacement.right, entryImage != null ? (idealPlacement.top + idealPlacement.height() / 2) : idealPlacement.bottom);
                // The largest text size that fits the full caption is chosen first; when none
                // fits, the required caption is tried with the same sizes.
                TextPaint textPaint = getTextPaintForCaptionInSize(caption, testRect);
                if (textPaint == null && booth.requiredCaption != null) {
                    textPaint = getTextPaintForCaptionInSize(booth.requiredCaption, testRect);
                    caption = booth.requiredCaption;
                }
                StaticLayout drawnSize;
                if (textPaint == null) {
                    drawnSize = null;
                } else {
                    // This changes a shared paint from textPaints, so the color and antialias
                    // setting chosen here carry over into later uses of the same size.
                    textPaint.setAntiAlias(false);
                    textPaint.setColor(textColor);
                    drawnSize = new StaticLayout(caption, textPaint, (int) idealPlacement.width(), Layout.Alignment.ALIGN_CENTER, 1F, 1F, false);
                }
                // Without a logo, this is the top of the vertically centered caption block; a
                // drawn logo replaces it with the logo's bottom edge.
                float bottomOfLogo = idealPlacement.top + idealPlacement.height() / 2 - (drawnSize != null ? (drawnSize.getHeight() / 2) : 0);
                if (entryImage != null) {
                    //Scale the booth's logo to match the booth's scale.
                    float scaleFactor = Math.min(1f, idealPlacement.width() * 0.9f / entryImage.getScaledWidth(c));
                    // The logo's height budget is the caption area minus the text block. Example:
                    // a 100x100 area, a 30-pixel text block and a 200x200 logo give min(1, 90/200,
                    // 63/200) = 0.315, so a 63x63 logo.
                    scaleFactor = Math.min(scaleFactor, (idealPlacement.height() - (drawnSize != null ? drawnSize.getHeight() : 0)) * 0.9f / entryImage.getScaledHeight(c));

                    RectF logoPosition = new RectF(idealPlacement.left,
                            idealPlacement.top,
                            idealPlacement.left + entryImage.getScaledWidth(c) * scaleFactor,
                            idealPlacement.top + entryImage.getScaledHeight(c) * scaleFactor);

                    //Center the logo in the rectangle.
                    RectF finalLogoPosition = new RectF(logoPosition);
                    // The logo is centered horizontally and centered vertically in the space left
                    // above the text block; the text then starts at the logo's bottom.
                    finalLogoPosition.left += (idealPlacement.width() - logoPosition.width()) / 2;
                    finalLogoPosition.top += (idealPlacement.height() - logoPosition.height() - (drawnSize != null ? drawnSize.getHeight() : 0)) / 2;
                    finalLogoPosition.right += (idealPlacement.width() - logoPosition.width()) / 2;
                    finalLogoPosition.bottom += (idealPlacement.height() - logoPosition.height() - (drawnSize != null ? drawnSize.getHeight() : 0)) / 2;

                    c.drawBitmap(entryImage, null, finalLogoPosition, null);
                    bottomOfLogo = finalLogoPosition.bottom;
                    entryImage.recycle();
                }
                if (drawnSize != null) {
                    c.save();
                    if (entryImage != null) {
                        c.translate(idealPlacement.left, bottomOfLogo);
                    } else {
                        c.translate(idealPlacement.left, idealPlacement.top);
                    }
                    drawnSize.draw(c);
                    c.restore();
                }

            }

            // Drawn last so that the outline lies over the fill, the logo and the caption.
            drawBooth(booth, zoom, c, boothBorderPaint, dx, dy);
        }
    }

    /**
     * Draws the icon for one exit of this place at its route point; points missing from
     * routePoints are skipped. The exit the user came through, one-way exits that end here, and
     * all other exits take three configurable colors, each forced opaque.
     */
    private void placeExit(Canvas c, String routePointServerId, float backgroundImageZoom, int dx, int dy) {
        RoutePoint routePoint = routePoints.get(routePointServerId);
        if (routePoint == null) {
            return;
        }
        RouteConnection exit = exitIdMapping.get(routePointServerId);

        Point exitPoint = new Point((routePoint.coordinateX - place.offsetX) * backgroundImageZoom - dx,
                (routePoint.coordinateY - place.offsetY) * backgroundImageZoom - dy);
        Paint p = new Paint();
        if (routePointServerId.equals(fromExitPointId)) {
            p.setColor(SyncEngine.colorNamed(getContext(), "previousExitBackgroundColor", 0xFFA0A000) | 0xFF000000);
        }
        else if (exit != null && exit.oneWay && exit.endPointServerId.equals(routePointServerId)) {
            p.setColor(SyncEngine.colorNamed(getContext(), "oneWayExitBackgroundColor", 0xFF807F80) | 0xFF000000);
        }
        else {
            p.setColor(SyncEngine.colorNamed(getContext(), "exitBackgroundColor", 0xFF004000) | 0xFF000000);
        }
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);

        RectF exitRect = new RectF();
        float screenScale = this.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
        // A square of 2 x EXIT_ICON_SIZE dp around the point; at density 3.0 that is 120 pixels.
        // Tap hit-testing in onSingleTapUp uses the same half size.
        exitRect.set(exitPoint.x-EXIT_ICON_SIZE*screenScale, exitPoint.y-EXIT_ICON_SIZE*screenScale, exitPoint.x+EXIT_ICON_SIZE*screenScale, exitPoint.y+EXIT_ICON_SIZE*screenScale);

        //Choose an icon corresponding the type of exit point.
        int iconResource = R.drawable.icon_exit;
        // The exit type picks the icon; unknown or missing types keep the generic exit icon.
        if ("escalator".equals(routePoint.exitType)) {
            iconResource = R.drawable.icon_escalator;
        }
        else if ("stairs".equals(routePoint.exitType)) {
            iconResource = R.drawable.icon_stairs;
        }
        else if ("elevator".equals(routePoint.exitType)) {
            iconResource = R.drawable.icon_elevator;
        }
        else if ("shuttle".equals(routePoint.exitType)) {
            iconResource = R.drawable.icon_bus;
        }

        // The icon is decoded slightly smaller than the square, then drawn inside it after a 5 dp
        // inset on each side, over a rounded background with 5 dp corners.
        Bitmap bmp = Utils.decodeSampledBitmapFromResource(getContext().getResources(), iconResource,
                (int) exitRect.width() - EXIT_ICON_SIZE / 2, (int) exitRect.height() - EXIT_ICON_SIZE / 2);
        c.drawRoundRect(exitRect, 5 * screenScale, 5 * screenScale, p);
        exitRect.inset(5 * screenScale, 5 * screenScale);
        c.drawBitmap(bmp, null, exitRect, null);
        bmp.recycle();
    }

    /**
     * Draws the parts of the route that lie on this place, with a small arrow at the midpoint of
     * each segment pointing along the route, and dots at the first node of each run and at the
     * route's last node. It then draws Start and End bubbles (or You Are Here when there is no
     * route) and a bubble at the interactive end location. Map units are turned into tile pixels
     * throughout.
     */
    private void drawRoutePath(Canvas c, float zoom, int dx, int dy) {
        Path p = new Path();
        Paint paint = new Paint();
        paint.setColor(SyncEngine.colorNamed(getContext(), "routeColor", Color.argb(255, 0x1A, 0xB5, 0x1A)) | 0xff000000);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(4);
        paint.setShadowLayer(1, 0, 0, Color.GRAY);
        paint.setAntiAlias(true);

        // Same color and shadow as the stroke but fill only, used for the arrow triangles.
        Paint trianglePaint = new Paint(paint);
        trianglePaint.setStyle(Paint.Style.FILL);

        if (route != null && route.points != null) {
            //Whether or not we have yet to find any point on the route at this place
            boolean leading = true;
            //These points will have nodes drawn over them
            ArrayList<Point> keyPoints = new ArrayList<Point>();
            for (int i = 0; i < route.points.size(); i++) {
                MapRouteNode point = route.points.get(i);
                // Nodes on other places are skipped; each run of consecutive nodes here forms one
                // subpath.
                if (point.placeServerId.equals(place.serverId)) {
                    Point relPoint = new Point((point.point.coordinateX - place.offsetX) * zoom * place.backgroundImageScale - dx,
                            (point.point.coordinateY - place.offsetY) * zoom * place.backgroundImageScale - dy);
                    // The first node of a run starts a new subpath and gets a dot.
                    if (leading) {
                        keyPoints.add(relPoint);
                        p.moveTo(relPoint.x, relPoint.y);
                        leading = false;
                    } else {
                        p.lineTo(relPoint.x, relPoint.y);
                        if (point.equals(route.points.get(route.points.size() - 1))) {
                            keyPoints.add(relPoint);
                        } else if (i + 1 < route.points.size()) {
                            // When the next node is also here, an arrow is added at the segment's
                            // midpoint. When it is on another place, leading is set so the next
                            // node here starts a fresh subpath instead of drawing a line across.
                            MapRouteNode nextPoint = route.points.get(i + 1);
                            if (nextPoint.placeServerId.equals(place.serverId)) {
                                //Draw a direction arrow at the middle of the segment.
                                Point rearPoint = new Point((point.point.coordinateX - place.offsetX) * zoom * place.backgroundImageScale - dx,
                                        (point.point.coordinateY - place.offsetY) * zoom * place.backgroundImageScale - dy);
                                Point frontPoint = new Point((nextPoint.point.coordinateX - place.offsetX) * zoom * place.backgroundImageScale - dx,
                                        (nextPoint.point.coordinateY - place.offsetY) * zoom * place.backgroundImageScale - dy);
                                Point midPoint = getMidPoint(rearPoint, frontPoint);
                                float l = 10f;
                                float lr = 10f;
                                // Angle from the midpoint back toward the rear node. Example: rear
                                // (0,0) and front (100,0) give midpoint (50,0) and an angle of pi,
                                // so the other two corners land at (40,-5) and (40,5) and the tip
                                // at the midpoint points toward the front node.
                                float slope = (float) Math.atan2(rearPoint.y - midPoint.y, rearPoint.x - midPoint.x);
                                float cos = (float) Math.cos(slope);
                                float sin = (float) Math.sin(slope);
                                p.moveTo(midPoint.x, midPoint.y);
                                p.lineTo(midPoint.x + (l * cos - lr / 2 * sin), midPoint.y + (l * sin + lr / 2 * cos));
                                p.lineTo(midPoint.x + (l * cos + lr / 2 * sin), (midPoint.y - (lr / 2 * cos - l * sin)));
                                // Moves back to the current node so the next lineTo continues the
                                // route from it rather than from the arrow.
                                p.moveTo(rearPoint.x, rearPoint.y);
                            } else {
                                leading = true;
                            }
                        }
                    }
                }
                Path p2 = new Path(p);
                c.drawPath(p, paint);
                c.drawPath(p2, trianglePaint);
                for (Point keyPoint : keyPoints) {
                    c.drawCircle(keyPoint.x, keyPoint.y, 8, paint);
                }
            }
        }

        //Draw a marker at the source and destination booths, if they are on this place.
        if (route != null) {
            // The start marker goes under the start booth when that booth is on this place;
            // otherwise it goes at the route's start point if that point is here.
            if (initialBooth != null && initialBooth.placeServerId.equals(place.serverId)) {
                drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "Start", "Start", CAPTION_CONTEXT), initialBooth, c, zoom, dx, dy);
            } else if (route.startRoutePoint != null && route.startRoutePoint.placeServerId.equals(place.serverId)) {
                float x = (route.startRoutePoint.coordinateX - place.offsetX) * zoom * place.backgroundImageScale - dx;
                float y = (route.startRoutePoint.coordinateY - place.offsetY) * zoom * place.backgroundImageScale - dy;
                drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "Start", "Start", CAPTION_CONTEXT), new Point(x, y), c);
            }

            if (destinationBooth != null && destinationBooth.placeServerId.equals(place.serverId)) {
                drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "End", "End", CAPTION_CONTEXT), destinationBooth, c, zoom, dx, dy);
            } else if (route.endRoutePoint != null && route.endRoutePoint.placeServerId.equals(place.serverId)) {
                float x = (route.endRoutePoint.coordinateX - place.offsetX) * zoom * place.backgroundImageScale - dx;
                float y = (route.endRoutePoint.coordinateY - place.offsetY) * zoom * place.backgroundImageScale - dy;
                drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "End", "End", CAPTION_CONTEXT), new Point(x, y), c);
            }
        } else if (initialBooth != null && showYouAreHere && initialBooth.placeServerId.equals(place.serverId)) {
            // Without a route, the start booth is labeled only after it was chosen as the current
            // location.
            drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "You Are Here", "You Are Here", CAPTION_CONTEXT), initialBooth, c, zoom, dx, dy);
        }

        //Draw a bubble at the interactive end location.
        if (interactiveEndLocation != null) {
            float x = (interactiveEndLocation.coordinateX - place.offsetX) * zoom * place.backgroundImageScale - dx;
            float y = (interactiveEndLocation.coordinateY - place.offsetY) * zoom * place.backgroundImageScale - dy;
            drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "Location", "Location", TileMapView.CAPTION_CONTEXT), new Point(x, y), c);
        }
    }

    public Point getMidPoint(Point p1, Point p2) {
        return new Point((p1.x + p2.x) / 2.0f,
                (p1.y + p2.y) / 2.0f);
    }

    /**
     * Zooms in on the center of the visible area, in content pixels.
     */
    public void zoomIn() {
        zoomIn(getOffsetX() + getWidth() / 2, getOffsetY() + getHeight() / 2);
    }

    /**
     * Zoom in 2x on a given x, y coordinate (used to zoom in on the center
     * of the screen)
     */
    public void zoomIn(float x, float y) {
        // Do not allow zoom to go past max zoom
        if (zoomLevel != maxZoomLevel) {
            // Doubles zoomLevel, up to maxZoomLevel, and keeps the content point (x, y) in the
            // middle of the view. Example: backgroundZoom going from 1 to 2 with x = 1000 in a
            // 1080-wide view gives an offset of 2000 - 540 = 1460. Nothing happens when the zoom
            // is already at its maximum.
            float newZoomLevel = zoomLevel * 2;
            if (newZoomLevel > maxZoomLevel) {
                newZoomLevel = maxZoomLevel;
            }
            // The note icon grows by 0.25 per zoom-in step and shrinks by the same amount per
            // zoom-out step, but not below 1.
            mapNoteIconScale += ICON_SCALE_INCREMENT;
            zoomLevel = newZoomLevel;

            constrainMap();

            // The old backgroundZoom is saved before recomputing, so the offset can be scaled by
            // the ratio of the new value to the old.
            float old = backgroundZoom;
            scaledZoom = zoomLevel * mapScale;
            backgroundZoom = scaledZoom * place.backgroundImageScale;

            setOffsetX((int) (x * (backgroundZoom / old) - getWidth() / 2));
            setOffsetY((int) (y * (backgroundZoom / old) - getHeight() / 2));

            updateTileIntersections();
            clearCache();
        }
    }

    public boolean canZoomIn() {
        if (zoomLevel < maxZoomLevel) {
            return true;
        }

        return false;
    }

    public boolean canZoomOut() {
        if (zoomLevel > minZoomLevel) {
            return true;
        }
        return false;
    }

    /**
     * Halves zoomLevel, but not below minZoomLevel, keeps the view's center fixed, and returns
     * whether it zoomed. Example with a minimum of 1: 3 becomes 1.5, then 1.5 becomes 1 because
     * 0.75 is below the minimum.
     */
    public boolean zoomOut() {
        if (zoomLevel > minZoomLevel) {
            // Make sure zoom doesn't go past min zoom
            float newZoomLevel = Math.max(minZoomLevel, zoomLevel / 2);
            // The note icon scale drops by the same step zoomIn adds, but never below 1.
            mapNoteIconScale = Math.max(1.0f, mapNoteIconScale - ICON_SCALE_INCREMENT);
            
            float x = getOffsetX() + getWidth() / 2;
            float y = getOffsetY() + getHeight() / 2;
            zoomLevel = newZoomLevel;

            constrainMap();

            float old = backgroundZoom;
            scaledZoom = zoomLevel * mapScale;
            backgroundZoom = scaledZoom * place.backgroundImageScale;

            setOffsetX((int) (x * (backgroundZoom / old) - getWidth() / 2));
            setOffsetY((int) (y * (backgroundZoom / old) - getHeight() / 2));

            updateTileIntersections();
            clearCache();

            return true;
        }
        return false;
    }
    
    /**
     * Only sets zoomLevel; scaledZoom, backgroundZoom, the scroll area and the tile lists keep
     * their old values until another zoom path recomputes them.
     */
    public void zoomOutFully() {
        zoomLevel = minZoomLevel;
    }

    /**
     * Builds the long-press menu for the content point under the finger; it is ignored during a
     * pinch or while the menu is open. With notes allowed, the menu can offer routing and
     * current-location actions plus "Drop A Note", and when no such action applies the note
     * confirmation opens directly. With notes disabled, a pressed booth can become the start at
     * once, start a route from the user's location, or open a routing menu.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (!scaleInProgress && locationActionDialog == null) {
            List<String> dialogOptions = new ArrayList<String>();
            // Adds the scroll offset so the point is in content pixels, as getBoothAt and the note
            // code expect.
            float mx = e.getX() + getOffsetX();
            float my = e.getY() + getOffsetY();
            Booth tappedBooth = getBoothAt(mx, my);
            if (SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true)) {
                boolean hasBaseActions = false;
                // This branch covers a known start (booth, id or live location) and also any press
                // on empty space.
                if (initialBooth != null || initialBoothId != 0 || currentMapLocation != null || tappedBooth == null) {
                    // Routing actions need a booth that is not already the start; "Route to Here"
                    // is left out when the booth is already the end.
                    if (isRoutingEnabled && tappedBooth != null && tappedBooth != initialBooth) {
                        if (tappedBooth != destinationBooth) {
                            dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
                        }
                        dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
                        hasBaseActions = true;
                    }
                } else if (tappedBooth != null) {
                    // With no start known and a booth pressed, a saved end location makes this
                    // booth a route origin; otherwise the booth is offered as the current
                    // location.
                    SharedPreferences editor = ShellUtils.getSharedPreferences(this.getContext(), "Prefs", Context.MODE_PRIVATE);
                    if (interactiveEndLocation != null || editor.contains("interactiveEndLocation")) {
                        if (isRoutingEnabled)
                            dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Route from Here", "Route from Here", CAPTION_CONTEXT));
                    } else {
                        dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
                    }
                    hasBaseActions = true;
                }
                if (hasBaseActions) {
                    dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT));
                }
                else {
                    // Nothing besides a note applies, so the note confirmation opens without a
                    // menu.
                    onDropANoteSelected(mx, my, true);
                    super.onLongPress(e);
                    return;
                }
            } else if (tappedBooth != null && !SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true)) {
                // With no start known, the pressed booth becomes the start directly and is
                // highlighted on the next redraw.
                if (initialBooth == null && initialBoothId == 0 && currentMapLocation == null) {
                    if (tappedBooth != null) {
                        initialBooth = tappedBooth;
                        anyBoothSelected = true;
                        clearCache();
                        super.onLongPress(e);
                        return;
                    }
                } else if (isRoutingEnabled && tappedBooth != null) {
                    // With a live location, the route is planned at once from a booth built for
                    // that location; otherwise a menu is shown unless the booth is already the
                    // start or the end.
                    if (currentMapLocation != null) {
                        //Choose initial point based on the current location of the user.
                        Booth initialBooth = Booth.loadBoothFromLocation(currentMapLocation);
                        new FMDatabaseConveniences.GetRouteTask(this, initialBooth, tappedBooth, false).execute();
                    } else {
                        if (tappedBooth == destinationBooth || tappedBooth == initialBooth) return;
                        dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
                        dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
                    }
                }
            }
            // The menu opens only if some option was added; with an empty list no dialog appears.
            if (!dialogOptions.isEmpty()) {
                displayLocationActionDialog(dialogOptions, mx, my);
            }
            super.onLongPress(e);

        }
    }

    /**
     * Search in the RouteConnections table for entries indicating movement between another place (a building, perphaps).
     */
    public synchronized void findPlaceExits() {
        //Determine which points on the map have paths that lead to another place
        HashMap<String, String> placeExits = new HashMap<String, String>();
        // Finds route connections that leave this place. placeExits maps each exit point here to
        // the place it leads to, and is set only when at least one exists. exitIdMapping links
        // each such point to one inter-place connection. The method is synchronized on the view,
        // like getTile.
        exitIdMapping = new HashMap<String, RouteConnection>();
        String exitPointIds = "";
        List<String> exitPointIdList = new ArrayList<String>();

        // Matches connections with exactly one end in this place; the end that lies here becomes
        // the exit point.
        RouteConnection[] placeExitPoints = RouteConnection.getRouteConnectionsMatching(getContext(),
                " WHERE ((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))",
                new String[] {place.serverId, place.serverId, place.serverId, place.serverId});

        for (RouteConnection ri : placeExitPoints) {
            String routePointServerId;
            if (ri.startPlaceServerId.equals(place.serverId)) {
                placeExits.put(ri.startPointServerId, ri.endPlaceServerId);
                routePointServerId = ri.startPointServerId;
            } else {
                placeExits.put(ri.endPointServerId, ri.startPlaceServerId);
                routePointServerId = ri.endPointServerId;
            }
            // A quoted, comma-joined list whose length shows below whether any exit exists; the
            // query itself uses bound parameters.
            exitPointIds += (exitPointIds.length() > 0 ? ",'" + routePointServerId + "'" : "'" + routePointServerId + "'");
            exitPointIdList.add(routePointServerId);

        }
        if (!placeExits.isEmpty())
            setPlaceExits(placeExits);

        //Gather inter-map path connections so we can use them to determine routes within this place.
        RouteConnection[] interplaceConnections = null;
        if (exitPointIds.length() >= 1) {
            //Bind the exit point ids as query arguments.
            StringBuilder placeholders = new StringBuilder();
            // The placeholder list appears in two IN clauses, so the ids are bound twice. Example:
            // exits a and b give "?,?" twice and the arguments [a, b, a, b].
            String[] args = new String[exitPointIdList.size() * 2];
            for (int i = 0; i < exitPointIdList.size(); i++) {
                placeholders.append(i > 0 ? ",?" : "?");
                args[i] = exitPointIdList.get(i);
                args[i + exitPointIdList.size()] = exitPointIdList.get(i);
            }
            interplaceConnections = RouteConnection.getRouteConnectionsMatching(getContext(),
                    " WHERE startPlaceId <> endPlaceId AND (startPointId IN (" + placeholders + ") OR endPointId IN (" + placeholders + "))",
                    args);

            for (RouteConnection c : interplaceConnections) {
                //Each routepoint must map to only one connection
                if (exitIdMapping.containsKey(c.startPointServerId) || exitIdMapping.containsKey(c.endPointServerId)) {
                    continue;
                }
                // Connections are taken in query order. The key is whichever end is an exit of
                // this place, with the start end checked first.
                if (exitPointIdList.contains(c.startPointServerId)) {
                    exitIdMapping.put(c.startPointServerId, c);
                } else {
                    exitIdMapping.put(c.endPointServerId, c);
                }
            }
        }
    }

    /**
     * Populate the routeConnections field with the graph of connections between points on this place's map.
     */
    public synchronized void setupRouting() {
        //Determine which points on the map are linked.
        routeConnections = RouteConnection.getRouteConnectionsMatching(getContext(),
                "WHERE startPlaceId = ? AND endPlaceId = ?",
                new String[]{place.serverId, place.serverId});

        // Route points of this place keyed by server id, copied into a new HashMap held in
        // routePoints for exit drawing and exit taps.
        HashMap<String, RoutePoint> points = RoutePoint.getRoutePointsMatching(getContext(), "WHERE placeId = ?", new String[]{place.serverId});
        routePoints = new HashMap<String, RoutePoint>(points);
    }

    /** Record how many short taps this user has done successively. */
    int tapCount;
    /** Timer to indicate that the sequence of taps has ended **/
    Timer multiTapTimeout;
    /** Last X coord the user tapped on. */
    float lastTapX;
    /** Last Y coord the user tapped on. */
    float lastTapY;

    /**
     * Counts taps and decides after 300 ms without a new tap: one tap runs the single-tap actions,
     * two zoom in at the last tap, and more do nothing. Each tap cancels the pending timer and
     * schedules a new one, and the Timer thread posts the work to mHandler. Taps are only counted
     * when exits exist, no booth is highlighted, click-through is allowed, a route exists or notes
     * can be dropped.
     */
    @Override
    protected Boolean onSingleTapUp(MotionEvent event, final int x, final int y) {
        final boolean allowDropNotes = SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true)
                && ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE).getBoolean("showNotesOnMaps", true);
        if (placeExits != null || !anyBoothSelected || clickThroughAllowed || route != null || allowDropNotes) {
            if (multiTapTimeout != null) multiTapTimeout.cancel();
            multiTapTimeout = new Timer();
            multiTapTimeout.schedule(new TimerTask() {

                @Override
                public void run() {
                    switch (tapCount) {
                        case 1:
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (moveNote != null) {
                                        // A pending note move consumes the tap: the tap is
                                        // converted to map units with scaledZoom and the note is
                                        // stored there.
                                        float mapScaleX = (x / scaledZoom) + place.offsetX;
                                        float mapScaleY = (y / scaledZoom) + place.offsetY;

                                        updateNotePosition(mapScaleX, mapScaleY);
                                    } else {
                                        float screenScale = (float) (getContext().getResources().getDisplayMetrics().densityDpi / 160.0);
                                        //Check to see if we tapped on any exits to another place.
                                        if (placeExits != null) {
                                            // Exits are hit-tested in reverse key order; the first
                                            // hit handles the tap and returns.
                                            String[] exitKeys = placeExits.keySet().toArray(new String[placeExits.size()]);
                                            for (int i = exitKeys.length - 1; i >= 0; i--) {
                                                String exitKey = exitKeys[i];
                                                RoutePoint routePoint = routePoints.get(exitKey);
                                                if (routePoint == null) {
                                                    continue;
                                                }
                                                //Hit area of the exit icon in map coordinates.
                                                Point exitPoint = new Point(routePoint.coordinateX, routePoint.coordinateY);
                                                // Hit box of EXIT_ICON_SIZE dp on each side,
                                                // converted to map units. Example: density 3.0 and
                                                // backgroundZoom 2 give 20 * 3 / 2 = 30 units around
                                                // the point.
                                                RectF r = new RectF(exitPoint.x - EXIT_ICON_SIZE * screenScale / backgroundZoom, exitPoint.y - EXIT_ICON_SIZE * screenScale / backgroundZoom, exitPoint.x + EXIT_ICON_SIZE * screenScale / backgroundZoom, exitPoint.y + EXIT_ICON_SIZE * screenScale / backgroundZoom);
                                                float tappedX = lastTapX / backgroundZoom + place.offsetX;
                                                float tappedY = lastTapY / backgroundZoom + place.offsetY;
                                                if (r.left < tappedX && r.right > tappedX && r.top < tappedY && r.bottom > tappedY) {
                                                    // In selection mode the exit itself is reported as
                                                    // the chosen start and the map closes.
                                                    if (singleBoothSelectionMode) {
                                                        Intent startRouteIntent = new Intent("startRoutePoint");
                                                        startRouteIntent.putExtra("routePoint", routePoint);
                                                        LocalBroadcastManager.getInstance(activity).sendBroadcast(startRouteIntent);
                                                        fragment.popLastFragment();
                                                        return;
                                                    }
                                                    RouteConnection[] exiting = RouteConnection.getRouteConnectionsMatching(getContext(),
                                                            " WHERE (startPointId = ? OR endPointId = ?) AND startPlaceId <> endPlaceId",
                                                            new String[]{exitKey, exitKey});
                                                    String destPointId;
                                                    String destPlaceId;
                                                    // With an active route and several connections, the
                                                    // connection whose two ends are consecutive route
                                                    // nodes, in either direction, replaces the list, so
                                                    // the route decides which exit is taken.
                                                    if (route != null && exiting.length > 1) {
                                                        //Determine which exit to take based on the destination of the route
                                                        for (int j = 0; j < route.points.size() - 1; j++) {
                                                            boolean compatibleExitFound = false;
                                                            MapRouteNode thisPoint = route.points.get(j);
                                                            MapRouteNode nextPoint = route.points.get(j + 1);
                                                            for (int r_i = 0; r_i < exiting.length; r_i++) {
                                                                if (thisPoint.serverId != null && nextPoint.serverId != null && ((thisPoint.serverId.equals(exiting[r_i].startPointServerId) && nextPoint.serverId.equals(exiting[r_i].endPointServerId)) || (nextPoint.serverId.equals(exiting[r_i].startPointServerId) && thisPoint.serverId.equals(exiting[r_i].endPointServerId)))) {
                                                                    RouteConnection[] compatibleExit = new RouteConnection[1];
                                                                    compatibleExit[0] = exiting[r_i];
                                                                    exiting = compatibleExit;
                                                                    compatibleExitFound = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (compatibleExitFound)
                                                                break;
                                                        }
                                                    }
                                                    // When several choices remain, their far ends are
                                                    // collected, ordered by the destination places'
                                                    // sortText, and offered in a dialog.
                                                    if (exiting.length > 1) {
                                                        final Place[] places = new Place[exiting.length];
                                                        String[] placeNames = new String[exiting.length];
                                                        final String[] exitPointIds = new String[exiting.length];
                                                        //More than one route available from this point. Ask which one to follow.
                                                        for (int j = 0; j < exiting.length; j++) {
                                                            if (exitKey.equals(exiting[j].startPointServerId)) {
                                                                destPointId = exiting[j].endPointServerId;
                                                                destPlaceId = exiting[j].endPlaceServerId;
                                                            } else {
                                                                destPointId = exiting[j].startPointServerId;
                                                                destPlaceId = exiting[j].startPlaceServerId;
                                                            }
                                                            ArrayList<Place> placesMatching = Place.getPlacesMatching(getContext(), " WHERE serverId = ?",
                                                                    new String[]{destPlaceId});
                                                            places[j] = placesMatching.get(0);
                                                            placeNames[j] = placesMatching.get(0).name;
                                                            exitPointIds[j] = destPointId;
                                                        }
                                                        // Selection sort that swaps places and exitPointIds
                                                        // together and rewrites the two affected names, so
                                                        // the three arrays stay aligned.
                                                        for (int j = 0; j < exiting.length - 1; j++) {
                                                            int lowestIndex = j;
                                                            for (int k = j + 1; k < exiting.length; k++) {
                                                                if (places[lowestIndex].sortText.compareTo(places[k].sortText) > 0) {
                                                                    lowestIndex = k;
                                                                }
                                                            }
                                                            if (lowestIndex != j) {
                                                                Place p = places[lowestIndex];
                                                                String e = exitPointIds[lowestIndex];
                                                                places[lowestIndex] = places[j];
                                                                exitPointIds[lowestIndex] = exitPointIds[j];
                                                                places[j] = p;
                                                                exitPointIds[j] = e;
                                                                placeNames[lowestIndex] = places[lowestIndex].name;
                                                                placeNames[j] = places[j].name;
                                                            }
                                                        }
                                                        AlertDialog.Builder exitSelector = new AlertDialog.Builder(getContext());
                                                        exitSelector.setTitle(SyncEngine.localizeString(getContext(), "Select Destination", "Select Destination", CAPTION_CONTEXT));
                                                        exitSelector.setItems(placeNames, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String targetExitPointId = exitPointIds[which];
                                                                Place targetPlace = places[which];
                                                                launchPlaceFromExitPoint(targetPlace, targetExitPointId);
                                                            }
                                                        });
                                                        exitSelector.show();
                                                    }
                                                    else {
                                                        // With a single connection, the end that is not this
                                                        // exit gives the destination point and place.
                                                        RouteConnection exitRoute = exiting[0];
                                                        if (exitKey.equals(exitRoute.startPointServerId)) {
                                                            destPointId = exitRoute.endPointServerId;
                                                            destPlaceId = exitRoute.endPlaceServerId;
                                                        } else {
                                                            destPointId = exitRoute.startPointServerId;
                                                            destPlaceId = exitRoute.startPlaceServerId;
                                                        }
                                                        final Place newPlace = Place.getPlaceMatching(getContext(), " WHERE serverId = ?",
                                                                new String[]{destPlaceId});
                                                        launchPlaceFromExitPoint(newPlace, destPointId);
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                        if (allowDropNotes) {
                                            //See if one of the map notes was hit.
                                            mapNotes = MapNote.getMapNotes(getContext(), place.id);
                                            if (!mapNotes.isEmpty()) {
                                                float mapScaleX = (x / scaledZoom) + place.offsetX;
                                                float mapScaleY = (y / scaledZoom) + place.offsetY;
                                                // Hit box in map units around each note. A pin is
                                                // anchored at its base: for a 90-pixel icon at
                                                // scaledZoom 3, the box spans 15 units either side
                                                // and 30 units above the note. Small icons are
                                                // centered: a 30-pixel icon at the same zoom gives
                                                // 10 units above and below and 20 to each side.
                                                float iconSize = getNoteIconSize();
                                                float tapTolerance = iconSize / scaledZoom;
                                                float scaledHalf = tapTolerance / 2;
                                                float smallIconRadius = tapTolerance * 2;
                                                float left = -scaledHalf;
                                                float right = scaledHalf;
                                                //Our icons are anchored at the base.
                                                float top = -tapTolerance;
                                                float bottom = !useSmallIcon() ? 0 : tapTolerance;
                                                //When the small icon is being used, the larger target area comes into play.
                                                if (useSmallIcon()) {
                                                    left = -smallIconRadius;
                                                    right = smallIconRadius;
                                                }
                                                String[] noteKeys = mapNotes.keySet().toArray(new String[mapNotes.size()]);
                                                // Notes are tested in reverse key order, and the
                                                // first hit opens that note.
                                                for (int i = noteKeys.length - 1; i >= 0; i--) {
                                                    String noteKey = noteKeys[i];
                                                    MapNote mapNote = mapNotes.get(noteKey);
                                                    if (mapNote.x + left <= mapScaleX && mapNote.y + top <= mapScaleY && mapNote.x + right >= mapScaleX && mapNote.y + bottom >= mapScaleY) {
                                                        //Show a map note view.
                                                        onNoteSingleTap(mapNote);
                                                        return;
                                                    }

                                                }
                                            }
                                        }
                                        //See if a booth on this map was hit.
                                        final Booth booth = getBoothAt(lastTapX, lastTapY);
                                        if (booth != null) {
                                            // In selection mode the booth becomes the start, any
                                            // route is cleared, and the booth's top-left corner is
                                            // broadcast as the start point before the map closes.
                                            if (singleBoothSelectionMode) {
                                                initialBooth = booth;
                                                destinationBooth = null;
                                                route = null;
                                                showYouAreHere = true;
                                                Intent startRouteIntent = new Intent("startRoutePoint");
                                                startRouteIntent.putExtra("routePoint", new RoutePoint(place.serverId, booth.boundsX, booth.boundsY, booth.rowid, null, null));
                                                LocalBroadcastManager.getInstance(activity).sendBroadcast(startRouteIntent);
                                                fragment.popLastFragment();
                                                return;
                                            }
                                            SQLiteDatabase db = FMDatabase.getDatabase(TileMapView.this.getContext());
                                            final Cursor exhibitor;
                                            //Order exhibitors by priority. Assume that booths are either without a primary exhibitors or
                                            //relate to at least one boothExhibitor entry. If there is a primary exhibitor id, ensure that it is present.
                                            if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false)) {
                                                exhibitor = db.rawQuery("SELECT exhibitors.rowid, name, booths.number FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)", new String[]{Long.toString(booth.rowid)});
                                            } else {
                                                exhibitor = db.rawQuery("SELECT exhibitors.rowid, name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)", new String[]{Long.toString(booth.rowid)});
                                            }
                                            Cursor schedule = db.rawQuery("SELECT scheduleid FROM boothSchedules WHERE boothSchedules.boothid = ?", new String[]{Long.toString(booth.rowid)});

                                            //Actually interact with the tapped booth.
                                            if (booth.actionUrl != null && booth.actionUrl.length() > 0) {
                                                FMUriLauncher.launchUri(TileMapView.this.getContext(), Uri.parse(booth.actionUrl));
                                            } else if (exhibitor.moveToFirst()) {
                                                UserDatabase.logAction(getContext(), "Clicked on booth", booth.serverId);
                                                // With several exhibitors, names and ids are copied
                                                // from the cursor so the picker can open the chosen
                                                // one's detail.
                                                if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false) && exhibitor.getCount() > 1) {
                                                    final String[] exhibitorName = new String[exhibitor.getCount()];
                                                    final long[] exhibitorIdInt = new long[exhibitor.getCount()];
                                                    final String booth_name = exhibitor.getString(2);
                                                    for (int i = 0; i < exhibitorName.length; i++) {
                                                        exhibitorName[i] = new String(exhibitor.getString(1));
                                                        exhibitorIdInt[i] = new Long(exhibitor.getLong(0));
                                                        exhibitor.moveToNext();
                                                    }

                                                    AlertDialog.Builder exhibitorSelector = new AlertDialog.Builder(getContext());
                                                    exhibitorSelector.setTitle("Booth " + booth_name);
                                                    final Cursor showexhibitor = exhibitor;
                                                    exhibitorSelector.setItems(exhibitorName, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int item) {
                                                            long exhibitorId = exhibitorIdInt[item];
                                                            Fragment f = new ExhibitorDetailFragment();
                                                            Bundle b = new Bundle();
                                                            b.putLong("id", exhibitorId);
                                                            f.setArguments(b);
                                                            if (activity != null && activity instanceof FragmentLauncher) {
                                                                activity.addFragment(fragment, f);
                                                                showexhibitor.deactivate();
                                                            }
                                                        }
                                                    });
                                                    exhibitorSelector.show();

                                                } else {
                                                    long exhibitorId = exhibitor.getLong(0);

                                                    Fragment f = new ExhibitorDetailFragment();
                                                    Bundle b = new Bundle();
                                                    b.putLong("id", exhibitorId);
                                                    f.setArguments(b);
                                                    if (activity != null && activity instanceof FragmentLauncher) {
                                                        activity.addFragment(fragment, f);
                                                        exhibitor.deactivate();
                                                    }
                                                }
                                            } else if (schedule.moveToFirst()) {
                                                UserDatabase.logAction(getContext(), "Clicked on Room", booth.serverId);
                                                // One linked schedule opens that event; several open
                                                // the event list filtered by this booth.
                                                if (schedule.getCount() == 1) {
                                                    // Launch the event
                                                    Fragment f = new EventDetailFragment();
                                                    Bundle b = new Bundle();
                                                    b.putLong("id", schedule.getLong(0));
                                                    f.setArguments(b);
                                                    if (activity != null && activity instanceof FragmentLauncher) {
                                                        activity.addFragment(fragment, f);
                                                    }
                                                } else {
                                                    // Launch the list
                                                    Fragment f = new EventsListFragment();
                                                    Bundle b = new Bundle();
                                                    b.putLong("boothId", booth.rowid);
                                                    f.setArguments(b);
                                                    if (activity != null && activity instanceof FragmentLauncher) {
                                                        activity.addFragment(fragment, f);
                                                    }
                                                }
                                            } else if (booth.subPlaceId>-1) {
                                                if (activity != null && activity instanceof FragmentLauncher) {
                                                   activity.addFragment(fragment, PlacesActivity.handleMapFragmentAction(activity, booth.subPlaceId));
                                                }
                                            }
                                            schedule.close();
                                            exhibitor.close();
                                        }
                                        // Sponsor watermarks are checked after the booth step,
                                        // whether or not a booth was hit; an exhibitor link wins
                                        // over an action URL.
                                        PlaceWatermark placeWatermark = getSponsorAt(lastTapX, lastTapY);
                                        if (placeWatermark != null) {
                                            if (placeWatermark.getExhibitorServerId() != null && placeWatermark.getExhibitorServerId().length() > 0) {
                                                Fragment fragment = new ExhibitorDetailFragment();
                                                Cursor exhibitor = FMDatabase.getDatabase(TileMapView.this.getContext()).rawQuery("SELECT rowId FROM exhibitors WHERE serverId = ?", new String[]{placeWatermark.getExhibitorServerId()});
                                                if (exhibitor.moveToFirst()) {
                                                    Bundle b = new Bundle();
                                                    b.putLong("id", exhibitor.getLong(0));
                                                    placeWatermark.logExhibitorClickStat(getContext());
                                                    fragment.setArguments(b);
                                                    if (activity != null && activity instanceof FragmentLauncher) {
                                                        activity.addFragment(TileMapView.this.fragment, fragment);
                                                    }
                                                }
                                                exhibitor.close();
                                            } else if (placeWatermark.getActionUrl() != null) {
                                                placeWatermark.logActionUrlClickStat(getContext());
                                                FMUriLauncher.launchUri(getContext(), placeWatermark.getActionUrl());
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                        case 2:
                            // A double tap zooms in around the last tap point.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    zoomIn(lastTapX, lastTapY);
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                        }
                                    });
                                }
                            });
                            break;
                    }
                    // Reset on the Timer thread once the collected taps have been dispatched.
                    tapCount = 0;
                }
            }, 300);

            // Only taps that pass the check above are counted.
            tapCount++;
            lastTapX = x;
            lastTapY = y;
        }
        return super.onSingleTapUp(event, x, y);
    }

    /**
     * Opens the map of another place through the chosen exit, putting the arrival point and the
     * source place id in the arguments. With a route, the route is saved in FMApplication, and the
     * start booth id and a saved-route flag are added. When the end booth is not loaded here, its
     * serverId from the database is added too.
     */
    private void launchPlaceFromExitPoint(Place newPlace, String targetPointId) {
        TileMapFragment mapFragment = new TileMapFragment();
        Bundle b = new Bundle();
        b.putLong("id", newPlace.id);
        b.putSerializable("fromPointId", targetPointId);
        if (route != null) {
            FMApplication.saveRoute(route);
            String destinationBoothServerId = "";
            if (destinationBoothId != 0 && destinationBooth == null) {
                //Look up the serverId of the destination booth.
                SQLiteDatabase db = FMDatabase.getDatabase(getContext());
                Cursor c = db.rawQuery("SELECT serverId FROM booths WHERE rowid = ?", new String[]{Long.toString(destinationBoothId)});
                if (c.moveToFirst()) {
                    destinationBoothServerId = c.getString(0);
                }
                c.close();
            }
            if (initialBooth != null) {
                b.putLong("initialBoothId", initialBooth.rowid);
            }
            b.putBoolean("drawSavedRoute", true);
            if (!destinationBoothServerId.equals(""))
                b.putString("destinationBoothServerId", destinationBoothServerId);
        }
        b.putLong("comingFromPlace", place.id);
        Fragment fragment = new TileMapFragment();
        fragment.setArguments(b);
        activity.addFragment(this.fragment, fragment);
    }

    /**
     * Load the given place into the map fragment, carrying the current route along.
     * @param newPlace the place to load.
     */
    public void launchPlaceForRoute(Place newPlace) {
        // Reloads the current fragment with another place, passing the same route data as
        // launchPlaceFromExitPoint but no arrival point or source place.
        Bundle b = new Bundle();
        b.putLong("id", newPlace.id);
        if (route != null) {
            FMApplication.saveRoute(route);
            String destinationBoothServerId = "";
            if (destinationBoothId != 0 && destinationBooth == null) {
                //Look up the serverId of the destination booth.
                SQLiteDatabase db = FMDatabase.getDatabase(getContext());
                Cursor c = db.rawQuery("SELECT serverId FROM booths WHERE rowid = ?", new String[]{Long.toString(destinationBoothId)});
                if (c.moveToFirst()) {
                    destinationBoothServerId = c.getString(0);
                }
                c.close();
            }
            if (initialBooth != null) {
                b.putLong("initialBoothId", initialBooth.rowid);
            }
            b.putBoolean("drawSavedRoute", true);
            if (!destinationBoothServerId.equals(""))
                b.putString("destinationBoothServerId", destinationBoothServerId);
        }
        fragment.loadMap(b);
    }

    /**
     * Tests whether two line segments cross. Zero-length segments and parallel ones (cosine of the
     * angle exactly ±1) return false. Otherwise the crossing of the two infinite lines is found
     * and accepted only if its distances to both ends of each segment add up to that segment's
     * length within 0.00001. Example: (0,0)-(2,2) and (0,2)-(2,0) meet at (1,1), where both sums
     * equal 2 * sqrt(2), so the result is true.
     */
    private boolean linesIntersect(float l1x1, float l1y1, float l1x2, float l1y2, float l2x1, float l2y1, float l2x2, float l2y2) {

        // Find out if lines intersect
        if (l1x1 == l1x2 && l1y1 == l1y2) return false;
        if (l2x1 == l2x2 && l2y1 == l2y2) return false;

        float dx1, dx2, dy1, dy2, dx3, dy3;
        dx1 = l1x2 - l1x1;
        dx2 = l2x2 - l2x1;
        dy1 = l1y2 - l1y1;
        dy2 = l2y2 - l2y1;
        dx3 = l1x1 - l2x1;
        dy3 = l1y1 - l2y1;
        float mA = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float mB = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
        float dot = dx1 * dx2 + dy1 * dy2;
        float angle = dot / (mA * mB);
        if (Math.abs(angle) == 1) return false;

        float ua, ub, denom, np1x, np1y, distSegment1, distSegment2;

        denom = dy2 * dx1 - dx2 * dy1;
        ua = (dx2 * dy3 - dy2 * dx3) / denom;
        ub = (dx1 * dy3 - dy1 * dx3) / denom;

        np1x = l1x1 + (ua * (dx1));
        np1y = l1y1 + (ua * (dy1));

        dx1 = np1x - l1x1;
        dx2 = np1x - l1x2;
        dy1 = np1y - l1y1;
        dy2 = np1y - l1y2;

        distSegment1 = (float) (Math.sqrt(dx1 * dx1 + dy1 * dy1) + Math.sqrt(dx2 * dx2 + dy2 * dy2));

        dx1 = np1x - l2x1;
        dx2 = np1x - l2x2;
        dy1 = np1y - l2y1;
        dy2 = np1y - l2y2;

        distSegment2 = (float) (Math.sqrt(dx1 * dx1 + dy1 * dy1) + Math.sqrt(dx2 * dx2 + dy2 * dy2));

        return !(Math.abs(mA - distSegment1) > .00001 || Math.abs(mB - distSegment2) > .00001);
    }

    /**
     * Converts content pixels to map units with backgroundZoom and returns the first booth whose
     * bounding box strictly contains the point, so points exactly on an edge miss. booths is
     * sorted by z in descending order, so the highest booth wins where booths overlap; polygon
     * booths are tested by their bounding box.
     */
    public Booth getBoothAt(float x, float y) {
        // Transform x, y to real coordinates
        float realX = (x / backgroundZoom) + place.offsetX;
        float realY = (y / backgroundZoom) + place.offsetY;

        // Iterate through booths and check if click position is in bounds
        for (Booth booth : booths) {
            if (booth.boundsX < realX && booth.boundsX + booth.boundsWidth > realX
                    && booth.boundsY < realY && booth.boundsY + booth.boundsHeight > realY) {
                // We've got it, break out and return booth
                return booth;
            }
        }
        // No booth was found
        return null;

    }

    /**
     * Updates only the zoom-out button; the zoom-in button is left as it is.
     */
    public void zoomChanged() {
        mZoomButtonsController.setZoomOutEnabled(canZoomOut());
    }

    //Empty OnVisibilityChange
    public void onVisibilityChanged(boolean visible) {

    }

    /**
     * Releases the background and snapshot bitmaps, hides the zoom buttons and closes the
     * long-press menu. It also unregisters from ImageCaching and the location provider, so their
     * callbacks no longer reach this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ImageCaching.removeDelegate(this);
        if (background != null) {
            background.recycle();
        }
        background = null;
        if (drawingCache != null) {
            drawingCache.recycle();
        }
        drawingCache = null;
        mZoomButtonsController.setVisible(false);
        clearCache();
        if (MapsLocationProvider.getInstance(getContext()) != null)
            MapsLocationProvider.getInstance(getContext()).mListener = null;
        if (locationActionDialog != null) {
            locationActionDialog.dismiss();
            locationActionDialog = null;
        }
    }

    /**
     * Zoom button callback. Zooming in re-enables zoom-out; zooming out sets the button from
     * canZoomOut.
     */
    public void onZoom(boolean zoomIn) {
        if (zoomIn) {
            zoomIn();
            mZoomButtonsController.setZoomOutEnabled(true);
        } else if (zoomOut()) {
            mZoomButtonsController.setZoomOutEnabled(canZoomOut());
        }



        clearCache();
    }
    
    /**
     * Shows the zoom buttons on each touch-down, creating the controller again if it is missing.
     */
    @Override
    public boolean onDown(MotionEvent e) {
    	if (mZoomButtonsController == null) {
    		mZoomButtonsController = new ZoomButtonsController(this);
    	}
    	mZoomButtonsController.setVisible(true);
        return super.onDown(e);
    }

    /**
     * During a pinch with a snapshot, draws the snapshot scaled around the gesture focus on a
     * white background instead of the tiles. The matrix is reset on each onScale and scaled by
     * scaleFactor / 2. Because scaleFactor is 1 plus the detector's factor, a factor of 1.2 gives
     * 2.2 / 2 = 1.1.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (scaleInProgress && drawingCache != null) {
            //While scaling, draw the cached frame scaled around the gesture focus.
            m.postScale(scaleFactor / 2, scaleFactor / 2, listener.nonOffsetX, listener.nonOffsetY);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(drawingCache, m, p);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Pinch handling. onScaleBegin snapshots the view and records the focus, onScale updates the
     * values used to preview the snapshot, and onScaleEnd applies the real zoom and recenters the
     * map.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    	public float newZoomLevel;
    	/**
    	 * Gesture focus in content pixels (view position plus scroll offset), used by onScaleEnd
    	 * to recenter.
    	 */
    	public float x;
    	boolean draw;
    	public float y;
    	/**
    	 * The same focus in view pixels, used by onDraw as the pivot of the preview.
    	 */
    	public float nonOffsetX;
    	public float nonOffsetY;
    	
		public ScaleGestureListener() {

		}
		
		/**
		 * scaleFactor starts at 1, and the snapshot is taken before continuous drawing and frame
		 * modification are switched on, so the preview starts from the frame as it was.
		 */
		public boolean onScaleBegin(ScaleGestureDetector detector) {
      		draw = false;
      		//Set up for a zooming gesture.
      		scaleFactor = 1;
      		//Track where the user was zooming in relation to the map itself.
      		x = detector.getFocusX() + getOffsetX();
      		y = detector.getFocusY() + getOffsetY();
      		nonOffsetX = detector.getFocusX();
      		nonOffsetY = detector.getFocusY();
      		//Get the current frame we're viewing in to the drawingCache so we can manipulate it while scaling
      		updateDrawingCache();
      		setContinuousDraw(true);
      		setModifyFrame(true);
      		
      		return super.onScaleBegin(detector);
      	}
      	
      	public boolean onScale(ScaleGestureDetector detector) {
      		//Reset the matrix used to draw the scaled frame.
      		m.reset();
      		//Save the previous scale factor before we adjust.
      		oldScaleFactor = scaleFactor;
      		scaleInProgress = true;
      		// The detector's factor is the change since the previous scale event, so scaleFactor
      		// holds 1 plus the latest step.
      		scaleFactor = 1 + detector.getScaleFactor();

      		draw = true;
      		
      		return super.onScale(detector);
      	}
      	/**
      	 * Ends the preview and applies the zoom: zoomLevel times the detector's factor, clamped.
      	 * The focus stays centered: a content focus x of 1000 going from zoom 2 to 3 gives an
      	 * offset of 1000 / 2 * 3 - 540 = 960 in a 1080-wide view.
      	 */
      	public void onScaleEnd(ScaleGestureDetector detector) {
      		
      		setContinuousDraw(false);
      		setModifyFrame(false);
          	scaleInProgress= false;
          	//Compute the new zoom level for the map
          	newZoomLevel = constrainZoom(zoomLevel * detector.getScaleFactor());
      		//Use that zoom level ratio to determine where to place the new map.
          	float newOffsetX = x / zoomLevel *  newZoomLevel - getWidth() / 2;
          	float newOffsetY = y / zoomLevel *  newZoomLevel - getHeight() / 2;
          	//Set up the map for drawing the newly scaled version.
	       	zoomLevel = newZoomLevel;
	       	constrainMap();
		
		  	scaledZoom = zoomLevel * mapScale;
		  	backgroundZoom = scaledZoom * place.backgroundImageScale;
		  	setOffsetX((int) newOffsetX);
		  	setOffsetY((int) newOffsetY);
		  	updateTileIntersections();
      		clearCache();
      	}
	}

    /**
     * Places the bubble at the bottom center of the booth's bounding box, in tile pixels.
     */
    private void drawInfoBubbleWithString(final String name, Booth b, Canvas canvas, float zoom, float dx, float dy) {
        float x = (b.boundsX - place.offsetX) * zoom * place.backgroundImageScale - dx;
        float y = ((b.boundsY - place.offsetY) * zoom * place.backgroundImageScale - dy);
        float width = b.boundsWidth * zoom * place.backgroundImageScale;
        float height = b.boundsHeight * zoom * place.backgroundImageScale;
        Point bubblePoint = new Point(x + width / 2, y + height);
        drawInfoBubbleWithString(name, bubblePoint, canvas);
    }

    private void drawInfoBubbleWithString(final String name, final Point bubblePoint, Canvas canvas) {
        drawInfoBubbleWithString(name, bubblePoint, canvas, null);
    }

    /**
     * Draws a label in a rounded dark bubble whose top edge is at the point and whose center is
     * above it. It uses the largest caption size unless fontSize is given, and lays the text out
     * at its measured width, with 0.75 pixels of padding added left and right. textPaints must
     * exist, which getTile ensures by calling initializePaints first.
     */
    private void drawInfoBubbleWithString(final String name, final Point bubblePoint, final Canvas canvas, Float fontSize) {
        //Calculate how large the rectangle will need to be.
        TextPaint whiteText = new TextPaint();
        whiteText.set(textPaints[0]);
        if (fontSize != null)
            whiteText.setTextSize(fontSize);
        whiteText.setColor(Color.WHITE);
        StaticLayout nameLayout = new StaticLayout(name, whiteText, (int) whiteText.measureText(name), Layout.Alignment.ALIGN_CENTER, 1F, 1F, false);
        RectF startLabelRect = new RectF();
        startLabelRect.set(bubblePoint.x - nameLayout.getWidth() / 2 - 0.75f, bubblePoint.y, bubblePoint.x + nameLayout.getWidth() / 2 + 0.75f, bubblePoint.y + nameLayout.getHeight());
        Path markerPath = new Path();
        markerPath.addRoundRect(startLabelRect, 5, 5, Path.Direction.CW);
        Paint outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        // The outline is stroked first, then the bubble is filled with a translucent dark gray at
        // alpha 217.
        canvas.drawPath(markerPath, outlinePaint);
        outlinePaint.setColor(Color.argb(217, 63, 63, 63));
        outlinePaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(markerPath, outlinePaint);

        //Draw the caption inside the bubble.
        canvas.save();
        canvas.translate(bubblePoint.x - nameLayout.getWidth() / 2, bubblePoint.y);
        nameLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Smallest booth width and height in map units, set by loadPlace; focusOnRoutePoint derives
     * its zoom from them.
     */
    float minBoothWidth, minBoothHeight;

    /**
     * Returns the largest caption paint whose wrapped layout fits the rectangle's width and
     * height, or null when even the smallest does not fit. A negative width is treated as 0.
     */
    private TextPaint getTextPaintForCaptionInSize(String caption, RectF targetRect) {
        for (TextPaint textPaint : textPaints) {
            StaticLayout drawnSize = new StaticLayout(caption, textPaint, targetRect.width() >= 0 ? (int) targetRect.width() : 0, Layout.Alignment.ALIGN_CENTER, 1F, 1F, false);
            if (drawnSize.getHeight() > targetRect.height() || drawnSize.getWidth() > (targetRect.width() >= 0 ? (int) targetRect.width() : 0)) {
                continue;
            }
            return textPaint;
        }
        return null;
    }

    /**
     * Shows the long-press menu and acts on the chosen label. Labels are matched by localizing the
     * same keys again, so the option text added in onLongPress must come from identical calls. The
     * booth is looked up again at the pressed point, and every choice or cancel clears
     * locationActionDialog.
     */
    private void displayLocationActionDialog(final List<String> dialogOptions, final float x, final float y) {
        final Booth booth = getBoothAt(x, y);
        String[] itemStrings = new String[dialogOptions.size()];
        dialogOptions.toArray(itemStrings);
        final String[] items = itemStrings;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(SyncEngine.localizeString(this.getContext(), "What would you like to do?", "What would you like to do?", TileMapView.CAPTION_CONTEXT));
        builder.setItems(itemStrings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                final String itemTitle = items[item];
                if (itemTitle.equals(SyncEngine.localizeString(TileMapView.this.getContext(), "Route to Here", "Route to Here", TileMapView.CAPTION_CONTEXT))) {
                    Booth originBooth = initialBooth;
                    destinationBooth = booth;
                    if (originBooth == null) {
                        // Without a loaded start booth, the start is read from the database by
                        // initialBoothId.
                        originBooth = Booth.getBoothMatching(getContext(), " WHERE rowid = ?", new String[]{Long.toString(initialBoothId)});
                    }
                    new FMDatabaseConveniences.GetRouteTask(TileMapView.this, originBooth, destinationBooth, false).execute();
                } else if (itemTitle.equals(SyncEngine.localizeString(TileMapView.this.getContext(), "Drop A Note", "Drop A Note", TileMapView.CAPTION_CONTEXT))) {
                    onDropANoteSelected(x, y, true);
                } else if (itemTitle.equals(SyncEngine.localizeString(TileMapView.this.getContext(), "Route from Here", "Route from Here", TileMapView.CAPTION_CONTEXT))) {
                    // "Route from Here": the pressed booth becomes the start, and the end is the
                    // stored end location or, failing that, the one in the preferences. The saved
                    // place id is removed, and a route is requested only if both coordinates are
                    // above -1.
                    SharedPreferences editor = ShellUtils.getSharedPreferences(TileMapView.this.getContext(), "Prefs", Context.MODE_PRIVATE);
                    initialBooth = booth;
                    RoutePoint endLocation = interactiveEndLocation;
                    if (editor.contains("interactiveEndLocation")) {
                        if (endLocation == null) {
                            //Reload the interactive end location from the preferences.
                            endLocation = new RoutePoint();
                            endLocation.placeServerId = editor.getString("interactiveEndLocation", "");
                            endLocation.coordinateX = editor.getFloat("interactiveEndLocationX", -1);
                            endLocation.coordinateY = editor.getFloat("interactiveEndLocationY", -1);
                        }
                        editor.edit().remove("interactiveEndLocation").commit();
                    }
                    interactiveEndLocation = null;
                    if (endLocation.coordinateX > -1 && endLocation.coordinateY > -1) {
                        new FMDatabaseConveniences.GetRouteTask(TileMapView.this, initialBooth, endLocation, false).execute();
                    }
                } else if (booth != null) {
                    // The remaining choice, "Set as Current Location": the booth becomes the
                    // start, the route is cleared and the location is stored through
                    // TileMapFragment. In selection mode the booth's bottom-center point is also
                    // broadcast as the start.
                    initialBooth = booth;
                    destinationBooth = null;
                    route = null;
                    showYouAreHere = true;
                    if (singleBoothSelectionMode) {
                        Intent startRouteIntent = new Intent("startRoutePoint");
                        startRouteIntent.putExtra("routePoint", new RoutePoint(place.serverId, booth.boundsX + booth.boundsWidth / 2, booth.boundsY + booth.boundsHeight, null, null));
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(startRouteIntent);
                    }
                    TileMapFragment.updateCurrentLocation(activity, booth.placeServerId, booth.rowid);
                }
                locationActionDialog = null;
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                locationActionDialog = null;
            }
        });
        locationActionDialog = builder.create();
        locationActionDialog.show();
    }

    /**
     * Show a ghost note at the long-pressed point and ask the user to confirm
     * dropping a note there.
     * @param x map coordinate where to possibly drop the note.
     * @param y map coordinate where to possibly drop the note.
     */
    private void confirmNoteDrop(final float x, final float y) {
        // Shows a translucent pin at the pressed point and asks for confirmation. "Edit Notes"
        // turns off the note tooltip preference and opens the note editor for that point.
        dropGhostNote(x, y);
        AlertDialog d = new AlertDialog.Builder(getContext())
                .setTitle(SyncEngine.localizeString(this.getContext(), "Drop a Note", "Drop a Note", CAPTION_CONTEXT))
                .setNegativeButton(SyncEngine.localizeString(this.getContext(), "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {

                       public void onClick(DialogInterface dialog,int which) {
                          removeGhostNote();
                          dialog.dismiss();
                       }
                    } )
                .setPositiveButton(SyncEngine.localizeString(this.getContext(), "Edit Notes", "Edit Notes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {

                          public void onClick(DialogInterface dialog,int which) {
                              SharedPreferences settings = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
                              if (settings.getBoolean("showMapNoteTooltip", true)) {
                                  settings.edit().putBoolean("showMapNoteTooltip", false).commit();
                              }
                              removeGhostNote();
                              dialog.dismiss();
                              dropNote(x, y);
                          }} )
                .create();
        // Runs on every dismissal, so the preview is removed however the dialog closes.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                if (drawGhostNote) {
                    removeGhostNote();
                }
            }
        });
        d.setMessage(SyncEngine.localizeString(this.getContext(), "MapNotePrompt", "You can make a note at any location on the map. Visit settings to show/hide all notes.", CAPTION_CONTEXT));
        d.show();
    }

    /**
     * Stores the preview position in content pixels and redraws; drawOverlay paints the preview.
     */
    private void dropGhostNote(float x, float y) {
        drawGhostNote = true;
        ghostNoteX = x;
        ghostNoteY = y;
        redrawMap();
    }

    /**
     * Don't draw the ghost note anymore.
     */
    private void removeGhostNote() {
        drawGhostNote = false;
        redrawMap();
    }

    /**
     * What to do when you have long tapped and associate a new note with that map location.
     * @param x map coordinate where to possibly drop the note.
     * @param y map coordinate where to possibly drop the note.
     * @param checkTooltip whether or not to popup a confirmation prompt before dropping the note.
     */
    private void onDropANoteSelected(final float x, final float y, boolean checkTooltip) {
        // true shows the confirmation with a preview first; false opens the editor at once.
        if (checkTooltip) {
            confirmNoteDrop(x, y);
        } else {
            dropNote(x, y);
        }
    }

    /**
     * Converts the content point to map units with scaledZoom and opens the notes editor with the
     * map, the place and the position. The view's context must be an Activity for the cast.
     */
    private void dropNote(float x, float y) {
        float realX = (x / scaledZoom) + place.offsetX;
        float realY = (y / scaledZoom) + place.offsetY;

        HashMap<String, String> noteParams = new HashMap<String, String>();
        noteParams.put("map", Long.toString(place.id));
        noteParams.put("placeServerId", place.serverId);
        noteParams.put("noteX", Float.toString(realX));
        noteParams.put("noteY", Float.toString(realY));
        noteParams.put("linkedName", place.name);
        Activity currentActivity = (Activity) (this.getContext());

        Fragment erFragment = activity.getFragmentByTag("TileMapFragment");
        if (erFragment == null) {
            erFragment = activity.getActiveFragment();
        }
        NotesFragment.handleNotesFragment(currentActivity, noteParams, erFragment);
    }

    /**
     * Draws the notes that overlap this tile. Pins are anchored at their bottom center, so their
     * vertical extent is one icon height above the note; small icons are centered on it. Positions
     * become tile pixels through scaledZoom, while the icon size is in screen pixels, not map
     * units.
     */
    private void loadMapNotes(Canvas canvas, int originX, int originY, float startX, float startY, float size) {
        //Show the notes that intersect the map tile we're drawing.
        if (mapNotes == null) {
            mapNotes = MapNote.getMapNotes(getContext(), place.id);
        }
        // The tile's right and bottom edges in map units, used to skip notes outside the tile.
        float startEndX = startX + size;
        float startEndY = startY + size;
        if (!mapNotes.isEmpty()) {
            float iconSize = getNoteIconSize();
            float halfIconSize = iconSize / 2;
            // Icon size converted to map units for the overlap tests.
            float scaledIconSize = iconSize / scaledZoom;
            float scaledIconHalfSize = scaledIconSize / 2;
            mapNoteIcon = getNoteIcon();
            Paint xferPalette = getNoteIconPalette();
            String[] keys = mapNotes.keySet().toArray(new String[mapNotes.size()]);
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                MapNote mapNote = mapNotes.get(key);
                if (!useSmallIcon()) {
                    if (mapNote.x - scaledIconHalfSize > startEndX) {
                        //The note starts after the end of the tile
                    } else if (mapNote.x + scaledIconHalfSize < startX) {
                        //The note ends before the beginning of the tile
                    } else if (mapNote.y - scaledIconSize > startEndY) {
                        //The note starts below the end of the tile
                    } else if (mapNote.y < startY) {
                        //The note ends above the beginning of the tile
                    } else {
                        float x = (mapNote.x - place.offsetX) * scaledZoom - originX;
                        float y = (mapNote.y - place.offsetY) * scaledZoom - originY;
                        RectF noteRect = new RectF();
                        noteRect.set(x - halfIconSize, y - iconSize, x + halfIconSize, y);
                        canvas.drawBitmap(mapNoteIcon, null, noteRect, xferPalette);
                    }
                }
                else {
                    if (mapNote.x - scaledIconHalfSize > startEndX) {
                        //The note starts after the end of the tile
                    } else if (mapNote.x + scaledIconHalfSize < startX) {
                        //The note ends before the beginning of the tile
                    } else if (mapNote.y - scaledIconHalfSize > startEndY) {
                        //The note starts below the end of the tile
                    } else if (mapNote.y + scaledIconHalfSize < startY) {
                        //The note ends above the beginning of the tile
                    } else {
                        float x = (mapNote.x - place.offsetX) * scaledZoom - originX;
                        float y = (mapNote.y - place.offsetY) * scaledZoom - originY;
                        RectF noteRect = new RectF();
                        // A small note is a filled circle in the note color with the pencil icon
                        // drawn over it.
                        Paint circleStencil = new Paint(xferPalette);
                        canvas.drawCircle(x, y, mapNoteIcon.getWidth() / 2, circleStencil);

                        circleStencil.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                        noteRect.set(x - halfIconSize, y - halfIconSize, x + halfIconSize, y + halfIconSize);
                        canvas.drawBitmap(mapNoteIcon, null, noteRect, circleStencil);
                    }
                }
            }
        }
    }

    /**
     * Draws the preview pin at 30 dp with its bottom center at the stored point, converted to view
     * pixels by subtracting the scroll offset; its paint halves the alpha.
     */
    private void drawGhostNote(Canvas canvas) {
        float screenScale = getContext().getResources().getDisplayMetrics().densityDpi / 160f;
        float iconSize = NOTE_ICON_SIZE*screenScale;
        Paint ghostPaint;
        int iconResource;
        float x, y;
        {
            x = ghostNoteX - getOffsetX();
            y = ghostNoteY - getOffsetY();
            ghostPaint = getGhostNoteIconPalette();
            iconResource = R.drawable.icon_pin_note;
        }
        RectF target = new RectF();
        target.set(x - iconSize / 2, y - iconSize, x + iconSize / 2, y);
        Bitmap bmp = Utils.decodeSampledBitmapFromResource(getContext().getResources(),
                iconResource, (int) target.width(), (int) target.height());
        canvas.drawBitmap(bmp, null, target, ghostPaint);
        bmp.recycle();
    }

    /**
     * Handle a note tap by viewing it.
     * @param mapNote the tapped note
     */
    private void onNoteSingleTap(MapNote mapNote) {
        // Opens the notes screen for this note. The TileMapFragment is preferred as the fragment
        // to attach to, with the active fragment as a fallback.
        HashMap<String, String> noteParams = new HashMap<String, String>();
        noteParams.put("map", Long.toString(mapNote.placeId));
        noteParams.put("mapNoteId", Long.toString(mapNote.id));
        noteParams.put("placeServerId", place.serverId);
        noteParams.put("linkedName", place.name);
        Fragment erFragment = activity.getFragmentByTag("TileMapFragment");
        if (erFragment == null) {
            erFragment = activity.getActiveFragment();
        }
        NotesFragment.handleNotesFragment(activity, noteParams, erFragment);
    }


    /**
     * Stash a note so it can be moved to the place the user taps next.
     * @param noteId id of the note to move
     */
    public void enableNoteMove(long noteId) {
        // The next single tap becomes the note's new position; onSingleTapUp checks moveNote
        // before any other action.
        Toast.makeText(getContext(), SyncEngine.localizeString(getContext(), "Move Note Explaination", "Tap a new location to move the note.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
        moveNote = MapNote.getMapNote(getContext(), noteId);
    }

    /**
     * Store the new position of the moved note and redraw the map.
     * @param x map x coordinate
     * @param y map y coordinate
     */
    private void updateNotePosition(float x, float y) {
        // Writes the new map coordinates to userMapNotes, logs the move, ends move mode and
        // redraws so the note is reloaded.
        MapNote mapNote = moveNote;
        UserDatabase.getDatabase(this.getContext()).execSQL("UPDATE userMapNotes SET x = ?, y = ? WHERE rowid = ?", new String[]{Float.toString(x), Float.toString(y), Long.toString(mapNote.id)});
        UserDatabase.logAction(getContext(), "Moving Map Note", place.serverId);
        moveNote = null;
        redrawMap();
    }

    /**
     * Force all the tiles to be re-drawn.
     */
    public void redrawMap() {
        // Dropping the note cache makes loadMapNotes read the notes again during the redraw.
        mapNotes = null;
        super.clearCache();
    }

    /**
     * Icon size in pixels: 30 dp for pins or 10 dp for small icons, times the density and the
     * zoom-driven icon scale. Example: density 2 and scale 1.5 give 90 pixels for a pin and 30 for
     * a small icon.
     */
    private float getNoteIconSize() {
        float screenScale = getContext().getResources().getDisplayMetrics().densityDpi / 160f;
        int noteIconSize = !useSmallIcon() ? NOTE_ICON_SIZE : NOTE_ICON_SIZE / 3;
        return (noteIconSize)*screenScale*mapNoteIconScale;
    }

    private Bitmap getNoteIcon() {
        float iconSize = getNoteIconSize();
        int iconResource = !useSmallIcon() ? R.drawable.icon_pin_note : R.drawable.icon_pencil;
        return Utils.decodeSampledBitmapFromResource(getContext().getResources(),
                iconResource, (int) iconSize, (int) iconSize);
    }

    /**
     * Pins keep their shape and alpha while a color matrix adds the note color's red, green and
     * blue to each channel, so the default black leaves them unchanged. Small icons instead use
     * the note color as a plain paint color for their circle. ColorMatrix.set reads only the first
     * 20 values of the array.
     */
    private Paint getNoteIconPalette() {
        int gpsColor = SyncEngine.colorNamed(getContext(), "mapNoteColor", Color.BLACK) | 0xff000000;

        Paint noteIconPaint = new Paint();
        noteIconPaint .setAntiAlias(true);
        if (!useSmallIcon()) {
            int blue = Color.blue(gpsColor);
            int red = Color.red(gpsColor);
            int green = Color.green(gpsColor);
            float[] colorMatrix = {1, 0, 0, 0, red, 0, 1, 0, 0, green, 0, 0, 1, 0, blue, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};
            ColorMatrix cm = new ColorMatrix();
            cm.set(colorMatrix);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            noteIconPaint.setColorFilter(filter);
        } else {
            noteIconPaint.setColor(gpsColor);
        }
        return noteIconPaint;
    }

    /**
     * Same color shift as for pins, but the alpha row multiplies by 0.5, so the preview is half
     * transparent.
     */
    private Paint getGhostNoteIconPalette() {
        int gpsColor = SyncEngine.colorNamed(getContext(), "mapNoteColor", Color.BLACK) | 0xff000000;

        int blue = Color.blue(gpsColor);
        int red = Color.red(gpsColor);
        int green = Color.green(gpsColor);
        float[] colorMatrix = {1, 0, 0, 0, red, 0, 1, 0, 0, green, 0, 0, 1, 0, blue, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0, 1};
        ColorMatrix cm = new ColorMatrix();
        cm.set(colorMatrix);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        Paint noteIconPaint = new Paint();
        noteIconPaint.setColorFilter(filter);
        return noteIconPaint;
    }

    /**
     * Counts the notes in userMapNotes across all places.
     */
    private int getNotePinCount() {
        Cursor c = UserDatabase.getDatabase(this.getContext()).rawQuery("SELECT COUNT(rowid) FROM userMapNotes", null);
        int count = 0;
        if (c.moveToNext()) {
            count = c.getInt(0);
        }
        return count;
    }

    /**
     * Small icons are used until the zoomed map exceeds twice the screen size in either direction.
     * Example: on a 1080x1920 screen a 1000x500 map stays small up to zoom 2.16 and shows pins at
     * zoom 3, where 3000 exceeds 2160.
     */
    private boolean useSmallIcon() {
        float height = (float) this.getContext().getResources().getDisplayMetrics().heightPixels;
        float width = (float) this.getContext().getResources().getDisplayMetrics().widthPixels;
        return !(mapWidth * zoomLevel > 2* width ||  mapHeight * zoomLevel > 2* height);
    }

    /**
     * Inserts a note with a yyMMddHHmm stamp shifted from local time by the default time zone's
     * offset, then returns the new row id from last_insert_rowid. Example: 14:30 local time at
     * UTC+2 is stored as 12:30.
     */
    private long saveNote(float x, float y) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");

        UserDatabase.getDatabase(this.getContext()).execSQL("INSERT INTO userMapNotes (date,placeId,x,y) VALUES(?,?,?,?)", new String[]{dateFormat.format(date), Long.toString(place.id), Float.toString(x), Float.toString(y)});
        Cursor c = UserDatabase.getDatabase(this.getContext()).rawQuery("SELECT last_insert_rowid()", null);
        c.moveToFirst();
        long noteId = c.getLong(0);
        c.close();
        return noteId;
    }

    /**
     * Uses the place's minZoom, or 1 when it is unset, but lowers it to the zoom that fits the
     * whole map in the view when that is smaller. Example: a 2160x1000 map in a 1080x1920 view
     * fits at 0.5, so the minimum becomes 0.5.
     */
    private float getMinZoom() {
        float theMin = 1;
        if (place.minZoom > 0) {
            theMin = place.minZoom;
        }
        // Never zoom out further than the zoom that fits the whole map on the screen
        float zoom = Math.min(getWidth() / mapWidth, getHeight() / mapHeight);
        return Math.min(theMin, zoom);
    }

    /**
     * Returns the place's maxZoom when it is positive, otherwise MAX_ZOOM.
     */
    private float getMaxZoom() {
        if (place.maxZoom > 0) {
            return place.maxZoom;
        }
        return MAX_ZOOM;
    }

    /**
     * Tap handling uses this activity to open fragments and send broadcasts.
     */
    protected void setActivity(PanesActivity activity) {
        this.activity = activity;
    }

    protected void setFragment(TileMapFragment fragment) {
        this.fragment = fragment;
    }

    protected TileMapFragment getFragment() {
        return fragment;
    }

    /**
     * Read once and cached for the life of the view, so a change to the preference or the feature
     * flag takes effect only in a new view.
     */
    private boolean isMapNotesEnabled() {
        if (isMapNotesEnabled == null) {
            isMapNotesEnabled = ShellUtils.getSharedPreferences(this.getContext(), "Prefs", Context.MODE_PRIVATE).getBoolean("showNotesOnMaps", true) && SyncEngine.isFeatureEnabled(this.getContext(), "mapsAllowDropNotes", true);
        }
        return isMapNotesEnabled;
    }

}
