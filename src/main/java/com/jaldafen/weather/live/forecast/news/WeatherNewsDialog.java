package com.jaldafen.weather.live.forecast.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.ads.AdView;

/**
 * The news card as GetDataService shows it: the card DailyNewsDIalogActivity draws. show() redraws
 * the open card with the saved weather, or opens one; the listener hears when the card closes.
 */
public class WeatherNewsDialog {
    /**
     * The open card, set and cleared by DailyNewsDIalogActivity.
     */
    static DailyNewsDIalogActivity card;
    private static DialogInterface.OnDismissListener dismissListener;

    public void show(Context context, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        DailyNewsDIalogActivity openCard = card;
        if (openCard != null) {
            openCard.runOnUiThread(openCard::updateWeather);
        } else {
            context.startActivity(new Intent(context, DailyNewsDIalogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public boolean isShowing() {
        return card != null;
    }

    public void showAd(AdView adView) {
        if (card != null) card.showAd(adView);
    }

    public void adjustAdHeight(int addedHeight) {
        if (card != null) card.adjustAdHeight(addedHeight);
    }

    public void destroy() {
        if (card != null) card.finish();
    }

    static void onCardClosed(DailyNewsDIalogActivity closedCard) {
        if (card != closedCard) return;
        card = null;
        DialogInterface.OnDismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) listener.onDismiss(null);
    }
}
