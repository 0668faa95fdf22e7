/*
 * Holds the app's settings as static fields and shared Paint objects, and hosts the header-based
 * settings screen. applyDisplayMetrics scales every size field by the screen density, seeds stored
 * defaults from the six preference XML files, then calls loadSettings. loadSettings reads the
 * stored values, forces a few that depend on the device, and rebuilds colors and paints in place,
 * so any code holding these Paint references sees the new values. The activity reloads everything
 * in onPause, and the static fields stay valid after the screen is destroyed.
 */
package eu.draveto.wespice;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.List;

import eu.draveto.wespicedemo.R;

public class Prefs extends PreferenceActivity {

    /**
     * True when the screen size class is large or larger; set in applyDisplayMetrics and read by
     * loadSettings, onCreate and PrefsPanel.
     */
    static boolean largeScreen;            // tablet layout
    static boolean tabNavi;
    static boolean autoSave;
    static boolean showCpu;
    static boolean showSpice;
    static boolean playSounds;
    static boolean moveAfterAdd;
    static boolean twoPcsWire;
    static boolean saveSubCkt;
    static boolean lineAnyAngle;
    static boolean spiceBypass;
    static boolean spiceList;
    static boolean spiceNoInit;
    static boolean spiceAcct;
    static boolean plotZoomY;
    static boolean contextHelp;
    static boolean textInBar;
    static boolean whiteSnap;
    static boolean debugInfo;
    /**
     * The initializers below run with density 1, so until applyDisplayMetrics runs they hold
     * unscaled pixel values, for example pickDistance 32.
     */
    static float density = 1;
    static float lineWidth = 2 * density;
    static float thickStroke = 5 * density;
    static float wireStroke = 4 * density;
    static float thinStroke = 2 * density;
    static float pinStroke = 6 * density;
    static float dragThreshold = 10 * density;
    static float pickDistance = 32 * density;
    static float minTextSize = 5 * density;
    static float fineStep = 0.03125f * density;
    static float dotRadius = 2 * density;
    static float textPad = 0.09375f * density;
    static float labelSize = 18 * density;
    static float textShadowWidth = 3 * density;
    static float handleSize = 20 * density;
    static float cursorMarkSize = 9 * density;
    static float logListHeight = 46 * density;
    static float loadBarWidth = 5 * density;
    static float pickSlop = 5 * density;
    /**
     * Defaults used before loadSettings runs; loadSettings replaces them with the stored strings
     * parsed as integers.
     */
    static int cursorTimeout = 5000;
    static int spiceThreads = 2;
    static int textFileSize = 50000;

    /**
     * The live settings activity, or null once it is destroyed.
     */
    static Prefs activity;
    /**
     * Set to true by PrefsPanel on any change and by ResetPreference after a reset; nothing in
     * this class clears it.
     */
    static boolean prefsChanged;

    /**
     * Found in onPrepareOptionsMenu, so it stays null until the menu has been prepared.
     */
    MenuItem roundItem;

    // ---------------------------------------------------------------------------------------------

