/*
 * Turns color settings stored as JSON text into Android ARGB ints wrapped in parsedColor results,
 * and adds small helpers for hex color strings, int-array lookups, string escaping and HTML
 * rendering. getEdcColorByNumSettings and getEdcColorSettings parse the JSON text, then pass each
 * color object to decodeJsonColor or parseJsonColor, and both of those get the channel values from
 * decodeColor. The hex helpers build #RRGGBB strings by recursive base-16 conversion and two-digit
 * padding. The only shared state is the constant alpha and the logger.
 */
package com.artifex.mupdflib;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.text.Spanned;

import com.renvorio.eversify.reader.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfUtils {

    /**
     * Alpha on the 0-255 scale that defaultAlpha puts on fully opaque colors.
     */
    static final int edcDefaultAlpha = 102;
    static final String TAG = "PdfUtils";
    private static final Logger logger = new Logger(TAG, Logger.Level.DEBUG);

    /**
     * Maps each position in the "colors" array to its parsedColor, so the keys run from 0 to the
     * array length minus one. Text that is not valid JSON, or has no "colors" key, yields an empty
     * map. An array element that is not an object stops the loop, and the entries put so far are
     * kept.
     */
    public static Map<Integer, Object> getEdcColorByNumSettings(String stringJSON){
        JSONObject jsonObject;
        Map<Integer, Object> edcColors = new HashMap<>();

        try {
            jsonObject = new JSONObject(stringJSON);

            if (jsonObject.has("colors")) {
                JSONArray jsonArrayColors = jsonObject.getJSONArray("colors");
                for (int i = 0; i < jsonArrayColors.length(); i++){
                    JSONObject jsonColorObject = jsonArrayColors.getJSONObject(i);
                    parsedColor c = PdfUtils.decodeJsonColor(jsonColorObject);

                    //entries 16 and 19 get the default alpha when fully opaque
                    if(i==19 || i==16) {
                        c.color = defaultAlpha(c.color);
                    }
                    edcColors.put(i, c);
                }
            }

        } catch (JSONException e) {
        }
        return edcColors;
    }
    /**
     * Only a color with alpha 255 is changed: opaque red 0xFFFF0000 becomes 0x66FF0000, since 102
     * is 0x66. A color already at alpha 128 comes back unchanged.
     */
    private static int defaultAlpha(int color) {
        int newColor = color;
        //check alpha
        if (Color.alpha(color) == 255){
            //set default alpha
            newColor = Color.argb(edcDefaultAlpha, Color.red(color), Color.green(color), Color.blue(color));
            logger.d("Setting color to default alpha ");

        }
        return newColor;
    }

    /**
     * Looks up each name in edcSettings as a key of the top-level object. A missing name still
     * gets a parsedColor, with valid false and color 0. Bad JSON text yields an empty map, and a
     * repeated name overwrites the same entry.
     */
    public static Map<String, Object> getEdcColorSettings(String[] edcSettings, String stringJSON){
        JSONObject jsonObject;
        Map<String, Object> edcColors = new HashMap<>();

        try {
            jsonObject = new JSONObject(stringJSON);

            for (String s : edcSettings) {
                parsedColor c = PdfUtils.parseJsonColor(jsonObject, s);
                edcColors.put(s, c);
            }

        } catch (JSONException e) {
        }
        return edcColors;
    }

    /**
     * Relative luminance runs from 0 for black to 1 for white, so white gives true and black gives
     * false.
     */
    public static  boolean useDarkColor(int bgColor) {
        return ColorUtils.calculateLuminance(bgColor) > 0.4;
    }



    /**
     * decodeColor handles missing keys itself and falls back to opaque black, so valid is set
     * whenever that call returns.
     */
    public static parsedColor decodeJsonColor(JSONObject colorObject) {
        parsedColor c = new parsedColor();
        try {
            c.color = decodeColor(colorObject);
            c.valid = true;

        } catch (JSONException e) {
            logger.d("Failed to parse color ");
        }
        return c;
    }
    /**
     * A missing title key makes get throw before decodeColor runs, so the result keeps valid false
     * and color 0, and the failure is only logged.
     */
    public static parsedColor parseJsonColor(JSONObject colorObject, String title) {
        parsedColor c = new parsedColor();
        try {
            c.color = decodeColor((JSONObject) colorObject.get(title));
            c.valid = true;

         } catch (JSONException e) {
            logger.d("Failed to parse color for edc setting: " + title);
         }

        return c;
    }


    /**
     * Reads red, green and blue as ints and alpha as a string. If any of the four keys is missing,
     * the whole color falls back to opaque black. An alpha string that is neither a whole nor a
     * decimal number leaves alpha at 255. Example: red 10, green 20, blue 30 and alpha "1" give
     * argb(1, 10, 20, 30), because "1" counts as a whole number.
     */
    public static int decodeColor(JSONObject colorObject) throws JSONException {
        int newColor = Color.argb(255, 0,0,0);

        try {
            int red = colorObject.getInt("red");
            int green  = colorObject.getInt("green");
            int blue = colorObject.getInt("blue");
            int alpha = 255;

            String alphaStr = colorObject.getString("alpha");
            // A whole number is alpha on the 0-255 scale; any other number is a fraction of 255,
            // truncated: "0.5" gives (int)(0.5f * 255) = 127.
            if (isInteger(alphaStr)) {
                alpha = Integer.parseInt(alphaStr);
            } else if (isDouble(alphaStr)) {
                alpha = (int) ((float) Double.parseDouble(alphaStr) * 255.0F);
            }
            newColor = Color.argb(alpha, red, green, blue);
        } catch (JSONException e) {
        }
        return newColor;
    }

    /**
     * True for any text that Double.parseDouble accepts, including whole numbers, so the order in
     * which a caller checks isDouble and isInteger decides which branch a whole number takes.
     */
    static boolean isDouble(String str) {
        try {
            Double.parseDouble(str);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * True only for text that Integer.parseInt accepts, such as "255" or "-3"; "0.5", "" and null
     * give false.
     */
    static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Builds #RRGGBB from the decimal channel strings, so red "255", green "0" and blue "16" give
     * "#FF0010". A missing red, green, blue or alpha key throws JSONException to the caller. Each
     * channel string must be a decimal integer, because decToHex parses it with Integer.parseInt.
     */
    public static String parseColor(JSONObject colorObject) throws JSONException {
        int newColor = Color.argb(255, 0,0,0);

        String redDec = colorObject.getString("red");
        String greenDec  = colorObject.getString("green");
        String blueDec = colorObject.getString("blue");
        int alpha = 255;

            String alphaStr = colorObject.getString("alpha");
            if (isDouble(alphaStr)) {
                alpha = (int) ((float) Double.parseDouble(alphaStr) * 255.0F);
            } else if (isInteger(alphaStr)) {
                alpha = Integer.parseInt(alphaStr);
            }

        //color is returned as hex #RRGGBB, alpha is not included
       String redHex = decToHexCol(redDec);
       String greenHex= decToHexCol(greenDec);
       String blueHex = decToHexCol(blueDec);

        String newColorHex = "#"+redHex+greenHex+blueHex;
        return newColorHex;
    }

    /**
     * Pads each channel of the ARGB int to two hex digits. argb(128, 255, 0, 16) gives "#FF0010":
     * the 0 channel comes back from toHexString as "" and is padded to "00".
     */
    public static String colorToHexStr(int c){

        //color is returned as hex #RRGGBB, alpha is not included
        String redHex = padHex(toHexString(Color.red(c)));
        String greenHex= padHex(toHexString(Color.green(c)));
        String blueHex = padHex(toHexString(Color.blue(c)));
        String alphaHex = toHexString(Color.alpha(c));

        String cStr = "#"+redHex+greenHex+blueHex;
        return cStr;
    }

    /*pad a hex string to two digits*/
    private static String padHex(String hex) {
        // An empty string comes from a zero channel and a single digit from values 1 to 15, so "5"
        // becomes "05".
        if(hex.length()==0) {
            return "00";
        } else if(hex.length()==1) {
            return "0"+hex;
        }
        return hex;
    }

    /*convert decimal string to two-digit hex string*/
    private static String decToHexCol(String s) {
        // Uses the same padding as padHex on the output of decToHex, so "0" becomes "00" and "10"
        // becomes "0A".
        String endResult = decToHex(s);

         if(endResult.length()==0) {
            endResult="00";
        } else if(endResult.length()==1) {
             endResult="0"+endResult;
       }

        return endResult;

    }

    /*convert decimal to hex string*/
    private static String toHexString(int n) {
        // Builds the digits from the least significant up: the remainder mod 16 becomes the last
        // digit and the quotient recurses, stopping at 0 with "". Example: 200 gives 200 % 16 = 8,
        // then 12 gives "C", so the result is "C8".
        String s = "", result="";

        int c = n%16;


        if(n==0) {
            //stop recursion
            return s;
        } else if(c==10) {
            result = "A";
        } else if(c==11) {
            result = "B";
        } else if(c==12) {
            result = "C";
        } else if(c==13) {
            result = "D";
        } else if(c==14) {
            result = "E";
        } else if(c==15) {
            result = "F";
        } else {
            result = c + result;
        }

        // The quotient's digits are put in front, so the recursion depth equals the number of hex
        // digits.
        s = (toHexString(n/16)) + result;

        return s;

    }

    /* recursive function so dec num can be parsed to hex */
    private static String decToHex(String s) {


        // Uses the same digit rule as toHexString on a decimal string, turning the quotient back
        // into text before each recursion. "31" gives 15 as "F", then "1", then "" at zero, so the
        // result is "1F".
        String result ="";
        int n = Integer.parseInt(s);
        //modulus of 16
        int c = n%16;

        if(n==0) {
            //stop recursion
            return "";
        } else if(c==10) {
            result = "A";
        } else if(c==11) {
            result = "B";
        } else if(c==12) {
            result = "C";
        } else if(c==13) {
            result = "D";
        } else if(c==14) {
            result = "E";
        } else if(c==15) {
            result = "F";
        } else {
            result = c + result;
        }


        s = decToHex(n/16+"") + result;

        return s;


    }

    /**
     * Boxes each int, compares it with targetValue and stops at the first match. An empty array or
     * a null target gives false.
     */
    public static boolean hasArrayItems(int[] arr, Integer targetValue) {
        boolean res = false;
        for(Integer s: arr){
            if(s.equals(targetValue)) {
                res=true;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the middle element unless number already equals it. With an even length, the lower
     * of the two middle elements is returned, and number is kept if it matches either one.
     * Example: {1,2,3,4} with 7 gives 2, and with 3 gives 3; {1,2,3} with 5 gives 2. An empty
     * array throws on the index.
     */
    public static int printMiddleOfArray(int[] arrayOfNames, int number){

        if (arrayOfNames.length%2 == 0) {
            int middleNum = arrayOfNames[arrayOfNames.length/2];
            int middleNum1 = arrayOfNames[arrayOfNames.length/2 -1];
            if (number != middleNum && number != middleNum1) {
                return middleNum1;
            }
        } else {
            int middleNum =  arrayOfNames[arrayOfNames.length/2];
            if(number != middleNum) {
                return middleNum;
            }
        }
        return number;
    }

    /**
     * The strict < keeps the earlier element on a tie, so {10, 20, 30} with 15 gives "10". The
     * array must not be empty, because numbers[0] is read first.
     */
    public static String  getClosestValue(int[] numbers, int number) {
        int distance = Math.abs(numbers[0] - number);
        int idx = 0;
        for(int c = 1; c < numbers.length; c++){
            int cdistance = Math.abs(numbers[c] - number);
            if(cdistance < distance){
                idx = c;
                distance = cdistance;
            }
        }
        int theNumber = numbers[idx];
        String closestNum = String.valueOf(theNumber);
        return closestNum;
    }


    /**
     * Keeps the first occurrence of each string in its original order; the set answers the
     * membership checks while the list keeps the order.
     */
    public static ArrayList<String> removeDuplicates(ArrayList<String> list) {
        ArrayList<String> result = new ArrayList<>();
        HashSet<String> set = new HashSet<>();

        for (String item : list) {
            if (!set.contains(item)) {
                result.add(item);
                set.add(item);
            }
        }
        return result;
    }

    /**
     * Escapes text for a double-quoted string. Each run of CR and LF characters becomes a
     * backslash followed by n, quotes and tabs get a backslash, and then outer whitespace is
     * trimmed. The input must not be null.
     */
    public static String cleanHtml(String in) {

        String out =  in.replaceAll("(\\r|\\n|\\r\\n)+","\\\\n").
                replace("\"","\\\"")
                .replace("\t", "\\t").trim();

        // Trim cannot remove a line break once it is escaped, so one escaped break at the end is
        // cut here. "a\r\n\r\nb\n" ends as a, a backslash, n, then b.
        if(out.endsWith("\\n")) {
            out = out.substring(0, out.length() - "\\n".length());
        }

        return out;
    }

    /**
     * Accepts "1", "yes", "true" and "on" in any case; anything else, including null, gives false.
     */
    public static boolean convertToBoolean(String value) {
        boolean returnValue = false;
        if ( "1".equalsIgnoreCase( value )
                || "yes".equalsIgnoreCase( value )
                || "true".equalsIgnoreCase( value )
                || "on".equalsIgnoreCase( value ) )
        {
            returnValue = true;
        }
        return returnValue;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){

        Spanned result;

        // API 24 and up use the flag form with legacy mode; older releases have only the
        // one-argument form, and its deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

}
