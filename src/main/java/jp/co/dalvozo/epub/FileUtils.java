/*
 * Static helpers that read EPUB entries through a ContentSource and write, copy, list and delete
 * files on disk, plus path and file-name utilities. Entry reads open the resource, copy its bytes
 * and call source.closeResource in a finally block, so each read or copy ends the source's current
 * resource even on failure. The writers create missing parent directories before opening a stream.
 * Relative paths are resolved through ContentSources.resolveRelativePath, and normalizePath first
 * turns backslashes into slashes.
 */
package jp.co.dalvozo.epub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Map;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;

public final class FileUtils {

    // ファイル名の切り出し
    public static String getFileName( String path ) {
        return new File(path).getName();
    }

    // パスの結合（相対パスの解決）
    public static String combinePath( String base, String child ) {
        // A null base or child is replaced by ".", so combinePath(null, "a.xhtml") resolves
        // "a.xhtml" against ".".
        String baseDir = (base != null) ? base : ".";
        String relative = (child != null) ? child : ".";
        return ContentSources.resolveRelativePath(baseDir, relative);
    }

    // テキストファイルの文字列読み込み
    public static String readString( ContentSource source, String path, String charSetName ) throws IOException {
        // Returns null when readEntry got no stream; an unknown charset name raises
        // UnsupportedEncodingException, which is an IOException.
        byte[] contentBytes = readEntry( source, path );
        if( contentBytes != null ) {
            return new String( contentBytes, charSetName );
        }
        
        return null;
    }

    // 再帰的にファイルパスを取得
    public static void collectFiles( File path, boolean isRecursive, String[] extensions, Map<String, File> targetList ) {
		// Walks depth-first. Subdirectories are entered only when isRecursive is true, while plain
		// files below the starting directory are always visited.
		if( ! path.exists() )
			return;
		
		if( path.isDirectory() ) {
			File[] children = path.listFiles();
			
			if( children != null ) {
				for( File child : children ) {
					if( ( child.isDirectory() && isRecursive ) || child.isFile() )
						collectFiles( child, isRecursive, extensions, targetList );
				}
			}
		} else if( path.isFile() ) {
			String key = path.getPath().replace("\\", "/");
			
			if( extensions == null )
				targetList.put( key, path );
			else {
				for( String extension : extensions ) {
					// A file is kept when any extension string occurs anywhere in its
					// slash-normalized path, not only at its end; ".xhtml" matches
					// "OEBPS/ch1.xhtml". Repeated matches only put the same key again.
					if( key.contains(extension) )
						targetList.put( key, path );
				}
			}
		}
	}

    // 先頭128バイトをpathへ、残りをpath + "__"へ書き込む
    public static void writeWithHeader( String path, byte[] data ) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if( parent != null && !parent.exists() ) {
            parent.mkdirs();
        }

        // Splits data at 128 bytes. A 300-byte array puts 128 bytes into path and the other 172
        // into path followed by "__". Data shorter than 128 bytes goes entirely into path, and no
        // second file is written.
        final int headerSize = 128;
        if( data.length < headerSize ) {
            // 128バイト未満はそのまま書き込む
            EpubImporter.writeFile(path, data, data.length);
            return;
        }

        EpubImporter.writeFile(path, data, headerSize);