    static void applyDisplayMetrics(Context context) {

        // Density must be known before loadSettings, because several paints take their stroke
        // widths from the fields computed here.
        Resources resources = context.getResources();
        // The masked size class is compared as a number, so both large and xlarge screens count as
        // large.
        largeScreen = (resources.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // The logical density, for example 2.0 on a 320 dpi screen, giving lineWidth 4 px,
        // pickDistance 64 px and handleSize 40 px.
        density = resources.getDisplayMetrics().density;
        lineWidth = 2 * density;
        thickStroke = 5 * density;
        wireStroke = 4 * density;
        thinStroke = 2 * density;
        pinStroke = 6 * density;
        dragThreshold = 10 * density;
        pickDistance = 32 * density;
        minTextSize = 5 * density;
        fineStep = 0.03125f * density;
        dotRadius = 2 * density;
        textPad = 0.09375f * density;
        labelSize = 18 * density;
        textShadowWidth = 3 * density;
        handleSize = 20 * density;
        cursorMarkSize = 9 * density;
        // Unlike its neighbors, this comes from a dimension resource and is already in pixels.
        logListHeight = resources.getDimension(R.dimen.conHeight);
        loadBarWidth = 5 * density;
        pickSlop = 5 * density;

        // With readAgain false, each XML file's defaults are written only if defaults have not
        // been applied before, so values the user already chose are kept.
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
        PreferenceManager.setDefaultValues(context, R.xml.pref_editors, false);
        PreferenceManager.setDefaultValues(context, R.xml.pref_spice,   false);
        PreferenceManager.setDefaultValues(context, R.xml.pref_colors,  false);
        PreferenceManager.setDefaultValues(context, R.xml.pref_traces,  false);
        PreferenceManager.setDefaultValues(context, R.xml.pref_reset,   false);

        // Runs last, so it sees both the scaled sizes and any newly seeded defaults.
        loadSettings(context);
    }

    /*
     * Preference keys of the trace colors
     */
    final static String[] traceColorKeys = {
        "traceColor0", "traceColor1", "traceColor2", "traceColor3",
        "traceColor4", "traceColor5", "traceColor6", "traceColor7" };

    /**
     * Sixteen ARGB colors; every color preference stores an index into this table, not a color
     * value.
     */
    final static int[] colorPalette = {
        0xFFFF2020, 0xFFFFFF00, 0xFF00E000, 0xFF00FFFF,
        0xFF4040FF, 0xFFFF00FF, 0xFFFF8080, 0xFFFF8000,
        0xFF80FF80, 0xFF8080FF, 0xFF904848, 0xFF008000,
        0xFF008080, 0xFF484848, 0xFF909090, 0xFFFFFFFF };

    /**
     * Resolved trace colors, filled by loadSettings at the same index as the matching key in
     * traceColorKeys.
     */
    static int[] traceColors = new int[traceColorKeys.length];

    /**
     * For example trace 3 defaults to index 5, which resolves to 0xFFFF00FF.
     */
    final static int[] traceDefaults = {          // default colors (1 index per prefs)
        0, 1, 2, 5, 3, 6, 8, 9 };

    /**
     * Position matters: loadSettings pairs each entry with the same position in colorDefaults.
     */
    final static String[] colorKeys = {
            "symLineColor", "symPinColor", "symInstColor", "symAttrColor",
            "schWireColor", "schHighColor", "schTextColor" };

    /**
     * For example schTextColor defaults to index 14, which resolves to 0xFF909090.
     */
    final static int[] colorDefaults = {
        2, 0, 1, 7, 3, 6, 14 };                   // palette color index

    /**
     * These paints are created once and only reconfigured by loadSettings, so callers can keep
     * references across setting changes.
     */
    static Paint symLinePaint = new Paint();
    static Paint symPinPaint = new Paint();
    static Paint symTextPaint = new Paint();
    static Paint symInstPaint = new Paint();
    static Paint symAttrPaint = new Paint();
    static Paint symPinTextPaint = new Paint();

    static Paint schWirePaint = new Paint();
    static Paint schHighPaint = new Paint();
    static Paint schWireTextPaint = new Paint();
    static Paint schWireFillPaint = new Paint();
    static Paint schTextLinePaint = new Paint();
    static Paint schTextPaint = new Paint();
    static Paint schHighTextPaint = new Paint();
    static Paint titleTextPaint = new Paint();

    static int symLineColor;
    static int symPinColor;
    static int symInstColor;
    static int symAttrColor;

    static int schWireColor;
    static int schHighColor;
    static int schTextColor;

    /**
     * These paints use fixed colors; only their stroke widths depend on density.
     */
    static Paint wirePaint = new Paint();
    static Paint wireOutlinePaint = new Paint();
    static Paint selectPaint = new Paint();
    static Paint loadBarPaint = new Paint();
    static Paint dotPaint = new Paint();

    /*
     * Reads the stored settings and updates colors and paints
     */
    static void loadSettings(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Collects the values that are forced below so the stored preferences match what the
        // fields hold.
        SharedPreferences.Editor edit = prefs.edit();

        // List preferences store strings, so the numbers are parsed here.
        spiceThreads = Integer.valueOf(prefs.getString("spiceThreads", "2"));
        cursorTimeout = Integer.valueOf(prefs.getString("cursorTimeout", "5000"));
        textFileSize = Integer.valueOf(prefs.getString("textFileSize", "100000"));
        // Raises any stored size below 50000 to 50000 and writes the raised value back, so the
        // list later shows it too.
        if (textFileSize < 50000) {
            textFileSize = 50000;
            edit.putString("textFileSize", "50000");
        }

        // textInBar/showCpu have dependency on largeScreen/sdk so reset if no dependency, else default is enabled
        if (!largeScreen) {
            textInBar = false;
            edit.putBoolean("textInBar", false);
        } else {
            textInBar = prefs.getBoolean("textInBar", true);
        }
        // On API 26 (Android 8.0) and later the CPU display is always forced off and stored as
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showCpu = false;
            edit.putBoolean("showCpu", false);
        } else {
            showCpu = prefs.getBoolean("showCpu", true);
        }
        tabNavi = prefs.getBoolean("tabNavi", true);
        autoSave = prefs.getBoolean("autoSave", false);
        playSounds = prefs.getBoolean("playSounds", true);
        moveAfterAdd = prefs.getBoolean("moveAfterAdd", true);
        twoPcsWire = prefs.getBoolean("twoPcsWire", true);
        saveSubCkt = prefs.getBoolean("saveSubCkt", false);
        lineAnyAngle = prefs.getBoolean("lineAnyAngle", true);
        showSpice = prefs.getBoolean("showSpice", true);
        spiceBypass = prefs.getBoolean("spiceBypass", false);
        spiceList = prefs.getBoolean("spiceList", false);
        spiceNoInit = prefs.getBoolean("spiceNoInit", false);
        spiceAcct = prefs.getBoolean("spiceAcct", false);
        plotZoomY = prefs.getBoolean("plotZoomY", true);
        contextHelp = prefs.getBoolean("contextHelp", false);
        whiteSnap = prefs.getBoolean("whiteSnap", false);
        debugInfo = prefs.getBoolean("debugInfo", false);
        // Writes the forced values asynchronously; the fields above already hold them, so nothing
        // here waits for the write.
        edit.apply();

        // Each stored index must be in the range 0 to 15, since it selects an entry of
        // colorPalette directly.
        symLineColor = colorPalette[prefs.getInt(colorKeys[0], colorDefaults[0])];
        symPinColor = colorPalette[prefs.getInt(colorKeys[1], colorDefaults[1])];
        symInstColor = colorPalette[prefs.getInt(colorKeys[2], colorDefaults[2])];
        symAttrColor = colorPalette[prefs.getInt(colorKeys[3], colorDefaults[3])];

        symLinePaint.setColor(symLineColor);
        symLinePaint.setAntiAlias(true);
        symLinePaint.setStyle(Paint.Style.STROKE);
        symLinePaint.setStrokeWidth(Prefs.lineWidth);
        symPinPaint.setColor(symPinColor);
        symPinPaint.setAntiAlias(true);
        symPinPaint.setStyle(Paint.Style.STROKE);
        symTextPaint.setColor(symLineColor);
        symTextPaint.setAntiAlias(true);
        // Text sizes are a fixed 56 px and are not scaled by density, unlike the stroke widths.
        symTextPaint.setTextSize(56);
        symTextPaint.setTypeface(Typeface.MONOSPACE);
        symInstPaint.setColor(symInstColor);
        symInstPaint.setAntiAlias(true);
        symInstPaint.setTypeface(Typeface.MONOSPACE);
        symAttrPaint.setColor(symAttrColor);
        symAttrPaint.setAntiAlias(true);
        symAttrPaint.setTypeface(Typeface.MONOSPACE);
        symPinTextPaint.setColor(symPinColor);
        symPinTextPaint.setAntiAlias(true);
        symPinTextPaint.setTypeface(Typeface.MONOSPACE);

        schWireColor = colorPalette[prefs.getInt(colorKeys[4], colorDefaults[4])];
        schHighColor = colorPalette[prefs.getInt(colorKeys[5], colorDefaults[5])];
        schTextColor = colorPalette[prefs.getInt(colorKeys[6], colorDefaults[6])];

        schWirePaint.setColor(schWireColor);
        schWirePaint.setAntiAlias(true);
        schWirePaint.setStyle(Paint.Style.STROKE);
        schWirePaint.setStrokeWidth(Prefs.lineWidth);
        schHighPaint.setColor(schHighColor);
        schHighPaint.setAntiAlias(true);
        schHighPaint.setStyle(Paint.Style.STROKE);
        schHighPaint.setStrokeWidth(Prefs.lineWidth);
        schWireTextPaint.setColor(schWireColor);
        schWireTextPaint.setAntiAlias(true);
        schWireTextPaint.setTextSize(56);
        schWireTextPaint.setTypeface(Typeface.MONOSPACE);
        // Filled and stroked with the wider pin stroke, so shapes drawn with it are thicker than
        // plain wires.
        schWireFillPaint.setColor(schWireColor);
        schWireFillPaint.setAntiAlias(true);
        schWireFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        schWireFillPaint.setStrokeWidth(Prefs.pinStroke);
        schTextLinePaint.setColor(schTextColor);
        schTextLinePaint.setAntiAlias(true);
        schTextLinePaint.setStyle(Paint.Style.STROKE);
        schTextLinePaint.setStrokeWidth(Prefs.lineWidth);
        schTextPaint.setColor(schTextColor);
        schTextPaint.setAntiAlias(true);
        schTextPaint.setTextSize(56);
        schTextPaint.setTypeface(Typeface.MONOSPACE);
        schHighTextPaint.setColor(schHighColor);
        schHighTextPaint.setAntiAlias(true);
        schHighTextPaint.setTextSize(56);
        schHighTextPaint.setTypeface(Typeface.MONOSPACE);
        titleTextPaint.setColor(Color.WHITE);
        titleTextPaint.setAntiAlias(true);
        titleTextPaint.setTextAlign(Paint.Align.CENTER);
        titleTextPaint.setTextSize(56);
        titleTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

        wirePaint.setColor(0xFF484848);
        wirePaint.setAntiAlias(true);
        wirePaint.setStyle(Paint.Style.STROKE);
        wirePaint.setStrokeWidth(Prefs.wireStroke);
        wireOutlinePaint.setColor(0xFF484848);
        wireOutlinePaint.setAntiAlias(true);
        wireOutlinePaint.setStyle(Paint.Style.STROKE);
        wireOutlinePaint.setStrokeWidth(Prefs.thinStroke);
        selectPaint.setColor(Color.WHITE);
        selectPaint.setAntiAlias(true);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(Prefs.thickStroke);
        loadBarPaint.setColor(0xFF008080);
        loadBarPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFF00E000);
        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A one-density stroke around the fill makes each dot slightly larger than its nominal
        // radius.
        dotPaint.setStrokeWidth(Prefs.density);

