/*
 * Shows the apps that are running, with the free memory, and lets the user kill one app, kill all
 * of them, or hide apps through a ';'-separated "ignore" preference. reloadProcessList gathers
 * package names on a worker thread through the fallback chain in listRunningPackages, then swaps
 * them into the shared processes list on the UI thread, and both list listeners index that list by
 * row position. Kills run on worker threads and then trigger another reload, and pendingKill
 * carries one tapped package into that reload so a survivor can be reported. When ShortcutIntent
 * reports kill-all or create-shortcut, onCreate loads no layout and onStart does the work instead.
 * ThemeOption maps the saved theme id to a style, and onCreate must apply that style before it
 * inflates anything.
 */
package de.hp.taskmanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lib.shortcut.android.app.helper.ShortcutIntent;
import root.shell.exec.RootShell;

public class Taskmanager extends AppCompatActivity
{
    /**
     * Default shared preferences, holding "ignore", "useRoot", the behaviour flags, the launch
     * counter and "theme_id".
     */
    private SharedPreferences prefs;
    private PackageManager packageManager = null;
    /**
     * Stays null when onCreate takes the shortcut path, because no layout is set there.
     */
    private TextView memoryLevelView;
    private ListView listView;
    /**
     * Like the other views, this is null on the shortcut path, and reloadProcessList needs it.
     */
    private SwipeRefreshLayout swipeRefresh = null;
    private Context context;
    /**
     * Created on the first reload and reused afterwards, so later reloads only call
     * notifyDataSetChanged on it.
     */
    private SimpleAdapter adapter = null;
    /**
     * Filled by loadPreferences, which runs in onCreate on the shortcut path and in every onResume
     * otherwise.
     */
    private boolean tapToKill, animate, forceStop, hideSystem;
    private ActivityManager activityManager;
    /**
     * Backing list of the main adapter. It is replaced only on the UI thread, so row positions in
     * the click listeners always match its entries.
     */
    private final ArrayList<Map<String, String>> processes = new ArrayList<>();
    /**
     * Backing list of the ignored-apps dialog, cleared and refilled by refreshIgnoredList.
     */
    private final ArrayList<Map<String, String>> ignoredItems = new ArrayList<>();
    /**
     * Package of the last single kill. If the next reload still finds it running and forceStop is
     * set, showKillError fires once and this is cleared.
     */
    private String pendingKill = null;
    /**
     * Theme id seen at creation, compared in onResume to find out whether the theme was changed in
     * the meantime.
     */
    private int theme_id = 0;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        context = this;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        packageManager = this.getPackageManager();
        theme_id = ThemeOption.getSavedThemeId(this);

        ShortcutIntent.parse(getIntent());

