package jp.co.dalvozo.mcbook;

/**
 * Holds what the licence policy uses to tie stored answers to this device and package.
 */
final class LicenseObfuscator
{
	final byte[] salt;
	final String packageName;
	final String deviceId;

	LicenseObfuscator(byte[] salt, String packageName, String deviceId)
	{
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
