/*
 * Loads a native library by name, falling back to extracting its .so entry from the app's own
 * package archive into a given directory and loading that file by absolute path. findLibraryEntry
 * locates the entry, md5Digest lets an identical existing copy be reused instead of rewritten,
 * copyStream does the copy, and closeQuietly closes each stream and the zip file.
 */
package jp.co.dalvozo.mecl;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryUtils
{
	/**
	 * Tries the fixed lib/armeabi/ path first, then takes the first entry in archive order whose
	 * name ends with fileName; returns null when none matches.
	 */
	private static ZipEntry findLibraryEntry(final ZipFile file, final String fileName)
	{
		ZipEntry entry = file.getEntry("lib/armeabi/" + fileName);
		if (entry == null)
		{
			Enumeration<? extends ZipEntry> entries = file.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry tmpEntry = entries.nextElement();
				if (tmpEntry.getName().endsWith(fileName))
				{
					entry = tmpEntry;
					break;
				}
			}
		}
		
		return entry;
	}
	
	private static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	private static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] buf = new byte[8192];
		
		while (true)
		{
			int size = is.read(buf);
			if (size == -1)
				break;
			os.write(buf, 0, size);
		}
	}
	
	/**
	 * Returns the MD5 of everything left in the stream, or null if MD5 is unavailable or a read
	 * fails; the stream is closed in every case except when MD5 is unavailable.
	 */
	private static byte[] md5Digest(InputStream is)
	{
		MessageDigest md5 = null;
		DigestInputStream dis = null;
		byte[] digest = null;
		
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			return digest;
		}
		
		try
		{
			dis = new DigestInputStream(is, md5);
			byte[] buf = new byte[8192];
			while (true)
			{
				int size = dis.read(buf);
				if (size == -1)
					break;
			}
			digest = md5.digest();
		}
		catch (IOException e)
		{
			digest = null;
			
		}
		finally
		{
			closeQuietly(dis);
		}
		
		return digest;
	}
	
	public static boolean loadLibraryWithUnzip(Context context, String libName, File localLibraryPath)
	{
		boolean unzipped = false;
		
		try
		{
			System.loadLibrary(libName);
		}
		catch (UnsatisfiedLinkError e)
		{
			if (localLibraryPath == null)
				return false;
			
			String fileName = "lib" + libName + ".so";
			File file = new File(localLibraryPath, fileName);
			String packagePath = context.getPackageResourcePath();
			ZipFile zipFile = null;
			try
			{
				zipFile = new ZipFile(packagePath);
			}
			catch (IOException e2)
			{
				return unzipped;
			}
			
			ZipEntry entry = findLibraryEntry(zipFile, fileName);
			if (entry != null)
			{
				InputStream apksoIs = null;
				InputStream sdsoIs = null;
				boolean load = true;
				
				// Digests that differ, or a read error, force a fresh copy; if both digests are
				// null, Arrays.equals still reports them equal and the copy is skipped.
				if (file.exists())
				{
					try
					{
						apksoIs = zipFile.getInputStream(entry);
						sdsoIs = new FileInputStream(file);
						byte[] apksoDigest = md5Digest(apksoIs);
						byte[] sdsoDigest = md5Digest(sdsoIs);
						load = !Arrays.equals(apksoDigest, sdsoDigest);
					}
					catch (IOException e1)
					{
						load = true;
					}
					finally
					{
						closeQuietly(apksoIs);
						closeQuietly(sdsoIs);
					}
				}
				
				if (load)
				{
					InputStream is = null;
					OutputStream os = null;
					File path = file.getParentFile();
					
					if (path != null && !path.exists())
						path.mkdirs();
						
					try
					{
						is = zipFile.getInputStream(entry);
						os = new FileOutputStream(file);
						copyStream(is, os);
						unzipped = true;
					}
					catch (IOException e2)
					{
						unzipped = false;
					}
					finally
					{
						closeQuietly(is);
						closeQuietly(os);
					}
				}
			}
			
			closeQuietly(zipFile);
			
			// Runs even if no entry was found or copied; a missing or unloadable file makes
			// System.load throw UnsatisfiedLinkError to the caller.
			System.load(file.getAbsolutePath());
		}
		
		// True only when this call wrote the file, so success through System.loadLibrary, or reuse
		// of an identical copy, also returns false.
		return unzipped;
	}
}
