/*
 * Runs one of two g calls on the stored webView as a Runnable: kind 0 calls g.f, and every other
 * kind calls g.g with the same webView.
 */
package com.zenvovel.ads.html.mraid;

public final class MraidViewabilityTask implements Runnable {
    public final int kind;
    public final g webView;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                g.f(webView);
                return;
            default:
                g.g(webView);
                return;
        }
    }

    public MraidViewabilityTask(g mraidWebView, int i) {
        this.kind = i;
        this.webView = mraidWebView;
    }
}
