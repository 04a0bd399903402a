/*
 * Builds a cancelable about dialog whose title is the capitalized word for about followed by the
 * app name. Its body lists the version name from the app's own package info, the author contact
 * line and a longer about text. The body is a TextView passed through Linkify, so links and email
 * addresses in it become tappable. create throws NameNotFoundException if the lookup of the app's
 * own package fails.
 */
package sk.melvadex.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.widget.TextView;

import sk.melvadex.TinyBatteryWidget.R;
import sk.melvadex.utils.StringFunctions;

public class AboutDialogBuilder
{
	public static AlertDialog create(Context p_Context) throws PackageManager.NameNotFoundException
	{
		// get package info
		PackageInfo pInfo = p_Context.getPackageManager().getPackageInfo(p_Context.getPackageName(), PackageManager.GET_META_DATA);

		// get version string
		String sVersionInfo = pInfo.versionName;

		String sTitle = String.format("%s %s", StringFunctions.wordCapitalize(p_Context.getString(R.string.word_about)), p_Context.getString(R.string.app_name));
		String sMessage = String.format("%s: %s", StringFunctions.wordCapitalize(p_Context.getString(R.string.word_version)), sVersionInfo);
		sMessage += String.format("\n%s: %s", StringFunctions.wordCapitalize(p_Context.getString(R.string.word_author)), p_Context.getString(R.string.app_author_email));

		// update with additional description
		TextView tMessage = new TextView(p_Context);
		tMessage.setPadding(5, 5, 5, 5);
		tMessage.setText(sMessage + "\n\n" + p_Context.getString(R.string.app_about));
		
		Linkify.addLinks(tMessage, Linkify.ALL);
		
		// The OK button has no listener, so tapping it only dismisses the dialog.
		return new AlertDialog.Builder(p_Context).setTitle(sTitle).setCancelable(true).setIcon(R.drawable.icon).setPositiveButton(p_Context.getString(android.R.string.ok), null).setView(tMessage).create();
	}
}
