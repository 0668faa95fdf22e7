/*
 * Shows the bundled HTML help pages in a WebView, with back, forward and top navigation and
 * in-page search. onCreate starts on Main.html, or on the help page named after the first word of
 * the intent's "tab" extra when context help is on and that page exists. Submitting a search sets
 * searchActive, which onPrepareOptionsMenu uses to show the prev/next group, and closing the
 * search clears it. HelpWebViewClient passes http: and market: links to an outside app and
 * refreshes the menu after each page so the action bar subtitle shows the page title.
 */
package eu.draveto.wespice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;

import eu.draveto.wespicedemo.R;

import java.io.IOException;

public class Help extends Activity {

    WebView webView;
    String startUrl = "file:///android_asset/Help/Main.html";
    boolean searchActive = false;

    @Override
    public void onBackPressed() {
        // Back goes through the WebView's page history first and closes the activity only when
        // there is none.
        if (webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogPanel.debug("Help", "Start");

        if (!Prefs.largeScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Keeps the first word of the tab name and adds ".html", so a tab "Schematic view" becomes
        // "Schematic.html".
        String tabKey = getIntent().getStringExtra("tab").replaceFirst(" .*", "") + ".html";
        String[] assets = new String[0];
        try {
            assets = LibraryFiles.assets.list("Help");
        } catch (IOException e) {}
        // Only an exact file name in the Help folder changes the start page.
        if (Prefs.contextHelp) for (String file : assets) {
            if (file.equals(tabKey)) {
                startUrl = "file:///android_asset/Help/" + tabKey;
            }
        }
        setContentView(R.layout.layout_help);
        webView = findViewById(R.id.help_webview);
        webView.loadUrl(startUrl);
        webView.setWebViewClient(new HelpWebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        ActionBar ab = getActionBar();
        ab.setTitle(Prefs.largeScreen ? "WeSpice Help" : "Help");
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.help_item_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                webView.findAllAsync(query);
                // Jumps to the first match after starting the highlight of all matches.
                webView.findNext(true);
                searchActive = true;
                invalidateOptionsMenu();
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchActive = false;
                invalidateOptionsMenu();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.help_item_back) {
            webView.goBack();
            return true;
        }
        if (item.getItemId() == R.id.help_item_forward) {
            webView.goForward();
            return true;
        }
        if (item.getItemId() == R.id.help_item_top) {
            webView.loadUrl("file:///android_asset/Help/Main.html");
            return true;
        }
        if (item.getItemId() == R.id.help_item_prev) {
            webView.findNext(false);
            return true;
        }
        if (item.getItemId() == R.id.help_item_next) {
            webView.findNext(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (webView != null) {
            ActionBar ab = getActionBar();
            if (ab != null) {
                // The subtitle shows the title of the page currently loaded; onPageFinished calls
                // invalidateOptionsMenu, which runs this again.
                ab.setSubtitle(webView.getTitle());
            }
        }
        // Prev and next are shown only while a search is active.
        menu.setGroupVisible(R.id.help_group_next, searchActive);
        Prefs.updateMenuActions(menu);
        return true;
    }

    class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("market:")) {
                if (url.startsWith("market:")) {
                    if (LibraryFiles.checked) url = url.replaceFirst(".+=","amzn://apps/android?p=");
                    if (LibraryFiles.busy) url += "demo";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The link is opened only when some installed activity can handle it, and
                // otherwise it is silently ignored.
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                }
                // Returning true stops the WebView from loading these links itself, whether or not
                // an outside app opened them.
                return true;
            }
            // All other URLs, such as links between help pages, load in the WebView.
            return false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            invalidateOptionsMenu();
        }
    }

}