        String continuePath = String.format("%s__", path);
        byte[] remaining = new byte[data.length - headerSize];
        System.arraycopy(data, headerSize, remaining, 0, remaining.length);
        writeBytes( continuePath, remaining, false );
    }

    public static void writeBytes( String path, byte[] data, boolean append ) throws IOException {
        File file = new File(path);
        // A path without a directory part is written relative to the current directory.
        File folder = file.getParentFile();
        if( folder != null && !folder.exists() )
            folder.mkdirs();

        FileOutputStream fos = new FileOutputStream(file, append);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(fos, 8192);
            bos.write(data, 0, data.length);
            bos.flush();
        } finally {
            if( bos != null )
                bos.close();
        }
    }

		// ファイルの削除
	public static boolean deleteFile( String path ) {
		return deleteRecursively( new File(path) );
	}
		
	/**
	 * Deletes children before the directory, because File.delete only removes empty directories.
	 * Results of the child deletions are ignored, so the return value reports only whether this
	 * path itself was removed, and it is false when the path did not exist.
	 */
	private static boolean deleteRecursively( File path ) {
		boolean success = false;
		
		if( path.exists() ) {
			if( path.isDirectory() ) {
				File[] files = path.listFiles();
				if( files != null ) {
					for( File file : files ) {
						deleteRecursively( file );
					}
				}
			}
				
			success = path.delete();
			
			if( ! success && path.exists() ) {
				// Only directories are retried; a plain file that fails once returns false at
				// once. An interrupt during the wait stops the retries and returns the current
				// result.
				if( path.isDirectory() ) {
					/* 削除できないディレクトリは50ms間隔で最大20回再試行 */
					int cnt = 0;
					do {
						try {
							success = path.delete();
							if( ! success ) {
								Thread.sleep(50);
								cnt ++;
							}
						} catch( InterruptedException e ) {
							break;
						}
					} while( ! success && cnt < 20 );
				}
			}
		}
		
		return success;
	}

    /**
     * Reads to end of stream in 8192-byte chunks. It closes the given stream through its buffered
     * wrapper, so the caller's stream is finished afterwards.
     */
    public static byte[] readAllBytes( InputStream is ) throws IOException {
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;

        try {
            byte[] buf = new byte[8192];
            bis = new BufferedInputStream(is, 8192);
            baos = new ByteArrayOutputStream();
            int read;
            while( (read = bis.read(buf)) >= 0 ) {
                baos.write(buf, 0, read);
            }

            return baos.toByteArray();
        } finally {
            if( baos != null )
                baos.close();
            if( bis != null )
                bis.close();
        }
    }

    // ContentSource経由でエントリを読み込む
    public static byte[] readEntry( ContentSource source, String resourcePath ) throws IOException {
        InputStream is = null;
        byte[] result = null;
        try {
            // A one-element array acts as an out-parameter through which source.open may report
            // the entry length; the starting -1 counts as unknown.
            int[] lengthHolder = new int[]{ -1 };
            is = source.open( resourcePath, lengthHolder );
            if( is != null ) {
                // With a known positive length, the array is allocated at exactly that size and
                // filled by repeated reads, since one read may return fewer bytes. If the stream
                // ends early, the rest of the array stays zero. A length of zero or less falls
                // back to readAllBytes.
                if( lengthHolder[0] > 0 ) {
                    int totalLength = lengthHolder[0];
                    result = new byte[totalLength];
                    int offset = 0;
                    while( offset < totalLength ) {
                        int read = is.read(result, offset, totalLength - offset);
                        if( read <= 0 )
                            break;
                        offset += read;
                    }
                } else {
                    result = readAllBytes(is);
                }
            }
        } finally {
            if( is != null )
                is.close();
            source.closeResource();
        }

        return result;
    }

	// ファイル拡張子を取り出す
	public static String getFileExtension( String fileName ) {
		// Returns the text after the last dot, or "" when there is no dot or the dot is the last
		// character: "a.tar.gz" gives "gz", "name." gives "".
		int postionOfDot = fileName.lastIndexOf(".");

		if( postionOfDot != -1 && postionOfDot + 1 < fileName.length() ) {
			return fileName.substring(postionOfDot + 1);
		}

		return "";
	}

    // ContentSource経由でエントリをファイルに展開
    public static void copyEntryToFile( ContentSource source, String resourcePath, String destPath ) throws IOException {
        InputStream bis = null;
        FileOutputStream fos = null;
        try {
            File file = new File(destPath);
            File folder = file.getParentFile();
            if( folder != null && !folder.exists() )
                folder.mkdirs();

            bis = source.open(resourcePath, null);
            if( bis != null ) {
                bis = new BufferedInputStream(bis);
                fos = new FileOutputStream(new File(destPath));
                byte[] buf = new byte[8192];
                int read;
                while( (read = bis.read(buf)) != -1 ) {
                    fos.write(buf, 0, read);
                }
            }
        } finally {
            if( bis != null )
                bis.close();
            if( fos != null )
                fos.close();
            source.closeResource();
        }
    }

    // パスの正規化
    public static synchronized String normalizePath( String path ) {
        String dir = path.replace( "\\", "/" );
        return FileUtils.combinePath(".", dir);
    }
    
    // URLデコード
    public static String urlDecode( String str ) {
    	String decodedStr = str;
    	
    	try {
    		// "+" is escaped to "%2B" first so URLDecoder keeps it as a plus instead of turning it
    		// into a space: "a+b%20c" becomes "a+b c". A null input, or any decoding exception,
    		// returns the input unchanged.
    		if( str != null ) decodedStr = URLDecoder.decode( str.replace("+","%2B"), "UTF-8" );
    	} catch( Exception e ) {};
    	
    	return decodedStr;
    }
}
