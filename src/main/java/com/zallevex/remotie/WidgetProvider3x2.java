package com.zallevex.remotie;

/**
 * The 3x2 home-screen widget: the 3x1 one's buttons and a second row.
 */
public class WidgetProvider3x2 extends WidgetProvider3x1 {

    @Override
    protected int getLayout() {
        return R.layout.widget_layout_3_2;
    }
}
