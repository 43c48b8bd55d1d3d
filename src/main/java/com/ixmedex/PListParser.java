/*
 * Reads an XML property list from a stream into plain Java objects: dict becomes HashMap, array
 * ArrayList, integer Integer, real Float, string String, true and false Boolean, date Date, and
 * data the bytes of its text. A stack holds the open containers, and each new value goes into the
 * one on top, under the most recent key when that container is a dict. The first container becomes
 * root, which callers read after the constructor has parsed.
 */
package com.ixmedex;

import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class PListParser {

    /**
     * Set by the opening plist tag. Any other start tag seen before it aborts the parse, and any
     * failure to read the rest clears it.
     */
    public Boolean isValidPList = false;

    public class PListConstants {
        public static final String TAG_PLIST = "plist";
        public static final String TAG_PLIST_ARRAY = "array";
        public static final String TAG_DICT = "dict";
        public static final String TAG_INTEGER = "integer";
        public static final String TAG_STRING = "string";
        public static final String TAG_BOOL_TRUE = "true";
        public static final String TAG_BOOL_FALSE = "false";
        public static final String TAG_DATA = "data";
        public static final String TAG_DATE = "date";
        public static final String TAG_KEY = "key";
        public static final String TAG_REAL = "real";
    }

    public class PListInvalidException extends Exception {
        private static final long serialVersionUID = 1L;

        public PListInvalidException(String message) {
            super(message);
        }
    }

    /**
     * Open containers, innermost on top; rebuilt at the start of each parse.
     */
    Stack<Object> stack = null;

    /**
     * Set only while still null, so a second parse on the same object keeps the first root.
     */
    public Object root = null;

    @SuppressWarnings("unchecked")
    private void pushObjectToTopContainer(String key, Object obj) {
        // With an empty stack nothing is stored. That is the case for the outermost container,
        // which stays reachable only through root.
        if (!stack.empty()) {
            Object topContainer = stack.peek();
            if (topContainer != null) {
                // The exact class must match, so subclasses of ArrayList or HashMap are not
                // treated as containers; arrays ignore the key.
                if (topContainer.getClass() == ArrayList.class) {
                    ((ArrayList<Object>) topContainer).add(obj);
                } else if (topContainer.getClass() == HashMap.class) {
                    ((HashMap<String, Object>) topContainer).put(key, obj);
                }
            }
        }
    }

    /**
     * Any exception is caught and printed and clears isValidPList, so root keeps whatever was
     * built so far. Parsing stops at the closing plist tag.
     */
    public void parse(InputStream xmlStream) {
        XmlPullParser parser = Xml.newPullParser();
        try  {
            parser.setInput(xmlStream, null);
            int event = parser.getEventType();
            // key is not cleared after use, so a dict value with no key element before it is
            // stored under the previous key.
            String key = null;
            boolean done = false;
            stack = new Stack<Object>();
            while (event != XmlPullParser.END_DOCUMENT && !done) {
                String name = null;
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase(PListConstants.TAG_PLIST)) {
                        isValidPList = true;
                    } else {
                        if (!isValidPList) {
                            throw new PListInvalidException("File not valid PList.");
                        }
                        // For example,
                        // <plist><dict><key>a</key><integer>1</integer></dict></plist> pushes the
                        // map with nothing to add it to and makes it root. It then stores a=1,
                        // pops the map at its end tag and stops at the closing plist tag, leaving
                        // root as {a=1}.
                        if (name.equalsIgnoreCase(PListConstants.TAG_DICT)) {
                            HashMap<String, Object> dict = new HashMap<String, Object>();
                            pushObjectToTopContainer(key, dict);
                            stack.push(dict);
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
                            ArrayList<Object> array = new ArrayList<Object>();
                            pushObjectToTopContainer(key, array);
                            stack.push(array);
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_KEY)) {
                            // nextText reads through the matching end tag, so key and value
                            // elements never reach the END_TAG case below; only dict, array and
                            // plist do.
                            key = parser.nextText();
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_INTEGER)) {
                            // Unlike real, this text is not trimmed, so whitespace around the
                            // digits throws NumberFormatException and ends the parse.
                            pushObjectToTopContainer(key, Integer.valueOf(parser.nextText()));
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_STRING)) {
                            pushObjectToTopContainer(key, parser.nextText());
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_BOOL_FALSE)) {
                            pushObjectToTopContainer(key, false);
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_BOOL_TRUE)) {
                            pushObjectToTopContainer(key, true);
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_DATA)) {
                            pushObjectToTopContainer(key, parser.nextText().getBytes());
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_DATE)) {
                            // Plist dates are ISO 8601 in UTC. Text in another form throws
                            // ParseException, which ends the parse through the catch.
                            SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date value = iso8601.parse(parser.nextText());
                            pushObjectToTopContainer(key, value);
                        } else if (name.equalsIgnoreCase(PListConstants.TAG_REAL)) {
                            pushObjectToTopContainer(key, Float.parseFloat(parser.nextText().trim()));
                        }
                        // If the first element inside plist is a value rather than a dict or
                        // array, the stack is still empty. peek then throws EmptyStackException,
                        // and the catch marks the plist invalid.
                        if (root == null) {
                            root = stack.peek();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // Only container end tags pop, and a closing tag met on an empty stack is
                    // ignored.
                    if (name.equalsIgnoreCase(PListConstants.TAG_DICT) || name.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
                        if (!stack.empty()) {
                            stack.pop();
                        }
                    } else if (name.equalsIgnoreCase(PListConstants.TAG_PLIST)) {
                        done = true;
                    }
                    break;
                }
                
                event = parser.next();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            isValidPList = false;
        }
    }

    /**
     * Parses at once; callers read root and isValidPList afterwards.
     */
    public PListParser(InputStream xmlStream) {
        parse(xmlStream);
    }

}
