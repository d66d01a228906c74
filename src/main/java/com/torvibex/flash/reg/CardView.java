/*
 * Wraps a WebView from the activity's layout so a card side can be shown as HTML. The constructor
 * looks the view up and, through init, enables JavaScript and touch focus and installs a
 * WebViewClient; question sides also get a larger default font. Links tapped inside the page go to
 * the client. An "http" link whose authority is REG starts a new activity and finishes this one,
 * any other http link goes to WindowBuy, and every other scheme goes to Resource.play.
 * CardViewProvider builds the HTML that loadData renders and calls getSoundStr for the inline
 * sound element.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

public class CardView implements ITranslation {

    /**
     * Assigned once in init from findViewById; every other method uses it without a null check.
     */
    private WebView webField;
    private Activity app;
    /**
     * Layout resource id looked up in app; type is compared only against QUESTION here.
     */
    private int id;
    private int type;
    /**
     * CardViewProvider compares getType against QUESTION to decide whether the sound element goes
     * after the text or before it.
     */
    public static final int QUESTION = 1;
    public static final int ANSWER = 2;

    public static final String MIME_TYPE = "text/html";
    public static final String ENCODING = "UTF-8";
    public static final String REG = "Registration";
    /**
     * Base64 image data placed inline in the img tag built by getSoundStr, so the element needs no
     * separate file or network fetch.
     */
    public static final String imageString = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAABHNCSVQICAgIfAhkiAAABhRJREFUWIXtl21oFEcYx/+zr3d7r5vYXBPvxaRNxIhCrC8pCLWlpoLapFIjNfXLBUwL7ceCWkGUEhBpU2gqKsUPfmhIkBILRawUvNRordoXaFKISUwraCKJMbncJXt7O9MPN3ts0tQmodAvDjws7Dwzz2/+z8zss8DT9j83spRBjDECQHCMZwAoIYQtdi5pCcEFPk7lTwrAAGACsOYBdS6SzYUUlhBcAeDr6up6Ph6PfxWPx88BcAMQ5/GVeZ/GgUUOtTgAxhhhjIkAXAAC7e3tL7a1tV2glG7xer2V/L3g9EdOHe3MmTNVTU1NHw8ODj5jgzoh/hWAO4t8cLC1tfWN69evt2uaFiktLYXH4wEP5lwZASB3dXVFbty48WUqldp//PjxzwAEuBL5uE8EcKzEA6Dg6NGjBwYHBz8vKCjQVqxYAVHMq04AEK6UvUGlW7dufVhWVhYJh8NIpVKvHzp06F0AXgCyrYJgy8sYUxljGmPMw80LwAcg2N/fHz5w4EDr48eP3y8pKRGWL18OQogNOWvVPB0uAOLmzZvPRCKR8Wg0imXLlmFoaOiDtra2tXa/rYDAXwQALAMQ4lYE4Nlr166taW1tbc9kMjuj0Sh0XQdjDJRSUEphWZY9jwLA29zc/MqxY8e2A1A2btx4JxqNHnS73YhEItA0TU4kEge5ojJjjEi2xPv27fsFQLG9HFEUoSgKVFWFqqqIxWJwuVyglM4CcKTSderUqRd6enraKKVCR0dHbX19fe+WLVu+ffDgwXlN094sLCzEyMjIS52dneV1dXU/A8hIXApXeXl5scfjgSTlrgZBECBJEgghebntgDaAQ36ht7dX7+/vP1dUVOQdHx/HpUuXmuvr63cDMNauXXsykUjsCgaDwqNHj4Tu7u636+rqegGk7dtMcrvd0DQNiqJAUZQ8iHO185kgCADAKisrp1atWvV9WVkZioqKkM1mN5w9e3Y9ALZ69eohQRCuqqoKt9uNVCpVzVMm5k/Bk4LMZ3PSQAGYNTU1HxFCjGAwCFVV0dfXt52nx/R4PN2UUqiqCsuyKiYnJ11/A7Asa1FGKYVpmnmASCTykFJ6lRACt9uNmZmZlRyAejyeAdM0oSgKCCFyd3d3CIAgzVVgIW2eU8CQ+w5YpmmOG4YBRVGQyWR0nmImy/JjDgtRFDE9Pe0GHB+jpQLMOQlCMpnUp6en7T00yftIMpkMGoaRcxQE+Hy+6VkAtqwLBbBTwAEEAPLw8LBvbGxsg8vlAiEEXq/3d+TSIzx8+PC5TCYDWZYBwNy0adMIAPpfKSACkE+fPv2WYRj+QCAA0zQRDoe7OYAyOjpaZZomZFmGLMt9fr9/ZhaAPelCAWzjx5DcvXtXM03zvZKSEhBCQCkdbGxs/A4Abt++HRodHX1Z0zQwxuD3+28CyACwJOQ2kLkYCDsFjpTR0tLSdGVlZUsqlTqYTqdVn893ggeROzo6GrPZrKqqKkzTxLp16847ASwARjgc/lPX9ejcQIZhYHJyEslk0j5ys1KQzWbBZZ7Zu3fvycuXL18dGhqqicfjXwMgnZ2dK+/fv9+g6zokSQJj7Obu3bt/Ra6KohKALIBUU1PTBuS+1bKDQRwZGSm8cuXKUVEUa6amppBOp2ddRo57IAPA3Lp16w8AfgQgTUxM6BcuXPhEURTN7/fDsiysWbPmUwBpACYhhAk2PYAJAGMARhw2HAqF7uzZs2d/OBw+HAwG036/H6Io5veAo9kQ09yslpaWRl3XV4dCIciyDK/X+1VDQ0PC7gcAgRDCCCEWIcQghKQJISnbAExxsNGdO3d+UVVVVavrek8gEICiKHP3C+NzUQ6Tra6uvhiLxQaLi4shSdIfDQ0NhwEkAWTs4vSJFRGfMMuJJ9avX//Tjh07dhUXF58tKChAMBi0XbPIbeY8DABz27Ztv9XW1m5XFOWbioqKd2Kx2DBXO0++4P8CR3nmAuC7ePHiqwMDAyfGxsbuHTly5DUASUJIxuFvl+8ycveEnaIsV2nxzVG+uRlj+r1795YnEolSXsqJ/+Av8DHC3JIcWPqfkV3K2Sm0sMQ/o6ftL5Dcfd6kpbxqAAAAAElFTkSuQmCC";

    /**
     * The activity's content view must already be set, because init looks up the id at once.
     */
    public CardView(Activity app, int id, int type) {
        this.app = app;
        this.id = id;
        this.type = type;
        init();
    }

    private void init() {
        webField = (WebView) app.findViewById(id);
        webField.getSettings().setJavaScriptEnabled(true);
        webField.setFocusable(true);
        webField.setFocusableInTouchMode(true);
        webField.getSettings().setLightTouchEnabled(true);
        // When the view is visible but not focused, the listener takes focus and passes the event
        // to the WebView, returning that result. On a focused view it returns false, so normal
        // WebView handling runs.
        webField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean onTouchEvent = false;
                if (v instanceof WebView) {
                    if (!webField.isFocused() && webField.isShown()) {
                        webField.requestFocus();
                        onTouchEvent = webField.onTouchEvent(event);
                    }
                }
                return onTouchEvent;
            }
        });
        // The client is installed here, before any loadData call can render a page.
        setSettings();
        if (type == CardView.QUESTION)
            setSettingsExpr();
    }

    public WebView getWeb() {
        return webField;
    }

    public int getType() {
        return type;
    }

    /**
     * Only question sides reach this; answer sides keep the WebView's default size.
     */
    private void setSettingsExpr() {
        webField.getSettings().setDefaultFontSize(35);
    }

    public void setSettings() {
        webField.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equals("http")) {
                    // On a registration link the intent carries the extra "reg"=true. The Resource
                    // singleton is created if needed so unbindNeed has an instance, and then this
                    // activity finishes.
                    if (uri.getAuthority().equals(REG)) {
                        Intent intent = new Intent(uri.getLastPathSegment());
                        intent.putExtra("reg", true);
                        app.startActivity(intent);
                        Resource res = Resource.getInstansCreateIfNeed(app);
                        res.unbindNeed();
                        app.finish();
                    } else
                        WindowBuy.getInetAdres(app, URLDecoder.decode(url));
                } else
                    Resource.play(Uri.parse(url));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page has rendered, cancels a pending SHOW_TRANSLATION_PROGRESS and sends
                // HIDE_TRANSLATION_PROGRESS to the deck's progress handler, if one exists.
                Deck.ProgressHandler mHandler = Deck.getHandler();
                if (mHandler != null) {
                    mHandler.removeMessages(Deck.SHOW_TRANSLATION_PROGRESS);
                    mHandler.sendMessage(mHandler.obtainMessage(Deck.HIDE_TRANSLATION_PROGRESS));
                }
            }
        });
    }

    public void loadData(String data) {
        webField.loadDataWithBaseURL("file:///", data, MIME_TYPE, ENCODING, null);
    }

    public String getSoundStr(Uri idSound) {
        // The onclick sets window.location to the sound Uri. Its scheme is "sound" or "content",
        // not "http", so shouldOverrideUrlLoading passes it to Resource.play. The image floats
        // right with a 2px left margin.
        return "<img src=\"data:image/png;base64," + imageString + "\" onclick=\"javascript: window.location='" + idSound + "'\" style=\"margin:0px 0px 0px 2px; float:right;\"/>";
    }

    public void close() {
        // After destroy the WebView cannot be used, so no other method of this object should be
        // called.
        webField.destroy();
    }

}
