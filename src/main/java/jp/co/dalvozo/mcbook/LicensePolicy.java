package jp.co.dalvozo.mcbook;

import android.content.Context;

/**
 * The rules a licence check answers by, with the obfuscator for what it keeps.
 */
final class LicensePolicy
{
	final Context context;
	final LicenseObfuscator obfuscator;

	LicensePolicy(Context context, LicenseObfuscator obfuscator)
	{
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
