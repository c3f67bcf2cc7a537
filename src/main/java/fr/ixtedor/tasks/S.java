/*
 * Keeps the application context for string lookups, picks the locale used for formatting, and
 * shows warnings from server responses as toasts; init must run before t or warn have a context to
 * use.
 */
package fr.ixtedor.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/** Application text source. */
final class S
{
	private static Context app;

	private S() {}

	static void init(Context context)
	{
		// Prefers the application context, so the stored reference does not hold on to the
		// activity that was passed in.
		app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	static String t(int resource)
	{
		return app.getString(resource);
	}

	static Locale locale()
	{
		Locale loc = Locale.getDefault();
		String lang = loc.getLanguage();
		if ("fr".equals(lang) || "en".equals(lang) || "de".equals(lang)
				|| "es".equals(lang) || "it".equals(lang) || "nl".equals(lang)
				|| "pt".equals(lang) || "tr".equals(lang) || "pl".equals(lang)
				|| "ro".equals(lang) || "cs".equals(lang) || "sk".equals(lang)
				|| "sv".equals(lang) || "uk".equals(lang) || "hu".equals(lang)
				|| "da".equals(lang) || "hr".equals(lang) || "fi".equals(lang)) return loc;
		// Arabic uses the Gregorian calendar and Latin digits.
		if ("ar".equals(lang)) return Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");
		// Any other language, for example ja, falls back to French, so lang() then returns fr.
		return Locale.FRANCE;
	}

	static String lang()
	{
		return locale().getLanguage();
	}

	static void warn(JSONObject response)
	{
		if (response == null || app == null) return;
		String warning = response.optString("warning", "").trim();
		if (warning.isEmpty()) return;
		// Toasts must be shown on the UI thread, so posting to the main looper lets warn be called
		// from worker threads.
		new Handler(Looper.getMainLooper()).post(() ->
				Toast.makeText(app, warning, Toast.LENGTH_LONG).show());
	}
}
