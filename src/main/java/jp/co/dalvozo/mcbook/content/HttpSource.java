/*
 * Serves entries of a remote source over HTTP GET, each name resolved against the base URI. fetch
 * opens a new HttpURLConnection per request, keeps it in the connection field until disconnect,
 * and wraps the body in GZIPInputStream when the server reports gzip. It also takes the Set-Cookie
 * values from the first response that carries them and sends them on later requests, and reports
 * Content-Length on request. Because the connection field is shared, each stream should be read
 * and then disconnected before the next open, the order ReadTask follows.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class HttpSource extends ContentSource {

    /**
     * Holds only the most recent connection; a new fetch overwrites it without disconnecting the
     * previous one.
     */
    private HttpURLConnection connection = null;
    private URI uri = null;
    /**
     * Cookie header value built from the first response with Set-Cookie; null until then, and kept
     * unchanged afterwards because headers are only searched for cookies while it is null.
     */
    private String cookies = null;

    public HttpSource(SourceOwner owner, URI uri) {
        super(owner);
        this.uri = uri;
    }

    private InputStream fetch(URI uri, int[] length) {
    	InputStream stream = null;
    	try {
    		URL url = uri.toURL();
        	try {
                connection = (HttpURLConnection)url.openConnection();

                if (cookies != null && cookies.length() > 0) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                // Asks for uncompressed bodies, so the gzip branch below only matters if the
                // server compresses anyway.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestMethod("GET");
                // Only the connect timeout (60 s) is set; reading the body has no timeout here.
                connection.setConnectTimeout(60000);
                // HttpURLConnection throws for error status codes, leaving stream null, so callers
                // see a missing entry.
                stream = connection.getInputStream();
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                // Headers are inspected in finally, so they are read whether or not getInputStream
                // succeeded.
                String encoding = connection.getContentEncoding();
                if (encoding != null && encoding.contains("gzip")) {
                    if (stream != null) {
                        stream = new GZIPInputStream(stream);
                    }
                }
                // gzip展開時はContent-Lengthを使わない
                boolean headersThisTime = !(stream instanceof GZIPInputStream);

                // Headers are scanned only while cookies are still unknown or a length was
                // requested.
                if (cookies == null || length != null) {
                    try {
                        List<String> cookieList = null;

                        Map<String, List<String>> headers = connection.getHeaderFields();
                        for (Map.Entry<String, List<String>> entry: headers.entrySet()) {
                            String key = entry.getKey();
                            if (key != null) {
                                if (cookies == null && key.equalsIgnoreCase("set-cookie")) {
                                    cookieList = entry.getValue();
                                } else if (headersThisTime && length != null && key.equalsIgnoreCase("content-length")) {
                                    List<String> values = entry.getValue();
                                    if (values.size() > 0) {
                                        try {
                                            length[0] = Integer.parseInt(values.get(0));
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                }
                            }
                        }

                        String cookieStr = null;
                        if (cookieList != null) {
                            StringBuilder sb = new StringBuilder();
                            for (String cookie: cookieList) {
                                // Each Set-Cookie value keeps only its name=value part before the
                                // first ';', and the parts are joined with ';'. E.g. "a=1; Path=/"
                                // and "b=2" become "a=1;b=2".
                                int offset = cookie.indexOf(";");
                                if (sb.length() > 0) {
                                    sb.append(";");
                                }
                                if (offset >= 0) {
                                    sb.append(cookie.substring(0, offset).trim());
                                } else {
                                    sb.append(cookie.trim());
                                }
                            }
                            cookieStr = sb.toString();
                        }
                        if (cookieStr != null) {
                            cookies = cookieStr;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return stream;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return stream;
    }

    @Override
    public final InputStream open(String name, int[] outLen) {
        URI uri;

        if ((cookies == null || cookies.length() <= 0) && this.uri.getQuery() != null) {
            uri = this.uri.resolve(name + "?" + this.uri.getQuery());
        } else {
            uri = this.uri.resolve(name);
        }

        return fetch(uri, outLen);
    }

    @Override
    public final boolean isRemote() {
        return true;
    }

    @Override
    public final boolean exists(String name) {
        // Existence is tested by a full GET; the stream is closed here, but the connection stays
        // in its field until disconnect.
        InputStream stream = open(name, null);
        if (stream != null) {
            ViewerUtils.closeQuietly(stream);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isSeekable() {
        // Data arrives as a forward-only network stream.
        return false;
    }

    @Override
    public final void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public final void closeResource() {
        // NOP
    }
}
