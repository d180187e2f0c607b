package com.zallevex.remotie;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zallevex.remotie.ui.NavigationActivity;

/**
 * The 3x1 home-screen widget. Each button starts NavigationActivity with its app's
 * Constants.AppNames action, and NavigationActivity launches that app on the connected TV.
 */
public class WidgetProvider3x1 extends AppWidgetProvider {

    private static final int[] BUTTONS = {R.id.btn_netflix, R.id.btn_youtube, R.id.btn_spotify,
            R.id.btn_amazon, R.id.btn_apple_tv, R.id.btn_disney};
    private static final Constants.AppNames[] APPS = {Constants.AppNames.APP_NETFLIX, Constants.AppNames.APP_YOUTUBE,
            Constants.AppNames.APP_SPOTIFY, Constants.AppNames.APP_AMAZON, Constants.AppNames.APP_APPLE_TV,
            Constants.AppNames.APP_DISNEY};

    protected int getLayout() {
        return R.layout.widget_layout_3_1;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // RemoteViews skips a button that the layout does not hold.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        for (int i = 0; i < BUTTONS.length; i++) {
            Intent intent = new Intent(context, NavigationActivity.class).setAction(APPS[i].name());
            views.setOnClickPendingIntent(BUTTONS[i], PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
