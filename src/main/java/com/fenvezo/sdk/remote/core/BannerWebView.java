/*
 * A WebView that shows banner ad html. On construction it enables JavaScript and storage, exposes
 * a JsInterface as window.FENVEZO and loads a fixed host page. The host page's refreshIframe
 * writes ad markup into an iframe and hands each click to FENVEZO.doAction. loadAd calls
 * refreshIframe through a javascript: url, with the ad's html escaped into a string literal. The
 * loaded flag is set on the first layout, or on attach when an ancestor is GONE.
 */
package com.fenvezo.sdk.remote.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.ErrorLogger;

@SuppressLint("SetJavaScriptEnabled")
final class BannerWebView extends WebView {

	AdView adView;
	/**
	 * This is the host page, loaded once in the constructor. Its click handler cancels the default
	 * action and walks up from the clicked node to the nearest a element. It takes at most as many
	 * steps as the iframe has elements. It then sends that element's href and its extra attribute
	 * (default "{}") as JSON.
	 */
	private String html = "<!doctype html> <html style='width:100%;height:100%;padding:0;margin:0;overflow:hidden'> <head>     <meta charset='utf-8'>     <meta name='viewport' content='initial-scale=1.0, user-scalable=no,target-densitydpi=device-dpi' />     <title></title>     <script type='text/javascript'>       function refreshIframe(data){            var s = document.getElementById('ad_frame').contentDocument;        s.write(data);            s.close();                    s.addEventListener('click',function(evt){                evt.preventDefault();                var target = evt.target;                var maxDepth = s.getElementsByTagName('*').length;                while(maxDepth && target.nodeType !== 9 && target.tagName.toLowerCase() !== 'a'){                    target = target.parentNode;                    maxDepth--;                }                                if(window.FENVEZO && window.FENVEZO.doAction){                            var actionParams = {};                    actionParams.url = target.href;                    actionParams.extra = target.getAttribute(\"extra\") || \"{}\";                    window.FENVEZO.doAction(JSON.stringify(actionParams));                    }            });                           if (s.attachEvent){                    s.attachEvent('onload', function(){                        alert('Local iframe is now loaded.');});               } else {                    s.onload = function(){                        alert('Local iframe is now loaded.');                    };                }    }  </script></head><body style='width:100%;height:100%;margin: auto;overflow:hidden'>        <iframe id='ad_frame' frameborder='no' border='0' style='width:100%;height:100%;display:block' ></iframe></body></html>";
	/**
	 * The %s receives escapeJsString output, so it cannot close the double-quoted literal.
	 */
	private String refreshFormat = "javascript:refreshIframe(\"%s\")";
	private String setImgFormat = "javascript:setImg(\"%s\")";
	AdData adData = null;
	private boolean loaded = false;
	private final JsInterface jsInterface;
    public BannerWebView(AdView adView) {
        super(adView.getContext());
        this.adView = adView;
        this.setBackgroundColor(Color.TRANSPARENT); 
		if (adView.adSize != 1) {
			this.setFocusable(true);
			this.requestFocus(View.FOCUS_DOWN);
		}
		else
		{
			this.setFocusable(false);
		}
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setNeedInitialFocus(false);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setAllowFileAccess(true);

        // One private app directory, named database, backs the WebView's database, app cache and
        // geolocation stores below.
        final Context context = adView.getContext().getApplicationContext();
        String databaseDir = context.getDir("database", Context.MODE_PRIVATE)
                .getPath();

        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabasePath(databaseDir);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setAppCachePath(databaseDir);

        int MAX_CACHE_SIZE = 5 * 1024 * 1024;
        webSetting.setAppCacheMaxSize(MAX_CACHE_SIZE);


        webSetting.setGeolocationEnabled(true);
        webSetting.setGeolocationDatabasePath(databaseDir);

        setVerticalScrollBarEnabled(false);
        this.setWebChromeClient(new WebChromeClient());
        ErrorLogger.log("AdContainer.type="+adView.adSize);
        
        // The interface is registered before the host page loads at the end of the constructor, so
        // window.FENVEZO exists when the page's click handler runs.
        this.jsInterface = new JsInterface(this, adView.handler, adView);
        addJavascriptInterface(jsInterface,"FENVEZO");
        ErrorLogger.log("AdContainer.constructor threadid:"+Thread.currentThread().getId());
		this.setWebViewClient(new AdWebViewClient(this));
		loadHtmlData(this, html);
    }

    /**
     * An ad that is null, or has null or empty html, is ignored and the page is left as it was.
     * The timestamp is written only the first time, so an ad shown again keeps its first-shown
     * time.
     */
    public void loadAd(AdData data) {
    	if(data == null || data.getHtml() == null || data.getHtml().equals(""))
    		return;
    	if(data.getTimestamp() == 0)
    		data.setTimestamp(System.currentTimeMillis());
		ErrorLogger.log("AdContainer,refresh html: "+data.getHtml());
		loadUrl(String.format(refreshFormat,escapeJsString(data.getHtml())));
	}

    private static String escapeJsString(String value) {
    	StringBuilder sb = new StringBuilder(value.length() + 16);
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		if (c == '\\' || c == '"' || c == '\'' || c == '%' || c == '<' || c == '>'
    				|| c < 0x20 || c == '\u2028' || c == '\u2029' || c == 0x7f) {
    			sb.append(String.format("\\u%04x", (int) c));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Walks the parent chain upward and returns true at the first GONE ancestor. The topmost
     * parent of an attached view is not a View, so the cast throws. That exception is caught and
     * the walk ends as false.
     */
    private boolean hasGoneParent()
    {
    	try
    	{
    		View target = (View) this.getParent();
    		while(target != null)
    		{
    			if(target.getVisibility() == GONE)
    				return true;
    			target = (View) target.getParent();
    		}
    	}
		catch (Exception e) {
			ErrorLogger.log("hasParentGoneSetting", "AdContainer没有设置为Gone的父控件");
		}
    	return false;
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only an attach that comes before any layout checks for a GONE ancestor. A GONE ancestor
		// keeps layout from reaching this view, so the flag is set here instead.
		if(!loaded)
		{
			boolean goneFlag = hasGoneParent();
			ErrorLogger.log("AdContainer.onAttachedToWindow:"+goneFlag);
			if(goneFlag)
			{
				loaded = true;
				ErrorLogger.log("AdContainer.Constructor.onAttachedToWindow Load from", html);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		ErrorLogger.log(" AdContainer.Constructor.onLayout" + changed + l + t + r + b
				+ loaded);
		if (!loaded) {
			loaded = true;
		}
	}

	private void loadHtmlData(WebView webView, String data) {
		try {
			if (webView != null) {
				ErrorLogger.log("AdContainer.Constructor Load data:", data);
				webView.loadData(data, "text/html", "UTF-8");
			}
		} catch (Exception e) {
			ErrorLogger.log("AdContainer:error in loadUrl");
		}
	}
}
