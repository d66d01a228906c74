/*
 * Turns stored flashcard entries into content for ITranslation views, through one shared instance.
 * In loadCardItem, if dictionaries exist but BundleService is not bound and the entry needs it, a
 * wait dialog is shown and the call is queued to run again. Otherwise the entry's sound Uri is
 * checked against the dictionary service and refreshed if its id is out of date. Plain text is
 * then wrapped with the sound element, while dictionary entries are fetched as HTML through
 * getText and the element is spliced into their sound span. Sound Uris carry the dictionary id as
 * last path segment, the sound id as query "id" and the URL-encoded word as fragment.
 */
package com.torvibex.flash.reg;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class CardViewProvider {

    private Context ctx;
    private static CardViewProvider instance;
    private static final int COUNT_CACHE = 20;
    public static final String CONTENT = "content";
    public static final String SOUND = "sound";
    public static final String IMAGE = "image";
    /**
     * Scheme marking a text Uri that points into a dictionary; its last path segment is the
     * dictionary id.
     */
    public static final String WORD = "dict";

    private CardViewProvider(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * The context from the first call is kept; later ctx arguments do not replace it.
     */
    public static CardViewProvider getInstance(Context ctx) {
        instance = (instance != null) ? instance : new CardViewProvider(ctx);
        return instance;
    }

    public void loadCardItem(final ITranslation cardView, final CardFact.EntryItem entry, final boolean toWeb, final boolean playSound, final CardFact cf, final Context ctx) {
        // Example: with one dictionary installed, the service unbound, playSound false and a
        // non-plain entry, the wait path is taken. A plain-text entry with playSound false renders
        // at once even while unbound.
        if (Resource.getCountDict(ctx) > 0 && !BundleService.isBinding() && (playSound || !entry.isPlainText())) {
            final ProgressDialog myProgress = ProgressDialog.show(ctx, null, ctx.getString(R.string.shdd_direction_weit_title), true);
            // The queued task dismisses the dialog and calls this method again with the same
            // arguments, so the whole check runs again.
            BundleService.addTask(new Runnable() {

                @Override
                public void run() {
                    myProgress.dismiss();
                    loadCardItem(cardView, entry, toWeb, playSound, cf, ctx);
                }
            });

        } else {
            Uri entrySound = entry.getSoundUri();
            boolean needSound = false;
            if (entrySound != null) {
                // A "sound" Uri is refreshed first. A query id of "-1" then means no sound. A
                // "content" Uri always has sound, and any other scheme has none.
                if (entrySound.getScheme().equals(SOUND)) {
                    if (needUpdateSoundEntry(entry)) {
                        // The card is saved after needUpdateSoundEntry replaced the entry's Uri,
                        // and the new Uri is read back for the checks below.
                        WrappersActionDB.updateCard(cf);
                        entrySound = entry.getSoundUri();
                    }
                    if (!entrySound.getQueryParameter("id").equals("-1"))
                        needSound = true;
                    else
                        needSound = false;
                } else if (entrySound.getScheme().equals(CONTENT))
                    needSound = true;
            }
            if (entry.isPlainText()) {
                StringBuilder buffer = new StringBuilder();
                if (playSound && needSound)
                    Resource.play(entrySound);
                String soundText = needSound ? cardView.getSoundStr(entrySound) : null;
                if (toWeb) {
                    // Each side goes to its view as stored: answers may hold HTML.
                    if (cardView.getType() == CardView.QUESTION)
                        buffer.append(getQuestionText(entry.getText(), soundText));
                    else
                        buffer.append(getAnswerText(entry.getText(), soundText));
                } else
                    buffer.append(entry.getText());
                cardView.loadData(buffer.toString());
            } else {
                // Only "dict" text Uris load anything; for other non-plain entries the view is
                // left unchanged.
                Uri textUri = getWordUriDictionary(entry);
                if (textUri != null) {
                    String result = getText(textUri, toWeb);
                    if (result != null && toWeb) {
                        final String soundSpan = "<span class='sound'>";
                        // Example: "<p>a<span class='sound'>old</span></p>" gives start just after
                        // the opening tag and end at "</span>", so "old" is replaced by the sound
                        // element, or simply removed when needSound is false. Only the first sound
                        // span is changed.
                        int pos = result.indexOf(soundSpan);
                        if (pos >= 0) {
                            int start = pos + (soundSpan).length();
                            int end = result.indexOf("</span>", start);
                            StringBuilder buf = new StringBuilder(result.length());
                            buf.append(result.substring(0, start));
                            if (needSound)
                                buf.append(cardView.getSoundStr(entrySound));
                            buf.append(result.substring(end));
                            result = buf.toString();
                        }
                    }
                    // A null result, from a missing or failed service, loads an empty page and
                    // clears the view.
                    if (result == null)
                        result = "";
                    cardView.loadData(result);
                }
            }
        }
    }

    public String getText(Uri textUri, boolean toWeb) {
        // Returns null when the service for the dictionary id is missing or disconnected, or when
        // the remote call throws.
        int dictId = Integer.parseInt(textUri.getLastPathSegment());
        BundleService.SlovoedServiceConnection service = Resource.getBundleService().getService(dictId);
        String result = null;
        if (service != null && service.isConnected())
            try {
                result = service.getText(textUri, toWeb);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        return result;
    }

    /**
     * Asks the dictionary service for the word's current sound index. If it differs from the
     * stored id, the entry gets a new Uri with the same dictionary and word, and the method
     * returns true. Example: stored id 5, service answers 7, new Uri has id 7. A missing word,
     * missing service or RemoteException gives false. The Uri must have an integer "id" query and
     * an integer last path segment.
     */
    public boolean needUpdateSoundEntry(CardFact.EntryItem entry) {
        Uri entrySound = entry.getSoundUri();
        int id = Integer.parseInt(entrySound.getQueryParameter("id"));
        int dictId = Integer.parseInt(entrySound.getLastPathSegment());
        String word = entrySound.getFragment();
        boolean result;
        if (word == null)
            result = false;
        else {
            BundleService.SlovoedServiceConnection service = Resource.getBundleService().getService(dictId);
            result = false;
            if (service != null && service.isConnected()) {
                int realId;
                try {
                    realId = service.getSoundIndex(entrySound);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
                if (realId != id) {
                    // The word is decoded here because createSoundUri encodes it again.
                    Uri newUri = createSoundUri(dictId, realId, URLDecoder.decode(word));
                    entry.setSoundUri(newUri);
                    result = true;
                }
            }
        }
        return result;
    }

    public Uri getWordUriDictionary(CardFact.EntryItem entryItem) {
        Uri result = null;
        if (!entryItem.isPlainText()) {
            Uri textUri = entryItem.getTextUri();
            if (textUri != null && WORD.equals(textUri.getScheme()))
                result = textUri;
        }
        return result;
    }

    /**
     * If the service is missing, unregistered or fails, the shared translation state is marked
     * finished instead of preparing the cache.
     */
    public void translateCache(CardFact.EntryItem entryItem) {
        Uri textUri = getWordUriDictionary(entryItem);
        if (textUri != null) {
            int dictId = Integer.parseInt(textUri.getLastPathSegment());
            BundleService.SlovoedServiceConnection service = Resource.getBundleService().getService(dictId);
            try {
                if (service != null && service.isConnected() && service.isRegistred())
                    service.prepareCache(textUri);
                else
                    Resource.getStateTranslation().setFinish(true);
            } catch (RemoteException e) {
                e.printStackTrace();
                Resource.getStateTranslation().setFinish(true);
            }
        }
    }

    /**
     * The edit flag is passed as toWeb, and sound is never played automatically here.
     */
    public void showCard(long id, ITranslation expr, ITranslation def, boolean edit, Context ctx) {
        CardFact cf = WrappersActionDB.getFactId(id);
        loadCardItem(expr, cf.getExpr(), edit, false, cf, ctx);
        loadCardItem(def, cf.getDefinition(), edit, false, cf, ctx);
    }

    /**
     * Example: tags "a" and "b" give "a, b", with no separator after the last. The order follows
     * HashMap iteration, and the view is hidden when there are no tags.
     */
    public void showTags(long id, TextView tag) {
        String separator = "";
        tag.setText(separator);
        HashMap<String, Long> list_tag = WrappersActionDB.getTagName(id);
        tag.setVisibility((list_tag.size() > 0) ? View.VISIBLE : View.GONE);
        Iterator<String> iterator = list_tag.keySet().iterator();
        while (iterator.hasNext()) {
            tag.append(iterator.next());
            separator = iterator.hasNext() ? ", " : "";
            tag.append(separator);
        }
    }

    /**
     * The sound element goes before the answer text; null parts become empty.
     */
    public String getAnswerText(CharSequence text, String soundText) {
        StringBuilder builder = new StringBuilder();
        builder.append(soundText == null ? "" : soundText);
        builder.append((text == null) ? "" : text);
        return builder.toString();
    }

    /**
     * Sound icon goes after the question text; null parts become empty.
     */
    public String getQuestionText(CharSequence text, String soundText) {
        StringBuilder builder = new StringBuilder();
        builder.append((text == null) ? "" : text);
        builder.append(soundText == null ? "" : soundText);
        return builder.toString();
    }

    /**
     * Places the text in a center-aligned cell of a table that fills the full page height and
     * width.
     */
    private String getTextToCenter(CharSequence text) {
        StringBuilder buf = new StringBuilder();
        buf
                .append("<html><head><style>")
                .append(" html, body {height:100%;margin:0;}")
                .append("#mydiv {}")
                .append("</style></head>")
                .append("<body><table style=\"height:100%;width:100%;\"><tr>")
                .append(" <td align=\"center\"><div id=\"mydiv\">")
                .append(text == null ? "" : text)
                .append("</div>")
                .append("</td></tr></table></body></html>");
        return buf.toString();

    }

    public static Uri createSoundUri(int dictId, int id, String word) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SOUND);
        builder.appendPath(String.valueOf(dictId));
        builder.appendQueryParameter("id", String.valueOf(id));
        // URLEncoder form-encodes the word, and needUpdateSoundEntry reverses this with
        // URLDecoder.
        builder.fragment(URLEncoder.encode(word));
        return builder.build();
    }

}
