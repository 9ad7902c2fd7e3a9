/*
 * Performs the interstitial ad request on the background thread that LoadRunnable starts. It posts
 * a request built for ad type 3 and expects a JSON reply with success and an ads array. It parses
 * the first ad's native_material into the owner's tracker, downloads the image and scales it to
 * the size adjustSize computes. Results go to the AdView listener, a pending show is forwarded to
 * the main thread through showHandler, and the shared loading flag is cleared at the end.
 */
package com.fenvezo.sdk.remote.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

class FetchRunnable implements Runnable{
	final LoadRunnable owner;
	FetchRunnable(LoadRunnable owner){this.owner = owner;}
	@Override
	public void run(){
		owner.owner.loadStartTime = System.currentTimeMillis();
          JSONObject postData = AdUtil.buildAdRequest(owner.owner.adView.getContext(),3,owner.owner.adSlotId);
          ErrorLogger.info("InterstialRq: "+postData);
          String respString = AdClickReporter.postRequest(owner.owner.adView.getContext().getApplicationContext(), 
        		  "https://ads.example/search.shtml", postData);
          
          respString = respString.replaceAll("[\\t\\n\\r]", " ");    //去除制表符、换行符和回车符
          
			try {
      			JSONObject respJson = new JSONObject(respString);
      			ErrorLogger.info("response>>>" + respString );         
      			
      			if(respJson.optBoolean("success")){
	      			JSONArray adsJson  = respJson.getJSONArray("ads");
	      			if(adsJson!=null && adsJson.length()>0){
	      				JSONObject ad = adsJson.getJSONObject(0);
	      				int adtype = ad.optInt("type");
	      				// Only type 3 is accepted; any other type fails the load without parsing
	      				// the material.
	      				if(adtype!=3){    				
	      					owner.owner.adView.getListener().onAdFailed("please check you adslot,it's not Interstial type!!");
	      				}else{
		      				JSONObject interstialAd = ad.getJSONObject("native_material");
		      				ErrorLogger.info("interstialAd:"+interstialAd);
		      				owner.owner.tracker.parse(interstialAd);
		      				// The bitmap must be stored on the owner before adjustSize runs,
		      				// because adjustSize reads this.bitmap rather than its parameter.
		      				owner.owner.bitmap = AdClickReporter.downloadBitmap(interstialAd.getString("image_url"));
		      				int adW = owner.owner.bitmap.getWidth();
		      				int adH = owner.owner.bitmap.getHeight();
		      				owner.owner.adjustSize(owner.owner.adView.getContext(),owner.owner.bitmap);
		      					
		      				Matrix matrix = new Matrix(); 
		      				// The scale factors map the original image onto adWidth by adHeight;
		      				// for example, a 600x400 image with an 810x540 target scales by 1.35
		      				// on both axes.
		      				matrix.postScale((float) (owner.owner.adWidth)/adW,(float) (owner.owner.adHeight)/adH);
		      				owner.owner.bitmap = Bitmap.createBitmap(owner.owner.bitmap, 0, 0, adW, adH, matrix, true);
		      				
		      				owner.owner.adView.getListener().onAdReady("");
		      				// showAd and showInline set pendingShow when they are called before
		      				// the bitmap is ready; the show is posted to the main-looper handler
		      				// because this code runs on a worker thread.
		      				if ( owner.owner.pendingShow ) {
		      					owner.owner.showHandler.sendEmptyMessage(0);
		      				}	      					
	      				}
	      			}
	      			else{
	      				owner.owner.adView.getListener().onAdFailed(new JSONObject().put("eid", 1).put("info", "no ads return.").toString());
	      			}
      			}
      			else{  //no ads return.
      				owner.owner.adView.getListener().onAdFailed(new JSONObject().put("eid", 1).put("info", "no ads return.").toString());
      			}
      		} catch (Exception ex) {
      			// Parse errors, a missing field and a failed download all end here with an empty
      			// failure message.
      			owner.owner.adView.getListener().onAdFailed("");
      			ErrorLogger.error(ex);
      		} 
			// Clearing the flag lets LoadRunnable start another fetch.
			owner.owner.loading.set(false);
	}
}
