package de.hp.taskmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.widget.Toast;

import lib.shortcut.android.app.helper.ShortcutIntent;

public class Shortcut extends Activity
{
	// creates a shortcut to killall on the launcher or in the shortcuts section when editing home screens
	public static void createShortcut( Activity launcher, boolean result )
	{
		Intent killAllIntent = new Intent( launcher, Taskmanager.class );
		// Both the extra and the action carry the marker so Taskmanager can detect a kill-all
		// launch either way.
		killAllIntent.putExtra( ShortcutIntent.KILL_ALL, true );
		killAllIntent.setAction( ShortcutIntent.KILL_ALL );

    	killAllIntent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
    	killAllIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    	killAllIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );

    	String kill_all_name = launcher.getString( R.string.dialog_confirm_kill_all_tit );
    	// On O and later the pinned-shortcut path is used, pinned only where no launcher asked for
    	// the result; older launchers only understand the EXTRA_SHORTCUT_* intent built below.
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
    	{
	        ShortcutInfoCompat pinnedShortcutInfo =
	        	new ShortcutInfoCompat.Builder( launcher, kill_all_name ).
	        		setShortLabel( kill_all_name ).
	            	setIcon( IconCompat.createWithResource( launcher, R.drawable.ic_launcher ) ).
	            	setIntent( killAllIntent ).
	            	build();
	        if ( !result ) ShortcutManagerCompat.requestPinShortcut( launcher, pinnedShortcutInfo, null );
	    	// With result set, the shortcut intent is returned to the launcher that asked for it
	    	// and this activity closes.
	    	if ( result )
	    	{
		        launcher.setResult( Activity.RESULT_OK, pinnedShortcutInfo.getIntent() );
		    	launcher.finish();
	    	}
	    }
    	else
    	{
			Intent shortcut = new Intent();
			shortcut.putExtra( Intent.EXTRA_SHORTCUT_INTENT, killAllIntent );
			shortcut.putExtra( Intent.EXTRA_SHORTCUT_NAME, kill_all_name  ); 
			shortcut.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext( launcher, R.drawable.ic_launcher ) );
	    	if ( result )
	    	{
		        launcher.setResult( Activity.RESULT_OK, shortcut );
		    	launcher.finish();
	    	}
	    	else
	    	{
	    		// Without a requesting launcher, the legacy install broadcast asks the home screen
	    		// to add it.
	    		shortcut.setAction( "com.android.launcher.action.INSTALL_SHORTCUT" );
	    		launcher.getApplicationContext().sendBroadcast( shortcut );
				Toast.makeText( launcher, R.string.create_shortcut, Toast.LENGTH_LONG ).show();
				// Go to home launcher 
				Intent intent = new Intent( Intent.ACTION_MAIN );
				intent.addCategory( Intent.CATEGORY_HOME );
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				launcher.startActivity( intent );
	    	}
    	}
	}

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Launched by the launcher's create-shortcut request, so the result must be returned.
        createShortcut( this, true ); // create shortcut and return it to edit in launcher
   	}
}
