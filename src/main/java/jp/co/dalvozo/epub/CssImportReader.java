/*
 * Loads stylesheet text and extracts the URLs of its leading @import rules. loadText reads a path
 * as UTF-8 through a ContentSource and drops a leading byte order mark. For remote sources it
 * keeps texts in a static cache shared by every caller until clearCache. parseImports strips
 * comments and line breaks, walks the @import rules that come before any other rule, and hands
 * each rule body to parseImportUrl. That method returns the URL, or null when a media list is
 * given that does not include all.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public final class CssImportReader
{
    private static HashMap<String, String> textCache;

    static String loadText(ContentSource reader, String path)
    {
        String str = null;

        // The cache is consulted only for remote sources; local paths are read again on every
        // call.
        if (reader.isRemote() == true && textCache != null) {
            str = textCache.get(path);
        }

        if (str != null) {
            return str;
        }

        try {
            // On an IOException str stays null and null is returned; null results are not cached,
            // so a failing path is tried again next time.
            str = FileUtils.readString(reader, path, "UTF-8");

            if (str != null) {
                // A leading U+FEFF byte order mark is removed so the text begins with the first
                // real character.
                if (str.startsWith("\ufeff") == true) {
                    str = str.substring(1);
                }

                if (reader.isRemote() == true) {
                    if (textCache == null) {
                        textCache = new HashMap<String, String>();
                    }
                    textCache.put(path, str);
                }
            }
        } catch (IOException e) {
        }

        return str;
    }

    static ArrayList<String> parseImports(String text)
    {
        if (text == null || text.length() == 0) {
            return null;
        }

        int pos = text.indexOf("/*");

        if (pos >= 0) {
            StringBuilder builder = new StringBuilder();
            int tail = 0;

            while (pos >= 0) {
                builder.append(text.substring(tail, pos));

                pos += 2;
                int len = text.indexOf("*/", pos);

                // At an unterminated comment the loop stops; only the text copied before it is
                // kept, and the rest is dropped.
                if (len < 0) {
                    // unterminated comment
                    break;
                }

                tail = len + 2;
                pos = text.indexOf("/*", tail);

                if (pos < 0) {
                    builder.append(text.substring(tail));
                }
            }

            text = builder.toString();
        }

        // Line breaks are removed so that a rule split across lines can be matched.
        text = ViewerUtils.stripLineBreaks(text);

        if (text == null || text.length() == 0) {
            return null;
        }

        ArrayList<String> list = new ArrayList<String>();
        int pos1 = 0;

        for (int pos2 = text.indexOf("@import"); pos2 >= 0;) {
            String temp = text.substring(pos1, pos2);
            temp = ViewerUtils.removeSpaces(temp);

            // The text since the previous rule, with spaces removed, must be empty or start with
            // "@"; a leading @charset passes, but any style rule before an @import ends the scan.
            if (temp != null && temp.length() > 0 && temp.indexOf("@") != 0) {
                // "@import" after other rules is ignored
                break;
            }

            // Skips the seven letters of "@import" plus one more character, usually the space, so
            // start points at the rule body.
            pos2 += 7;
            int start = pos2 + 1;
            int end = text.indexOf(";", start);

            // the next rule starts after ';'
            pos1 = end + 1;

            // A rule without a terminating ";" yields no URL.
            if (end >= 0) {
                temp = text.substring(start, end);
                temp = parseImportUrl(temp);

                if (temp != null) {
                    // Each URL is decoded before it is added, in the order the rules appear.
                    temp = FileUtils.urlDecode(temp);
                    list.add(temp);
                }
            }

            pos2 = text.indexOf("@import", pos2);
        }

        // An empty result is returned as null rather than as an empty list.
        if (list.size() > 0) {
            return list;
        }

        return null;
    }

    public static void clearCache()
    {
        // Drops the whole cache; the next remote load starts a new one.
        textCache = null;
    }

    private static boolean isMediaAll(String text)
    {
        // A missing or blank media list means the import applies to all media.
        if (text == null || text.length() == 0) {
            return true;
        }

        // Spaces are removed before splitting, so "screen, all" becomes "screen,all" and is
        // accepted, while "print" alone is rejected.
        text = ViewerUtils.removeSpaces(text);

        if (text == null || text.length() == 0) {
            return true;
        }

        String[] tokens = text.split(",");

        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equalsIgnoreCase("all") == true) {
                return true;
            }
        }

        return false;
    }

    private static String parseImportUrl(String text)
    {
        // pos is where the URL starts and len its length; both move together, so len equals
        // text.length() minus pos until a closing delimiter sets it.
        int pos = 0, len = text.length();

        // Skips leading spaces; text made only of spaces yields null.
        while (pos == text.indexOf(" ", pos)) {
            pos += 1;
            len -= 1;

            if (pos >= text.length() || len == 0) {
                return null;
            }
        }

        if (text.indexOf("url(", pos) == pos) {
            pos += 4;
            len -= 4;

            if (pos >= text.length() || len == 0) {
                return null;
            }

            // When there is no ')', pos1 is set to the last index and serves only as the bound for
            // the quote search below.
            int pos1 = text.indexOf(")", pos);

            if (pos1 < 0) {
                pos1 = text.length() - 1;
            }

            int pos2 = text.indexOf("\"", pos);

            // A double quote before ')' marks a quoted URL. For `url("a.css") screen` the URL is
            // a.css at pos 5, len 5, but the media " screen" after ')' makes the result null.
            if (pos2 >= 0 && pos2 < pos1) {
                // parse until '"'
                pos = pos2 + 1;
                len = text.length() - pos;

                if (pos >= text.length() || len == 0) {
                    return null;
                }

                pos2 = text.indexOf("\"", pos);

                if (pos2 >= 0) {
                    len = pos2 - pos;
                    // The media list is taken from after the first ')' following the opening
                    // quote.
                    pos1 = text.indexOf(")", pos);

                    if (pos1 >= 0) {
                        pos1 += 1;
                        int rest = text.length() - pos1;

                        String str = text.substring(pos1, pos1 + rest);

                        if (pos1 < text.length() && isMediaAll(str) == false) {
                            return null;
                        }
                    }
                } else {
                    // Without a closing quote the URL runs up to ')'.
                    pos2 = text.indexOf(")", pos);

                    if (pos2 >= 0) {
                        len = pos2 - pos;
                        pos2 += 1;
                        int rest = text.length() - pos2;

                        String str = text.substring(pos2, pos2 + rest);

                        if (pos2 < text.length() && isMediaAll(str) == false) {
                            return null;
                        }
                    }
                }
            } else {
                // The same handling for a single-quoted URL inside url(...).
                pos2 = text.indexOf("'", pos);

                if (pos2 >= 0 && pos2 < pos1) {
                    // parse until '\''
                    pos = pos2 + 1;
                    len = text.length() - pos;

                    if (pos >= text.length() || len == 0) {
                        return null;
                    }

                    pos2 = text.indexOf("'", pos);

                    if (pos2 >= 0) {
                        len = pos2 - pos;
                        pos1 = text.indexOf(")", pos);

                        if (pos1 >= 0) {
                            pos1 += 1;
                            int rest = text.length() - pos1;

                            String str = text.substring(pos1, pos1 + rest);

                            if (pos1 < text.length() && isMediaAll(str) == false) {
                                return null;
                            }
                        }
                    } else {
                        pos2 = text.indexOf(")", pos);

                        if (pos2 >= 0) {
                            len = pos2 - pos;
                            pos2 += 1;
                            int rest = text.length() - pos2;

                            String str = text.substring(pos2, pos2 + rest);

                            if (pos2 < text.length() && isMediaAll(str) == false) {
                                return null;
                            }
                        }
                    }
                } else {
                    // An unquoted url(...) ends at ')'; with no ')', len still covers everything
                    // after "url(".
                    pos2 = text.indexOf(")", pos);

                    if (pos2 >= 0) {
                        // parse until ')'
                        len = pos2 - pos;
                        pos2 += 1;
                        int rest = text.length() - pos2;

                        String str = text.substring(pos2, pos2 + rest);

                        if (pos2 < text.length() && isMediaAll(str) == false) {
                            return null;
                        }
                    }
                }
            }
        } else if (text.indexOf("\"", pos) == pos) {
            // A bare double-quoted URL such as "a.css" ends at the next double quote, and anything
            // after it is checked as a media list.
            pos += 1;
            len -= 1;

            if (pos >= text.length() || len == 0) {
                return null;
            }

            int pos1 = text.indexOf("\"", pos);

            if (pos1 >= 0) {
                len = pos1 - pos;
                pos1 += 1;
                int rest = text.length() - pos1;

                String str = text.substring(pos1, pos1 + rest);

                if (pos1 < text.length() && isMediaAll(str) == false) {
                    return null;
                }
            }
        } else if (text.indexOf("'", pos) == pos) {
            // Same for a bare single-quoted URL.
            pos += 1;
            len -= 1;

            if (pos >= text.length() || len == 0) {
                return null;
            }

            int pos1 = text.indexOf("'", pos);

            if (pos1 >= 0) {
                len = pos1 - pos;
                pos1 += 1;
                int rest = text.length() - pos1;

                String str = text.substring(pos1, pos1 + rest);

                if (pos1 < text.length() && isMediaAll(str) == false) {
                    return null;
                }
            }
        } else {
            // An unquoted, non-url( form ends at the first space, and the rest is the media list;
            // with no space the whole remainder is the URL.
            int pos1 = text.indexOf(" ", pos);

            if (pos1 >= 0) {
                len = pos1 - pos;
                pos1 += 1;
                int rest = text.length() - pos1;

                String str = text.substring(pos1, pos1 + rest);

                if (pos1 < text.length() && isMediaAll(str) == false) {
                    return null;
                }
            }
        }

        // The URL is cut from pos with length len.
        if (pos >= 0 && pos < text.length()) {
            return text.substring(pos, pos + len);
        }

        return null;
    }
}
