/*
 * Decides when to show the splash: at once if the bitmap is ready, otherwise after a further 2 s.
 */
package com.fenvezo.sdk.remote.core;

class SplashRetryTask implements Runnable{

    final SplashLoadTask loader;
    SplashRetryTask(SplashLoadTask _loader){
      loader = _loader;
    }
    @Override
    public void run() {
      // Either way SplashShowTask runs once, and it reports failure if the bitmap is still missing
      // then.
      if(loader.splashView.splashBitmap == null){
          // bitmap not downloaded yet, try showing again later
          loader.splashView.handler.postDelayed(loader.splashView.showTask, 2000);
      }else {
        loader.splashView.handler.post(loader.splashView.showTask);
      }

    }
}
