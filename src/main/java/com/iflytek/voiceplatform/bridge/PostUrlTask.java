/*
 * Runnable that loads its stored javascript: URL into the notifier's WebView when the main thread
 * runs it.
 */
package com.iflytek.voiceplatform.bridge;

/**
 * Post url task
 */
class PostUrlTask implements Runnable {
    final JsNotifier notifier;
    final String script;

    PostUrlTask(JsNotifier notifier, String script) {
        this.notifier = notifier;
        this.script = script;
    }

    @Override
    public void run() {
        notifier.webView.loadUrl(script);
    }
}
