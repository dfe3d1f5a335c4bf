/*
 * Keeps URL whitelist and blacklist rules in static lists, so every plugin instance and the public
 * static check methods see the same rules. storeSubstringsAndRegExprs appends whitelist entries
 * and, on its first call, seeds the blacklist with two fixed substrings. Before that call the
 * lists are null, and every check returns false. Whitelist rules match by substring containment or
 * by a full-string regular expression. emptyContents clears only the whitelist lists, so the
 * blacklist persists.
 */
package com.renvorio.eversify.reader.cordova;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.PatternSyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RSSPageStoragePlugin extends CordovaPlugin {

    private static final String TAG = "RSSPageStoragePlugin";
    
    /**
     * These lists stay null until the first store call, and the checks treat null as holding no
     * rules.
     */
    private static ArrayList<String> substringChecks = null;
    private static ArrayList<String> regExprChecks = null;
    private static ArrayList<String> blackListSubstringChecks = null;
    
    /**
     * Flag values expected in the first slot of each stored rule.
     */
    private static final int SUBSTRING_FLAG = 0;
    
    private static final int REG_EXPR_FLAG = 1;
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        if ("storeSubstringsAndRegExprs".equals(action)) {
        	try{
        		storeSubstringsAndRegExprs(args, callbackContext);
        	}catch(JSONException e){
        		// Rules added before the malformed item stay stored, because the loop appends one
        		// item at a time.
        		callbackContext.error("JSONException: "+e);
        	}
        } else if ("checkPageBlacklistForUrl".equals(action)) {
            // A missing or non-string first argument throws JSONException out of execute.
            checkPageBlacklistForUrl(args.getString(0), callbackContext);
        } else if ("checkPageWhitelistForUrl".equals(action)) {
            checkPageWhitelistForUrl(args.getString(0), callbackContext);
        } else if("emptyContents".equals(action)){
        	emptyContents(callbackContext);
        }else {
        	result = false;
        }
        return result;
    }
    
    private void storeSubstringsAndRegExprs(JSONArray conditionsList, CallbackContext callbackContext) throws JSONException{
		if(substringChecks == null)
			substringChecks = new ArrayList<String>();
		
		if(blackListSubstringChecks == null)
			blackListSubstringChecks = new ArrayList<String>(Arrays.asList("pubads.g.doubleclick.net", "doubleclick.net"));
		
		if(regExprChecks == null)
			regExprChecks = new ArrayList<String>();
		// Each item is a two-element array of flag and text, e.g. [[0,"feed"],[1,".*\\.rss"]] adds
		// "feed" as a substring and ".*\\.rss" as a regex. Any other flag value is ignored.
		for(int i=0;i<conditionsList.length();i++){
			JSONArray whitelistItems = conditionsList.getJSONArray(i);
			int whitelistFlag = whitelistItems.getInt(0);
			String whitelistItem = whitelistItems.getString(1);
			if(whitelistFlag == SUBSTRING_FLAG){
				substringChecks.add(whitelistItem);
			}else if(REG_EXPR_FLAG == whitelistFlag){
				regExprChecks.add(whitelistItem);
			}
		}
    	callbackContext.success();
	}
    
    private void checkPageBlacklistForUrl(String urlStr, CallbackContext callbackContext){
    	boolean blacklistItemExists = checkPageBlacklistForUrl(urlStr);
		// The answer travels on the success or error channel: success means the URL is
		// blacklisted.
		if(blacklistItemExists)
			callbackContext.success();
		else
			callbackContext.error("No blacklist item");
	}
    
    private void checkPageWhitelistForUrl(String urlStr, CallbackContext callbackContext){
    	boolean whitelistItemExists = checkPageWhitelistForUrl(urlStr);
		if(whitelistItemExists)
			callbackContext.success();
		else
			callbackContext.error("No whitelist item");
	}
    
    private void emptyContents(CallbackContext callbackContext){
    	if(substringChecks != null)
    		substringChecks.clear();
    	if(regExprChecks != null)
    		regExprChecks.clear();
    	callbackContext.success();
    }
    
    public static boolean checkPageWhitelistForUrl(String urlStr){
    	boolean substringWhitelistItemExists = checkUrlStrForSubstrings(urlStr);
    	boolean regExprWhitelistItemExists = checkUrlStrByRegularExpression(urlStr);
    	// Both checks always run, and a match in either one makes the URL whitelisted.
    	return substringWhitelistItemExists || regExprWhitelistItemExists;
    }
    
    public static boolean checkPageBlacklistForUrl(String urlStr){
    	boolean substringBlacklistItemExists = checkUrlStrForBlackListSubstrings(urlStr);
    	return substringBlacklistItemExists;
    }
    
    private static boolean checkUrlStrForBlackListSubstrings(String urlStr){
    	boolean result = false;
    	if(blackListSubstringChecks != null){
	 		for(String substring : blackListSubstringChecks){
	 			// Containment means "doubleclick.net" alone already matches any URL with
	 			// "pubads.g.doubleclick.net".
	 			if(urlStr.contains(substring)){
	 				result = true;
	 				break;
	 			}
	 		}
    	}
    	return result;
    }
    
    private static boolean checkUrlStrForSubstrings(String urlStr){
    	boolean result = false;
    	if(substringChecks != null){
	 		for(String substring : substringChecks){
	 			if(urlStr.contains(substring)){
	 				result = true;
	 				break;
	 			}
	 		}
    	}
    	return result;
    }
    
    private static boolean checkUrlStrByRegularExpression(String urlStr){
    	boolean result = false;
    	if(regExprChecks != null){
    		for(String regExpr : regExprChecks){
    	    	try{
    		    	if(urlStr.matches(regExpr)){
    		    		result = true;
    		        	break;
    		    	}
    	    	}catch(PatternSyntaxException e){
    	    		// invalid patterns are skipped
    	    	}
	    	}
    	}
    	return result;
    }
    
}