        // Walks all eight trace keys, looking each stored index up in the palette, with
        // traceDefaults as the fallback.
        for (int i = 0; i < traceColorKeys.length; i++) {
            traceColors[i] = colorPalette[prefs.getInt(traceColorKeys[i], traceDefaults[i])];
        }
    }

    /*
     * Show primary menu items as actions, with text if textInBar is set
     */
    static void updateMenuActions(Menu menu) {

        // Only some items are changed; others keep whatever show-as-action mode the menu resource
        // gives them.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the low 16 bits of the order value are used as the group number.
            int group = item.getOrder() & 0xFFFF;
            // Orders 0 to 199 and 300 to 399 become always-visible actions; for example 0x10000 +
            // 305 gives group 305 and is shown, while 250 is left unchanged.
            if ((group < 200) || ((group >= 300) && (group < 400))) {
                if (textInBar) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);        // icon only
                }
            }
        }
    }

    /**
     * Turns spaces into underscores, then drops anything but letters, digits, underscores and
     * dots, so typing "my file-1.cir" yields "my_file1.cir".
     */
    static InputFilter[] filenameFilter = { new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String block = source.subSequence(start, end).toString();
            return block.replace(' ', '_').replaceAll("[^A-Za-z0-9_.]","");
        }
    }};

    /**
     * Filters run in array order, so text is uppercased first and then cleaned, and dots are
     * removed as well; "r load.1" becomes "R_LOAD1".
     */
    static InputFilter[] labelFilter = { new InputFilter.AllCaps(), new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String block = source.subSequence(start, end).toString();
            return block.replace(' ', '_').replaceAll("[^A-Za-z0-9_]","");
        }
    }};

    /**
     * Removes newlines and spaces after uppercasing and keeps all other characters.
     */
    static InputFilter[] singleLineFilter = { new InputFilter.AllCaps(), new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String block = source.subSequence(start, end).toString();
            return block.replaceAll("[\n ]","");
        }
    }};

    /**
     * Removes only spaces; newlines and other characters pass through after uppercasing.
     */
    static InputFilter[] noSpaceFilter = { new InputFilter.AllCaps(), new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String block = source.subSequence(start, end).toString();
            return block.replaceAll("[ ]","");
        }
    }};

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogPanel.debug("Prefs", "Start");

        // Published before super.onCreate, so it is set while the header and fragment setup runs.
        activity = this;

        // On smaller screens the settings are forced to landscape and fullscreen, set before
        // super.onCreate builds the window.
        if (!largeScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle("WeSpice Settings");
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Cleared after the base teardown so the static field never points at a destroyed
        // activity.
        activity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home button just closes the settings screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Reloads on every pause, so any change made in the panels is applied to the static fields
        // and paints when the user leaves this screen.
        Prefs.loadSettings(this);
        LogPanel.debug("Prefs", "Refresh");
    }

    // ---------------------------------------------------------------------------------------------

    void setRoundItemVisible(boolean state) {

        // Ignored until onPrepareOptionsMenu has found the item.
        if (roundItem != null) roundItem.setVisible(state);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected boolean isValidFragment(String fragmentName) {

        // Only PrefsPanel may be loaded as a fragment; a header naming any other class is
        // rejected.
        return PrefsPanel.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {

        // Each header is expected to pass PrefsPanel a "resource" argument that selects its XML
        // screen.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_prefs, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Looked up again each time the menu is prepared, so the field follows the current menu
        // instance.
        roundItem = menu.findItem(R.id.item_round);

        return true;
    }
}
