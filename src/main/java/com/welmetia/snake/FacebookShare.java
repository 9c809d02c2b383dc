/*
 * Shares a URL as plain text through an installed send-capable app whose package or activity name
 * contains "facebook". The app is found by querying the package manager from the Unity player's
 * current activity, and nothing happens when no app matches.
 */
package com.welmetia.snake;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class FacebookShare 
{
	public static void ShareUrl(String url)
	{
		shareLinkToByType("facebook", url);

	}
	
	
	private static void shareLinkToByType(String type, String url){
        // A null package means no app matched, so no chooser is shown.
        if(getFullPackageName(type) == null) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage(getFullPackageName(type));
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(share, "Select"));
    }
	
	private static String getFullPackageName(String type){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(share, 0);
        if(!infos.isEmpty()){
            for (ResolveInfo info : infos) {
                // The lowercase substring test needs a lowercase type, and the first match in
                // query order wins.
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) {
                    return info.activityInfo.packageName;
                }
            }
        }
        return null;
    }
}
