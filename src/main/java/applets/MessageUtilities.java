/*
 * Looks up localized text in the AppletResources bundle for a locale, optionally filling
 * placeholders with MessageFormat; if looking up the key or formatting throws, the stack trace is
 * printed and the key wrapped in percent signs, such as %key%, is returned.
 */
package applets;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageUtilities
{
	
	public static final String bundleLocation = "AppletResources";
	
	public static String getMessage (Locale mtaLocale, String key)
	{
		ResourceBundle bundle = ResourceBundle.getBundle(bundleLocation, mtaLocale);
		String message = "%" + key + "%";

			try
			{
				return bundle.getString(key);
			} 
			catch (Exception ex)
			{	
				ex.printStackTrace();
			}

		return message;
	}

	public static String getMessage (Locale mtaLocale, String key, Object ... arguments) 
	{
		ResourceBundle bundle = ResourceBundle.getBundle(bundleLocation, mtaLocale);
		String message = "%" + key + "%";

			try
			{
				return new MessageFormat(bundle.getString(key), mtaLocale).format(arguments);
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}

		return message;

	}
}