        // Shortcut launches set no theme and no layout, so no view field is filled on this path.
        if (ShortcutIntent.isKillAll() || ShortcutIntent.isCreateShortcut())
        {
            super.onCreate(savedInstanceState);
            loadPreferences();
        }
        else
        {
            // The style has to be set before super.onCreate and setContentView, or the inflated
            // layout would not use it.
            setTheme(ThemeOption.getCurrentTheme(this).styleRes);
            // Reads colorPrimary from the theme set just above, so it has to follow setTheme.
            ThemeOption.applyStatusBarColor(this);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            memoryLevelView = findViewById(R.id.actionbar_memory_level);

            listView = findViewById(R.id.list);
            listView.setOnItemLongClickListener(longClickListener);
            listView.setOnItemClickListener(clickListener);

            // Runs only on interactive launches, so the launch counter ignores shortcut runs.
            maybeShowRatingDialog();

            swipeRefresh = findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(() -> reloadProcessList());
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Pixel offset of the first visible child; an empty list counts as 0.
                    int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                    // Pull-to-refresh is enabled only when the list is scrolled fully to its top,
                    // so a pull further down scrolls the list instead of refreshing it.
                    swipeRefresh.setEnabled(firstVisibleItem == 0 && top >= 0);
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }
            });
        }
    }

    /**
     * Kept so that the hardware menu key can open the overflow item in onKeyUp; it is null until
     * the menu has been inflated.
     */
    private Menu optionsMenu = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Swallows the menu key-down on devices whose brand string matches, so only onKeyUp reacts
        // to it.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) return true;
        // Only the first back press counts; key repeats go on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // The activity finishes first, and 600 ms later the whole app process is ended, which
            // stops any worker thread with it.
            finish();
            new Thread(() ->
            {
                try
                {
                    Thread.sleep(600);
                }
                catch (Exception e)
                {
                }
                Process.killProcess(Process.myPid());
            }).start();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU && optionsMenu != null)
        {
            // Opens the menu_more item as though it had been tapped.
            optionsMenu.performIdentifierAction(R.id.menu_more, 0);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only create-shortcut is handled for a new intent here; kill-all is handled in onStart.
        ShortcutIntent.parse(intent);
        if (ShortcutIntent.isCreateShortcut())
        {
            createShortcut();
        }
    }

    private final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
        {
            // Position maps straight into processes, which holds the rows in the same order as the
            // adapter shows them.
            final Map<String, String> item = processes.get(position);

            // The order of these labels defines the values of which below: 0 ignore, 1 settings, 2
            // uninstall.
            final String[] items = {context.getResources().getString(R.string.ui_ignore), context.getResources().getString(R.string.ui_settings), context.getResources().getString(R.string.ui_uninstall)};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, which) ->
            {
                if (which == 0)
                {
                    // Appends ";" plus the package, so an empty value "" becomes ";com.a" and then
                    // ";com.a;com.b"; the empty piece before the first ';' is skipped when the
                    // string is split.
                    prefs.edit().putString("ignore", prefs.getString("ignore", "").concat(";").concat(item.get("Process"))).apply();
                    // The fade takes 600 ms, and the reload starts at 605 ms so that the row is
                    // gone before the list is rebuilt.
                    if (animate)
                    {
                        fadeOutRow(view);
                        new Handler().postDelayed(Taskmanager.this::reloadProcessList, 605);
                    }
                    else
                    {
                        reloadProcessList();
                    }
                }
                else if (which == 1)
                {
                    openAppSettings(context, item.get("Process"));
                }
                else if (which == 2)
                {
                    // ACTION_DELETE with a package: URI asks the system to uninstall that package.
                    Uri packageURI = Uri.parse("package:" + item.get("Process"));
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                }
            });
            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
            return true;
        }
    };

    private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            final Map<String, String> item = processes.get(position);
            // With tapToKill set, a tap first asks for confirmation; otherwise the kill starts at
            // once.
            if (tapToKill)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.dialog_confirm_kill_ext).concat("\n\n").concat(item.get("Name")));
                builder.setPositiveButton(context.getResources().getString(android.R.string.ok), (d, which) ->
                {
                    // Tapping this app's own package ends its own process at once.
                    if (item.get("Process").equals("de.hp.taskmanager"))
                    {
                        Process.killProcess(Process.myPid());
                    }
                    // Set before the worker starts, so the reload that follows can tell whether
                    // this package survived.
                    pendingKill = item.get("Process");
                    // Killing may run a root shell, so it runs with the reload off the UI thread.
                    new Thread(() ->
                    {
                        killApp(item.get("Process"));
                        reloadProcessList();
                    }).start();
                });
                builder.show();
            }
            else if (animate)
            {
                // The slide lasts 400 ms, and the kill waits 405 ms so the animation finishes
                // first.
                slideOutRow(view);
                new Handler().postDelayed(() ->
                {
                    if (item.get("Process").equals("de.hp.taskmanager"))
                    {
                        Process.killProcess(Process.myPid());
                    }pendingKill = item.get("Process");
                    new Thread(() ->
                    {
                        killApp(item.get("Process"));
                        reloadProcessList();
                    }).start();
                }, 405);
            }
            else
            {
                // No animation: same steps as above, without the delay.
                if (item.get("Process").equals("de.hp.taskmanager"))
                {
                    Process.killProcess(Process.myPid());
                }
                pendingKill = item.get("Process");
                new Thread(() ->
                {
                    killApp(item.get("Process"));
                    reloadProcessList();
                }).start();
            }
        }
    };
	
	private void showIgnoredDialog()
    {
        View view = View.inflate(context, R.layout.dialog_ignored, null);
        final ListView ignoredList = view.findViewById(R.id.ignored_list);
        final TextView emptyView = view.findViewById(R.id.ignored_empty_view);
        refreshIgnoredList(ignoredList, emptyView);
        ignoredList.setOnItemClickListener((parent, row, position, id) ->
        {
            // ignoredItems is in the same order as the dialog rows, so the position picks the
            // package.
            Map<String, String> item = ignoredItems.get(position);
            String elements = prefs.getString("ignore", "");
            // This removes every entry that is exactly the name, with the ';' before it, and
            // collapses any double separator. A leftover leading or trailing ';' only yields empty
            // pieces, which are skipped.
            elements = elements.replaceAll("(^|;)" + Pattern.quote(item.get("packagename")) + "(?=;|$)", "").replace(";;", ";");
            // Example: removing com.b from ";com.a;com.b" matches ";com.b" at the end and leaves
            // ";com.a"; Pattern.quote makes the dots literal.
            prefs.edit().putString("ignore", elements).apply();
            // Same 600 ms fade with a 605 ms delay as on the main list, then both lists are
            // rebuilt from the new string.
            if (animate)
            {
                fadeOut(row);
                new Handler().postDelayed(() ->
                {
                    reloadProcessList();
                    refreshIgnoredList(ignoredList, emptyView);
                }, 605);
            }
            else
            {
                reloadProcessList();
                refreshIgnoredList(ignoredList, emptyView);
            }
        });
        // The dialog has no buttons and is closed by back or by a touch outside it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.setView(view);
        alert.show();
    }

    /**
     * Shared by the main adapter and the ignored-apps adapter. For both, the value bound to the
     * icon is a package name and the value bound to the row is ignored.
     */
    private final SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder()
    {
        public boolean setViewValue(final View view, Object data, final String text)
        {
            switch (view.getId())
            {
                case R.id.appicon:
                    // A recycled row keeps only the icon of the package it shows now.
                    view.setTag(text);
                    // Loading the icon goes through the package manager, so it runs on a separate
                    // thread for each bound row.
                    new Thread()
                    {
                        public void run()
                        {
                            final ImageView iw = (ImageView) view;
                            try
                            {
                                final Drawable icon = packageManager.getPackageInfo(text, 0).applicationInfo.loadIcon(packageManager);
                                // The icon is applied on the UI thread, and only if the view still
                                // carries this package as its tag.
                                runOnUiThread(() -> { if (text.equals(iw.getTag())) iw.setImageDrawable(icon); });
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                // Unknown packages get the platform's default app icon, with the
                                // same tag check.
                                runOnUiThread(() -> { if (text.equals(iw.getTag())) iw.setImageResource(android.R.drawable.sym_def_app_icon); });
                            }
                        }
                    }.start();
                    return true;
                // The bound label is not used. This clears any leftover fade or slide that kept
                // the row hidden through fillAfter, and undoes INVISIBLE from killAll on recycled
                // rows.
                case R.id.row:
                    view.clearAnimation();
                    view.setVisibility(View.VISIBLE);
                    return true;
            }
            // Returning false lets SimpleAdapter bind the value itself, as text in the TextViews.
            return false;
        }
    };

    private void createShortcut()
    {
        // Passes the create-shortcut flag from the last parsed intent.
        Shortcut.createShortcut(this, ShortcutIntent.isCreateShortcut());
    }

    /**
     * Orders the ignored list by "label", ignoring case.
     */
    private class LabelComparator implements Comparator<Map<String, String>>
    {
        public int compare(Map<String, String> map1, Map<String, String> map2)
        {
            return map1.get("label").compareToIgnoreCase(map2.get("label"));
        }
    }

    // Filters package names down to valid installed packages.
    private List<String> filterInstalled(List<String> candidates) {
        List<String> filtered = new ArrayList<>();
        // A null input gives an empty list.
        if (candidates == null) return filtered;
        for (String p : candidates) {
            // Example: [" com.a", "com.a", "bogus"] gives ["com.a"] when com.a is installed; the
            // name is trimmed, the duplicate is skipped, and the lookup for bogus throws.
            String pn = p.trim();
            try {
                if (!filtered.contains(pn)) {
                    // Used only for its exception: an unknown package throws here and is never
                    // added.
                    packageManager.getApplicationInfo(pn, 0);
                    filtered.add(pn);
                }
            } catch (Exception e) {
                // ignore invalid packages
            }
        }
        return filtered;
    }
    
    private void refreshIgnoredList(ListView lv, TextView emptyView)
    {
        String ignore = prefs.getString("ignore", "");
        // A leading ';' gives an empty first piece, which the check below skips.
        String packageNames[] = ignore.split(";");
        if (!ignoredItems.isEmpty())
        {
            ignoredItems.clear();
        }
        for (String packageName : packageNames)
        {
            if (packageName.equals(""))
                continue;
            Map<String, String> data = new HashMap<>();
            try
            {
                // An ignored package that is no longer installed keeps its package name as its
                // label.
                data.put("label", packageManager.getPackageInfo(packageName, 0).applicationInfo.loadLabel(packageManager).toString());
            }
            catch (PackageManager.NameNotFoundException e)
            {
                data.put("label", packageName);
            }
            data.put("packagename", packageName);
            // The icon value is the package name, which viewBinder loads the icon from.
            data.put("icon", packageName);
            ignoredItems.add(data);
        }
        Collections.sort(ignoredItems, new LabelComparator());
        // A new adapter on each refresh; "label" is bound to the row only so that viewBinder
        // resets that row.
        SimpleAdapter adapter = new SimpleAdapter(context, ignoredItems, R.layout.list_item, new String[]{"label", "packagename", "icon", "label"}, new int[]{R.id.applabel, R.id.pname, R.id.appicon, R.id.row});
        adapter.setViewBinder(viewBinder);
        lv.setAdapter(adapter);
        // Shows the empty hint only when no ignored package remains.
        emptyView.setVisibility(ignoredItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void killApp(String packageName)
    {
        // only plain process names are passed to the root shell
        if (prefs.getBoolean("useRoot", false) && packageName != null && packageName.matches("[\\w.:/]+"))
        {
            // With root enabled, backtick substitution passes the pids that pidof finds to kill;
            // this runs in addition to the call below.
            RootShell.Su.run("kill `pidof " + packageName + "`");
        }
        // Always called, whether the root path ran or not.
        activityManager.killBackgroundProcesses(packageName);
    }

    /**
     * Package-level wrappers around the private animations.
     */
    static void fadeOutRow(View view)
    {
        fadeOut(view);
    }
	
	static void slideOutRow(View view)
    {
        slideOut(view);
    }
	
	/**
	 * Called from the reload worker, so building and showing the dialog is posted to the UI
	 * thread.
	 */
	private void showKillError(final String packageName, PackageInfo pi) {
    	runOnUiThread(() -> {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setCancelable(true);
	        String appName = pi.applicationInfo.loadLabel(packageManager).toString();
	        // "%s" in the message is replaced by the app's label.
	        builder.setMessage(getResources().getString(R.string.kill_error).replace("%s", appName));
	        builder.setPositiveButton(getResources().getString(R.string.ui_settings), (dialog, which) -> openAppSettings(context, packageName));
	        builder.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, which) -> {});
	        Dialog alert = builder.create();
	        alert.setCanceledOnTouchOutside(true);
	        alert.show();
    	});
    }
	
	/**
	 * Opens the application details view for a given package name.
	 */
	private static void openAppSettings(final Context context, final String packageName)
	{
	    try
	    {
	        Intent settingsIntent = new Intent();
	        final int apiLevel = Build.VERSION.SDK_INT;

	        // From Gingerbread on, the details screen is reached through its action and a package:
	        // URI.
	        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD)
	        {
	            settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	            settingsIntent.setData(Uri.fromParts("package", packageName, null));
	        }
	        else
	        {
	            // Before that, the settings component is addressed directly, and the extra key
	            // depends on the API level: "pkg" on Froyo, the long key below it.
	            final String packageExtraKey = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");

	            settingsIntent.setAction(Intent.ACTION_VIEW);
	            settingsIntent.setClassName("com.android.settings",
	                        "com.android.settings.InstalledAppDetails");
	            settingsIntent.putExtra(packageExtraKey, packageName);
	        }
	        // If no activity handles the intent, a toast is shown instead.
	        context.startActivity(settingsIntent);
	    }
	    catch (android.content.ActivityNotFoundException e)
	    {
	        Toast.makeText(context, "Error showing app details", Toast.LENGTH_LONG).show();
	    }
	}
    
    private static void fadeOut(View view)
    {
        // 600 ms fade, and fillAfter keeps the view transparent; the 605 ms delays elsewhere wait
        // for it.
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        alpha.setDuration(600);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }
    private static void slideOut(View view)
    {
        // The row slides right by its own width over 400 ms while it fades over 300 ms, which
        // matches the 405 ms delay used before a tap kill.
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation anim = new TranslateAnimation(0.0F, view.getWidth(), 0.0F, 0.0F);
        anim.setDuration(400L);
        set.addAnimation(anim);
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        alpha.setDuration(300L);
        set.addAnimation(alpha);
        view.startAnimation(set);
        set.setFillAfter(true);
    }

    private void maybeShowRatingDialog()
    {
        // Counts every interactive launch.
        prefs.edit().putLong("StartedTimes", prefs.getLong("StartedTimes", 0L) + 1L).apply();
        // The prompt appears once, at the 50th launch or later; the flag is saved before showing
        // so it never returns, whichever button is used.
        if (prefs.getLong("StartedTimes", 0L) >= 50L && !prefs.getBoolean("RatingDisplayed", false))
        {
            prefs.edit().putBoolean("RatingDisplayed", true).apply();
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.rate_message))
                    .setNegativeButton(R.string.no_thanks, (dialog, id) ->
                    {
                        prefs.edit().putBoolean("RatingDisplayed", true).apply();
                        dialog.cancel();
                    })
                    .setPositiveButton(R.string.rate, (dialog, id) ->
                    {
                        try
                        {
                            // Tries the store app first and falls back to the store's web page
                            // when no activity handles that scheme.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.hp.taskmanager")));
                        }
                        catch (android.content.ActivityNotFoundException anfe)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=de.hp.taskmanager")));
                        }

                        dialog.cancel();
                    })
                    .show();
        }
    }

    private void loadPreferences()
    {
        // Every flag defaults to true when it has not been saved.
        tapToKill = prefs.getBoolean("tap", true);
        animate = prefs.getBoolean("anim", true);
        forceStop = prefs.getBoolean("force", true);
        hideSystem = prefs.getBoolean("hide_system", true);
    }

    private void killAll()
    {
        if (animate)
        {
            // Rows are counted from the visible range, so the delays scale with the number of rows
            // on screen.
            final int first = listView.getFirstVisiblePosition();
            final int last = listView.getLastVisiblePosition();
            // The loop goes one past the child count; the null check skips that extra index.
            for (int i = 0; i < listView.getChildCount() + 1; i++)
            {
                if (listView.getChildAt(i) == null)
                    continue;
                final int index = i;
                // Starts each row's slide 50 ms after the one before. The child is looked up again
                // when the slide runs, because the list may have changed by then.
                new Handler().postDelayed(() ->
                {
                    if (listView.getChildAt(index) != null)
                    {
                        slideOut(listView.getChildAt(index).findViewById(R.id.row));
                    }
                }, i * 50);

                // Example with rows 0 to 9 visible: the wait is 10*50+350 = 850 ms, so rows with
                // i*50+400 below 850, which are rows 0 to 8, are also set INVISIBLE once their 400
                // ms slide ends.
                if (((last - first + 1) * 50) + 350 > (i * 50) + 400)
                {
                    new Handler().postDelayed(() ->
                    {
                        if (listView.getChildAt(index) != null)
                        {
                            listView.getChildAt(index).findViewById(R.id.row).setVisibility(View.INVISIBLE);
                        }
                    }, (i * 50) + 400);
                }
            }
            new Thread(() ->
            {
                try
                {
                    // Waits as long as the staggered animation above, then kills, reloads and
                    // scrolls back to the top.
                    Thread.sleep(((last - first + 1) * 50) + 350);
                }
                catch (InterruptedException e)
                {
                }

                killCandidates();
                reloadProcessList();
                runOnUiThread(() -> listView.setSelectionAfterHeaderView());
            }).start();
        }
        else
        {
            // Without animation, the same steps run at once on a worker.
            new Thread(() ->
            {
                killCandidates();
                reloadProcessList();
                runOnUiThread(() -> listView.setSelectionAfterHeaderView());
            }).start();
        }
    }

    private void killCandidates()
    {
        // A kill-all should not report the last single kill, so the marker is cleared first.
        pendingKill = null;
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Free memory before killing, the baseline for the amount reported.
        long availMem = mi.availMem;
        List<String> pkgList = listRunningPackages();
        for (String pn : pkgList)
        {
            // Each entry is matched whole, with ';' on both sides of it.
            if ((";" + prefs.getString("ignore", "") + ";").contains(";" + pn + ";")) continue;
            // This app never kills itself here.
            if (pn.equals("de.hp.taskmanager")) continue;
            ApplicationInfo ai;
            try
            {
                ai = packageManager.getPackageInfo(pn, 0).applicationInfo;
                // System apps are skipped only while hideSystem is set.
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && hideSystem)
                {
                    continue;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A root ps also lists the system's own processes, which are no app to kill.
                continue;
            }
            killApp(pn);
        }
        activityManager.getMemoryInfo(mi);
        // Clamps the result, so memory that drops during the kills is reported as 0 instead of a
        // negative number.
        if (mi.availMem < availMem)
        {
            mi.availMem = availMem;
        }
        // Bytes to MiB by integer division; for example 500 MiB before and 620 MiB after reports
        // "120".
        final String message = getString(R.string.notification_all_killed).replace("%s", String.valueOf((mi.availMem - availMem) / 1024 / 1024));
        // Called from worker threads, so the toast is posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show());
    }

    /**
     * Tries sources in order and moves to the next whenever the current list has one entry or
     * none. Root sources come first when "useRoot" is set, then the activity manager's processes,
     * ProcessList without root and running services. The last fallback is ProcessList's package
     * names filtered to installed packages.
     */
    private List<String> listRunningPackages()
    {
        List<String> results = new ArrayList<>();
        if (prefs.getBoolean("useRoot", false))
        {
            results = listRootProcesses();
            if (results.size() <= 1) results = filterInstalled(ProcessList.getPackageNames(true));
        }
        if (results.size() <= 1) results = getRunningAppProcessNames();

        if (results.size() <= 1) results = listHelperProcesses();

        if (results.size() <= 1) results = listRunningServicePackages();

        return results.size() <= 1 ? filterInstalled(ProcessList.getPackageNames(false)) : results;
    }

    private List<String> getRunningAppProcessNames()
    {
        List<String> names = new ArrayList<>();
        try
        {
            List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
            // A null result counts as zero processes.
            int cnt = procs != null ? procs.size() : 0;
            for (int i = 0; i < cnt; i++)
                names.add(procs.get(i).processName);
        }
        catch (SecurityException e)
        {
            // ignore
        }
        return names;
    }

    private List<String> listHelperProcesses()
    {
        List<String> procPs = new ArrayList<>();
        // Collects the names of the entries ProcessList returns for false.
        for (ProcessList.ProcessEntry proc : ProcessList.getProcesses(false))
        {
            procPs.add(proc.getName());
        }
        return procPs;
    }

    private List<String> listRootProcesses()
    {
        List<String> rootProcPs = new ArrayList<>();
        // The same as listHelperProcesses, with true passed to ProcessList.
        for (ProcessList.ProcessEntry proc : ProcessList.getProcesses(true))
        {
            rootProcPs.add(proc.getName());
        }
        return rootProcPs;
    }

    private List<String> listRunningServicePackages()
    {
        List<String> pkgList = new ArrayList<>();
        // Integer.MAX_VALUE asks for all running services; each package is kept once, however many
        // services it runs.
        List<ActivityManager.RunningServiceInfo> procList = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo si : procList)
        {
            String pkgName = si.service.getPackageName();
            if (!pkgList.contains(pkgName))
                pkgList.add(pkgName);
        }
        return pkgList;
    }

    private void reloadProcessList()
    {
        // All the gathering runs on this worker; only the publish steps are posted to the UI
        // thread.
        new Thread()
        {
            public void run()
            {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                // Bytes to MiB by integer division.
                long availableMegs = mi.availMem / 1024 / 1024;

                // "%1" in the label text is replaced by the free MiB.
                runOnUiThread(() -> memoryLevelView.setText(context.getResources().getString(R.string.ui_free).replace("%1", "" + availableMegs)));

                final ArrayList<Map<String, String>> localProcesses = new ArrayList<>();
                List<String> runningPackages = listRunningPackages();
                List<String> listedPackages = new ArrayList<>();
                for (String p : runningPackages)
                {
                    // Duplicate names from the source are listed once.
                    if (listedPackages.contains(p))
                        continue;
                    else
                        listedPackages.add(p);
                    // This is the same whole-entry match against the ignore string as in
                    // killCandidates.
                    if ((";" + prefs.getString("ignore", "") + ";").contains(";" + p + ";"))
                        continue;
                    try
                    {
                        // A process name that is not an installed package, such as one with a ':'
                        // suffix, throws here and is dropped.
                        final PackageInfo pi = packageManager.getPackageInfo(p, 0);
                        // The survivor check comes before the system filter, so a hidden system
                        // app that survived a tap kill is still reported.
                        if (p.equals(pendingKill) && forceStop)
                        {
                            showKillError(p, pi);
                            pendingKill = null;
                        }
                        if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && hideSystem)
                        {
                            continue;
                        }
                        Map<String, String> data = new HashMap<>();
                        data.put("Process", p);
                        data.put("Name", pi.applicationInfo.loadLabel(packageManager).toString());
                        data.put("label", pi.applicationInfo.loadLabel(packageManager).toString());
                        // The icon value is the package name, which viewBinder loads the icon
                        // from.
                        data.put("icon", p);
                        localProcesses.add(data);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                    }
                }
                // Sorted by label, ignoring case.
                Collections.sort(localProcesses, (map1, map2) -> map1.get("Name").compareToIgnoreCase(map2.get("Name")));

                runOnUiThread(() ->
                {
                    // The shared list is replaced only on the UI thread, so the adapter never sees
                    // a list that is half built.
                    if (!processes.isEmpty())
                    {
                        processes.clear();
                    }
                    processes.addAll(localProcesses);

                    if (adapter == null)
                    {
                        adapter = new SimpleAdapter(context, processes, R.layout.list_item, new String[]{"Name", "Process", "icon", "Name"}, new int[]{R.id.applabel, R.id.pname, R.id.appicon, R.id.row});
                        adapter.setViewBinder(viewBinder);
                        listView.setAdapter(adapter);
                    }
                    else
                    {
                        adapter.notifyDataSetChanged();
                    }
                    // From Android O on, the warning view is shown exactly when the list is empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) findViewById(R.id.oreo_warning).setVisibility(processes.isEmpty() ? View.VISIBLE : View.GONE);
                    // Stops the refresh spinner 300 ms after the list has been published.
                    swipeRefresh.postDelayed(() -> swipeRefresh.setRefreshing(false), 300);
                });
            }
        }.start();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A kill-all shortcut kills on a worker and then hands the activity to
        // ShortcutIntent.finishKillAll.
        if (ShortcutIntent.isKillAll())
        {
            ShortcutIntent.startKillAll();
            setTitle("");
            new Thread(() ->
            {
                killCandidates();
                ShortcutIntent.finishKillAll(Taskmanager.this);
            }).start();
        }
        else if (ShortcutIntent.isCreateShortcut())
        {
            createShortcut();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Skipped while a kill-all shortcut is running, since no list views exist on that path.
        if (!ShortcutIntent.isKillAllRunning())
        {
            // Preferences are read again because the settings screen may have changed them.
            loadPreferences();
            pendingKill = null;
            // If the saved theme changed, the activity relaunches itself without animation,
            // finishes 500 ms later, and skips the reload.
            if (theme_id != ThemeOption.getSavedThemeId(this))
            {
                Intent intent = new Intent(this, Taskmanager.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                new Handler().postDelayed(this::finish, 500);
                return;
            }

            reloadProcessList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_exit:
                // Ends the whole app process at once.
                Process.killProcess(Process.myPid());
                return true;
            case R.id.menu_refresh:
                reloadProcessList();
                // Scrolls back to the top, smoothly only when animations are on.
                if (animate)
                {
                    listView.smoothScrollToPosition(0);
                }
                else
                {
                    listView.setSelectionAfterHeaderView();
                }
                return true;
            case R.id.menu_hidden:
                showIgnoredDialog();
                return true;
            case R.id.menu_kill_all:
                // tapToKill also makes kill-all ask for confirmation first.
                if (tapToKill)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(context.getResources().getString(R.string.dialog_confirm_kill_all_ext));
                    builder.setPositiveButton(android.R.string.ok, (d, w) -> killAll());
                    builder.show();
                }
                else
                {
                    killAll();
                }
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(context, Settings.class));
                return true;
            case R.id.create_shortcut:
                createShortcut();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class ThemeOption
    {
        /**
         * Style resource passed to setTheme.
         */
        int styleRes;
        /**
         * Value stored under "theme_id" and matched by getCurrentTheme.
         */
        int id;
        String name;

        public ThemeOption(int id, int styleRes, String name)
        {
            this.styleRes = styleRes;
            this.id = id;
            this.name = name;
        }

        static int getSavedThemeId(Context ctx)
        {
            // Returns 0 when no theme has been saved.
            return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("theme_id", 0);
        }

        static void applyStatusBarColor(AppCompatActivity activity)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                TypedValue typedValue = new TypedValue();
                // Must be called after setTheme, since it reads colorPrimary from the activity's
                // current theme.
                activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                int color = typedValue.data;
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // For example, a value of 0.8 becomes 0.48, while hue and saturation stay the
                // same.
                hsv[2] *= 0.6f; // get darker by 40%
                int statusBarColor = Color.HSVToColor(hsv);

                activity.getWindow().setStatusBarColor(statusBarColor);
            }
        }

        public static void saveTheme(ThemeOption theme, Context ctx)
        {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("theme_id", theme.id).apply();
        }

        /**
         * Builds one option per entry of theme_resources and pairs it by index with theme_ids and
         * theme_names, so those two arrays must be at least as long.
         */
        public static ThemeOption[] loadThemes(Context ctx)
        {
            String[] themeNames = ctx.getResources().getStringArray(R.array.theme_names);
            int[] themeIds = ctx.getResources().getIntArray(R.array.theme_ids);
            TypedArray themeRes = ctx.getResources().obtainTypedArray(R.array.theme_resources);

            int styles[] = new int[themeRes.length()];
            for (int i = 0; i < styles.length; i++)
            {
                // An entry that is not a resource gives 0.
                styles[i] = themeRes.getResourceId(i, 0);
            }
            // The TypedArray is released once all ids have been copied out.
            themeRes.recycle();

            ThemeOption[] res = new ThemeOption[styles.length];
            for (int i = 0; i < res.length; i++)
                res[i] = new ThemeOption(themeIds[i], styles[i], themeNames[i]);

            return res;
        }

        /**
         * Returns the theme whose id equals the saved one, else the first theme; for example, a
         * saved id of 3 that no theme has gives themes[0].
         */
        static ThemeOption getCurrentTheme(Context ctx)
        {
            final ThemeOption[] themes = ThemeOption.loadThemes(ctx);
            final int savedId = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("theme_id", 0);

            for (ThemeOption item : themes)
                if (item.id == savedId)
                    return item;

            return themes[0];
        }
    }
}
