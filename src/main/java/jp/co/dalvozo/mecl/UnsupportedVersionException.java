package jp.co.dalvozo.mecl;

/**
 * The native engine reports a version code this binding does not support.
 */
public class UnsupportedVersionException extends Exception
{
	public UnsupportedVersionException()
	{
	}
}
